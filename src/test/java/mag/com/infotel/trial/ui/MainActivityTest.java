/*
 * Robolectric tests of MainActivity navigation. The "screen" extra picks the starting fragment,
 * and a plain launch starts on tab 0 with Frg_home and its title. Selecting tab 6 swaps both the
 * fragment and the title, and the home menu item returns to Frg_home. The second test also reads
 * the meta table through DatabaseHelper and expects its date row to hold "29.10.2018".
 */
package mag.com.infotel.trial.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theScreenExtraPicksTheTab() {
        // Extra 6 selects Frg_findcode, the same fragment that selecting tab 6 shows in the next
        // test, so the extra and the tab index agree.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("screen", 6);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_findcode);
    }

    @Test
    public void startsOnTheMainScreenAndSwitchesTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // The layout has ten tabs, indices 0 to 9. The other tests rely on 3 (calls), 6 (find
        // code), 7 (settings) and 9 (permissions).
        assertEquals(10, tabs.getTabCount());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_home);
        TextView title = (TextView) activity.findViewById(R.id.textTitle);
        assertEquals(activity.getString(R.string.Frg_home1), title.getText().toString());

        tabs.getTabAt(6).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_findcode);
        assertEquals(activity.getString(R.string.man7), title.getText().toString());

        // A RoboMenuItem with android.R.id.home plays the action bar's up button. It is passed
        // straight to onOptionsItemSelected, without a real menu.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof Frg_home);

        // moveToFirst fails the test if the meta table has no 'date' row. Only the first matching
        // row is compared.
        SQLiteDatabase db = new DatabaseHelper(activity).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT value FROM meta WHERE field = 'date'", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("29.10.2018", cursor.getString(0));
        cursor.close();
        db.close();
    }
}
