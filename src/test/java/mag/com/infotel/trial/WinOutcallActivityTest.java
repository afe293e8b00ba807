/*
 * Exercises the outgoing-call flow that an ACTION_CALL intent starts in WinOutcallActivity, with
 * CALL_PHONE granted and the CallRig rule supplying the application. Without the outYesCall
 * preference, the activity dials at once and finishes. With it, a confirmation overlay appears,
 * and its buttons dial, cancel, or run an online operator check. That check goes to a local
 * LookupServer or HttpServer whose address is stored as lookupServer. Results are read from the
 * started activities and services, the overlays CallRig reports, the operator table through
 * PhoneNumberInfo.findOperator, and CallRig.exits.
 */
package mag.com.infotel.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import mag.com.infotel.trial.mnp.SimInfo;
import mag.com.infotel.trial.stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class WinOutcallActivityTest {
    @Rule
    public final CallRig rig = new CallRig();
    private Application app;

    @Before
    public void setUp() {
        app = rig.app;
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private WinOutcallActivity dial(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        // Only create() runs, so tests observe what onCreate decides before any later lifecycle
        // step.
        return Robolectric.buildActivity(WinOutcallActivity.class, intent).create().get();
    }

    /** A button of the confirmation overlay. */
    private View button(int text) {
        ArrayList<View> found = new ArrayList<>();
        for (View overlay : CallRig.overlays()) overlay.findViewsWithText(found, app.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Gathers matching views from every overlay and returns the first. The text must therefore
        // appear on at least one overlay, or get(0) throws.
        return found.get(0);
    }

    @Test
    public void dialsAPlusNumberAndStartsItsWindow() throws InterruptedException {
        // Spaces, brackets and dashes are expected to be stripped, since the dialled URI below is
        // tel:+79161234567.
        WinOutcallActivity activity = dial("+7 (916) 123-45-67");
        assertTrue(activity.isFinishing());
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79161234567", call.getDataString());
        CallRig.runService();
        assertEquals(1, CallRig.overlaysWith(R.id.txNumber));
        assertEquals(1, ServiceWindow.callMode);

        // A number without its country code is not dialled here; the app ends instead.
        dial("89161234567");
        assertNull(shadowOf(app).getNextStartedActivity());
        CallRig.settle();
        assertTrue(CallRig.exits.contains("exit 0"));
    }

    @Test
    public void confirmationOverlayDialsOnYes() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("outYesCall", true).commit();
        WinOutcallActivity activity = dial("+79161234567");
        // With outYesCall set, the activity stays open and nothing is dialled until the overlay is
        // answered.
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        CallRig.runService();
        // Two overlays are up after the service runs, and the confirming click below leaves none.
        assertEquals(2, CallRig.overlays().size());

        button(R.string.winoutcall_yes).performClick();
        assertEquals(0, CallRig.overlays().size());
        assertEquals("tel:+79161234567", shadowOf(app).getNextStartedActivity().getDataString());
        // Confirming also starts a service besides placing the call.
        assertTrue(shadowOf(app).getNextStartedService() != null);
    }

    @Test
    public void confirmingAContactWithoutItsWindowDials() {
        StubDevice.install();
        StubDevice.addContact("Иван Петров", "+79161234567");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("outYesCall", true)
                .putBoolean("asContact", false).commit();
        dial("+79161234567");
        CallRig.runService();
        assertEquals(1, CallRig.overlays().size());

        button(R.string.winoutcall_yes).performClick();
        assertEquals("tel:+79161234567", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Outgoing calls confirmed on the overlay, lookups on the given server, mobile data up. */
    private void online(LookupServer server) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("outYesCall", true)
                .putString("lookupServer", server.address()).commit();
        // The phone's networks as the system names them.
        ConnectivityManager networks = app.getSystemService(ConnectivityManager.class);
        // Mobile is reported connected and Wi-Fi disconnected for the lookup checks that follow.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    type == ConnectivityManager.TYPE_MOBILE ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // NetworkInfo has no public setter for its type name, so the private field is written
            // by reflection.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_MOBILE ? "MOBILE" : "WIFI");
            shadowOf(networks).setNetworkInfo(type, info);
        }
    }

    @Test
    public void onlineCheckSavesAPortedOperator() throws Exception {
        LookupServer server = new LookupServer();
        server.port("+79161234567", "МегаФон");
        online(server);
        dial("+79161234567");
        CallRig.runService();

        button(R.string.winoutcall_check).performClick();
        SimInfo saved = null;
        // The lookup finishes off the main thread. The loop polls up to 100 times at 50 ms, about
        // 5 seconds, and idles the main looper each round so posted results are delivered,
        // stopping once a row is found.
        for (int i = 0; i < 100 && saved == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // The row is looked up by the ten digits after +7.
            saved = new PhoneNumberInfo(app).findOperator("9161234567");
        }
        server.stop();
        assertEquals("МегаФон", saved.operator);
        assertEquals(20, saved.logo);
        assertTrue(shadowOf(app).getNextStartedService() != null);
    }

    @Test
    public void onlineCheckNamesTheOperatorOfANumberThatIsNotPorted() throws Exception {
        LookupServer server = new LookupServer();
        // The server answers Ростелеком и др., yet the activity is expected to settle on Теле2 for
        // this number.
        server.assign("+79770001234", "Ростелеком и др.");
        online(server);
        WinOutcallActivity activity = dial("+79770001234");
        CallRig.runService();

        button(R.string.winoutcall_check).performClick();
        // Until the check's progress dialog is dismissed with its result.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        assertEquals("Теле2", activity.operator);
        // Tele2 is the local operator too: nothing to save, and no failure shown.
        assertNull(new PhoneNumberInfo(app).findOperator("9770001234"));
        assertNotEquals("Нет соединения с БДПН!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rosreestrAnswerOfItsPreBlockAloneGivesTheOperator() throws Exception {
        // Port 0 lets the system choose a free port, which getAddress() reads back for the
        // lookupServer URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is just a pre block holding the operator on its own line. The expected
            // result is that inner line alone, without the surrounding newlines.
            byte[] body = "<pre>\nМегаФон\n</pre>\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("lookupServer", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // Called directly on the created activity, bypassing the overlay. The returned name is
        // compared right away, so the call returns only after the request completes.
        String operator = dial("+79161234567").fetchOperatorRosreestr();
        // A zero delay stops the server without waiting for open exchanges.
        server.stop(0);
        assertEquals("МегаФон", operator);
    }

    @Test
    public void cancelRemovesTheOverlayAndEndsTheApp() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("outYesCall", true).commit();
        dial("+79161234567");
        // No runService is needed before this click: the confirmation overlay is already present
        // right after dial.
        button(R.string.winoutcall_no).performClick();
        assertEquals(0, CallRig.overlays().size());
        assertNull(shadowOf(app).getNextStartedActivity());
        // ShadowProcess only records the kill, so the test keeps running and can check it.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        CallRig.settle();
        assertTrue(CallRig.exits.contains("exit 0"));
    }
}
