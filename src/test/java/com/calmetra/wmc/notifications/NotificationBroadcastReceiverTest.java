package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import com.dortatra.wcl.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationBroadcastReceiverTest {

    /** The job: a reply spoken on the watch opens the chat with that reply to send. */
    @Test
    public void watchReplyOpensTheChatWithTheReply() {
        Application app = RuntimeEnvironment.getApplication();
        Intent reply = new Intent("it.fastweb.tryllointent.action.ACTION_WEAR_TEXT");
        reply.putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", new URI("tel:+393471234567"));
        Bundle results = new Bundle();
        results.putCharSequence("it.fastweb.tryllo.wearable.notifications.REPLY", "On my way");
        RemoteInput.addResultsToIntent(new RemoteInput[] {
                new RemoteInput.Builder("it.fastweb.tryllo.wearable.notifications.REPLY").build()}, reply, results);

        new NotificationBroadcastReceiver().onReceive(app, reply);

        Intent chat = shadowOf(app).getNextStartedActivity();
        assertNotNull(chat);
        assertTrue(String.valueOf(chat.getExtras()).contains("On my way"));
    }
}
