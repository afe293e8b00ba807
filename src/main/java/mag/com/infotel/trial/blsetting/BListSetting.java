package mag.com.infotel.trial.blsetting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Toast;

import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;

/**
 * Block list settings, opened from Frg_blist and from the preference page. It clears the whole
 * list the way Frg_blist deletes one entry, then closes with result 1, on which the preference
 * page opens it again (Frg_blist rebuilds its list on resume). Back gives the default result.
 */
public class BListSetting extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blist_setting);
        setTitle(R.string.blist_setting_title);
    }

    /**
     * Asks first; then each entry's contact is freed ("+@" stand-ins deleted, real contacts
     * unmarked) and the table is emptied. Needs READ_CONTACTS, as deleting in Frg_blist does.
     */
    public void clearList(View view) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.blist_setting_noperm, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.blist_setting_ask);
        builder.setPositiveButton(R.string.blist_setting_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PhoneNumberInfo database = new PhoneNumberInfo(BListSetting.this);
                BListEnabler nameStore = new BListEnabler(BListSetting.this);
                BListEntry[] entries = database.loadBlackList();
                if (entries != null) {
                    for (BListEntry entry : entries) {
                        if (entry == null)
                            continue;
                        if (entry.name.indexOf("+@") == 0)
                            nameStore.removeEntry(entry.name);
                        else
                            nameStore.removeEntry(entry.name, 0);
                    }
                }
                database.clearBlackList();
                Toast.makeText(BListSetting.this, R.string.blist_setting_done, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                setResult(1);
                finish();
            }
        });
        builder.setNegativeButton(R.string.blist_setting_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
}
