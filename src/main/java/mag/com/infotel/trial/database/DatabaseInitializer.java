/*
 * Replaces the app's main database file with a bundled asset whenever its stored date stamp is
 * missing or stale, then re-installs the row-capping trigger in the user database. prepareDatabase
 * opens DatabaseHelper only to learn the file path, and asks isExpired, which opens its own
 * connection and reads the meta table. When expired, it shows a toast and copies the asset over
 * that path byte for byte. It then drops and recreates after_stat_info through UserDatabaseHelper.
 * The result is true when a copy was made and false otherwise.
 */
package mag.com.infotel.trial.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;

public class DatabaseInitializer {

    /**
     * Lists the names of all triggers in a SQLite database by reading its schema table.
     */
    public static String triggerQuery = "select name from sqlite_master where type = 'trigger';";


    /**
     * Streams the asset in 8 KB chunks over the file at dbPath, truncating what was there, and
     * ignores any exception, so a failed copy leaves whatever bytes were already written.
     */
    private static void copyAssetTo(Context context, String dbAsset, String dbPath){
        int bufferSize = 1024*8;
        try {
            InputStream fis = context.getAssets().open(dbAsset, AssetManager.ACCESS_STREAMING);
            FileOutputStream fos = new FileOutputStream(dbPath);

            byte[] buffer = new byte[bufferSize];
            int n;
            while ((n = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, n);
            }
            fos.flush();
            fos.close();
            fis.close();
        }
        catch (Exception e) {

        }
    }
    
    // True when the stored database's date stamp is missing or differs from the bundled one.
    private static boolean isExpired(Context context){
        boolean res;
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            DatabaseHelper databaseHelper = new DatabaseHelper(context);
            db = databaseHelper.getReadableDatabase();

            String sqlQuery = "SELECT value FROM meta WHERE field = 'date'";
            cursor = db.rawQuery(sqlQuery, null);
            // With no matching row the cursor stays before the first row, getString throws, and
            // the inner catch reports the database as expired.
            cursor.moveToFirst();

            try {
                int idColIndex = cursor.getColumnIndex("value");

                String s = cursor.getString(idColIndex);

                if(s != null){
                    res = !(s.equals("29.10.2018"));
                } else {
                    res = true;
                }

                cursor.close();
                db.close();
            }
            catch (Exception e) {
                res = true;
                if (cursor != null)
                    cursor.close();

                db.close();
            }

        } catch (Exception e) {
            res = true;
            if (cursor != null)
                cursor.close();

            db.close();
        }
        return res;
    }

    
    public static boolean prepareDatabase(Context context, String dbAssetPath){
        boolean res = true;
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        // This connection stays open while isExpired opens a second one, and is closed only after
        // the copy or in the else branch.
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        String dbPath = db.getPath();

        boolean is_expired = isExpired(context);
        if(is_expired){
            Toast toast = Toast.makeText(context, "Загрузка базы данных.", Toast.LENGTH_LONG);
            toast.show();
            copyAssetTo(context, dbAssetPath, dbPath);
            db.close();

            UserDatabaseHelper userDatabaseHelper = new UserDatabaseHelper(context);
            SQLiteDatabase db_user = userDatabaseHelper.getReadableDatabase();
            // DROP TRIGGER throws when the trigger does not exist, so the catch block only creates
            // it.
            try {
                db_user.execSQL("DROP TRIGGER after_stat_info;");
                // After any insert that lifts stat_info above 100 rows, the row with the lowest
                // rowid is deleted, so the 101st insert removes one row and the count returns to
                // 100.
                db_user.execSQL("CREATE TRIGGER after_stat_info AFTER INSERT\n" +
                        "ON stat_info WHEN (SELECT count(*) FROM stat_info) > 100\n" +
                        "BEGIN\n" +
                        "DELETE FROM stat_info WHERE rowid = (SELECT min(rowid) FROM stat_info);\n" +
                        "END");
                db_user.close();
            } catch (Exception e){
                try {
                    db_user.execSQL("CREATE TRIGGER after_stat_info AFTER INSERT\n" +
                            "ON stat_info WHEN (SELECT count(*) FROM stat_info) > 100\n" +
                            "BEGIN\n" +
                            "DELETE FROM stat_info WHERE rowid = (SELECT min(rowid) FROM stat_info);\n" +
                            "END");
                    db_user.close();
                } catch (Exception e1){
                    db_user.close();
                }
            }

        } else {
            // The stored database is current, so nothing is copied and the caller gets false.
            db.close();
            res = false;
        }
        return res;
    }
}
