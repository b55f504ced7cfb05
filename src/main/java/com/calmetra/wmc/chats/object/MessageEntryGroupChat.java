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
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;
import java.util.List;

/**
 * MessageEntry that represents a group chat message
 */
public class MessageEntryGroupChat extends MessageEntryChat {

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
	 * @param Entry
	 *            the Entry
	 * @param colorFilter
	 *            the color filter to use in the AVATAR of the message
	 * @param contact
	 *            the participant's URI
	 */
	public MessageEntryGroupChat(GroupChatFragment chatFragment, Entry Entry,
			int colorFilter, URI contact) {
		super(chatFragment, Entry);
		mColorFilter = colorFilter;
		mContact = contact;
		// TAG is assigned after super() returns, so any logging inside the parent constructor uses
		// the parent's TAG.
		TAG = "MessageEntryGroupChat";
	}

	/**
	 * Constructor that allow messages grouping
	 * 
	 * @param chatFragment
	 *            ChatFragment parent of conversation fragment
	 * @param messages
	 *            the list of messages
	 * @param colorFilter
	 *            the color filter to use in the AVATAR of the message
	 * @param contact
	 *            the participant's URI
	 */
	public MessageEntryGroupChat(GroupChatFragment chatFragment,
			List<Entry> messages, int colorFilter, URI contact) {
		super(chatFragment, messages);
		mColorFilter = colorFilter;
		mContact = contact;
		TAG = "MessageEntryGroupChat";
	}

	/*
	 * (non-Javadoc)
	 * @see com.calmetra.wmc.chats.object.MessageEntryChat#getChatView(int,
	 * android.view.View, android.view.ViewGroup,
	 * android.view.LayoutInflater, com.calmetra.wmc.chats.ui.ChatAdapter)
	 */
	@Override
	public View getChatView(int position, View convertView,
			ViewGroup viewGroup, LayoutInflater inflater, ChatAdapter adapter) {
		// Retrieve message from stored entry
		Entry ent = mMessages.get(0);
		// Only the first entry is read, even when the list holds grouped messages. It must be a
		// GroupChatMessageEntry or the cast throws ClassCastException.
		GroupChatMessage gim = ((GroupChatMessageEntry)ent).getData();
		return getGroupChatView(position, convertView, viewGroup, inflater, adapter, gim, ent);		
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * getBalloonWrapperView(android.view.View)
	 */
	@Override
	protected View getBalloonWrapperView(View mView) {
		return mView.findViewById(R.id.group_chat_balloon_wrapper);
	}

	/**
	 * Get the group chat view corresponding to the specified chat message.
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
	 * @param gim
	 *            Group chat message stored
	 * @param ent
	 *            the chat entry stored
	 */
	private View getGroupChatView(int position, View convertView, ViewGroup viewGroup,
			LayoutInflater inflater, ChatAdapter adapter, GroupChatMessage gim, Entry ent) {
		// A recycled view is reused without inflating again. This is correct only because
		// getViewType keeps incoming and outgoing views apart.
		if (convertView == null) {
			// Deal with Incoming/Outgoing as separate cases
			if (gim.getIncoming()) {
				convertView = inflater.inflate(R.layout.group_chat_balloon_left_message, viewGroup, false);
			} else {
				convertView = inflater.inflate(R.layout.chat_balloon_right_message, viewGroup, false);
			}
		}
		// Deal with Incoming/Outgoing as separate cases
		if (gim.getIncoming()) {
			// Only incoming balloons show the participant's colour, photo and name. The outgoing
			// layout gets none of these.
			setGroupChatBalloonColor(convertView, mColorFilter);
			setGroupChatParticipantPhoto(convertView, mContact);
			setGroupChatParticipantName(convertView, gim.getFrom());
			setIncomingInstantMessageViewComponents(convertView, gim, position);
		} else {
			setOutgoingInstantMessageViewComponents(convertView, gim, position);
			setOutgoingInstantGroupMessageViewComponents(convertView, gim, ent);
		}
		// Selection is applied on every bind, including recycled views, after the content is set.
		setSelected(mChatFragment, convertView, position, adapter);
		return convertView;
	}

	/**
	 * Set all the interface components in the view related to an
	 * outgoing instant group message
	 * 
	 * @param convertView
	 *            Current convertView
	 * @param gim
	 *            GroupChatMessage data related to the current view
	 * @param ent
	 *            The message entry
	 */
	private void setOutgoingInstantGroupMessageViewComponents(View convertView, GroupChatMessage gim, Entry ent) {
		// The cast holds because both constructors only accept a GroupChatFragment.
		boolean hasNotifications = isNotificationsAvailableOnGroupChat((GroupChatFragment)mChatFragment);
		// Define if a message has already been sent to the server but still not
		// received any notification (sent, delivered, cpim). In this case, show
		// message failure
		setNoDeliveryNotificationMessage((GroupChatFragment)mChatFragment, convertView, hasNotifications, getGroupChatState((GroupChatFragment)mChatFragment), TechUtils.isXms(gim.getTech()));
		
		// Message status
		TextView timeMessageStatus = (TextView)ViewHolder.get(convertView, R.id.timeMessageStatus);		
		// The listener is replaced on each bind so a recycled view opens the status of its current
		// entry.
		timeMessageStatus.setOnClickListener(onClickMessageStatus(mChatFragment, ent));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calmetra.wmc.chats.object.MessageEntryChat#getMessageStatus(
	 * com.dortatra.wcl.ChatMessage)
	 */
	@Override
	public SpannableStringBuilder getMessageStatus(ChatMessage message) {
		// Returns null rather than an empty builder, so callers must handle null.
		if (message == null) {
			return null;
		}
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "GroupChatMessage timestamp " + 
				"MessageId: " + message.getId() + " " +
				"HistoryTimestamp: " + message.getHistoryTimestamp() + " " +
				"Timestamp: " + message.getTimestamp());
		SpannableStringBuilder text = new SpannableStringBuilder();
		if (TechUtils.isXms(message.getTech())) {
			String smsText = mChatFragment.getString(BaseActivity.getAttributeId(R.attr.smsTextIndicator));
			// A blank or whitespace-only indicator adds neither the prefix nor the colour span.
			// The span ends at the indicator's length, before the space. With "SMS" it covers
			// 0..3, the space sits at 3 and the time starts at 4, so later appends stay
			// uncoloured.
			if (smsText.trim().length() > 0) {
				text.append(smsText);
				text.append(" ");
				int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.smsTextHighlight));
				text.setSpan(new ForegroundColorSpan(color), 0, smsText.length(),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
		}
		// The same flag decides whether setSentAtStatus shows anything. When it is on, the history
		// timestamp is shown here instead of the plain timestamp.
		Date timestamp = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "show_sent_at_read_at_group_chat") ? 
				message.getHistoryTimestamp() : message.getTimestamp();
		text.append(Utils.getSimpleFormatedTime(timestamp, mAlwaysDisplayTime));
		return text;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.calmetra.wmc.chats.object.MessageEntryChat#getViewType()
	 */
	@Override
	public int getViewType() {
		// Incoming and outgoing get different ordinals, so the adapter only hands back a recycled
		// view built from the same layout. The inflate-only-when-null step in getGroupChatView
		// depends on this.
		MESSAGE_ENTRY_TYPE type = getIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_GROUP_INCOMING  : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_CHAT_GROUP_OUTGOING;
		return type.ordinal();
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.calmetra.wmc.chats.object.MessageEntryChat#setSentAtStatus(Context, ChatMessage, Date, View)
	 */
	@Override
	protected void setSentAtStatus(Context context, ChatMessage chatMessage, Date timestamp, View sentAtView) {
		// Each guard logs and returns, leaving the view unchanged.
		if (context == null) {
			ReportManagerAPI.error(TAG, "null context, impossible to set sent status");
			return;
		}
		if (chatMessage == null) {
			ReportManagerAPI.error(TAG, "null chat message, impossible to set sent status");
			return;
		}
		if (timestamp == null) {
			ReportManagerAPI.error(TAG, "null timestamp, impossible to set sent status");
			return;
		}
		if (sentAtView == null) {
			ReportManagerAPI.error(TAG, "null sent view, impossible to set sent status");
			return;
		}
		
		boolean showSentStatus = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", 
				"show_sent_at_read_at_group_chat");
		// When the flag is off the view is not touched at all and keeps whatever state it already
		// had.
		if (showSentStatus) {
			if (sentAtView instanceof TextView) {
				TextView tvSentAt = (TextView) sentAtView;
				// A view that is not a TextView is ignored. The cast assumes the chat message is a
				// GroupChatMessage.
				if (needToShowSFTimestamp((GroupChatMessage) chatMessage)) {
					// We should show sent status/date
				    tvSentAt.setVisibility(View.VISIBLE);
				    tvSentAt.setText(Utils.getFormattedDate(timestamp));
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
	 * com.calmetra.wmc.chats.object.MessageEntryChat#getTimestampAccordingToConfig()
	 */
	@Override
	public Date getTimestampAccordingToConfig() {
		return getGroupChatTimestampAccordingToConfig();
	}

}
