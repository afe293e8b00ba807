/*
 * Seeds contacts, call-log rows and inbox SMS by inserting rows through the application's
 * ContentResolver. install() must run first so that these inserts reach DeviceProvider. Contacts
 * are built from an empty raw contact row plus Data rows keyed by its id and a MIME type.
 * addContact returns that id, so addDetails and addPhoto can attach further rows to the same
 * contact.
 */
package mag.com.infotel.trial;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.Telephony;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import mag.com.infotel.trial.stubs.DeviceProvider;

/**
 * Registers the stand-in Contacts, CallLog and SMS providers (stubs DeviceProvider) in a Robolectric
 * test and seeds them through the ContentResolver.
 */
public class StubDevice {

    public static void install() {
        // The three authorities are joined with ';', the separator Android uses for several
        // authorities of one provider.
        Robolectric.setupContentProvider(DeviceProvider.class,
                ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY + ";sms");
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with this name and mobile numbers; returns its contact id. */
    public static long addContact(String name, String... numbers) {
        // An empty raw contact is inserted only to obtain its row id. parseId reads it from the
        // last segment of the returned URI, so a URI ending in /5 gives 5.
        long id = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        addData(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name);
        for (String number : numbers) {
            // Each number becomes its own Phone row typed mobile. The type goes in as a string
            // because addData only takes string values.
            addData(id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        }
        return id;
    }

    /** Adds the details of a contact; a null one is left out. */
    public static void addDetails(long id, String email, String company, String title, String nickname,
                                  String note, String address) {
        if (email != null) addData(id, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
        // Company and title share one Organization row, written when either is set; the other is
        // then stored as null.
        if (company != null || title != null)
            addData(id, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, company, Organization.TITLE, title);
        if (nickname != null) addData(id, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, nickname);
        if (note != null) addData(id, Note.CONTENT_ITEM_TYPE, Note.NOTE, note);
        if (address != null) addData(id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, address);
    }

    /** Gives a contact its photo (image file bytes). */
    public static void addPhoto(long id, byte[] image) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        // Photo bytes cannot pass through addData, which takes only strings, so this row is built
        // by hand.
        values.put(Photo.PHOTO, image);
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Takes column names and values as alternating pairs, for example (NUMBER, n, TYPE, t) gives
     * two columns. The array must have an even length, because i + 1 is read for every name.
     */
    private static void addData(long id, String mimetype, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** Adds a call-log row; type is CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE. */
    public static void addCall(String number, String name, int type, long date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        // The caller picks the date, which lets tests order calls; unlike addSms, nothing here
        // reads the clock.
        values.put(CallLog.Calls.DATE, date);
        resolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    /** Adds a received SMS, dated now. */
    public static void addSms(String address, String body) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.BODY, body);
        // Uses the current clock, so two SMS added in one test may carry equal dates.
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        // Sms.Inbox.CONTENT_URI sits under the sms authority registered in install().
        resolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }
}
