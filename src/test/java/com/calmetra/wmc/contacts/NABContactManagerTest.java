package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.contactsSettings;
import static com.calmetra.wmc.contacts.ContactsTestSupport.setting;
import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static com.calmetra.wmc.contacts.ContactsTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;
import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.stub.Network;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Network address book: with Settings > Contacts > Contacts source on "Network address book", the
 * Contacts tab holds the contacts the network keeps for the user, and those the user adds go up
 * to the network.
 */
@RunWith(RobolectricTestRunner.class)
public class NABContactManagerTest {

    /** Switches the contacts source to the network address book and opens the Contacts tab. */
    static void useNetworkAddressBook() {
        start();
        contactsSettings();
        setting("Contacts from");
        ContactsTestSupport.tap("Network address book");
        tab("Contacts");
    }

    /**
     * The contacts the network holds show once the source is switched, a sync brings in
     * those added later; they are searchable and open their profile.
     */
    @Test
    public void syncedContactsShowAndOpenTheirProfile() {
        Network.nabContact("Carla Bianchi", "+395551234");
        useNetworkAddressBook();
        assertTrue(shown().toString(), shown().containsAll(List.of("C", "Carla", "Bianchi")));
        assertFalse(shown().toString(), shown().contains("Anna"));
        Network.nabContact("Dario Rossi", "+395554321");
        contactsSettings();
        setting("Sync contacts");
        tab("Contacts");
        assertTrue(shown().toString(), shown().containsAll(List.of("Carla", "Dario", "Rossi")));

        ContactsTestSupport.tapAction("Search");
        type(R.id.searchview_edittext, "car");
        ContactsTestSupport.tap("Carla");
        assertTrue(Host.top() instanceof ContactProfileActivity);
        assertTrue(shown().toString(), shown().containsAll(List.of("Carla", "Bianchi", "+395551234")));
    }
}
