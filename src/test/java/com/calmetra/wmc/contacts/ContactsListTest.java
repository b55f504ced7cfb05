package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * The Contacts tab on the device's contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {

    /** The Contacts tab lists the device's contacts by name, in sections, on its pages All, RCS and Favourites. */
    @Test
    public void listShowsTheDeviceContactsInSections() {
        start();
        tab("Contacts");

        List<String> shown = shown();
        assertTrue(shown.toString(), shown.containsAll(List.of("All", "RCS", "A", "Anna", "Verdi", "B", "Bruno", "Neri")));
        assertEquals(shown.toString(), 1, Collections.frequency(shown, "Favourites"));
    }

    /** The RCS page with no RCS contacts offers Invite friends, which lists the ways to invite. */
    @Test
    public void emptyRcsPageInvitesFriends() {
        start();
        tab("Contacts");
        tap("RCS");

        tap("Invite friends");
        assertNotNull(Host.find("Invite by SMS"));
    }
}
