package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.type;
import static com.calmetra.wmc.contacts.NABContactManagerTest.useNetworkAddressBook;
import static org.junit.Assert.assertEquals;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.NABAPI;
import com.dortatra.wcl.NABContact;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Network address book: a contact the user adds goes up to the network.
 */
@RunWith(RobolectricTestRunner.class)
public class NABAddContactTest {

    /** A contact added with "Add contact" goes into the network address book. */
    @Test
    public void addedContactReachesTheNetworkAddressBook() {
        useNetworkAddressBook();
        ContactsTestSupport.tapAction("Add contact");
        type(R.id.firstName, "Dario");
        ContactsTestSupport.typeInRow("Mobile", "+396661234");
        ContactsTestSupport.tapAction("Done");

        ContactsTestSupport.waitFor("Dario");
        final List<NABContact> held = new ArrayList<>();
        NABAPI.retrieveContactList((rc, contacts) -> held.addAll(contacts));
        Host.settle();
        assertEquals(1, held.size());
        assertEquals("+396661234", held.get(0).getNumbers().get(0).getValue());
    }
}
