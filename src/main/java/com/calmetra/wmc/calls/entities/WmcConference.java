/*
 * Holds a conference as library conference info plus an answer time and call type, inheriting the
 * camera choice. updateConference replaces the info and the type together. getConferenceTime
 * measures seconds since the stored answer time, while getDuration reports the library's own
 * duration. getParticipantsList wraps each library participant so the result can be sorted by
 * username.
 */
package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WmcConference extends WmcBaseCall {

    private Date mConferenceAnswered;
    private CallType mCurrentCallType;
    private ConferenceCallInfo mConferenceCallInfo;

    public WmcConference() {
        mConferenceCallInfo = null;
        mConferenceAnswered = null;
    }

    public WmcConference(ConferenceCallInfo conferenceCallInfo, Date answerTime, CallType callType) {
        mConferenceCallInfo = conferenceCallInfo;
        mCurrentCallType = callType;
        mConferenceAnswered = answerTime;
    }

    /**
     * Leaves the call type null, so isVideoConference is false and getCallType returns null until
     * updateConference sets one.
     */
    public WmcConference(ConferenceCallInfo conferenceCallInfo, Date answerTime) {
        mConferenceCallInfo = conferenceCallInfo;
        mConferenceAnswered = answerTime;
    }

    public void updateConference(ConferenceCallInfo conferenceCallInfo, CallType callType) {
        mConferenceCallInfo = conferenceCallInfo;
        mCurrentCallType = callType;
    }

    public ConferenceCallInfo getConferenceCallInfo() {
        return mConferenceCallInfo;
    }

    /**
     * Unlike WmcCall, this returns null rather than an unknown type when none was given.
     */
    public CallType getCallType() {
        return mCurrentCallType;
    }

    /**
     * Whole seconds since the answer time, truncated; 0 when no answer time was given.
     */
    public int getConferenceTime() {
        if (mConferenceAnswered == null) {
            return 0;
        } else {
            long diffInMs = Utils.getCurrentDate().getTime() - mConferenceAnswered.getTime();
            return (int) TimeUnit.MILLISECONDS.toSeconds(diffInMs);
        }
    }

    public int getDuration() {
        return mConferenceCallInfo != null ? mConferenceCallInfo.getDuration() : 0;
    }

    /**
     * Builds a new list on every call; conference info must be set, otherwise
     * getConferenceCallInfo returns null and this throws.
     */
    public List<WmcConferenceParticipant> getParticipantsList() {

        List<ConferenceCallParticipant> toParticipantList = new LinkedList<>();
        toParticipantList.addAll(getConferenceCallInfo().getParticipants());

        List<WmcConferenceParticipant> participants = new LinkedList<>();
        for (ConferenceCallParticipant participant : toParticipantList) {
            ReportManagerAPI.debug("WmcConference", "getParticipantsList | uri=" + participant.getUri() + " | uri=" + participant.getState());
            participants.add(new WmcConferenceParticipant(participant));
        }
        return participants;

    }

    /**
     * Compares the field directly, so a null type gives false.
     */
    public boolean isVideoConference() {
        return (mCurrentCallType == CallType.CALLTYPE_VIDEO
                || mCurrentCallType == CallType.CALLTYPE_VIDEO_BREAKOUT
                || mCurrentCallType == CallType.CALLTYPE_VIDEO_ONLY
                || mCurrentCallType == CallType.CALLTYPE_VIDEO_ONLY_BREAKOUT);
    }

}
