/*
 * Checks that ACL connect and disconnect broadcasts flip the headset_status preference and show
 * their toasts. It also checks that, while a headset is connected, an outgoing call passes through
 * WinOutcallActivity with its number unchanged. CallRig supplies the prepared application and
 * resets the statics.
 */
package mag.com.infotel.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {
    @Rule
    public final CallRig rig = new CallRig();
    private Application app;

    @Before
    public void setUp() {
        app = rig.app;
    }

    /**
     * The receiver runs on the main looper, so idling the looper applies its effects before the
     * asserts read them.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetConnectionSetsHeadsetStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("outYesCall", true).commit();
        // The preference and the CALL_PHONE grant are in place before the call activity is built
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        send(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertFalse(prefs.getBoolean("headset_status", true));
        assertEquals(app.getString(R.string.BluetoothReceiver1), ShadowToast.getTextOfLatestToast());
        // With the headset on, an outgoing call is dialled without the confirmation overlay.
        Robolectric.buildActivity(WinOutcallActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:+79161234567"))).create();
        // The started activity must carry the same tel: URI, which shows the number was passed on
        // as dialled.
        assertEquals("tel:+79161234567", shadowOf(app).getNextStartedActivity().getDataString());

        // Disconnecting sets headset_status back to true and shows the second toast.
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertTrue(prefs.getBoolean("headset_status", false));
        assertEquals(app.getString(R.string.BluetoothReceiver2), ShadowToast.getTextOfLatestToast());
    }
}
