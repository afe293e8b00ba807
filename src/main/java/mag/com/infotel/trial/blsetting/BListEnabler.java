package mag.com.infotel.trial.blsetting;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.util.ArrayList;

import mag.com.infotel.trial.PhoneNumberInfo;

/**
 * Keeps the device's Contacts provider in step with the block list. The contact a row names is
 * marked by SEND_TO_VOICEMAIL, so the phone sends its calls straight to voicemail. A number
 * with no contact gets a stand-in contact named "+@" + number (addEntry), which Frg_contact and
 * ContactReader hide.
 */
public class BListEnabler {

    private Context context;

    public BListEnabler(Context context) {
        this.context = context;
    }

    /**
     * Inserts a raw contact with no account holding the name and the phone number. It is marked at
     * once when the b_onof preference is on. Batch failures are ignored.
     */
    public void addEntry(String name, String number) {
        int mark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("b_onof", false) ? 1 : 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.SEND_TO_VOICEMAIL, mark).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number).build());
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }

    /**
     * Deletes the stand-in contacts with this name (the "+@" ones made by addEntry).
     */
    public void removeEntry(String name) {
        for (String id : findContactIdsByName(name)) {
            context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] {id});
        }
    }

    /**
     * Sets the mark of the real contacts with this name to the given value; 0 unblocks them.
     */
    public void removeEntry(String name, int mark) {
        for (String id : findContactIdsByName(name)) {
            markContact(id, mark);
        }
    }

    /**
     * Marks the contacts of every b_list row when the b_onof preference is on and unmarks them
     * when it is off.
     */
    public void enable() {
        setBlocking(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("b_onof", false));
    }

    /**
     * Marks (on) or unmarks (off) the contacts named as the b_list rows, the same contacts
     * removeEntry frees when a row is deleted (a typed number's " " names none). For BListSaveTask,
     * which knows the switch's new side before Frg_blist saves b_onof.
     */
    void setBlocking(boolean on) {
        BListEntry[] entries = new PhoneNumberInfo(context).loadBlackList();
        if (entries == null)
            return;
        for (BListEntry entry : entries) {
            if (entry == null)
                continue;
            removeEntry(entry.name, on ? 1 : 0);
        }
    }

    private void markContact(String id, int mark) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.SEND_TO_VOICEMAIL, mark);
        context.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values,
                ContactsContract.Contacts._ID + " = ?", new String[] {id});
    }

    private ArrayList<String> findContactIdsByName(String name) {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[] {name}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
            cursor.close();
        }
        return ids;
    }
}
