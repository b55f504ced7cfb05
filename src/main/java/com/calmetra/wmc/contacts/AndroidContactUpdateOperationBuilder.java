/*
 * Builds a batch of ContentProviderOperation entries that bring an existing Android contact's rows
 * in the ContactsContract Data table in line with a Contact entity and an optional photo. The
 * constructor resolves the contact's URI and current contact id once. Each public update method
 * then reads the rows stored for that id, appends delete, insert or update operations to the
 * inherited mOperations list, and returns this so calls can be chained. Rows added to a contact
 * that has none of that kind go to one raw contact chosen by getDisplayNameRawContactId, whose
 * result is cached and shared by all the update methods. The reads run when an update method is
 * called, so they see the stored rows as they were before any operation in the batch is applied.
 */
package com.calmetra.wmc.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dortatra.wcl.PhoneNumberUtils;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.utils.NameNormalizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contact update operation builder. This class builds the
 * operations for updating a given contact.
 */
public class AndroidContactUpdateOperationBuilder extends AndroidContactCreationOperationBuilder
{

    /**
     * Contact URI resolved from the entity's id and lookup key; it is queried directly for the
     * name raw contact id and for the photo id.
     */
    private Uri mContactUri;
    /**
     * Contact id parsed from mContactUri; every CONTACT_ID selection and query argument in this
     * class uses it rather than mContact.getId().
     */
    private long mLatestContactId;
    /**
     * Cached raw contact that receives the name, the photo and any first rows of a kind; -1 means
     * not found yet. A lookup that fails also yields -1, so the lookup is repeated on each later
     * call until it finds a raw contact.
     */
    private long mDisplayNameRawContactId = -1L;

    public AndroidContactUpdateOperationBuilder(ContentResolver contentResolver,
                                                Contact contact,
                                                Bitmap contactPhoto,
                                                AndroidContactsDataSource contactsSource)
    {
        super(contentResolver, contact, contactPhoto);
        // initialize reads mContact, which is given to the parent constructor, so it has to run
        // after super.
        initialize(contactsSource);
    }

    private void initialize(AndroidContactsDataSource contactsDataSource)
    {
        mContactUri = contactsDataSource.getContactUri(mContact.getId(), mContact.getLookupKey());
        mLatestContactId = contactsDataSource.getIdFromUri(mContactUri);
    }

    /**
     * Updates the full name (first name, last name, display name, etc of an existing contact)
     *
     * @return an instance of the {@link AndroidContactUpdateOperationBuilder} class
     */
    public AndroidContactUpdateOperationBuilder updateName()
    {
        // A negative id means no raw contact was found; in that case no name operations are queued
        // and the stored name is left as it is.
        long rawContactId = getDisplayNameRawContactId();
        if (rawContactId >= 0)
        {
            String where = ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                    ContactsContract.Data.MIMETYPE + "=?";

            // The first argument binds RAW_CONTACT_ID and the second the StructuredName mimetype,
            // so only the name rows of that one raw contact are removed.
            String[] whereArgs = new String[]{String.valueOf(rawContactId),
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
            };

            // Delete and insert target the same raw contact and are queued in this order, so that
            // raw contact ends with a single StructuredName row built from getContactNameValues
            // instead of a new row beside the old ones.
            mOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(where, whereArgs)
                                    .build());

            mOperations.add(ContentProviderOperation
                                    .newInsert(ContactsContract.Data.CONTENT_URI)
                                    .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                    .withValues(getContactNameValues())
                                    .build());
        }

        return this;
    }

    /**
     * Picks the raw contact to write to. It reads the contact's name_raw_contact_id column when
     * AndroidContactsCompatibilityHelper reports that column is available, and otherwise scans the
     * raw contacts; the result is stored in mDisplayNameRawContactId.
     */
    private long getDisplayNameRawContactId()
    {
        if (mDisplayNameRawContactId != -1)
        {
            return mDisplayNameRawContactId;
        }

        if (AndroidContactsCompatibilityHelper.hasNameRawContactId())
        {
            mDisplayNameRawContactId = getDisplayNameRawContactIdWithNameId();
        }
        else
        {
            mDisplayNameRawContactId = getDisplayNameRawContactIdForHoneycomb();
        }
        return mDisplayNameRawContactId;
    }

    /**
     * Reads name_raw_contact_id by its literal column name from the contact row at mContactUri;
     * returns -1 when the cursor is null or no row matches the id.
     */
    private long getDisplayNameRawContactIdWithNameId()
    {
        long id = -1L;
        final Cursor cursor =
                mContentResolver.query(mContactUri, new String[]{"name_raw_contact_id"},
                                       ContactsContract.Contacts._ID + "=?",
                                       new String[]{String.valueOf(mLatestContactId)},
                                       null
                );
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                id = cursor.getLong(0);
            }
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Scans every raw contact of the contact and keeps the best display name, skipping rows whose
     * name is empty. A row replaces the current candidate when there is none yet, when its
     * DISPLAY_NAME_SOURCE is higher, or otherwise when NameNormalizer.compareComplexity ranks its
     * name above the candidate's. Example: rows (5, "Ann", source 20) then (7, "Ann Lee", source
     * 40) leave raw contact 7, because 40 is higher than 20. Returns -1 when no row has a name.
     */
    private long getDisplayNameRawContactIdForHoneycomb()
    {
        DisplayNameCandidate candidate = new DisplayNameCandidate();

        // These indexes follow the order of the projection array in the query below.
        final int rawIdColumn = 0;
        final int displayNameColumn = 1;
        final int displayNameSourceColumn = 2;

        final Cursor cursor =
                mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                                       new String[]{
                                               ContactsContract.RawContacts._ID,
                                               ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY,
                                               ContactsContract.RawContacts.DISPLAY_NAME_SOURCE
                                       },
                                       ContactsContract.RawContacts.CONTACT_ID + "=?",
                                       new String[]{String.valueOf(mLatestContactId)},
                                       null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    long rawId = cursor.getLong(rawIdColumn);
                    String displayName = cursor.getString(displayNameColumn);
                    int displayNameSource = cursor.getInt(displayNameSourceColumn);

                    if (!TextUtils.isEmpty(displayName))
                    {
                        boolean shouldReplace;
                        if (candidate.rawContactId == -1)
                        {
                            shouldReplace = true; //No entry for now
                        }
                        else if (candidate.displayNameSource < displayNameSource)
                        {
                            shouldReplace = true;
                        }
                        else
                        {
                            // Reached when the row's source is equal to or lower than the
                            // candidate's, so only a more complex name can win; a result of zero
                            // keeps the earlier row.
                            int displayNameCompareResult =
                                    NameNormalizer.compareComplexity(displayName, candidate.displayName);
                            shouldReplace = displayNameCompareResult > 0;
                        }

                        // All three fields are copied together, so later rows are compared against
                        // the winning row's source and name.
                        if (shouldReplace)
                        {
                            candidate.rawContactId = rawId;
                            candidate.displayName = displayName;
                            candidate.displayNameSource = displayNameSource;
                        }
                    }
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }

        }
        return candidate.rawContactId;
    }

    /**
     * Mutable holder for the best row found so far; -1 in rawContactId and in displayNameSource
     * marks that nothing has been chosen yet.
     */
    private static class DisplayNameCandidate
    {
        long rawContactId;
        String displayName;
        int displayNameSource;

        public DisplayNameCandidate()
        {
            clear();
        }

        public void clear()
        {
            rawContactId = -1;
            displayName = null;
            displayNameSource = -1;
        }
    }

    /**
     * Updates the organizations of an existing contact
     *
     * @return an instance of the {@link AndroidContactUpdateOperationBuilder} class
     */
    public AndroidContactUpdateOperationBuilder updateOrganizations()
    {
        // First, delete the organizations of the contact that are no longer present
        final String deleteOperationWhere = getDeleteOldOrganizationsSelection();

        // Set the where clause arguments:
        // - Organization contact id
        // - ORGANIZATION mimetype
        // - Organizations to keep
        final String[] deleteOperationWhereParams = getDeleteOldOrganizationsSelectionArgs();

        // The delete is only queued here and runs when the batch is applied, so the map read below
        // still lists rows that this delete will remove.
        mOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(deleteOperationWhere,
                                               deleteOperationWhereParams
                                )
                                .build()
        );
        // Maps each raw contact id to the company values of its organization rows; an empty map
        // means the contact has no organization row at all.
        Map<Long, List<String>> rawContactIds = getOrganizationRawContactsByContactId();
        if (rawContactIds.isEmpty())
        {
            // Contact has no organizations yet
            long rawContactId = getDisplayNameRawContactId();

            // For each organization, add an ORGANIZATION row
            for (String organization : mContact.getOrganizations())
            {
                // With no existing organization rows, every desired organization goes to the
                // single display-name raw contact.
                mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                        .withValues(getOrganizationValues(organization))
                                        .build());
            }
        }
        else
        {
            // For each organization, add an ORGANIZATION row (if not already added)
            for (String organization : mContact.getOrganizations())
            {
                // Each organization is checked against every raw contact that already has
                // organizations and is inserted into each one that lacks it. Example: raw contact
                // 5 holds A, raw contact 7 holds B, and A and B are desired; A is inserted into 7
                // and B into 5.
                for (long rawContactId : rawContactIds.keySet())
                {
                    List<String> organizations = rawContactIds.get(rawContactId);
                    if (!organizations.contains(organization))
                    {
                        mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                                .withValues(getOrganizationValues(organization))
                                                .build());
                    }
                }
            }
        }

        return this;
    }

    /**
     * @return The contact organizations delete operation WHERE clause
     */
    private String getDeleteOldOrganizationsSelection()
    {
        // Builds the selection for deleting organization rows whose DATA1 is not among the desired
        // organizations. With two organizations it reads contact_id=? AND mimetype=? AND data1 NOT
        // IN (?, ?). With none, the NOT IN part is left out, so every organization row of the
        // contact is deleted.
        StringBuilder where = new StringBuilder();
        where.append(ContactsContract.Data.CONTACT_ID)
                .append("=?")
                .append(" AND ")
                .append(ContactsContract.Data.MIMETYPE)
                .append("=?");

        if (mContact.getOrganizationsCount() != 0)
        {
            where.append(" AND ")
                    .append(ContactsContract.Data.DATA1)
                    .append(" NOT IN (");
            for (int i = 0; i < mContact.getOrganizationsCount(); i++)
            {
                if (i > 0)
                {
                    where.append(", ");
                }
                where.append("?");
            }
            where.append(")");
        }
        return where.toString();
    }

    /**
     * @return The contact organizations delete operation WHERE clause arguments
     */
    private String[] getDeleteOldOrganizationsSelectionArgs()
    {
        // Arguments line up with the placeholders of getDeleteOldOrganizationsSelection: contact
        // id, then the organization mimetype, then each desired organization in list order.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(mLatestContactId));
        args.add(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        for (String org : mContact.getOrganizations())
        {
            args.add(org);
        }

        return args.toArray(new String[args.size()]);
    }

    /**
     * @return the raw contact ids and organizations associated with a contact id
     */
    private Map<Long, List<String>> getOrganizationRawContactsByContactId()
    {
        // The selection filters on the ORGANIZATION mimetype, so only organization rows of the
        // contact are read, and COMPANY is read from each of them. A raw contact therefore gets an
        // entry only when it has an organization row.
        final Cursor phones =
                mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                                       new String[]{
                                               ContactsContract.Data.RAW_CONTACT_ID,
                                               ContactsContract.CommonDataKinds.Organization.COMPANY
                                       },
                                       ContactsContract.Data.CONTACT_ID + "=? AND " +
                                               ContactsContract.Data.MIMETYPE + "=?",
                                       new String[]{String.valueOf(mLatestContactId),
                                               ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE},
                                       null);

        // Rows of one raw contact are grouped into one list in cursor order; a null cursor or an
        // empty result gives an empty map.
        final Map<Long, List<String>> rawContactIds = new HashMap<>();

        if (phones != null)
        {
            if (phones.moveToFirst())
            {
                do
                {
                    long rawContactId = phones.getLong(0);
                    String organization = phones.getString(1);

                    if (!rawContactIds.containsKey(rawContactId))
                    {
                        rawContactIds.put(rawContactId, new ArrayList<String>());
                    }

                    rawContactIds.get(rawContactId).add(organization);
                } while (phones.moveToNext());
            }
            if (!phones.isClosed())
            {
                phones.close();
            }
        }
        return rawContactIds;
    }

    /**
     * Updates the contact phone numbers
     *
     * @return an instance of the {@link AndroidContactUpdateOperationBuilder} class
     */
    public AndroidContactUpdateOperationBuilder updatePhoneNumbers()
    {
        // Delete the contact telephones:
        final String deleteOperationWhere = getDeleteOldNumbersSelection();

        // The where clause arguments to delete telephone numbers
        final String[] deleteOperationWhereParams = getDeleteOldNumbersSelectionArgs();

        mOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(deleteOperationWhere, deleteOperationWhereParams)
                                .build());
        // Stored numbers per raw contact, limited to those that PhoneNumberUtils.isValidNumber
        // accepts; an empty map sends all desired numbers to the display-name raw contact.
        Map<Long, List<PhoneNumber>> rawContactIds = getPhoneRawContactsByContactId();
        if (rawContactIds.isEmpty())
        {
            // Contact has no phone numbers yet.
            long rawContactId = getDisplayNameRawContactId();

            // Add a Telephone.CONTENT operation for each telephone number
            for (PhoneNumber phoneNumber : mContact.getNumbers())
            {

                mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                        .withValues(getPhoneNumberValues(phoneNumber))
                                        .build());
            }
        }
        else
        {
            // Add a Telephone.CONTENT operation for each telephone number (if not already added)
            for (PhoneNumber phoneNumber : mContact.getNumbers())
            {
                // Example: with raw contacts 5 and 7, a desired number stored only in 5 gets one
                // insert into 7, while in 5 it goes to the type and label comparison.
                for (long rawContactId : rawContactIds.keySet())
                {
                    List<PhoneNumber> numbers = rawContactIds.get(rawContactId);
                    // contains and indexOf rely on PhoneNumber equality between the stored entries
                    // and the desired number; a number absent from a raw contact's list is
                    // inserted into that raw contact.
                    if (!numbers.contains(phoneNumber))
                    {
                        mOperations.add(ContentProviderOperation.newInsert(
                                                ContactsContract.Data.CONTENT_URI)
                                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                                .withValues(getPhoneNumberValues(phoneNumber))
                                                .build());
                    }
                    else
                    {
                        // Number already exists, check if there were changes
                        // to the number type or custom type
                        int index = numbers.indexOf(phoneNumber);
                        PhoneNumber oldNumber = numbers.get(index);
                        // An update is queued only when the type or the label differs;
                        // TextUtils.equals treats two null labels as equal, so a null label on
                        // both sides causes no update.
                        if (oldNumber.getType() != phoneNumber.getType() ||
                                !TextUtils.equals(oldNumber.getCustomLabel(), phoneNumber.getCustomLabel()))
                        {
                            StringBuilder where = new StringBuilder();
                            where.append(ContactsContract.Data.CONTACT_ID).append("=?")
                                    .append(" AND ").append(
                                    ContactsContract.Data.MIMETYPE).append("=?")
                                    .append(" AND ").append(ContactsContract.Data.DATA1).append(
                                    "=?");

                            // The selection matches on contact id, phone mimetype and the number
                            // value, so it rewrites every phone row of the contact holding that
                            // value; DATA1 is set to the value it already matches, while DATA2 and
                            // DATA3 take the new type and label.
                            String[] whereParams = new String[]{String.valueOf(mLatestContactId),
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                    phoneNumber.getValue()
                            };


                            mOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                                    .withSelection(where.toString(), whereParams)
                                                    .withValue(ContactsContract.Data.DATA1,
                                                               phoneNumber.getValue()
                                                    )
                                                    .withValue(ContactsContract.Data.DATA2,
                                                               phoneNumber.getType()
                                                    )
                                                    .withValue(ContactsContract.Data.DATA3,
                                                               phoneNumber.getCustomLabel()
                                                    )
                                                    .build());
                        }
                    }
                }
            }
        }
        return this;
    }

    /**
     * @return The contact phone numbers delete operation WHERE clause
     */
    private String getDeleteOldNumbersSelection()
    {
        // Same shape as the organization delete selection, with one placeholder per desired
        // number; with no numbers, every phone row of the contact is deleted.
        StringBuilder where = new StringBuilder();
        where.append(ContactsContract.Data.CONTACT_ID)
                .append("=?")
                .append(" AND ")
                .append(ContactsContract.Data.MIMETYPE)
                .append("=?");

        if (mContact.getNumbersCount() != 0)
        {
            where.append(" AND ")
                    .append(ContactsContract.Data.DATA1)
                    .append(" NOT IN (");
            for (int i = 0; i < mContact.getNumbersCount(); i++)
            {
                if (i > 0)
                {
                    where.append(", ");
                }
                where.append("?");
            }
            where.append(")");
        }
        return where.toString();
    }

    /**
     * @return The contact phone number delete operation WHERE clause arguments
     */
    private String[] getDeleteOldNumbersSelectionArgs()
    {
        // Contact id, the phone mimetype, then each desired number value, in the order of the
        // placeholders built by getDeleteOldNumbersSelection.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(mLatestContactId));
        args.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        for (PhoneNumber number : mContact.getNumbers())
        {
            args.add(number.getValue());
        }

        return args.toArray(new String[args.size()]);
    }

    /**
     * @return The raw contact ids and phone numbers associated with a contact id
     */
    private Map<Long, List<PhoneNumber>> getPhoneRawContactsByContactId()
    {
        // Reads number, type and label from the Phone view, which holds only phone rows, so no
        // MIMETYPE filter is needed in the selection.
        final Cursor phones =
                mContentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                       new String[]{
                                               ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                               ContactsContract.CommonDataKinds.Phone.NUMBER,
                                               ContactsContract.CommonDataKinds.Phone.TYPE,
                                               ContactsContract.CommonDataKinds.Phone.LABEL
                                       },
                                       ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                       new String[]{String.valueOf(mLatestContactId)},
                                       null);

        final Map<Long, List<PhoneNumber>> rawContactIds = new HashMap<>();

        if (phones != null)
        {
            if (phones.moveToFirst())
            {
                do
                {
                    long rawContactId = phones.getLong(0);
                    String number = phones.getString(1);
                    int type = phones.getInt(2);
                    String label = phones.getString(3);

                    // A raw contact whose stored numbers all fail this check gets no entry in the
                    // map.
                    if (PhoneNumberUtils.isValidNumber(number))
                    {
                        if (!rawContactIds.containsKey(rawContactId))
                        {
                            rawContactIds.put(rawContactId, new ArrayList<PhoneNumber>());
                        }

                        rawContactIds.get(rawContactId).add(new PhoneNumber(number, type, label));
                    }
                } while (phones.moveToNext());
            }
            if (!phones.isClosed())
            {
                phones.close();
            }
        }
        return rawContactIds;
    }

    /**
     * Updates the contact email addresses
     *
     * @return an instance of the {@link AndroidContactUpdateOperationBuilder} class
     */
    public AndroidContactUpdateOperationBuilder updateEmails()
    {
        // Delete the contact emails:
        final String deleteOperationWhere = getDeleteOldEmailsSelection();

        // The where clause arguments to delete email addresses
        final String[] deleteOperationWhereParams = getDeleteOldEmailsSelectionArgs();

        mOperations.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(deleteOperationWhere, deleteOperationWhereParams)
                                .build());
        // Unlike the phone map, every stored address is kept here, with no validity filter.
        Map<Long, List<Email>> rawContactIds = getEmailRawContactsByContactId();
        if (rawContactIds.isEmpty())
        {
            // Contact has no email addresses
            long rawContactId = getDisplayNameRawContactId();

            // Add a Email.CONTENT operation for each email address
            for (Email email : mContact.getEmails())
            {

                mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                        .withValues(getEmailValues(email))
                                        .build());
            }
        }
        else
        {
            // Add a Email.CONTENT operation for each email address (if not already added)
            for (Email email : mContact.getEmails())
            {
                for (long rawContactId : rawContactIds.keySet())
                {
                    List<Email> numbers = rawContactIds.get(rawContactId);
                    // contains and indexOf rely on Email equality; an address absent from a raw
                    // contact's list is inserted into that raw contact.
                    if (!numbers.contains(email))
                    {
                        mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                                .withValues(getEmailValues(email))
                                                .build());
                    }
                    else
                    {
                        // Email already exists, check if there were changes
                        // to the email type or custom type
                        int index = numbers.indexOf(email);
                        Email oldNumber = numbers.get(index);
                        if (oldNumber.getType() != email.getType() ||
                                !TextUtils.equals(oldNumber.getCustomLabel(), email.getCustomLabel()))
                        {
                            StringBuilder where = new StringBuilder();
                            where.append(ContactsContract.Data.CONTACT_ID).append("=?")
                                    .append(" AND ").append(
                                    ContactsContract.Data.MIMETYPE).append("=?")
                                    .append(" AND ").append(ContactsContract.Data.DATA1).append(
                                    "=?");

                            // As with phone numbers, the update matches on contact id, the email
                            // mimetype and the address itself, and sets the type and label on
                            // every matching email row of the contact.
                            String[] whereParams = new String[]{String.valueOf(mLatestContactId),
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                    email.getValue()
                            };

                            mOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                                    .withSelection(where.toString(), whereParams)
                                                    .withValue(ContactsContract.Data.DATA1,
                                                               email.getValue()
                                                    )
                                                    .withValue(ContactsContract.Data.DATA2,
                                                               email.getType()
                                                    )
                                                    .withValue(ContactsContract.Data.DATA3,
                                                               email.getCustomLabel()
                                                    )
                                                    .build());
                        }
                    }
                }
            }
        }
        return this;
    }

    /**
     * @return The contact email addresses delete operation WHERE clause
     */
    private String getDeleteOldEmailsSelection()
    {
        // Delete selection for email rows whose address is not among the desired ones; with no
        // emails, the NOT IN part is dropped and all email rows of the contact are deleted.
        StringBuilder where = new StringBuilder();
        where.append(ContactsContract.Data.CONTACT_ID)
                .append("=?")
                .append(" AND ")
                .append(ContactsContract.Data.MIMETYPE)
                .append("=?");


        if (mContact.getEmailsCount() != 0)
        {
            where.append(" AND ")
                    .append(ContactsContract.Data.DATA1)
                    .append(" NOT IN (");
            for (int i = 0; i < mContact.getEmailsCount(); i++)
            {
                if (i > 0)
                {
                    where.append(", ");
                }
                where.append("?");
            }
            where.append(")");
        }

        return where.toString();
    }

    /**
     * @return The contact email addresses delete operation WHERE clause arguments
     */
    private String[] getDeleteOldEmailsSelectionArgs()
    {
        // Arguments in placeholder order: contact id, the email mimetype, then each desired
        // address.
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(mLatestContactId));
        args.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        for (Email email : mContact.getEmails())
        {
            args.add(email.getValue());
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * @return The raw contact ids and emails associated with a contact id
     */
    private Map<Long, List<Email>> getEmailRawContactsByContactId()
    {
        // Email view query grouped by raw contact; the cursor is named phones but holds email
        // rows.
        final Cursor phones =
                mContentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                       new String[]{
                                               ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                               ContactsContract.CommonDataKinds.Email.ADDRESS,
                                               ContactsContract.CommonDataKinds.Email.TYPE,
                                               ContactsContract.CommonDataKinds.Email.LABEL
                                       },
                                       ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                                       new String[]{String.valueOf(mLatestContactId)},
                                       null);

        final Map<Long, List<Email>> rawContactIds = new HashMap<>();

        if (phones != null)
        {
            if (phones.moveToFirst())
            {
                do
                {
                    long rawContactId = phones.getLong(0);
                    String email = phones.getString(1);
                    int type = phones.getInt(2);
                    String label = phones.getString(3);

                    if (!rawContactIds.containsKey(rawContactId))
                    {
                        rawContactIds.put(rawContactId, new ArrayList<Email>());
                    }

                    rawContactIds.get(rawContactId).add(new Email(email, type, label));

                } while (phones.moveToNext());
            }
            if (!phones.isClosed())
            {
                phones.close();
            }
        }
        return rawContactIds;
    }

    /**
     * Updates the contact photo
     *
     * @return an instance of the {@link AndroidContactUpdateOperationBuilder} class
     */
    public AndroidContactUpdateOperationBuilder updatePhoto()
    {
        // A null photo removes every photo row of the contact and inserts nothing.
        if (mContactPhoto == null)
        {
            // Delete the existing contact photo
            mOperations.add(
                    ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                            .withSelection(ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data
                                                   .CONTACT_ID + "=?",
                                           new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                                                   String.valueOf(mLatestContactId)
                                           }
                            )
                            .build()
            );
        }
        else
        {
            // Contact has a photo
            long photoDataId = getPhotoDataId();

            // A PHOTO_ID of 0 or below, including the -1 default from getPhotoDataId, takes the
            // delete-and-insert path instead of an in-place update.
            if (photoDataId > 0)
            {
                // Update the existing photo
                mOperations.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                        .withSelection(ContactsContract.Data._ID + "=?",
                                                       new String[]{String.valueOf(photoDataId)}
                                        )
                                        .withValues(getPhotoValues())
                                        .build());
            }
            else
            {
                // Delete the existing contact photo
                mOperations.add(
                        ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data
                                                       .CONTACT_ID + "=?",
                                               new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
                                                       String.valueOf(mLatestContactId)
                                               }
                                )
                                .build()
                );

                // Insert the new photo
                long rawContactId = getDisplayNameRawContactId();

                // The new photo row goes to the display-name raw contact; setting RAW_CONTACT_ID
                // after withValues makes it win over any value with the same key in
                // getPhotoValues.
                mOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValues(getPhotoValues())
                                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                                        .build());
            }
        }

        return this;
    }

    /**
     * @return The id of row saved in the Data table of the photo
     */
    private long getPhotoDataId()
    {
        // Reads the contact's PHOTO_ID, which refers to the row's _ID in the Data table; the
        // result stays -1 when the cursor is null or has no row.
        long photoDataId = -1;

        final Cursor cursor = mContentResolver.query(
                mContactUri,
                new String[]{ContactsContract.Contacts.PHOTO_ID},
                null, null, null
        );

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                photoDataId = cursor.getLong(0);
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return photoDataId;
    }
}
