package com.calmetra.wmc.contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.CapabilityServiceMimetype;
import com.calmetra.wmc.contacts.AndroidContactsDataSource;
import com.calmetra.wmc.contacts.sync.entities.AggregationExceptionList;
import com.calmetra.wmc.contacts.sync.entities.DatabaseDump;
import com.calmetra.wmc.contacts.sync.entities.RawContact;
import com.calmetra.wmc.contacts.sync.entities.RawContactList;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides access to the Android contacts database, using the {@link android.content.ContentResolver} to perform all the required operations.
 * It provides methods to manage entries from the contacts database (SELECT, DELETE, ...).
 */
public class AndroidContactsSyncDataSource extends AndroidContactsDataSource
{
    /**
     * TAG
     */
    private static final String TAG = "AndroidContactsSyncDataSource";

    public AndroidContactsSyncDataSource()
    {
        super();
    }

    /**
     * Create missing raw-contact entries in the contacts DB for all contacts searched.
     * 
     * @param minContactId the minimum contact ID
     * @param maxContactId the maximum contact ID
     */
    public void createMissingRawContacts(long minContactId, long maxContactId)
    {
        ReportManagerAPI.debug(TAG, "createMissingRawContacts. minContactId=" + minContactId + "; maxContactId=" + maxContactId);

        // 1. Get the missing raw-contacts (phone raw-contacts) that do not have a corresponding joyn raw-contact aggregated
        final RawContactList missingRawContacts = getMissingRcsRawContacts(minContactId, maxContactId);

        final long initCreation = System.currentTimeMillis();

        // 2. Create missing joyn raw-contacts
        for (int i = 0; i < missingRawContacts.size(); i++)
        {
            final long phoneRawContactId = missingRawContacts.keyAt(i);
            final RawContact rawContact = missingRawContacts.get(phoneRawContactId);

            // The stored ID is the existing joyn raw-contact, or -1 when it still has to be
            // created.
            long rcsRawContactId = rawContact.getId();

            // 2.1. Create a new joyn raw-contact (if not exists) and its corresponding aggregation
            if (!rawContact.exists())
            {
                // createRcsRawContact returns -1 on any failure. The check below then skips the
                // data rows, so a failed creation only loses this phone raw-contact's entries.
                rcsRawContactId = createRcsRawContact(phoneRawContactId);
            }

            // 2.2. Create raw-contact data entries
            if (rawContact.exists() || rcsRawContactId != -1)
            {
                // Every queued number of the phone raw-contact is written at once, with one row
                // per number, state and available mimetype.
                createMissingDataEntries(rcsRawContactId, rawContact.getNumbersAsArray());
            }
        }

        final long timeSpent = System.currentTimeMillis() - initCreation;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "createMissingRawContacts: " + missingRawContacts.size() + " missing raw-contacts created in " + timeSpent + " ms");
    }

    /**
     * Gets all missing RCS raw-contact IDs.
     * 
     * @param minContactId the minimum contact ID
     * @param maxContactId the maximum contact ID
     * @return a list with all missing RCS raw-contact IDs
     */
    private RawContactList getMissingRcsRawContacts(long minContactId, long maxContactId)
    {
        final long initSearch = System.currentTimeMillis();

        final RawContactList joynRawContacts = new RawContactList();
        final RawContactList phoneRawContacts = new RawContactList();
        final AggregationExceptionList aggregationExceptions = new AggregationExceptionList();
        final Map<Long, Long> phoneContactIds = new HashMap<Long, Long>();

        // 1. Get all useful native raw-contacts from the phone
        getPhoneRawContacts(minContactId, maxContactId, phoneRawContacts, phoneContactIds);

        // 2. Load all existing joyn raw-contacts (raw-contacts that have number(s) for at least one service)
        loadJoynRawContacts(joynRawContacts);

        // 3. Load all aggregation exceptions (native raw-contacts vs. WMC raw-contacts)
        loadAggregationExceptions(aggregationExceptions);

        // 4. Create a list with all missing joyn raw-contacts
        final Set<Long> rawContactsProcessed = new HashSet<Long>();

        final RawContactList missingRawContacts = new RawContactList();

        for (int i = 0; i < phoneRawContacts.size(); i++)
        {
            long phoneRawContactId = phoneRawContacts.keyAt(i);
            final RawContact phoneRawContact = phoneRawContacts.get(phoneRawContactId);

            if (phoneContactIds.containsKey(phoneRawContactId))
            {
                long contactId = phoneContactIds.get(phoneRawContactId);

                // 4.0. Check if the contact has more than one raw-contact
                if (Collections.frequency(phoneContactIds.values(), contactId) > 1)
                {
                    phoneRawContactId = Utils.getFirstKeyByValue(phoneContactIds, contactId, -1L);

                    if (!phoneRawContacts.containsKey(phoneRawContactId) || rawContactsProcessed.contains(phoneRawContactId))
                    {
                        continue;
                    }

                    rawContactsProcessed.add(phoneRawContactId);
                }

                // 4.1. Get all WMC contacts that are above the phone contact (there may be more than one WMC contact above
                // the phone contact)
                List<Long> joynRawContactIds = aggregationExceptions.get(phoneRawContactId);

                final Set<String> phoneNumbers = phoneRawContact.getNumbers();
                for (String number : phoneNumbers)
                {
                    // 4.2. Check if there is a WMC contact aggregated to the Android native raw-contact
                    if (joynRawContactIds.isEmpty())
                    {
                        // Agg-exception does not exist
                        ReportManagerAPI.trace(TAG,
                                "getMissingRcsRawContacts. Agg-exception does not exist. phoneRawContactId=" + phoneRawContactId);
                        // A joyn ID of -1 tells createMissingRawContacts that the joyn raw-contact
                        // must be created before its data rows.
                        missingRawContacts.add(phoneRawContactId, -1L, number);
                    }
                    else
                    {
                        // 4.3. Get correspondent joyn raw-contact (agg-exception is 1 to 1 or 1 to many).
                        // Since the if(joynRawContactIds.isEmpty()) above deals with agg-exception not existing, then the only
                        // remaining possibility is that agg-exception exists (just go through the joyn raw-contact IDs list,
                        // and get the one that exists in our list of joyn raw-contacts (test against existence does not have to
                        // be on the DB))
                        long joynRawContactId = -1;
                        // Several joyn raw-contacts may be kept together with one phone
                        // raw-contact; only the first one present in joynRawContacts is used.
                        for (Long tmpJoynRawContactId : joynRawContactIds)
                        {
                            if (joynRawContacts.containsKey(tmpJoynRawContactId))
                            {
                                joynRawContactId = tmpJoynRawContactId;
                                break;
                            }
                        }

                        // 4.4. The agg-exception exists, but none of the aggregated raw-contacts is a joyn raw-contact
                        if (joynRawContactId == -1)
                        {
                            ReportManagerAPI.trace(TAG,
                                    "getMissingRcsRawContacts. Agg-exception exists. joyn raw-contact does not exist. phoneRawContactId="
                                            + phoneRawContactId
                                            + "; rcsRawContactId="
                                            + joynRawContactId);
                            joynRawContactId = -1;
                            missingRawContacts.add(phoneRawContactId, joynRawContactId, number);
                        }
                        else
                        {
                            // 4.5. Add number if joyn contact already exists but does not contain this number
                            final RawContact joynRawContact = joynRawContacts.get(joynRawContactId);
                            // The joyn raw-contact exists, so only numbers it lacks are queued,
                            // under its real ID, and data rows are then added to the existing
                            // raw-contact.
                            if (!joynRawContact.hasNumber(number))
                            {
                                ReportManagerAPI.trace(TAG,
                                        "getMissingRcsRawContacts. Agg-exception and joyn raw-contact exist. Phone number does not exist. phoneRawContactId="
                                                + phoneRawContactId
                                                + "; rcsRawContactId="
                                                + joynRawContactId
                                                + "; number="
                                                + number);
                                missingRawContacts.add(phoneRawContactId, joynRawContactId, number);
                            }
                        }
                    }
                }
            }
        }

        ReportManagerAPI.debug(TAG,
                "getMissingRcsRawContacts. missingRawContacts="
                        + missingRawContacts
                        + "; time spent="
                        + (System.currentTimeMillis() - initSearch));

        return missingRawContacts;
    }

    /**
     * Gets all useful native phone NON joyn raw-contacts, and all contacts IDs.
     * 
     * @param minContactId the minimum contact ID
     * @param maxContactId the maximum contact ID
     * @param phoneRawContacts the array with all useful native phone raw-contacts (raw-contact ID versus the phone number)
     * @param phoneContactIds the array that associated the contact IDs to each raw-contact ID
     */
    private void getPhoneRawContacts(long minContactId,
            long maxContactId,
            RawContactList phoneRawContacts,
            Map<Long, Long> phoneContactIds)
    {
        ReportManagerAPI.debug(TAG, "getPhoneRawContacts. firstContactId=" + minContactId + "; lastContactId=" + maxContactId);

        final long initLoading = System.currentTimeMillis();

        phoneRawContacts.clear();
        phoneContactIds.clear();

        // 1. Get all valid entries from the raw-contacts table (based on filters)
        final StringBuilder selection = new StringBuilder();
        final List<String> selectionArgs = new ArrayList<String>();

        selection.append(RawContacts.CONTACT_ID).append(">=? ");
        selectionArgs.add(String.valueOf(minContactId));

        selection.append("AND ").append(RawContacts.CONTACT_ID).append("<=? ");
        selectionArgs.add(String.valueOf(maxContactId));

        // Must include only NON deleted contacts
        selection.append("AND ").append(RawContacts.DELETED).append("=? ");
        selectionArgs.add("0");

        // Exclude contacts from certain account types
        selection.append("AND (").append(RawContacts.ACCOUNT_TYPE).append(" IS NULL OR ");
        // With the IS NULL test on the line above, this keeps raw-contacts that have no account.
        // In SQL a NULL account type never satisfies "!= ?", so without that branch every local
        // raw-contact would be dropped. With two SIM_ACCOUNT_TYPES this selection takes six
        // arguments: min, max, "0", the joyn account type and the two SIM types.
        selection.append("(").append(RawContacts.ACCOUNT_TYPE).append("!=?");
        selectionArgs.add("it.fastweb.tryllo");

        for (String accountType : SIM_ACCOUNT_TYPES)
        {
            selection.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append("!=?");
            selectionArgs.add(accountType);
        }

        selection.append("))");

        final Cursor cursor1 = mContentResolver.query(RawContacts.CONTENT_URI,
                new String[]
                { RawContacts._ID },
                selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null);

        final Set<Long> rawContactIDsFound = new HashSet<Long>();
        if (cursor1 != null)
        {
            if (cursor1.moveToFirst())
            {
                do
                {
                    final long rawContactID = cursor1.getLong(0);
                    rawContactIDsFound.add(rawContactID);
                }
                while (cursor1.moveToNext());
            }

            if (!cursor1.isClosed())
            {
                cursor1.close();
            }
        }

        // 2. Store phone numbers (contacts details) with its correspondent raw-contact ID
        if (!rawContactIDsFound.isEmpty())
        {
            final Cursor cursor2 = mContentResolver.query(Phone.CONTENT_URI,
                    new String[]
                    { Phone.RAW_CONTACT_ID, Phone.NUMBER, Phone.CONTACT_ID },
                    null,
                    null,
                    Phone.RAW_CONTACT_ID + " ASC");

            if (cursor2 != null)
            {
                if (cursor2.moveToFirst())
                {
                    do
                    {
                        final long rawContactId = cursor2.getLong(0);

                        // The phone query has no selection, so every Phone row is read and the
                        // contact-ID range, deleted and account filters from the first query are
                        // applied here through the ID set.
                        if (!rawContactIDsFound.contains(rawContactId))
                        {
                            continue;
                        }

                        String phoneNumber = cursor2.getString(1);
                        final long contactId = cursor2.getLong(2);

                        // Numbers that fail validation are dropped. A raw-contact whose numbers
                        // are all invalid is absent from both outputs. Kept numbers are converted
                        // to international form, the same form later written into joyn data rows
                        // and compared against them.
                        if (PhoneNumberUtils.isValidNumber(phoneNumber))
                        {
                            phoneNumber = PhoneNumberUtils.toInternationalFormat(phoneNumber);
                            phoneRawContacts.add(rawContactId, phoneNumber);
                            // phoneContactIds gets a key exactly when phoneRawContacts does, so
                            // the two outputs have the same raw-contact keys.
                            phoneContactIds.put(rawContactId, contactId);
                        }
                    }
                    while (cursor2.moveToNext());
                }

                if (!cursor2.isClosed())
                {
                    cursor2.close();
                }
            }

            ReportManagerAPI.debug(TAG,
                    "getPhoneRawContacts. "
                            + phoneRawContacts.size()
                            + " raw-contacts loaded in "
                            + (System.currentTimeMillis() - initLoading)
                            + " ms");
        }
    }

    /**
     * Creates missing data entries in the contacts DB.
     * 
     * @param rawContactId the raw-contact ID
     * @param phoneNumbers the contact's phone numbers
     * @return a list with all inserted data IDs
     */
    private List<Long> createMissingDataEntries(long rawContactId, String... phoneNumbers)
    {
        // 1. Build the ContentValues array with all data entries to be added
        final List<Map<String, String>> contentValues = new ArrayList<Map<String, String>>();
        final List<String> mimetypes = new ArrayList<String>();

        for (String number : phoneNumbers)
        {
            // Rows are created for both states (true first, then false) of every service. Example:
            // 2 numbers and 3 services with an available mimetype for both states give 2 x 2 x 3 =
            // 12 rows.
            for (boolean status : new boolean[]
            { true, false })
            {
                for (CapabilityService service : CapabilityService.values())
                {
                    final CapabilityServiceMimetype mimetypeInfo = service.getMimetypeInfo(status);
                    if (mimetypeInfo == null || !mimetypeInfo.isAvailable())
                    {
                        continue;
                    }

                    // mimetypes and contentValues are appended together so index i of each
                    // describes the same row.
                    mimetypes.add(mimetypeInfo.getMimetype());
                    contentValues.add(ContactUtils.getDataValues(number,
                            service.getSummaryText(status, number),
                            service.getDetailsText(status, number)));
                }
            }
        }

        // 2. Create the data entries
        return createDataEntries(rawContactId, mimetypes, contentValues);
    }

    /**
     * Deletes all RCS raw-contacts from the contacts DB (complies with the Joyn filters).
     * 
     * @return Returns true if at least one RCS raw-contact was deleted
     */
    public boolean deleteAllRcsRawContacts()
    {
        final long initDeletion = System.currentTimeMillis();

        // 1. Delete all raw-contacts based on filers
        final int rowsDeleted = mContentResolver.delete(RawContacts.CONTENT_URI,
                new StringBuilder().append(RawContacts.ACCOUNT_TYPE)
                        .append("=? AND ")
                        .append(RawContacts.DELETED)
                        .append("=?")
                        .toString(),
                new String[]
                { "it.fastweb.tryllo", "0" });

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "deleteAllRcsRawContacts: " + rowsDeleted + " raw-contacts deleted in " + (System.currentTimeMillis() - initDeletion)
                        + " ms");

        return rowsDeleted > 0;
    }

    /**
     * Delete all disaggregated joyn raw-contacts.
     */
    public void deleteDisaggregatedRawContacts()
    {
        ReportManagerAPI.debug(TAG, "deleteDisaggregatedRawContacts");

        final RawContactList disaggregatedIds = getDisaggregatedRcsRawContacts();

        if (disaggregatedIds == null || disaggregatedIds.isEmpty())
        {
            return;
        }

        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (int i = 0; i < disaggregatedIds.size(); i++)
        {
            Builder builder;

            final RawContact rawContact = disaggregatedIds.valueAt(i);

            // A raw-contact queued without numbers is removed whole; one queued with numbers loses
            // only its Data rows for those numbers.
            if (!rawContact.hasNumbers())
            {
                builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);

                builder.withSelection(RawContacts._ID + "=?", new String[] { String.valueOf(rawContact.getId()) });

                ops.add(builder.build());
            }
            else
            {
                for (String rcsNumber : rawContact.getNumbers())
                {
                    builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);

                    // Phone.NUMBER is the DATA1 column, so this removes rows of any mimetype on
                    // this raw-contact whose DATA1 equals the number.
                    builder.withSelection(ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + Phone.NUMBER + "=?",
                            new String[]
                            { String.valueOf(rawContact.getId()), rcsNumber });

                    ops.add(builder.build());
                }
            }
        }

        final int rowsDeleted = applyDeleteOperations(ops);

        // -1 means the batch threw; otherwise the count is the number of operations applied.
        if (rowsDeleted != -1)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG,
                    "deleteDisaggregatedRawContacts: " + rowsDeleted + " disaggregated raw-contacts were deleted");
        }
    }

    /**
     * Gets all RawContact IDs that are not aggregated to the corresponding native raw-contact
     * 
     * @return The ID of all RawContact IDs that are not aggregated to the corresponding native raw-contact
     */
    private RawContactList getDisaggregatedRcsRawContacts()
    {
        ReportManagerAPI.debug(TAG, "getDisaggregatedRcsRawContacts");

        final DatabaseDump contactData = getContactData();

        final long initSearch = System.currentTimeMillis();

        final RawContactList disaggregatedRawContacts = new RawContactList();

        for (int i = 0; i < contactData.rcsRawContacts.size(); i++)
        {
            final long rcsRawContactId = contactData.rcsRawContacts.keyAt(i);

            // The three checks below each remove the whole joyn raw-contact: no aggregation
            // exception, no linked raw-contact among the loaded phone raw-contacts (deleted, SIM,
            // other account or no valid number), and a linked raw-contact missing from the
            // contact-ID map.
            final List<Long> phoneRawContactIds = contactData.aggExceptions.get(rcsRawContactId);
            if (phoneRawContactIds.isEmpty())
            {
                ReportManagerAPI.trace(TAG,
                        "getDisaggregatedRcsRawContacts. Agregation exception does not exist. rcsRawContactId=" + rcsRawContactId);
                disaggregatedRawContacts.add(rcsRawContactId);
                continue;
            }

            // Try to obtain a phone raw-contact (native) for the corresponding joyn raw-contact
            long phoneRawContactId = -1;
            for (Long id : phoneRawContactIds)
            {
                if (contactData.phoneRawContacts.containsKey(id))
                {
                    phoneRawContactId = id;
                    break;
                }
            }

            if (phoneRawContactId == -1)
            {
                ReportManagerAPI.trace(TAG,
                        "getDisaggregatedRcsRawContacts. Agg-exception exists. Phone raw-contact does not exist. rcsRawContactId="
                                + rcsRawContactId);
                disaggregatedRawContacts.add(rcsRawContactId);
                continue;
            }

            if (!contactData.phoneContactIds.containsKey(phoneRawContactId))
            {
                ReportManagerAPI.trace(TAG,
                        "getDisaggregatedRcsRawContacts. Inconsistent state found: Phone raw-contact ID must be available on the contact IDs table. rcsRawContactId="
                                + rcsRawContactId);
                disaggregatedRawContacts.add(rcsRawContactId);
                continue;
            }

            // Obtain the native phone raw-contact
            final RawContact phoneRawContact = contactData.phoneRawContacts.get(phoneRawContactId);
            // Get contactID
            final long contactID = (contactData.phoneContactIds.containsKey(phoneRawContactId)) ? contactData.phoneContactIds
                    .get(phoneRawContactId) : -1;
            // Get phoneRawContacts by contactID
            final Set<Long> associatedPhoneRawContacts = Utils.getKeysByValue(contactData.phoneContactIds, contactID);

            // Collect the numbers to check against the native phone raw-contact
            final Set<String> rcsNumbers = contactData.rcsRawContacts.getNumbers(rcsRawContactId);

            for (Long aplRawContact : associatedPhoneRawContacts)
            {
                rcsNumbers.addAll(contactData.rcsRawContacts.getNumbers(aplRawContact));
            }

            // Find the disaggregated corresponding numbers
            final Set<String> disaggregatedNumbers = new HashSet<String>();

            // A number counts as disaggregated when the native raw-contact no longer holds it.
            for (String rcsNumber : rcsNumbers)
            {
                if (!phoneRawContact.hasNumber(rcsNumber))
                {
                    disaggregatedNumbers.add(rcsNumber);
                }
            }

            if (!disaggregatedNumbers.isEmpty())
            {
                // Equal sizes mean no collected number survives on the phone raw-contact, so the
                // whole joyn raw-contact is removed. Otherwise only the missing numbers are
                // removed. Example: collected {A, B, C} and the phone raw-contact holds {A}, so B
                // and C are removed one by one. If it held none of them, the raw-contact itself
                // goes.
                if (disaggregatedNumbers.size() == rcsNumbers.size())
                {
                    ReportManagerAPI.trace(TAG,
                            "getDisaggregatedRcsRawContacts. There are no phone number remaining. Well delete the whole joyn raw-contact. rcsRawContactId="
                                    + rcsRawContactId);
                    disaggregatedRawContacts.add(rcsRawContactId);
                }
                else
                {
                    for (String disaggNumber : disaggregatedNumbers)
                    {
                        ReportManagerAPI.trace(TAG,
                                "getDisaggregatedRcsRawContacts. Delete some numbers. rcsRawContactId="
                                        + rcsRawContactId
                                        + "; rcsNumber="
                                        + disaggNumber);
                        disaggregatedRawContacts.add(rcsRawContactId, disaggNumber);
                    }
                }
            }
        }

        ReportManagerAPI.debug(TAG,
                "getDisaggregatedRcsRawContacts. disaggregatedRawContacts="
                        + disaggregatedRawContacts
                        + " time spent="
                        + (System.currentTimeMillis() - initSearch));

        return disaggregatedRawContacts;
    }

    /**
     * Load all useful contact data (joyn raw-contacts, contact IDs, contacts numbers, and agg-exceptions).
     * 
     * @return DatabaseDump object which represents a database dump at a given instant
     */
    private DatabaseDump getContactData()
    {
        final long initLoading = System.currentTimeMillis();

        // The three loads are separate queries, so the dump can drift if the contacts DB changes
        // while it is being read.
        final DatabaseDump contactData = new DatabaseDump();

        loadJoynRawContacts(contactData.rcsRawContacts);
        loadPhoneRawContacts(contactData.phoneRawContacts, contactData.phoneContactIds);
        loadAggregationExceptions(contactData.aggExceptions);

        final long timeSpent = System.currentTimeMillis() - initLoading;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "getContactData. Time spent: " + timeSpent + " ms");

        return contactData;
    }

    /**
     * Load all type 1 agg-exceptions (native raw-contacts versus WMC raw-contacts) and populate the corresponding list.
     * 
     * @param list the Map that will be populated with all type 1 agg-exceptions
     */
    private void loadAggregationExceptions(AggregationExceptionList list)
    {
        // Only keep-together exceptions are loaded. ID1 is taken as the phone side and ID2 as the
        // joyn side, the order createAggregation writes.
        list.clear();

        final Cursor cursor = mContentResolver.query(AggregationExceptions.CONTENT_URI,
                new String[]
                { AggregationExceptions.RAW_CONTACT_ID1, AggregationExceptions.RAW_CONTACT_ID2 },
                AggregationExceptions.TYPE + "=?",
                new String[]
                { String.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER) },
                null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    final long phoneRawContactId = cursor.getLong(0);
                    final long joynRawContactId = cursor.getLong(1);

                    list.put(phoneRawContactId, joynRawContactId);
                }
                while (cursor.moveToNext());
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Load all useful native phone NON joyn raw-contacts, and all contacts IDs.
     * 
     * @param phoneContacts the array with all useful native phone raw-contacts (raw-contact ID versus phone number)
     * @param contactIds the array with all useful native phone contact IDs (raw-contact ID versus contact ID)
     */
    private void loadPhoneRawContacts(RawContactList phoneContacts, Map<Long, Long> contactIds)
    {
        phoneContacts.clear();
        contactIds.clear();

        // 1. Get all valid entries from the raw-contacts table (based on filters)
        final StringBuilder selection = new StringBuilder();
        final List<String> selectionArgs = new ArrayList<String>();

        // Unlike getPhoneRawContacts there is no contact-ID range here, so every non-deleted
        // raw-contact outside the excluded accounts is loaded. The selection takes 2 +
        // SIM_ACCOUNT_TYPES.length arguments.
        selection.append(RawContacts.DELETED).append("=? ");
        selectionArgs.add("0");

        // Exclude contacts from certain account types
        selection.append("AND (").append(RawContacts.ACCOUNT_TYPE).append(" IS NULL OR ");
        selection.append("(").append(RawContacts.ACCOUNT_TYPE).append("!=?");
        selectionArgs.add("it.fastweb.tryllo");

        for (String accountType : SIM_ACCOUNT_TYPES)
        {
            selection.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append("!=?");
            selectionArgs.add(accountType);
        }

        selection.append("))");

        final Cursor cursor1 = mContentResolver.query(RawContacts.CONTENT_URI,
                new String[]
                { RawContacts._ID },
                selection.toString(),
                selectionArgs.toArray(new String[selectionArgs.size()]),
                null);

        final Set<Long> rawContactIDsFound = new HashSet<Long>();
        if (cursor1 != null)
        {
            if (cursor1.moveToFirst())
            {
                do
                {
                    final long rawContactID = cursor1.getLong(0);
                    rawContactIDsFound.add(rawContactID);
                }
                while (cursor1.moveToNext());
            }

            if (!cursor1.isClosed())
            {
                cursor1.close();
            }
        }

        // 2. Store phone numbers (contacts details) with its correspondent raw-contact ID
        if (!rawContactIDsFound.isEmpty())
        {
            final Cursor cursor2 = mContentResolver.query(Phone.CONTENT_URI,
                    new String[]
                    { Phone.RAW_CONTACT_ID, Phone.NUMBER, Phone.CONTACT_ID },
                    null,
                    null,
                    Phone.RAW_CONTACT_ID + " ASC");

            if (cursor2 != null)
            {
                if (cursor2.moveToFirst())
                {
                    do
                    {
                        final long rawContactId = cursor2.getLong(0);

                        if (!rawContactIDsFound.contains(rawContactId))
                        {
                            continue;
                        }

                        String phoneNumber = cursor2.getString(1);
                        final long contactId = cursor2.getLong(2);

                        if (PhoneNumberUtils.isValidNumber(phoneNumber))
                        {
                            phoneNumber = PhoneNumberUtils.toInternationalFormat(phoneNumber);
                            phoneContacts.add(rawContactId, phoneNumber);
                            contactIds.put(rawContactId, contactId);
                        }
                    }
                    while (cursor2.moveToNext());
                }

                if (!cursor2.isClosed())
                {
                    cursor2.close();
                }
            }
        }
    }

    /**
     * Load all existing joyn raw-contacts (raw-contacts that have number(s) for at least one service).
     * 
     * @param list the Map that will be populated with all joyn raw-contacts
     */
    private void loadJoynRawContacts(RawContactList list)
    {
        list.clear();

        // 1. Obtain raw-contacts from the Raw-contacts table (based on filters)
        final Cursor cursor1 = mContentResolver.query(RawContacts.CONTENT_URI,
                new String[]
                { RawContacts._ID },
                RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=?",
                new String[]
                { "it.fastweb.tryllo", "0" },
                null);

        if (cursor1 != null)
        {
            if (cursor1.moveToFirst())
            {
                do
                {
                    // Every live joyn raw-contact is listed, even one with no capability rows.
                    // Such a raw-contact stays in the list with no numbers.
                    list.add(cursor1.getLong(0));
                }
                while (cursor1.moveToNext());
            }

            if (!cursor1.isClosed())
            {
                cursor1.close();
            }
        }

        // Create a query that obtains all raw-contacts that contain numbers for at least one service
        final CapabilityService[] capabilityServices = CapabilityService.values();
        final StringBuilder mimetypesSelection = new StringBuilder();
        final List<String> mimetypesArgs = new ArrayList<String>();

        int servicesAdded = 0;
        for (boolean isOnline : new boolean[]
        { true, false })
        {
            for (CapabilityService service : capabilityServices)
            {
                final CapabilityServiceMimetype mimetypeInfo = service.getMimetypeInfo(isOnline);
                if (mimetypeInfo == null)
                {
                    continue;
                }

                if (!mimetypeInfo.isAvailable())
                {
                    continue;
                }

                // The OR separator goes before every term except the first. With 3 services
                // available in both states this builds 6 "mimetype=?" terms and 6 arguments.
                servicesAdded++;
                if (servicesAdded > 1)
                {
                    mimetypesSelection.append(" OR ");
                }

                mimetypesSelection.append(ContactsContract.Data.MIMETYPE + "=?");
                mimetypesArgs.add(mimetypeInfo.getMimetype());
            }
        }

        // 2. Obtain all numbers from the Data table corresponding to raw-contacts obtained on step #1
        final Cursor cursor2 = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]
                { ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER },
                mimetypesSelection.toString(),
                mimetypesArgs.toArray(new String[mimetypesArgs.size()]),
                null);

        if (cursor2 != null)
        {
            if (cursor2.moveToFirst())
            {
                do
                {
                    final long rawContactId = cursor2.getLong(0);

                    // The Data query is not limited to joyn raw-contacts, so rows belonging to
                    // other raw-contacts are dropped here.
                    if (list.containsKey(rawContactId))
                    {
                        list.get(rawContactId).addNumber(cursor2.getString(1));
                    }
                }
                while (cursor2.moveToNext());
            }

            if (!cursor2.isClosed())
            {
                cursor2.close();
            }
        }
    }

    /**
     * Deletes the RCS entries for the specified numbers.
     * 
     * @param numbers an array with all the numbers to be removed
     * @return number of entries deleted
     */
    public int deleteRcsEntries(String... numbers)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "deleteRcsRawContacts: Deleting RCS entries for " + (numbers.length) + " numbers");

        int deletedEntries = 0;

        // An empty call returns 0 without touching the DB.
        if (numbers.length == 0)
        {
            return deletedEntries;
        }

        // 1. Load all existing RCS raw-contacts that contain at least one joyn number
        final RawContactList rawContacts = new RawContactList();
        loadJoynRawContacts(rawContacts);

        if (rawContacts.isEmpty())
        {
            return deletedEntries;
        }

        // Create a query that obtains all raw-contacts that contain numbers for at least one service
        final CapabilityService[] capabilityServices = CapabilityService.values();
        final StringBuilder mimetypesSelection = new StringBuilder("(");
        final List<String> mimetypesArgs = new ArrayList<String>();

        int servicesAdded = 0;
        for (boolean isOnline : new boolean[]
        { true, false })
        {
            for (CapabilityService service : capabilityServices)
            {
                final CapabilityServiceMimetype mimetypeInfo = service.getMimetypeInfo(isOnline);
                if (mimetypeInfo == null)
                {
                    continue;
                }

                if (!mimetypeInfo.isAvailable())
                {
                    continue;
                }

                servicesAdded++;
                if (servicesAdded > 1)
                {
                    mimetypesSelection.append(" OR ");
                }

                mimetypesSelection.append(Data.MIMETYPE + "=?");
                mimetypesArgs.add(mimetypeInfo.getMimetype());
            }
        }

        // The OR chain is closed in parentheses because " AND raw_contact_id=? AND number=?" is
        // appended later. AND binds tighter than OR, so without them the raw-contact and number
        // filters would apply only to the last mimetype, and the other mimetypes would match rows
        // of every raw-contact.
        mimetypesSelection.append(")");

        // 2. For each of the numbers to delete
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        for (String number : numbers)
        {
            // 2.1. Go through RCS raw-contacts
            for (int i = 0; i < rawContacts.size(); i++)
            {
                final long rcsRawContactId = rawContacts.keyAt(i);
                final RawContact rcsRawContact = rawContacts.get(rcsRawContactId);

                // 2.2. Check if the number exists
                // The RawContact objects in rawContacts map already contain a list (numbers collection) with all possible numbers
                // for
                // the respective raw-contact ID (see loadJoynRawContacts above)
                if (rcsRawContact.hasNumber(number))
                {
                    Builder builder;

                    // Numbers are held as a set, so a count of 1 means this is the raw-contact's
                    // only number. The whole raw-contact is removed instead of leaving it with
                    // only its name row.
                    if (rcsRawContact.getNumbersCount() == 1)
                    {
                        builder = ContentProviderOperation.newDelete(RawContacts.CONTENT_URI);

                        // Only one number left: delete the whole raw-contact
                        builder.withSelection(RawContacts._ID + "=?", new String[] { String.valueOf(rcsRawContactId) });

                        ops.add(builder.build());
                    }
                    else
                    {
                        builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);

                        // A copy is made so each operation gets its own selection; the shared
                        // mimetype clause and arguments stay untouched for the next number.
                        final StringBuilder rcsEntryselection = new StringBuilder(mimetypesSelection);
                        rcsEntryselection.append(" AND ").append(Data.RAW_CONTACT_ID).append("=?");
                        rcsEntryselection.append(" AND ").append(Phone.NUMBER).append("=?");

                        final List<String> rcsEntryselectionArgs = new ArrayList<String>(mimetypesArgs);
                        rcsEntryselectionArgs.add(String.valueOf(rcsRawContactId));
                        rcsEntryselectionArgs.add(number);

                        builder.withSelection(rcsEntryselection.toString(),
                                rcsEntryselectionArgs.toArray(new String[rcsEntryselectionArgs.size()]));

                        ops.add(builder.build());
                    }
                }
            }
        }

        if (!ops.isEmpty())
        {
            // applyDeleteOperations returns -1 when the batch throws, so the caller may receive -1
            // rather than 0.
            deletedEntries = applyDeleteOperations(ops);

            if (deletedEntries > 0)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleteRcsRawContacts: " + deletedEntries
                        + " entries deleted");
            }
        }

        return deletedEntries;
    }

    /**
     * Update contact capabilities
     * 
     * @param capaPerNumber The capabilities per number
     */
    public void updateContactCapabilities(Map<String, Capabilities> capaPerNumber)
    {
        final AggregationExceptionList aggregationExceptions = new AggregationExceptionList();
        loadAggregationExceptions(aggregationExceptions);

        for (Map.Entry<String, Capabilities> entry : capaPerNumber.entrySet())
        {
            final Collection<Long> rawContactIDsCollection = getPhoneRawContactIds(entry.getKey());

            for (Long phoneRawContactId : rawContactIDsCollection)
            {
                long rcsRawContactId = -1;

                // The code calls iteration without a null check, so get must return an empty list
                // for a raw-contact without aggregation exceptions.
                final List<Long> rawContactIds = aggregationExceptions.get(phoneRawContactId);
                for (Long id : rawContactIds)
                {
                    // An aggregation exception can outlive its joyn raw-contact, so each candidate
                    // is checked against the DB. The first live one is used, and each check is a
                    // separate query.
                    if (joynRawContactExists(id))
                    {
                        rcsRawContactId = id;
                        break;
                    }
                }

                if (rcsRawContactId == -1)
                {
                    // No live joyn raw-contact is linked, so one is created and linked to this
                    // phone raw-contact. On failure, -1 skips the update below.
                    rcsRawContactId = createRcsRawContact(phoneRawContactId);
                }

                if (rcsRawContactId != -1)
                {
                    updateContactCapabilities(rcsRawContactId, entry.getValue(), entry.getKey());
                }
            }
        }
    }

    /**
     * Gets all raw-contact IDs that match a given phone number.
     * 
     * @param phoneNumber the phone number
     * @return a Collection with all raw-contact IDs that match the given phone number
     */
    private Collection<Long> getPhoneRawContactIds(String phoneNumber)
    {
        if (TextUtils.isEmpty(phoneNumber))
        {
            return null;
        }

        final Map<Long, Long> rawContactIDs = new HashMap<Long, Long>();

        // The number is URI-encoded because it is appended as a path segment, and characters such
        // as '+', '#' or '/' would otherwise alter the URI.
        final Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        final Cursor cursor1 = mContentResolver.query(uri, new String[]
        { PhoneLookup.LOOKUP_KEY, PhoneLookup._ID }, null, null, null);

        if (cursor1 != null)
        {
            if (cursor1.moveToFirst())
            {
                do
                {
                    // Obtain the latest contact-ID from the lookup key. If for some reason there is more than one contact ID
                    // with the same lookup key, the latest contact-ID will be used instead
                    final String contactLookupKey = cursor1.getString(0);
                    final long contactId = cursor1.getLong(1);

                    final long latestContactId = getLatestContactId(contactId, contactLookupKey);

                    if (rawContactIDs.containsKey(latestContactId))
                    {
                        continue;
                    }

                    final Cursor cursor2 = mContentResolver.query(Phone.CONTENT_URI,
                            new String[]
                            { ContactsContract.Data.RAW_CONTACT_ID },
                            Phone.CONTACT_ID + "=?",
                            new String[]
                            { String.valueOf(latestContactId) },
                            null);

                    if (cursor2 != null)
                    {
                        if (cursor2.moveToFirst())
                        {
                            do
                            {
                                final long phoneRawContactId = cursor2.getLong(0);

                                // Keyed by contact ID, so at most one phone raw-contact is
                                // returned per contact: the first non-SIM raw-contact of that
                                // contact with a phone row.
                                if (rawContactIDs.containsKey(latestContactId) || isSimRawContact(phoneRawContactId))
                                {
                                    continue;
                                }

                                rawContactIDs.put(latestContactId, phoneRawContactId);
                            }
                            while (cursor2.moveToNext());
                        }

                        if (!cursor2.isClosed())
                        {
                            cursor2.close();
                        }
                    }
                }
                while (cursor1.moveToNext());
            }

            if (!cursor1.isClosed())
            {
                cursor1.close();
            }
        }

        // values() is a view of the map, with one raw-contact ID per distinct contact found.
        return rawContactIDs.values();
    }

    /**
     * Update contact capabilities.
     * 
     * @param rcsRawId the raw-contact ID
     * @param capabilities the contact capabilities
     * @param number the contact number
     */
    private void updateContactCapabilities(long rcsRawId, Capabilities capabilities, String number)
    {
        // 1. Compare the contact capabilities with the actual contact data available in the contacts DB, and update the global
        // lists
        final Map<CapabilityServiceMimetype, CapabilityService> addData = new HashMap<CapabilityServiceMimetype, CapabilityService>();
        // addData and removeData are filled first and written afterwards, so deletes always run
        // before inserts for this number.
        final Set<Long> removeData = new HashSet<Long>();

        // 1.1. Obtain all mimetypes available currently for the HANDLE and raw-contact ID
        final Map<String, Map<String, Long>> allMimetypes = getMimeTypesAvailable(rcsRawId);
        final Map<String, Long> mimetypes;

        // A number with no rows yet gets an empty map, so every capability it has becomes an
        // insert and nothing is removed.
        if (allMimetypes.containsKey(number))
        {
            mimetypes = allMimetypes.get(number);
        }
        else
        {
            mimetypes = new HashMap<String, Long>();
        }

        // 1.2. Process mimetypes
        final CapabilityService[] services = CapabilityService.values();
        for (boolean status : new boolean[]
        { true, false })
        {
            for (CapabilityService service : services)
            {
                final CapabilityServiceMimetype mimetypeInfo = service.getMimetypeInfo(status);
                if (mimetypeInfo == null || !mimetypeInfo.isAvailable())
                {
                    continue;
                }

                final String mimetype = mimetypeInfo.getMimetype();

                // Add the new mimetype to the list if it does not exist, and the contact has the corresponding capability. Remove
                // the mimetype
                // the other way around
                if (capabilities.hasMimeType(mimetype))
                {
                    if (!mimetypes.containsKey(mimetype))
                    {
                        addData.put(mimetypeInfo, service);
                    }
                }
                else
                {
                    if (mimetypes.containsKey(mimetype))
                    {
                        // The data row ID is kept so the delete below targets that exact row
                        // through Data._ID.
                        removeData.add(mimetypes.get(mimetype));
                    }
                }
            }
        }

        // 2. Delete outdated capabilities
        if (!removeData.isEmpty())
        {
            final ArrayList<ContentProviderOperation> deleteOps = new ArrayList<ContentProviderOperation>();

            for (long dataID : removeData)
            {
                // Each outdated capability is removed by its own data row ID; rows for other
                // numbers or mimetypes are not touched.
                final Builder builder = ContentProviderOperation.newDelete(Data.CONTENT_URI);
                builder.withSelection(Data._ID + "=?", new String[]
                { String.valueOf(dataID) });

                deleteOps.add(builder.build());
            }

            final int rowsDeleted = applyDeleteOperations(deleteOps);
            if (rowsDeleted != -1)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateContactCapabilities: " + rowsDeleted
                        + " entries deleted");
            }
        }

        // 3. Add new capabilities
        if (!addData.isEmpty())
        {
            final List<Map<String, String>> contentValues = new ArrayList<Map<String, String>>();
            final List<String> addedMimetypes = new ArrayList<String>();

            // addedMimetypes and contentValues are filled in the same iteration, so index i of one
            // always pairs with index i of the other, as createDataEntries requires.
            for (CapabilityServiceMimetype mimetypeInfo : addData.keySet())
            {
                addedMimetypes.add(mimetypeInfo.getMimetype());

                // The state stored on the mimetype info picks the matching summary and details
                // text, in the same way the true/false loop picked the mimetype.
                final boolean status = mimetypeInfo.getState();
                final CapabilityService service = addData.get(mimetypeInfo);
                contentValues.add(ContactUtils.getDataValues(number, service.getSummaryText(status, number), service.getDetailsText(
                        status, number)));
            }

            createDataEntries(rcsRawId, addedMimetypes, contentValues);
        }
        else if (!removeData.isEmpty() && removeData.size() == mimetypes.size() && allMimetypes.size() == 1)
        {
            deleteRawContact(rcsRawId);
        }
    }

    /**
     * Gets all the data entries available for a specific rich-messaging service
     * 
     * @param rcsRawContactId the joyn raw-contact ID
     * @return mimetypes a Map describing which mimetypes are available for the for each corresponding number
     */
    private Map<String, Map<String, Long>> getMimeTypesAvailable(long rcsRawContactId)
    {
        final Map<String, Map<String, Long>> mimeTypes = new HashMap<String, Map<String, Long>>();

        final Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI,
                new String[]
                { ContactsContract.Data.DATA1, ContactsContract.Data.MIMETYPE, ContactsContract.Data._ID },
                ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "!=?",
                new String[]
                { String.valueOf(rcsRawContactId), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE },
                null);

        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                do
                {
                    final String dataValue = cursor.getString(0);
                    if (!mimeTypes.containsKey(dataValue))
                    {
                        mimeTypes.put(dataValue, new HashMap<String, Long>());
                    }

                    mimeTypes.get(dataValue).put(cursor.getString(1), cursor.getLong(2));
                }
                while (cursor.moveToNext());
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return mimeTypes;
    }

    /**
     * Create a new Contact:
     * 
     * - Create a new insert entry on RawContacts
     * - Add the display name of the given rawContactId
     * - Add valid Aggregation Exception
     * 
     * @param rawContactId Raw Contact ID
     * @return The ID of the new raw contact, or -1 on failure
     */
    private long createRcsRawContact(long rawContactId)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "createRcsRawContact: Creating a new RCS raw-contact (native raw-contact ID = " + rawContactId + ")");

        long createdRawId = -1;
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        // 1. Add a new NON local contact (raw-contact)
        final Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
        builder.withValue(RawContacts.ACCOUNT_TYPE, "it.fastweb.tryllo");
        builder.withValue(RawContacts.ACCOUNT_NAME, Values.ACCOUNT_NAME);
        builder.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DEFAULT);

        operationList.add(builder.build());

        try
        {
            final ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            if (result != null && result.length > 0)
            {
                // The new raw-contact ID is the last segment of the insert URI of the single
                // operation in the batch.
                createdRawId = ContentUris.parseId((result[0].uri));
            }
        }
        catch (RemoteException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Failed to add contact: " + e);
            return -1;
        }
        catch (OperationApplicationException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Failed to add contact: " + e);
            return -1;
        }
        catch (NullPointerException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: Unknown error adding contact: " + e);
            return -1;
        }

        if (createdRawId == -1)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createRcsRawContact: RCS Contact not created");
            return createdRawId;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "createRcsRawContact: RCS contact created: id=" + createdRawId);

        // 2. Insert the display name on the contact
        final String displayName = getDisplayNameFromRawId(rawContactId);
        if (TextUtils.isEmpty(displayName))
        {
            deleteRawContact(createdRawId);
            return -1;
        }

        final List<Long> insertedIds;

        final List<Map<String, String>> contentValues = new ArrayList<Map<String, String>>();
        final List<String> mimetypes = new ArrayList<String>();

        mimetypes.add(StructuredName.CONTENT_ITEM_TYPE);
        contentValues.add(ContactUtils.getDataValues(displayName));

        insertedIds = createDataEntries(createdRawId, mimetypes, contentValues);
        // The name row must have been inserted with a positive ID before the raw-contact is linked
        // to the native one. On failure the new raw-contact is deleted and -1 returned, the same
        // value used when creation fails.
        if (!insertedIds.isEmpty() && insertedIds.get(0) > 0)
        {
            // 3. Create an aggregation exception: 1st param is the Native Contacts App's RawContact ID, and 2nd param is the
            // RawContact ID from this app
            boolean createdAgg = createAggregation(rawContactId, createdRawId);
            if (!createdAgg)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG,
                        "createRcsRawContact: Failed to create contact aggregation. Raw-contact " + createdRawId
                                + " will be deleted");

                // Deleting here only flags the row (DELETED=1), which is enough to drop it from
                // every query in this class.
                deleteRawContact(createdRawId);

                createdRawId = -1;
            }
            else
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        TAG,
                        "createRcsRawContact: Data entries inserted: " + insertedIds);
            }
        }
        else
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    TAG,
                    "createRcsRawContact: Failed to create data rows. Raw-contact " + createdRawId + " will be deleted");
            deleteRawContact(createdRawId);
            createdRawId = -1;
        }

        return createdRawId;
    }

    /**
     * Gets the display name from the provided phone's raw-contact ID.
     * 
     * @param rawContactId the raw-contact ID
     * @return the contact display name
     */
    private String getDisplayNameFromRawId(long rawContactId)
    {
        String name = null;

        final Uri rawContactURI = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        // The raw-contact row is read first only to obtain its contact ID. contactId stays -1 when
        // the row does not exist, and no name is looked up then.
        if (rawContactURI != null)
        {
            final Cursor cursor = mContentResolver.query(rawContactURI, new String[]
            { RawContacts.CONTACT_ID }, null, null, null);

            long contactId = -1;

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    contactId = cursor.getLong(0);
                }

                if (!cursor.isClosed())
                {
                    cursor.close();
                }
            }

            if (contactId == -1)
            {
                ReportManagerAPI.warn(TAG, "invalid contact id: " + contactId);
            }
            else
            {
                // The query returns a cursor, but always with 0 or 1 row.
                final Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
                if (contactUri != null)
                {
                    final Cursor cur = mContentResolver.query(contactUri, new String[]
                    { Contacts.DISPLAY_NAME }, null, null, null);
                    if (cur != null)
                    {
                        if (cur.moveToFirst())
                        {
                            name = cur.getString(0);
                        }

                        if (!cur.isClosed())
                        {
                            cur.close();
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * Create an aggregation exception between a native raw-contact and another raw-contact.
     * 
     * @param nativeRawContactId the phone's raw-contact ID
     * @param wmcRawContactId the WMC raw-contact ID
     * @return true if aggregation is created, false otherwise
     */
    private boolean createAggregation(long nativeRawContactId, long wmcRawContactId)
    {
        final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

        final Builder builder = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI);
        // 1 is AggregationExceptions.TYPE_KEEP_TOGETHER, the only type loadAggregationExceptions
        // reads back. The native raw-contact goes in ID1 and the joyn one in ID2, which is the
        // order that loader maps as phone to joyn. The provider takes aggregation exceptions as
        // updates, hence newUpdate rather than newInsert.
        builder.withValue(AggregationExceptions.TYPE, 1);
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID1, nativeRawContactId);
        builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, wmcRawContactId);

        operationList.add(builder.build());

        try
        {
            final ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            if (result != null && result.length > 0)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        TAG,
                        "createAggregation: Contact aggregation created: Native raw-contact=" + nativeRawContactId
                                + "; RCS raw-contact="
                                + wmcRawContactId);

                return true;
            }
            else
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG,
                        "createAggregation: Failed to add the contact aggregation");
            }
        }
        catch (RemoteException e1)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createAggregation: Failed to add the contact aggregation: "
                    + e1);
        }
        catch (OperationApplicationException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "createAggregation: Failed to add the contact aggregation: "
                    + e);
        }
        catch (NullPointerException e1)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    TAG,
                    "createAggregation: Unknown error adding the contact aggregation: " + e1);
        }

        return false;
    }

    /**
     * Create a set of data entries lines in the contacts DB.
     * 
     * @param rawContactId the raw-contact ID
     * @param mimetypes all the mimetypes being added
     * @param contentValues the set of Map of values
     * @return an array with all IDs corresponding to the successful inserted data rows
     */
    private List<Long> createDataEntries(long rawContactId, List<String> mimetypes, List<Map<String, String>> contentValues)
    {
        final List<Long> insertedIDs = new ArrayList<Long>();

        // Data rows are written only under a non-deleted raw-contact of the joyn account type. For
        // any other ID, and whenever the batch throws, the result is an empty list.
        if (!joynRawContactExists(rawContactId))
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN,
                    TAG,
                    "createDataEntries: raw-contact " + rawContactId + " is not a valid joyn raw-contact. Data entries won't be created");
        }
        else
        {
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            // mimetypes and contentValues are parallel lists: entry i of each makes up one Data
            // row, so both must have the same size.
            for (int i = 0; i < mimetypes.size(); i++)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE,
                        TAG,
                        "createDataEntries: Creating data entry for raw-contact " + rawContactId + " (mimetype = "
                                + mimetypes.get(i)
                                + ")");

                final Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                builder.withValue(ContactsContract.Data.MIMETYPE, mimetypes.get(i));

                final Map<String, String> values = contentValues.get(i);
                for (String key : values.keySet())
                {
                    // RAW_CONTACT_ID and MIMETYPE are already set above; skipping them here stops
                    // a value map from redirecting the row to another raw-contact or type.
                    if (key != null && !key.equals(Data.RAW_CONTACT_ID) && !key.equals(Data.MIMETYPE))
                    {
                        builder.withValue(key, values.get(key));
                    }
                }

                ops.add(builder.build());
            }

            try
            {
                final ContentProviderResult[] result = mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);

                if (result != null)
                {
                    for (ContentProviderResult res : result)
                    {
                        final Uri dataUri = res.uri;
                        // The inserted row ID is taken from the last path segment of the result
                        // URI. A result that does not parse is logged and skipped, so the returned
                        // list can be shorter than mimetypes, and its positions then no longer
                        // match.
                        final String[] tokens = dataUri.toString().split("/");

                        try
                        {
                            final long id = Long.parseLong(tokens[tokens.length - 1]);
                            insertedIDs.add(id);
                        }
                        catch (NumberFormatException e)
                        {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                                    TAG,
                                    "createDataEntries: Failed to obtain inserted ID from table Data: " + e);
                        }
                    }
                }
            }
            catch (RemoteException e)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG,
                        "createDataEntries: Failed to create Data entries: " + e);
            }
            catch (OperationApplicationException e)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG,
                        "createDataEntries: Failed to create Data entries: " + e);
            }
            catch (NullPointerException e)
            {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                        TAG,
                        "createDataEntries: Unknown error creating Data entries: " + e);
            }
        }

        return insertedIDs;
    }

    /**
     * Check if the given contact RawContact ID exists as a joyn raw-contact (it belongs to the corresponding account and has NOT been
     * deleted)
     * 
     * @param rawContactId The RawContact ID to check
     * @return true if the raw-contact ID belongs to a valid joyn raw-contact, false otherwise
     */
    private boolean joynRawContactExists(long rawContactId)
    {
        boolean validRawId = false;

        // Negative IDs, including the -1 "none" value used throughout this class, are rejected
        // without a query.
        if (rawContactId < 0)
        {
            return validRawId;
        }

        final Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
        if (rawContactUri == null)
        {
            return validRawId;
        }

        // The URI fixes the row and the selection adds the account and deleted checks, so a count
        // above zero means the row exists, is live and belongs to the joyn account type. Each call
        // costs one provider query.
        final Cursor cursor = mContentResolver.query(rawContactUri, new String[]
        { RawContacts._ID }, RawContacts.DELETED + "=? AND " + RawContacts.ACCOUNT_TYPE + "=?", new String[]
        { "0", "it.fastweb.tryllo" }, null);

        if (cursor != null)
        {
            validRawId = cursor.getCount() > 0;
            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return validRawId;
    }

    /**
     * Delete a raw-contact from the contacts DB.
     * 
     * @param rawContactId the raw-contact ID
     * @return true if at least one raw-contact was deleted, false otherwise
     */
    private boolean deleteRawContact(long rawContactId)
    {
        // Returns true only when the provider reports at least one affected row; the row is
        // flagged as deleted rather than removed.
        final int deletedRows = mContentResolver.delete(RawContacts.CONTENT_URI, RawContacts._ID + "=?", new String[]
        { String.valueOf(rawContactId) });

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleteRawContact: " + deletedRows + " raw-contacts deleted");

        return deletedRows > 0;
    }

    /**
     * Apply a series of delete operations to be applied in batch.
     * 
     * @param ops the delete operations
     * @return the number of records affected
     */
    private int applyDeleteOperations(ArrayList<ContentProviderOperation> ops)
    {
        // -1 marks a failed batch and stays distinct from a batch that applied zero operations.
        int deletedEntries = -1;
        ContentProviderResult[] res = null;

        try
        {
            res = mContentResolver.applyBatch(ContactsContract.AUTHORITY, ops);
        }
        catch (RemoteException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    TAG,
                    "deleteDisaggregatedRawContacts: Failed to delete entries from the contacts DB: " + e);
        }
        catch (OperationApplicationException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    TAG,
                    "deleteDisaggregatedRawContacts: Failed to delete entries from the contacts DB: " + e);
        }
        catch (NullPointerException e)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR,
                    TAG,
                    "deleteDisaggregatedRawContacts: Unknown error deleting entries from the contacts DB: " + e);
        }

        if (res != null)
        {
            // res.length is the number of operations applied, one result per operation, not the
            // number of rows they matched. -1 is kept only when applyBatch throws.
            deletedEntries = res.length;
        }

        return deletedEntries;
    }

}
