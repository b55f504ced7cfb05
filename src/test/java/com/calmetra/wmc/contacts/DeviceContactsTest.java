package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Device contacts sync: from its start the app has its account on the device, synced with the
 * contacts, and writes its RCS users' capabilities to the device's contacts as its own raw
 * contacts, kept with the device's contact.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceContactsTest {

    private static final String APP = "it.fastweb.tryllo";

    /** After the start, the app's account syncs contacts and Anna's chat capability is on the device. */
    @Test
    public void startWritesRcsUsersToTheDeviceContacts() {
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "IPCALL");
        start();

        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(APP);
        assertEquals(1, accounts.length);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], ContactsContract.AUTHORITY));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        List<String> kinds = new ArrayList<>();
        try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{APP}, null)) {
            while (raw.moveToNext()) {
                try (Cursor rows = resolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                        ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{raw.getString(0)}, null)) {
                    while (rows.moveToNext()) {
                        kinds.add(rows.getString(0) + " " + rows.getString(1));
                    }
                }
            }
        }
        assertTrue(kinds.toString(), kinds.contains("vnd.android.cursor.item/vnd." + APP + ".chat " + ANNA));
        // Kept with the device's contact: still Anna and Bruno only
        try (Cursor contacts = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, contacts.getCount());
        }
    }
}
