package com.calmetra.wmc.recent;

import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/** The Recent tab lists the conversations, newest first, and opens each; with none it says so. */
@RunWith(RobolectricTestRunner.class)
public class RecentListTest {

    private static int top(String text) {
        int[] at = new int[2];
        ChatSteps.shown(text).getLocationOnScreen(at);
        return at[1];
    }

    /** The Recent row that reads text. */
    private static View rowView(String text) {
        View row = ChatSteps.shown(text);
        while (!(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The texts the Recent row that reads text shows, in order. */
    private static List<String> row(String text) {
        List<String> texts = new ArrayList<>();
        collect(rowView(text), texts);
        return texts;
    }

    /** The unread number the Recent row that reads text shows (0: none shown). */
    private static int unread(String text) {
        TextView count = (TextView) rowView(text).findViewById(R.id.recent_entry_unread_count);
        return count.isShown() ? Integer.parseInt(count.getText().toString()) : 0;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * Each row shows its own conversation's last entry, however the list reuses its rows
     * as they move (a chat's text never on a file's row); a group's row names it by its subject alone.
     */
    @Test
    public void eachRowShowsItsOwnEntry() {
        URI anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        URI ben = ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        URI carla = ChatSteps.rcsContact("Carla Verdi", "+393333333");
        ChatSteps.start();
        // ten new groups in a row: each one's first message reaches its row
        for (int i = 1; i <= 10; i++) {
            GroupChatInfo group = Network.incomingGroupChat(carla, "Group " + i, ben);
            Network.incomingGroupChatMessage(group.getUri(), carla, "hello group " + i);
            ChatSteps.settle();
            assertTrue(row("Group " + i).toString(), row("Group " + i).contains("hello group " + i));
        }
        Network.incomingFile(ben, "notes.pdf", "application/pdf", new byte[300]);
        ChatSteps.settle();
        GroupChatInfo trip = Network.incomingGroupChat(carla, "Trip", ben);
        Network.incomingGroupChatMessage(trip.getUri(), carla, "tickets booked");
        ChatSteps.settle();
        Network.incomingChatMessage(anna, "bring the map");
        ChatSteps.settle();

        List<String> annas = row("Anna Rossi");
        List<String> bens = row("Ben Bianchi");
        assertTrue(annas.toString(), annas.contains("bring the map") && !annas.contains("File"));
        assertTrue(bens.toString(), bens.contains("File") && !bens.contains("bring the map"));
        assertEquals("Trip", row("Trip").get(0));
        assertTrue(row("Trip").toString(), !row("Trip").contains(trip.getUri().getUsername()));
        // a new group's first message and the next one reach its row while Recent stays on screen
        assertTrue(row("Trip").toString(), row("Trip").contains("tickets booked"));
        Network.incomingGroupChatMessage(trip.getUri(), ben, "see you there");
        ChatSteps.settle();
        assertTrue(row("Trip").toString(), row("Trip").contains("see you there"));
        assertEquals(2, unread("Trip"));
        tap("Trip");
        ChatSteps.back();
        assertEquals(0, unread("Trip"));
    }

    /**
     * With no conversation yet the Recent tab says so (not "Loading…" for good); then one
     * row per conversation (chats and group chats), the newest first; a tap opens it.
     */
    @Test
    public void recentListShowsTheConversationsNewestFirstAndOpensThem() {
        URI anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        URI ben = ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        URI carla = ChatSteps.rcsContact("Carla Verdi", "+393333333");
        ChatSteps.start();
        assertNotNull(Host.find("No conversations yet"));
        assertNull(Host.find("Loading…"));

        Network.incomingChatMessage(anna, "hello");
        Network.incomingChatMessage(anna, "still there?");
        GroupChatInfo trip = Network.incomingGroupChat(ben, "Trip", carla);
        Network.incomingGroupChatMessage(trip.getUri(), ben, "tickets booked");
        Network.incomingChatMessage(carla, "call me");
        ChatSteps.settle();

        assertTrue(top("Carla Verdi") < top("Trip"));
        assertTrue(top("Trip") < top("Anna Rossi"));
        assertNotNull(Host.find("still there?"));
        View annasRow = (View) ChatSteps.shown("Anna Rossi").getParent().getParent().getParent();
        assertEquals("2", ((TextView) annasRow.findViewById(R.id.recent_entry_unread_count)).getText().toString());
        // a missed call from Carla: the Calls tab counts it; Recent's tab counts what its rows count
        Network.incomingCall("+393333333", false);
        ChatSteps.settle();
        Network.peerEndsCall("+393333333");
        ChatSteps.settle();
        assertEquals("1", ChatSteps.tabCount("Calls"));
        assertEquals(String.valueOf(unread("Anna Rossi") + unread("Trip") + unread("Carla Verdi")), ChatSteps.tabCount("Recent"));

        assertTrue(tap("Anna Rossi") instanceof SingleChatActivity);
        assertNotNull(Host.find("hello\nstill there?"));
        ChatSteps.back();
        assertTrue(tap("Trip") instanceof GroupChatActivity);
        assertNotNull(Host.find("tickets booked"));
    }

    /** A file, a contact card and a location each make a row saying what came; a tap opens its chat. */
    @Test
    public void fileContactCardAndLocationRowsOpenTheirChats() {
        URI anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        URI ben = ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        URI carla = ChatSteps.rcsContact("Carla Verdi", "+393333333");
        ChatSteps.start();
        Network.incomingFile(anna, "notes.pdf", "application/pdf", new byte[300]);
        Network.incomingFile(ben, "Eve.vcf", "text/x-vcard", "BEGIN:VCARD\nVERSION:3.0\nFN:Eve\nEND:VCARD\n".getBytes());
        Network.receiveLocation(carla, null, 45.4641, 9.1919, "Duomo di Milano");
        ChatSteps.settle();

        assertNotNull(Host.find("File"));
        assertNotNull(Host.find("Contact card received"));
        assertNotNull(Host.find("Duomo di Milano"));
        for (String name : new String[] {"Anna Rossi", "Ben Bianchi", "Carla Verdi"}) {
            assertTrue(name, tap(name) instanceof SingleChatActivity);
            assertNotNull(Host.find(name));
            ChatSteps.back();
        }
    }
}
