package com.calmetra.wmc.chats;

import static com.calmetra.wmc.chats.ChatTestSupport.chooseOption;
import static com.calmetra.wmc.chats.ChatTestSupport.history;
import static com.calmetra.wmc.chats.ChatTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryIsTyping;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import it.fastweb.tryllo.R;

/**
 * One-to-one chat: the chat screen sends what the user types through the engine, shows the
 * peer's messages, typing and reports, and offers resend, delete, copy and forward.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

    private static final URI ANNA = new URI("tel:+391234567");
    private static final URI BEN = new URI("tel:+397654321");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static SingleChatActivity openChat(URI peer) {
        Intent intent = IntentCreator.Chat.openChat(RuntimeEnvironment.getApplication(), peer);
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static void type(SingleChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.chat_input_edittext)).setText(text);
        activity.findViewById(R.id.btn_chat_input_send).performClick();
        settle();
    }

    private static List<ChatMessageEntry> messages() {
        return history(ChatMessageEntry.class, ChatMessageEntry.TYPE);
    }

    private static ChatAdapter adapter(SingleChatActivity activity) {
        return (ChatAdapter) ((ListView) activity.findViewById(R.id.chat_list)).getAdapter();
    }

    private static int positionOf(SingleChatActivity activity, Entry entry) {
        ChatAdapter adapter = adapter(activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageEntry item = adapter.getItem(i);
            if (item.getMessages() != null && !item.getMessages().isEmpty() && item.getMessages().get(0).getId() == entry.getId()) {
                return i;
            }
        }
        return -1;
    }

    /** The job: typed text is sent to the peer; it is SENT, then DELIVERED and DISPLAYED only when the peer reports it. */
    @Test
    public void typedMessageIsSentAndMarkedByThePeersReports() {
        SingleChatActivity activity = openChat(ANNA);
        type(activity, "hello Anna");

        List<ChatMessageEntry> sent = messages();
        assertEquals(1, sent.size());
        ChatMessage message = sent.get(0).getData();
        assertEquals("hello Anna", message.getContent());
        assertFalse(message.getIncoming());
        assertEquals(ChatMessage.State.STATE_SENT, message.getState());
        assertTrue(positionOf(activity, sent.get(0)) >= 0);

        assertTrue(Network.chatMessageDelivered(message.getId()));
        settle();
        assertEquals(ChatMessage.State.STATE_DELIVERED, message.getState());
        assertTrue(Network.chatMessageDisplayed(message.getId()));
        settle();
        assertEquals(ChatMessage.State.STATE_DISPLAYED, message.getState());
    }

    /** The job: the peer's message shows in the open chat and is marked read; the peer's typing shows too. */
    @Test
    public void peersMessageAndTypingShowInTheOpenChat() {
        SingleChatActivity activity = openChat(ANNA);
        Network.chatIsTyping(ANNA, true);
        settle();
        boolean typingShown = false;
        for (int i = 0; i < adapter(activity).getCount(); i++) {
            typingShown |= adapter(activity).getItem(i) instanceof MessageEntryIsTyping;
        }
        assertTrue(typingShown);

        ChatMessage received = Network.incomingChatMessage(ANNA, "hi there");
        settle();
        ListView list = (ListView) activity.findViewById(R.id.chat_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        settle();
        assertTrue(positionOf(activity, messages().get(0)) >= 0);
        assertTrue(received.getDisplayed());
    }

    /** The job: a failed message is sent again on "resend"; delete removes a message from the engine's history. */
    @Test
    public void failedMessageIsResentAndAMessageIsDeleted() {
        SingleChatActivity activity = openChat(ANNA);
        type(activity, "first try");
        ChatMessageEntry failed = messages().get(0);
        Network.chatMessageFailed(failed.getId());
        settle();

        BaseChatFragment fragment = activity.getFragment();
        fragment.showLongClickDialog(positionOf(activity, failed));
        settle();
        assertTrue(chooseOption("Chat options", activity.getString(R.string.chat_dialog_resend)));
        assertEquals(2, messages().size());
        assertEquals("first try", messages().get(1).getData().getContent());
        assertEquals(ChatMessage.State.STATE_SENT, messages().get(1).getData().getState());

        ChatMessageEntry resent = messages().get(1);
        fragment.showLongClickDialog(positionOf(activity, resent));
        settle();
        assertTrue(chooseOption("Chat options", activity.getString(R.string.chat_dialog_delete)));
        chooseConfirmation();
        for (ChatMessageEntry left : messages()) {
            assertTrue(left.getId() != resent.getId());
        }
    }

    private static void chooseConfirmation() {
        // the delete asks to confirm; its positive button runs the delete
        com.calmetra.wmc.dialogs.CustomDialogFragment dialog = com.calmetra.wmc.dialogs.DialogManager.getDialog("Delete confirmation");
        if (dialog != null && dialog.getView() != null) {
            android.view.View ok = dialog.getView().findViewById(R.id.tv_positive_button);
            if (ok != null) {
                ok.performClick();
            }
        }
        settle();
    }

    /** The job: copy puts the text on the clipboard; forward sends it to another contact. */
    @Test
    public void messageIsCopiedAndForwarded() {
        SingleChatActivity activity = openChat(ANNA);
        type(activity, "see you at 8");
        ChatMessageEntry sent = messages().get(0);
        BaseChatFragment fragment = activity.getFragment();

        fragment.showLongClickDialog(positionOf(activity, sent));
        settle();
        assertTrue(chooseOption("Chat options", activity.getString(R.string.chat_dialog_copy_text)));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals("see you at 8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        fragment.setMessageForward(adapter(activity).getItem(positionOf(activity, sent)));
        Intent picked = new Intent().putExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", BEN);
        fragment.onActivityResult(13, android.app.Activity.RESULT_OK, picked);
        settle();
        boolean forwarded = false;
        for (ChatMessageEntry entry : messages()) {
            forwarded |= entry.getPeer().getUsername().equals(BEN.getUsername()) && "see you at 8".equals(entry.getData().getContent());
        }
        assertTrue(forwarded);
    }
}
