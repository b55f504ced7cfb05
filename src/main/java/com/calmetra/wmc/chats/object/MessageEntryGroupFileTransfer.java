package com.calmetra.wmc.chats.object;

import android.animation.AnimatorSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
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

/**
 * MessageEntry that represents a group file transfer
 */
public class MessageEntryGroupFileTransfer extends
		MessageEntryFileTransfer {

	/**
	 * The color filter value used in the AVATAR of the message
	 */
	private int mColorFilter;

	/**
	 * Participant's URI
	 */
	private URI mContact;

	/**
	 * Constructor
	 * 
	 * @param chatFragment
	 *            ChatFragment parent of conversation fragment
	 * @param ft
	 *            the Entry
	 * @param colorFilter the color filter to use in the AVATAR of the message
	 * @param contact the participant's URI
	 */
	public MessageEntryGroupFileTransfer(
			BaseChatFragment chatFragment, Entry ft, int colorFilter, URI contact) {
		super(chatFragment, ft);
		mColorFilter = colorFilter;
		mContact = contact;
		// TAG is assigned after super() returns, so the parent constructor still logs with the
		// parent's TAG.
		TAG = "MessageEntryGroupFileTransfer";
	}

	/**
	 * Constructor that allow messages grouping
	 * 
	 * @param chatFragment
	 *            ChatFragment parent of conversation fragment
	 * @param messages
	 *            the list of messages
	 * @param colorFilter the color filter to use in the AVATAR of the message
	 * @param contact the participant's URI
	 */
	public MessageEntryGroupFileTransfer(BaseChatFragment chatFragment,
			List<Entry> messages, int colorFilter, URI contact) {
		super(chatFragment, messages);
		mColorFilter = colorFilter;
		mContact = contact;
		TAG = "MessageEntryGroupFileTransfer";
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmetra.wmc.chats.object.MessageEntryFileTransfer#getEntryView(int,
	 * android.view.View, android.view.ViewGroup,
	 * android.view.LayoutInflater, com.calmetra.wmc.chats.ui.ChatAdapter)
	 */
	@Override
	public View getEntryView(int position, View convertView,
			ViewGroup viewGroup, LayoutInflater inflater, ChatAdapter adapter) {
		// Retrieve message from stored entry
		Entry ent = mMessages.get(0);
		// Only the first entry is used. It must be a FileTransferEntry or the cast throws.
		FileTransferInfo ft = ((FileTransferEntry) ent).getData();

		// Set default file path so we can detect if the file exists later
		FileStorePath filePath = ft.getFilePath();
		// The path and its existence are worked out again on every bind, before the view is built,
		// so later steps see the file's current state.
		mFilePath = FileStore.fullpath(filePath);
		mFileExists = FileStore.exists(filePath);

		return getGroupFileTransferView(position, convertView, viewGroup, inflater, adapter, ft, ent);
	}

	/**
	 * Get the group file transfer view corresponding to the specified chat file transfer.
	 * <p>
	 * First the content of this view is filled and then some parameters, such as the participant name and content, are
	 * defined.
	 * 
	 * @param position
	 *            Position of the chat message in the list of a certain conversation
	 * @param convertView
	 *            Message view
	 * @param viewGroup
	 *            The parent that this view will eventually be attached to
	 * @param inflater
	 *            The LayoutInflater that is used to inflate the layout
	 * @param adapter
	 *            The ChatAdapter that is the adapter of the list of chat messages
	 * @param ft
	 *            FileTransferInfo representing the data
	 * @param ent
	 *            the chat entry stored
	 */
	private View getGroupFileTransferView(int position, View convertView,
			ViewGroup viewGroup, LayoutInflater inflater, ChatAdapter adapter, FileTransferInfo ft, Entry ent) {
		if (convertView == null) {
			// Deal with Incoming/Outgoing as separate cases
			if (ft.isIncoming()) {
				convertView = inflater.inflate(R.layout.group_chat_balloon_left_file_transfer, viewGroup, false);
			} else {
				convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer, viewGroup, false);
			}

		} else {
			// A recycled view is tagged with the id of the transfer it last showed. If that id
			// differs from this transfer, the old transfer's running animator is ended so it stops
			// playing on a view that now shows another file.
			Integer convertViewID = (Integer) convertView.getTag(R.id.history_file_transfer_tag_view_id);
			ReportManagerAPI.debug(TAG, "ConvertViewId = " + convertViewID + " | ftID = " + ft.getId());
			if (convertViewID != null
					&& convertViewID != ft.getId()) {
				AnimatorSet latestAnimator = sLatestViewSocialShareId
						.get(convertViewID);
				if (latestAnimator != null) {
					latestAnimator.end();
				}
			}
		}

		// Set file name
		setFileNameLabel(convertView, ft);

		// Deal with Incoming/Outgoing as separate cases
		if (ft.isIncoming()) {
			// Only incoming balloons get the participant's colour, photo and name.
			setGroupChatBalloonColor(convertView, mColorFilter);
			setGroupChatParticipantPhoto(convertView, mContact);
			setGroupChatParticipantName(convertView, ft.getFrom());
			setIncomingFileTransferViewComponents(convertView, ft, position);
		} else {
			setOutgoingFileTransferViewComponents(convertView, ft, position);
			setOutgoingInstantFileTransfer(ft, convertView, ent);
		}
		// Click listeners and selection are set again on every bind so recycled views act on their
		// current entry.
		setClickListeners(convertView);
		setSelected(mChatFragment, convertView, position, adapter);
		return convertView;
	}

	/**
	 * Set all the interface components in the view related to an
	 * outgoing instant group file transfer
	 * 
	 * @param ft
	 *            FileTransferInfo data related to the current view
	 * @param convertView
	 *            View that is displaying the data at the specified position
	 * @param ent
	 *            The message entry
	 */
	private void setOutgoingInstantFileTransfer(FileTransferInfo ft, View convertView, Entry ent) {
		// The constructors accept any BaseChatFragment, but this cast requires a
		// GroupChatFragment. Any other fragment throws ClassCastException here.
		boolean hasNotifications = isNotificationsAvailableOnGroupChat((GroupChatFragment)mChatFragment);
		// Define if a message has already been sent to the server but still not
		// received any notification (sent, delivered, cpim). In this case, show
		// message failure
		setNoDeliveryNotificationMessage((GroupChatFragment)mChatFragment, convertView, hasNotifications, getGroupChatState((GroupChatFragment)mChatFragment), TechUtils.isXms(ft.getTech()));
		
		// Message status
		TextView timeMessageStatus = (TextView)ViewHolder.get(convertView, R.id.timeMessageStatus);		
		timeMessageStatus.setOnClickListener(onClickMessageStatus(mChatFragment, ent));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.calmetra.wmc.chats.object.MessageEntryFileTransfer#getViewType()
	 */
	@Override
	public int getViewType() {
		// Distinct ordinals per direction make sure recycled views always come from the matching
		// layout.
		MESSAGE_ENTRY_TYPE type = getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_OUTGOING;
		return type.ordinal();
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmetra.wmc.chats.object.MessageEntryFileTransfer#getMessageStatus(com.dortatra.wcl.FileTransferInfo)
	 */
	@Override
	public String getMessageStatus(FileTransferInfo ft) {
		String messageStatus;
		// Only incoming transfers follow the flag. Outgoing transfers always show the history
		// timestamp, whatever the setting.
		if (ft.isIncoming()) {
			Date ts = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_group_chat") ? 
					ft.getHistoryTimestamp() : ft.getTimestamp();
			messageStatus = Utils.getSimpleFormatedTime(ts, mAlwaysDisplayTime);
		} else {
			messageStatus = Utils.getSimpleFormatedTime(ft.getHistoryTimestamp(), mAlwaysDisplayTime);
		}
		return messageStatus;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.calmetra.wmc.chats.object.MessageEntryFileTransfer#setSentAtStatus(FileTransferInfo, View)
	 */
	@Override
	protected void setSentAtStatus(FileTransferInfo ft, View sentAtView) {
		if (ft == null) {
			ReportManagerAPI.error(TAG, "null file transfer info, impossible to set sent status");
			return;
		}
		// The guard checks getTimestamp, the value shown below, not the history timestamp.
		if (ft.getTimestamp() == null) {
			ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
			return;
		}
		if (sentAtView == null) {
			ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
			return;
		}
		
		boolean showSentStatus = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", 
				"show_sent_at_read_at_group_chat");
		// When the flag is off the view is left as it is. A view that is not a TextView is
		// ignored.
		if (showSentStatus) {
			if (sentAtView instanceof TextView) {
				TextView tvSentAt = (TextView) sentAtView;
				if (needToShowSFTimestamp(ft)) {
					// We should show sent status/date
				    tvSentAt.setVisibility(View.VISIBLE);
				    tvSentAt.setText(Utils.getFormattedDate(ft.getTimestamp()));
				} else {					
					// Otherwise reset layout
				    tvSentAt.setVisibility(View.GONE);
				    // The text is cleared as well as hidden, so a recycled view does not keep an
				    // older date.
				    tvSentAt.setText("");
				}		
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.calmetra.wmc.chats.object.MessageEntryFileTransfer#getTimestampAccordingToConfig()
	 */
	@Override
	public Date getTimestampAccordingToConfig() {
		return getGroupChatTimestampAccordingToConfig();
	}
}
