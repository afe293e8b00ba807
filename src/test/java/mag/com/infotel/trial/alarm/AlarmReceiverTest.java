/*
 * Tests the repeating alarm set up when a call rings, which CallRig.phone reports. Each fire()
 * delivers the next scheduled alarm through ShadowAlarmManager and idles the main looper so the
 * alarm's receiver runs. While the call lasts, the alarm restarts ServiceWindow once its phone
 * number has been cleared. The stored timeLocation count and the closewinup preference each make
 * it cancel itself.
 */
package mag.com.infotel.trial.alarm;

import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import mag.com.infotel.trial.CallRig;
import mag.com.infotel.trial.ServiceWindow;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    @Rule
    public final CallRig rig = new CallRig();
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = rig.app;
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    private void fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void watchdogRestartsTheWindowWhileTheCallLasts() {
        CallRig.phone(EXTRA_STATE_RINGING, "+79161234567");
        // The ringing call schedules an alarm repeating every 3000 ms.
        assertEquals(3000, alarms.peekNextScheduledAlarm().getIntervalMs());
        // Cleared so the checks below see only services the alarm starts.
        shadowOf(app).clearStartedServices();
        // The telephony shadow is set ringing too, so the alarm finds the call still in progress.
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);

        fire();
        assertNull(shadowOf(app).getNextStartedService());
        // With the static number cleared, the next fire restarts the window and copies the number
        // back.
        ServiceWindow.phoneNumber = null;
        fire();
        assertTrue(shadowOf(app).getNextStartedService() != null);
        assertEquals("+79161234567", ServiceWindow.phoneNumber);
        assertEquals(2, ServiceWindow.callMode);

        // The watchdog gives up after 80 rings of the alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("timeLocation", 80).commit();
        fire();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void aRestartedAlarmCountsFromZeroAgain() {
        // The count the timer path leaves behind.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("timeLocation", 90).commit();
        // restartAlarm is expected to reset the stored count: had 90 survived, this fire would
        // cancel the alarm, as the count of 80 does in the test above.
        new AlarmScheduler(app).restartAlarm(3000);
        fire();
        assertEquals(3000, alarms.peekNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void afterTheCallTheAlarmClosesTheWindowAndEndsTheApp() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("closewinup", true).commit();
        CallRig.phone(EXTRA_STATE_RINGING, "+79161234567");

        fire();
        // With closewinup set, the first fire already cancels the alarm and toasts AlarmReceiver1.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(app.getString(mag.com.infotel.trial.R.string.AlarmReceiver1), ShadowToast.getTextOfLatestToast());
        assertEquals(7, ServiceWindow.lifecycleState);
        CallRig.settle();
        assertTrue(CallRig.exits.contains("exit 0"));
    }
}
