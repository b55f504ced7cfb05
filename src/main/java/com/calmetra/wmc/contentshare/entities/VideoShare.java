/*
 * Wraps the library's VideoShare, which has the same simple name as this class and so is written
 * fully qualified. The id and peer come from the wrapped object, the direction from its
 * getIncoming flag, and the type is always VIDEO_SHARE. Equality and hashing use only the wrapped
 * id.
 */
package com.calmetra.wmc.contentshare.entities;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.utils.ObjectPrinter;

public class VideoShare extends ContentShare<com.dortatra.wcl.VideoShare> {

    private com.dortatra.wcl.VideoShare mVideoShare;

    /**
     * The object is stored as given; getId, getPeer and isIncoming dereference it, so they throw
     * NullPointerException if it is null.
     */
    public VideoShare(com.dortatra.wcl.VideoShare object) {
        mVideoShare = object;
    }

    ///////////////////////////////////////////////////////////
    // Base methods
    ///////////////////////////////////////////////////////////

    @Override
    public int getId() {
        return mVideoShare.getId();
    }

    @Override
    public URI getPeer() {
        return mVideoShare.getPeer();
    }

    @Override
    public boolean isIncoming() {
        return mVideoShare.getIncoming();
    }

    @Override
    public Type getType() {
        return Type.VIDEO_SHARE;
    }

    ///////////////////////////////////////////////////////////
    // Specific methods
    ///////////////////////////////////////////////////////////

    public com.dortatra.wcl.VideoShare getObject() {
        return mVideoShare;
    }

    @Override
    public String toString() {
        return "VideoShare [mVideoShare=" + ObjectPrinter.toString(mVideoShare) + "]";
    }

    ///////////////////////////////////////////////////////////
    // Overrided methods
    ///////////////////////////////////////////////////////////

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash comes from the id alone, matching equals: id 7 gives 31 * 1 + 7 = 38, and a
        // null wrapped share gives 31.
        result = prime * result + ((mVideoShare == null) ? 0 : mVideoShare.getId());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VideoShare other = (VideoShare) obj;
        // Two wrappers around null are equal; otherwise the ids alone decide, so distinct library
        // objects with the same id count as one share.
        if (mVideoShare == null) {
            if (other.mVideoShare != null)
                return false;
        } else if (mVideoShare.getId() != other.mVideoShare.getId())
            return false;
        return true;
    }
}
