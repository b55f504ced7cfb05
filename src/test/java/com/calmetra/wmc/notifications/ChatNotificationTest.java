package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.RemoteInput;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Chat notifications: a message from a chat that is not open is notified, and a reply from the notification is sent. */
@RunWith(RobolectricTestRunner.class)
public class ChatNotificationTest {

    private static final URI ANNA = new URI("tel:+395550001");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        // no chat is open (a chat left open by an earlier test would silence its peer)
        com.calmetra.wmc.chats.ChatManager.getInstance().setCurrentChat(null);
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The job: an incoming message raises a notification; replying through it sends the reply to the peer. */
    @Test
    public void incomingMessageIsNotifiedAndAnsweredFromTheNotification() throws Exception {
        Robolectric.buildActivity(TabNavActivity.class).setup();
        settle();
        // the app subscribes its notifications in the background (an AsyncTask): wait for it
        java.util.concurrent.FutureTask<Void> subscribed = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(subscribed);
        subscribed.get(10, java.util.concurrent.TimeUnit.SECONDS);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(manager).size();
        // the user has message notifications on
        com.calmetra.wmc.utils.Preferences.putBoolean(RuntimeEnvironment.getApplication(), "settings_notification_foreground", true);
        com.calmetra.wmc.utils.Preferences.putBoolean(RuntimeEnvironment.getApplication(), "settings_notification_background", true);
        com.calmetra.wmc.utils.Preferences.putBoolean(RuntimeEnvironment.getApplication(), "settings_notification_chat", true);

        Network.incomingChatMessage(ANNA, "are you coming?");
        settle();
        assertTrue(shadowOf(manager).size() > before);
        Notification notification = shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
        assertNotNull(notification.contentIntent);

        Intent reply = new Intent("it.fastweb.tryllointent.action.ACTION_WEAR_TEXT")
                .putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", ANNA);
        Bundle results = new Bundle();
        results.putCharSequence("it.fastweb.tryllo.wearable.notifications.REPLY", "on my way");
        RemoteInput.addResultsToIntent(new RemoteInput[] {
                new RemoteInput.Builder("it.fastweb.tryllo.wearable.notifications.REPLY").build()}, reply, results);
        new NotificationBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), reply);
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        Robolectric.buildActivity(SingleChatActivity.class, chat).setup();
        settle();

        boolean replied = false;
        for (Entry entry : Engine.get().history()) {
            replied |= entry instanceof ChatMessageEntry && !entry.isIncoming()
                    && "on my way".equals(((ChatMessageEntry) entry).getData().getContent());
        }
        assertTrue(replied);
    }
}
