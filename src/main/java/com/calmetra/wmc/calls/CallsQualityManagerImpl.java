package com.calmetra.wmc.calls;

import android.content.Context;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.cb.ICallsQuality;
import com.calmetra.wmc.calls.cb.ICallsQualityManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls quality manager implementation
 */
public class CallsQualityManagerImpl
        implements CallAPI.CallQualityEventCallback, ConferenceCallAPI.EventConferenceCallQualityCallback, ICallsQualityManager {

    private static final String TAG = "CallsQualityManager";

    /**
     * Starts as GOOD, so a callback that subscribes before any quality event still gets a score,
     * and this field never holds UNKNOWN.
     */
    private CallDefinitions.MeanOpinionScore mLastCallQualityScore = CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_GOOD;

    /**
     * Copy-on-write lets callbacks subscribe or unsubscribe while onStrengthChange is iterating,
     * without a ConcurrentModificationException.
     */
    private List<ICallsQuality> mCallsQualityCallbacks = new CopyOnWriteArrayList<>();

    public CallsQualityManagerImpl(){
        // Each instance registers itself with both the call and conference quality APIs as soon as
        // it is built.
        subscribe();
    }

    /**
     * Method used to receive events regarding to signal quality
     */
    @Override
    public void subscribeCallQualityEvent(ICallsQuality callback) {
        ReportManagerAPI.debug(TAG, "subscribeCallQualityEvent | cb=" + (callback != null ? callback.getClass() : null));
        // Null callbacks and callbacks already in the list are ignored, so each listener is
        // notified once per change.
        if (callback != null && !mCallsQualityCallbacks.contains(callback)) {
            mCallsQualityCallbacks.add(callback);
            // This replays the last score to every registered callback, not only the new one, so
            // existing listeners get a repeat.
            onStrengthChange(mLastCallQualityScore);
        }
    }

    /**
     * Method used to unsubscribe events regarding to signal quality
     */
    @Override
    public void unsubscribeCallQualityEvent(ICallsQuality callback) {
        ReportManagerAPI.debug(TAG, "unsubscribeCallQualityEvent | cb=" + (callback != null ? callback.getClass() : null));
        if (callback != null && mCallsQualityCallbacks.contains(callback)) {
            mCallsQualityCallbacks.remove(callback);
        }
    }

    /**
     * Method to subscribe the active calls events
     */
    private void subscribe() {
        CallAPI.subscribeCallQualityEvent(this);
        ConferenceCallAPI.subscribeEventConferenceCallQuality(this);
    }

    private String signalAsString(CallDefinitions.MeanOpinionScore value) {
        Context ctx = WmcApplication.getContext();
        String text = "";
        // The array needs at least four entries, from index 0 for BAD up to index 3 for GOOD and
        // EXCELLENT.
        String[] qualityArray = ctx.getResources().getStringArray(R.array.calls_signal_quality_array);

        switch (value) {
            case MEAN_OPINION_SCORE_EXCELLENT:
            case MEAN_OPINION_SCORE_GOOD:
                text = qualityArray[3].toUpperCase(Locale.getDefault());
                break;
            case MEAN_OPINION_SCORE_FAIR:
                text = qualityArray[2].toUpperCase(Locale.getDefault());
                break;
            case MEAN_OPINION_SCORE_POOR:
                text = qualityArray[1].toUpperCase(Locale.getDefault());
                break;
            case MEAN_OPINION_SCORE_BAD:
                text = qualityArray[0].toUpperCase(Locale.getDefault());
                break;
            default:
                // Any other value, UNKNOWN included, leaves the text empty.
                ReportManagerAPI.warn(TAG, "Unknown call quality type");
        }
        return text;
    }

    private void onStrengthChange(CallDefinitions.MeanOpinionScore score) {
        for (ICallsQuality callsQuality : mCallsQualityCallbacks) {
            // The label gets a leading space, so an unknown score yields just " ".
            callsQuality.onStrengthChange(score, " " + signalAsString(score));
        }
    }

    private void onCallQualityEvent(CallDefinitions.MeanOpinionScore audio, CallDefinitions.MeanOpinionScore video, boolean hasAudio,
            boolean hasVideo) {
        CallDefinitions.MeanOpinionScore finalScore;

        if (hasVideo && hasAudio && audio != CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN
                && video != CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN) {
            // Calculate the mean between all scores
            int scoreMean = (int) ((audio.ordinal() + video.ordinal()) / 2.0);
            finalScore = CallDefinitions.MeanOpinionScore.values()[scoreMean];
        } else if (hasAudio && (!hasVideo || audio != CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN)) {
            finalScore = audio;
        } else {
            // This covers video-only, calls with both media where the audio score is unknown, and
            // calls with neither medium, where the video score is used as it is.
            finalScore = video;
        }

        // Discard "Unknown" scores
        if (finalScore != CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN) {
            mLastCallQualityScore = finalScore;
            onStrengthChange(finalScore);
        }
    }

    /**
     * Callback that receives the MOS events regarding the active VoIP Call
     *
     * @param call          Call object
     * @param audioScore    audio received mean opinion score
     * @param videoScore    video received mean opinion score
     */
    @Override
    public void onCallQualityEvent(Call call, CallDefinitions.MeanOpinionScore audioScore, CallDefinitions.MeanOpinionScore videoScore) {
        onCallQualityEvent(audioScore, videoScore, call.getHasAudio(), call.getHasVideo());
    }

    /**
     * Callback that receives the MOS events regarding the current VoIP Conference Call
     *
     * @param info info
     * @param audioScore    audio received mean opinion score
     * @param videoScore    video received mean opinion score
     */
    @Override
    public void onEventConferenceCallQuality(ConferenceCallInfo info, CallDefinitions.MeanOpinionScore audioScore,
            CallDefinitions.MeanOpinionScore videoScore) {
        // Any state other than INACTIVE counts as the medium being present.
        boolean hasAudio = info.getAudioState() != ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE;
        boolean hasVideo = info.getVideoState() != ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE;
        onCallQualityEvent(audioScore, videoScore, hasAudio, hasVideo);
    }
}
