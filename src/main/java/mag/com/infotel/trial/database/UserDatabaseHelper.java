/*
 * Opens the user database file at version 1, creating its four tables and the stat_info trigger
 * the first time the file is created. onUpgrade is empty and the version never changes, so schema
 * edits in onCreate reach only newly created files.
 */
package mag.com.infotel.trial.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper {

    public static String userDatabaseName = "user_tab.dat";

    public UserDatabaseHelper(Context context) {
        super(context, userDatabaseName, null, 1);      
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE call_info (_id integer PRIMARY KEY,_time text,_date text,number text,name text,country text,city text,reg text,oper text,_call integer)");
        sqLiteDatabase.execSQL("CREATE TABLE b_list (_id integer PRIMARY KEY AUTOINCREMENT,number text,name text,bl integer,gong integer, image integer)");
        // Keyed by the number text, so each number has at most one statistics row.
        sqLiteDatabase.execSQL("CREATE TABLE stat_info (number text PRIMARY KEY,_time text,_date text,timecall integer DEFAULT 0,countcall integer DEFAULT 0,timeall integer DEFAULT 0)");
        sqLiteDatabase.execSQL("CREATE TABLE bdpn_oper (number text PRIMARY KEY,operator text, logotip integer)");
        // Caps stat_info at 100 rows by deleting the lowest rowid after an insert that exceeds the
        // cap. DatabaseInitializer re-installs this same definition.
        sqLiteDatabase.execSQL("CREATE TRIGGER after_stat_info AFTER INSERT\n" +
                                "ON stat_info WHEN (SELECT count(*) FROM stat_info) > 100\n" +
                                "BEGIN\n" +
                                "DELETE FROM stat_info WHERE rowid = (SELECT min(rowid) FROM stat_info);\n" +
                                "END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
