// Engine stand-in: the call definitions of the engine SDK (call types, modify-call states, call quality).
package com.dortatra.wcl;

public class CallDefinitions {

    public enum CallType {
        CALLTYPE_UNKNOWN,
        CALLTYPE_VOICE,
        CALLTYPE_VIDEO,
        CALLTYPE_VOICE_ONLY,
        CALLTYPE_VIDEO_ONLY,
        CALLTYPE_VOICE_BREAKOUT,
        CALLTYPE_VIDEO_BREAKOUT,
        CALLTYPE_VOICE_ONLY_BREAKOUT,
        CALLTYPE_VIDEO_ONLY_BREAKOUT
    }

    public enum AnswerCallType {
        ANSWER_CALLTYPE_VOICE,
        ANSWER_CALLTYPE_VIDEO
    }

    public enum ModifyCallType {
        MODIFY_CALLTYPE_VOICE,
        MODIFY_CALLTYPE_VIDEO
    }

    public enum ModifyCallTypeState {
        MODIFY_CALLTYPE_STATE_NULL,
        MODIFY_CALLTYPE_STATE_IN_PROGRESS
    }

    public enum ModifyCallTypeStateReason {
        MODIFY_CALLTYPE_REASON_UNKNOWN,
        MODIFY_CALLTYPE_REASON_INCOMING,
        MODIFY_CALLTYPE_REASON_OUTGOING,
        MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS,
        MODIFY_CALLTYPE_REASON_TERMINATED_REJECTED,
        MODIFY_CALLTYPE_REASON_TERMINATED_CANCELLED,
        MODIFY_CALLTYPE_REASON_TERMINATED_FAILURE,
        MODIFY_CALLTYPE_REASON_TERMINATED_PROVISIONAL
    }

    public enum MeanOpinionScore {
        MEAN_OPINION_SCORE_UNKNOWN,
        MEAN_OPINION_SCORE_BAD,
        MEAN_OPINION_SCORE_POOR,
        MEAN_OPINION_SCORE_FAIR,
        MEAN_OPINION_SCORE_GOOD,
        MEAN_OPINION_SCORE_EXCELLENT
    }
}
