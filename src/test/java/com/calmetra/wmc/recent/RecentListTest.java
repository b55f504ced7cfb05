package com.calmetra.wmc.recent;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.stub.Engine;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fastweb.tryllo.R;

/** The Recent tab lists the conversations the engine holds, newest first, and opens each. */
@RunWith(RobolectricTestRunner.class)
public class RecentListTest {

    private static final URI ANNA = new URI("tel:+391234567");
    private static final URI BEN = new URI("tel:+397654321");
    private static final URI CARLA = new URI("tel:+393333333");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static ListAdapter recentRows(TabNavActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.chatlist_listview);
        assertNotNull(list);
        return list.getAdapter();
    }

    private static RecentEntry row(ListAdapter rows, int i) {
        return (RecentEntry) rows.getItem(i);
    }

    /** The job: one row per conversation (chats and group chats), the newest first; a click opens it. */
    @Test
    public void recentListShowsTheEnginesConversationsAndOpensThem() {
        Network.incomingChatMessage(ANNA, "hello");
        Network.incomingChatMessage(ANNA, "still there?");
        GroupChatInfo group = Network.incomingGroupChat(BEN, "Trip", CARLA);
        Network.incomingGroupChatMessage(group.getUri(), BEN, "tickets booked");
        Network.incomingChatMessage(CARLA, "call me");

        TabNavActivity activity = Robolectric.buildActivity(TabNavActivity.class).setup().get();
        settle();

        ListAdapter rows = recentRows(activity);
        int conversations = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            if (row(rows, i).getPeer() != null) {
                conversations++;
            }
        }
        assertEquals(3, conversations);
        assertEquals(CARLA.getUsername(), row(rows, 0).getPeer().getUsername());
        assertTrue(row(rows, 1) instanceof RecentEntryGroupChat);
        assertEquals(2, row(rows, 2).getUnreadCount());

        row(rows, 2).onItemAction(activity, null, false);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), opened.getComponent().getClassName());

        row(rows, 1).onItemAction(activity, null, false);
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), opened.getComponent().getClassName());
    }

    // -- helpers

    static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** The engine's history entries of the given class and type bits, oldest first. */
    static <T extends Entry> List<T> history(Class<T> kind, int type) {
        List<T> result = new ArrayList<>();
        for (Entry entry : Engine.get().history()) {
            if (kind.isInstance(entry) && (entry.getType() & type) != 0) {
                result.add(kind.cast(entry));
            }
        }
        return result;
    }

    /** Clicks the item titled title of the list dialog dialogId; false when there is none. */
    static boolean chooseOption(String dialogId, String title) {
        ListView list = (ListView) DialogManager.getDialog(dialogId).getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (hasText(row, title)) {
                list.performItemClick(row, i, i);
                settle();
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
