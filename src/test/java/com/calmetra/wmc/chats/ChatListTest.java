package com.calmetra.wmc.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.chats.ui.ChatListActivity;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/** The chat list and the spam folder (a blocked contact's conversation shows only there), and the chat background. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private static final URI ANNA = new URI("tel:+391234567");
    private static final URI SPAMMER = new URI("tel:+399999999");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static List<String> peersShown(ChatListActivity activity) {
        ListAdapter rows = ((ListView) activity.findViewById(R.id.chatlist_listview)).getAdapter();
        List<String> peers = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            URI peer = ((RecentEntry) rows.getItem(i)).getPeer();
            if (peer != null) {
                peers.add(peer.getUsername());
            }
        }
        return peers;
    }

    /** The job: the chat list shows the conversations; the spam folder those of blocked contacts. */
    @Test
    public void blockedContactsConversationIsInTheSpamFolderOnly() {
        Network.incomingChatMessage(ANNA, "hi");
        Network.incomingChatMessage(SPAMMER, "cheap watches");
        BlackListManager.getInstance().block(SPAMMER, null);
        settle();

        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        settle();
        assertEquals(1, peersShown(list).size());
        assertTrue(peersShown(list).contains(ANNA.getUsername()));

        ChatListActivity spam = Robolectric.buildActivity(ChatListActivity.class,
                IntentCreator.Blacklist.openSpamFolder(RuntimeEnvironment.getApplication())).setup().get();
        settle();
        assertEquals(1, peersShown(spam).size());
        assertTrue(peersShown(spam).contains(SPAMMER.getUsername()));
    }

    /** The job: a picture chosen as this chat's background shows behind the chat and stays for it. */
    @Test
    public void chosenBackgroundIsShownAndKeptForTheChat() throws Exception {
        com.calmetra.wmc.chats.ui.SingleChatActivity chat = Robolectric.buildActivity(com.calmetra.wmc.chats.ui.SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), ANNA)).setup().get();
        settle();
        // the picked picture is kept on the device's storage
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        com.calmetra.wmc.storage.StorageManager.getInstance().initializeDirectoriesToStore();
        java.io.File picked = new java.io.File(com.calmetra.wmc.storage.StorageManager.getInstance().getTemporaryFilesPath() + "temp_background");
        picked.getParentFile().mkdirs();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 60, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picked)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }

        chat.getFragment().onActivityResult(17, android.app.Activity.RESULT_OK, new android.content.Intent());
        settle();
        android.widget.ListView choices = (android.widget.ListView) com.calmetra.wmc.dialogs.DialogManager
                .getDialog("Background default image").getView().findViewById(R.id.list);
        choices.performItemClick(null, 0, 0);
        settle();

        android.widget.ImageView background = (android.widget.ImageView) chat.findViewById(R.id.chat_background_image);
        org.junit.Assert.assertNotNull(background.getDrawable());
        com.calmetra.wmc.chats.ui.SingleChatActivity again = Robolectric.buildActivity(com.calmetra.wmc.chats.ui.SingleChatActivity.class,
                IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), ANNA)).setup().get();
        settle();
        org.junit.Assert.assertNotNull(((android.widget.ImageView) again.findViewById(R.id.chat_background_image)).getDrawable());
    }
}
