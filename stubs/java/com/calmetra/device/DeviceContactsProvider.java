// Stand-in for the device's contacts provider: Robolectric hosts none. Registered by the host's part
// (the start and the tests) before the app is created, as a device has it from boot.
package com.calmetra.device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Stand-in for the device's contacts provider (Robolectric hosts none): raw contacts and their data
 * rows in an in-memory SQLite database, each raw contact being its own aggregate contact, with the
 * contacts, data, phones, emails and raw contacts tables the app reads and writes. Every change is
 * notified on {@link ContactsContract.Data#CONTENT_URI}, as the platform provider does.
 */
public class DeviceContactsProvider extends ContentProvider {

    private static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    private static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    private static final String NAME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
    private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_LOOKUP = 3, CONTACT_LOOKUP_ID = 4, CONTACT_DATA = 5,
            DATA = 10, DATA_ID = 11, PHONES = 12, EMAILS = 13, RAW_CONTACTS = 20, RAW_CONTACT = 21,
            RAW_CONTACT_DATA = 22, PROFILE = 30, AGGREGATION_EXCEPTIONS = 40, PHONE_LOOKUP = 50;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT);
        MATCHER.addURI(authority, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(authority, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "data/#", DATA_ID);
        MATCHER.addURI(authority, "data/phones", PHONES);
        MATCHER.addURI(authority, "data/emails", EMAILS);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(authority, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(authority, "raw_contacts/#/data", RAW_CONTACT_DATA);
        MATCHER.addURI(authority, "profile", PROFILE);
        MATCHER.addURI(authority, "profile/*", PROFILE);
        MATCHER.addURI(authority, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
        MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteOpenHelper mHelper;

    /** Adds a contact to the device as the system contacts app would. */
    public static long addContact(ContentResolver resolver, String name, String number) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        return Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, "
                        + "is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                        + "account_name TEXT, account_type TEXT, sourceid TEXT, deleted INTEGER DEFAULT 0, "
                        + "dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1, aggregation_mode INTEGER DEFAULT 0, "
                        + "starred INTEGER DEFAULT 0, custom_ringtone TEXT, display_name TEXT, "
                        + "display_name_source INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
                db.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, "
                        + "raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
                String sameContact = "FROM raw_contacts r2 WHERE r2.contact_id = r.contact_id AND r2.deleted = 0";
                String contactData = "FROM data d JOIN raw_contacts r2 ON d.raw_contact_id = r2._id "
                        + "WHERE r2.contact_id = r.contact_id AND r2.deleted = 0";
                // One row per contact, named by its first raw contact
                db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r.display_name AS display_name, "
                        + "r.display_name AS display_name_alt, 'lookup' || r.contact_id AS lookup, "
                        + "CAST((SELECT MAX(r2.starred) " + sameContact + ") AS INTEGER) AS starred, "
                        + "r.custom_ringtone AS custom_ringtone, CAST(1 AS INTEGER) AS in_visible_group, r._id AS name_raw_contact_id, "
                        + "r.display_name_source AS display_name_source, 0 AS times_contacted, "
                        + "CAST(EXISTS (SELECT 1 " + contactData + " AND d.mimetype = '" + PHONE + "') AS INTEGER) AS has_phone_number, "
                        + "CAST((SELECT MIN(d._id) " + contactData + " AND d.mimetype = '" + PHOTO + "') AS INTEGER) AS photo_id "
                        + "FROM raw_contacts r WHERE r.deleted = 0 AND r._id = (SELECT MIN(r2._id) " + sameContact + ")");
                StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, "
                        + "d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, "
                        + "d.data_version AS data_version, r.contact_id AS contact_id, r.account_name AS account_name, "
                        + "r.account_type AS account_type, r.sourceid AS sourceid, c.display_name AS display_name, "
                        + "c.lookup AS lookup, c.starred AS starred, c.custom_ringtone AS custom_ringtone, "
                        + "c.in_visible_group AS in_visible_group, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id");
                for (int i = 1; i <= 15; i++) {
                    view.append(", d.data").append(i).append(" AS data").append(i);
                }
                db.execSQL(view.append(" FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                        + "JOIN view_contacts c ON c._id = r.contact_id").toString());
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        switch (match) {
            case CONTACTS:
            case CONTACT:
            case CONTACT_LOOKUP_ID:
            case CONTACT_LOOKUP:
                builder.setTables("view_contacts");
                builder.appendWhere(where(uri, null));
                break;
            case CONTACT_DATA:
                builder.setTables("view_data");
                builder.appendWhere("contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case DATA:
            case DATA_ID:
                builder.setTables("view_data");
                builder.appendWhere(where(uri, null));
                break;
            case PHONES:
                builder.setTables("view_data");
                builder.appendWhere("mimetype = '" + PHONE + "'");
                break;
            case EMAILS:
                builder.setTables("view_data");
                builder.appendWhere("mimetype = '" + EMAIL + "'");
                break;
            case RAW_CONTACTS:
            case RAW_CONTACT:
                builder.setTables("raw_contacts");
                builder.appendWhere(where(uri, null));
                break;
            case RAW_CONTACT_DATA:
                builder.setTables("view_data");
                builder.appendWhere("raw_contact_id = " + Long.parseLong(uri.getPathSegments().get(1)));
                break;
            case PHONE_LOOKUP:
                builder.setTables("view_contacts");
                // The number must equal data1 exactly. The platform's phone_lookup compares
                // numbers loosely, so forms of one number written with spaces or dashes can find a
                // contact there but not here.
                builder.appendWhere("_id IN (SELECT contact_id FROM view_data WHERE mimetype = '" + PHONE + "' AND data1 = ");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                builder.appendWhere(")");
                break;
            case AGGREGATION_EXCEPTIONS:
                builder.setTables("aggregation_exceptions");
                break;
            // The profile always comes back as an empty cursor holding the asked columns. The
            // platform provider returns the owner's profile when one is set.
            case PROFILE:
            default:
                // No profile on this device
                return new MatrixCursor(projection == null ? new String[]{"_id"} : projection);
        }
        Cursor cursor = builder.query(mHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACT:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACT:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case DATA_ID: {
                Cursor c = query(uri, new String[]{"mimetype"}, null, null, null);
                String type = c.moveToFirst() ? c.getString(0) : null;
                c.close();
                return type;
            }
            // Data, phone and email directories get null here. The platform provider names their
            // list types, such as Data.CONTENT_TYPE.
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues row = new ContentValues(values);
                long id = db.insert("raw_contacts", null, row);
                // Each new raw contact becomes its own contact, with contact_id equal to its own
                // _id. The platform provider may instead join it to an existing contact it finds
                // alike. Here only an aggregation exception moves it.
                ContentValues contact = new ContentValues();
                contact.put("contact_id", id);
                db.update("raw_contacts", contact, "_id = ?", new String[]{String.valueOf(id)});
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
                break;
            }
            case DATA:
            case RAW_CONTACT_DATA: {
                ContentValues row = new ContentValues(values);
                if (MATCHER.match(uri) == RAW_CONTACT_DATA) {
                    row.put("raw_contact_id", Long.parseLong(uri.getPathSegments().get(1)));
                }
                long id = db.insert("data", null, row);
                updateDisplayName(db, row.getAsLong("raw_contact_id"));
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            }
            case AGGREGATION_EXCEPTIONS:
                result = ContentUris.withAppendedId(uri, db.insert("aggregation_exceptions", null, values));
                aggregate(db, values);
                break;
            default:
                throw new IllegalArgumentException("Unsupported insert: " + uri);
        }
        notifyChange();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACT:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                // Contact columns (starred, ringtone) live on the raw contacts of the contact
                count = db.update("raw_contacts", values, "deleted = 0 AND contact_id IN (SELECT _id FROM view_contacts WHERE "
                        + where(uri, selection) + ")", selectionArgs);
                break;
            case RAW_CONTACTS:
            case RAW_CONTACT:
                count = db.update("raw_contacts", values, where(uri, selection), selectionArgs);
                break;
            case DATA:
            case DATA_ID:
                count = changeData(db, values, false, where(uri, selection), selectionArgs);
                break;
            case AGGREGATION_EXCEPTIONS:
                // Each call adds one more exception row. The platform provider keeps one exception
                // per pair of raw contacts.
                db.insert("aggregation_exceptions", null, values);
                aggregate(db, values);
                count = 1;
                break;
            default:
                throw new IllegalArgumentException("Unsupported update: " + uri);
        }
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACT:
            case CONTACT_LOOKUP:
            case CONTACT_LOOKUP_ID:
                count = deleteRawContacts(db, "contact_id IN (SELECT _id FROM view_contacts WHERE " + where(uri, selection) + ")", selectionArgs);
                break;
            case RAW_CONTACTS:
            case RAW_CONTACT:
                count = deleteRawContacts(db, where(uri, selection), selectionArgs);
                break;
            case DATA:
            case DATA_ID:
                count = changeData(db, null, true, where(uri, selection), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unsupported delete: " + uri);
        }
        notifyChange();
        return count;
    }

    /** A keep-together exception puts the second raw contact into the first one's contact. */
    private static void aggregate(SQLiteDatabase db, ContentValues values) {
        Integer type = values.getAsInteger(ContactsContract.AggregationExceptions.TYPE);
        Long first = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1);
        Long second = values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2);
        // Only keep-together changes contact ids here. The platform provider also splits raw
        // contacts marked keep-separate into different contacts.
        if (type != null && type == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER && first != null && second != null) {
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                    new Object[]{first, second});
        }
    }

    /** Updates the selected data rows with values, or deletes them; then renames their raw contacts. */
    private int changeData(SQLiteDatabase db, ContentValues values, boolean delete, String where, String[] args) {
        Cursor rows = db.query("view_data", new String[]{"_id", "raw_contact_id"}, where, args, null, null, null);
        int count = 0;
        while (rows.moveToNext()) {
            String[] id = {rows.getString(0)};
            count += delete ? db.delete("data", "_id = ?", id) : db.update("data", values, "_id = ?", id);
            updateDisplayName(db, rows.getLong(1));
        }
        rows.close();
        return count;
    }

    private int deleteRawContacts(SQLiteDatabase db, String where, String[] args) {
        Cursor rows = db.query("raw_contacts", new String[]{"_id"}, where, args, null, null, null);
        int count = 0;
        while (rows.moveToNext()) {
            db.delete("data", "raw_contact_id = ?", new String[]{rows.getString(0)});
            // Rows are removed at once. When the caller is not a sync adapter and the raw contact
            // belongs to an account, the platform provider only sets deleted = 1.
            count += db.delete("raw_contacts", "_id = ?", new String[]{rows.getString(0)});
        }
        rows.close();
        return count;
    }

    /** The selection of the uri's id (if any) and the caller's selection. */
    private static String where(Uri uri, String selection) {
        String id = null;
        int match = MATCHER.match(uri);
        if (match == CONTACT || match == CONTACT_LOOKUP_ID || match == RAW_CONTACT || match == DATA_ID) {
            id = "_id = " + Long.parseLong(uri.getLastPathSegment());
        } else if (match == CONTACT_LOOKUP) {
            id = "lookup = " + android.database.DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
        }
        if (id == null) {
            return selection == null || selection.isEmpty() ? "1" : selection;
        }
        return selection == null || selection.isEmpty() ? id : "(" + id + ") AND (" + selection + ")";
    }

    /** The raw contact's name: its structured name, else its first email or number. */
    private void updateDisplayName(SQLiteDatabase db, Long rawContactId) {
        if (rawContactId == null) {
            return;
        }
        String name = first(db, rawContactId, NAME, "COALESCE(data1, TRIM(COALESCE(data2, '') || ' ' || COALESCE(data3, '')))");
        int source = 40;
        if (name == null || name.isEmpty()) {
            // Here an email is tried before a number. The platform provider ranks name sources by
            // value, so a number (20) beats an email (10), and it also weighs nicknames and
            // organisations.
            name = first(db, rawContactId, EMAIL, "data1");
            source = 10;
        }
        if (name == null || name.isEmpty()) {
            name = first(db, rawContactId, PHONE, "data1");
            source = 20;
        }
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("display_name_source", name == null ? 0 : source);
        db.update("raw_contacts", values, "_id = ?", new String[]{String.valueOf(rawContactId)});
    }

    private static String first(SQLiteDatabase db, long rawContactId, String mimetype, String column) {
        Cursor c = db.rawQuery("SELECT " + column + " FROM data WHERE raw_contact_id = ? AND mimetype = ? ORDER BY _id",
                new String[]{String.valueOf(rawContactId), mimetype});
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
    }
}
