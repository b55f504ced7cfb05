/*
 * Builds the chat balloon for an MMS file transfer in a group chat, from one entry or a list, and
 * renders only the first entry. Each time the view is requested it refreshes the file path and the
 * file's existence from the file store, then inflates or reuses a left or right layout. Incoming
 * balloons get the sender's colour filter, photo and name. Outgoing balloons get the group
 * delivery-notification message and a status click listener. The status time and the sent-at field
 * follow the "Recent" / "show_sent_at_read_at_group_chat" module flag. The class is also typed as
 * a FileTransferAPI.EventFileTransferProgressCallback.
 */
package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

public class MessageEntryGroupMMS extends MessageEntryMMS implements FileTransferAPI.EventFileTransferProgressCallback {

    /**
     * Colour filter applied only to incoming balloons.
     */
    private int mColorFilter;
    /**
     * Contact whose photo is shown on incoming balloons.
     */
    private URI mContact;

    public MessageEntryGroupMMS(BaseChatFragment baseChatFragment, Entry messageEntry, int colorFilter, URI contact) {
        super(baseChatFragment, messageEntry);
        this.mColorFilter = colorFilter;
        this.mContact = contact;
        TAG = "MessageEntryGroupMMS";
    }

    /**
     * List form: all entries are handed to the parent, but only the first is rendered.
     */
    public MessageEntryGroupMMS(BaseChatFragment baseChatFragment, List<Entry> messageEntries, int colorFilter, URI contact) {
        super(baseChatFragment, messageEntries);
        this.mColorFilter = colorFilter;
        this.mContact = contact;
        TAG = "MessageEntryGroupMMS";
    }

    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        // Get first entry in the message entries list (group content)
        Entry messageEntry = mMessages.get(0);

        // The first entry must be a FileTransferEntry, or the cast throws.
        FileTransferInfo message = ((FileTransferEntry) messageEntry).getData();
        final FileStorePath path = message.getFilePath();
        // The path and existence fields are refreshed on every call, before the view is built, so
        // they reflect the file store at bind time rather than at construction.
        mFilePath = FileStore.fullpath(path);
        mFileExists = FileStore.exists(path);

        return getGroupFileTransferView(position, convertView, parent, inflater, adapter, message, messageEntry);
    }

    private View getGroupFileTransferView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter, FileTransferInfo message, Entry messageEntry) {
        // Inflate a new layout
        if (convertView == null) {
            // A recycled convertView is reused as it is and must come from the layout for the same
            // direction.
            if (message.isIncoming()) {
                convertView = inflater.inflate(R.layout.group_chat_balloon_left_mms, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_mms, parent, false);
            }
        }

        if (message.isIncoming()) {
            setGroupChatBalloonColor(convertView, mColorFilter);
            setGroupChatParticipantPhoto(convertView, mContact);
            setGroupChatParticipantName(convertView, message.getFrom());
            // The inflater is passed on because the MMS component setup takes it as an argument.
            setIncomingMMSViewComponents(convertView, message, position, inflater);
        } else {
            setOutgoingMMSViewComponents(convertView, message, position, inflater);
            setOutgoingInstantFileTransfer(message, convertView, messageEntry);
        }

        setClickListeners(convertView);
        setSelected(mChatFragment, convertView, position, adapter);
        return convertView;
    }

    private void setOutgoingInstantFileTransfer(FileTransferInfo file, View convertView, Entry messageEntry) {
        // The constructors accept any BaseChatFragment, but this cast requires a GroupChatFragment
        // or it throws ClassCastException.
        boolean configEnabled = isNotificationsAvailableOnGroupChat((GroupChatFragment) mChatFragment);
        setNoDeliveryNotificationMessage((GroupChatFragment) mChatFragment, convertView, configEnabled,
                getGroupChatState((GroupChatFragment) mChatFragment), TechUtils.isXms(file.getTech()));

        // The status view comes from the right-hand layout; its click listener is built by
        // onClickMessageStatus for this entry.
        TextView timestamp = (TextView) ViewHolder.get(convertView, R.id.gcbrt_txt_message_status);
        timestamp.setOnClickListener(onClickMessageStatus(mChatFragment, messageEntry));
    }

    @Override
    public int getViewType() {
        return (getIncoming() ? MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_MMS_INCOMING
                : MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_MMS_OUTGOING).ordinal();
    }

    @Override
    public String getMessageStatus(FileTransferInfo chatMessage) {
        // Expects a non-null argument. Incoming messages use the history timestamp when the flag
        // is on and the plain timestamp when it is off. Outgoing messages always use the history
        // timestamp.
        return chatMessage.isIncoming()
                ? Utils.getSimpleFormatedTime(ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "show_sent_at_read_at_group_chat")
                ? chatMessage.getHistoryTimestamp() : chatMessage.getTimestamp(), mAlwaysDisplayTime)
                : Utils.getSimpleFormatedTime(chatMessage.getHistoryTimestamp(), mAlwaysDisplayTime);
    }

    @Override
    protected void setSentAtStatus(FileTransferInfo chatMessage, View sentAtField) {
        // Each null input is logged and returns without touching the view. If the flag is off or
        // the field is not a TextView, the method does nothing.
        if (chatMessage == null) {
            ReportManagerAPI.error(TAG, "null file transfer info, impossible to set sent status");
        } else if (chatMessage.getTimestamp() == null) {
            ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
        } else if (sentAtField == null) {
            ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
        } else if (ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "show_sent_at_read_at_group_chat")
                && sentAtField instanceof TextView) {
            TextView sentAt = (TextView) sentAtField;

            // If shown, the plain timestamp is formatted. If hidden, the text is also cleared so a
            // reused view drops the old date.
            if (needToShowSFTimestamp(chatMessage)) {
                sentAt.setVisibility(View.VISIBLE);
                sentAt.setText(Utils.getFormattedDate(chatMessage.getTimestamp()));
            } else {
                sentAt.setVisibility(View.GONE);
                sentAt.setText("");
            }
        }
    }

    @Override
    public Date getTimestampAccordingToConfig() {
        return getGroupChatTimestampAccordingToConfig();
    }
}
