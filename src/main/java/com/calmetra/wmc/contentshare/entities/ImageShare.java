/*
 * Wraps a file transfer record as an image share. The id, peer and direction are read straight
 * from the wrapped FileTransferInfo, and the type is always IMAGE_SHARE. Equality and hashing use
 * only the transfer's id, so two wrappers around transfers with the same id count as the same
 * share.
 */
package com.calmetra.wmc.contentshare.entities;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.utils.ObjectPrinter;

public class ImageShare extends ContentShare<FileTransferInfo> {

    private FileTransferInfo mFileTransferInfo;

    /**
     * The object is stored as given; getId, getPeer and isIncoming dereference it, so they throw
     * NullPointerException if it is null.
     */
    public ImageShare(FileTransferInfo object) {
        mFileTransferInfo = object;
    }

    ///////////////////////////////////////////////////////////
    // Base methods
    ///////////////////////////////////////////////////////////

    @Override
    public int getId() {
        return mFileTransferInfo.getId();
    }

    @Override
    public URI getPeer() {
        return mFileTransferInfo.getPeer();
    }

    @Override
    public boolean isIncoming() {
        return mFileTransferInfo.isIncoming();
    }

    @Override
    public Type getType() {
        return Type.IMAGE_SHARE;
    }

    ///////////////////////////////////////////////////////////
    // Specific methods
    ///////////////////////////////////////////////////////////

    public FileTransferInfo getObject() {
        return mFileTransferInfo;
    }

    @Override
    public String toString() {
        return "ImageShare [mFileTransferInfo=" + ObjectPrinter.toString(mFileTransferInfo) + "]";
    }

    ///////////////////////////////////////////////////////////
    // Overrided methods
    ///////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the id feeds the hash, matching equals: id 5 gives 31 * 1 + 5 = 36, and a null
        // transfer gives 31.
        result = prime * result + ((mFileTransferInfo == null) ? 0 : mFileTransferInfo.getId());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so an ImageShare never equals a VideoShare or an instance
        // of a subclass.
        if (getClass() != obj.getClass())
            return false;
        ImageShare other = (ImageShare) obj;
        if (mFileTransferInfo == null) {
            if (other.mFileTransferInfo != null)
                return false;
        } else if (mFileTransferInfo.getId() != other.mFileTransferInfo.getId())
            return false;
        return true;
    }
}
