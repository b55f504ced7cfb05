package com.calmetra.wmc.chats;

import static com.calmetra.wmc.chats.ChatSteps.message;
import static com.calmetra.wmc.chats.ChatSteps.send;
import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chat tests rest on, met from the start: emoticons in text, SMS in GSM-only mode, how far a group message got. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private URI anna;
    private URI ben;

    @Before
    public void start() {
        anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ben = ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        Host.addContact("Carla Verdi", "+393333333");
        ChatSteps.start();
    }

    /** ":-)" is one emoticon (the longest expression wins) and an emoticon inside a link stays text. */
    @Test
    public void emoticonsBecomeImagesExceptInsideLinks() {
        Network.incomingChatMessage(anna, "hi");
        ChatSteps.settle();
        tap("Anna Rossi");
        send("hi :-) and :) see http://example.com/:)");
        Spanned shown = (Spanned) ((TextView) ChatSteps.shown("hi :-) and :) see http://example.com/:)")).getText();
        ImageSpan[] spans = shown.getSpans(0, shown.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(3, shown.getSpanStart(spans[0]));
        assertEquals(6, shown.getSpanEnd(spans[0]));
    }

    /**
     * With "GSM alphabet only" chosen in Settings, an SMS with a character the GSM alphabet lacks
     * waits for the user, who agrees to send it as written (leaving the GSM-only mode).
     */
    @Test
    public void smsInGsmModeWaitsForTheUserOverCharactersTheGsmAlphabetLacks() {
        tap("More");
        tap("Messaging");
        ChatSteps.scrollToAndTap("SMS characters");
        tap("GSM alphabet only");
        tap("Recent");
        Network.incomingChatMessage(new URI("sms:+393333333"), "ciao");
        ChatSteps.settle();
        tap("Carla Verdi");
        send("Ciao Ćosa");
        assertEquals(1, ChatSteps.history(ChatMessageEntry.class).size());
        tap("Yes");
        assertEquals(ChatMessage.Tech.TECH_XMS, message("Ciao Ćosa").getTech());
    }

    /** A group message is partially delivered until every participant has it, then delivered. */
    @Test
    public void groupMessageIsDeliveredOnlyWhenAllParticipantsHaveIt() {
        Network.incomingGroupChat(anna, "Trip", ben);
        ChatSteps.settle();
        tap("Trip");
        send("hello both");
        GroupChatMessage sent = ChatSteps.history(GroupChatMessageEntry.class).get(0).getData();
        assertEquals(InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT, InstantMessageWrapper.getGCMessageState(sent));
        assertTrue(Network.groupChatMessageDelivered(sent.getId(), anna));
        ChatSteps.settle();
        assertEquals(InstantMessageWrapper.InstantMessageWrapperState.STATE_PARTIALLY_DELIVERED, InstantMessageWrapper.getGCMessageState(sent));
        assertTrue(Network.groupChatMessageDelivered(sent.getId(), ben));
        ChatSteps.settle();
        assertEquals(InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED, InstantMessageWrapper.getGCMessageState(sent));
    }
}
