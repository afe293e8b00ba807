/*
 * Robolectric tests for the settings tab (screen extra 7) of MainActivity. The first test saves
 * the preferences to files on external storage, loads them back and resets them through a
 * confirmation dialog. The second checks that each settings row starts the right page activity.
 * The third checks that the window row, when overlays are not allowed, switches to the permission
 * tab. Each test builds the activity through openTab, and every click idles the main looper so
 * that posted work, toasts and fragment transactions finish before the assertions run.
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.SimSettingShow;
import mag.com.infotel.trial.preference.PreferenceDependencies;
import mag.com.infotel.trial.preference.TimeShow;

@RunWith(RobolectricTestRunner.class)
public class Frg_settingTest {

    /**
     * Launches MainActivity with extra "screen" = 7; setup() runs the lifecycle up to resume, and
     * idling the looper lets the fragment transaction commit. The instanceof check makes every
     * test fail here, not later, if 7 stops mapping to Frg_setting.
     */
    private MainActivity openTab() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_setting);
        return activity;
    }

    /**
     * Idling after performClick runs anything the handler posted, so a started intent, shown
     * dialog or toast is in place when the caller asserts.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savesLoadsAndResetsTheSettings() {
        // Any AsyncTask on its default executor then runs inline on the calling thread, so the
        // work the save and load buttons start is done when click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The save button is expected to write under external storage, so the write permission is
        // granted before the tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = openTab();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit() writes synchronously, so the values are stored before the save click reads
        // them. The three keys cover an int, a boolean and a string.
        prefs.edit().putInt("Wtimeout", 42).putBoolean("b_onof", true).putString("fontname0", "AvantiBold").commit();

        // Saving must create infonum/setting.txt, leave a non-empty infonumber/outgongcall.txt and
        // show the Frg_setting11 toast.
        click(activity, R.id.btn_save_pref);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "infonum/setting.txt").exists());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "infonumber/outgongcall.txt").length() > 0);
        assertEquals(activity.getString(R.string.Frg_setting11), ShadowToast.getTextOfLatestToast());

        // The stored values are changed so that loading must visibly restore them: Wtimeout goes
        // from 7 back to 42, and the removed fontname0 comes back as "AvantiBold".
        prefs.edit().putInt("Wtimeout", 7).remove("fontname0").commit();
        click(activity, R.id.btn_load_pref);
        assertEquals(42, prefs.getInt("Wtimeout", 0));
        assertEquals("AvantiBold", prefs.getString("fontname0", ""));
        // the block-list switch is never restored from the file
        assertFalse(prefs.contains("b_onof"));

        // Reset asks for confirmation first. Only the dialog's positive button clears the
        // preferences, which the missing Wtimeout key and the Frg_setting1 toast confirm.
        click(activity, R.id.btn_reset);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("Wtimeout"));
        assertEquals(activity.getString(R.string.Frg_setting1), ShadowToast.getTextOfLatestToast());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each assertion sees only the
     * activity started by the click just before it.
     */
    @Test
    public void eachRowOpensItsPage() {
        MainActivity activity = openTab();
        // Pairs of {row view id, page number expected in the static
        // PreferenceDependencies.prefPage}.
        int[][] pages = {{R.id.pref_show, 1}, {R.id.pref_table, 5}, {R.id.pref_sys, 6}};
        for (int[] page : pages) {
            click(activity, page[0]);
            assertEquals(PreferenceDependencies.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertEquals(page[1], PreferenceDependencies.prefPage);
        }
        click(activity, R.id.pref_timeshow);
        assertEquals(TimeShow.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.pref_sim);
        assertEquals(SimSettingShow.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With overlay drawing allowed, the window row opens PreferenceDependencies on page 2
        // instead of redirecting.
        ShadowSettings.setCanDrawOverlays(true);
        click(activity, R.id.pref_win);
        assertEquals(2, PreferenceDependencies.prefPage);
        assertEquals(PreferenceDependencies.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingGrantsLeadToThePermissionTab() {
        // This is set before the tab opens so that the fragment sees overlays as denied from the
        // start. The click then selects tab 9, shows Frg_permission and toasts Frg_setting9.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = openTab();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        click(activity, R.id.pref_win);
        assertEquals(9, tabs.getSelectedTabPosition());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_permission);
        assertEquals(activity.getString(R.string.Frg_setting9), ShadowToast.getTextOfLatestToast());
    }
}
