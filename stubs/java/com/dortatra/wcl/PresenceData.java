package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * Engine stand-in: the presence data (alias and picture) of one peer. The id is -1 until the
 * data is published; the version changes on every publication.
 */
public class PresenceData {

    private long mId = -1;
    private URI mPeer;
    private String mAlias = "";
    private FileStorePath mPicture = new FileStorePath("");
    private String mVersion = "";

    public PresenceData(URI peer) {
        mPeer = peer;
    }

    /** A copy, so what callers change stays theirs until they publish it. */
    public PresenceData(PresenceData other) {
        mId = other.mId;
        mPeer = other.mPeer;
        mAlias = other.mAlias;
        mPicture = other.mPicture;
        mVersion = other.mVersion;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public URI getPeer() {
        return mPeer;
    }

    public String getAlias() {
        return mAlias;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    /** @return the picture; its path is empty when there is none. */
    public FileStorePath getPicture() {
        return mPicture;
    }

    public void setPicture(FileStorePath picture) {
        mPicture = picture == null ? new FileStorePath("") : picture;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }
}
