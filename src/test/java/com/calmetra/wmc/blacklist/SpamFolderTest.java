/*
 * Blocks only Anna's chat from her profile, then checks that her next incoming message is kept out
 * of the Recent tab and listed in the spam folder under the contacts settings. It relies on the
 * shared ContactsTestSupport steps, so the app starts with Anna among the contacts.
 */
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
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The spam folder (Settings > Contacts > Spam folder) holds the messages of blocked contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class SpamFolderTest {

    /** A message from a contact whose chat is blocked goes to the spam folder, not to Recent. */
    @Test
    public void blockedContactsMessageGoesToTheSpamFolder() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        ChatSteps.menu("Block");
        // On the blocked services screen, the Chat row blocks only her chat, so her calls stay
        // allowed.
        ContactsTestSupport.tap("Chat");
        // The two back steps leave the blocked services screen and then the profile, so the tabs
        // can be reached again.
        back();
        back();

        Network.incomingChatMessage(new URI(ANNA), "buy now");
        // Settling lets the app handle the message before the Recent list is read.
        Host.settle();
        tab("Recent");
        // The shown texts go in as the failure message, so a failing run prints what was on
        // screen.
        assertFalse(shown().toString(), shown().contains("buy now"));
        contactsSettings();
        setting("Spam folder");
        assertTrue(shown().toString(), shown().contains("buy now"));
    }
}
