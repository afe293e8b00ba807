package mag.com.infotel.trial.blsetting;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.util.ArrayList;

/**
 * Reads numbers from the call log, the contacts and the SMS store for the pick lists of
 * Frg_blist, Frg_number and Frg_mpn.
 */
public class ContactReader {

    private Context context;

    public ContactReader(Context context) {
        this.context = context;
    }

    /**
     * Returns the call log, newest first, with the cached contact name. Like the other readers,
     * the array ends in one null slot, as its callers loop to length - 1. It is never null.
     */
    public ContactEntry[] readCallLog() {
        ArrayList<ContactEntry> list = new ArrayList<>();
        String[] projection = {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME};
        Cursor cursor = query(context, CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.DATE + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new ContactEntry(cursor.getString(1), cursor.getString(0)));
            }
            cursor.close();
        }
        return list.toArray(new ContactEntry[list.size() + 1]);
    }

    /**
     * Returns every phone number of the contacts, sorted by name. Contacts named "+@..." are the
     * block list's own stand-ins (BListEnabler.addEntry) and are left out, as Frg_contact does.
     * It is null when there are no numbers or no cursor.
     */
    public ContactEntry[] readContacts(Context ctx) {
        ArrayList<ContactEntry> list = new ArrayList<>();
        String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = query(ctx, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name != null && name.startsWith("+@"))
                    continue;
                list.add(new ContactEntry(name, cursor.getString(1)));
            }
            cursor.close();
        }
        if (list.isEmpty())
            return null;
        return list.toArray(new ContactEntry[list.size() + 1]);
    }

    /**
     * Returns the sender or recipient number of every SMS, newest first, with an empty name. It is
     * null when there are no messages or no cursor.
     */
    public ContactEntry[] readSms() {
        ArrayList<ContactEntry> list = new ArrayList<>();
        String[] projection = {Telephony.Sms.ADDRESS};
        Cursor cursor = query(context, Telephony.Sms.CONTENT_URI, projection, Telephony.Sms.DATE + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String address = cursor.getString(0);
                if (address != null)
                    list.add(new ContactEntry("", address));
            }
            cursor.close();
        }
        if (list.isEmpty())
            return null;
        return list.toArray(new ContactEntry[list.size() + 1]);
    }

    private static Cursor query(Context ctx, Uri uri, String[] projection, String sortOrder) {
        return ctx.getContentResolver().query(uri, projection, null, null, sortOrder);
    }
}
