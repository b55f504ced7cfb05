package com.calmetra.wmc.chats.mms;

/**
 * A vCard part of a received MMS, stored as a file.
 */
public class MmsPartVCard {

	private String				mFilePath;

	public MmsPartVCard(String filePath) {
		super();
		mFilePath = filePath;
	}

	public String getFilePath() {
		return mFilePath;
	}
}
