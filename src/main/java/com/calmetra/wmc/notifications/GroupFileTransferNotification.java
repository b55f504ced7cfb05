/*
 * Adds a transfer id, a file name and path, and download and auto-accept flags to a group chat
 * notification. Clustered text and equality come from GroupChatNotification, so two transfers in
 * the same group with the same unique id and type compare equal whatever their files or transfer
 * ids.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;

public class GroupFileTransferNotification extends GroupChatNotification {

    private String mFileName, mFilePath;
    private boolean mIsFinishDownload, mIsFTAutoAccept, mIsFinishDownloadWithSuccess;
    private int mFTID;

    public GroupFileTransferNotification(int ftID,
                                         GroupChatInfo gcInfo,
                                         URI gcURI,
                                         URI peer,
                                         String fileName,
                                         String filePath,
                                         boolean isFinishDownload,
                                         boolean isFTAutoAccept,
                                         int uniqueID,
                                         StatusNotificationID type,
                                         int smallIconID,
                                         String ticker,
                                         String title,
                                         String text,
                                         int number,
                                         Intent notificationIntent,
                                         int progress) {

        // The superclass receives the group info and URI, which decide equality; the file fields
        // set below take no part in it.
        super(gcInfo, gcURI, uniqueID, type, smallIconID, ticker, title, text, number, notificationIntent, progress);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    public boolean isFinishDownload() {
        return mIsFinishDownload;
    }

    public String getFilePath() {
        return mFilePath;

    }

    public String getFileName() {
        return mFileName;

    }

    public boolean isFTAutoAccept() {
        return mIsFTAutoAccept;
    }

    public int getFTID() {
        return mFTID;
    }

    public boolean isFinishDownloadWithSuccess() {
        return mIsFinishDownloadWithSuccess;
    }

    /**
     * The success flag is not a constructor argument; it stays false until this setter is called,
     * independent of isFinishDownload.
     */
    public void setFinishDownloadWithSuccess(boolean success) {
        mIsFinishDownloadWithSuccess = success;
    }
}
