package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.page;
import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Capabilities polling of the address book (Settings > Service > Scan address book).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsDiscoveryTest {

    static void scanAddressBook() {
        tab("More");
        ContactsTestSupport.tap("Service");
        ContactsTestSupport.setting("Find contacts who use the app");
    }

    /** A scan of the address book finds a contact who became an RCS user, and the RCS page lists her. */
    @Test
    public void scanFindsANewRcsUser() {
        start();
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM");
        scanAddressBook();
        tab("Contacts");
        page(1);

        List<String> shown = shown();
        assertTrue(shown.toString(), shown.contains("Anna"));
        assertFalse(shown.toString(), shown.contains("Bruno"));
    }
}
