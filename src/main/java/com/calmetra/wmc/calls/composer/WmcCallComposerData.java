package com.calmetra.wmc.calls.composer;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.api.callcomposer.CallComposerData;

/**
 * Holds the composer state of one call: the invite data plus the photo path, transfer and upload
 * flags. Fields start as null or false until set.
 */
public class WmcCallComposerData {

    /**
     * Data sent inside call composer invite.
     */
    private CallComposerData mData = null;

    /**
     * Flag indicating if the call composer photo is being uploaded.
     */
    private boolean mIsUploadingCallComposerPhoto = false;

    /**
     * Flag indicating if we have response from uploaded call composer photo.
     */
    private boolean mHasResponseFromUpload = false;

    /**
     * Path of photo file sent inside call composer invite.
     */
    private String mCurrentPhotoPath = null;

    /**
     * {@link FileTransferInfo} instance of the photo sent inside call composer invite.
     */
    private FileTransferInfo mCurrentFtInfo = null;

    /**
     * Gets the flag indicating if the call composer photo is being uploaded.
     */
    public boolean isUploadingCallComposerPhoto() {
        return mIsUploadingCallComposerPhoto;
    }

    /**
     * Sets the flag indicating the call composer photo is being uploaded.
     *
     * @param isUploading New flag value
     */
    public void setIsUploadingCallComposerPhoto(boolean isUploading) {
        mIsUploadingCallComposerPhoto = isUploading;
    }

    /**
     * Null until a photo transfer has been set.
     */
    public FileTransferInfo getCurrentFtInfo() {
        return mCurrentFtInfo;
    }

    public void setCurrentFtInfo(FileTransferInfo mCurrentFtInfo) {
        this.mCurrentFtInfo = mCurrentFtInfo;
    }

    /**
     * Gets the flag indicating we have response from upload.
     */
    public boolean hasResponseFromUpload() {
        return mHasResponseFromUpload;
    }

    /**
     * Sets the flag indicating we have response from upload.
     *
     * @param hasResponse New flag value
     */
    public void setHasResponseFromUpload(boolean hasResponse) {
        mHasResponseFromUpload = hasResponse;
    }

    /**
     * Null until set. The setter stores the given value as is, including null.
     */
    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setCurrentPhotoPath(String file) {
        mCurrentPhotoPath = file;
    }
}
