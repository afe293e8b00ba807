/*
 * Shows the operators found in the phone's SIM slots with one on/off checkbox and stores the
 * result for other screens. onCreate restores the checkbox from default shared preferences and
 * asks SimSlotDetector to inspect the slots. For each slot with a non-null flag it reveals that
 * slot's row, prints the operator name and picks the drawable whose resource name equals the flag.
 * onDestroy then writes the checkbox, the names, the flag strings and the slot count back under
 * fixed keys.
 */
package mag.com.infotel.trial;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class SimSettingShow extends Activity {

  SimSlotDetector simInfo;
  String imgOperSim1, operName1;
  String imgOperSim2, operName2;
  int countSim = 0;
  boolean mediaTek = false;

  /**
   * Runs from onDestroy. Operator name and flag fields stay null for any slot that had no flag.
   * The count written is the same simInfo.simCount that onCreate copied into countSim.
   */
  protected void saveSettings() {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

    CheckBox cbSim = findViewById(R.id.checkBoxSim);
    editor.putBoolean("sim_show", cbSim.isChecked());

    editor.putString("opername1", operName1);
    editor.putString("opername1", operName1);
    editor.putString("imgopersim1", imgOperSim1);
    editor.putString("opername2", operName2);
    editor.putString("imgopersim2", imgOperSim2);
    editor.putInt("countSim", simInfo.simCount);

    editor.putBoolean("bmediatek", mediaTek);


    editor.commit();
  }

  /**
   * Only the checkbox is restored here. It needs the layout to exist, so onCreate calls this right
   * after setContentView.
   */
  protected void loadSettings() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    CheckBox cbSim = findViewById(R.id.checkBoxSim);
    cbSim.setChecked(prefs.getBoolean("sim_show", false));

  }


  public void closeSim(View view) {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setting_sim_showwim);
    loadSettings();

    simInfo = new SimSlotDetector();
    simInfo.detectSimOperators(this);
    countSim = simInfo.simCount;

    // finish does not end onCreate, so the code below still runs. With zero slots neither branch
    // matches, and onDestroy later saves a count of 0.
    if (simInfo.simCount == 0) {
      Toast.makeText(this, R.string.SimSettingShow1, Toast.LENGTH_LONG).show();
      finish();
    }

    // With one card the checkbox is forced off and disabled, so saveSettings stores sim_show as
    // false in this case.
    if (simInfo.simCount == 1) {
      CheckBox cbSim = findViewById(R.id.checkBoxSim);
      cbSim.setChecked(false);
      cbSim.setEnabled(false);


      // The single card may be reported in either slot, so both flags are tested and each non-null
      // one gets a visible row.
      if (simInfo.sim1Flag != null) {
        LinearLayout linearLayout = findViewById(R.id.linSim1);
        linearLayout.setVisibility(View.VISIBLE);
        operName1 = simInfo.sim1Name;
        TextView textOper = findViewById(R.id.textsim1);
        textOper.setText(simInfo.sim1Name);

        imgOperSim1 = simInfo.sim1Flag;
        int res = 0;
        try {
          // getIdentifier maps the flag string to a drawable id in this package and returns 0 when
          // no drawable has that name.
          res = getResources().getIdentifier(imgOperSim1, "drawable", "mag.com.infotel.trial");
          ImageView img = findViewById(R.id.imageopersim1);
          img.setImageResource(res);

        } catch (Resources.NotFoundException e) {
        }
      }

      if (simInfo.sim2Flag != null) {
        LinearLayout linearLayout = findViewById(R.id.linSim2);
        linearLayout.setVisibility(View.VISIBLE);
        operName2 = simInfo.sim2Name;
        TextView textOper = findViewById(R.id.textsim2);
        textOper.setText(simInfo.sim2Name);


        imgOperSim2 = simInfo.sim2Flag;
        int res = 0;
        try {
          res = getResources().getIdentifier(imgOperSim2, "drawable", "mag.com.infotel.trial");
          ImageView img = findViewById(R.id.imageopersim2);
          img.setImageResource(res);
        } catch (Resources.NotFoundException e) {
        }
      }
    }

    // Two cards get the same per-slot display as above, but the checkbox keeps the value restored
    // by loadSettings and stays editable.
    if (simInfo.simCount == 2) {
      if (simInfo.sim1Flag != null) {
        LinearLayout linearLayout = findViewById(R.id.linSim1);
        linearLayout.setVisibility(View.VISIBLE);
        operName1 = simInfo.sim1Name;
        TextView textOper = findViewById(R.id.textsim1);
        textOper.setText(simInfo.sim1Name);

        imgOperSim1 = simInfo.sim1Flag;
        int res = 0;
        try {
          res = getResources().getIdentifier(imgOperSim1, "drawable", "mag.com.infotel.trial");
          ImageView img = findViewById(R.id.imageopersim1);
          img.setImageResource(res);
        } catch (Resources.NotFoundException e) {
        }
      }

      if (simInfo.sim2Flag != null) {
        LinearLayout linearLayout = findViewById(R.id.linSim2);
        linearLayout.setVisibility(View.VISIBLE);
        operName2 = simInfo.sim2Name;
        TextView textOper = findViewById(R.id.textsim2);
        textOper.setText(simInfo.sim2Name);

        imgOperSim2 = simInfo.sim2Flag;
        int res = 0;
        try {
          res = getResources().getIdentifier(imgOperSim2, "drawable", "mag.com.infotel.trial");
          ImageView img = findViewById(R.id.imageopersim2);
          img.setImageResource(res);
        } catch (Resources.NotFoundException e) {
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Saving comes after super.onDestroy; the checkbox state is still read from the view hierarchy
    // at this point.
    saveSettings();
  }
}
