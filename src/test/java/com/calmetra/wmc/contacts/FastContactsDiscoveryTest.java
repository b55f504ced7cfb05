package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsDiscoveryTest.scanAddressBook;
import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Fast contacts discovery: after a scan, the contacts who became RCS users since the last
 * discovery are announced.
 */
@RunWith(RobolectricTestRunner.class)
public class FastContactsDiscoveryTest {

    /** A contact who became an RCS user since the last discovery is announced in a dialog. */
    @Test
    public void newRcsUserSinceTheLastDiscoveryIsAnnounced() {
        start();
        scanAddressBook();
        assertFalse(shown().toString(), shown().contains("New RCS contact"));
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM");
        ContactsTestSupport.tap("Find contacts who use the app");

        assertTrue(shown().toString(), shown().containsAll(List.of("New RCS contact", "Anna Verdi")));
    }
}
