package com.calmetra.wmc.chats;

import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ui.ChatListActivity;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** The spam folder (a blocked contact's messages go there, from Settings) and the chat background, from the start. */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Before
    public void start() {
        ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ChatSteps.rcsContact("Spam Shop", "+399999999");
        ChatSteps.start();
        Network.incomingChatMessage(new URI("tel:+391234567"), "hi");
        Network.incomingChatMessage(new URI("tel:+399999999"), "cheap watches");
        ChatSteps.settle();
    }

    /** The user blocks a contact's chat from its chat; its messages then show only in Settings' spam folder. */
    @Test
    public void blockedContactsMessagesAreInTheSpamFolderOnly() {
        tap("Spam Shop");
        ChatSteps.menu("Block");
        tap("Chat");
        ChatSteps.back();
        ChatSteps.back();
        assertNull(Host.find("Spam Shop"));

        Network.incomingChatMessage(new URI("tel:+399999999"), "more watches");
        Network.incomingChatMessage(new URI("tel:+391234567"), "are you there?");
        ChatSteps.settle();
        assertNull(Host.find("more watches"));
        // the Recent tab counts only what Recent lists: Anna's two, not the blocked contact's message
        assertEquals("2", ChatSteps.tabCount("Recent"));
        tap("More");
        tap("Contacts");
        assertTrue(ChatSteps.scrollToAndTap("Spam folder") instanceof ChatListActivity);
        assertNotNull(Host.find("Spam Shop"));
        assertNotNull(Host.find("more watches"));
        assertNull(Host.find("Anna Rossi"));
    }

    /** Two conversations picked in Delete conversations are gone once Delete is confirmed. */
    @Test
    public void twoPickedConversationsAreDeleted() {
        ChatSteps.menu("Delete conversations");
        tap("Anna Rossi");
        tap("Spam Shop");
        tap("Delete");
        tap("Delete");
        assertNull(Host.find("Anna Rossi"));
        assertNull(Host.find("Spam Shop"));
    }

    /** A photo taken for this chat's background shows behind it and stays for the chat. */
    @Test
    public void backgroundPhotoIsShownAndKeptForTheChat() {
        tap("Anna Rossi");
        ChatSteps.menu("Change background");
        tap("Take a photo");
        ChatSteps.tap(Host.top().findViewById(R.id.camera_take_picture_button));
        ChatSteps.tapAction("Done");
        tap("This conversation only");
        assertEquals(600, background().getBitmap().getWidth());

        ChatSteps.back();
        tap("Anna Rossi");
        assertEquals(600, background().getBitmap().getWidth());
    }

    private static BitmapDrawable background() {
        return (BitmapDrawable) ((ImageView) Host.top().findViewById(R.id.chat_background_image)).getDrawable();
    }
}
