package com.calmetra.wmc.presence;

import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Peers' presence: the alias a peer publishes names it where the app has no contact for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {

    private static final String ZED = "+393339998877";

    /** The job: a chat from a peer without a contact shows the peer's published alias, not its number. */
    @Test
    public void peersAliasNamesItsChat() {
        start();
        Network.peerPresence(ZED, "Zed", null);
        Network.incomingChatMessage(new URI(ZED), "hi");
        Host.settle();

        assertTrue(shown().toString(), shown().contains("Zed"));
        assertFalse(shown().toString(), shown().contains(ZED));
    }
}
