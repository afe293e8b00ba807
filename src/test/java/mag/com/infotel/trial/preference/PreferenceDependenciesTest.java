/*
 * Drives the settings pages of PreferenceDependencies end to end under Robolectric.
 * openPageController starts MainActivity on screen 7, clicks the requested settings row and builds
 * the page from the intent that click started. clickPref finds a preference by key in the page's
 * list adapter and clicks it as a user would. Each test then checks what the page starts, stores
 * in default SharedPreferences or writes to the databases. The main looper is idled after every
 * start and click so posted work has run before the assertions, and both helpers are public static
 * so the window and editor tests reuse them.
 */
package mag.com.infotel.trial.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.compat.Compatibility;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.SimSettingShow;
import mag.com.infotel.trial.blsetting.BListSetting;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.UserDatabaseHelper;
import mag.com.infotel.trial.setting.SettingMessag;
import mag.com.infotel.trial.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PreferenceDependenciesTest {

    /** Opens page `row` of the settings tab as the user does and returns the started page. */
    public static PreferenceDependencies openPage(int row) {
        // Convenience for tests that never need to drive the page's lifecycle further.
        return openPageController(row).get();
    }

    /**
     * The controller is returned rather than the activity so a test can pause and resume the page,
     * as the block-list test does.
     */
    static ActivityController<PreferenceDependencies> openPageController(int row) {
        // The screen extra with value 7 makes MainActivity show the settings tab whose rows are
        // clicked next.
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Idled before the click so that whatever the tab posts has run before the row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(row).performClick();
        // getNextStartedActivity consumes the intent; it is null if the row click started nothing,
        // and buildActivity would then fail.
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Building from the captured intent keeps any extras MainActivity put on it, so the page
        // gets the same extras as when MainActivity starts it.
        ActivityController<PreferenceDependencies> page = Robolectric.buildActivity(PreferenceDependencies.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Clicks through ListView.performItemClick rather than calling listeners directly, so the
     * page's own item handling (dependencies, dialogs, started screens) runs. Only the first item
     * with a matching key is clicked, and a missing key fails the test with an AssertionError
     * naming it.
     */
    public static void clickPref(PreferenceDependencies page, String key) {
        ListView list = page.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Every adapter item is cast to Preference, so the list must hold only preferences; an
            // item of another type would throw ClassCastException here.
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling after the click lets dialogs, toasts and started activities settle before
                // the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + key);
    }

    @Test
    public void blockListSwitchTurnsTheSettingsItemOnAndOff() {
        // Runs AsyncTask work inline on the calling thread, so any background work the page starts
        // has finished when the controller returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<PreferenceDependencies> controller = openPageController(R.id.pref_show);
        PreferenceDependencies page = controller.get();
        assertEquals(page.getString(R.string.PreferenceDependencies8), page.getActionBar().getSubtitle());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);

        // back from another screen (here the SIM one) the switch still acts
        clickPref(page, "sim_show_pref");
        // Pausing and resuming simulates coming back from the SIM screen that was just started.
        controller.pause().resume();
        clickPref(page, "b_onof");
        assertTrue(prefs.getBoolean("b_onof", false));
        assertTrue(page.findPreference("onbllist").isEnabled());
        clickPref(page, "onbllist");
        // onbllist is started for a result, so the page expects BListSetting to answer through
        // onActivityResult.
        assertEquals(BListSetting.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // BListSetting answering 1 opens it again
        shadowOf(page).receiveResult(new Intent(page, BListSetting.class), 1, null);
        assertEquals(BListSetting.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A second click toggles the stored flag back to false and disables the dependent item
        // again.
        clickPref(page, "b_onof");
        assertFalse(prefs.getBoolean("b_onof", true));
        assertFalse(page.findPreference("onbllist").isEnabled());
    }

    @Test
    public void workPageKeys() {
        PreferenceDependencies page = openPage(R.id.pref_show);
        CheckBoxPreference contact = (CheckBoxPreference) page.findPreference("prfCheckContact");
        // Clicking asContact both disables and unchecks prfCheckContact, so the dependency clears
        // the box rather than only greying it out.
        clickPref(page, "asContact");
        assertFalse(contact.isEnabled());
        assertFalse(contact.isChecked());

        clickPref(page, "sim_show_pref");
        assertEquals(SimSettingShow.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // noretcall opens a single-choice dialog of four regions instead of starting a screen.
        clickPref(page, "noretcall");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView regions = dialog.getListView();
        assertEquals(4, regions.getAdapter().getCount());
        // Clicking item 1 writes straight to the outgongcall table: afterwards exactly one row has
        // checked = 1, holding the region asserted below.
        regions.performItemClick(null, 1, regions.getAdapter().getItemId(1));
        shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase db = new DatabaseHelper(page).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT region FROM outgongcall WHERE checked = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals("Санкт-Петербург и Ленинградская область", c.getString(0));
        assertEquals(1, c.getCount());
        c.close();
        db.close();
        // The positive button closes the dialog and also finishes the page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void windowPageKeysFollowTheChosenTab() {
        // Overlay permission is granted up front because onkey checks it before acting, as the end
        // of this test shows.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceDependencies page = openPage(R.id.pref_win);
        assertEquals(page.getString(R.string.PreferenceDependencies9), page.getActionBar().getSubtitle());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        // onfonttab starts disabled and follows the dblwin switch, whose title also flips between
        // two strings.
        assertFalse(page.findPreference("onfonttab").isEnabled());

        clickPref(page, "dblwin");
        assertTrue(page.findPreference("onfonttab").isEnabled());
        assertEquals(page.getString(R.string.PreferenceDependencies12), page.findPreference("dblwin").getTitle());

        // tabbut2 selects the second window configuration, and its background switches to tab_on
        // to show it.
        page.findViewById(R.id.tabbut2).performClick();
        assertEquals(R.drawable.tab_on, shadowOf(page.findViewById(R.id.tabbut2).getBackground()).getCreatedFromResId());
        CheckBoxPreference win3d = (CheckBoxPreference) page.findPreference("swin3d");
        // On the second tab swin3d writes dbwin3d while win3d keeps its value, so each tab has its
        // own key, the second one with a db prefix.
        clickPref(page, "swin3d");
        assertFalse(prefs.getBoolean("dbwin3d", true));
        assertTrue(prefs.getBoolean("win3d", true));

        clickPref(page, "onkey");
        assertEquals(WinPosicTest.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The page hands the chosen tab to WinPosicTest and SettingMessag through their static
        // fields useDb and useDbPrefs; windowMode tells SettingMessag which window to edit, 0 for
        // onfont and 1 for onContactfont.
        assertTrue(WinPosicTest.useDb);
        clickPref(page, "onfont");
        assertEquals(SettingMessag.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, SettingMessag.windowMode);
        assertTrue(SettingMessag.useDbPrefs);
        clickPref(page, "onContactfont");
        // The started intent is consumed only so that the next getNextStartedActivity sees the
        // timeoutwin start.
        shadowOf(page).getNextStartedActivity();
        assertEquals(1, SettingMessag.windowMode);
        clickPref(page, "timeoutwin");
        assertEquals(TimeShow.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        page.findViewById(R.id.tabbut1).performClick();
        // Back on the first tab the checkbox shows win3d again, which stayed true.
        assertTrue(win3d.isChecked());
        clickPref(page, "onfont");
        assertFalse(SettingMessag.useDbPrefs);

        clickPref(page, "dblwin");
        assertFalse(page.findPreference("onfonttab").isEnabled());
        assertEquals(page.getString(R.string.PreferenceDependencies13), page.findPreference("dblwin").getTitle());

        // With overlay permission withdrawn, onkey shows a toast instead of starting WinPosicTest.
        ShadowSettings.setCanDrawOverlays(false);
        clickPref(page, "onkey");
        assertEquals(page.getString(R.string.PreferenceDependencies14), ShadowToast.getTextOfLatestToast());
    }

    @After
    public void restoreCompatChanges() {
        // Clears the delegate set by the system page test so later tests in the same JVM see the
        // default compatibility behaviour.
        Compatibility.clearBehaviorChangeDelegate();
    }

    @Test
    public void systemPageSavesLoadsResetsTheSettingsFile() {
        // The app targets API 25 (manifest): clearing preferences does not call listeners with a
        // null key there, as Robolectric otherwise does for every target.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                // Reports every change id as enabled except this one, which the comment above ties
                // to listener calls on clear.
                return changeId != 119147584L;
            }
        });
        PreferenceDependencies page = openPage(R.id.pref_sys);
        assertEquals(page.getString(R.string.PreferenceDependencies11), page.getActionBar().getSubtitle());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(page);
        // A known value to save, overwrite and load back, proving that loading restores the saved
        // file instead of keeping the current value.
        prefs.edit().putInt("levelRing", 3).commit();
        // The first list child is a row of buttons: index 0 saves, 1 loads, 2 resets after a
        // confirmation dialog, and 3 starts an ACTION_VIEW intent.
        ViewGroup buttons = (ViewGroup) page.getListView().getChildAt(0);

        buttons.getChildAt(0).performClick();
        assertEquals(page.getString(R.string.PreferenceDependencies1), ShadowToast.getTextOfLatestToast());
        prefs.edit().putInt("levelRing", 9).commit();
        buttons.getChildAt(1).performClick();
        assertEquals(3, prefs.getInt("levelRing", 0));
        assertEquals(page.getString(R.string.PreferenceDependencies2), ShadowToast.getTextOfLatestToast());

        buttons.getChildAt(2).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reset removes levelRing from the preferences entirely rather than writing a default.
        assertFalse(prefs.contains("levelRing"));
        assertEquals(page.getString(R.string.PreferenceDependencies3), ShadowToast.getTextOfLatestToast());
        // nothing saved any more: loading says so
        new File(Environment.getExternalStorageDirectory(), "infonum/setting.txt").delete();
        buttons.getChildAt(1).performClick();
        assertEquals(page.getString(R.string.PreferenceDependencies7), ShadowToast.getTextOfLatestToast());

        buttons.getChildAt(3).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void tablePageCompactsAndClearsTheUserDatabase() {
        PreferenceDependencies page = openPage(R.id.pref_table);
        assertEquals(page.getString(R.string.PreferenceDependencies10), page.getActionBar().getSubtitle());
        // Fills both user tables, b_list and bdpn_oper, so the clear can be seen to empty them.
        new PhoneNumberInfo(page).insertListEntry("+79161234567", "Иван", 1, 0, 0);
        new PhoneNumberInfo(page).saveOperatorText("+79161234567", "МТС", "22");
        // onzip runs before onclear, and only the end state is checked, so this proves compacting
        // does not hinder the clear that follows.
        clickPref(page, "onzip");
        clickPref(page, "onclear");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase db = new UserDatabaseHelper(page).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "b_list"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "bdpn_oper"));
        db.close();
    }
}
