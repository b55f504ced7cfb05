package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import it.fastweb.tryllo.R;

/** Chat notifications from the start: a message from a chat that is not open is notified; tapping the notification opens its chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

    private URI anna;
    private URI ben;

    @Before
    public void start() {
        anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ben = ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        ChatSteps.start();
    }

    /** An incoming message is notified with its sender and text; tapping the notification opens that chat. */
    @Test
    public void messageNotificationOpensItsChat() {
        Network.incomingChatMessage(anna, "are you coming?");
        ChatSteps.settle();
        Notification notification = ChatSteps.latestNotification();
        assertEquals("Anna Rossi", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("are you coming?", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        Host.launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertTrue(ChatSteps.settle() instanceof SingleChatActivity);
        assertNotNull(Host.find("are you coming?"));
    }

    /** An incoming file is notified; tapping the notification opens its chat, where the file waits to be accepted. */
    @Test
    public void fileNotificationOpensItsChat() {
        Network.incomingFile(anna, "beach.jpg", "image/jpeg", new byte[3000]);
        ChatSteps.settle();
        assertEquals("Anna Rossi", String.valueOf(ChatSteps.latestNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));

        assertTrue(Host.launch(shadowOf(ChatSteps.latestNotification().contentIntent).getSavedIntent()) instanceof SingleChatActivity);
        View accept = Host.top().findViewById(R.id.chat_stub_accept_button);
        // a button a finger can find
        assertTrue(accept.isShown() && accept.getHeight() >= 24 * accept.getResources().getDisplayMetrics().density);
    }

    /** A group chat message is notified; tapping the notification opens the group chat. */
    @Test
    public void groupMessageNotificationOpensTheGroupChat() {
        GroupChatInfo trip = Network.incomingGroupChat(anna, "Trip", ben);
        Network.incomingGroupChatMessage(trip.getUri(), ben, "tickets booked");
        ChatSteps.settle();

        Host.launch(shadowOf(ChatSteps.latestNotification().contentIntent).getSavedIntent());
        assertTrue(ChatSteps.settle() instanceof GroupChatActivity);
        assertNotNull(Host.find("tickets booked"));
    }

    /**
     * With Settings > Notifications > Mute group chats on, a group message is neither
     * notified nor sounded, Recent marks the group muted, and the open group still shows what comes in.
     */
    @Test
    public void mutedGroupChatsStaySilent() {
        ShellSteps.openSettings("Notifications");
        Host.click(ShellSteps.checkBox("Mute group chats"));
        Host.click("Recent");
        GroupChatInfo trip = Network.incomingGroupChat(anna, "Trip", ben);
        Network.incomingGroupChatMessage(trip.getUri(), ben, "tickets booked");
        ChatSteps.settle();

        assertTrue(ChatSteps.notifications().isEmpty());
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.chat_item_muted).getVisibility());
        ChatSteps.tap("Trip");
        Network.incomingGroupChatMessage(trip.getUri(), ben, "platform 2");
        ChatSteps.settle();
        // joined to Ben's balloon of the same minute
        assertNotNull(Host.find("tickets booked\nplatform 2"));
    }
}
