/*
 * Handles each delivery of the repeating "com.mag.broadcast.ALRM_Infonum" alarm that
 * AlarmScheduler sets up, and keeps a delivery counter in the "timeLocation" preference. When the
 * phone is idle and the "closewinup" preference is on, it cancels the alarm, starts a TrialTimer
 * after a short wait, shows a toast, sets ServiceWindow.lifecycleState to 7 and stores a counter
 * of 90. Otherwise it may send the "MyRestartService" broadcast, and it cancels the alarm once the
 * counter passes 80. The static fields are shared with other classes and are reloaded from
 * preferences on each delivery.
 */
package mag.com.infotel.trial.alarm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.ServiceWindow;
import mag.com.infotel.trial.TrialTimer;

public class AlarmReceiver extends BroadcastReceiver
{
    Context context;

    String phoneNumber = "";

    public static int alarmCount = 0;
    public static boolean paused = false;
    /**
     * Starts true, but loadPreferences falls back to false when the "closewinup" key has never
     * been stored, so the timer branch runs only after that key is saved as true.
     */
    public static boolean closeWinUp = true;


    private void loadPreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        alarmCount = pref.getInt("timeLocation", 0);
        phoneNumber = pref.getString("phoneNumber", "");
        closeWinUp = pref.getBoolean("closewinup", false);

    }

    protected void savePreferences() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("timeLocation", alarmCount);
        edit.commit();
    }

    public void sendRestartBroadcast(Context context) {
        Intent broadcastIntent = new Intent("MyRestartService");
        broadcastIntent.putExtra("Data", "Restart");
        context.sendBroadcast(broadcastIntent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context context, Intent intent2)
    {
        // Set first because loadPreferences, savePreferences and the AlarmScheduler calls all read
        // this field.
        this.context = context.getApplicationContext();
        if (intent2.getAction().equals("com.mag.broadcast.ALRM_Infonum"))
        {
            loadPreferences();
            alarmCount++;
            savePreferences();
            TelephonyManager telMng = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telMng.getCallState();
            if (callState == 0 && closeWinUp) {
                // start with timer
                new AlarmScheduler(this.context).cancelAlarm(this.context, AlarmScheduler.requestCode);
                TrialTimer.canStart = true;
                try {
                    Thread.sleep(2500);
                } catch (Exception ex) {
                }
                TrialTimer.canStart = true;
                if (TrialTimer.canStart) new TrialTimer(context, 1000, 0);
                Toast.makeText(context, R.string.AlarmReceiver1, Toast.LENGTH_LONG).show();
                ServiceWindow.lifecycleState = 7;
                // 90 is above the 80 limit checked in the else branch, so any later delivery that
                // reaches that branch cancels the alarm again.
                alarmCount = 90;
                savePreferences();
            }
            else {
                // Both operands are plain values, so & gives the same result as &&. Right after
                // restartAlarm, the first delivery raises the count to 1, so no restart broadcast
                // is sent before the second delivery.
                boolean neddStart = ServiceWindow.lifecycleState != 7 & alarmCount > 1;
                if (neddStart)  sendRestartBroadcast(context);
                if (alarmCount > 80)
                    new AlarmScheduler(this.context).cancelAlarm(this.context, AlarmScheduler.requestCode);
            }
        }
    }
}
