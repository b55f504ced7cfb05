package com.calmetra.wmc.chats;

import android.os.Looper;
import java.time.Duration;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.chats.ui.ChatParticipantsActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import it.fastweb.tryllo.R;

/** Group chat: start, send and receive, participants, topic, mute and leave. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private static final URI ANNA = new URI("tel:+391234567");
    private static final URI BEN = new URI("tel:+397654321");
    private static final URI CARLA = new URI("tel:+393333333");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static GroupChatInfo onlyGroup() {
        Map<String, GroupChatInfo> groups = Engine.get().map("groupchat.infos");
        assertEquals(1, groups.size());
        return groups.values().iterator().next();
    }

    private static boolean hasParticipant(GroupChatInfo info, URI uri) {
        for (GroupChatParticipant participant : info.getParticipants()) {
            if (URIUtils.compare(participant.getUri(), uri)) {
                return true;
            }
        }
        return false;
    }

    private static GroupChatActivity openGroup(URI group) {
        Intent intent = IntentCreator.Chat.openGroupChat(RuntimeEnvironment.getApplication(), group, null);
        GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The job: starting a group chat from the home screen makes the group and sends its first message. */
    @Test
    public void startedGroupChatHasItsParticipantsAndFirstMessage() {
        Intent start = IntentCreator.Chat.startGroupChat(RuntimeEnvironment.getApplication(), "hi all", ANNA, BEN);
        org.robolectric.android.controller.ActivityController<TabNavActivity> home = Robolectric.buildActivity(TabNavActivity.class).setup();
        settle();
        home.newIntent(start);
        settle();

        GroupChatInfo group = onlyGroup();
        assertEquals(GroupChatInfo.GroupChatType.GC_TYPE_RCS, group.getType());
        assertTrue(hasParticipant(group, ANNA) && hasParticipant(group, BEN));
        GroupChatMessage first = SingleChatTest.history(GroupChatMessageEntry.class, GroupChatMessageEntry.TYPE).get(0).getData();
        assertEquals("hi all", first.getContent());
        assertEquals(ChatMessage.State.STATE_SENT, first.getState());
    }

    /** The job: the group chat screen sends to the group and shows what a participant sends. */
    @Test
    public void groupChatSendsAndReceives() {
        GroupChatInfo group = Network.incomingGroupChat(ANNA, "Trip", BEN);
        GroupChatActivity activity = openGroup(group.getUri());

        ((EditText) activity.findViewById(R.id.chat_input_edittext)).setText("dinner at 8?");
        activity.findViewById(R.id.btn_chat_input_send).performClick();
        settle();
        GroupChatMessage sent = SingleChatTest.history(GroupChatMessageEntry.class, GroupChatMessageEntry.TYPE).get(0).getData();
        assertEquals("dinner at 8?", sent.getContent());
        assertFalse(sent.getIncoming());
        assertTrue(URIUtils.compare(group.getUri(), sent.getGroupChatURI()));

        assertTrue(Network.groupChatMessageDelivered(sent.getId(), null));
        settle();
        assertEquals(GroupChatMessage.PartialDeliverState.FULL, sent.getDeliverPartialState());

        GroupChatMessage received = Network.incomingGroupChatMessage(group.getUri(), BEN, "yes!");
        settle();
        assertTrue(received.getIncoming());
        assertEquals(2, SingleChatTest.history(GroupChatMessageEntry.class, GroupChatMessageEntry.TYPE).size());
    }

    /** The job: participants are listed, added from the picker, and leave; the topic follows the network. */
    @Test
    public void participantsAreAddedAndLeaveAndTheTopicChanges() {
        GroupChatInfo group = Network.incomingGroupChat(ANNA, "Trip", BEN);
        ChatParticipantsActivity participants = Robolectric.buildActivity(ChatParticipantsActivity.class,
                IntentCreator.Chat.openParticipants(RuntimeEnvironment.getApplication(), group.getUri())).setup().get();
        settle();

        Set<URI> picked = new HashSet<>();
        picked.add(CARLA);
        Fragment fragment = participants.getSupportFragmentManager().getFragments().get(0);
        fragment.onActivityResult(10, Activity.RESULT_OK, new Intent().putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS", (HashSet<URI>) picked));
        settle();
        assertTrue(hasParticipant(GroupChatAPI.find(group.getUri()), CARLA));

        assertTrue(Network.groupChatLeft(group.getUri(), BEN));
        settle();
        assertFalse(hasParticipant(GroupChatAPI.find(group.getUri()), BEN));

        assertTrue(Network.groupChatSubject(group.getUri(), "Dinner"));
        settle();
        assertEquals("Dinner", GroupChatAPI.find(group.getUri()).getSubject());
    }

    /** The job: a muted group chat raises no notification; leaving closes the group. */
    @Test
    public void mutedGroupIsSilentAndLeavingClosesIt() throws Exception {
        GroupChatInfo group = Network.incomingGroupChat(ANNA, "Trip", BEN);
        Preferences.setMutedGroupChats("[{\"peer\":\"" + group.getUri().getUsername()
                + "\",\"timestamp\":" + System.currentTimeMillis() + ",\"muteduration\":0,\"forever\":true}]");
        Robolectric.buildActivity(TabNavActivity.class).setup();
        settle();
        // the app subscribes its notifications in the background (an AsyncTask): wait for it
        java.util.concurrent.FutureTask<Void> subscribed = new java.util.concurrent.FutureTask<>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(subscribed);
        subscribed.get(10, java.util.concurrent.TimeUnit.SECONDS);
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "settings_notification_foreground", true);
        Preferences.putBoolean(RuntimeEnvironment.getApplication(), "settings_notification_group_chat", true);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(notifications).size();
        Network.incomingGroupChatMessage(group.getUri(), BEN, "psst");
        settle();
        assertEquals(before, shadowOf(notifications).size());

        GroupChatActivity activity = openGroup(group.getUri());
        assertNotNull(activity.getFragment());
        com.calmetra.wmc.chats.controllers.ChatController controller =
                new com.calmetra.wmc.chats.controllers.ChatController(group.getUri());
        controller.leaveGroupChat(group.getUri());
        settle();
        assertEquals(GroupChatInfo.GroupChatState.GC_STATE_CLOSED, GroupChatAPI.find(group.getUri()).getState());
    }

    // -- helpers

    static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }
}
