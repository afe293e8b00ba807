package mag.com.infotel.trial.blsetting;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.database.UserDatabaseHelper;

/**
 * Edits one b_list row. The extras number, name, bcheck (the bl column) and image come from
 * Frg_blist. Only bl is editable: the name must stay as stored, because deleting the entry finds
 * its contact by that name.
 */
public class Edit_blist extends Activity {

    private String number;
    private CheckBox blockCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_blist);
        setTitle(R.string.edit_blist_title);
        number = getIntent().getStringExtra("number");
        ((TextView) findViewById(R.id.txtEditNumber)).setText(number);
        ((TextView) findViewById(R.id.txtEditName)).setText(getIntent().getStringExtra("name"));
        ((ImageView) findViewById(R.id.imgEditBlist)).setImageResource(getIntent().getIntExtra("image", 0));
        blockCheck = (CheckBox) findViewById(R.id.chkEditBlist);
        blockCheck.setChecked(getIntent().getIntExtra("bcheck", 0) == 1);
    }

    /**
     * Writes bl to the row with this number and closes the screen.
     */
    public void saveEntry(View view) {
        SQLiteDatabase db = new UserDatabaseHelper(this).getWritableDatabase();
        try {
            db.execSQL("UPDATE b_list SET bl = ? WHERE number = ?",
                    new Object[] {blockCheck.isChecked() ? 1 : 0, number});
        } finally {
            db.close();
        }
        finish();
    }

    public void cancelEdit(View view) {
        finish();
    }
}
