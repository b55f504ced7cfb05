/*
 * Pairs call-composer data with an optional file-transfer record for its background, and setFtInfo
 * keeps the data's background file id in step with that record.
 */
package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.api.callcomposer.CallComposerData;

public class LocalCallComposerData {

    private CallComposerData mData;
    private FileTransferInfo mFtInfo;

    public LocalCallComposerData(CallComposerData callComposerData) {
        mData = callComposerData;
    }

    public LocalCallComposerData(CallComposerData callComposerData, FileTransferInfo ftInfo) {
        mData = callComposerData;
        mFtInfo = ftInfo;
    }

    public CallComposerData getData() {
        return mData;
    }

    /**
     * False for null data; otherwise true as soon as any one of importance, subject, background
     * file or location is set.
     */
    public boolean hasData() {
        return getData() != null && (getData().getImportance() == CallComposerData.CallImportance.IMPORTANT
                || mData.hasSubject()
                || mData.hasBackgroundFileId()
                || mData.hasLocation());
    }

    /**
     * Passing null clears the record and sets the background file id to -1; mData must be non-null
     * or this throws.
     */
    public void setFtInfo(FileTransferInfo ftInfo) {
        mFtInfo = ftInfo;
        mData.setBackgroundFileId(ftInfo != null ? ftInfo.getId() : -1);
    }

    public FileTransferInfo getFtInfo() {
        return mFtInfo;
    }
}
