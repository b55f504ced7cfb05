package com.calmetra.wmc.chats;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calmetra.wmc.dialogs.DialogManager;
import com.dortatra.wcl.stub.Engine;
import java.time.Duration;
import java.util.ArrayList;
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

    /** The job: the peer's message shows in the open chat and is marked read once seen; the peer's typing shows too. */
    @Test
    public void peersMessageAndTypingShowInTheOpenChat() {
        SingleChatActivity activity = openChat(ANNA);
        ChatMessage received = Network.incomingChatMessage(ANNA, "hi there");
        settle();
        int position = positionOf(activity, messages().get(0));
        assertTrue(position >= 0);

        ListView list = (ListView) activity.findViewById(R.id.chat_list);
        adapter(activity).getView(position, null, list);
        activity.onWindowFocusChanged(true);
        settle();
        assertTrue(received.getDisplayed());

        Network.chatIsTyping(ANNA, true);
        settle();
        ChatAdapter adapter = adapter(activity);
        MessageEntry last = adapter.getItem(adapter.getCount() - 1);
        assertTrue(last instanceof MessageEntryIsTyping);
        android.view.View typing = adapter.getView(adapter.getCount() - 1, null, list);
        assertEquals(android.view.View.VISIBLE, typing.getVisibility());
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
        // the failed message is replaced by the new one
        assertEquals(1, messages().size());
        ChatMessageEntry resent = messages().get(0);
        assertTrue(resent.getId() != failed.getId());
        assertEquals("first try", resent.getData().getContent());
        assertEquals(ChatMessage.State.STATE_SENT, resent.getData().getState());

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
        // the forward opens Ben's chat with the text ready to send
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(BEN.getUsername(), ((URI) forward.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")).getUsername());
        assertEquals("see you at 8", forward.getStringExtra("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE"));
    }

    // -- helpers

    static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            try {
                Thread.sleep(100); // lets the app's background work run
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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
