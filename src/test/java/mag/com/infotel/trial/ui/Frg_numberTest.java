/*
 * Robolectric tests for the number-lookup screen of MainActivity, opened with screen extra 1, plus
 * static helpers that the other screen tests call. start builds and shows the activity for a given
 * screen extra. online fills in network type names, lookupServer starts a stub server and stores
 * its address in preferences, and waitFor polls a condition while running the main looper. The
 * tests fill TextNumer or pick a number from the call-log, contacts or SMS dialogs, press a find
 * button, and read the country, region, city and operator fields. Only the online test sets
 * server, so tearDown stops it only when it is present.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.mnp.SimInfo;
import mag.com.infotel.trial.stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class Frg_numberTest {

    private LookupServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    static MainActivity start(int screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", screen);
        // setup runs create, start and resume with the screen extra; the idle afterwards runs what
        // the activity posted during setup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Robolectric's network infos have no type name; the app's check compares it to WIFI / MOBILE. */
    static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    static LookupServer lookupServer() throws Exception {
        LookupServer server = new LookupServer();
        // commit writes synchronously, so the address is stored before any activity started
        // afterwards reads lookupServer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("lookupServer", server.address()).commit();
        return server;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Stops after 500 tries 20 ms apart, about 10 s; the final assert then fails the test
        // instead of letting it wait forever.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String find(MainActivity a, String number) {
        ((EditText) a.findViewById(R.id.TextNumer)).setText(number);
        a.findViewById(R.id.btnFindNumber).performClick();
        // The four fields are joined with '|', so an empty field leaves nothing between bars, as
        // in "Украина|Киев|Киев|", which has no operator.
        return text(a, R.id.counrtytxt) + "|" + text(a, R.id.regtxt) + "|" + text(a, R.id.citytxt) + "|" + text(a, R.id.operattxt);
    }

    private static void pick(MainActivity a, int button, int row) {
        a.findViewById(button).performClick();
        // Clicks the given row of the list dialog the button opened.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
    }

    @Test
    public void numberPickedFromTheCallLogIsLookedUp() {
        StubDevice.install();
        StubDevice.addCall("+79161234567", "Иван", CallLog.Calls.INCOMING_TYPE, 2000);
        StubDevice.addCall("+74956291234", null, CallLog.Calls.MISSED_TYPE, 1000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG);
        MainActivity a = start(1);
        assertEquals(a.getString(R.string.Frg_number1), text(a, R.id.textTitle));

        // Row 0 of the call-log dialog is expected to be +79161234567, the call given time 2000.
        pick(a, R.id.btncallLog, 0);
        assertEquals("+79161234567", text(a, R.id.TextNumer));
        a.findViewById(R.id.btnFindNumber).performClick();
        assertEquals("Россия|Москва и Московская область||МТС", text(a, R.id.counrtytxt) + "|" + text(a, R.id.regtxt)
                + "|" + text(a, R.id.citytxt) + "|" + text(a, R.id.operattxt));
    }

    @Test
    public void callLogPickNeedsTheCallLogPermissionNotJustPhoneState() {
        StubDevice.install();
        StubDevice.addCall("+79161234567", "Иван", CallLog.Calls.INCOMING_TYPE, 2000);
        // Only READ_PHONE_STATE is granted, so the call-log button still refuses: it moves to tab
        // 9 and shows the Frg_number2 toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity a = start(1);
        a.findViewById(R.id.btncallLog).performClick();
        assertEquals(9, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(a.getString(R.string.Frg_number2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lookupOfLandlineOtherRegionForeignAndMalformedNumbers() {
        MainActivity a = start(1);
        // The offline lookup keeps the spaces around " Москва " as stored.
        assertEquals("Россия| Москва |Тверской район (ЦАО)|МГТС", find(a, "8 (495) 629-12-34"));
        // "8 (495) 629-12-34" is rewritten to +74956291234: the leading 8 becomes +7 and the
        // separators are dropped.
        assertEquals("+74956291234", text(a, R.id.TextNumer));
        assertEquals("Россия|Новосибирская область||МТС", find(a, "+79139123456"));
        assertEquals("Украина|Киев|Киев|", find(a, "+380441234567"));

        // "12" matches nothing, so all four fields are empty, the input is reset to +7 and the
        // Frg_number5 toast is shown.
        assertEquals("|||", find(a, "12"));
        assertEquals("+7", text(a, R.id.TextNumer));
        assertEquals(a.getString(R.string.Frg_number5), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picksFromContactsAndSmsOnlyWithPermission() {
        StubDevice.install();
        StubDevice.addContact("Анна", "+79139123456");
        StubDevice.addContact("Борис", "+74955211234");
        StubDevice.addSms("+380441234567", "Привет");
        MainActivity a = start(1);
        // Without READ_CONTACTS the contacts button moves to tab 9 and shows the Frg_number3
        // toast.
        a.findViewById(R.id.btnContacts).performClick();
        assertEquals(9, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(a.getString(R.string.Frg_number3), ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS);
        a = start(1);
        // Row 0 in contacts gives Анна's number; row 0 in SMS gives the sender of the only
        // message.
        pick(a, R.id.btnContacts, 0);
        assertEquals("+79139123456", text(a, R.id.TextNumer));
        pick(a, R.id.btnSMS, 0);
        assertEquals("+380441234567", text(a, R.id.TextNumer));
    }

    @Test
    public void onlineLookupShowsTheOperatorAndSavesItOnlyWhenItDiffers() throws Exception {
        server = lookupServer();
        server.port("+79161234567", "МегаФон");
        server.port("+79139123456", "МТС");
        // Not ported: the second service names its operator, under its combined label.
        server.assign("+79770001234", "Ростелеком и др.");
        MainActivity a = start(1);
        online(a);

        List<String> shown = new ArrayList<>();
        for (String number : new String[] {"+79161234567", "+79139123456", "+79770001234"}) {
            ((EditText) a.findViewById(R.id.TextNumer)).setText(number);
            a.findViewById(R.id.btMPN).performClick();
            // The operator is not there as soon as the click returns, so waitFor polls until the
            // field is no longer blank.
            waitFor(() -> !text(a, R.id.operattxt).trim().isEmpty());
            shown.add(text(a, R.id.operattxt));
        }
        // The third number, assigned to "Ростелеком и др." on the server, is shown as Теле2.
        assertEquals(Arrays.asList("МегаФон", "МТС", "Теле2"), shown);
        // Only the ported number whose operator differs is saved. The offline lookup already gives
        // МТС for 9139123456, so nothing is saved for it.
        SimInfo saved = new PhoneNumberInfo(a).findOperator("9161234567");
        assertEquals("МегаФон", saved.operator);
        assertEquals(20, saved.logo);
        assertNull(new PhoneNumberInfo(a).findOperator("9139123456"));
        // The offline lookup now shows the saved МегаФон for this number.
        assertEquals("Россия|Москва и Московская область||МегаФон", find(a, "+79161234567"));

        ((EditText) a.findViewById(R.id.TextNumer)).setText("+74956291234");
        // +74956291234, which the offline lookup gives to МГТС, is refused for an online check
        // with the Frg_number7 toast.
        a.findViewById(R.id.btMPN).performClick();
        assertEquals(a.getString(R.string.Frg_number7), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textWithAnApostropheIsShownAsItIs() throws Exception {
        // On the test's own thread a fault here would hang the suite instead of failing it.
        Method cleanText = Frg_number.class.getDeclaredMethod("cleanText", String.class);
        // cleanText is private, so it is called by reflection with setAccessible.
        cleanText.setAccessible(true);
        // A FutureTask on a daemon thread: get with a 5 s limit turns a hang into a
        // TimeoutException, and the daemon flag keeps a stuck thread from holding the JVM open.
        FutureTask<Object> task = new FutureTask<>(() -> cleanText.invoke(new Frg_number(), "Оператор 'Восток'"));
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        // The apostrophes must come back unchanged.
        assertEquals("Оператор 'Восток'", task.get(5, TimeUnit.SECONDS));
    }
}
