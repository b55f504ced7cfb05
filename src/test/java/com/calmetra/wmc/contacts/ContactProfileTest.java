package com.calmetra.wmc.contacts;

import static com.calmetra.wmc.contacts.ContactsTestSupport.ANNA;
import static com.calmetra.wmc.contacts.ContactsTestSupport.shown;
import static com.calmetra.wmc.contacts.ContactsTestSupport.start;
import static com.calmetra.wmc.contacts.ContactsTestSupport.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.provider.ContactsContract;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileActivity;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A contact's profile, opened from the Contacts tab, and its actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactProfileTest {

    /** The job: the profile shows the contact's names and number, and its Chat action opens the chat. */
    @Test
    public void profileShowsTheContactAndOpensItsChat() {
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM");
        start();
        tab("Contacts");
        ContactsTestSupport.tap("Anna");
        assertTrue(Host.top() instanceof ContactProfileActivity);
        List<String> shown = shown();
        assertTrue(shown.toString(), shown.containsAll(List.of("Anna", "Verdi", "Mobile", ANNA)));

        ContactsTestSupport.tap("Chat");
        assertTrue(String.valueOf(Host.top()), Host.top() instanceof SingleChatActivity);
    }
}
