package com.calmetra.wmc.contacts;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.MyContact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android contacts data source layer. Provides methods to query information
 * from the contacts provider. Also provides helper methods to get the latest
 * contact ID.
 */
public class AndroidContactsDataSource {
    /**
     * Content resolver
     */
    protected ContentResolver mContentResolver;

    /**
     * Static list with SIM account types on android platform
     */
    protected static final List<String> SIM_ACCOUNT_TYPES =
            Arrays.asList("com.android.contacts.sim", "com.anddroid.contacts.sim",
                    "vnd.sec.contact.sim");

    /**
     * Default constructor
     */
    public AndroidContactsDataSource() {
        // The resolver is taken once from the application context and reused by every query.
        Context context = WmcApplication.getContext();
        mContentResolver = context.getContentResolver();
    }

    /**
     * Generates a map with contact ID as the key and list of phone numbers as
     * values
     *
     * @param includeHidden Whether to include hidden contacts or not
     * @return a map containing contact ID as key and list of phone numbers as
     * values
     */
    public LongSparseArray<List<PhoneNumber>> getAllPhoneNumbersById(
            final boolean includeHidden) {
        LongSparseArray<List<PhoneNumber>> result =
                new LongSparseArray<List<PhoneNumber>>();
        String selection = null;
        String[] selectionargs = null;
        if (!includeHidden) {
            // The visibility filter is a contact-level column that the Phone view exposes. When
            // hidden contacts are included, no selection is applied.
            selection = Contacts.IN_VISIBLE_GROUP + "=?";
            selectionargs = new String[] {"1"};
        }

        // Rows are sorted by Phone._ID, so each contact's list keeps provider insertion order.
        final Cursor phonesCursor = mContentResolver.query(
                CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        CommonDataKinds.Phone.CONTACT_ID,
                        CommonDataKinds.Phone.NUMBER,
                        CommonDataKinds.Phone.TYPE,
                        CommonDataKinds.Phone.LABEL
                },
                selection, selectionargs,
                CommonDataKinds.Phone._ID
        );
        if (phonesCursor != null) {
            if (phonesCursor.moveToFirst()) {
                do {
                    try {
                        // Extract the contact ID to use as the map key
                        final Long contactId = phonesCursor.getLong(0);
                        // Get the phone number
                        final String number = phonesCursor.getString(1);
                        // Only add valid phone numbers to the list
                        if (PhoneNumberUtils.isValidNumber(number)) {
                            // Get the phone number type
                            final short type = phonesCursor.getShort(2);
                            // Get the phone number label
                            final String label = phonesCursor.getString(3);
                            // Generate the object to be added to the list
                            final PhoneNumber phoneNumber =
                                    new PhoneNumber(number, type, label);
                            // Retrieve the list that matches the contact ID key
                            List<PhoneNumber> numbers = result.get(contactId);
                            // The first valid number creates the list for a contact. Contacts with
                            // no valid number never get a key, and duplicate numbers are kept.
                            if (numbers == null) {
                                // List doesn't exist yet, create it and add it
                                // to map
                                final List<PhoneNumber> newNumbers =
                                        new ArrayList<PhoneNumber>();
                                newNumbers.add(phoneNumber);
                                result.put(contactId, newNumbers);
                            } else {
                                // Add number to existing list
                                numbers.add(phoneNumber);
                            }
                        }
                    } catch (IllegalArgumentException e) {
                        // Log and skip entries that can't be read
                        ReportManagerAPI.error("AndroidContactsDataSource", e.getMessage());
                    }
                } while (phonesCursor.moveToNext());
            }
            if (!phonesCursor.isClosed()) {
                phonesCursor.close();
            }
        }

        return result;
    }

    /**
     * Generates a map with contact ID as the key and list of emails as values
     *
     * @param includeHidden Whether to include hidden contacts or not
     * @return a map containing contact ID as key and list of emails as values
     */
    public LongSparseArray<Set<Email>> getAllEmailsById(final boolean includeHidden) {
        final LongSparseArray<Set<Email>> result = new LongSparseArray<Set<Email>>();
        String selection = null;
        String[] selectionargs = null;
        if (!includeHidden) {
            selection = Contacts.IN_VISIBLE_GROUP + "=?";
            selectionargs = new String[] {"1"};
        }
        // Query contacts for the email list
        final Cursor emailsCursor = mContentResolver.query(
                CommonDataKinds.Email.CONTENT_URI,
                new String[] {
                        CommonDataKinds.Email.CONTACT_ID,
                        CommonDataKinds.Email.DATA,
                        CommonDataKinds.Email.TYPE,
                        CommonDataKinds.Email.LABEL
                },
                selection, selectionargs,
                null
        );

        if (emailsCursor != null) {
            if (emailsCursor.moveToFirst()) {
                do {
                    // Extract the contact ID to use as the map key
                    final Long contactId = emailsCursor.getLong(0);

                    // Get the email address
                    final String data = emailsCursor.getString(1);
                    // Ignore empty emails
                    if (!TextUtils.isEmpty(data)) {
                        // Get the email type
                        final short type = emailsCursor.getShort(2);
                        // Get the email label
                        final String label = emailsCursor.getString(3);
                        // Generate the object to be added to the list
                        final Email email = new Email(data, type, label);

                        // Retrieve the list that matches the contact ID key
                        Set<Email> emails = result.get(contactId);
                        // The set collapses duplicate emails only as far as Email's equals and
                        // hashCode allow. Empty addresses never create a key.
                        if (emails == null) {
                            // List doesn't exist yet, create it and add it to
                            // map
                            emails = new HashSet<Email>();
                            emails.add(email);
                            result.put(contactId, emails);
                        } else {
                            // Add email to existing list
                            emails.add(email);
                        }
                    }
                } while (emailsCursor.moveToNext());
            }
            if (!emailsCursor.isClosed()) {
                emailsCursor.close();
            }
        }

        return result;
    }

    /**
     * Only used for retrieving a list of all contacts in the address book. This
     * will not populate the phones/emails of the contacts.
     *
     * @return a list of contacts in the address book
     */
    @SuppressLint("InlinedApi")
    public Map<Long, Contact> getAllContacts(final boolean includeHidden) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "AndroidContactsDataSource",
                "getAllContacts: Reading contacts from database...");

        // The start time is used only to log how long the read took.
        long t = System.currentTimeMillis();
        final Map<Long, Contact> contacts = new HashMap<Long, Contact>();

        // Only contacts with at least one phone number are read. The placeholder arguments are
        // appended in the same order as the "?" marks.
        String selection = Contacts.HAS_PHONE_NUMBER + "=?";
        final List<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add("1");
        if (!includeHidden) {
            selection += " AND " + Contacts.IN_VISIBLE_GROUP + "=?";
            selectionArgs.add("1");
        }

        final String[] projection = new String[] {
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME,
                Contacts.STARRED
        };
        final Cursor cCursor = mContentResolver.query(
                Contacts.CONTENT_URI, projection,
                selection, selectionArgs.toArray(new String[selectionArgs.size()]),
                null
        );
        if (cCursor != null) {
            if (cCursor.moveToFirst()) {
                do {
                    // Relies on the projection order _ID, LOOKUP_KEY, DISPLAY_NAME, STARRED
                    // matching the column indexes used by getMinimalContact.
                    final Contact c = getMinimalContact(cCursor);
                    contacts.put(c.getId(), c);
                } while (cCursor.moveToNext());
            }
            if (!cCursor.isClosed()) {
                cCursor.close();
            }
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsDataSource", "getAllContacts: " +
                contacts.size() + " contacts read in " +
                (System.currentTimeMillis() - t) + " ms");
        return contacts;
    }

    /**
     * Retrieves a set of contact IDs that have phone numbers.
     *
     * @return a set of contact IDs that have phone numbers
     */
    public Set<Long> getContactIdsWithPhoneNumbers() {
        final Set<Long> contactIds = new HashSet<Long>();

        // This query has no visibility filter, so hidden contacts are included.
        final Cursor cCursor = mContentResolver.query(
                Contacts.CONTENT_URI, new String[] {
                        Contacts._ID,
                },
                Contacts.HAS_PHONE_NUMBER + "=?", new String[] {"1"},
                null
        );
        if (cCursor != null) {
            if (cCursor.moveToFirst()) {
                do {
                    contactIds.add(cCursor.getLong(0));
                } while (cCursor.moveToNext());
            }
            if (!cCursor.isClosed()) {
                cCursor.close();
            }
        }

        return contactIds;
    }

    /**
     * Retrieves a contact with details based on the contact ID and lookup key
     * of the contact.
     *
     * @param contactId  Contact ID
     * @param lookupkey  Lookup key
     * @return a contact with details based on the contact ID and lookup key of
     * the contact
     */
    public Contact getContact(final long contactId, final String lookupkey) {
        Contact contact = null;
        // An empty lookup key returns null without touching the provider.
        if (TextUtils.isEmpty(lookupkey)) {
            return contact;
        }

        // The lookup key is resolved to the contact's current ID, and that ID is used for the
        // query below instead of the one passed in. A result of -1 means the lookup URI could not
        // be built or resolved, and null is returned.
        final long latestId = getLatestContactId(contactId, lookupkey);
        if (latestId == -1) {
            return contact;
        }

        final String selection;
        final String[] selectionargs;
        selection = Data.CONTACT_ID + "=?";
        selectionargs = new String[] { String.valueOf(latestId) };

        // All the information we require from the database
        final Cursor dataCursor = mContentResolver.query(
                Data.CONTENT_URI,
                new String[] {
                        Data.CONTACT_ID,            // 0
                        Data.LOOKUP_KEY,            // 1
                        Data.DISPLAY_NAME,          // 2
                        Data.STARRED,               // 3
                        Data.CUSTOM_RINGTONE,       // 4
                        Data.MIMETYPE,              // 5
                        Phone.NUMBER,               // 6
                        Phone.TYPE,                 // 7
                        Phone.LABEL,                // 8
                        CommonDataKinds.Email.ADDRESS, // 9
                        CommonDataKinds.Email.TYPE,    // 10
                        CommonDataKinds.Email.LABEL,   // 11
                        Organization.COMPANY        // 12
                },
                selection, selectionargs,
                null
        );
        if (dataCursor != null) {
            if (dataCursor.moveToFirst()) {
                // Populate contact basic info
                contact = getFullContact(dataCursor);
                do {
                    // Populate phones/emails
                    final String mimeType = dataCursor.getString(5);
                    // Only phone, email and organization rows are used, and rows of any other MIME
                    // type are skipped.
                    if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        // Get the phone number
                        final String number = dataCursor.getString(6);
                        // Only add valid phone numbers to the list
                        if (PhoneNumberUtils.isValidNumber(number)) {
                            // Get the phone number type
                            final short type = dataCursor.getShort(7);
                            // Get the phone number label
                            final String label = dataCursor.getString(8);

                            // Generate the object to add to the list
                            final PhoneNumber phoneNumber = new PhoneNumber(number, type, label);
                            contact.addNumber(phoneNumber);
                        }
                    } else if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        // Get the email address
                        final String address = dataCursor.getString(9);
                        // Ignore empty emails
                        if (!TextUtils.isEmpty(address)) {
                            // Get the email type
                            final short type = dataCursor.getShort(10);
                            // Get the email label
                            final String label = dataCursor.getString(11);

                            // Generate the object to add to the list
                            final Email email = new Email(address, type, label);
                            contact.addEmail(email);
                        }
                    } else if (mimeType.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                        final String organization = dataCursor.getString(12);
                        if (!TextUtils.isEmpty(organization)) {
                            contact.addOrganization(organization);
                        }
                    }
                } while (dataCursor.moveToNext());
            }
            if (!dataCursor.isClosed()) {
                dataCursor.close();
            }
        }

        return contact;
    }

    /**
     * Retrieves the local user profile, if any exists. Only applicable for
     * devices running on API 14 or higher
     *
     * @return local user profile, null if not available
     */
    @SuppressLint("InlinedApi")
    public MyContact getMyProfile() {
        MyContact contact = null;
        // The Profile URI is only used on ICE_CREAM_SANDWICH and later. Older platforms get null.
        if (!CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            return contact;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsDataSource",
                "getMyProfile: Reading profile info from database...");

        // All the information we require from the database
        final Cursor dataCursor = mContentResolver.query(
                Uri.withAppendedPath(Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY),
                new String[] {
                        Data.CONTACT_ID,    // 0
                        Profile.LOOKUP_KEY, // 1
                        Data.DISPLAY_NAME,  // 2
                        Data.MIMETYPE,      // 3
                        Phone.NUMBER,       // 4
                        Phone.TYPE,         // 5
                        Phone.LABEL,        // 6
                        CommonDataKinds.Email.ADDRESS, // 7
                        CommonDataKinds.Email.TYPE,    // 8
                        CommonDataKinds.Email.LABEL,   // 9
                        Organization.COMPANY, // 10
                        Photo.PHOTO          // 11
                },
                null, null, null
        );
        if (dataCursor != null) {
            if (dataCursor.moveToFirst()) {
                // Populate contact basic info
                final long id = dataCursor.getLong(0);
                final String lookupKey = dataCursor.getString(1);
                final String displayName = dataCursor.getString(2);
                // A profile with no lookup key or display name yields null. The cursor is closed
                // before this early return.
                if (lookupKey == null || displayName == null) {
                    dataCursor.close();
                    return null;
                }
                contact = new MyContact(id, lookupKey, displayName);
                do {
                    // Populate phones/emails
                    final String mimeType = dataCursor.getString(3);
                    if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        // Get the phone number
                        final String number = dataCursor.getString(4);
                        // Only add valid phone numbers to the list
                        if (PhoneNumberUtils.isValidNumber(number)) {
                            // Get the phone number type
                            final short type = dataCursor.getShort(5);
                            // Get the phone number label
                            final String label = dataCursor.getString(6);

                            // Generate the object to add to the list
                            final PhoneNumber phoneNumber = new PhoneNumber(number, type, label);
                            contact.addNumber(phoneNumber);
                        }
                    } else if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        // Get the email address
                        final String address = dataCursor.getString(7);
                        // Ignore empty emails
                        if (!TextUtils.isEmpty(address)) {
                            // Get the email type
                            final short type = dataCursor.getShort(8);
                            // Get the email label
                            final String label = dataCursor.getString(9);

                            // Generate the object to add to the list
                            final Email email = new Email(address, type, label);
                            contact.addEmail(email);
                        }
                    } else if (mimeType.equals(CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                        // Get the organization company
                        final String organization = dataCursor.getString(10);
                        // Ignore empty organizations
                        if (!TextUtils.isEmpty(organization)) {
                            contact.addOrganization(organization);
                        }
                    } else if (mimeType.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                        // Get the photo
                        final byte[] photo = dataCursor.getBlob(11);
                        // Photo rows with a null blob leave the avatar unset.
                        if (photo != null) {
                            final BitmapFactory.Options options = new BitmapFactory.Options();
                            // Decodes the photo in two passes over the same byte array. The first
                            // pass only measures, and the second decodes at the sample size
                            // computed for the avatar size. A byte array needs no rewind between
                            // passes.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                            options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth,
                                    options.outHeight, ContactUtils.sAvatarWidth, ContactUtils.sAvatarHeight);
                            options.inJustDecodeBounds = false;
                            final Bitmap avatar = BitmapFactory.decodeByteArray(photo, 0, photo.length, options);
                            contact.setPhoto(avatar);
                        }
                    }
                } while (dataCursor.moveToNext());
            }
            if (!dataCursor.isClosed()) {
                dataCursor.close();
            }
        }

        return contact;
    }

    /**
     * Populates a new minimal contact object but without fully populating it if
     * it contains information such as phones and/or emails. This is mainly used
     * for generating the full list of contacts.
     *
     * @param dataCursor Cursor containing the data table to get the contact
     *                   information
     * @return a new minimal contact object
     */
    private Contact getMinimalContact(final Cursor dataCursor) {
        // Column indexes 0-3 must follow the projection used by the caller. Only a STARRED value
        // of exactly 1 counts as starred.
        return new Contact(
                dataCursor.getLong(0),  // ID
                dataCursor.getString(1), // Lookup Key
                dataCursor.getString(2), // Display Name
                (dataCursor.getInt(3) == 1) // Starred == 1
        );
    }

    /**
     * Populates a new contact based on the contact information retrieved from a
     * cursor.
     *
     * @param dataCursor The cursor where to get the contact information
     * @return a new contact with the data retrieved from the cursor
     */
    private Contact getFullContact(final Cursor dataCursor) {
        // Get the custom ringtone
        final String ringtone = dataCursor.getString(4);

        // Column 4 must hold CUSTOM_RINGTONE. A null ringtone stays null instead of being parsed.
        return new Contact(
                dataCursor.getLong(0), // ID
                dataCursor.getString(1), // Lookup Key
                dataCursor.getString(2), // Display Name
                (dataCursor.getInt(3) == 1), // Starred == 1
                ringtone == null ? null : Uri.parse(ringtone)
        );
    }

    /**
     * Queries if a given contact is a SIM contact or not
     *
     * @param contactId Contact ID to lookup on SIM card
     * @return true if contact is stored on SIM card, false otherwise
     */
    public boolean isSimContact(final long contactId) {
        // The result starts as true. A negative ID, a null cursor, or a contact with no phone rows
        // all return true.
        boolean result = true;

        if (contactId < 0) {
            return result;
        }

        // Get all the raw contact ids associated with the contact
        final Cursor rawContactCursor = mContentResolver.query(CommonDataKinds.Phone.CONTENT_URI,
                new String[] {
                        CommonDataKinds.Phone.RAW_CONTACT_ID
                },
                CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[] { String.valueOf(contactId) },
                null
        );
        if (rawContactCursor != null) {
            if (rawContactCursor.moveToFirst()) {
                do {
                    // If any raw contact doesn't have the account type as SIM,
                    // then don't mark it as SIM card
                    if (!isSimRawContact(rawContactCursor.getLong(0))) {
                        result = false;
                        break;
                    }
                } while (rawContactCursor.moveToNext());
            }
            if (!rawContactCursor.isClosed()) {
                rawContactCursor.close();
            }
        }

        return result;
    }

    /**
     * Queries a raw contact ID to see if it's a SIM card raw contact
     *
     * @param rawContactId Raw contact ID
     * @return true if it's a SIM card raw contact, false otherwise
     */
    protected boolean isSimRawContact(final long rawContactId) {
        boolean result = false;

        if (rawContactId < 0) {
            return result;
        }

        // Get the account type associated with this raw contact
        final Cursor accountCursor = mContentResolver.query(RawContacts.CONTENT_URI,
                new String[] {
                        RawContacts.ACCOUNT_TYPE
                },
                RawContacts._ID + "=? AND " + RawContacts.DELETED + "=?",
                new String[] { String.valueOf(rawContactId), "0" },
                null
        );
        if (accountCursor != null) {
            if (accountCursor.moveToFirst()) {
                // Check to see if the account type matches something that we see
                // is a SIM card account type
                final String accountType = accountCursor.getString(0);
                // The account type is compared for exact equality against SIM_ACCOUNT_TYPES. A
                // null account type matches none of the entries.
                result = isSimAccountType(accountType);
            }
            if (!accountCursor.isClosed()) {
                accountCursor.close();
            }
        }

        return result;
    }

    /**
     * Queries the account type to see if it's a SIM account type
     *
     * @param accountType Account type
     * @return true if it's a SIM account type, false otherwise
     */
    private boolean isSimAccountType(final String accountType) {
        return SIM_ACCOUNT_TYPES.contains(accountType);
    }

    /**
     * Returns the ID of the latest updated contact for the given ID and lookup
     * key
     *
     * @param id         Contact ID
     * @param lookupKey  Contact lookup key
     * @return the ID of the latest updated contact, -1 if the lookup URI is
     *         invalid
     */
    protected long getLatestContactId(final long id, final String lookupKey) {
        long lastId = -1;
        final Uri lookupUri = getContactUri(id, lookupKey);
        // Only URIs on the contacts authority are parsed for an ID. Anything else is logged and
        // yields -1.
        if (lookupUri != null &&
                Contacts.CONTENT_URI.getAuthority().equals(lookupUri.getAuthority())) {
            lastId = getIdFromUri(lookupUri);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "AndroidContactsDataSource", "getLatestContactId: " +
                    "Invalid Lookup URI: " + lookupUri);
        }

        return lastId;
    }

    /**
     * Builds a URI to lookup a contact with the given lookup key and ID. If the
     * contact is found, then the return value points directly to the contact,
     * otherwise the lookup URI is returned.
     *
     * @param id         Contact ID
     * @param lookupKey  Contact Lookup Key
     * @return Uri for the contact, null on failure
     */
    public Uri getContactUri(final long id, final String lookupKey) {
        Uri lookupUri = null;
        Uri contactUri;
        try {
            lookupUri = Contacts.getLookupUri(id, lookupKey);
            contactUri = Contacts.lookupContact(mContentResolver, lookupUri);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsDataSource",
                    "getContactUri: Lookup URI=" + lookupUri +
                            "; Contact URI=" + contactUri);

            // When lookupContact finds no match, the lookup URI itself is returned. A non-null
            // result therefore does not prove the contact exists. Null is returned only when an
            // exception is thrown.
            if (contactUri == null) {
                contactUri = lookupUri;
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "AndroidContactsDataSource",
                    "getContactUri: Failed trying to lookup contact: " +
                            e.getMessage() + "; lookupKey=" + lookupKey);
            contactUri = null;
        }
        return contactUri;
    }

    /**
     * Get the last updated contact or raw contact ID from the give URI.
     *
     * @param uri Contact or raw contact URI
     * @return the ID of the last updated contact or raw contact ID from the
     *         give URI. Returns -1 on failure
     */
    public long getIdFromUri(final Uri uri) {
        long result = -1;
        // The URI must be on the contacts authority and its type must be a contact or a raw
        // contact item. Any other input returns -1 without parsing.
        if (uri != null && ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
            final String mimeType = mContentResolver.getType(uri);
            if (Contacts.CONTENT_ITEM_TYPE.equals(mimeType))  {
                try {
                    // The ID is the last path segment. For example, ".../contacts/42" gives 42.
                    // For a raw contact URI this is the raw contact ID, not the contact ID.
                    result = Long.valueOf(uri.getLastPathSegment());
                } catch (final NumberFormatException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "AndroidContactsDataSource",
                            "getLastContactId: Invalid URI: " + uri);
                }
            } else if (RawContacts.CONTENT_ITEM_TYPE.equals(mimeType)) {
                try {
                    result = Long.valueOf(uri.getLastPathSegment());
                } catch (final NumberFormatException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "AndroidContactsDataSource",
                            "getLastContactId: Invalid URI: " + uri);
                }
            }
        }

        return result;
    }

    /**
     * Retrieve the phone number associated with a data URI
     *
     * @param dataUri Data URI
     * @return phone number associated with the data URI, null on failure
     */
    public String getNumberFromDataUri(final Uri dataUri) {
        String result = null;
        if (dataUri != null) {
            final Cursor c = mContentResolver.query(
                    dataUri,
                    new String[] {
                            Phone.NUMBER
                    },
                    null,
                    null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Only the first row is read. A URI matching no row returns null.
                    result = c.getString(0);
                }
                if(!c.isClosed()) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Retrieve the MIME type associated with a data URI
     *
     * @param dataUri Data URI
     * @return MIME type associated with the data URI, null on failure
     */
    public String getMimeTypeFromDataUri(final Uri dataUri) {
        String result = null;
        if (dataUri != null) {
            final Cursor c = mContentResolver.query(
                    dataUri,
                    new String[] {
                            Data.MIMETYPE,
                    },
                    null,
                    null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Only the first row is read. A URI matching no row returns null.
                    result = c.getString(0);
                }
                if(!c.isClosed()) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Retrieve the contact ID associated with a raw contact URI
     *
     * @param rawContactUri Raw contact URI
     * @return contact ID associated with the raw contact URI, -1 otherwise
     */
    public long getContactIdFromRawContactUri(final Uri rawContactUri) {
        long result = -1;
        if (rawContactUri != null) {
            final Cursor c = mContentResolver.query(
                    rawContactUri,
                    new String[] {
                            RawContacts.CONTACT_ID
                    },
                    null,
                    null,
                    null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Only the first row is read. A URI matching no row returns -1.
                    result = c.getLong(0);
                }
                if(!c.isClosed()) {
                    c.close();
                }
            }
        }
        return result;
    }

    /**
     * Load a contact's photo from the database
     *
     * @param id Contact ID
     * @return the photo from the database, null if it doesn't exist
     */
    public Bitmap getContactPhoto(final long id) {
        // Criterias not valid
        Bitmap avatar = null;
        // Negative IDs return null without querying.
        if (id < 0) {
            return avatar;
        }

        // Build the contact URI
        final Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                id);
        InputStream input = null;
        try {
            // Get input stream for the contact photo
            input = ContactsContract.Contacts.openContactPhotoInputStream(
                    mContentResolver,
                    contactUri);
        } catch (IllegalStateException e) {
            // Either failure leaves the stream null, so null is returned.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AndroidContactsDataSource",
                    "getContactPhoto: Failed to get contact photo: " +
                            e.getMessage());
        } catch (IllegalArgumentException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AndroidContactsDataSource",
                    "getContactPhoto: Failed to get contact photo. " +
                            "The contact may not exist: " +
                            e.getMessage());
        }
        // Decode the input stream into a bitmap
        if (input != null) {
            // Mark so we can use reset
            input.mark(Integer.MAX_VALUE);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Set this to true so we won't waste memory loading the whole image
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap
            // is allocated.
            BitmapFactory.decodeStream(input, null, options);
            // Go back to the start of the Stream
            try {
                // If the rewind throws, the failure is only logged and the second decode still
                // runs on the same stream.
                input.reset();
            } catch (IOException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AndroidContactsDataSource",
                        "getContactPhoto: Failed to get contact photo: " +
                                e.getMessage());
            }

            // The sample size comes from the measured source size and the avatar target size. The
            // decoder then skips pixels instead of loading the full image.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth,
                    options.outHeight, ContactUtils.sAvatarWidth, ContactUtils.sAvatarHeight);
            // RGB_565 takes 2 bytes per pixel against 4 for ARGB_8888, and it has no alpha
            // channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inJustDecodeBounds = false;
            avatar = BitmapFactory.decodeStream(input, null, options);
        }

        return avatar;
    }

    /**
     * Loads contact's ID and photo data version.
     *
     * @return a map with a contact ID as key and the photo data version as
     * the value
     */
    public Map<Long, Long> loadContactPhotosDataVersion() {
        final Map<Long, Long> photoIds = new HashMap<Long, Long>();
        Cursor photosCursor = null;

        // When the helper reports true, Data rows are filtered on HAS_PHONE_NUMBER in one query.
        // Otherwise the contact IDs with phone numbers are collected first and used as an IN
        // filter. If that set is empty, no query runs and an empty map is returned.
        if (AndroidContactsCompatibilityHelper.hasDataHasPhoneNumbers()) {
            // Only need the contact ID and data version
            photosCursor = mContentResolver.query(
                    Data.CONTENT_URI,
                    new String[] {
                            Data.CONTACT_ID,
                            Data.DATA_VERSION
                    },
                    // Only photos from contacts with phone numbers
                    ContactsContract.Data.MIMETYPE + "=? AND " +
                            ContactsContract.Data.HAS_PHONE_NUMBER + "=?",
                    new String[] {
                            Photo.CONTENT_ITEM_TYPE,
                            "1"
                    },
                    Data._ID
            );
        } else {
            // Get all contacts that have a phone number to use in the filter
            final Set<Long> phoneContactIds = getContactIdsWithPhoneNumbers();
            // Only need the contact ID and data version
            if (phoneContactIds != null && !phoneContactIds.isEmpty()) {
                final String[] projection = new String[] {
                        Data.CONTACT_ID,
                        Data.DATA_VERSION
                };
                final String sortOrder = Data._ID;
                // Keep the number of bound arguments per query below 900
                if (phoneContactIds.size() < 900) {
                    // The insertion order must match the placeholder order, so the MIME type goes
                    // first and then the IDs. The IDs come from a Set of numbers, so none of them
                    // collapses into another or into the MIME type string.
                    final Set<String> selectionArgs = new LinkedHashSet<String>();
                    selectionArgs.add(Photo.CONTENT_ITEM_TYPE);

                    final StringBuilder selection = new StringBuilder();
                    selection.append(Data.MIMETYPE)
                            .append("=? AND ")
                            .append(Data.CONTACT_ID)
                            .append(" IN (");

                    for (long id : phoneContactIds) {
                        selection.append("?, ");
                        selectionArgs.add(String.valueOf(id));
                    }
                    // Removes the trailing ", " (two characters) left after the last placeholder.
                    // The ID set was already checked to be non-empty, so at least one "?" remains.
                    selection.delete(selection.length() - 2, selection.length());
                    selection.append(")");
                    final String[] args =
                            selectionArgs.toArray(new String[selectionArgs.size()]);
                    photosCursor = mContentResolver.query(
                            Data.CONTENT_URI,
                            projection,
                            selection.toString(),
                            args,
                            sortOrder
                    );
                } else {
                    final int QUERY_COUNT =
                            (int) Math.ceil(phoneContactIds.size() / 900f);
                    final Cursor[] cursors = new Cursor[QUERY_COUNT];
                    final String[] contactIds = new String[phoneContactIds.size()];
                    int index = 0;
                    for (Long phoneContactId : phoneContactIds) {
                        contactIds[index++] = String.valueOf(phoneContactId);
                    }
                    for (int i = 0; i < QUERY_COUNT; i++) {
                        final Set<String> selectionArgs = new LinkedHashSet<String>();
                        selectionArgs.add(Photo.CONTENT_ITEM_TYPE);

                        final StringBuilder selection = new StringBuilder();
                        selection.append(Data.MIMETYPE)
                                .append("=? AND ")
                                .append(Data.CONTACT_ID)
                                .append(" IN (");

                        final int start = i * 900;
                        final int max;
                        // Clamps the last chunk to the array length. Since start is always below
                        // the length, every chunk holds at least one ID.
                        if (start + 900 > contactIds.length) {
                            max = contactIds.length;
                        } else {
                            max = start + 900;
                        }
                        for (int j = start; j < max; j++) {
                            selection.append("?, ");
                            selectionArgs.add(contactIds[j]);
                        }
                        // Strips the last ", " of this chunk. For example, for three IDs "?, ?, ?,
                        // " becomes "?, ?, ?".
                        selection.delete(selection.length() - 2, selection.length());
                        selection.append(")");

                        // Add to the array to be used as filter
                        final String[] args =
                                selectionArgs.toArray(new String[selectionArgs.size()]);
                        cursors[i] = mContentResolver.query(
                                Data.CONTENT_URI,
                                projection,
                                selection.toString(),
                                args,
                                sortOrder);
                    }

                    // Merge all group query data
                    photosCursor = new MergeCursor(cursors);
                }
            }
        }

        if (photosCursor != null) {
            if (photosCursor.moveToFirst()) {
                do {
                    // Get the contact ID and the corresponding photo data version
                    final long contactId = photosCursor.getLong(0);
                    final long dataVersion = photosCursor.getLong(1);
                    // A later row for the same contact overwrites an earlier one. All of a
                    // contact's rows fall in one query sorted by Data._ID, so the row with the
                    // highest _ID wins.
                    photoIds.put(contactId, dataVersion);
                } while (photosCursor.moveToNext());
            }
            if (!photosCursor.isClosed()) {
                photosCursor.close();
            }
        }

        return photoIds;
    }

    /**
     * Updates a contact's database starred preference
     *
     * @param setFavourite boolean if is favourite or not
     * @param id           contact id
     * @param lookupKey    contact LookupKey
     * @return true if the update was successful
     */
    public boolean setContactStarred(final boolean setFavourite,
            final long id, final String lookupKey) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsDataSource", "setContactStarred: "
                + "Set starred value to " + setFavourite + "; Lookup key="
                + lookupKey + "; Contact ID=" + id);

        boolean result = false;
        if (TextUtils.isEmpty(lookupKey)) {
            return result;
        }

        // The update targets the contact's current ID resolved from the lookup key. If that ID
        // cannot be resolved, nothing is written and false is returned.
        final long latestId = getLatestContactId(id, lookupKey);
        if (latestId == -1) {
            return result;
        }

        final String selection = Contacts._ID + "=?";
        final String[] selectionargs = new String[] { String.valueOf(latestId) };

        final ContentValues values = new ContentValues();
        // STARRED is stored as 1 or 0.
        values.put(Contacts.STARRED, (setFavourite ? 1 : 0));

        final int query = mContentResolver.update(Contacts.CONTENT_URI,
                values, selection, selectionargs);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsDataSource",
                "setContactStarred: Number of rows updated " + query);
        // Success means at least one row matched the resolved ID.
        result = (query > 0);

        return result;
    }

    /**
     * Updates the database starred preference for all the contacts in the provided list
     *
     * @param contactIds List of contact id and everyone else not in this list should be set to not starred
     * @return True if the update was successful
     */
    public boolean setContactsStarred(final List<Long> contactIds) {
        ReportManagerAPI.debug("AndroidContactsDataSource",
                "setContactsStarred. " + "contactIds=" + contactIds);

        // Build a content provider operation list to be executed
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        StringBuilder selection = new StringBuilder();
        List<String> selectionArgs = new LinkedList<String>();

        // The first operation unstars every starred contact that is not in the list. With an empty
        // list, it unstars every starred contact.
        selection.append(ContactsContract.Contacts.STARRED + "=?");
        selectionArgs.add("1");

        if (!contactIds.isEmpty()) {
            selection.append(" AND " + Contacts._ID + " NOT IN (");
            for (int i = 0; i < contactIds.size(); i++) {
                selection.append("?");
                // The separator goes after every placeholder except the last. For example, three
                // IDs give "?, ?, ?".
                if (i < contactIds.size()-1) {
                    selection.append(", ");
                }
                selectionArgs.add(String.valueOf(contactIds.get(i)));
            }
            selection.append(")");
        }

        String[] selectionArgsArr = selectionArgs.toArray(new String[selectionArgs.size()]);
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI);
        builder.withSelection(selection.toString(), selectionArgsArr);
        builder.withValue(ContactsContract.Contacts.STARRED, 0);
        operationList.add(builder.build());

        // The second operation stars the listed IDs. Its target rows are disjoint from the first
        // operation's, so the order of the two makes no difference to the outcome.
        if (!contactIds.isEmpty()) {
            selection = new StringBuilder();
            selectionArgs= new LinkedList<String>();

            selection.append(ContactsContract.Contacts._ID + " IN (");
            for (int i = 0; i < contactIds.size(); i++) {
                selection.append("?");
                if (i < contactIds.size()-1) {
                    selection.append(", ");
                }
                selectionArgs.add(String.valueOf(contactIds.get(i)));
            }
            selection.append(")");

            selectionArgsArr = selectionArgs.toArray(new String[selectionArgs.size()]);
            builder = ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI);
            builder.withSelection(selection.toString(), selectionArgsArr);
            builder.withValue(ContactsContract.Contacts.STARRED, 1);
            operationList.add(builder.build());
        }

        ContentProviderResult [] results;
        try {
            // Both operations are sent in a single applyBatch call on the contacts authority.
            results = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);

            // An empty or null result array is treated as a failure and returns false. Otherwise
            // one result is expected per queued operation.
            if (results != null && results.length > 0) {
                ReportManagerAPI.debug("AndroidContactsDataSource",
                        "setContactsStarred. Execution completed. results=" + results);
            } else {
                ReportManagerAPI.error("AndroidContactsDataSource",
                        "setContactsStarred. Failed to execute");
                return false;
            }
        } catch (RemoteException remoteException) {
            ReportManagerAPI.error("AndroidContactsDataSource",
                    "setContactsStarred. Failed to execute: " +
                            remoteException.getLocalizedMessage());
            return false;
        } catch (OperationApplicationException operationException) {
            ReportManagerAPI.error("AndroidContactsDataSource",
                    "setContactsStarred. Failed to execute: " +
                            operationException.getLocalizedMessage());
            return false;
        }

        return true;
    }

    /**
     * Updates a contact's custom ringtone
     *
     * @param ringtone the uri format for the ringtone file
     * @param id       contact id
     * @param lookupKey  contact LookupKey
     * @return true if the update was successful
     */
    public boolean setContactCustomRingtone(final Uri ringtone, final long id, final String lookupKey) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsDataSource", "setContactRingtone: "
                + "Set contact ringtone to " + ringtone + "; Lookup key="
                + lookupKey + "; Contact ID=" + id);

        boolean result = false;
        if (TextUtils.isEmpty(lookupKey)) {
            return result;
        }

        final long latestId = getLatestContactId(id, lookupKey);
        if (latestId == -1) {
            return result;
        }

        final String selection = Contacts._ID + "=?";
        final String[] selectionargs = new String[] { String.valueOf(latestId) };

        // A null ringtone puts a null value, so the column is set to NULL instead of being left
        // unchanged.
        String ringtonePath = null;
        if (ringtone != null) {
            ringtonePath = ringtone.toString();
        }

        final ContentValues values = new ContentValues();
        values.put(Contacts.CUSTOM_RINGTONE, ringtonePath);

        final int query = mContentResolver.update(Contacts.CONTENT_URI,
                values, selection, selectionargs);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsDataSource",
                "setContactRingtone: Number of rows updated " + query);
        // Success means at least one row matched the resolved ID.
        result = (query > 0);

        return result;
    }

    /**
     * Deletes an existent contact
     *
     * @param id         Contact ID
     * @param lookupKey  Contact Lookup key to check if the contact still exists
     * @return the number of contacts deleted
     */
    public int deleteContact(final long id, final String lookupKey) {
        final Uri contactUri = getContactUri(id, lookupKey);
        int returnValue = 0;
        // A null URI (lookup exception) deletes nothing and returns 0. Otherwise the row count
        // reported by the resolver is returned.
        if (contactUri != null) {
            returnValue = mContentResolver.delete(contactUri, null, null);
        }
        return returnValue;
    }

    /**
     * Adds a new contact to the address book
     *
     * @param contact the contact with data to be added
     * @return true if the contact was successfully added, otherwise false is returned
     */
    public boolean addContact(final Contact contact, Bitmap avatar) {
        // The create steps queue operations in this order, and nothing is applied until commit().
        final AndroidContactCreationOperationBuilder operationBuilder =
                new AndroidContactCreationOperationBuilder(mContentResolver, contact, avatar);

        // Build operation to create raw contact
        operationBuilder.createRawContact();

        // Build operation to create contact name
        operationBuilder.createName();

        // Build operation to create contact organizations
        operationBuilder.createOrganizations();

        // Build operation to create contact numbers
        operationBuilder.createPhoneNumbers();

        // Build operation to create contact emails
        operationBuilder.createEmails();

        // Build operation to create contact picture
        operationBuilder.createPhoto();

        return operationBuilder.commit();
    }

    /**
     * Updates an existing contact
     *
     * @param contact  The contact to update
     * @param avatar  The new avatar
     * @return true if the data has been updated, otherwise false
     */
    public boolean updateContact(final Contact contact, Bitmap avatar) {
        // The update steps run in this order, and the result of commit() is returned.
        final AndroidContactUpdateOperationBuilder operationBuilder =
                new AndroidContactUpdateOperationBuilder(mContentResolver,
                        contact, avatar, this);

        // Update name if required
        operationBuilder.updateName();

        // Update organizations if required
        operationBuilder.updateOrganizations();

        // Update phone numbers if required
        operationBuilder.updatePhoneNumbers();

        // Update contact emails if required
        operationBuilder.updateEmails();

        // Update contact photo if required
        operationBuilder.updatePhoto();

        return operationBuilder.commit();
    }
}
