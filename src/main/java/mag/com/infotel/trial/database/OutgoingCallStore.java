/*
 * Keeps a small table of region entries with a checked flag in a separate database file, which is
 * seeded with four rows when first created. open() must be called before updateChecked or
 * queryUnchecked, and close() releases both the connection and the helper.
 */
package mag.com.infotel.trial.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OutgoingCallStore {

    public static String databaseName = "DEFAbc.dat";

    public static final String TABLE_NAME = "outgongcall";

    private OutgoingCallHelper helper;

    private final Context context;

    private SQLiteDatabase database;

    public OutgoingCallStore(Context context){
       this.context = context;
    }

    public void open(){
        helper = new OutgoingCallHelper(context, databaseName, null, 1);
        database = helper.getWritableDatabase();
    }

    /**
     * Sets checked to 1 or 0 on every row whose region matches, regardless of id.
     */
    public void updateChecked(int id, boolean check, String region){
        ContentValues cv = new ContentValues();
        int flag;
        if(check){
            flag = 1;
        } else {
            flag = 0;
        }
        cv.put("checked", flag);
        database.update(TABLE_NAME, cv, "region = ?", new String[]{region});
    }

    public void close(){
        // helper is set only by open(), so calling close() without open() does nothing.
        if (helper!= null){
            database.close();
            helper.close();
        }
    }

    public Cursor queryUnchecked(){
        // Returns every row. Sorting ascending on "not checked" places rows with checked=1, where
        // the expression is 0, before rows with checked=0.
        return database.query(TABLE_NAME, null, null, null, null, null, "not checked");
    }

    private class OutgoingCallHelper extends SQLiteOpenHelper {

        public OutgoingCallHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL("create table outgongcall(_id integer primary key, checked integer, region text);");
            ContentValues cv = new ContentValues();
            // Seeds ids 1 to 4, reusing one ContentValues whose three keys are overwritten on each
            // pass.
            for(int i = 1; i < 5; i++){
                cv.put("_id", i);
                cv.put("region", "sometext " + i);
                cv.put("checked", 0);
                sqLiteDatabase.insert(TABLE_NAME, null, cv);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        }
    }
}
