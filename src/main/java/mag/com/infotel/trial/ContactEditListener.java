/*
 * Reacts to presses on the views with ids imageCloseWin and imageEditContact. A close press while
 * PhoneStateBroadcastReceiver.ringtoneOn is set toggles ServiceWindow.enabled and hides the
 * window. An edit press with a known incoming number finds the matching contact, inserting a
 * placeholder contact when none matches, and then opens the system contact editor on it. Both
 * paths read shared static state from PhoneStateBroadcastReceiver and ServiceWindow rather than
 * anything carried by the touched view.
 */
package mag.com.infotel.trial;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class ContactEditListener implements View.OnTouchListener {

    /**
     * Snapshot of ServiceWindow's location values, taken on each editContact call; nothing in this
     * class reads them back.
     */
    public String country;
    public String region;
    public String city;
    private Context context;

    public ContactEditListener(Context ctx) {

        context = ctx;
    }

    public void editContact(String id) {

        country = ServiceWindow.country;
        region = ServiceWindow.region;
        city = ServiceWindow.city;
        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        editIntent.setData(Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + id));
        // The context need not be an Activity, and starting an activity from a non-Activity
        // context requires this flag.
        editIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(editIntent);
    }

    /**
     * Builds one batch that creates a raw contact with no account. Operation 0 inserts the
     * RawContacts row, and each later insert uses withValueBackReference(RAW_CONTACT_ID, 0) to
     * take the id that operation 0 produces, so that insert must stay first. The added Data rows
     * are the phone number, the display name, and a postal address built from ServiceWindow's
     * country, city and region with an empty street.
     */
    public void insertContact(String contactName, String phoneNumber) {

        ArrayList<ContentProviderOperation> contentProviderOperations = new ArrayList<ContentProviderOperation>();
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber).build());
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contactName).build());
        contentProviderOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Contacts.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, ServiceWindow.country).withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, ServiceWindow.city)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, ServiceWindow.region).withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, "").build());
        // Either checked exception is dropped and the method returns normally, so a caller learns
        // the insert failed only when a later lookup of the number finds nothing.
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, contentProviderOperations);
        } catch (RemoteException e) {
        } catch (OperationApplicationException e) {
        }
    }

    /**
     * Returns the contact _ID for a phone number via PhoneLookup, or null when the cursor is null
     * or has no rows. The loop overwrites s_id on every row, so with several matching contacts the
     * last row's id is returned.
     */
    public String findContactId(String thenum) {

        String s_id = null;
        String[] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(thenum)), projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                s_id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
            }
            cursor.close();
        }
        return s_id;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {

        // Only ACTION_DOWN is handled, and every path returns false, so the touch is never
        // consumed and the view's own handling still runs.
        if (e.getAction() != MotionEvent.ACTION_DOWN)
            return false;
        // The close image acts only while ringtoneOn is set: it waits 500 ms on the calling
        // thread, then flips ServiceWindow.enabled and hides the window.
        if (PhoneStateBroadcastReceiver.ringtoneOn) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
            }
            if (v.getId() == R.id.imageCloseWin) {
                if (ServiceWindow.enabled)
                    ServiceWindow.enabled = false;
                else
                    ServiceWindow.enabled = true;
                ServiceWindow.hideWindow();
            }
        }
        if (v.getId() == R.id.imageEditContact)
            if (PhoneStateBroadcastReceiver.incomingNumber != null) {
                String thenum = PhoneStateBroadcastReceiver.incomingNumber;
                String id = findContactId(thenum);
                if (PhoneStateBroadcastReceiver.ringtoneOn) {
                    ServiceWindow.enabled = false;
                    ServiceWindow.hideWindow();
                }
                // For an unknown number, a placeholder named "!temp-" plus the number (e.g.
                // "!temp-12345") is inserted. The number is then looked up again to obtain the new
                // contact's id.
                if (id == null) {
                    insertContact("!temp-" + thenum, thenum);
                    id = findContactId(thenum);
                    editContact(id);
                } else {
                    editContact(id);
                }
            }
        return false;
    }

}
