/*
 * Manages one repeating RTC_WAKEUP alarm that broadcasts "com.mag.broadcast.ALRM_Infonum", keyed
 * by the static requestCode 555 that AlarmReceiver also uses. restartAlarm clears any existing
 * alarm, resets the delivery counter and then schedules a new one; AlarmReceiver calls cancelAlarm
 * directly. Whether an alarm exists is found by asking for its PendingIntent with FLAG_NO_CREATE,
 * which matches on action and request code and ignores the "AlarmID" extra.
 */
package mag.com.infotel.trial.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class AlarmScheduler
{
    public static int requestCode = 555;
    Context context;
    public AlarmScheduler(Context context)
    {
        this.context = context.getApplicationContext();
    }

    private void scheduleRepeating(Context context, int requestCode, int delay)
    {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.mag.broadcast.ALRM_Infonum");
            intent.putExtra("AlarmID", requestCode);
            // Flags 0 return the existing matching PendingIntent if one is alive, so scheduling
            // again replaces the earlier alarm rather than adding a second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, 0);
            // The first trigger is the current time, so the first delivery comes at once and later
            // ones follow every delay milliseconds.
            long firstTime = System.currentTimeMillis();
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, delay, pendingIntent);
        } catch (Exception ex) {

        }
    }

    private boolean isAlarmScheduled() {
        Intent intent = new Intent("com.mag.broadcast.ALRM_Infonum");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    public void restartAlarm(int delay)
    {
        while (isAlarmScheduled()) cancelAlarm( context, requestCode);
        // The stored "timeLocation" value is reset with the in-memory counter, since each delivery
        // reloads it.
        AlarmReceiver.alarmCount = 0;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("timeLocation", 0).commit();
        scheduleRepeating( context, requestCode, delay);
    }

    public void cancelAlarm(Context context, int requestCode)
    {
        // Loops until the FLAG_NO_CREATE probe returns null, which pendingIntent.cancel() brings
        // about. The probe uses the field context, while the cancel uses the parameter.
        while (isAlarmScheduled()) {
            try {
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent("com.mag.broadcast.ALRM_Infonum");
                intent.putExtra("AlarmID", requestCode);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context, requestCode, intent, 0);
                pendingIntent.cancel();
                alarmManager.cancel(pendingIntent);
            } catch (Exception ex) {

            }
        }
    }
}
