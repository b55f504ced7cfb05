package com.calmetra.wmc.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calmetra.wmc.chats.ui.MessageComposerActivity;
import com.calmetra.wmc.chats.ui.MessageComposerFragment;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import it.fastweb.tryllo.R;

/** New message: to one contact it opens that chat and sends; to several it starts a group chat. */
@RunWith(RobolectricTestRunner.class)
public class MessageComposerTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_SMS);
        // the user is provisioned (the composer leaves the user's own number out of a group), and
        // the app has started: the engine keeps its state for the whole test class
        RuntimeEnvironment.getApplication().getSharedPreferences("wcl_engine", 0).edit()
                .putString("provisioned_msisdn", "+393331234567").commit();
        Robolectric.buildActivity(com.calmetra.wmc.SplashScreenActivity.class).setup();
        settle();
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(100); // lets the app's background work run
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The composer with the recipients picked from the contact picker. */
    private static MessageComposerActivity compose(URI... recipients) {
        MessageComposerActivity activity = Robolectric.buildActivity(MessageComposerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageComposerActivity.class)).setup().get();
        settle();
        java.util.HashSet<URI> picked = new java.util.HashSet<>(java.util.Arrays.asList(recipients));
        fragment(activity).onActivityResult(9, android.app.Activity.RESULT_OK,
                new Intent().putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", picked));
        settle();
        return activity;
    }

    private static MessageComposerFragment fragment(MessageComposerActivity activity) {
        return (MessageComposerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.chat_screen_container);
    }

    /** The job: a message to one contact opens that chat, which sends it. */
    @Test
    public void messageToOneContactOpensTheChatAndSends() {
        MessageComposerActivity activity = compose(new URI("tel:+391234567"));
        assertTrue(fragment(activity).sendMessage("hello from the composer"));
        settle();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chat);
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        Robolectric.buildActivity(SingleChatActivity.class, chat).setup();
        settle();
        boolean sent = false;
        for (Entry entry : Engine.get().history()) {
            sent |= entry instanceof ChatMessageEntry && "hello from the composer".equals(((ChatMessageEntry) entry).getData().getContent());
        }
        assertTrue(sent);
    }

    /** The job: a message with a topic to several contacts starts a group chat with them. */
    @Test
    public void messageToSeveralContactsStartsAGroupChat() {
        MessageComposerActivity activity = compose(new URI("tel:+391234567"), new URI("tel:+397654321"));
        EditText topic = (EditText) activity.findViewById(R.id.input_field);
        if (topic != null) {
            topic.setText("Weekend");
        }
        assertTrue(fragment(activity).sendMessage("who is in?"));
        settle();

        Map<String, GroupChatInfo> groups = Engine.get().map("groupchat.infos");
        assertEquals(1, groups.size());
        GroupChatInfo group = groups.values().iterator().next();
        assertEquals(2, group.getParticipants().size());
        boolean first = false;
        for (Entry entry : Engine.get().history()) {
            first |= entry instanceof GroupChatMessageEntry && "who is in?".equals(((GroupChatMessageEntry) entry).getData().getContent());
        }
        assertTrue(first);
    }
}
