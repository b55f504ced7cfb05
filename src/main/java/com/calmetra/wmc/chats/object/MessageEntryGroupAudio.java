/*
 * Renders an audio file transfer inside a group chat, reusing the audio balloon logic of
 * MessageEntryAudio and adding the group-specific parts. Incoming balloons use a group layout
 * tinted with the color given at construction and show the participant's photo and sender name.
 * Outgoing balloons use the one-to-one right audio layout plus the group no-delivery notice and a
 * clickable status. The shown time and the sent-at label depend on the Recent module flag
 * show_sent_at_read_at_group_chat.
 */
package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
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

/**
 * Group audio file transfer message entry, contains all information regarding group chat audio
 * file transfer type message
 */
public class MessageEntryGroupAudio extends MessageEntryAudio {

    /**
     * Balloon color filter
     */
    private int mColorFilter;

    /**
     * Participant contact
     */
    private URI mContact;

    public MessageEntryGroupAudio(BaseChatFragment baseChatFragment, Entry entry, int color,
            URI participant) {
        super(baseChatFragment, entry);
        // Color and participant are fixed per entry and are used only for incoming balloons.
        mColorFilter = color;
        mContact = participant;

        TAG = "MessageEntryGroupAudio";
    }

    public MessageEntryGroupAudio(BaseChatFragment baseChatFragment, List<Entry> messages,
            int color, URI participant) {
        super(baseChatFragment, messages);
        mColorFilter = color;
        mContact = participant;

        TAG = "MessageEntryGroupAudio";
    }

    @Override
    public View getEntryView(int position, View view, ViewGroup parent,
            LayoutInflater inflater, ChatAdapter chatAdapter) {
        // Only the first wrapped entry is rendered, and it must be a FileTransferEntry or the cast
        // throws.
        final Entry entry = mMessages.get(0);
        final FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry)
                .getData();
        return getGroupAudioFileTransferView(position, view, parent, inflater, chatAdapter,
                fileTransferInfo, entry);
    }

    private View getGroupAudioFileTransferView(int position, View view,
            ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter,
            FileTransferInfo fileTransferInfo, Entry message) {
        if (view == null) {
            // A new view is inflated only when none is recycled; outgoing group audio uses the
            // plain right audio balloon.
            if (fileTransferInfo.isIncoming())
                view = inflater.inflate(R.layout.group_chat_balloon_left_audio, parent, false);
            else
                view = inflater.inflate(R.layout.chat_balloon_right_audio, parent, false);
        }

        if (fileTransferInfo.isIncoming()) {
            setGroupChatBalloonColor(view, mColorFilter);

            // fill contact information
            setGroupChatParticipantPhoto(view, mContact);
            // The photo comes from the participant URI given at construction, while the name comes
            // from the transfer's sender.
            setGroupChatParticipantName(view, fileTransferInfo.getFrom());

            setIncomingAudioShareViewComponents(view, fileTransferInfo, position);
        } else {
            setOutgoingAudioShareViewComponents(view, fileTransferInfo, position);
            // Runs after the shared outgoing fill, adding the group delivery notice and the status
            // click listener on top of it.
            setOutgoingInstantFileTransfer(fileTransferInfo, view, message);
        }

        setClickListeners(view);

        setSelected(mChatFragment, view, position, chatAdapter);

        return view;
    }

    /*
     * Group chat no delivery notifications
     */

    private void setOutgoingInstantFileTransfer(FileTransferInfo fileTransferInfo, View mainView,
            final Entry entry) {
        // The casts assume mChatFragment is a GroupChatFragment; any other fragment makes them
        // throw ClassCastException.
        final boolean isNotificationsAvailableOnGroupChat =
                isNotificationsAvailableOnGroupChat((GroupChatFragment) mChatFragment);
        setNoDeliveryNotificationMessage((GroupChatFragment) mChatFragment, mainView,
                isNotificationsAvailableOnGroupChat,
                getGroupChatState((GroupChatFragment) mChatFragment),
                TechUtils.isXms(fileTransferInfo.getTech()));

        TextView mtvStatus = (TextView) ViewHolder.get(mainView, R.id.message_status);
        // The listener is set again on each bind so it refers to the current entry.
        mtvStatus.setOnClickListener(onClickMessageStatus(mChatFragment, entry));
    }

    /**
     * Get the entry view type
     *
     * @return int View type
     */
    @Override
    public int getViewType() {
        return (getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_AUDIO_INCOMING
                : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_AUDIO_OUTGOING).ordinal();
    }

    /*
     * FileTransferMessage Methods
     */

    /**
     * Get the formatted message time depending on the file transfer direction
     *
     * @param fileTransferInfo FileTransferInfo
     * @return String
     */
    @Override
    public String getMessageStatus(FileTransferInfo fileTransferInfo) {
        String status;
        if (fileTransferInfo.isIncoming()) {
            // Incoming transfers show the history timestamp when the flag is on and the transfer
            // timestamp otherwise; outgoing ones always show the history timestamp.
            Date fileTransferDateToShow = ModuleManager.getInstance()
                    .isBoolArgumentEnabled("Recent", "show_sent_at_read_at_group_chat") ?
                    fileTransferInfo.getHistoryTimestamp() :
                    fileTransferInfo.getTimestamp();

            status = Utils.getSimpleFormatedTime(fileTransferDateToShow, mAlwaysDisplayTime);
        } else {
            status = Utils.getSimpleFormatedTime(fileTransferInfo.getHistoryTimestamp(),
                    mAlwaysDisplayTime);
        }

        return status;
    }

    /**
     * Set sent status
     *
     * @param fileTransfer FileTransferInfo
     * @param sentStatus View
     */
    @Override
    protected void setSentAtStatus(FileTransferInfo fileTransfer, View sentStatus) {
        // The checks run in order, and the first null found is logged while the view is left
        // untouched.
        if (fileTransfer == null) {
            ReportManagerAPI.error(TAG, "null file transfer info, impossible to set sent status");
        } else if (fileTransfer.getTimestamp() == null) {
            ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
        } else if (sentStatus == null) {
            ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
        } else {
            boolean enableReadSentAtGroupChat = ModuleManager.getInstance()
                    .isBoolArgumentEnabled("Recent", "show_sent_at_read_at_group_chat");

            // With the flag off or a view that is not a TextView nothing changes, so the label
            // keeps what the layout or an earlier bind left there.
            if (enableReadSentAtGroupChat && (sentStatus instanceof TextView)) {
                TextView text = (TextView) sentStatus;

                if (needToShowSFTimestamp(fileTransfer)) {
                    text.setVisibility(View.VISIBLE);
                    text.setText(Utils.getFormattedDate(fileTransfer.getTimestamp()));
                } else {
                    // Hiding also clears the text so the label carries no stale date.
                    text.setVisibility(View.GONE);
                    text.setText("");
                }
            }
        }
    }

    /*
     * Entry Methods
     */

    @Override
    public Date getTimestampAccordingToConfig() {
        return getGroupChatTimestampAccordingToConfig();
    }
}
