/*
 * Holds the state of the "is typing" row. show stores the participants text, shortened when long,
 * together with the message, and marks the row visible. hide only clears the visible flag.
 * getEntryView applies that state on each bind, using INVISIBLE rather than GONE so the row keeps
 * its space.
 */
package com.calmetra.wmc.chats.object;

import android.text.TextUtils;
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

public class MessageEntryIsTyping extends MessageEntry {

	private CharSequence mIsTyping;
	private CharSequence mParticipantsMessage;
	private boolean mIsVisible;

	/**
	 * Constructor
	 * 
	 * @param chatFragment Instance of the chat fragment
	 */
	public MessageEntryIsTyping(BaseChatFragment chatFragment) {
		super(chatFragment);
		TAG = MessageEntryIsTyping.class.getSimpleName();
	}

	/**
	 * Sets the text and displays the composing view
	 * 
	 * @param participantsMessage Participants writing
	 * @param message Message to display
	 */
	public void show(CharSequence participantsMessage, CharSequence message) {
		// participantsMessage must be non-null because toString is called on it.
		mParticipantsMessage = ellipsizeParticipantsMessage(participantsMessage.toString());
		mIsTyping = message;
		mIsVisible = true;
	}

	/**
	 * Hides the composing view
	 */
	public void hide() {
		mIsVisible = false;
	}

	@Override
	public View getEntryView(int position, View view, ViewGroup container, LayoutInflater inflater, ChatAdapter chatAdapter) {
		if (view == null) {
			view = inflater.inflate(R.layout.chat_is_typing, container, false);
		}

		// Hiding changes only visibility; the previous text stays in the TextView.
		if (mIsVisible) {
			final TextView txtViewComposing = ViewHolder.get(view, R.id.chat_is_typing);
			// TextUtils.concat keeps any styling spans in the two CharSequences and joins them
			// with one space.
			txtViewComposing.setText(TextUtils.concat(mParticipantsMessage, " ", mIsTyping));
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.INVISIBLE);
		}
		return view;
	}

	@Override
	protected View getBalloonWrapperView(View mView) {
		// Is Typing message has no Wrapper
		return null;
	}

	@Override
	public int getViewType() {
		return MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_IS_TYPING.ordinal();
	}

	@Override
	public Date getTimestampAccordingToConfig() {
		return getSingleChatTimestampAccordingToConfig();
	}

	private String ellipsizeParticipantsMessage(String participantsMessage) {
		String ellipsized = participantsMessage;
		// Strings of 30 or more characters are passed to Utils.ellipsize. For example, a
		// 29-character name list is kept as is, while a 30-character one is shortened.
		if (!TextUtils.isEmpty(participantsMessage) && participantsMessage.length() >= 30) {
			ellipsized = Utils.ellipsize(participantsMessage, 30, 15);
		}

		return ellipsized;
	}
}
