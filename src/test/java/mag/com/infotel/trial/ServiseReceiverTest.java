/*
 * Checks through Robolectric how the app answers the MyRestartService and MyStopService
 * broadcasts. Stored preferences are copied into ServiceWindow's static phone number and call
 * state. A second restart while the window is showing starts no service, and the stop action stops
 * ServiceWindow. The CallRig rule supplies the Application that sends each broadcast.
 */
package mag.com.infotel.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiseReceiverTest {
    @Rule
    public final CallRig rig = new CallRig();
    private Application app;

    @Before
    public void setUp() {
        app = rig.app;
    }

    private void send(String action) {
        // Each broadcast also carries its own action as the Data extra. Idling the main looper
        // delivers it to its receiver before the assertions run.
        app.sendBroadcast(new Intent(action).putExtra("Data", action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restartAndStopBroadcastsDriveTheWindowService() {
        // Seeds the values the restart path reads: the number reappears as
        // ServiceWindow.phoneNumber and flag_call 1 as callState 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("phoneNumber", "+74956291234")
                .putInt("flag_call", 1).putInt("flag_outcall", 2).commit();

        send("MyRestartService");
        assertEquals("+74956291234", ServiceWindow.phoneNumber);
        assertEquals(1, ServiceWindow.callState);
        CallRig.runService();
        assertEquals(1, CallRig.overlaysWith(R.id.txNumber));

        // With its window up, a further restart is not needed.
        send("MyRestartService");
        assertNull(shadowOf(app).getNextStartedService());

        send("MyStopService");
        assertEquals(ServiceWindow.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
