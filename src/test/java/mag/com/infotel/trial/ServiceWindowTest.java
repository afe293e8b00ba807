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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("startSpeech", false));
    }

    @Test
    public void speechOnlyWithHeadsetSpeaksThroughABluetoothHeadset() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smsonlyhead", true).commit();
        phone(EXTRA_STATE_RINGING, "+79161234567");
        CallRig.runService();
        assertNull(speech());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        phone(EXTRA_STATE_RINGING, "+79161234567");
        CallRig.runService();
        assertEquals("+79161234567", speech().getStringExtra("Number"));
    }
}
