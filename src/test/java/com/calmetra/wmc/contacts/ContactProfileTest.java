package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.back;
import static com.calmetra.wmc.contacts.ContactsTestSupport.page;
import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.calls.ui.CallsIngoingCallActivity;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import it.fastweb.tryllo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A contact's profile, opened from the Contacts tab, and its actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    /** Anna with every service; the app started; her profile open from the Contacts tab. */
    private static void openAnna() {
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "IPCALL", "VIDEO", "RCSIM-FT", "RCSIM-FT-HTTP");
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
    }

    /** The profile shows the contact's names, status and number, and its Chat action opens the chat. */
    @Test
    public void profileShowsTheContactAndOpensItsChat() {
        openAnna();
        assertTrue(Host.top() instanceof ContactProfileActivity);
        List<String> shown = shown();
        assertTrue(shown.toString(), shown.containsAll(List.of("Anna", "Verdi", "Active now", "Mobile", ANNA)));

        ContactsTestSupport.tap("Chat");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof SingleChatActivity);
    }

    /** Voice call and Video call call the contact, each with its own kind of call. */
    @Test
    public void callActionsCallTheContact() {
        openAnna();
        ContactsTestSupport.tap("Voice call");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof CallsIngoingCallActivity);
        assertFalse(CallEngine.get().findCall(new URI(ANNA)).getHasVideo());
        Network.peerRejects(ANNA);
        Host.settle();
        ContactsTestSupport.tap("Dismiss");

        ContactsTestSupport.tap("Video call");
        assertTrue(CallEngine.get().findCall(new URI(ANNA)).getHasVideo());
    }

    /** Urgent call for a contact without call composer lists her number as not available; tapped, it calls no one. */
    @Test
    public void urgentCallWithoutCallComposerTellsTheUser() {
        openAnna();
        ChatSteps.menu("Urgent call");
        assertTrue(shown().toString(), shown().containsAll(List.of(ANNA, "Call composer is not available for this contact")));
        ContactsTestSupport.tap(ANNA);
        assertNull(CallEngine.get().findCall(new URI(ANNA)));
    }

    /** Share file picks a file for the contact's chat; the menu's Share sends the contact as a vCard. */
    @Test
    public void shareActionsShareAFileAndTheContact() {
        openAnna();
        ContactsTestSupport.tap("Share file");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof FileBrowserActivity);
        back();
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof SingleChatActivity);
        back();

        ChatSteps.menu("Share");
        List<Intent> elsewhere = Host.startedElsewhere();
        Intent shared = elsewhere.get(elsewhere.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/x-vcard", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).contains("Anna"));
    }

    /** The star makes the contact a favourite, on the Favourites page; tapped again it takes her off. */
    @Test
    public void starAddsAndRemovesTheFavourite() {
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        ContactsTestSupport.tap(Host.top().findViewById(R.id.contact_profile_star));
        back();
        page(2);
        assertTrue(shown().toString(), shown().contains("Anna Verdi"));

        page(0);
        ContactsTestSupport.tap("Anna");
        ContactsTestSupport.tap(Host.top().findViewById(R.id.contact_profile_star));
        back();
        page(2);
        assertFalse(shown().toString(), shown().contains("Anna Verdi"));
    }
}
