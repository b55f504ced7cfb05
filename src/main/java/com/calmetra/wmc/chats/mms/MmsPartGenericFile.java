package com.calmetra.wmc.chats.mms;

import com.calmetra.wmc.utils.MimeTypeUtils;

import wit.com.google.android.mms.ContentType;

/**
 * MMS part
 * 
 * 
 */
public class MmsPartGenericFile {

	private String				mFilePath;
	private byte[]				mData;
	private String				mContentType;

	/**
	 * Constructor
	 * 
	 * @param filePath
	 * @param data
	 * @param contentType
	 */
	public MmsPartGenericFile(String filePath, byte[] data, String contentType) {
		super();
		mFilePath = filePath;
		mData = data;
		mContentType = contentType;
	}

	/**
	 * Get file path
	 * 
	 * @return file path
	 */
	public String getFilePath() {
		return mFilePath;
	}

    /**
     * Method used to get if this MMS part is an audio or not.
     * 
     * @return true if the part is audio
     */
    public boolean isAudio() {
        // Ogg sent as an application type also counts as audio here, besides every type
        // ContentType treats as audio.
        return (ContentType.isAudioType(mContentType) || MimeTypeUtils.isApplicationOgg(mContentType));
    }
}
