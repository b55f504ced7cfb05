/*
 * Renders one chat text message as a left or right balloon in the chat list. getChatView reads the
 * ChatMessage from the first entry in mMessages and hands it to getSingleChatView. That method
 * inflates a layout for the message direction, fills the fields and applies the selection state.
 * getViewType gives incoming and outgoing messages different types, so the adapter only recycles a
 * view of the matching direction.
 */
package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

public class MessageEntryChatSingle extends MessageEntryChat {

    public MessageEntryChatSingle(BaseChatFragment chatFragment, Entry chatMessage) {
        super(chatFragment, chatMessage);
        TAG = "MessageEntryChatSingle";
    }

    public MessageEntryChatSingle(BaseChatFragment chatFragment, List<Entry> listMessages) {
        super(chatFragment, listMessages);
        TAG = "MessageEntryChatSingle";
    }

    @Override
    public View getChatView(int position, View convertView, ViewGroup parent,
                            LayoutInflater inflater, ChatAdapter chatAdapter) {
        // Only the first entry is shown, and it must be a ChatMessageEntry or the cast throws.
        ChatMessage im = ((ChatMessageEntry) mMessages.get(0)).getData();
        return getSingleChatView(position, convertView, parent, inflater, chatAdapter, im);
    }

    @Override
    protected View getBalloonWrapperView(View mView) {
        return mView.findViewById(R.id.messageLayout);
    }

    /**
     * Inflate MessageEntryChatSingle view
     */
    private View getSingleChatView(int position, View convertView, ViewGroup parent,
                                   LayoutInflater inflater, ChatAdapter chatAdapter, ChatMessage im) {
        // A recycled view is kept as it is. The view type keeps it on the same side, so only the
        // fields are refilled below.
        if (convertView == null) {
            if (im.getIncoming()) {
                convertView = inflater.inflate(R.layout.chat_balloon_left_message, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_message, parent, false);
            }
        }

        // Set field data
        if (im.getIncoming()) {
            setIncomingInstantMessageViewComponents(convertView, im, position);
        } else {
            setOutgoingInstantMessageViewComponents(convertView, im, position);
        }

        // Runs after the fields are filled, so the selection state is set last on every bind,
        // including on recycled views.
        setSelected(mChatFragment, convertView, position, chatAdapter);

        return convertView;
    }

    @Override
    public int getViewType() {
        // The ordinal is the adapter's view type. Keeping the two directions apart stops a left
        // balloon from being recycled for an outgoing message.
        return (getIncoming())
                ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_SINGLE_INCOMING.ordinal()
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_SINGLE_OUTGOING.ordinal();
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        return getSingleChatTimestampAccordingToConfig();
    }
}
