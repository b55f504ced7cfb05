/*
 * Builds the chat balloon for a location message in a group chat, from one entry or from a list of
 * entries, and renders only the first one. The location label is set for both directions. Incoming
 * balloons then get the sender's colour filter, photo and name. Outgoing balloons get the group
 * delivery-notification message and a click listener on the status field. The status time and the
 * sent-at field follow the "Recent" / "show_sent_at_read_at_group_chat" module flag, but outgoing
 * status text always uses the history timestamp.
 */
package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

public class MessageEntryGroupLocation extends MessageEntryLocation {

    /**
     * Colour filter applied only to incoming balloons.
     */
    private int mColorFilter;
    /**
     * Contact whose photo is shown on incoming balloons.
     */
    private URI mContact;

    public MessageEntryGroupLocation(GroupChatFragment baseChatFragment, Entry messageEntry, int colorFilter, URI contact) {
        super(baseChatFragment, messageEntry);
        this.mColorFilter = colorFilter;
        this.mContact = contact;
        TAG = "MessageEntryGroupLocation";
    }

    /**
     * List form: the parent keeps all entries, but getEntryView renders only the first.
     */
    public MessageEntryGroupLocation(GroupChatFragment chatFragment, List<Entry> messageEntries, int colorFilter, URI contact) {
        super(chatFragment, messageEntries);
        this.mColorFilter = colorFilter;
        this.mContact = contact;
        TAG = "MessageEntryGroupLocation";
    }

    @Override
    public View getEntryView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
        // mMessages must be non-empty and its first element must be a LocationEntry, or the get or
        // the cast throws.
        Entry messageEntry = mMessages.get(0);
        Location location = ((LocationEntry) messageEntry).getData();
        return getLocationView(position, convertView, parent, inflater, adapter, location, messageEntry);
    }

    private View getLocationView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter, Location loc, Entry messageEntry) {
        // Inflate a new layout
        if (convertView == null) {
            // Direction is read from the Location data here, not from the entry.
            if (loc.isIncoming()) {
                convertView = inflater.inflate(R.layout.group_chat_balloon_left_location, parent, false);
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_location, parent, false);
            }
        }

        // The label is set before the branch, so both directions get it for new and recycled
        // views.
        setLocationLabel(convertView, loc);

        if (loc.isIncoming()) {
            setGroupChatBalloonColor(convertView, mColorFilter);
            setGroupChatParticipantPhoto(convertView, mContact);
            setGroupChatParticipantName(convertView, loc.getFrom());
            setIncomingLocationViewComponents(convertView, loc, position);
        } else {
            setOutgoingLocationViewComponents(convertView, loc, position);
            setOutgoingInstantGroupLocation(loc, convertView, messageEntry);
        }

        setClickListeners(convertView);
        setSelected(mChatFragment, convertView, position, adapter);
        return convertView;
    }

    private void setOutgoingInstantGroupLocation(Location loc, View convertView, Entry messageEntry) {
        // This cast needs a GroupChatFragment; the constructors already take that type.
        boolean configEnabled = isNotificationsAvailableOnGroupChat((GroupChatFragment) mChatFragment);
        setNoDeliveryNotificationMessage((GroupChatFragment) mChatFragment, convertView, configEnabled,
                getGroupChatState((GroupChatFragment) mChatFragment), TechUtils.isXms(loc.getTech()));

        // The status view comes from the right-hand layout; tapping it runs the listener built by
        // onClickMessageStatus for this entry.
        TextView timestamp = (TextView) ViewHolder.get(convertView, R.id.gcbrt_txt_message_status);
        timestamp.setOnClickListener(onClickMessageStatus(mChatFragment, messageEntry));
    }

    @Override
    public int getViewType() {
        return (getIncoming() ? MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_LOCATION_INCOMING
                : MessageEntry.MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_LOCATION_OUTGOING).ordinal();
    }

    @Override
    public String getMessageStatus(FileTransferInfo chatMessage) {
        // Expects a non-null argument. Incoming messages with the flag on use the history
        // timestamp and with the flag off use the plain timestamp. Outgoing messages use the
        // history timestamp whatever the flag says.
        return chatMessage.isIncoming()
                ? Utils.getSimpleFormatedTime(ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "show_sent_at_read_at_group_chat")
                ? chatMessage.getHistoryTimestamp() : chatMessage.getTimestamp(), mAlwaysDisplayTime)
                : Utils.getSimpleFormatedTime(chatMessage.getHistoryTimestamp(), mAlwaysDisplayTime);
    }

    @Override
    protected void setSentAtStatus(FileTransferInfo chatMessage, View sentAtField) {
        // There is no separate date parameter, so the timestamp is read from the transfer info and
        // checked for null here. Each failed check is logged and leaves the view unchanged.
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

            // When the timestamp is shown, it uses the plain timestamp, not the history one. When
            // it is hidden, the text is also cleared so a reused view keeps no stale date.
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
