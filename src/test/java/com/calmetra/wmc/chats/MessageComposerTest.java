package com.calmetra.wmc.chats;

import static com.calmetra.wmc.chats.ChatSteps.message;
import static com.calmetra.wmc.chats.ChatSteps.send;
import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.stub.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import it.fastweb.tryllo.R;

/** New message from the Recent list's action: to one contact it opens that chat; to several it starts a group chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerTest {

    @Before
    public void startWithTwoContacts() {
        ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        ChatSteps.start();
        ChatSteps.tapAction("Message composer");
    }

    /** A new message to one contact opens their chat, which sends it. */
    @Test
    public void messageToOneContactOpensTheirChatAndSends() {
        tap("Chat");
        tap("Anna");
        send("hello from a new message");
        ChatMessage sent = message("hello from a new message");
        assertEquals("+391234567", sent.getPeer().getUsername());
        assertEquals(ChatMessage.State.STATE_SENT, sent.getState());
    }

    /** A new message with a topic to several contacts starts a group chat with them. */
    @Test
    public void messageToSeveralContactsStartsAGroupChat() {
        tap("Group chat");
        tap("Anna");
        tap("Ben");
        ((EditText) Host.top().findViewById(R.id.input_field)).setText("Weekend");
        ChatSteps.tapAction("Done");
        send("who is in?");

        Map<String, GroupChatInfo> groups = Engine.get().map("groupchat.infos");
        assertEquals(1, groups.size());
        GroupChatInfo group = groups.values().iterator().next();
        assertEquals("Weekend", group.getSubject());
        assertEquals(2, group.getParticipants().size());
        assertEquals("who is in?", ChatSteps.history(GroupChatMessageEntry.class).get(0).getData().getContent());
    }
}
