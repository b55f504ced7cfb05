package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.calmetra.wmc.Host;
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
import org.robolectric.RuntimeEnvironment;

import java.util.List;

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

    private static Notification latest() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertTrue(!all.isEmpty());
        return all.get(all.size() - 1);
    }

    /** The job: an incoming message is notified with its sender and text; tapping the notification opens that chat. */
    @Test
    public void messageNotificationOpensItsChat() {
        Network.incomingChatMessage(anna, "are you coming?");
        ChatSteps.settle();
        Notification notification = latest();
        assertEquals("Anna Rossi", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("are you coming?", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        assertTrue(Host.launch(shadowOf(notification.contentIntent).getSavedIntent()) instanceof SingleChatActivity);
        assertNotNull(Host.find("are you coming?"));
    }

    /** The job: a group chat message is notified; tapping the notification opens the group chat. */
    @Test
    public void groupMessageNotificationOpensTheGroupChat() {
        GroupChatInfo trip = Network.incomingGroupChat(anna, "Trip", ben);
        Network.incomingGroupChatMessage(trip.getUri(), ben, "tickets booked");
        ChatSteps.settle();

        assertTrue(Host.launch(shadowOf(latest().contentIntent).getSavedIntent()) instanceof GroupChatActivity);
        assertNotNull(Host.find("tickets booked"));
    }
}
