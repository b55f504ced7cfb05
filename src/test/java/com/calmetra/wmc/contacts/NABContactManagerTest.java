package com.calmetra.wmc.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.NABDefinitions;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.contacts.cb.ISyncStatusListener;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.ProgressStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Network address book: contacts the network holds for the user come in with a sync, and those the
 * user adds go up to the network.
 */
@RunWith(RobolectricTestRunner.class)
public class NABContactManagerTest {

    @Before
    public void setUp() {
        ContactsTestSupport.freshEngine();
        Preferences.setContactsDataSource(ContactValues.ContactsDataSource.NAB);
    }

    /** The job: a sync brings the network's contacts into the app's contacts, with the sync progress reported. */
    @Test
    public void syncBringsTheNetworksContacts() {
        Network.nabContact("Anna Verdi", "+391234567");
        final List<ProgressStatus> statuses = new ArrayList<>();
        IContactManager manager = ContactManager.getInstance();
        manager.subscribeSyncStatusChanges(new ISyncStatusListener() {
            @Override
            public void onSyncStatusChanged(ProgressStatus status) {
                statuses.add(status);
            }
        });

        manager.syncContacts();
        ContactsTestSupport.settle();
        manager.reloadContactsCache();
        ContactsTestSupport.settle();

        assertTrue(manager.isCacheLoaded());
        assertEquals(1, manager.getCachedContacts().size());
        Contact anna = manager.getCachedContacts().iterator().next();
        assertEquals("Anna Verdi", anna.getDisplayName());
        assertEquals("Verdi", anna.getSurname());
        assertNotNull(manager.getCachedContactsByNumber("+391234567"));
        // Progress went up and ended done
        assertTrue(statuses.size() >= 2);
        assertEquals(0, statuses.get(statuses.size() - 1).getTotal());
    }

    /** A contact the user adds goes into the network address book. */
    @Test
    public void addedContactReachesTheNetworkAddressBook() {
        Contact bruno = new Contact(-1, "default_lookup_key", "Bruno Neri");
        bruno.addNumber(new com.calmetra.wmc.contacts.entities.PhoneNumber("+397654321", 2, null));
        ContactManager.getInstance().addContact(bruno, null);

        final List<NABContact> held = new ArrayList<>();
        NABAPI.retrieveContactList(new NABAPI.GetContactsCallback() {
            @Override
            public void onGetContacts(NABDefinitions.NABError rc, List<NABContact> contacts) {
                held.addAll(contacts);
            }
        });
        ContactsTestSupport.settle();

        assertEquals(1, held.size());
        assertEquals("Bruno Neri", held.get(0).getDisplayName());
        assertEquals("+397654321", held.get(0).getNumbers().get(0).getValue());
    }
}
