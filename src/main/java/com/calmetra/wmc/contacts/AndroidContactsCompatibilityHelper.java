/*
 * Probes once per process whether the contacts provider exposes a has_phone_number column on its
 * data table and a name_raw_contact_id column on its contacts table, by running an unfiltered
 * query and checking the returned columns. Each answer is cached in a static Boolean, where null
 * means not probed yet.
 */
package com.calmetra.wmc.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;

/**
 * Helper class to manage compatibilities with older devices
 */
public class AndroidContactsCompatibilityHelper {

    /**
     * Null until the first call to hasDataHasPhoneNumbers; afterwards holds the cached answer.
     */
    private static Boolean sHasDataHasPhoneNumbers = null;
    private static Boolean sHasNameRawContactId = null;

    /**
     * @return {@code true} if the 'has_phone_number' field is available on the device.
     */
    public static boolean hasDataHasPhoneNumbers() {
        if (sHasDataHasPhoneNumbers != null) {
            return sHasDataHasPhoneNumbers;
        }
        // Set before querying so that a null cursor leaves the answer false and later calls return
        // it without querying again.
        sHasDataHasPhoneNumbers = false; // assume false until query succeed

        ContentResolver cr = WmcApplication.getContext().getContentResolver();
        String[] projection = null;
        String sortOrder = null;
        String selection = null;
        String[] selectionArgs = null;
        // A null projection returns every column, so getColumnIndex yields -1 exactly when the
        // column is absent.
        Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            sHasDataHasPhoneNumbers = cursor.getColumnIndex("has_phone_number") >= 0;
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsCompatibilityHelper", "hasDataHasPhoneNumbers: Is has_phone_number available? " + sHasDataHasPhoneNumbers);
        if (!sHasDataHasPhoneNumbers) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "AndroidContactsCompatibilityHelper", "hasDataHasPhoneNumbers: has_phone_number is not available");
        }

        return sHasDataHasPhoneNumbers;
    }

    /**
     * @return {@code true} if the 'name_raw_contact_id' field is available on the device.
     */
    public static boolean hasNameRawContactId() {
        if (sHasNameRawContactId != null) {
            return sHasNameRawContactId;
        }
        // As with the other probe, a null cursor leaves false cached, and later calls return it
        // without querying again.
        sHasNameRawContactId = false; // assume false until query succeed

        ContentResolver cr = WmcApplication.getContext().getContentResolver();
        String[] projection = null;
        String sortOrder = null;
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            // The column set comes from an unfiltered query on the contacts table, so a -1 index
            // means the column is absent.
            sHasNameRawContactId = cursor.getColumnIndex("name_raw_contact_id") >= 0;
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactsCompatibilityHelper", "hasNameRawContactId: Is name_raw_contact_id available? " + sHasNameRawContactId);
        if (!sHasNameRawContactId) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "AndroidContactsCompatibilityHelper", "hasNameRawContactId: name_raw_contact_id is not available");
        }

        return sHasNameRawContactId;
    }

}
