package com.calmetra.wmc.chats;

import static com.calmetra.wmc.chats.ChatSteps.send;
import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Group chat from the start: Anna invites the user and Ben to "Trip"; the user opens it from the Recent list. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    private URI anna;
    private URI ben;
    private GroupChatInfo trip;

    @Before
    public void openTheGroup() {
        anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ben = ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        ChatSteps.rcsContact("Carla Verdi", "+393333333");
        ChatSteps.start();
        trip = Network.incomingGroupChat(anna, "Trip", ben);
        ChatSteps.settle();
        tap("Trip");
    }

    private static boolean hasParticipant(GroupChatInfo info, URI uri) {
        for (GroupChatParticipant participant : info.getParticipants()) {
            if (URIUtils.compare(participant.getUri(), uri) && participant.getState() != GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT) {
                return true;
            }
        }
        return false;
    }

    /** The group chat sends (two texts; a blank one not) to the group and shows what a participant sends, with their name. */
    @Test
    public void groupChatSendsAndReceives() {
        send("dinner at 8?");
        GroupChatMessage sent = ChatSteps.history(GroupChatMessageEntry.class).get(0).getData();
        assertEquals("dinner at 8?", sent.getContent());
        assertTrue(URIUtils.compare(trip.getUri(), sent.getGroupChatURI()));
        assertTrue(Network.groupChatMessageDelivered(sent.getId(), null));
        ChatSteps.settle();
        assertEquals(GroupChatMessage.PartialDeliverState.FULL, sent.getDeliverPartialState());
        send("or at 9?");
        assertEquals("or at 9?", ChatSteps.history(GroupChatMessageEntry.class).get(1).getData().getContent());
        ChatSteps.sendBlank();

        Network.incomingGroupChatMessage(trip.getUri(), anna, "yes!");
        Network.incomingGroupChatMessage(trip.getUri(), ben, "me too");
        Network.incomingGroupChatMessage(trip.getUri(), ben, "I bring wine");
        ChatSteps.settle();
        for (int open = 0; open < 2; open++) {
            // one balloon per sender under their name, Ben's two joined; the same when opened again from its history
            assertNotNull(Host.find(balloon("yes!"), "Anna Rossi"));
            assertNotNull(Host.find(balloon("me too\nI bring wine"), "Ben Bianchi"));
            ChatSteps.back();
            tap("Trip");
        }
    }

    /** The conversation's row (balloon) that shows text. */
    private static View balloon(String text) {
        View view = ChatSteps.shown(text);
        while (!(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The participants screen lists them and adds one from the picker; the topic and leavers come from the network. */
    @Test
    public void participantsAreListedAndAddedAndTheTopicComesFromTheNetwork() {
        assertTrue(Network.groupChatSubject(trip.getUri(), "Dinner"));
        assertTrue(Network.groupChatLeft(trip.getUri(), ben));
        ChatSteps.settle();
        assertNotNull(Host.find("Dinner"));
        assertNotNull(Host.find("Ben Bianchi left the group"));
        assertFalse(hasParticipant(GroupChatAPI.find(trip.getUri()), ben));

        ChatSteps.menu("Participants");
        assertNotNull(Host.find("Anna Rossi"));
        ChatSteps.tapAction("Add participants");
        tap("Carla");
        ChatSteps.tapAction("Done");
        assertNotNull(Host.find("Carla Verdi"));
        assertTrue(hasParticipant(GroupChatAPI.find(trip.getUri()), new URI("tel:+393333333")));
    }

    /** Leaving the group (and confirming) closes it. */
    @Test
    public void leavingTheGroupClosesIt() {
        ChatSteps.menu("Leave group");
        tap("Leave");
        assertEquals(GroupChatInfo.GroupChatState.GC_STATE_CLOSED, GroupChatAPI.find(trip.getUri()).getState());
        assertNull(Host.find("Type a message"));
    }
}
