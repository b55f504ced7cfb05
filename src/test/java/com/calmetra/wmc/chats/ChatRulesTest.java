package com.calmetra.wmc.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import it.fastweb.tryllo.R;

/** The rules the chat jobs rest on: emoticons in text, SMS text, and how far a group message got. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {

    private static final URI ANNA = new URI("tel:+391234567");
    private static final URI BEN = new URI("tel:+397654321");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** ":-)" is one emoticon (the longest expression wins) and an emoticon inside a link stays text. */
    @Test
    public void emoticonsBecomeImagesExceptInsideLinks() {
        TabNavActivity activity = Robolectric.buildActivity(TabNavActivity.class).setup().get();
        settle();
        SpannableString text = EmoticonManager.getInstance().replaceEmoticonsWithImages(activity,
                "hi :-) and :) see http://example.com/:)", R.dimen.chat_message_emoticon_size);
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(6, text.getSpanEnd(spans[0]));
    }

    /** For SMS in GSM mode a character the GSM alphabet lacks is replaced; a chat message keeps it. */
    @Test
    public void smsTextIsMadeToFitTheGsmAlphabet() {
        Robolectric.buildActivity(TabNavActivity.class).setup();
        Preferences.setSmsInputmode(ChatValues.SmsInputMode.GSM);
        assertEquals("Ciao Cosa", ChatUtils.normalizeMessage("Ciao Ćosa", ChatMessage.Tech.TECH_XMS));
        assertEquals("Ciao Ćosa", ChatUtils.normalizeMessage("Ciao Ćosa", ChatMessage.Tech.TECH_IM));
    }

    /** A group message is partially delivered until every participant has it, then delivered. */
    @Test
    public void groupMessageIsDeliveredOnlyWhenAllParticipantsHaveIt() {
        Robolectric.buildActivity(TabNavActivity.class).setup();
        GroupChatInfo group = Network.incomingGroupChat(ANNA, "Trip", BEN);
        GroupChatAPI.sendMessage(group.getUri(), "hello both".getBytes(), null);
        settle();
        GroupChatMessage sent = null;
        for (com.dortatra.wcl.Entry entry : com.dortatra.wcl.stub.Engine.get().history()) {
            if (entry instanceof com.dortatra.wcl.GroupChatMessageEntry) {
                sent = ((com.dortatra.wcl.GroupChatMessageEntry) entry).getData();
            }
        }
        assertEquals(InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT, InstantMessageWrapper.getGCMessageState(sent));
        assertTrue(Network.groupChatMessageDelivered(sent.getId(), ANNA));
        assertEquals(InstantMessageWrapper.InstantMessageWrapperState.STATE_PARTIALLY_DELIVERED, InstantMessageWrapper.getGCMessageState(sent));
        assertTrue(Network.groupChatMessageDelivered(sent.getId(), BEN));
        assertEquals(InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED, InstantMessageWrapper.getGCMessageState(sent));
    }
}
