package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;

/**
 * Row that marks where the unread messages of a chat start; it sits just before the first
 * unread entry and takes its time.
 */
public class MessageEntryUnreadSeparator extends MessageEntry {

	/**
	 * Constructor
	 *
	 * @param chatFragment Instance of the chat fragment
	 * @param firstUnread The first unread entry of the chat
	 */
	public MessageEntryUnreadSeparator(BaseChatFragment chatFragment, Entry firstUnread) {
		super(chatFragment, firstUnread);
		TAG = MessageEntryUnreadSeparator.class.getSimpleName();
	}

	/**
	 * @return the time of the first unread entry, as the chat's configuration orders entries
	 */
	public Date getUnreadSeparatorTimestampAccordingToConfig() {
		return getSingleChatTimestampAccordingToConfig();
	}

	@Override
	public View getEntryView(int position, View view, ViewGroup container, LayoutInflater inflater, ChatAdapter chatAdapter) {
		if (view == null) {
			view = inflater.inflate(R.layout.chat_separator, container, false);
		}
		TextView content = ViewHolder.get(view, R.id.tv_chat_separator_content);
		content.setText(R.string.chat_unread_messages_separator);
		return view;
	}

	@Override
	protected View getBalloonWrapperView(View mView) {
		return null;
	}

	@Override
	public int getViewType() {
		return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_UNREAD_SEPARATOR.ordinal();
	}

	@Override
	public Date getTimestampAccordingToConfig() {
		return getSingleChatTimestampAccordingToConfig();
	}
}
