/*
 * Robolectric tests that share content into the app as another app would, pick a contact and check
 * what reached that contact. Each test adds a device contact, starts the app through Host up to
 * its home screen, sets the peer's capabilities on the stub network, then launches an ACTION_SEND
 * intent and taps through the contact picker.
 */
package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExternalIntentReceiverTest {

    /**
     * Text shared from another app asks for the contacts to send it to, and goes to the
     * picked contact's chat.
     */
    @Test
    public void sharedTextIsSentToThePickedContact() {
        // The contact is added before start so it is already on the device when the app launches.
        Host.addContact("Anna Bianchi", "+393471234567");
        Host.start();
        Network.peerCapabilities("tel:+393471234567", "RCSEENABLED", "RCSIM");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A link worth reading");
        Host.launch(share);
        UserSteps.tap("Anna");
        // The result of Done must be the chat screen, not the picker or the home screen.
        assertTrue(UserSteps.tapAction("Done") instanceof SingleChatActivity);

        List<ChatMessageEntry> messages = ChatSteps.history(ChatMessageEntry.class);
        // The newest history entry is taken as the message just sent; an empty history would throw
        // here.
        ChatMessage sent = messages.get(messages.size() - 1).getData();
        assertEquals("A link worth reading", sent.getContent());
        assertEquals(new URI("tel:+393471234567"), sent.getPeer());
        assertFalse(sent.getIncoming());
    }

    /**
     * A contact card shared from another app goes to the picked contact with its web
     * address, its address fields in place and its note's line break.
     */
    @Test
    public void sharedContactCardIsSentWhole() throws Exception {
        // The card is written to external storage, which Host keeps mounted, and shared as a file
        // Uri.
        File card = new File(Environment.getExternalStorageDirectory(), "Eve.vcf");
        try (FileOutputStream out = new FileOutputStream(card)) {
            // The NOTE holds a literal backslash followed by n, not a line break, and every line
            // ends in CRLF.
            out.write(("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Eve Neri\r\nADR;TYPE=HOME:;;Via Roma 1;Milano;;20121;Italia\r\n"
                    + "URL:http://www.example.com\r\nNOTE:first\\nsecond\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
        }
        Host.addContact("Anna Bianchi", "+393471234567");
        Host.start();
        Network.peerCapabilities("tel:+393471234567", "RCSEENABLED", "RCSIM", "RCSIM-FT");
        Host.launch(new Intent(Intent.ACTION_SEND).setType("text/x-vcard").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(card)));
        UserSteps.tap("Anna");
        UserSteps.tapAction("Done");

        // Reads back the first file the stub network recorded for the peer, as UTF-8 text.
        String sent = new String(Files.readAllBytes(Paths.get(FileStore.fullpath(
                Network.filesSentTo(new URI("tel:+393471234567")).get(0).getFilePath()))), StandardCharsets.UTF_8);
        // Each expected line includes its surrounding CRLFs, so it must appear whole and
        // unchanged.
        assertTrue(sent, sent.contains("\r\nADR;TYPE=HOME:;;Via Roma 1;Milano;;20121;Italia\r\n"));
        assertTrue(sent, sent.contains("\r\nURL:http://www.example.com\r\n"));
        assertTrue(sent, sent.contains("\r\nNOTE:first\\nsecond\r\n"));
    }
}
