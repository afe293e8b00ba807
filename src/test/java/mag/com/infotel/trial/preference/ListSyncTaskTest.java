/*
 * Tests saving the app's lists as text files and loading them back. Clicking onsave on the
 * pref_table page writes incall.txt, bl.txt, bdpn_oper.txt and outgongcall.txt into infonumber on
 * external storage. Clicking onload reads them back into the user database's b_list and bdpn_oper
 * and the reference database's outgongcall. AsyncTask runs inline through overrideExecutor, so
 * each click completes before the next line. Tables are cleared between the two clicks, so the
 * assertions show only what the files brought back.
 */
package mag.com.infotel.trial.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.UserDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ListSyncTaskTest {

    /**
     * Joins every column of every row into one string with each value followed by '|', so rows (a,
     * b) and (c, d) give a|b|c|d|. A SQL NULL would appear as the text null.
     */
    private static String row(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        StringBuilder text = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                text.append(c.getString(i)).append('|');
            }
        }
        c.close();
        return text.toString();
    }

    @Test
    public void listsGoToTextFilesAndComeBack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceDependencies page = PreferenceDependenciesTest.openPage(R.id.pref_table);
        PhoneNumberInfo info = new PhoneNumberInfo(page);
        info.insertListEntry("+79161234567", "Иван", 1, 0, 2);
        info.saveOperatorText("+79161112233", "МТС", "22");
        SQLiteDatabase reference = new DatabaseHelper(page).getWritableDatabase();
        // Row 3 is flagged so the round trip can be seen restoring the flag; only that row's
        // region is expected back below.
        reference.execSQL("UPDATE outgongcall SET checked = 1 WHERE _id = 3");

        PreferenceDependenciesTest.clickPref(page, "onsave");
        File dir = new File(Environment.getExternalStorageDirectory(), "infonumber");
        for (String name : new String[]{"incall.txt", "bl.txt", "bdpn_oper.txt", "outgongcall.txt"}) {
            // A non-empty file for each list shows that the save wrote it; the file name serves as
            // the assertion message.
            assertTrue(name, new File(dir, name).length() > 0);
        }

        SQLiteDatabase user = new UserDatabaseHelper(page).getWritableDatabase();
        user.execSQL("DELETE FROM b_list");
        user.execSQL("DELETE FROM bdpn_oper");
        // Clearing the user tables and the reference flags first means every value asserted below
        // came from the files.
        reference.execSQL("UPDATE outgongcall SET checked = 0");
        PreferenceDependenciesTest.clickPref(page, "onload");

        assertEquals("+79161234567|Иван|1|0|2|", row(user, "SELECT number, name, bl, gong, image FROM b_list"));
        assertEquals("+79161112233|МТС|22|", row(user, "SELECT * FROM bdpn_oper"));
        assertEquals("Свердловская область|", row(reference, "SELECT region FROM outgongcall WHERE checked = 1"));
        // The load must leave outgongcall at 4 rows while restoring the one flag.
        assertEquals(4, DatabaseUtils.queryNumEntries(reference, "outgongcall"));
        user.close();
        reference.close();
    }

    @Test
    public void aRowWithAnEmptyColumnIsSavedAndAMissingFileKeepsItsList() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceDependencies page = PreferenceDependenciesTest.openPage(R.id.pref_table);
        PhoneNumberInfo info = new PhoneNumberInfo(page);
        // A null logo is saved. After the round trip it reads back as an empty value between the
        // bars, and the row is kept.
        info.saveOperatorText("+79161112233", "МТС", null);
        info.saveOperatorText("+79162223344", "Билайн", "20");
        info.insertListEntry("+79161234567", "Иван", 1, 0, 2);
        PreferenceDependenciesTest.clickPref(page, "onsave");

        SQLiteDatabase user = new UserDatabaseHelper(page).getWritableDatabase();
        user.execSQL("DELETE FROM bdpn_oper");
        // Only bl.txt is removed, and b_list was never cleared, so its row must survive a load
        // with the file missing.
        new File(Environment.getExternalStorageDirectory(), "infonumber/bl.txt").delete();
        PreferenceDependenciesTest.clickPref(page, "onload");

        assertEquals("+79161112233||+79162223344|20|", row(user, "SELECT number, logotip FROM bdpn_oper"));
        assertEquals("+79161234567|", row(user, "SELECT number FROM b_list"));
        user.close();
    }

    @Test
    public void aTextThatCannotBeWrittenEndsTheTaskQuietly() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceDependencies page = PreferenceDependenciesTest.openPage(R.id.pref_table);
        // A plain file where the folder should be: neither folder nor text file can be made.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "infonumber").createNewFile());
        ListSyncTask task = new ListSyncTask();
        // Set up by hand for table bdpn_oper and file incall.txt; the remaining arguments are
        // passed as they stand.
        task.setup(page, "bdpn_oper", 4, "", "incall.txt", "text", false);
        task.execute();
        shadowOf(Looper.getMainLooper()).idle();
        // FINISHED after idling shows that the failed write ended the task without an exception
        // escaping the test.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
