package com.calmetra.wmc.chats.mms;

/**
 * A text part of a received MMS.
 */
public class MmsPartText {

	private String				mText;

	public MmsPartText(String text) {
		super();
		mText = text;
	}

	public String getText() {
		return mText;
	}
}
