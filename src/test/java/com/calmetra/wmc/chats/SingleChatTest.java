package com.calmetra.wmc.chats;

import static com.calmetra.wmc.chats.ChatSteps.longPress;
import static com.calmetra.wmc.chats.ChatSteps.message;
import static com.calmetra.wmc.chats.ChatSteps.send;
import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;

import it.fastweb.tryllo.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One-to-one chat from the start: Anna (an RCS user) writes, the user opens her conversation from
 * the Recent list and chats; a long press on a message offers resend, delete, copy and forward.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

    private URI anna;
    private URI ben;

    @Before
    public void openAnnasChat() {
        anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ben = ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        ChatSteps.start();
        Network.incomingChatMessage(anna, "hi");
        ChatSteps.settle();
        tap("Anna Rossi");
    }

    /**
     * Typed text (the peer is told the user types) with an emoticon from the emoticon
     * keyboard is sent by the Send button typing shows; it is SENT, then DELIVERED and DISPLAYED as
     * the peer reports. A second text is sent the same way; a blank one is not.
     */
    @Test
    public void typedMessageWithAnEmoticonIsSentAndMarkedByThePeersReports() {
        EditText input = (EditText) Host.top().findViewById(R.id.chat_input_edittext);
        input.setText("hello");
        input.setSelection(input.length());
        assertEquals(Boolean.TRUE, Engine.get().map("chat.isTypingSent").get(anna.toString()));
        ChatSteps.pickEmoticon();
        String typed = input.getText().toString();
        assertTrue(typed, typed.startsWith("hello :"));
        Host.click(Host.top().findViewById(R.id.btn_chat_input_send));
        ChatSteps.settle();
        ChatMessage sent = message(typed.trim());
        assertFalse(sent.getIncoming());
        assertEquals(ChatMessage.State.STATE_SENT, sent.getState());
        Spanned shown = (Spanned) ((TextView) ChatSteps.shown(typed.trim())).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

        assertTrue(Network.chatMessageDelivered(sent.getId()));
        ChatSteps.settle();
        assertEquals(ChatMessage.State.STATE_DELIVERED, message(typed.trim()).getState());
        assertTrue(Network.chatMessageDisplayed(sent.getId()));
        ChatSteps.settle();
        assertEquals(ChatMessage.State.STATE_DISPLAYED, message(typed.trim()).getState());
        send("and again");
        assertFalse(message("and again").getIncoming());
        ChatSteps.sendBlank();
    }

    /**
     * The peer's message shows in the open chat, under today's day, and is reported read;
     * the peer's typing shows. With the emoticon keyboard open, another peer's notification opens his chat.
     */
    @Test
    public void peersMessageIsShownAndReadAndTheirTypingShows() {
        Network.incomingChatMessage(anna, "are you there?");
        ChatSteps.settle();
        assertNotNull(Host.find("hi\nare you there?"));
        assertEquals("Today", ((TextView) Host.top().findViewById(R.id.tv_chat_separator_content)).getText().toString());
        assertTrue(message("are you there?").getDisplayed());

        Network.chatIsTyping(anna, true);
        ChatSteps.settle();
        assertNotNull(Host.find("Anna Rossi is typing…"));

        tap(Host.top().findViewById(R.id.chat_input_emoticon_button));
        Network.incomingChatMessage(ben, "lunch?");
        ChatSteps.settle();
        Host.launch(shadowOf(ChatSteps.latestNotification().contentIntent).getSavedIntent());
        assertNotNull(Host.find("lunch?"));
    }

    /** A long press on a failed message resends it; a long press then deletes a message; two picked in Delete messages are deleted. */
    @Test
    public void failedMessageIsResentAndAMessageIsDeleted() {
        send("first try");
        assertTrue(Network.chatMessageFailed(message("first try").getId()));
        ChatSteps.settle();
        longPress("first try");
        tap("Resend");
        assertEquals(ChatMessage.State.STATE_SENT, message("first try").getState());

        longPress("first try");
        tap("Delete");
        tap("Delete");
        assertNull(Host.find("first try"));
        for (com.dortatra.wcl.ChatMessageEntry entry : ChatSteps.history(com.dortatra.wcl.ChatMessageEntry.class)) {
            assertFalse("first try".equals(entry.getData().getContent()));
        }

        send("second try");
        ChatSteps.menu("Delete messages");
        tap(UserSteps.beside("hi", R.id.chat_stub_selected_checkbox));
        tap(UserSteps.beside("second try", R.id.chat_stub_selected_checkbox));
        tap("Delete");
        tap("Delete");
        assertNull(Host.find("hi"));
        assertNull(Host.find("second try"));
    }

    /** Copy puts a message's text on the clipboard; forward sends it to another contact. */
    @Test
    public void messageIsCopiedAndForwarded() {
        longPress("hi");
        tap("Copy text");
        ClipboardManager clipboard = (ClipboardManager) Host.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        longPress("hi");
        tap("Forward");
        tap("Ben");
        // Ben's chat opens with the text ready to send
        assertTrue(Host.top() instanceof SingleChatActivity);
        assertNotNull(Host.find("Ben Bianchi"));
        assertEquals("hi", ((TextView) Host.top().findViewById(R.id.chat_input_edittext)).getText().toString());
        send("hi");
        assertEquals("+397654321", message("hi").getPeer().getUsername());
    }

    /** A contact card the peer sends shows its name, number and e-mail in the chat. */
    @Test
    public void peersContactCardShowsItsNumberAndEmail() {
        FileTransferInfo card = Network.incomingFile(anna, "Eve.vcf", "text/x-vcard",
                "BEGIN:VCARD\nVERSION:3.0\nFN:Eve Neri\nTEL:+393471112222\nEMAIL:eve@example.com\nEND:VCARD\n".getBytes());
        ChatSteps.settle();
        tap(Host.find(Host.top().getWindow().getDecorView(), view -> view.getId() == R.id.chat_stub_accept_button));
        tap("No"); // files are not to be accepted automatically
        assertTrue(Network.fileTransferCompleted(card.getId()));
        ChatSteps.settle();
        assertTrue(ChatSteps.shown("Eve Neri").isShown());
        assertTrue(ChatSteps.shown("+393471112222").isShown());
        assertTrue(ChatSteps.shown("eve@example.com").isShown());
    }
}
