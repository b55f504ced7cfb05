package com.calmetra.wmc.chats.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;

/**
 * Day separator row of a chat: the date of the messages that follow it.
 */
public class MessageEntrySeparator extends MessageEntry {

	private final Date mDate;

	/**
	 * Constructor
	 *
	 * @param chatFragment Instance of the chat fragment
	 * @param date The day the separator stands for (its time is midnight)
	 */
	public MessageEntrySeparator(BaseChatFragment chatFragment, Date date) {
		super(chatFragment);
		TAG = MessageEntrySeparator.class.getSimpleName();
		mDate = date;
	}

	public Date getDateTimestamp() {
		return mDate;
	}

	public Date getTimestamp() {
		return mDate;
	}

	@Override
	public View getEntryView(int position, View view, ViewGroup container, LayoutInflater inflater, ChatAdapter chatAdapter) {
		if (view == null) {
			view = inflater.inflate(R.layout.chat_separator, container, false);
		}
		TextView content = ViewHolder.get(view, R.id.tv_chat_separator_content);
		String day = Utils.getSimpleFormatedTime(mDate);
		if (day.equals(Utils.getSimpleFormatedTime(mDate, true))) {
			day = content.getContext().getString(R.string.chat_timestamp_today);
		}
		content.setText(day);
		return view;
	}

	@Override
	protected View getBalloonWrapperView(View mView) {
		return null;
	}

	@Override
	public int getViewType() {
		return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_SEPARATOR.ordinal();
	}

	@Override
	public Date getTimestampAccordingToConfig() {
		return mDate;
	}
}
