package com.calmetra.wmc.chats.mms;

import wit.com.google.android.mms.ContentType;

/**
 * An image or video part of a received MMS, stored as a file.
 */
public class MmsPartImageOrVideo {

	private String				mFilePath;
	private byte[]				mData;
	private String				mContentType;

	public MmsPartImageOrVideo(String filePath, byte[] data, String contentType) {
		super();
		mFilePath = filePath;
		mData = data;
		mContentType = contentType;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public byte[] getData() {
		return mData;
	}

	public boolean isImage() {
		return ContentType.isImageType(mContentType);
	}
}
