package com.calmetra.wmc.capabilities;

import static com.calmetra.wmc.contacts.ContactsTestSupport.BRUNO;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Capabilities discovery on a contact's profile: the profile asks for the contact's capabilities
 * and follows what the network reports later.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesManagerTest {

    /** A peer the network never described offers no chat; once reported RCS, the open profile offers it. */
    @Test
    public void openProfileFollowsTheNetworksCapabilities() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Bruno");
        assertFalse(Host.find("Chat").isEnabled());

        Network.peerCapabilities(BRUNO, "RCSEENABLED", "RCSIM");
        Host.settle();
        assertTrue(Host.find("Chat").isEnabled());
    }
}
