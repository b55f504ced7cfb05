/*
 * Holds a mimetype string with an availability flag and a state flag; CapabilityService sets the
 * state to true for its online record and false for its offline one. Equality and hashing look
 * only at the mimetype, so an online and an offline record with the same mimetype are equal.
 */
package com.calmetra.wmc.capabilities;

public class CapabilityServiceMimetype {

    private boolean mState = false;
    private boolean mAvailable = false;
    private String mMimetype;

    /**
     * Leaves the mimetype null and both flags false.
     */
    public CapabilityServiceMimetype() {}

    /**
     * The serviceId argument is stored as the mimetype.
     */
    public CapabilityServiceMimetype(boolean state, String serviceId, boolean isAvailable) {
        mState = state;
        mMimetype = serviceId;
        mAvailable = isAvailable;
    }

    public boolean getState() {
        return mState;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public String getMimetype() {
        return mMimetype;
    }

    @Override
    public String toString() {
        return "CapabilityServiceMimetype [mAvailable=" + mAvailable + ", mMimetype=" + mMimetype + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends only on the mimetype, matching equals; a null mimetype hashes to 31.
        result = prime * result + ((mMimetype == null) ? 0 : mMimetype.hashCode());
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
        CapabilityServiceMimetype other = (CapabilityServiceMimetype) obj;
        // Two records whose mimetypes are both null compare equal.
        if (mMimetype == null) {
            if (other.mMimetype != null)
                return false;
        } else if (!mMimetype.equals(other.mMimetype))
            return false;
        return true;
    }
}
