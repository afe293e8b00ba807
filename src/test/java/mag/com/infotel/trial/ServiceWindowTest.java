/*
 * Checks ServiceWindow's side of a ring. That covers the SpeakInfoAction broadcast with the
 * caller's number, country and city, the headset condition on it, the caller's local hour in the
 * window, and how a timed-out call is recorded and the timeout kept. speech scans every broadcast
 * the application sent and returns the first with that action, or null, so each assert on it sees
 * the earliest speech request.
 */
package mag.com.infotel.trial;

import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static mag.com.infotel.trial.CallRig.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ServiceWindowTest {
    @Rule
    public final CallRig rig = new CallRig();
    private Application app;

    @Before
    public void setUp() {
        app = rig.app;
    }

    private Intent speech() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("SpeakInfoAction".equals(sent.getAction())) return sent;
        }
        return null;
    }

    @Test
    public void ringSendsTheSpeechBroadcastToTheSpeechApp() {
        phone(EXTRA_STATE_RINGING, "+380441234567");
        CallRig.runService();

        Intent speak = speech();
        assertEquals("+380441234567", speak.getStringExtra("Number"));
        assertEquals("Украина", speak.getStringExtra("Country"));
        assertEquals("Киев", speak.getStringExtra("City"));
        // Its receiver is another app, so the broadcast must not be kept inside this one.
        assertNull(speak.getPackage());
        // startSpeech is stored as true once the speech broadcast has gone out.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("startSpeech", false));
    }

    @Test
    public void speechOnlyWithHeadsetSpeaksThroughABluetoothHeadset() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smsonlyhead", true).commit();
        phone(EXTRA_STATE_RINGING, "+79161234567");
        CallRig.runService();
        // With smsonlyhead on and no headset connected, no speech broadcast is sent.
        assertNull(speech());

        // An ACL connect broadcast marks a headset as present, so the next ring speaks.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        phone(EXTRA_STATE_RINGING, "+79161234567");
        CallRig.runService();
        assertEquals("+79161234567", speech().getStringExtra("Number"));
    }

    @Test
    public void windowShowsTheCallersClockWhileTheDeviceKeepsSummerTime() {
        TimeZone device = TimeZone.getDefault();
        boolean northernSummer = TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date());
        // The device zone is one that keeps daylight time at this moment: Berlin in the northern
        // summer, otherwise Sydney. Its offset then differs from standard time, while the caller's
        // fixed GMT+3 does not.
        TimeZone.setDefault(TimeZone.getTimeZone(northernSummer ? "Europe/Berlin" : "Australia/Sydney"));
        try {
            SimpleDateFormat moscow = new SimpleDateFormat("HH", Locale.US);
            // The expected hour is taken in a fixed GMT+3 zone.
            moscow.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            String before = moscow.format(new Date());
            phone(EXTRA_STATE_RINGING, "+79161234567");
            CallRig.runService();
            // The first 17 characters are the 15-character "Местное время: " label and a two-digit
            // hour.
            String shown = ((TextView) ServiceWindow.windowView.findViewById(R.id.textTimeNumer)).getText().toString().substring(0, 17);
            // the hour may turn while the window is built
            if (!shown.equals("Местное время: " + before)) assertEquals("Местное время: " + moscow.format(new Date()), shown);
        } finally {
            // Restores the JVM zone so later tests run in the original one.
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void aCallOutlastingTheWindowTimeIsRecordedOnceAndTheTimeoutStaysForLaterCalls() throws InterruptedException {
        // With timeincall at 0, the ring outlasts the window time at once, so the monitor ends the
        // call itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkin", false).putInt("timeincall", 0).commit();
        phone(EXTRA_STATE_RINGING, "+79161234567");
        CallRig.runService();
        // Until the monitor has ended the call it timed out.
        for (int i = 0; i < 60 && ServiceWindow.callMode != 0; i++) Thread.sleep(50);
        assertEquals(1, new PhoneNumberInfo(app).getCallCount("+79161234567"));

        // Redirected outgoing calls (mode 4) keep the timeout as it is.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("flag_outcall", 4).commit();
        // flag_outcall 4 marks the next starts as redirected outgoing calls. The preset 240 must
        // survive both starts.
        ServiceWindow.timeoutSeconds = 240;
        CallRig.runService();
        CallRig.runService();
        assertEquals(240, ServiceWindow.timeoutSeconds);
    }
}
