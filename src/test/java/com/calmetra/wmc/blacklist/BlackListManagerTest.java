package com.calmetra.wmc.blacklist;

import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.dortatra.wcl.BlackListDefinitions.BlackListTags;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The blocking rules of the blocked services screen: the number's row blocks and unblocks every
 * service at once; a service's row toggles that service only.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListManagerTest {

    @Test
    public void numberRowBlocksEveryServiceAndAServiceRowFreesOnlyItself() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        ContactsTestSupport.tapAction("Block contact");

        ContactsTestSupport.tap(ANNA);
        assertEquals(BlackListTags.BLACKLIST_ALL_TAGS.value(), (long) BlacklistAPI.getBlacklist().values().iterator().next());

        ContactsTestSupport.tap("Voice call");
        assertFalse(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlackListTagVoIPCallIncoming.value()));
        assertTrue(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlacklistTagChatIncoming.value()));
        assertTrue(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlackListTagVideoCallIncoming.value()));

        ContactsTestSupport.tap(ANNA);
        assertTrue(BlacklistAPI.getBlacklist().isEmpty());
    }
}
