/*
 * Checks the contacts screen of MainActivity over a stub contacts store. setUp clears the static
 * Frg_contact.loaded flag and installs the stub device before each test. Helpers start the screen,
 * render the laid-out rows as name, numbers and icon count, and send touches to the fast scroller.
 * The tests cover sorting, leaving out "+@" contacts, search, the fast-scroll bubble, the add and
 * open buttons, binding priority, the long-press bar and the permission fallback. The last two
 * tests queue AsyncTask work by hand and run it in a chosen order against tab switches and contact
 * changes.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;

import mag.com.infotel.trial.DeviceBitmapFactory;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.StubDevice;
import mag.com.infotel.trial.showcontact.ContactShow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBitmapFactory.class)
public class Frg_contactTest {

    @Before
    public void setUp() {
        // A new process starts with nothing loaded.
        Frg_contact.loaded = false;
        StubDevice.install();
    }

    private static ActivityController<MainActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 4);
        // setup runs create, start and resume; the controller is returned so a test can drive
        // later lifecycle steps.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** The shown rows as name=numbers#icons;... */
    private static String rows(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        // Only laid-out children are read, unlike the adapter's item count; icons are counted as
        // the children of layimg_operat.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            text.append(((TextView) row.findViewById(R.id.contactsname)).getText()).append('=')
                    .append(((TextView) row.findViewById(R.id.contactnumber)).getText()).append('#')
                    .append(((ViewGroup) row.findViewById(R.id.layimg_operat)).getChildCount()).append(';');
        }
        return text.toString();
    }

    private static void touch(View view, int action) {
        // The event lands at x width-1, y height-2, just inside the bottom-right corner, so the
        // scroller takes it as the end of the list.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() - 1, view.getHeight() - 2, 0));
    }

    @Test
    public void contactsAreListedSearchedFastScrolledAddedAndOpened() {
        // Борис has two numbers, shown joined by a newline with two icons; the ten Яна contacts
        // have no number and no icon.
        StubDevice.addContact("Борис", "+79161234567", "8 (495) 629-12-34");
        long anna = StubDevice.addContact("Анна", "+79139123456");
        // Thirteen contacts are added, but the one whose name starts with "+@" is left out of the
        // list, giving the 12 items asserted below.
        StubDevice.addContact("+@79161112233");
        for (int i = 0; i < 10; i++) StubDevice.addContact("Яна " + i);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity a = start().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Контакты", ((TextView) a.findViewById(R.id.textTitle)).getText().toString());
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        assertEquals(12, list.getAdapter().getItemCount());
        // Rows are sorted by name, and the row text doubles as the failure message.
        assertTrue(rows(list), rows(list).startsWith("Анна=+79139123456#1;Борис=+79161234567\n8 (495) 629-12-34#2;Яна 0=#0;"));

        View scroller = a.findViewById(R.id.fastscroller);
        assertEquals(View.VISIBLE, scroller.getVisibility());
        touch(scroller, MotionEvent.ACTION_DOWN);
        TextView bubble = a.findViewById(R.id.fastscroller_bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The touch near the bottom shows the bubble with Я, the first letter of the last rows.
        assertEquals("Я", bubble.getText().toString());
        touch(scroller, MotionEvent.ACTION_UP);
        // Returning to the top keeps the first rows laid out, which rows() needs for the later
        // checks.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();

        SearchView search = (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // 629 occurs only in Борис's second number as formatted, so the search matches number
        // text.
        search.setQuery("629", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Борис=+79161234567\n8 (495) 629-12-34#2;", rows(list));
        // НА in capitals matches Анна and all ten Яна rows, 11 in all, so the name match ignores
        // case.
        search.setQuery("НА", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, list.getAdapter().getItemCount());
        assertTrue(rows(list).startsWith("Анна=+79139123456#1;"));

        // The add button starts the insert intent; with the filter still active, row 0 is Анна,
        // whose card opens with her id.
        a.findViewById(R.id.fab).performClick();
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        list.getChildAt(0).findViewById(R.id.adap_call).performClick();
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactShow.class.getName(), card.getComponent().getClassName());
        assertEquals(String.valueOf(anna), card.getStringExtra("idcontact"));
    }

    @Test
    public void rowsBindOnTheUiThreadAtItsPriorityAndALongPressOpensTheContextualBar() {
        StubDevice.addContact("Борис", "+79161234567");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity a = start().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.my_recycler_view);
        // The priority is reset before a rebind, and the assertion after it shows that binding
        // left the UI thread at the default priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Борис=+79161234567#1;", rows(list));
        assertEquals(Process.THREAD_PRIORITY_DEFAULT, Process.getThreadPriority(Process.myTid()));

        // A long press on a row starts the contextual bar, whose done item is found by its text.
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> done = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(done, a.getString(R.string.ui_menu_done), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, done.size());
    }

    @After
    public void tearDown() {
        // Passing null drops the executor override that the tests set.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    @Test
    public void withoutContactsPermissionTheTabJumpsToPermissions() {
        // No permission is granted, so the tab switches to position 9 with the Frg_contact1 toast.
        MainActivity a = start().get();
        assertEquals(9, ((TabLayout) a.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(a.getString(R.string.Frg_contact1), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The add button leaves the tab while the numbers are still being read; the contact added there
     * makes the loader deliver the contacts again (the contacts store notifies its contacts URI).
     */
    @Test
    public void contactAddedWhileTheListWasLoadingIsListedOnce() {
        ArrayDeque<Runnable> background = new ArrayDeque<>();
        // Background tasks are only queued here, so the test decides when each one runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        StubDevice.addContact("Борис", "+79161234567");
        StubDevice.addContact("Анна", "+79139123456");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<MainActivity> controller = start();
        // The contacts are read; the pass over their numbers waits.
        background.poll().run();
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().findViewById(R.id.fab).performClick();
        // The activity is paused and stopped, as leaving for the insert screen would do, before
        // the new contact arrives.
        controller.pause().stop();
        StubDevice.addContact("Вера", "+79161230000");
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        controller.restart().start().resume();
        // After the return, every queued pass runs, each followed by an idle that delivers its
        // result; Вера must appear exactly once beside the first two.
        while (!background.isEmpty()) {
            background.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = controller.get().findViewById(R.id.my_recycler_view);
        assertEquals("Анна=+79139123456#1;Борис=+79161234567#1;Вера=+79161230000#1;", rows(list));
    }

    /** The tab is left and opened again before the first pass over the numbers has run. */
    @Test
    public void aPassLeftBehindByTheTabKeepsOffTheNewList() {
        ArrayDeque<Runnable> background = new ArrayDeque<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        StubDevice.addContact("Борис", "+79161234567");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity a = start().get();
        TabLayout tabs = a.findViewById(R.id.tabs);
        background.poll().run();
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 1 leaves the contacts screen and tab 4 builds it again while the first pass over the
        // numbers still waits in the queue.
        tabs.getTabAt(1).select();
        tabs.getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Draining runs the old pass too; the single Борис row shows that its result did not reach
        // the new list.
        while (!background.isEmpty()) {
            background.poll().run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Борис=+79161234567#1;", rows(a.findViewById(R.id.my_recycler_view)));
    }
}
