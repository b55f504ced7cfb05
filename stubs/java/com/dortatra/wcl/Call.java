// Engine stand-in: one call as the engine reports it (peer, direction, state, media status).
package com.dortatra.wcl;

public class Call {

    public enum State {
        STATE_NULL,
        STATE_CALLING,
        STATE_RINGING,
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCONNECTED,
        STATE_UNKNOWN
    }

    public enum Tech {
        TECH_NONE,
        TECH_VOIP,
        TECH_CS,
        TECH_UNKNOWN
    }

    public enum MediaStatus {
        MEDIASTATUS_NONE,
        MEDIASTATUS_ACTIVE,
        MEDIASTATUS_LOCAL_HOLD,
        MEDIASTATUS_REMOTE_HOLD,
        MEDIASTATUS_ERROR
    }

    public enum RingingStateReason {
        REASON_INVALID,
        REASON_WAITING_RINGING,
        REASON_WAITING_MEDIA,
        REASON_WAITING_MEDIA_DISABLED
    }

    public enum DisconnectedStateReason {
        REASON_INVALID,
        REASON_TERMINATED,
        REASON_CANCELED,
        REASON_DECLINED,
        REASON_TIMEOUT,
        REASON_CONNECTION_ERROR,
        REASON_CONNECTION_LOST
    }

    private int mId = -1;
    private URI mPeer;
    private boolean mIncoming;
    private State mState = State.STATE_NULL;
    private Tech mTech = Tech.TECH_VOIP;
    private MediaStatus mAudioStatus = MediaStatus.MEDIASTATUS_NONE;
    private MediaStatus mVideoStatus = MediaStatus.MEDIASTATUS_NONE;
    private boolean mHasAudio = true;
    private boolean mHasVideo;
    private int mDuration;
    private java.util.Date mTimestamp;
    private boolean mDisplayed;
    private boolean mConnected;
    private RingingStateReason mStateRingingReason = RingingStateReason.REASON_INVALID;
    private DisconnectedStateReason mStateDisconnectedReason = DisconnectedStateReason.REASON_INVALID;

    public Call() {
    }

    /** A copy, so a subscriber keeps the state of the moment it was told of. */
    Call(Call other) {
        mId = other.mId;
        mPeer = other.mPeer;
        mIncoming = other.mIncoming;
        mState = other.mState;
        mTech = other.mTech;
        mAudioStatus = other.mAudioStatus;
        mVideoStatus = other.mVideoStatus;
        mHasAudio = other.mHasAudio;
        mHasVideo = other.mHasVideo;
        mDuration = other.mDuration;
        mTimestamp = other.mTimestamp;
        mDisplayed = other.mDisplayed;
        mConnected = other.mConnected;
        mStateRingingReason = other.mStateRingingReason;
        mStateDisconnectedReason = other.mStateDisconnectedReason;
    }

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }
    public URI getPeer() { return mPeer; }
    public void setPeer(URI peer) { mPeer = peer; }
    public boolean getIncoming() { return mIncoming; }
    public void setIncoming(boolean incoming) { mIncoming = incoming; }
    public State getState() { return mState; }
    public void setState(State state) { mState = state; }
    public Tech getTech() { return mTech; }
    public void setTech(Tech tech) { mTech = tech; }
    public MediaStatus getAudioStatus() { return mAudioStatus; }
    void setAudioStatus(MediaStatus status) { mAudioStatus = status; }
    public MediaStatus getVideoStatus() { return mVideoStatus; }
    void setVideoStatus(MediaStatus status) { mVideoStatus = status; }
    public boolean getHasAudio() { return mHasAudio; }
    void setHasAudio(boolean hasAudio) { mHasAudio = hasAudio; }
    public boolean getHasVideo() { return mHasVideo; }
    void setHasVideo(boolean hasVideo) { mHasVideo = hasVideo; }
    public int getDuration() { return mDuration; }
    void setDuration(int duration) { mDuration = duration; }
    public java.util.Date getTimestamp() { return mTimestamp; }
    void setTimestamp(java.util.Date timestamp) { mTimestamp = timestamp; }
    public boolean getDisplayed() { return mDisplayed; }
    void setDisplayed(boolean displayed) { mDisplayed = displayed; }
    /** True once the call has been answered (it reached STATE_CONNECTED). */
    boolean wasConnected() { return mConnected; }
    void setConnected(boolean connected) { mConnected = connected; }
    public RingingStateReason getStateRingingReason() { return mStateRingingReason; }
    void setStateRingingReason(RingingStateReason reason) { mStateRingingReason = reason; }
    public DisconnectedStateReason getStateDisconnectedReason() { return mStateDisconnectedReason; }
    void setStateDisconnectedReason(DisconnectedStateReason reason) { mStateDisconnectedReason = reason; }

    @Override
    public String toString() {
        return "Call{id=" + mId + ", peer=" + mPeer + ", incoming=" + mIncoming + ", state=" + mState
                + ", audio=" + mAudioStatus + ", video=" + mHasVideo + "}";
    }
}
