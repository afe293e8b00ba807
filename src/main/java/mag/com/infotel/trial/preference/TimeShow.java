/*
 * Edits two call-related durations, incoming and outgoing, each with a seek bar and a checkbox,
 * and stores them in default shared preferences under "timeincall", "timeoutcall", "checkin" and
 * "checkout". onStart loads the stored values and pushes them into the widgets. Touches on a seek
 * bar and clicks on a checkbox update the fields and labels, and onSave writes the fields and
 * finishes. Each seek bar's progress is the stored time minus 5, and each bar is enabled only
 * while its checkbox is unchecked.
 */
package mag.com.infotel.trial.preference;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import mag.com.infotel.trial.R;

@SuppressLint("ClickableViewAccessibility")
public class TimeShow extends Activity implements View.OnTouchListener {
    SeekBar outCallSeekBar;
    SeekBar inCallSeekBar;
    /**
     * Each stored time appears on its seek bar as progress equal to the time minus 5.
     */
    int outCallTime;
    int inCallTime;
    /**
     * Checkbox states; while one is true, its seek bar is disabled.
     */
    boolean checkOut;
    boolean checkIn;

    protected void saveSettings() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        editor.putInt("timeincall", inCallTime);
        editor.putInt("timeoutcall", outCallTime);
        editor.putBoolean("checkout", checkOut);
        editor.putBoolean("checkin", checkIn);
        // commit writes synchronously, so the values are stored before onSave calls finish.
        editor.commit();
    }

    public void loadSettings() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // When nothing is stored, both times default to 120 and both checkboxes default to
        // checked, so both seek bars start disabled.
        inCallTime = preferences.getInt("timeincall", 120);
        outCallTime = preferences.getInt("timeoutcall", 120);
        checkOut = preferences.getBoolean("checkout", true);
        checkIn = preferences.getBoolean("checkin", true);

    }

    public void onCancel(View v) {
        // Closes without writing, so in-memory edits are lost.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_timeshowwim);

        outCallSeekBar = (SeekBar) this.findViewById(R.id.seekBaroutcall);
        // The fields still hold their int default of 0 here; onStart, which runs after onCreate,
        // loads the stored values and sets the real positions.
        outCallSeekBar.setProgress(outCallTime);
        // Touches go to onTouch, which reads this bar's progress after every event.
        outCallSeekBar.setOnTouchListener(this);

        inCallSeekBar = (SeekBar) this.findViewById(R.id.SeekBarinCall);
        inCallSeekBar.setProgress(inCallTime);
        inCallSeekBar.setOnTouchListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onSave(View v) {
        // Writes the current fields, including edits made by touches and checkbox clicks, then
        // closes the screen.
        saveSettings();
        finish();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Loading here means every start of the screen reloads stored values into the fields and
        // widgets, replacing unsaved edits. Example: a stored 120 puts the bar at progress 115,
        // and the label reads "120" followed by the cek1 string.
        loadSettings();
        ((CheckBox) this.findViewById(R.id.CheckBoxIncall)).setChecked(checkIn);
        ((SeekBar) this.findViewById(R.id.SeekBarinCall)).setEnabled(!checkIn);
        ((SeekBar) findViewById(R.id.SeekBarinCall)).setProgress(inCallTime - 5);
        ((TextView) findViewById(R.id.TextViewtimIncall)).setText(String
                .valueOf(inCallTime) + getString(R.string.cek1));
        ((CheckBox) this.findViewById(R.id.checkBoxOutcall))
                .setChecked(checkOut);
        ((SeekBar) this.findViewById(R.id.seekBaroutcall))
                .setEnabled(!checkOut);
        ((SeekBar) findViewById(R.id.seekBaroutcall))
                .setProgress(outCallTime - 5);
        ((TextView) findViewById(R.id.textViewtimeOutcall)).setText(String
                .valueOf(outCallTime) + getString(R.string.cek1));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The SeekBar handles the touch first and moves its thumb, so getProgress() holds the value
     * after this event. Returning true keeps it from handling the touch a second time.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        v.onTouchEvent(event);

        // Down, move and up all compute the same value, progress plus 5, so progress 25 stores and
        // shows 30. Other actions, such as ACTION_CANCEL, leave the field and label unchanged.
        if (v.getId() == R.id.seekBaroutcall) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                outCallTime = outCallSeekBar.getProgress() + 5;
                TextView t = (TextView) this
                        .findViewById(R.id.textViewtimeOutcall);
                t.setText(String.valueOf(outCallTime)
                        + getString(R.string.cek1));
            } else if (event.getAction() == MotionEvent.ACTION_MOVE
                    || event.getAction() == MotionEvent.ACTION_UP) {

                outCallTime = outCallSeekBar.getProgress() + 5;
                TextView t = (TextView) this
                        .findViewById(R.id.textViewtimeOutcall);
                t.setText(String.valueOf(outCallTime)
                        + getString(R.string.cek1));
            }
        }

        // Applies the same plus-5 mapping to the incoming bar, updating inCallTime and its label.
        if (v.getId() == R.id.SeekBarinCall) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                inCallTime = inCallSeekBar.getProgress() + 5;
                TextView t = (TextView) this
                        .findViewById(R.id.TextViewtimIncall);
                t.setText(String.valueOf(inCallTime) + getString(R.string.cek1));

            } else if (event.getAction() == MotionEvent.ACTION_MOVE
                    || event.getAction() == MotionEvent.ACTION_UP) {

                inCallTime = inCallSeekBar.getProgress() + 5;
                TextView t = (TextView) this
                        .findViewById(R.id.TextViewtimIncall);
                t.setText(String.valueOf(inCallTime) + getString(R.string.cek1));
            }
        }

        return true;
    }

    /**
     * Shared by both checkboxes and branches on the clicked view's id. It copies the checkbox
     * state into its field and disables the matching seek bar when checked. Nothing is stored
     * until onSave.
     */
    public void onclickcheck(View view) {

        if (view.getId() == R.id.CheckBoxIncall) {
            checkIn = ((CheckBox) this.findViewById(R.id.CheckBoxIncall))
                    .isChecked();
            ((SeekBar) this.findViewById(R.id.SeekBarinCall)).setEnabled(!checkIn);
        }
        if (view.getId() == R.id.checkBoxOutcall) {
            checkOut = ((CheckBox) this.findViewById(R.id.checkBoxOutcall))
                    .isChecked();
            ((SeekBar) this.findViewById(R.id.seekBaroutcall)).setEnabled(!checkOut);
        }
    }

}
