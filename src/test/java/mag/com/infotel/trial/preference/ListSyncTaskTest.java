package mag.com.infotel.trial.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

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
        reference.execSQL("UPDATE outgongcall SET checked = 1 WHERE _id = 3");

        PreferenceDependenciesTest.clickPref(page, "onsave");
        File dir = new File(Environment.getExternalStorageDirectory(), "infonumber");
        for (String name : new String[]{"incall.txt", "bl.txt", "bdpn_oper.txt", "outgongcall.txt"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }

        SQLiteDatabase user = new UserDatabaseHelper(page).getWritableDatabase();
        user.execSQL("DELETE FROM b_list");
        user.execSQL("DELETE FROM bdpn_oper");
        reference.execSQL("UPDATE outgongcall SET checked = 0");
        PreferenceDependenciesTest.clickPref(page, "onload");

        assertEquals("+79161234567|Иван|1|0|2|", row(user, "SELECT number, name, bl, gong, image FROM b_list"));
        assertEquals("+79161112233|МТС|22|", row(user, "SELECT * FROM bdpn_oper"));
        assertEquals("Свердловская область|", row(reference, "SELECT region FROM outgongcall WHERE checked = 1"));
        assertEquals(4, DatabaseUtils.queryNumEntries(reference, "outgongcall"));
        user.close();
        reference.close();
    }
}
