/*
 * Builds the chat balloon for a YouTube file-transfer message in a group chat, taking its data
 * from the first entry in mMessages. Incoming messages get the sender's colour filter, photo and
 * name, then the shared incoming YouTube setup. Outgoing messages get the group
 * delivery-notification message and a click listener on the status field. The status text, the
 * sent-at field and the timestamp choice all depend on the "Recent" /
 * "show_sent_at_read_at_group_chat" module flag, which switches between the history timestamp and
 * the plain timestamp.
 */
package com.calmetra.wmc.chats.object;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;

public class MessageEntryGroupFileTransferYoutube extends MessageEntryFileTransferYoutube {

    /**
     * Colour filter applied only to incoming balloons; it is fixed at construction.
     */
    private int mColorFilter;
    /**
     * Contact whose photo is shown on incoming balloons.
     */
    private URI mContact;

    public MessageEntryGroupFileTransferYoutube(BaseChatFragment baseChatFragment, Entry messageEntry, int colorFilter, URI contact) {
        super(baseChatFragment, messageEntry);
        // Assigned after super(...) returns, so it is not yet in place while the parent
        // constructor runs.
        TAG = "MessageEntryGroupFileTransferYoutube";
        this.mColorFilter = colorFilter;
        this.mContact = contact;
    }

    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        // Only the first entry is rendered. mMessages must be non-empty and its first element must
        // be a GroupChatMessageEntry, or the get or the cast throws.
        Entry messageEntry = mMessages.get(0);
        GroupChatMessage message = ((GroupChatMessageEntry) messageEntry).getData();
        return getGroupFileTransferYouTubeView(position, convertView, parent, inflater, adapter, message, messageEntry);
    }

    private View getGroupFileTransferYouTubeView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter, GroupChatMessage message, Entry messageEntry) {
        // Inflate a new layout
        if (convertView == null) {
            // A recycled convertView is reused as it is, so the caller must pass a view inflated
            // from the layout that matches this direction.
            if (messageEntry.isIncoming()) {
                convertView = inflater.inflate(R.layout.group_chat_balloon_left_file_transfer_youtube, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer_youtube, parent, false);
            }
        }

        // Direction is checked again because the binding below must run for both new and recycled
        // views.
        if (messageEntry.isIncoming()) {
            setGroupChatBalloonColor(convertView, mColorFilter);
            setGroupChatParticipantPhoto(convertView, mContact);
            setGroupChatParticipantName(convertView, message.getFrom());
            setIncomingYoutubeViewComponents(convertView, message, position);
        } else {
            setOutgoingYoutubeViewComponents(convertView, message, position);
            setOutgoingGroupYoutubeViewComponents(convertView, message, messageEntry);
        }

        // Listeners and selection state are applied last, for both directions, once the content is
        // bound.
        setClickListeners(convertView);
        setSelected(mChatFragment, convertView, position, adapter);
        return convertView;
    }

    private void setOutgoingGroupYoutubeViewComponents(View convertView, GroupChatMessage gim, Entry messageEntry) {
        // The constructor accepts any BaseChatFragment, but this cast requires the fragment to be
        // a GroupChatFragment or it throws ClassCastException.
        boolean configEnabled = isNotificationsAvailableOnGroupChat((GroupChatFragment) mChatFragment);
        setNoDeliveryNotificationMessage((GroupChatFragment) mChatFragment, convertView, configEnabled,
                getGroupChatState((GroupChatFragment) mChatFragment), TechUtils.isXms(gim.getTech()));
        // The status view comes from the right-hand (outgoing) layout; its click listener is built
        // by onClickMessageStatus for this entry.
        TextView timestamp = (TextView) ViewHolder.get(convertView, R.id.gcbrt_txt_message_status);
        timestamp.setOnClickListener(onClickMessageStatus(mChatFragment, messageEntry));
    }

    @Override
    public SpannableStringBuilder getMessageStatus(ChatMessage chatMessage) {
        // A null message yields null rather than an empty builder.
        if (chatMessage == null)
            return null;

        ReportManagerAPI.debug(TAG, "GroupChatMessageYouTube timestamp MessageId: " + chatMessage.getId()
                + " HistoryTimestamp: " + chatMessage.getHistoryTimestamp()
                + " Timestamp: " + chatMessage.getTimestamp());

        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (TechUtils.isXms(chatMessage.getTech())) {
            // For xMS messages, a themed indicator text is placed in front of the time.
            String SMSStatus = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));

            // A blank or whitespace-only indicator skips both the prefix and its trailing space.
            // With an indicator of "SMS", the builder holds "SMS " and the colour span covers
            // indices 0 to 3, so neither the space nor the appended time is coloured.
            if (SMSStatus.trim().length() > 0) {
                builder.append(SMSStatus);
                builder.append(" ");

                int theColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
                ForegroundColorSpan span = new ForegroundColorSpan(theColor);
                builder.setSpan(span, 0, SMSStatus.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        boolean showSentAtRead = ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "show_sent_at_read_at_group_chat");
        // The flag picks the history timestamp when enabled and the plain timestamp otherwise;
        // setSentAtStatus reads the same flag.
        Date timestamp = showSentAtRead ? chatMessage.getHistoryTimestamp() : chatMessage.getTimestamp();
        builder.append(Utils.getSimpleFormatedTime(timestamp, mAlwaysDisplayTime));
        return builder;
    }

    @Override
    public int getViewType() {
        // Incoming and outgoing entries map to different enum constants, so each direction reports
        // its own view-type ordinal.
        return (getIncoming() ? MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_YOUTUBE_INCOMING
                : MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_YOUTUBE_OUTGOING).ordinal();
    }

    @Override
    protected void setSentAtStatus(Context context, ChatMessage message, Date date, View sentAtField) {
        // Each null input is logged and returns without touching the view. If the flag is off or
        // the field is not a TextView, the method does nothing and logs nothing.
        if (context == null) {
            ReportManagerAPI.error(TAG, "null context, impossible to set sent status");
        } else if (message == null) {
            ReportManagerAPI.error(TAG, "null chat message, impossible to set sent status");
        } else if (date == null) {
            ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
        } else if (sentAtField == null) {
            ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
        } else if (ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "show_sent_at_read_at_group_chat")
                && sentAtField instanceof TextView) {
            TextView sentAt = (TextView) sentAtField;

            // The message is cast to GroupChatMessage, so any other ChatMessage type throws here.
            if (needToShowSFTimestamp((GroupChatMessage) message)) {
                sentAt.setVisibility(View.VISIBLE);
                sentAt.setText(Utils.getFormattedDate(date));
            } else {
                sentAt.setVisibility(View.GONE);
                // The text is cleared as well as hidden, so a reused view keeps no earlier date.
                sentAt.setText("");
            }
        }
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        // Group entries take their timestamp from the shared group-chat helper instead of the
        // parent's own choice.
        return getGroupChatTimestampAccordingToConfig();
    }
}
