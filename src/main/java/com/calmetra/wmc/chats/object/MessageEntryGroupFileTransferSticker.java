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
 * MessageEntry that represents a group file transfer sticker
 */
public class MessageEntryGroupFileTransferSticker
		extends MessageEntryFileTransferSticker {

	/**
	 * Participant's URI
	 */
	private URI mContact;

	/**
	 * Constructor
	 * 
	 * @param chatFragment Activity's fragment for the conversation
	 * @param ft the Entry
	 * @param contact The participant's URI
	 */
	public MessageEntryGroupFileTransferSticker(BaseChatFragment chatFragment, Entry ft, URI contact) {
		super(chatFragment, ft);
		mContact = contact;
		// TAG is assigned after super() returns, so the parent constructor logs with the parent's
		// TAG.
		TAG = "MessageEntryGroupFileTransferSticker";
	}

	/**
	 * Constructor that allow messages grouping
	 * 
	 * @param chatFragment Activity's fragment for the conversation
	 * @param messages the list of messages
	 * @param contact The participant's URI
	 */
	public MessageEntryGroupFileTransferSticker(BaseChatFragment chatFragment,
			List<Entry> messages, URI contact) {
		super(chatFragment, messages);
		mContact = contact;
		TAG = "MessageEntryGroupFileTransferSticker";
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
		return getGroupFileTransferStickerView(position, convertView, viewGroup, inflater, adapter, ft, ent);		
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * getBalloonWrapperView(android.view.View)
	 */
	@Override
	protected View getBalloonWrapperView(View mView) {
		Entry ent = mMessages.get(0);
		// Incoming and outgoing sticker layouts use different wrapper ids, so the direction of the
		// first entry picks which one to look up.
		return ent.isIncoming() ? mView.findViewById(R.id.group_chat_item_file_transfer_icon_balloon_wrapper) : mView.findViewById(R.id.chat_balloon_wrapper);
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
	 *            the entry stored
	 */
	private View getGroupFileTransferStickerView(int position, View convertView,
			ViewGroup viewGroup, LayoutInflater inflater, ChatAdapter adapter, FileTransferInfo ft, Entry ent) {
		// A recycled view is reused as is. getViewType keeps incoming and outgoing stickers in
		// separate view types, so the layout matches.
		if (convertView == null) {
			// Deal with Incoming/Outgoing as separate cases
			if (ft.isIncoming()) {
				convertView = inflater.inflate(R.layout.group_chat_balloon_left_file_transfer_sticker, viewGroup, false);
			} else {
				convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer_sticker, viewGroup, false);
			}
		}
		
		// Set sticker click listeners
		setStickerClickListeners(convertView, ft);
		
		// Deal with Incoming/Outgoing as separate cases
		if (ft.isIncoming()) {
			// Stickers carry no colour filter, so incoming ones get a photo and a name but no
			// balloon colour.
			setGroupChatParticipantPhoto(convertView, mContact);
			setGroupChatParticipantName(convertView, ft.getFrom());
			setIncomingFileTransferViewComponents(convertView, ft, position);
		} else {
			setOutgoingFileTransferViewComponents(convertView, ft, position);
			setOutgoingInstantFileTransfer(ft, convertView, ent);
		}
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
		// The constructors accept any BaseChatFragment, but this cast requires a GroupChatFragment
		// or it throws.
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
	 * @see
	 * com.calmetra.wmc.chats.object.MessageEntryFileTransferSticker#getViewType
	 * ()
	 */
	@Override
	public int getViewType() {
		MESSAGE_ENTRY_TYPE type = getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_STICKER_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_FILE_TRANSFER_STICKER_OUTGOING;
		return type.ordinal();
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmetra.wmc.chats.object.MessageEntryFileTransfer#getMessageStatus(com.dortatra.wcl.FileTransferInfo)
	 */
	@Override
	public String getMessageStatus(FileTransferInfo ft) {
		String messageStatus;
		// Only incoming stickers follow the flag. Outgoing ones always show the history timestamp.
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
		// The guard checks getTimestamp, which is the value displayed below.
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
		// When the flag is off, or the view is not a TextView, nothing is changed.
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
				    // The text is cleared as well as hidden, so a recycled view does not show an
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
