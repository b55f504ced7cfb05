package com.calmetra.wmc.blacklist;

import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.back;
import static com.calmetra.wmc.contacts.ContactsTestSupport.contactsSettings;
import static com.calmetra.wmc.contacts.ContactsTestSupport.setting;
import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.blacklist.ui.BlockedServicesActivity;
import com.dortatra.wcl.BlackListDefinitions.BlackListTags;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Block and unblock a contact's services: "Block" in its profile's menu opens the blocked
 * services screen; the block list (Settings > Contacts > Blocklist) shows who is blocked and
 * leads to the same screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedServicesActivityTest {

    /** Chat blocked from the profile; the block list shows Anna blocked and unblocks her. */
    @Test
    public void chatBlockedFromTheProfileIsUnblockedFromTheBlockList() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        ChatSteps.menu("Block");
        assertTrue(Host.top() instanceof BlockedServicesActivity);
        ContactsTestSupport.tap("Chat");
        assertTrue(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlacklistTagChatIncoming.value()));
        assertFalse(BlacklistAPI.isBlackListed(new URI(ANNA), BlackListTags.BlackListTagVoIPCallIncoming.value()));

        back();
        back();
        contactsSettings();
        setting("Blocked contacts");
        List<String> shown = shown();
        assertTrue(shown.toString(), shown.indexOf("Blocked") < shown.indexOf("Anna")
                && shown.indexOf("Anna") < shown.indexOf("Not blocked") && shown.indexOf("Not blocked") < shown.indexOf("Bruno"));
        ContactsTestSupport.tap("Anna");
        ContactsTestSupport.tap("Chat");
        assertTrue(BlacklistAPI.getBlacklist().isEmpty());
    }
}
