// Engine stand-in: the call composer data of the engine SDK (what the caller sends with a call:
// importance, subject, picture, location).
package com.dortatra.wcl.api.callcomposer;

import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.URI;

public class CallComposerData {

    public enum CallImportance {
        STANDARD,
        IMPORTANT
    }

    /** Delivery state of the data sent. */
    public enum State {
        STATE_PENDING,
        STATE_SENDING,
        STATE_TRANSFERRED,
        STATE_FAILED
    }

    private String mComposerId;
    private URI mPeer;
    private boolean mIncoming;
    private CallImportance mImportance;
    private String mSubject;
    private GeoURI mLocation;
    private int mBackgroundFileId = -1;
    private boolean mRichCallStarted;
    private State mState = State.STATE_PENDING;

    public CallComposerData() {
    }

    /** A copy, as the engine hands it to a subscriber. */
    public CallComposerData(CallComposerData other) {
        mComposerId = other.mComposerId;
        mPeer = other.mPeer;
        mIncoming = other.mIncoming;
        mImportance = other.mImportance;
        mSubject = other.mSubject;
        mLocation = other.mLocation;
        mBackgroundFileId = other.mBackgroundFileId;
        mRichCallStarted = other.mRichCallStarted;
        mState = other.mState;
    }

    public String getComposerId() { return mComposerId; }
    public void setComposerId(String composerId) { mComposerId = composerId; }
    public URI getPeer() { return mPeer; }
    public void setPeer(URI peer) { mPeer = peer; }
    public boolean isIncoming() { return mIncoming; }
    public void setIncoming(boolean incoming) { mIncoming = incoming; }
    public boolean hasImportance() { return mImportance != null; }
    public CallImportance getImportance() { return mImportance; }
    public void setImportance(CallImportance importance) { mImportance = importance; }
    public boolean hasSubject() { return mSubject != null && mSubject.length() > 0; }
    public String getSubject() { return mSubject; }
    public void setSubject(String subject) { mSubject = subject; }
    public boolean hasLocation() { return mLocation != null; }
    public GeoURI getLocation() { return mLocation; }
    public void setLocation(GeoURI location) { mLocation = location; }
    public boolean hasBackgroundFileId() { return mBackgroundFileId >= 0; }
    public int getBackgroundFileId() { return mBackgroundFileId; }
    public void setBackgroundFileId(int id) { mBackgroundFileId = id; }
    public boolean isRichCallStarted() { return mRichCallStarted; }
    public void setRichCallStarted(boolean started) { mRichCallStarted = started; }
    public State getState() { return mState; }
    public void setState(State state) { mState = state; }

    @Override
    public String toString() {
        return "CallComposerData{peer=" + mPeer + ", importance=" + mImportance + ", subject=" + mSubject
                + ", location=" + mLocation + ", file=" + mBackgroundFileId + ", state=" + mState + "}";
    }
}
