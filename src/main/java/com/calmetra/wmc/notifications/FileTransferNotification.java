/*
 * Adds file transfer details to a one-to-one chat notification: a transfer id, a file name and
 * path, and download and auto-accept flags. It renders the clustered line as a bold title followed
 * by the text. Equality stays with ChatNotification, so two transfers with the same unique id,
 * peer and type match even when their transfer ids or files differ. The success flag is not a
 * constructor argument; it starts false and is set later through setFinishDownloadWithSuccess.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.dortatra.wcl.URI;

public class FileTransferNotification extends ChatNotification {

    private String mFileName, mFilePath;
    private boolean mIsFinishDownload, mIsFTAutoAccept, mIsFinishDownloadWithSuccess;
    private int mFTID;

    public FileTransferNotification(int ftID,
                                    URI peerUri,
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

        super(peerUri, uniqueID, type, smallIconID, ticker, title, text, number, notificationIntent, progress);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Joins title and text with ": " only when both are non-empty, then bolds the title's
     * characters; e.g. title "Photo" and text "received" give "Photo: received" with characters 0
     * to 5 bold, while an empty title gives just the text with no bold.
     */
    public CharSequence getClusteredString() {
        StringBuilder sb = new StringBuilder("");
        if (!TextUtils.isEmpty(getTitle())) {
            sb.append(getTitle());
        }

        if (!TextUtils.isEmpty(getText())) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append(": ");
            }

            sb.append(getText());
        }

        SpannableString mSpannableString = new SpannableString(sb);
        if (!TextUtils.isEmpty(getTitle())) {
            mSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, getTitle().length(), 0);
        }

        return TextUtils.concat(mSpannableString);

    }

    public boolean isFinishDownload() {
        return mIsFinishDownload;
    }

    public String getFilePath() {
        return mFilePath;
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
     * Kept apart from isFinishDownload, which is fixed at construction.
     */
    public void setFinishDownloadWithSuccess(boolean success) {
        mIsFinishDownloadWithSuccess = success;
    }
}
