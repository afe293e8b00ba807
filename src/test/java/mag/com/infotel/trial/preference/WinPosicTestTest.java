/*
 * Tests WinPosicTest, the screen where call windows are placed by touch. open grants overlay
 * permission, selects a tab on the window settings page and starts the screen from the onkey item,
 * so the screen gets the same extras and static tab choice the page sets. The tests check that
 * presses are stored as offsets from the display centre once the screen is torn down, that the
 * second tab reads its own logo zoom, and that a failed window build finishes the screen without
 * leaving views attached.
 */
package mag.com.infotel.trial.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.setting.SettingMessagTest;

@RunWith(RobolectricTestRunner.class)
public class WinPosicTestTest {

    private static ActivityController<WinPosicTest> open(boolean secondTab) {
        // Without overlay permission the page shows a toast for onkey instead of starting the
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceDependencies page = PreferenceDependenciesTest.openPage(R.id.pref_win);
        page.findViewById(secondTab ? R.id.tabbut2 : R.id.tabbut1).performClick();
        PreferenceDependenciesTest.clickPref(page, "onkey");
        return Robolectric.buildActivity(WinPosicTest.class, shadowOf(page).getNextStartedActivity()).setup();
    }

    /**
     * Only an ACTION_DOWN is sent, straight to the activity's onTouchEvent, so one press is what
     * places the window.
     */
    private static void drag(WinPosicTest screen, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        screen.onTouchEvent(down);
    }

    @Test
    public void draggingPlacesTheChosenWindowAndStoresIt() {
        ActivityController<WinPosicTest> controller = open(false);
        WinPosicTest screen = controller.get();
        assertTrue(SettingMessagTest.previewShown(screen));
        DisplayMetrics metrics = new DisplayMetrics();
        screen.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The first press moves the default window; after radSim is chosen, the next press moves
        // the SIM window instead.
        drag(screen, 100, 150);
        ((RadioButton) screen.findViewById(R.id.radSim)).performClick();
        drag(screen, 30, 40);
        // The positions are read only after destroy, and the assertions find them stored by then.
        controller.pause().stop().destroy();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        // Stored values are relative to the display centre: with a 480-pixel-wide display, x 100
        // is stored as 100 - 240 = -140.
        assertEquals(100 - metrics.widthPixels / 2, prefs.getInt("intXPosition", 0));
        assertEquals(150 - metrics.heightPixels / 2, prefs.getInt("intYPosition", 0));
        assertEquals(30 - metrics.widthPixels / 2, prefs.getInt("sim_x", 0));
        assertEquals(40 - metrics.heightPixels / 2, prefs.getInt("sim_y", 0));
    }

    @Test
    public void secondWindowShowsItsOwnLogoSize() {
        ActivityController<WinPosicTest> controller = open(true);
        // The two zoom keys get different values so the assertion can tell which one the second
        // tab used.
        PreferenceManager.getDefaultSharedPreferences(controller.get()).edit()
                .putFloat("zoomImage", 1.0f).putFloat("dbzoomImage", 2.0f).commit();
        controller.pause().stop();
        // Restarting runs the stop and start path again so the screen rebuilds its number window
        // with the new zoom.
        controller.restart();
        ImageView logo = (ImageView) controller.get().numberView.findViewById(R.id.image);
        assertEquals(96, logo.getLayoutParams().width);
    }

    @Test
    public void closesAndLeavesNoWindowWhenTheWindowsCannotBeBuilt() {
        // a font that is not among the assets
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fontname0", "Missing").commit();
        ActivityController<WinPosicTest> controller = open(false);
        WinPosicTest screen = controller.get();
        // The screen already finishes during setup when a window cannot be built.
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        // None of the three window views may still have a parent after destroy.
        for (View window : new View[] {screen.closeEditView, screen.simView, screen.outcallView}) {
            assertNull(window.getParent());
        }
    }
}
