/*
 * Checks that the Contacts tab's RCS page lists a contact the stub network reports as an RCS user,
 * and leaves out one with no capabilities.
 */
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
 * The Contacts tab's RCS page.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsRcsPageTest {

    /** The RCS page lists the contacts the app found to be RCS users, and only them. */
    @Test
    public void rcsPageListsRcsUsersOnly() {
        // Set before start(), so Anna's capabilities are in place when the app starts; Bruno gets
        // none.
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM");
        start();
        tab("Contacts");
        // Index 1 is the RCS page; shown() reads only views in sight, so entries on the All page
        // don't count.
        page(1);

        List<String> shown = shown();
        assertTrue(shown.toString(), shown.contains("Anna"));
        assertFalse(shown.toString(), shown.contains("Bruno"));
    }
}
