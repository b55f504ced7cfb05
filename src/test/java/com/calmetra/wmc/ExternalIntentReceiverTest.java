package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalIntentReceiverTest {

    /**
     * The job: text shared from another app asks for the contacts to send it to, and goes to the
     * picked contact's chat.
     */
    @Test
    public void sharedTextIsSentToThePickedContact() {
        Host.addContact("Anna Bianchi", "+393471234567");
        Host.start();
        Network.peerCapabilities("tel:+393471234567", "RCSEENABLED", "RCSIM");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A link worth reading");
        Host.launch(share);
        RestSteps.tap("Anna");
        assertTrue(RestSteps.tapAction("Done") instanceof SingleChatActivity);

        List<ChatMessageEntry> messages = ChatSteps.history(ChatMessageEntry.class);
        ChatMessage sent = messages.get(messages.size() - 1).getData();
        assertEquals("A link worth reading", sent.getContent());
        assertEquals(new URI("tel:+393471234567"), sent.getPeer());
        assertFalse(sent.getIncoming());
    }
}
