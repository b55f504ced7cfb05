package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

import java.util.Date;

/**
 * Engine stand-in: a one-to-one chat message (the base of GroupChatMessage). The in-process
 * engine fills its values; the app only reads them.
 */
public class ChatMessage extends Native {

    /** State of a message. */
    public enum State {
        STATE_NONE,
        STATE_PENDING,
        STATE_SENDING,
        STATE_SENT,
        STATE_RECEIVED,
        STATE_FAILED,
        STATE_DELIVERED,
        STATE_DISPLAYED
    }

    /** Technology a message goes over. */
    public enum Tech {
        TECH_NONE,
        TECH_IM,
        TECH_XMS,
        TECH_STDALONE,
        TECH_XMSoIP
    }

    /** Whether the engine gave up waiting for the message's delivery. */
    public enum TimeoutState {
        TIMEOUT_STATE_NONE,
        TIMEOUT_STATE_TIMEOUT,
        TIMEOUT_STATE_IGNORE
    }

    int mId;
    URI mPeer;
    boolean mIncoming;
    boolean mDisplayed;
    String mContent = "";
    MediaType mContentType;
    State mState = State.STATE_NONE;
    Tech mTech = Tech.TECH_IM;
    TimeoutState mTimeoutState = TimeoutState.TIMEOUT_STATE_NONE;
    String mNetworkId;
    Date mTimestamp = new Date();
    Date mStateTimestamp = new Date();
    Date mHistoryTimestamp = new Date();
    long mHistoryOrder;

    public ChatMessage() {
    }

    protected ChatMessage(long p) {
        super(p);
    }

    @Override
    protected long jniCtor() {
        return 0;
    }

    @Override
    protected void jniDtor(long p) {
    }

    public int getId() {
        return mId;
    }

    public URI getPeer() {
        return mPeer;
    }

    public boolean getIncoming() {
        return mIncoming;
    }

    public boolean getDisplayed() {
        return mDisplayed;
    }

    public String getContent() {
        return mContent;
    }

    public MediaType getContentType() {
        return mContentType;
    }

    public State getState() {
        return mState;
    }

    public Tech getTech() {
        return mTech;
    }

    public TimeoutState getTimeoutState() {
        return mTimeoutState;
    }

    public String getNetworkId() {
        return mNetworkId;
    }

    public Date getTimestamp() {
        return mTimestamp == null ? null : new Date(mTimestamp.getTime());
    }

    public Date getStateTimestamp() {
        return mStateTimestamp == null ? null : new Date(mStateTimestamp.getTime());
    }

    public Date getHistoryTimestamp() {
        return mHistoryTimestamp == null ? null : new Date(mHistoryTimestamp.getTime());
    }

    public long getHistoryOrder() {
        return mHistoryOrder;
    }

    @Override
    public String toString() {
        return "ChatMessage{id=" + mId + ", peer=" + mPeer + ", incoming=" + mIncoming + ", state=" + mState
                + ", tech=" + mTech + ", content=" + mContent + "}";
    }
}
