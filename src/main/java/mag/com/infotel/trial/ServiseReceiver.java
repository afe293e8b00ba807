/*
 * Reacts to two custom broadcast actions, and only while TrialTimer.canStart is true.
 * "MyRestartService" reloads the saved phone number and call flags from default shared
 * preferences, copies them into ServiceWindow's static fields and starts that service again unless
 * ServiceWindow.lifecycleState is 7. "MyStopService" stops it.
 */
package mag.com.infotel.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ServiseReceiver extends BroadcastReceiver{

  String phoneNumber = "";
  int flagCall, flagOutcall;
  /**
   * Application context saved by onReceive; loadSettings and both service calls use it, so it must
   * be set before either runs.
   */
  private Context context;

  private void loadSettings() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    phoneNumber = prefs.getString("phoneNumber", "");
    flagCall = prefs.getInt("flag_call", 1);
    flagOutcall = prefs.getInt("flag_outcall", 0);
  }



  @Override
  public void onReceive(Context context, Intent intent) {



    if (TrialTimer.canStart) {

      this.context = context.getApplicationContext();

      if (intent.getAction().equals("MyRestartService")) {
        if (ServiceWindow.lifecycleState != 7) {

          Toast toast = Toast.makeText(context,
                  "restart window.", Toast.LENGTH_LONG);
          toast.show();
                loadSettings();

                // The static fields are filled before startService so the service sees the stored
                // number and flags, which WinOutcallActivity.savePhoneNumber writes under the same
                // keys.
                ServiceWindow.callState = flagCall;
                ServiceWindow.callMode = flagOutcall;
                ServiceWindow.phoneNumber = phoneNumber;
                Intent i = new Intent(this.context, ServiceWindow.class);
                this.context.startService(i);

        }
      }
      if (intent.getAction().equals("MyStopService")) {
        Intent i = new Intent(this.context, ServiceWindow.class);
        this.context.stopService(i);
      }
    }
  }
}
