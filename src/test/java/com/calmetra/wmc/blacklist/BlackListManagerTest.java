package com.calmetra.wmc.blacklist;

import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.blacklist.ui.BlockedServicesActivity;
import com.calmetra.wmc.calls.ui.CallsIngoingCallActivity;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.dortatra.wcl.BlackListDefinitions.BlackListTags;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blocking rules of the blocked services screen: the number's row blocks and unblocks every
 * service at once; a service's row toggles that service only, and only that service's calls are kept out.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListManagerTest {

    @Test
    public void numberRowBlocksEveryServiceAndAServiceRowFreesOnlyItself() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        ChatSteps.menu("Block");

        ContactsTestSupport.tap(ANNA);
        assertEquals(BlackListTags.BLACKLIST_ALL_TAGS.value(), (long) BlacklistAPI.getBlacklist().values().iterator().next());

        ContactsTestSupport.tap("Voice call");
        assertFalse(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlackListTagVoIPCallIncoming.value()));
        assertTrue(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlacklistTagChatIncoming.value()));
        assertTrue(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlackListTagVideoCallIncoming.value()));

        ContactsTestSupport.tap(ANNA);
        assertTrue(BlacklistAPI.getBlacklist().isEmpty());

        // Video calls only: Anna's video call does not ring, her voice call does
        ContactsTestSupport.tap("Video call");
        Network.incomingCall(ANNA, true);
        assertTrue(String.valueOf(Host.settle()), Host.top() instanceof BlockedServicesActivity);
        Network.incomingCall(ANNA, false);
        assertTrue(String.valueOf(Host.settle()), Host.top() instanceof CallsIngoingCallActivity);
    }
}
