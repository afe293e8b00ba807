/*
 * Robolectric tests for Frg_mpn, the MainActivity screen opened with screen extra 2. The screen
 * checks numbers from the call log, contacts or SMS against a chosen server and lists the stored
 * number and operator entries. Before each test, setUp grants phone-state, contacts and SMS
 * permissions, installs StubDevice for device data and starts a LookupServer whose address is
 * stored in preferences; tearDown stops that server. start opens the screen, marks the networks
 * online and waits for the fragment's loadTask. check drives the server dialog, the confirm dialog
 * and workerThread, then waits for loading again. rows lays out the RecyclerView and reads each
 * row's texts and drawable resource names.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.DatabaseInitializer;
import mag.com.infotel.trial.mnp.SimInfo;
import mag.com.infotel.trial.stubs.LookupServer;

@RunWith(RobolectricTestRunner.class)
public class Frg_mpnTest {

    /**
     * The Robolectric application, used to grant and deny permissions and to set up the database.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private LookupServer server;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_SMS);
        // Installed before each test so that tests can then add contacts, calls and SMS to it.
        StubDevice.install();
        // A new server for each test; its address is written to preferences before any activity
        // starts.
        server = Frg_numberTest.lookupServer();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the next test can start its own server.
        server.stop();
    }

    private static Frg_mpn start() throws Exception {
        MainActivity a = Frg_numberTest.start(2);
        // The app compares network type names, which Robolectric leaves empty; online fills them
        // in before any check runs.
        Frg_numberTest.online(a);
        Frg_mpn f = (Frg_mpn) a.getFragmentManager().findFragmentById(R.id.container);
        loaded(f);
        return f;
    }

    private static void loaded(Frg_mpn f) throws Exception {
        // waitFor polls up to 500 times, 20 ms apart, idling the main looper between polls so the
        // task's completion can be delivered.
        Frg_numberTest.waitFor(() -> ((AsyncTask<?, ?, ?>) (Object) f.loadTask).getStatus() == AsyncTask.Status.FINISHED);
        // One more idle runs whatever the finished task posted to the UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs one of the three checks through server (0-2) as chosen in the server dialog. */
    private static void check(Frg_mpn f, int button, int server) throws Exception {
        // The server icon opens a list dialog; clicking item "server" must store that index as
        // mpnServer, which the next line asserts.
        f.getView().findViewById(R.id.img_setserv).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(server);
        assertEquals(server, PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getInt("mpnServer", -1));
        // The check button opens a confirm dialog, and its positive button starts the check.
        f.getView().findViewById(button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This idle lets the click start workerThread. The join waits for the check to end, the
        // second idle runs the UI updates it posted, and loaded waits until loadTask has finished.
        shadowOf(Looper.getMainLooper()).idle();
        f.workerThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        loaded(f);
    }

    /** Each shown row: name, number, operator, region, then the two logo drawables. */
    private static List<String> rows(Frg_mpn f) {
        RecyclerView recycler = (RecyclerView) f.getView().findViewById(R.id.mpn_recycler);
        // A fixed 480x800 measure and layout make the RecyclerView create its child views; only
        // the rows that fit in this area are read.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            StringBuilder sb = new StringBuilder();
            for (int id : new int[] {R.id.tvcontactbdn, R.id.tvNumber, R.id.textViewOper, R.id.txtRegion})
                sb.append(((TextView) row.findViewById(id)).getText()).append('|');
            for (int id : new int[] {R.id.img_oldoper, R.id.img_blistadap})
                sb.append(row.getResources().getResourceEntryName(
                        shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId())).append('|');
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    public void callLogCheckThroughTheChosenServerListsThePortedNumber() throws Exception {
        // Only this number has a port entry on the server; the missed call from 89139123456 has
        // none.
        server.port("+79161234567", "МегаФон");
        StubDevice.addContact("Иван", "+79161234567");
        StubDevice.addCall("+79161234567", "Иван", CallLog.Calls.INCOMING_TYPE, 2000);
        StubDevice.addCall("89139123456", null, CallLog.Calls.MISSED_TYPE, 1000);
        Frg_mpn f = start();
        // The activity title reads MNP on this screen.
        assertEquals("MNP", ((TextView) f.getActivity().findViewById(R.id.textTitle)).getText().toString());

        // Server 0 is used for the call-log check.
        check(f, R.id.btncallLog, 0);
        // One row results: the name comes from the contact and the number is stored without its
        // +7, so "+79161234567" becomes "9161234567".
        assertEquals(Arrays.asList("Иван|9161234567|МегаФон|Москва и Московская область|i20|i22|"), rows(f));
        // The count label is the mnp22 string followed by the number of listed entries, here 1.
        assertEquals(f.getString(R.string.mnp22) + "1",
                ((TextView) f.getView().findViewById(R.id.textmnp_count)).getText().toString());
    }

    @Test
    public void contactsAndSmsChecksStoreWhatTheirServersReport() throws Exception {
        server.port("+79139123456", "Билайн");
        server.port("+79775555555", "ПАО \"МегаФон\"");
        StubDevice.addContact("Анна", "+79139123456");
        StubDevice.addContact("Борис", "+79161234567");
        StubDevice.addSms("900", "Код 1234");
        // A short pause so the two messages are not added within the same millisecond.
        Thread.sleep(5);
        StubDevice.addSms("+79775555555", "Привет");
        Frg_mpn f = start();

        // Contacts go through server 2 and SMS through server 1, covering both choices other than
        // 0.
        check(f, R.id.btnContacts, 2);
        check(f, R.id.btnSMS, 1);
        SimInfo[] stored = new PhoneNumberInfo(f.getActivity()).loadOperators();
        assertEquals("9139123456 Билайн 12", stored[0].number + " " + stored[0].operator + " " + stored[0].logo);
        // The server answered "ПАО \"МегаФон\"" for this number, but the stored operator is plain
        // МегаФон with logo 20.
        assertEquals("9775555555 МегаФон 20", stored[1].number + " " + stored[1].operator + " " + stored[1].logo);
        // The array is one element longer than the number of entries, so subtracting one leaves
        // the two saved numbers.
        assertEquals(2, stored.length - 1);
    }

    @Test
    public void stopEndsARunningCheck() throws Exception {
        // Thirty numbers, +79161234510 to +79161234539, are each ported and each in the call log,
        // which gives the check enough work to be stopped partway through.
        for (int i = 10; i < 40; i++) {
            server.port("+791612345" + i, "МегаФон");
            StubDevice.addCall("+791612345" + i, null, CallLog.Calls.INCOMING_TYPE, i);
        }
        Frg_mpn f = start();
        f.getView().findViewById(R.id.btncallLog).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle, the latest dialog is the check's progress dialog; its neutral button
        // stops the check.
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        progress.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stop closes the progress dialog at once, before the worker ends.
        assertFalse(progress.isShowing());
        // The join ensures the worker has really ended before the stored entries are counted.
        f.workerThread.join();
        // Without the stop nearly all 30 are stored; with it the check ends after the number in hand.
        assertTrue(new PhoneNumberInfo(f.getActivity()).loadOperators().length - 1 < 10);
    }

    @Test
    public void listDeleteAndSearch() throws Exception {
        // With READ_CONTACTS denied, opening the screen moves to tab 9, the index
        // Frg_permissionTest passes as its screen extra, and shows the Frg_mpn2 toast.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity a = Frg_numberTest.start(2);
        assertEquals(9, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(a.getString(R.string.Frg_mpn2), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The database is prepared before saveOperator writes the two entries to it.
        DatabaseInitializer.prepareDatabase(app, DatabaseHelper.DATABASE_NAME);
        new PhoneNumberInfo(app).saveOperator("9161234567", "МегаФон", 20);
        new PhoneNumberInfo(app).saveOperator("9139123456", "Билайн", 12);
        Frg_mpn f = start();
        // Neither number belongs to a contact, so the name column is empty; the region comes from
        // each number.
        assertEquals(Arrays.asList("|9161234567|МегаФон|Москва и Московская область|i20|i22|",
                "|9139123456|Билайн|Новосибирская область|i12|i22|"), rows(f));

        MenuItem search = ((Toolbar) f.getActivity().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        // The search view must be expanded before a query is set. setQuery with submit false
        // filters as typed, so "913" leaves only 9139123456.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("913", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(f).size());
        assertTrue(rows(f).get(0).contains("9139123456"));
        // Collapsing the search restores the full list of two.
        search.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(f).size());

        ((RecyclerView) f.getView().findViewById(R.id.mpn_recycler)).getChildAt(0).findViewById(R.id.mpn_linear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A row tap opens a dialog that asks about that row's number, with the message Frg_mpn1
        // followed by the number.
        assertEquals(f.getString(R.string.Frg_mpn1) + "9161234567", shadowOf(dialog).getMessage().toString());
        // The negative button deletes the entry; loaded then waits for the reload, after which
        // only 9139123456 remains.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        loaded(f);
        assertEquals(1, rows(f).size());
        assertTrue(rows(f).get(0).contains("9139123456"));
    }

    @Test
    public void anEntryDeletedWhileTheListIsStillLoadingIsListedOnce() throws Exception {
        DatabaseInitializer.prepareDatabase(app, DatabaseHelper.DATABASE_NAME);
        new PhoneNumberInfo(app).saveOperator("9161234567", "МегаФон", 20);
        new PhoneNumberInfo(app).saveOperator("9139123456", "Билайн", 12);
        // Background AsyncTask work is queued here instead of run, so the first load has not run
        // when the delete happens.
        ArrayDeque<Runnable> background = new ArrayDeque<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        try {
            Frg_mpn f = (Frg_mpn) Frg_numberTest.start(2).getFragmentManager().findFragmentById(R.id.container);
            // What a row tap sends, then the dialog's delete button, before the first load has run.
            Message tap = new Message();
            tap.arg1 = 27;
            tap.obj = "9161234567";
            // uiHandler is static, so the tap message reaches the fragment without any row being
            // laid out.
            Frg_mpn.uiHandler.sendMessage(tap);
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Runs every queued job, including jobs that earlier ones queued, and idles after each
            // so its result reaches the UI.
            while (!background.isEmpty()) {
                background.poll().run();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The deleted entry is gone and the remaining one is listed once, even though the
            // first load ran only after the delete.
            assertEquals(Arrays.asList("|9139123456|Билайн|Новосибирская область|i12|i22|"), rows(f));
        } finally {
            // The default executor is restored even after a failed assertion, so later tests run
            // their tasks normally.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }
}
