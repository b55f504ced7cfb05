/*
 * Renders a group-chat vCard share as one chat list row, building on the one-to-one vCard entry
 * and adding the sending participant's balloon colour and URI. getEntryView takes the first held
 * message as a file transfer and passes its info to a builder. The builder inflates a left
 * (incoming, group layout) or right (outgoing) balloon only when no recycled view is given, then
 * binds content on every call. Incoming rows get participant colour, photo and name. Outgoing rows
 * get delivery-notification state and a status click listener. The "Recent" flag
 * show_sent_at_read_at_group_chat controls both the displayed time and the sent-at stamp.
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

public class MessageEntryGroupVCard extends MessageEntryVCard {

	private int mColorFilter;
	private URI mContact;

	/**
	 * Constructor
	 * 
	 * @param chatFragment Instance of the chat fragment
	 * @param entry Instance of the {@link Entry}
	 * @param colorFilter Color filter of the participant balloon
	 * @param contact URI of the participant
	 * 
	 */
	public MessageEntryGroupVCard(BaseChatFragment chatFragment, Entry entry, int colorFilter, URI contact) {
		super(chatFragment, entry);
		this.mColorFilter = colorFilter;
		this.mContact = contact;
		// TAG is set after super() so it replaces the value set by the parent constructor; the
		// error reports in setSentAtStatus use it.
		TAG = MessageEntryGroupVCard.class.getSimpleName();
	}

	/**
	 * Constructor
	 * 
	 * @param chatFragment Instance of the chat fragment
	 * @param messages List of {@link Entry} messages
	 * @param colorFilter Color filter of the participant balloon
	 * @param contact URI of the participant
	 * 
	 */
	public MessageEntryGroupVCard(BaseChatFragment chatFragment, List<Entry> messages, int colorFilter, URI contact) {
		super(chatFragment, messages);
		this.mColorFilter = colorFilter;
		this.mContact = contact;
		TAG = MessageEntryGroupVCard.class.getSimpleName();
	}

	@Override
	public View getEntryView(int position, View view, ViewGroup container, LayoutInflater inflater, ChatAdapter chatAdapter) {
		// Only the first message is rendered, and the cast requires it to be a FileTransferEntry.
		Entry entry = mMessages.get(0);
		FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry).getData();
		return getGroupVCardFileTransferView(position, view, container, inflater, chatAdapter, fileTransferInfo, entry);
	}
	/**
	 * Inflate Group Chat Vcard View
	 */
	private View getGroupVCardFileTransferView(int position, View view, ViewGroup container, LayoutInflater inflater, ChatAdapter chatAdapter, FileTransferInfo fileTransferInfo, Entry entry) {
		// Inflation happens only for a fresh row; a recycled view is reused as is, so it must
		// already have the layout for the same direction.
		if (view == null) {
			if (fileTransferInfo.isIncoming())
				view = inflater.inflate(R.layout.group_chat_balloon_left_vcard, container, false);
			else
				view = inflater.inflate(R.layout.chat_balloon_right_vcard, container, false);
		}

		// Direction is checked again because binding must run on every call, including for
		// recycled views that skipped the inflate branch.
		if (fileTransferInfo.isIncoming()) {
			// Add bubble color
			setGroupChatBalloonColor(view, mColorFilter);

			// Set group chat participant profile pic
			setGroupChatParticipantPhoto(view, mContact);

			// Set group chat participant name
			setGroupChatParticipantName(view, fileTransferInfo.getFrom());

			setIncomingVCardShareViewComponents(view, fileTransferInfo, position);
		} else {
			setOutgoingVCardShareViewComponents(view, fileTransferInfo, position);
			// Only outgoing balloons get delivery-notification state and the status listener.
			setOutgoingInstantFileTransfer(fileTransferInfo,view,entry);
		}
		setClickListeners(view);
		// Click listeners and selection state are applied last, for both directions.
		setSelected(mChatFragment,view, position, chatAdapter);
		return view;
	}

	/**
	 * Set outgoing instant fileTransfer
	 */
	private void setOutgoingInstantFileTransfer(FileTransferInfo fileTransferInfo,View view,final Entry entry) {
		// The cast requires mChatFragment to be a GroupChatFragment; availability, chat state and
		// the XMS flag are all handed to setNoDeliveryNotificationMessage.
		final boolean isXmsMessage = TechUtils.isXms(fileTransferInfo.getTech());
		// check if delivery notifications are available on the group chat
		boolean isUserAvailable = isNotificationsAvailableOnGroupChat((GroupChatFragment) mChatFragment);
		// set remaining views
		setNoDeliveryNotificationMessage((GroupChatFragment) mChatFragment, view, isUserAvailable,
				getGroupChatState(
				(GroupChatFragment) mChatFragment), isXmsMessage);
		TextView statusView = ViewHolder.get(view, R.id.time_stamp_text);
		// The listener is set again on each bind, replacing any listener left on a recycled row.
		statusView.setOnClickListener(onClickMessageStatus(mChatFragment, entry));
	}

	@Override
	public int getViewType() {
		// Incoming and outgoing get distinct view types so the adapter never recycles a left
		// balloon as a right one.
		return getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_VCARD_INCOMING.ordinal() : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_GROUP_VCARD_OUTGOING.ordinal();
	}
	
	@Override
	public String getMessageStatus(FileTransferInfo fileTransferInfo) {
		// Incoming rows show the history timestamp when the flag is on, and the transfer timestamp
		// otherwise; outgoing rows always show the history timestamp.
		return fileTransferInfo.isIncoming()
				? Utils.getSimpleFormatedTime((ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"show_sent_at_read_at_group_chat") ? fileTransferInfo.getHistoryTimestamp()
				: fileTransferInfo.getTimestamp()), mAlwaysDisplayTime) :
			Utils.getSimpleFormatedTime(fileTransferInfo.getHistoryTimestamp(),mAlwaysDisplayTime);
					
	}

	@Override
	protected void setSentAtStatus(FileTransferInfo fileTransferInfo, View statusView) {
		// Each missing input is reported and leaves the view untouched.
		if (fileTransferInfo == null) {
			ReportManagerAPI.error(TAG, "null file transfer info, impossible to set sent status");
			return;
		}

		if (fileTransferInfo.getTimestamp() == null) {
			ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
			return;
		}

		if (statusView == null) {
			ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
			return;
		}

		// With the flag off the method returns early, so the view keeps whatever visibility and
		// text it already had.
		if (!ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"show_sent_at_read_at_group_chat")) {
			return;
		}

		if (!(statusView instanceof TextView)) {
			return;
		}

		final TextView sentStatus = (TextView) statusView;
		// When hidden, the text is also cleared so a recycled row cannot show a stale date.
		if (needToShowSFTimestamp(fileTransferInfo)) {
			sentStatus.setVisibility(View.VISIBLE);
			sentStatus.setText(Utils.getFormattedDate(fileTransferInfo.getTimestamp()));
		} else {
			sentStatus.setVisibility(View.GONE);
			sentStatus.setText("");
		}
	}
	@Override
	public Date getTimestampAccordingToConfig() {
		return  getGroupChatTimestampAccordingToConfig();
	}
}
