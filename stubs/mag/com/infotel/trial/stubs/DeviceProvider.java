/*
 * Serves Android's contacts, call log and SMS URIs from one SQLite store, built from SCHEMA on
 * first use. Each raw contact is its own contact (contact_id is the raw _id, and lookup is that id
 * as text), unlike Android, which aggregates raw contacts and uses separate lookup keys.
 */
package mag.com.infotel.trial.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.Telephony;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's Contacts ("com.android.contacts"), CallLog ("call_log") and SMS ("sms")
 * providers: one SQLite store serving the URIs, columns and writes the app uses.
 */
public class DeviceProvider extends ContentProvider {

    private static final int CONTACTS = 0, CONTACT_PHOTO = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4,
            EMAILS = 5, PHONE_LOOKUP = 6, CALLS = 7, SMS = 8, SMS_INBOX = 9;
    /** Per URI kind: the view or table it reads, the table it writes and its own condition. */
    private static final String[] READ = {"contacts_v", "data_v", "raw_contacts_v", "data_v", "data_v",
            "data_v", "phone_lookup_v", "calls", "sms", "sms"};
    private static final String[] WRITE = {"raw_contacts", "data", "raw_contacts", "data", "data",
            "data", null, "calls", "sms", "sms"};
    private static final String[] WHERE = {null, "contact_id = ? AND mimetype = ?", null, null,
            "mimetype = ?", "mimetype = ?", "min_match = ? AND min_match <> ''", null, null, "type = ?"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "inbox", SMS_INBOX);
    }

    /** A mimetype as an SQL literal, for the views. */
    private static String mime(String type) {
        return "'" + type + "'";
    }

    private static final String PHOTO_URI = "CASE WHEN photo_id IS NULL THEN NULL ELSE '"
            + ContactsContract.Contacts.CONTENT_URI + "/' || _id || '/photo' END";
    /**
     * Phone rows get their min_match from the insert method, and deleting a raw contact deletes
     * its data rows through the trigger.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
            + " account_name TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
            + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT,"
            + " data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
            + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, min_match TEXT)",
        "CREATE TRIGGER raw_contact_gone AFTER DELETE ON raw_contacts"
            + " BEGIN DELETE FROM data WHERE raw_contact_id = OLD._id; END",
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, name TEXT, date INTEGER,"
            + " type INTEGER, duration INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER,"
            + " type INTEGER NOT NULL DEFAULT " + Telephony.Sms.MESSAGE_TYPE_INBOX + ")",
        "CREATE VIEW raw_contacts_v AS SELECT *, _id AS contact_id FROM raw_contacts",
        "CREATE VIEW contacts_v AS SELECT *, " + PHOTO_URI + " AS photo_uri, " + PHOTO_URI
            + " AS photo_thumb_uri FROM (SELECT _id, (SELECT data1 FROM data WHERE raw_contact_id = r._id"
            + " AND mimetype = " + mime(StructuredName.CONTENT_ITEM_TYPE) + ") AS display_name,"
            + " CAST(_id AS TEXT) AS lookup, EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id"
            + " AND mimetype = " + mime(Phone.CONTENT_ITEM_TYPE) + ") AS has_phone_number, send_to_voicemail,"
            + " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = "
            + mime(Photo.CONTENT_ITEM_TYPE) + ") AS photo_id FROM raw_contacts r)",
        "CREATE VIEW data_v AS SELECT d.*, d.raw_contact_id AS contact_id, c.display_name, c.lookup,"
            + " c.has_phone_number, c.send_to_voicemail, c.photo_id, c.photo_uri, c.photo_thumb_uri"
            + " FROM data d JOIN contacts_v c ON c._id = d.raw_contact_id",
        "CREATE VIEW phone_lookup_v AS SELECT contact_id AS _id, display_name, lookup, has_phone_number,"
            + " send_to_voicemail, photo_id, photo_uri, photo_thumb_uri, data1 AS number, data2 AS type,"
            + " data3 AS label, min_match FROM data_v WHERE mimetype = " + mime(Phone.CONTENT_ITEM_TYPE),
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With a null name the database is in memory, so each provider instance starts empty and
        // nothing outlives it, unlike the device providers, which keep their data in files.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The arguments of the URI kind's own condition. */
    private static String[] ownArgs(int kind, Uri uri) {
        switch (kind) {
            case CONTACT_PHOTO: return new String[] {uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE};
            case PHONES: return new String[] {Phone.CONTENT_ITEM_TYPE};
            case EMAILS: return new String[] {Email.CONTENT_ITEM_TYPE};
            case PHONE_LOOKUP: return new String[] {minMatch(uri.getLastPathSegment())};
            case SMS_INBOX: return new String[] {String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX)};
            default: return new String[0];
        }
    }

    /** A phone matches a looked-up number when their last ten digits agree, as on a phone. */
    private static String minMatch(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - 10));
    }

    private static int kind(Uri uri) {
        int kind = MATCHER.match(uri);
        if (kind == UriMatcher.NO_MATCH)
            throw new IllegalArgumentException("Unknown URI " + uri);
        return kind;
    }

    private static String and(String own, String selection) {
        if (selection == null || selection.isEmpty())
            return own;
        return own == null ? selection : own + " AND (" + selection + ")";
    }

    private static String[] join(String[] own, String[] args) {
        if (args == null)
            return own;
        String[] all = new String[own.length + args.length];
        System.arraycopy(own, 0, all, 0, own.length);
        System.arraycopy(args, 0, all, own.length, args.length);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int kind = kind(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(READ[kind]);
        builder.setDistinct(kind == PHONE_LOOKUP);
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, and(WHERE[kind], selection),
                join(ownArgs(kind, uri), selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int kind = kind(uri);
        if (kind != RAW_CONTACTS && kind != DATA && kind != CALLS && kind != SMS && kind != SMS_INBOX)
            throw new UnsupportedOperationException("No insert into " + uri);
        values = new ContentValues(values);
        String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
        if (kind == SMS_INBOX)
            values.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        if (Phone.CONTENT_ITEM_TYPE.equals(mimetype))
            values.put("min_match", minMatch(values.getAsString(Phone.NUMBER)));
        if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype) && values.getAsString(StructuredPostal.FORMATTED_ADDRESS) == null)
            values.put(StructuredPostal.FORMATTED_ADDRESS, formatAddress(values));
        long id = helper.getWritableDatabase().insertOrThrow(WRITE[kind], "_id", values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(kind == SMS_INBOX ? Telephony.Sms.CONTENT_URI : uri, id);
    }

    /** The formatted address the contacts store makes from the parts: street, "city, region", country. */
    private static String formatAddress(ContentValues values) {
        StringBuilder text = new StringBuilder();
        String city = values.getAsString(StructuredPostal.CITY), region = values.getAsString(StructuredPostal.REGION);
        String town = city == null || city.isEmpty() ? region
                : region == null || region.isEmpty() ? city : city + ", " + region;
        for (String part : new String[] {values.getAsString(StructuredPostal.STREET), town,
                values.getAsString(StructuredPostal.COUNTRY)}) {
            if (part != null && !part.isEmpty())
                text.append(text.length() == 0 ? "" : "\n").append(part);
        }
        return text.toString();
    }

    /** Updates and deletes reach the rows of the written table that the read view selects. */
    private String rows(int kind, String selection) {
        if (WRITE[kind] == null)
            throw new UnsupportedOperationException("Read only");
        String where = and(WHERE[kind], selection);
        return "_id IN (SELECT _id FROM " + READ[kind] + (where == null ? "" : " WHERE " + where) + ")";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int kind = kind(uri);
        int count = helper.getWritableDatabase().update(WRITE[kind], values, rows(kind, selection),
                join(ownArgs(kind, uri), selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int kind = kind(uri);
        int count = helper.getWritableDatabase().delete(WRITE[kind], rows(kind, selection),
                join(ownArgs(kind, uri), selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Serves a contact's thumbnail (contacts/#/photo), the target of its photo_uri. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACT_PHOTO)
            throw new FileNotFoundException(uri.toString());
        byte[] photo = null;
        Cursor cursor = query(uri, new String[] {Photo.PHOTO}, null, null, null);
        if (cursor.moveToFirst())
            photo = cursor.getBlob(0);
        cursor.close();
        if (photo == null)
            throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(photo);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // Always returns null here, unlike Android's contacts provider, which returns MIME types
        // such as the contacts directory type.
        return null;
    }
}
