// Engine stand-in: a conference call as the engine reports it (its URI, state, media, participants).
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ConferenceCallInfo {

    public enum ConferenceCallState {
        CC_STATE_NONE,
        CC_STATE_INVITING,
        CC_STATE_INVITED,
        CC_STATE_CONNECTING,
        CC_STATE_CONNECTED,
        CC_STATE_DISCONNECTED,
        CC_STATE_CLOSED
    }

    public enum ConferenceCallMediaState {
        CC_MEDIA_STATE_INACTIVE,
        CC_MEDIA_STATE_ACTIVE,
        CC_MEDIA_STATE_LOCAL_HOLD,
        CC_MEDIA_STATE_REMOTE_HOLD
    }

    private URI mUri;
    private ConferenceCallState mState = ConferenceCallState.CC_STATE_NONE;
    private ConferenceCallMediaState mAudioState = ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE;
    private ConferenceCallMediaState mVideoState = ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE;
    private boolean mIncoming;
    private String mSubject;
    private Date mTimestamp;
    private int mDuration;
    private List<ConferenceCallParticipant> mParticipants = new ArrayList<>();

    public ConferenceCallInfo() {
    }

    /** A copy, so a subscriber keeps the state of the moment it was told of. */
    ConferenceCallInfo(ConferenceCallInfo other) {
        mUri = other.mUri;
        mState = other.mState;
        mAudioState = other.mAudioState;
        mVideoState = other.mVideoState;
        mIncoming = other.mIncoming;
        mSubject = other.mSubject;
        mTimestamp = other.mTimestamp;
        mDuration = other.mDuration;
        mParticipants = new ArrayList<>(other.mParticipants);
    }

    public URI getUri() { return mUri; }
    void setUri(URI uri) { mUri = uri; }
    public ConferenceCallState getState() { return mState; }
    void setState(ConferenceCallState state) { mState = state; }
    public ConferenceCallMediaState getAudioState() { return mAudioState; }
    void setAudioState(ConferenceCallMediaState state) { mAudioState = state; }
    public ConferenceCallMediaState getVideoState() { return mVideoState; }
    void setVideoState(ConferenceCallMediaState state) { mVideoState = state; }
    public boolean getIncoming() { return mIncoming; }
    void setIncoming(boolean incoming) { mIncoming = incoming; }
    public String getSubject() { return mSubject; }
    void setSubject(String subject) { mSubject = subject; }
    public Date getTimestamp() { return mTimestamp; }
    void setTimestamp(Date timestamp) { mTimestamp = timestamp; }
    public int getDuration() { return mDuration; }
    void setDuration(int duration) { mDuration = duration; }

    public List<ConferenceCallParticipant> getParticipants() {
        return mParticipants;
    }

    public void setParticipants(Collection<ConferenceCallParticipant> participants) {
        mParticipants = new ArrayList<>(participants);
    }

    @Override
    public String toString() {
        return "ConferenceCallInfo{" + mUri + ", " + mState + ", audio=" + mAudioState + ", " + mParticipants + "}";
    }
}
