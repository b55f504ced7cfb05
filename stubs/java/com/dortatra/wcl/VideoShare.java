// Engine stand-in: one video share as the engine reports it (peer, direction, state).
package com.dortatra.wcl;

public class VideoShare {

    private int mId;
    private URI mPeer;
    private boolean mIncoming;
    private Call.State mState = Call.State.STATE_NULL;

    public VideoShare() {
    }

    VideoShare(int id, URI peer, boolean incoming) {
        mId = id;
        mPeer = peer;
        mIncoming = incoming;
    }

    /** A copy, so a subscriber keeps the state of the moment it was told of. */
    VideoShare(VideoShare other) {
        this(other.mId, other.mPeer, other.mIncoming);
        mState = other.mState;
    }

    public int getId() { return mId; }
    public URI getPeer() { return mPeer; }
    public boolean getIncoming() { return mIncoming; }
    public Call.State getState() { return mState; }
    void setState(Call.State state) { mState = state; }
}
