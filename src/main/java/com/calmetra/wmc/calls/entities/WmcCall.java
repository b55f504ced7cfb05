/*
 * Wraps a library Call with the app's own per-call state: direction, pending flag, chosen call
 * type, answer time, speaker state and video-share and hidden-video flags. A WmcCall can exist
 * before any Call is attached, and updateCall later attaches or replaces the Call, clears the
 * pending flag and stamps the answer time the first time the call is seen connected. Getters that
 * read the Call fall back to unknown, zero or error values while none is attached. getCallTime
 * measures elapsed seconds from the stored answer time, independent of the library's own duration.
 */
package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.Call.MediaStatus;
import com.dortatra.wcl.Call.State;
import com.dortatra.wcl.Call.Tech;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class WmcCall extends WmcBaseCall {

    /**
     * Null until a call is attached; the getters that read it check for null first.
     */
    private Call mCall;
    private CallUtils.CallSpeakerState mCallSpeakerState;
    private Direction mDirection;
    private boolean mIsPendingCall;
    /**
     * Null means not answered, which makes getCallTime return 0.
     */
    private Date mCallAnswered;
    private CallType mCurrentCallType;
    private boolean mIsOnOutgoingVideoShare;
    private boolean mIsVideoHidden;

    public enum Direction {
        OUTGOING,
        INCOMING,
        UNKNOWN
    }

    /**
     * Placeholder for an outgoing call not yet created by the library: pending is true and the
     * Call is null until updateCall attaches one.
     */
    public WmcCall() {
        mCall = null;
        mDirection = Direction.OUTGOING;
        mIsPendingCall = true;
        mCallSpeakerState = CallUtils.CallSpeakerState.NONE;
    }

    public WmcCall(Call call) {
        // The call type is derived from whether the call has video: the CallActions video type if
        // so, the voice type otherwise.
        this(call, call.getHasVideo() ? CallUtils.CallActions.getVideoType() : CallUtils.CallActions.getVoiceType());
    }

    public WmcCall(Call call, CallType currentCallType) {
        mCall = call;
        mDirection = call.getIncoming() ? Direction.INCOMING : Direction.OUTGOING;
        mIsPendingCall = false;
        mCurrentCallType = currentCallType;
        mCallSpeakerState = CallUtils.CallSpeakerState.NONE;
    }

    /**
     * Unlike the other Call constructors, this one leaves direction and call type null and the
     * pending flag false, so getDirection returns null and getCallType reads CALLTYPE_UNKNOWN
     * until updateCall supplies a type.
     */
    public WmcCall(Call call, Date answerTime) {
        mCall = call;
        mCallAnswered = answerTime;
        mCallSpeakerState = CallUtils.CallSpeakerState.NONE;
    }

    public WmcCall(Call call, CallType currentCallType, Date answerTime) {
        mCall = call;
        mDirection = call.getIncoming() ? Direction.INCOMING : Direction.OUTGOING;
        mIsPendingCall = false;
        mCurrentCallType = currentCallType;
        mCallAnswered = answerTime;
        mCallSpeakerState = CallUtils.CallSpeakerState.NONE;
    }

    public Call getCall() {
        return mCall;
    }

    /**
     * A null callType keeps the current type, so the Call can be refreshed without changing it.
     * call must be non-null because its state is read.
     */
    public void updateCall(Call call, CallType callType) {
        mCall = call;
        mIsPendingCall = false;
        if (callType != null) {
            mCurrentCallType = callType;
        }

        // Only the first connected update stamps the answer time; later ones keep it, so
        // getCallTime counts from the first connection.
        if (call.getState() == Call.State.STATE_CONNECTED && mCallAnswered == null) {
            mCallAnswered = Utils.getCurrentDate();
        }
    }

    public URI getPeer() {
        return mCall != null ? mCall.getPeer() : null;
    }

    public int getDuration() {
        return mCall != null ? mCall.getDuration() : 0;
    }

    public Call.State getState() {
        return mCall != null ? mCall.getState() : State.STATE_UNKNOWN;
    }

    public Call.Tech getTech() {
        return mCall != null ? mCall.getTech() : Tech.TECH_UNKNOWN;
    }

    /**
     * Goes through getCallType, so with no type set this is false.
     */
    public boolean isVideoCall() {
        return (getCallType() == CallType.CALLTYPE_VIDEO
                || getCallType() == CallType.CALLTYPE_VIDEO_ONLY
                || getCallType() == CallType.CALLTYPE_VIDEO_BREAKOUT
                || getCallType() == CallType.CALLTYPE_VIDEO_ONLY_BREAKOUT);
    }

    public Call.MediaStatus getAudioStatus() {
        return mCall != null ? mCall.getAudioStatus() : MediaStatus.MEDIASTATUS_ERROR;
    }

    /**
     * Never returns null; an unset type reads as CALLTYPE_UNKNOWN.
     */
    public CallType getCallType() {
        return mCurrentCallType != null ? mCurrentCallType : CallType.CALLTYPE_UNKNOWN;
    }

    public boolean isOnOutgoingVideoShare() {
        return mIsOnOutgoingVideoShare;
    }

    public void setIsOnOutgoingVideoShare(boolean state) {
        mIsOnOutgoingVideoShare = state;
    }

    public void setCallSpeakerState(CallUtils.CallSpeakerState state) {
        mCallSpeakerState = state;
    }

    public CallUtils.CallSpeakerState getCallSpeakerState() {
        return mCallSpeakerState;
    }

    /**
     * A URI counts as anonymous if its username is exactly "anonymous" or its full string contains
     * the literal marker address; a null URI gives false.
     */
    public static boolean isCallerAnonymous (URI callUri) {
        return callUri != null && (callUri.getUsername().equals("anonymous")
                || callUri.getOriginalString().contains("anonymous@anomymous.invalid"));
    }

    /**
     * Whole seconds since the answer time, truncated: answered 90.7 s ago gives 90.
     */
    public int getCallTime() {
        if (mCallAnswered == null) {
            return 0;
        } else {
            long diffInMs = Utils.getCurrentDate().getTime() - mCallAnswered.getTime();
            return (int) TimeUnit.MILLISECONDS.toSeconds(diffInMs);
        }
    }

    public Direction getDirection() {
        return mDirection;
    }

    /**
     * Check if the call is still pending.
     * @return true if no call has been attached yet, false otherwise.
     */
    public boolean isPendingCall() {
        return mIsPendingCall;
    }

    public boolean isCallEstablished() {
        return mCall != null && mCall.getState() == Call.State.STATE_CONNECTED;
    }

    /**
     * @return true if the call is ringing for one of the following reasons, false otherwise:
     *         - REASON_WAITING_RINGING
     *         - REASON_WAITING_MEDIA
     *         - REASON_WAITING_MEDIA_DISABLED
     */
    public boolean showRingingState(){
        if (mCall != null && getState() == State.STATE_RINGING) {
            ReportManagerAPI.debug("WmcCall", "state ringing reason: " + mCall.getStateRingingReason());
            // The switch has no default, so any other reason drops through to the false return
            // below.
            switch (mCall.getStateRingingReason()) {
                case REASON_WAITING_RINGING:
                case REASON_WAITING_MEDIA:
                case REASON_WAITING_MEDIA_DISABLED:
                    return true;
            }
        }
        return false;
    }

    public void setVideoHiddenState(boolean isHidden) {
        mIsVideoHidden = isHidden;
    }

    public boolean isMyVideoHidden() {
        return mIsVideoHidden;
    }

}
