/*
 * Tests TimeShow, reached from MainActivity's settings tab after stored call times are seeded. It
 * checks which seek bars start enabled and what seconds the labels show, drives the bars with
 * synthetic touch gestures, then presses the save button and reads the values back from default
 * SharedPreferences.
 */
package mag.com.infotel.trial.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.setting.SettingMessagTest;
import mag.com.infotel.trial.ui.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TimeShowTest {

    /** Drags the thumb from progress `from` to `to` and lets it go. */
    private static void drag(SeekBar bar, int from, int to) {
        // All three events share one down time, with the move and the up 5 and 10 ms later, so the
        // bar treats them as a single gesture; y stays 0.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x(bar, from), 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 5, MotionEvent.ACTION_MOVE, x(bar, to), 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x(bar, to), 0, 0));
    }

    private static float x(SeekBar bar, int progress) {
        // Only the width between the paddings is the thumb's range, so progress is mapped onto
        // that span.
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // Example: width 220, paddings of 10 each and max 200 give a track of 200, so progress 100
        // lands at 10 + 200 * 100 / 200 = 110. The product is computed in int and the float cast
        // keeps the fraction of the division.
        return bar.getPaddingLeft() + track * progress / (float) bar.getMax();
    }

    @Test
    public void showsTheStoredTimesAndSavesTheChosenOnes() {
        Intent main = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 7);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Seeded before the row click so TimeShow reads these values when it is set up.
        prefs.edit().putInt("timeincall", 60).putBoolean("checkin", false).commit();
        activity.findViewById(R.id.pref_timeshow).performClick();
        ActivityController<TimeShow> controller = Robolectric.buildActivity(TimeShow.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        TimeShow screen = controller.get();

        SeekBar inCall = (SeekBar) screen.findViewById(R.id.SeekBarinCall);
        assertTrue(inCall.isEnabled());
        assertFalse(screen.findViewById(R.id.seekBaroutcall).isEnabled());
        String seconds = screen.getString(R.string.cek1);
        assertEquals("60" + seconds, ((TextView) screen.findViewById(R.id.TextViewtimIncall)).getText().toString());
        // touching the thumb where it stands keeps the shown time
        drag(inCall, 55, 55);
        // A press and release at the same place leaves the label at the stored 60 seconds.
        assertEquals("60" + seconds, ((TextView) screen.findViewById(R.id.TextViewtimIncall)).getText().toString());

        // Ticking the out-call box is what enables its bar.
        screen.findViewById(R.id.checkBoxOutcall).performClick();
        assertTrue(screen.findViewById(R.id.seekBaroutcall).isEnabled());
        // the time follows the thumb to where it is let go
        drag((SeekBar) screen.findViewById(R.id.seekBaroutcall), 115, 195);
        assertEquals("200" + seconds, ((TextView) screen.findViewById(R.id.textViewtimeOutcall)).getText().toString());
        // The save button is found by its label through a search of the whole decor view, not by
        // id.
        SettingMessagTest.buttonWithText(screen.getWindow().getDecorView(), screen.getString(R.string.pref_btn_save)).performClick();
        assertTrue(screen.isFinishing());
        // The in-call time is saved unchanged at 60, and the out-call time as the 200 its label
        // showed.
        assertEquals(60, prefs.getInt("timeincall", 0));
        assertFalse(prefs.getBoolean("checkout", true));
        assertEquals(200, prefs.getInt("timeoutcall", 0));
    }
}
