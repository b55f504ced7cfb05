package com.calmetra.wmc.contacts;

import com.calmetra.device.DeviceContactsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.sync.AccountHelper;
import com.calmetra.wmc.contacts.sync.AndroidContactsSyncDataSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The device's contacts: the app reads them, adds and removes them, and writes the RCS capabilities
 * back as its own raw contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceContactsTest {

    private static final String ANNA = "+391234567";

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContactsTestSupport.grantPermissions();
        mResolver = app.getContentResolver();
        ContactsTestSupport.freshEngine();
        com.calmetra.wmc.utils.Preferences.setContactsDataSource(ContactValues.ContactsDataSource.ANDROID);
    }

    private Contact loadOnly() {
        ContactManager.getInstance().reloadContactsCache();
        ContactsTestSupport.settle();
        Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();
        assertEquals(1, contacts.size());
        return contacts.iterator().next();
    }

    /** The job: a contact added to the device's provider is in the app's contacts, with its number. */
    @Test
    public void deviceContactIsLoaded() throws Exception {
        DeviceContactsProvider.addContact(mResolver, "Anna Verdi", ANNA);

        Contact anna = loadOnly();

        assertEquals("Anna Verdi", anna.getDisplayName());
        assertEquals("Anna", anna.getFirstName());
        assertEquals(ANNA, anna.getNumbers().get(0).getValue());
        assertFalse(ContactManager.getInstance().getCachedContactsByNumber(anna.getNumbers().get(0).getInternationalValue()).isEmpty());
    }

    /** The job: a contact created in the app is written to the device's provider. */
    @Test
    public void createdContactIsWrittenToTheDevice() {
        Contact bruno = new Contact(-1, "default_lookup_key", "Bruno Neri");
        bruno.addNumber(new PhoneNumber("+397654321", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null));

        ContactManager.getInstance().addContact(bruno, null);
        ContactsTestSupport.settle();

        Cursor phones = mResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.DISPLAY_NAME}, null, null, null);
        assertNotNull(phones);
        assertTrue(phones.moveToFirst());
        assertEquals("+397654321", phones.getString(0));
        assertEquals("Bruno Neri", phones.getString(1));
        phones.close();
        assertEquals("Bruno Neri", loadOnly().getDisplayName());
    }

    /** The job: deleting a contact removes it from the device. */
    @Test
    public void deletedContactLeavesTheDevice() throws Exception {
        DeviceContactsProvider.addContact(mResolver, "Anna Verdi", ANNA);
        Contact anna = loadOnly();
        // A screen showing the contacts follows their changes
        final boolean[] changed = new boolean[1];
        ContactManager.getInstance().subscribeContactChanges(new IGeneralContactUpdateCallback() {
            @Override
            public void onContactsChanged() {
                changed[0] = true;
            }
        });

        assertTrue(ContactManager.getInstance().deleteContact(anna));
        ContactsTestSupport.settle();
        assertTrue(changed[0]);
        assertTrue(ContactManager.getInstance().getCachedContacts().isEmpty());

        Cursor contacts = mResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(0, contacts.getCount());
        contacts.close();
    }

    /** The job (sync): the app's account exists on the device. */
    @Test
    public void appAccountExists() {
        AccountHelper.ensureAccountExists();

        Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("it.fastweb.tryllo");
        assertEquals(1, accounts.length);
    }

    /** The job (sync): an RCS contact's capabilities are written back as the app's own raw contact. */
    @Test
    public void capabilitiesAreWrittenBackToTheDevice() throws Exception {
        DeviceContactsProvider.addContact(mResolver, "Anna Verdi", ANNA);
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "IPCALL");
        final Capabilities[] caps = new Capabilities[1];
        CapabilitiesManager.getInstance().fetchCapabilities(new com.dortatra.wcl.URI(ANNA),
                new com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener() {
                    @Override
                    public void onCapabilitiesUpdate(Capabilities capabilities) {
                        caps[0] = capabilities;
                    }
                }, true);
        ContactsTestSupport.settle();
        assertNotNull(caps[0]);

        Map<String, Capabilities> perNumber = new HashMap<>();
        perNumber.put(ANNA, caps[0]);
        new AndroidContactsSyncDataSource().updateContactCapabilities(perNumber);

        Cursor rcs = mResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID},
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{"it.fastweb.tryllo"}, null);
        assertEquals(1, rcs.getCount());
        rcs.moveToFirst();
        long rawId = rcs.getLong(0);
        rcs.close();
        Cursor rows = mResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.MIMETYPE},
                ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{String.valueOf(rawId)}, null);
        boolean chat = false;
        while (rows.moveToNext()) {
            chat |= "vnd.android.cursor.item/vnd.it.fastweb.tryllo.chat".equals(rows.getString(0));
        }
        rows.close();
        assertTrue(chat);
        // Kept together with the device's contact: still one contact
        Cursor contacts = mResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(1, contacts.getCount());
        contacts.close();
    }
}
