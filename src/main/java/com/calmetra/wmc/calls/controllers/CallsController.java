package com.calmetra.wmc.calls.controllers;

import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ConferenceCallAPI.ConferenceCallActionCallback;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallStateResult;
import com.calmetra.wmc.calls.cb.ICallTransferEvent;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.cb.ICallWaitingEvent;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.cb.IConferenceUpdate;
import com.calmetra.wmc.calls.cb.IConferenceWaitingEvent;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.calls.utils.CallUtils.CallSpeakerState;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.notifications.StatusNotificationCallManager;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controller of Calls package. From here it is possible to:
 * <br/>- Control current call
 * <br/>- Get current call data
 * <br/>- Get call events
 */
public class CallsController implements ICallUpdate, CallsCSManager.ICallCSStateChanged, ICallStateResult,
        ICallStateOngoing, ICallStateChanged, ICallStateAudioChanged, ICallWaitingEvent, IConferenceOngoing, IConferenceUpdate,
        IConferenceWaitingEvent {

    private static String TAG = "CallsController";

    // Call Events
    /**
     * Interface with call update events callbacks
     */
    private ICallUpdate mCallUpdateEventsView;
    /**
     * Interface with call state result events callbacks
     */
    private ICallStateResult mCallStateResultView;
    /**
     * Interface with call ongoing events callbacks
     */
    private ICallStateOngoing mCallOngoingEventsView;
    /**
     * Interface with call state changed events callbacks
     */
    private ICallStateChanged mCallStateEventsView;
    /**
     * Interface with call waiting events callbacks
     */
    private ICallWaitingEvent mCallWaitingEventsView;
    /**
     * Interface with call audio status events callbacks
     */
    private ICallStateAudioChanged mCallStateAudioEventsView;

    // Conference Events
    /**
     * Interface with conference update events callbacks
     */
    private IConferenceUpdate mConferenceUpdateEventsView;
    /**
     * Interface with conference ongoing events callbacks
     */
    private IConferenceOngoing mConferenceOngoingEventsView;
    /**
     * Interface with conference waiting events callbacks
     */
    private IConferenceWaitingEvent mConferenceWaitingEventsView;
    /**
     * Interface with CS call state change events callbacks
     */
    private CallsCSManager.ICallCSStateChanged mCSCallUpdateEventsView;

    /**
     * Calls controller default constructor
     */
    public CallsController() {
        // All listeners stay null. Call listeners can be set only through the other constructor,
        // so resume subscribes to no call events for an instance built here.
        super();
    }

    /**
     * Calls controller
     *
     * @param globalEventsView    Global events interface
     * @param stateResultView     Result events interface
     * @param ongoingEventsView   Ongoing events interface
     * @param stateEventsView     State events interface
     * @param waitingEventsView   Waiting events interface
     * @param stateAudioEventView Audio status events interface
     */
    public CallsController(ICallUpdate globalEventsView, ICallStateResult stateResultView,
                           ICallStateOngoing ongoingEventsView, ICallStateChanged stateEventsView,
                           ICallWaitingEvent waitingEventsView, ICallStateAudioChanged stateAudioEventView) {
        mCallUpdateEventsView = globalEventsView;
        mCallStateResultView = stateResultView;
        mCallOngoingEventsView = ongoingEventsView;
        mCallStateEventsView = stateEventsView;
        mCallWaitingEventsView = waitingEventsView;
        mCallStateAudioEventsView = stateAudioEventView;
    }

    /**
     * Sets conference callbacks interfaces
     *
     * @param ongoingEventsView Conference ongoing events callback
     * @param updateEventsView  Conference update events callback
     * @param waitingEventsView Conference waiting events callback
     */
    public void setConferenceCallbacks(IConferenceOngoing ongoingEventsView,
                                       IConferenceUpdate updateEventsView, IConferenceWaitingEvent waitingEventsView) {
        mConferenceUpdateEventsView = updateEventsView;
        mConferenceOngoingEventsView = ongoingEventsView;
        mConferenceWaitingEventsView = waitingEventsView;
    }

    /**
     * Sets cs call callback interfaces
     *
     * @param stateChangedEventsView CS call state update interface
     */
    public void setCSCallCallbacks(CallsCSManager.ICallCSStateChanged stateChangedEventsView) {
        mCSCallUpdateEventsView = stateChangedEventsView;
    }

    // call/conference controls

    /**
     * Answers the incoming call or conference (does not matter the type)
     */
    public void answer() {
        // Both checks run. If a call and a conference are both pending, both are answered, and the
        // second check reads state after the first action.
        if (hasIngoingPendingCall()) {
            answerCall();
        }
        if (hasIncomingPendingConference()) {
            answerConference();
        }
    }

    /**
     * Answers the incoming call or conference as audio only (does not matter the type)
     */
    public void answerAsAudio() {
        if (hasIngoingPendingCall()) {
            answerCallAsAudio();
        }
        if (hasIncomingPendingConference()) {
            answerConferenceAsAudio();
        }
    }

    /**
     * Terminates the ongoing call or conference (does not matter the type)
     */
    public void terminate() {
        // The checks run one after the other, so the conference check sees state after the call
        // was terminated.
        if (isOnActiveCall()) {
            terminateCall();
        }
        if (isOnActiveConference()) {
            terminateConference();
        }
    }

    /**
     * Rejects the incoming call or conference (does not matter the type)
     */
    public void reject() {
        if (hasIngoingPendingCall()) {
            rejectCall();
        }
        if (hasIncomingPendingConference()) {
            rejectConference();
        }
    }

    /**
     * Holds or unholds the ongoing call or conference (does not matter the type)
     */
    public void holdUnhold() {
        // The target is the call's peer when the call is in focus, or getConfUri for the
        // conference, which is null when no conference call exists.
        if (isOnActiveCall()) {
            holdUnholdCall(getCallUri());
        }
        if (isOnActiveConference()) {
            holdUnholdConference(getConfUri());
        }

    }

    /**
     * Checks whether the remote part has put the ongoing call or conference on hold (does not matter the type)
     *
     * @return true when the remote call is on hold
     */
    public boolean isRemoteOnHold() {
        // The call in focus takes precedence, and with neither in focus the answer is false.
        return isOnActiveCall() ? isRemoteCallOnHold()
                : isOnActiveConference() ? isRemoteConferenceOnHold() : false;
    }

    /**
     * Checks whether the local user has put the ongoing call or conference on hold (does not matter the type)
     *
     * @return true when the local part has held the call or conference
     */
    public boolean isLocalOnHold() {
        return isOnActiveCall() ? isLocalCallOnHold()
                : isOnConferenceCall() ? isLocalConferenceOnHold() : false;
    }

    /**
     * Checks whether both local and remote part has put the ongoing call or conference on hold (does not matter the type)
     *
     * @return true when both parts are on hold
     */
    public boolean areBothOnHold() {
        return isOnActiveCall() ? areBothCallOnHold()
                : isOnConferenceCall() ? areBothConferenceOnHold() : false;
    }

    /**
     * Checks whether there is an incoming call pending
     *
     * @return true is its and not false if not
     */
    public boolean hasIngoingPendingCall() {
        // True for any pending call, whatever its direction or state; hasIncomingCallPending is
        // the stricter check.
        return CallsManager.getInstance().getPendingCall() != null;
    }

    /**
     * Checks whether there is an incoming conference pending
     *
     * @return true is its and not false if not
     */
    public boolean hasIngoingPendingConference() {
        return ConferenceManager.getInstance().getPendingConference() != null;
    }

    /**
     * Gets the pending uri
     *
     * @return pending uri or null when it does not exist
     */
    public URI getPendingUri() {
        // A CS call with content share takes priority over any pending call or conference.
        if (CallsCSManager.getInstance().isOnCsCall() && isContentShareOnCsCallsAvailable()) {
            WmcCall csCall = CallsCSManager.getInstance().getCurrentCSCall();
            if (csCall != null) {
                return csCall.getPeer();
            }
        }

        WmcConference pendingConference = null;
        WmcCall pendingCall = null;
        URI callUri = null;

        pendingConference = ConferenceManager.getInstance().getPendingConference();
        // The pending conference is used only while ConferenceManager reports a conference call.
        // In every other case the pending call's peer is used, or null when there is none.
        if (ConferenceManager.getInstance().isOnConferenceCall() && pendingConference != null) {
            callUri = pendingConference.getConferenceCallInfo().getUri();
        } else {
            pendingCall = CallsManager.getInstance().getPendingCall();
            if (pendingCall != null) {
                callUri = pendingCall.getPeer();
            }
        }

        return callUri;
    }

    /**
     * Gets the ongoing call or conference uri
     *
     * @return ongoing call or conference uri or null when it does not exist
     */
    public URI getUri() {
        if (CallsCSManager.getInstance().isOnCsCall() && isContentShareOnCsCallsAvailable()) {
            // CAUTION! This has to be checked first, since it's also a call and would return the current call
            WmcCall csCall = CallsCSManager.getInstance().getCurrentCSCall();
            if (csCall != null) {
                return csCall.getPeer();
            }
        }

        // The conference URI wins only while the conference is in the foreground. Otherwise the
        // current call's peer is used, or null when there is no current call.
        URI confUri = ConferenceManager.getInstance().getCurrentConferenceURI();
        URI uri = null;
        if (confUri != null && ConferenceManager.getInstance().isConferenceOnForeground()) {
            uri = confUri;
        } else {
            // check if currently is on any call
            WmcCall currCall = CallsManager.getInstance().getCurrentCall();
            uri = currCall != null ? currCall.getPeer() : null;
        }

        return uri;
    }

    /**
     * The current call or the current call CS has content share active
     * ex: image share, video share or chat
     */
    public boolean hasActiveCSCallWithContentShare() {
        // Same condition that getUri uses to give a CS call priority.
        if (CallsCSManager.getInstance().isOnCsCall()
                && isContentShareOnCsCallsAvailable()) {
            WmcCall csCall = CallsCSManager.getInstance().getCurrentCSCall();
            return csCall != null;
        }

        return false;
    }

    /**
     * True when any of image share, video share or chat is available on CS calls. This decides
     * whether a CS call takes focus in getUri, getPendingUri and hasOneCallActive.
     */
    private boolean isContentShareOnCsCallsAvailable(){
        return SelfCapabilities
                .isImageShareOnCSCallAvailable()
                || SelfCapabilities
                .isVideoShareOnCSCallAvailable()
                || SelfCapabilities
                .isChatOnCSCallAvailable();
    }

    /**
     * Gets the duration of the ongoing call or conference (does not matter the type)
     *
     * @return duration of the call or conference
     */
    public int getDuration() {
        // 0 when neither a call nor a conference is in focus.
        return isOnActiveCall() ? getCallDuration()
                : isOnActiveConference() ? getConferenceDuration() : 0;
    }

    /**
     * Sets the camera id used for the ongoing call or conference (does not matter the type)
     *
     * @param cameraId camera id to be set for the current ongoing call or conference
     */
    public void setCameraId(VideoCaptureAPI.CameraFacing cameraId) {
        // The focused call wins. With neither a call nor a conference in focus nothing is set.
        if (isOnActiveCall()) {
            CallsManager.getInstance().setCameraId(cameraId);
        } else if (isOnActiveConference()) {
            ConferenceManager.getInstance().setCameraId(cameraId);
        }
    }

    /**
     * Gets the camera id used in the ongoing call or conference (does not matter the type)
     *
     * @return id of the camera used by the ongoing call or conference. If there is no ongoing call, a default camera is returned
     */
    public VideoCaptureAPI.CameraFacing getCameraId() {
        WmcCall currCall;
        WmcConference currConference;

        if (isOnActiveCall()) {
            currCall = CallsManager.getInstance().getCurrentCall();
            if (currCall != null) {
                return currCall.getCameraId();
            }
        }

        if (isOnActiveConference()) {
            currConference = ConferenceManager.getInstance().getCurrentConference();
            if (currConference != null) {
                return currConference.getCameraId();
            }
        }

        // With nothing in focus, or no object behind the focus, the camera the capture API
        // currently reports is returned.
        return VideoCaptureAPI.getCurrentCamera();
    }

    /**
     * Checks whether the call in focus is a video call (does not matter the type)
     *
     * @return true if call in focus is a video call and false if it is not
     */
    public boolean isCallTypeVideo() {
        return isOnActiveCall() ? isVideoCall() : isOnActiveConference() ? isVideoConference() : false;
    }

    /**
     * Dismisses notifications concerning calls and conferences
     */
    public void dismissCallNotifications() {
        StatusNotificationCallManager.cancelNotificationByState(StatusNotificationCallManager.CallNotificationState.UPGRADE_CALL_OR_CONFERENCE);
    }

    /**
     * Hides/Shows the video
     *
     * @param on if true the video is hidden, when false it is not hidden
     */
    public void hideMyVideo(boolean on) {
        CallsManager.getInstance().hideMyVideo(on);
    }

    /**
     * Checks whether the video is hidden or not
     *
     * @return true is hidden and false if not
     */
    public boolean isVideoHidden() {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        // False when there is no current call.
        return call != null && call.isMyVideoHidden();
    }

    /**
     * If the call in focus can be downgraded to a voice call or not
     *
     * @return boolean - If this call can be downgraded to a voice call or not.
     */
    public boolean canDowngradeToVoiceCall() {
        // Always false while a conference is in focus, whatever the current call allows.
        return CallsManager.getInstance().canDowngradeToVoiceCall(CallsManager.getInstance().getCurrentCall()) && !isOnActiveConference();
    }

    /**
     * Checks if the Downgrade to Voice Call is allowed in case the On Hold
     * feature is disabled in configurations.
     *
     * @return boolean - Allowed to Downgrade to Voice Call
     */
    public boolean canDowngradeToVoiceCallOnVideo() {
        if (isOnActiveCall()) {
            // Only a held video call depends on the capability, and any other active call may
            // downgrade. Outside an active call the answer is false.
            return (isCallTypeVideo() && isCallOnHold()) ? SelfCapabilities.isDowngradeToVoiceAvailableOnVideo() : true;
        }
        return false;
    }

    /**
     * If the Pending call can be downgraded to a voice call or not
     *
     * @return boolean - If this call can be downgraded to a voice call or not.
     */
    public boolean canDowngradeToVoicePendingCall() {
        return CallsManager.getInstance().canDowngradeToVoiceCall(CallsManager.getInstance().getPendingCall());
    }

    /**
     * If the call in focus can be upgraded to a video call or not
     *
     * @return boolean - If this call can be upgraded to a video call or not.
     */
    public boolean canUpgradeToVideoCall() {
        return CallsManager.getInstance().canUpgradeToVideoCall(CallsManager.getInstance().getCurrentCall()) && !isOnActiveConference();
    }

    /**
     * Informs if there is an incoming pending call or conference
     *
     * @return boolean - True if there is an incoming pending call or conference
     */
    public boolean isIncomingPendingCall() {
        boolean isIncoming = false;
        WmcCall pendingCall = null;
        WmcConference pendingConference = null;

        // The pending item checked depends on focus. A pending call counts only while the current
        // call is in focus. Otherwise only the pending conference is checked, even if a pending
        // call exists.
        if (isOnActiveCall()) {
            pendingCall = CallsManager.getInstance().getPendingCall();
            isIncoming = pendingCall != null
                    && pendingCall.getDirection() == WmcCall.Direction.INCOMING;
        } else {
            pendingConference = ConferenceManager.getInstance().getPendingConference();
            isIncoming = pendingConference != null && pendingConference.getConferenceCallInfo().getIncoming();
        }

        return isIncoming;
    }

    /**
     * Informs id the current call is an incoming call
     *
     * @return boolean - True if this is an incoming call
     */
    public boolean isIncomingCall() {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        return call != null && call.getDirection() == WmcCall.Direction.INCOMING;
    }

    /**
     * Checks whether a call or conference has already been established
     *
     * @return true if it has been established and false if it has not
     */
    public boolean isCallEstablished() {
        // When the current call is not in focus the conference check is used, which is false
        // without a current conference.
        return isOnActiveCall() ? isCurrentCallEstablished()
                : isCurrentConferenceCallEstablished();
    }

    private boolean isCurrentCallEstablished() {
        boolean established = false;

        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        if (currentCall != null) {
            // Any live state counts, including ringing, calling and connecting. Disconnected and
            // every other state do not.
            switch (currentCall.getState()) {
                case STATE_RINGING:
                case STATE_CALLING:
                case STATE_CONNECTING:
                case STATE_CONNECTED:
                    established = true;
                    break;
                default:
                    break;

            }
        }

        return established;
    }

    private boolean isCurrentConferenceCallEstablished() {
        boolean established = false;

        WmcConference currentConference = ConferenceManager.getInstance().getCurrentConference();
        if (currentConference != null) {
            // Invited, inviting and connecting count as established just like connected.
            switch (currentConference.getConferenceCallInfo().getState()) {
                case CC_STATE_INVITED:
                case CC_STATE_INVITING:
                case CC_STATE_CONNECTING:
                case CC_STATE_CONNECTED:
                    established = true;
                    break;
                default:
                    break;
            }
        }

        return established;
    }

    /**
     * Checks whether the remote or local part has put the ongoing call on hold
     *
     * @return true if call is one hold and false if not
     */
    public boolean isCallOnHold() {
        // Each helper may consult the conference when the current call is not in focus, so this
        // also reflects conference hold states.
        return isRemoteOnHold() || isLocalOnHold() || areBothOnHold();
    }

    /**
     * Checks whether an incoming call is pending
     *
     * @return true if it is pending
     */
    public boolean hasIncomingCallPending() {
        WmcCall pCall = CallsManager.getInstance().getPendingCall();
        boolean isPending = false;

        // Only incoming pending calls in RINGING or CALLING count.
        if (pCall != null && pCall.getDirection() == WmcCall.Direction.INCOMING) {
            switch (pCall.getState()) {
                case STATE_RINGING:
                case STATE_CALLING:
                    isPending = true;
                    break;
                default:
                    isPending = false;
                    break;
            }
        }
        return isPending;
    }

    /**
     * Checks if call is disconnected
     *
     * @return true if call is disconnected, false otherwise
     */
    public boolean isCallDisconnected() {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        // With no current call this reports disconnected. A current call that is pending never
        // counts as disconnected.
        if (call != null) {
            if (call.isPendingCall()) {
                return false;
            }
            switch (call.getState()) {
                case STATE_RINGING:
                case STATE_CALLING:
                case STATE_CONNECTING:
                case STATE_CONNECTED:
                    return false;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Checks whether the pending call is a video call
     *
     * @return true if it is a video call and false if it is not
     */
    public boolean isVideoCallPending() {
        // Follows focus like the other queries: the pending call only while the call is in focus,
        // the pending conference only while the conference is, otherwise false.
        if (isOnActiveCall()) {
            WmcCall pCall = CallsManager.getInstance().getPendingCall();
            if (pCall != null) {
                return pCall.isVideoCall();
            }
        } else if (isOnActiveConference()) {
            WmcConference pConference = ConferenceManager.getInstance().getPendingConference();
            if (pConference != null) {
                return pConference.isVideoConference();
            }
        }

        return false;
    }

    /**
     * Returns the call type
     *
     * @return call type of the current call. If no call in active, the returned value is CallType.CALLTYPE_UNKNOWN
     */
    public CallType getCallType() {
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        if (currentCall == null) {
            return CallType.CALLTYPE_UNKNOWN;
        }
        return currentCall.getCallType();
    }

    /**
     * Shows the last frame of video in a placeholder
     */
    public void showLastVideoFrame() {
        CallsManager.getInstance().showLastVideoFrame(getCallUri());
    }

    /**
     * Sets the call speaker state.
     *
     * @param state - mode speaker state.
     */
    public void setCallSpeakerState(CallSpeakerState state) {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        if (call != null) {
            call.setCallSpeakerState(state);
        }
    }

    /**
     * Sets the call speaker status. On if true, off otherwise
     *
     * @param isOn status to set
     */
    public void setCallSpeakerState(boolean isOn) {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        if (call != null) {
            call.setCallSpeakerState(isOn ? CallSpeakerState.ON : CallSpeakerState.OFF);
        }
    }

    /**
     * Gets the speaker state.
     *
     * @return speakerState - The device's call speaker.
     */
    public CallSpeakerState getCallSpeakerState() {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        // NONE, not OFF, when there is no current call.
        return call == null ? CallSpeakerState.NONE : call.getCallSpeakerState();
    }

    /**
     * Gets the call uri
     *
     * @return uri of the call
     */
    public URI getCallUri() {
        WmcCall currCall = CallsManager.getInstance().getCurrentCall();
        return currCall != null ? currCall.getPeer() : null;
    }

    /**
     * Gets one of the dual call
     *
     * @return One dual call uri
     */
    public URI getCallWaitingURI() {
        ConcurrentHashMap<URI, WmcCall> ongoingCallsList = CallsManager.getInstance().getOngoingCalls();
        Iterator<URI> iterator = ongoingCallsList.keySet().iterator();

        URI uri;
        // Returns the first ongoing call whose peer differs from getUri. ConcurrentHashMap
        // iteration order is unspecified, so with three or more calls the one returned is not
        // fixed.
        while (iterator.hasNext()) {
            uri = iterator.next();
            if (!ongoingCallsList.get(uri).getPeer().equals(getUri())) {
                return uri;
            }
        }

        // Falls back to getUri when the map is empty or holds only the focused call, and that
        // value may be null.
        return getUri();
    }

    /**
     * Downgrades or upgrades a video call
     */
    public void modifyCallState() {
        // A current video call is downgraded. Anything else, including no current call, goes to
        // upgrade.
        if (isVideoCall()) {
            CallsManager.getInstance().downgradeToVoiceCall();
        } else {
            CallsManager.getInstance().upgradeToVideoCall();
        }
    }

    /**
     * Puts in hold the current call and unholds the other
     *
     * @param selectedURI uri of the call to unhold
     */
    public void swapCall(URI selectedURI) {

        ReportManagerAPI.debug(TAG, "---------------------SWAP_CALL---------------------");

        ReportManagerAPI.debug(TAG, "swapCall | from:" + getUri() + " is already on hold=" + isCallOnHold() +
                " to:" + selectedURI);

        List<WmcCall> calls = new LinkedList<>();
        ConcurrentHashMap<URI, WmcCall> currentCallList = CallsManager.getInstance().getOngoingCalls();

        for (Map.Entry<URI, WmcCall> e : currentCallList.entrySet()) {
            if (e.getKey().equals(getUri())) {
                ReportManagerAPI.debug(TAG, "uri[current call]=" + e.getValue().getPeer() +
                        " | audioStatus=" + e.getValue().getAudioStatus());
                continue;
            }
            ReportManagerAPI.debug(TAG, "uri=" + e.getValue().getPeer() +
                    " | audioStatus=" + e.getValue().getAudioStatus());
            calls.add(e.getValue());
        }

        ReportManagerAPI.debug(TAG, "---------------------------------------------------");

        // A foreground conference must be held before the selected call comes up, so the swap goes
        // through swapConferenceToCall instead of CallsManager.
        if (!ConferenceManager.getInstance().isConferenceOnForeground()) {
            ReportManagerAPI.debug(TAG, "Swap call | not on foreground conference");
            CallsManager.getInstance().swapCall(selectedURI);
        } else {
            ReportManagerAPI.debug(TAG, "Swap call | on foreground conference");
            swapConferenceToCall(selectedURI);
        }
    }

    public boolean isMultiCallInProgress() {
        return CallsManager.getInstance().isMultiCallSwapInProgress();
    }

    /**
     * Gets whether a call upgrade/downgrade is in progress or not
     */
    public boolean isModifyCallTypeInProgress() {
        return CallsManager.getInstance().isModifyCallTypeInProgress();
    }

    /**
     * Gets whether a call upgrade/downgrade procedure is incoming
     */
    public boolean isModifyCallTypeIncoming() {
        return CallsManager.getInstance().isModifyCallTypeIncoming();
    }


    /**
     * This method return if the current has only one call active or if CS call
     * is on progress
     *
     * @return true if there is only one call ongoing or there is a CS
     * else return false
     */
    public boolean hasOneCallActive() {

        if (CallsManager.getInstance().hasOneCallActive()) {
            return true;
        }

        // A CS call counts only when a content-share capability is on and the CS call object
        // exists.
        if (CallsCSManager.getInstance().isOnCsCall() && isContentShareOnCsCallsAvailable()) {
            WmcCall call = CallsCSManager.getInstance().getCurrentCSCall();

            if (call != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Updates a call state
     *
     * @param state       state to be updated
     * @param reasonState reason why the state has been updated
     */
    public void callStateUpdate(final Call.State state, final Call.DisconnectedStateReason reasonState) {
        // Reads the pending call, not the current one. Without a state view, a pending call or its
        // peer, nothing is posted.
        WmcCall currentCall = CallsManager.getInstance().getPendingCall();
        String status = "";

        if (mCallStateEventsView == null || currentCall == null || currentCall.getPeer() == null) {
            ReportManagerAPI.warn(TAG, "callStateUpdate | View no longer visible");
            return;
        }

        // first detect if this is an incoming call
        if (currentCall.getDirection() == WmcCall.Direction.INCOMING) {
            // For incoming calls the state argument is ignored, and only the video or voice
            // incoming text is chosen.
            status = isVideoCallPending() ? COMLib.getContext().getResources().getString(R.string.call_incoming_call_video_string)
                    : COMLib.getContext().getResources().getString(R.string.call_incoming_call);
            // ...then detect state
        } else {
            switch (state) {
                case STATE_RINGING:
                    status = COMLib.getContext().getResources().getString(
                            currentCall.showRingingState() ? R.string.call_ringing_with_waiting_reason
                                    : R.string.call_calling);
                    break;
                case STATE_CALLING:
                    status = COMLib.getContext().getResources().getString(R.string.call_dialling);
                    break;
                case STATE_CONNECTING:
                case STATE_CONNECTED:
                    status = COMLib.getContext().getResources().getString(R.string.call_established);
                    break;
                case STATE_DISCONNECTED:
                    // A declined call gets the not-answering text only when SMS or chat is
                    // available. Otherwise an empty status is still posted.
                    if (reasonState == Call.DisconnectedStateReason.REASON_DECLINED
                            && (SelfCapabilities.isSMSEnabled() || SelfCapabilities.isChatAvailable())) {
                        status = COMLib.getContext().getResources().getString(R.string.call_not_answering);
                    }
                    break;
                // NULL and UNKNOWN post nothing at all, while any unlisted state posts an empty
                // string.
                case STATE_NULL:
                case STATE_UNKNOWN:
                    return;
                default:
                    break;
            }

        }
        mCallStateEventsView.onCallStateUpdate(status);
    }

    /**
     * Updates a conference state
     *
     * @param state       state to be updated
     * @param reasonState reason why the state has been updated
     */
    public void conferenceCallStateUpdate(final ConferenceCallInfo.ConferenceCallState state, final Call.DisconnectedStateReason reasonState) {
        // Reads the pending conference, so updates for a conference that is no longer pending are
        // dropped with a warning.
        WmcConference incomingConf = ConferenceManager.getInstance().getPendingConference();
        String status = "";

        if (mCallStateEventsView == null || incomingConf == null || incomingConf.getConferenceCallInfo().getUri() == null) {
            ReportManagerAPI.warn(TAG, "callStateUpdate | View no longer visible");
            return;
        }

        // first detect if this is an incoming call
        if (incomingConf.getConferenceCallInfo().getIncoming()) {
            // isVideoCallPending decides by focus and returns false when neither a call nor a
            // conference is in focus.
            status = isVideoCallPending() ? COMLib.getContext().getResources().getString(R.string.call_incoming_call_video_string)
                    : COMLib.getContext().getResources().getString(R.string.call_incoming_call);
            // ...then detect state
        } else {
            ReportManagerAPI.warn(TAG, "conferenceCallStateUpdate | state= " + state);
            switch (state) {
                case CC_STATE_INVITING:
                    status = COMLib.getContext().getResources().getString(R.string.call_dialling);
                    break;
                case CC_STATE_CONNECTING:
                case CC_STATE_CONNECTED:
                    status = COMLib.getContext().getResources().getString(R.string.call_established);
                    break;
                // INVITED, CLOSED and NONE post nothing, while unlisted states post an empty
                // string.
                case CC_STATE_INVITED:
                case CC_STATE_CLOSED:
                case CC_STATE_NONE:
                    return;
                case CC_STATE_DISCONNECTED:
                    if (reasonState == Call.DisconnectedStateReason.REASON_DECLINED
                            && (SelfCapabilities.isSMSEnabled() || SelfCapabilities.isChatAvailable())) {
                        status = COMLib.getContext().getResources().getString(R.string.call_not_answering);
                    }
                    break;
                default:
                    break;
            }
        }

        mCallStateEventsView.onCallStateUpdate(status);
    }

    /**
     * Checks whether the current call peer match the one in focus
     *
     * @return true if the current call peer and the one in focus are the same and fals if not
     */
    public boolean isOnActiveCall() {
        boolean isOnActiveCall = false;

        // Compares against getUri, so this is false while a conference is in the foreground even
        // when a current call exists. With a content-share CS call it is true only if the CS peer
        // equals the current call's peer.
        URI currentUri = getUri();
        if (currentUri != null) {
            WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
            if (currentCall != null) {
                isOnActiveCall = currentUri.equals(currentCall.getPeer());
            }
        }
        return isOnActiveCall;
    }

    /**
     * Answers the incoming pending call
     */
    private void answerCall() {
        WmcCall pendingCall = CallsManager.getInstance().getPendingCall();
        CallsManager.getInstance().answerCall(pendingCall != null ? pendingCall.getPeer() : null);
    }

    /**
     * Answers as audio the incoming pending call
     */
    private void answerCallAsAudio() {
        WmcCall pendingCall = CallsManager.getInstance().getPendingCall();
        CallsManager.getInstance().answerCallAsAudio(pendingCall != null ? pendingCall.getPeer() : null);
    }

    /**
     * Rejects the incoming pending call
     */
    private void rejectCall() {
        WmcCall pendingCall = CallsManager.getInstance().getPendingCall();
        CallsManager.getInstance().rejectCall(pendingCall != null ? pendingCall.getPeer() : null);
    }

    /**
     * Terminates the ongoing call
     */
    private void terminateCall() {
        CallsManager.getInstance().terminateCurrentCall();
    }

    /**
     * Holds or unholds the ongoing call
     *
     * @param uri uri of the call to be held or unheld
     */
    private void holdUnholdCall(URI uri) {
        // The direction is decided by the current call's own audio status, not by the uri
        // argument, so the uri only names which call receives the action. A current call must
        // exist here, since its status is read directly. ACTIVE and REMOTE_HOLD lead to a hold.
        // LOCAL_HOLD and NONE lead to an unhold, NONE being the state areBothCallOnHold treats as
        // held on both sides, so the local hold is released. Any other status only logs a warning
        // and no callback follows.
        switch (CallsManager.getInstance().getCurrentCall().getAudioStatus()) {
            case MEDIASTATUS_ACTIVE:
            case MEDIASTATUS_REMOTE_HOLD:
                CallsManager.getInstance().holdCall(uri, getHoldUnholdCallCallback(true));
                break;

            case MEDIASTATUS_LOCAL_HOLD:
            case MEDIASTATUS_NONE:
                CallsManager.getInstance().unholdCall(uri, getHoldUnholdCallCallback(false));
                break;

            default:
                ReportManagerAPI.warn(TAG, "Unable change call hold/unhold state at the moment");
                break;
        }
    }

    /**
     * Holds the current call
     * @param callActionCallback Callback to be executed after the action is performed
     */
    private void holdCurrentCall(CallAPI.CallActionCallback callActionCallback){
        // Holds whatever getUri returns at this moment, which may be a CS peer or a foreground
        // conference URI rather than the current call's peer.
        URI uri = getUri();

        // With no URI nothing is held and the callback is never invoked, so a transfer or merge
        // waiting on it does not continue and reports no result.
        if(uri == null){
            ReportManagerAPI.warn(TAG, "Unable to hold current call to upgrade to conference");
        }else {
            CallsManager.getInstance().holdCall(getUri(), callActionCallback);
        }
    }

    /**
     * Checks if the remote part has put the ongoing call on hold
     *
     * @return true is the remote part has put the ongoing call on hold and false if not
     */
    private boolean isRemoteCallOnHold() {
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();

        return currentCall != null && currentCall.getAudioStatus() == Call.MediaStatus.MEDIASTATUS_REMOTE_HOLD;
    }

    /**
     * Checks if the local part has put the ongoing call on hold
     *
     * @return true is the local part has put the ongoing call on hold and false if not
     */
    private boolean isLocalCallOnHold() {
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();

        return currentCall != null && currentCall.getAudioStatus() == Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD;
    }

    /**
     * Checks if both local and remote parts have put the ongoing call on hold
     *
     * @return true both local and remote parts have put the ongoing call on hold and false if not
     */
    private boolean areBothCallOnHold() {
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();

        return currentCall != null && currentCall.getAudioStatus() == Call.MediaStatus.MEDIASTATUS_NONE;
    }

    /**
     * Gets the call duration
     *
     * @return call duration
     */
    private int getCallDuration() {
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        return currentCall == null ? 0 : currentCall.getCallTime();
    }

    /**
     * Checks whether call is a video call
     *
     * @return true if it is a video call and false if it is not
     */
    private boolean isVideoCall() {
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();

        return currentCall == null ? false : currentCall.isVideoCall();
    }

    /**
     * Returns a callback to handle the hold/unhold result from its triggering action
     *
     * @param hold Action executed in the triggering action (true if the call is being held, false otherwise)
     * @return Callback to handle hold/unhold call results
     */
    private CallAPI.CallActionCallback getHoldUnholdCallCallback(final boolean hold) {
        // Shared by hold and unhold; the flag only selects whether the last-frame placeholder is
        // shown or hidden. The multi call flag is cleared and the multi call update is raised
        // whatever the outcome.
        return new CallAPI.CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "getHoldUnholdCallCallback | onCallAction | uri=" + uri + " | hold=" + hold + " | success=" + success);
                //reset multi call swapping flag
                CallsManager.getInstance().setMultiCallInProgress(false);
                if (!success) {
                    //show a message in case the operation could not be executed
                    if (isCallEstablished()) {
                        // The text is chosen from the hold state read after the failure. If the
                        // local side is still held, the failed action was an unhold; otherwise it
                        // was a hold.
                        int resId = isLocalOnHold() ? R.string.call_unable_unhold
                                : R.string.call_unable_hold;
                        CallUtils.GeneralUtils.showMessage(COMLib.getContext().getResources().getString(resId),
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    // The last remote frame is shown in a placeholder while held and removed once
                    // the call is active again.
                    if (hold) {
                        CallsManager.getInstance().showLastVideoFramePlaceholder(uri);
                    } else {
                        CallsManager.getInstance().hideLastVideoFramePlaceholder(uri);
                    }
                    //in case the operation was successful, the conference should be put in the background
                    ConferenceManager.getInstance().setConferenceOnForeground(false);
                    CallsManager.getInstance().setCallOnForeground(true);
                }
                //and a multi call connected update should be raised with the recently updated flags
                CallsManager.getInstance().onMultiCallConnectedUpdate();
                //post the update to the current link
                if (mCallStateAudioEventsView != null)
                    mCallStateAudioEventsView.onCallAudioStateChanged();
            }
        };
    }

    /**
     * Returns a callback to handle the hold/unhold result from its triggering action
     *
     * @param conferenceUri uri of the conference to swap to
     * @return Callback to handle hold/unhold call results
     */
    private CallAPI.CallActionCallback getHoldUnholdCallSwapCallback(final URI conferenceUri) {
        // Used when leaving a call for a conference. The call is held first, and only on success
        // is the conference's hold state toggled.
        return new CallAPI.CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.warn(TAG, "getHoldUnholdCallCallback | onCallAction | uri=" + uri + " | success=" + success);
                //reset multi call swapping flag
                CallsManager.getInstance().setMultiCallInProgress(false);
                if (!success) {
                    //reset multi call swapping flag of the conference too
                    ConferenceManager.getInstance().setMultiConferenceInProgress(false);
                    // On failure the call keeps the foreground, both swap flags are cleared and
                    // the conference is not touched.
                    ConferenceManager.getInstance().setConferenceOnForeground(false);
                    CallsManager.getInstance().setCallOnForeground(true);
                    //show a message in case the operation could not be executed
                    if (isCallEstablished()) {
                        int resId = isLocalOnHold() ? R.string.call_unable_unhold
                                : R.string.call_unable_hold;
                        CallUtils.GeneralUtils.showMessage(COMLib.getContext().getResources().getString(resId),
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    /*
                     * In case the operation was successful, the last remote image of the held call
                     * is shown in a placeholder and the hold state of the conference is toggled.
                     */
                    CallsManager.getInstance().showLastVideoFramePlaceholder(uri);
                    // Toggles the conference according to its current audio state, so a held
                    // conference becomes active. The conference callback then marks the conference
                    // as foreground and the call as background.
                    holdUnholdConference(conferenceUri);
                }

                //post the update to the current link
                if (mCallStateAudioEventsView != null)
                    mCallStateAudioEventsView.onCallAudioStateChanged();
            }
        };
    }

    private void swapCallToConference(final URI conferenceUri) {
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        if (call == null) {
            ReportManagerAPI.warn(TAG, "Unable to swap call to conference. Selected call is null");
            return;
        }

        // Raised before holdCall so the flag is in place before the swap callback can run. On
        // failure that callback clears it; on success it is cleared by the conference hold/unhold
        // callback that follows.
        ConferenceManager.getInstance().setMultiConferenceInProgress(true);
        CallsManager.getInstance().holdCall(call.getPeer(), getHoldUnholdCallSwapCallback(conferenceUri));
    }

    /**
     * Informs if this call can start a call transfer.
     * A call can start a call transfer in case there is only one ongoing call
     *
     * @return boolean - It is true if it possible to start a call transfer
     */
    public boolean canStartCallTransfer(){
        // Exactly one ongoing call; zero, two or more return false.
        return CallsManager.getInstance().getOngoingCalls().size() == 1;
    }

    /**
     * Starts a supervised (attended) call transfer
     * @param callback Callback to be used in case it is necessary to do any operation
     * @param dstUri Uri to initiate a transfer
     */
    public void startSupervisedCallTransfer(final ICallTransferEvent callback, final URI dstUri){
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        // With no current call the listener receives a null URI and false, and nothing else is
        // attempted.
        if (call == null) {
            ReportManagerAPI.warn(TAG, "Unable to start Call Transfer. Current call is null.");
            if(callback != null){
                callback.onCallTransferred(null, false);
            }
            return;
        }

        // The transfer runs after the hold callback whatever its success value, using the URI that
        // callback reports.
        if(!isCallOnHold()){
            holdCurrentCall(new CallAPI.CallActionCallback() {
                @Override
                public void onCallAction(URI uri, boolean success) {
                    ReportManagerAPI.debug(TAG, "startSupervisedCallTransfer | holdCall | success = " + success);
                    transferAttendedCall(callback, uri, dstUri);
                }
            });
        }else {
            transferAttendedCall(callback, call.getPeer(), dstUri);
        }

    }

    /**
     * The callback's uri parameter shadows the method's, so the listener gets the URI reported by
     * CallAPI.
     */
    private void transferAttendedCall(final ICallTransferEvent callback, URI uri, URI dstUri){
        CallAPI.transferAttendedCall(new CallAPI.CallActionCallback() {

            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "transferAttendedCall. uri= " + uri + " success= " +success);
                if(callback != null){
                    callback.onCallTransferred(uri, success);
                }
            }
        }, uri, dstUri);
    }

    /**
     * Start a Blind call Transfer
     * @param callback Callback to be used in case it is necessary to do any operation
     * @param dstUri Uri to initiate a transfer
     */
    public void startBlindCallTransfer(final ICallTransferEvent callback, final URI dstUri){
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        if (call == null) {
            ReportManagerAPI.warn(TAG, "Unable to start Call Transfer. Current call is null.");
            if(callback != null){
                callback.onCallTransferred(null, false);
            }
            return;
        }

        // Same flow as the supervised transfer. If the call is held locally, remotely or on both
        // sides, the transfer starts at once with the current call's peer.
        if(!isCallOnHold()){
            holdCurrentCall(new CallAPI.CallActionCallback() {
                @Override
                public void onCallAction(URI uri, boolean success) {
                    ReportManagerAPI.debug(TAG, "startBlindCallTransfer | holdCall | success = " + success);
                    transferCall(callback, uri, dstUri);
                }
            });
        }else{
            transferCall(callback, call.getPeer(), dstUri);
        }
    }

    private void transferCall(final ICallTransferEvent callback, URI uri, URI dstUri){
        CallAPI.transferCall(new CallAPI.CallActionCallback() {

            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "transferCall. uri= " + uri + " success= " +success);
                if (callback != null) {
                    callback.onCallTransferred(uri, success);
                }
            }
        }, uri, dstUri);
    }
    // conference controls

    /**
     * Checks whether there is only 1 conference ongoing
     *
     * @return true for having one ongoing conference and false if not
     */
    public boolean hasOneConferenceActive() {
        return ConferenceManager.getInstance().hasOneConferenceActive();
    }

    /**
     * Checks whether the ongoing conference is the one in focus
     *
     * @return true if ongoing conference matches the one in focus and false it does not
     */
    public boolean isOnActiveConference() {
        boolean isOnActiveConference = false;
        // True only when getUri resolves to the current conference's URI. getUri returns that URI
        // only while the conference is in the foreground.
        URI uri = getUri();

        if (uri != null) {
            WmcConference incomingConf = ConferenceManager.getInstance().getCurrentConference();
            if (incomingConf != null) {
                isOnActiveConference = uri.equals(incomingConf.getConferenceCallInfo().getUri());
            }
        }
        return isOnActiveConference;
    }

    /**
     * Gets the conference call uri if one exists
     *
     * @return conference uri or null if none exists
     */
    public URI getConfUri() {
        //fetch the current conference uri
        URI conferenceUri = ConferenceManager.getInstance().getCurrentConferenceURI();
        //check if on a conference call
        if (!ConferenceManager.getInstance().isOnConferenceCall() || conferenceUri == null) {
            conferenceUri = null;
        }
        return conferenceUri;
    }

    /**
     * Swap a conference call with the selected one in the parameter
     *
     * @param selectedUri in conference or selected call
     */
    public void swapConference(URI selectedUri) {

        ReportManagerAPI.debug(TAG, "---------------------SWAP_CONFERENCE---------------------");

        ReportManagerAPI.debug(TAG, "swapCall | from:" + getUri() + " is already on hold=" + isCallOnHold() +
                " to:" + selectedUri);

        List<WmcCall> calls = new LinkedList<>();
        ConcurrentHashMap<URI, WmcCall> currentCallList = CallsManager.getInstance().getOngoingCalls();

        for (Map.Entry<URI, WmcCall> e : currentCallList.entrySet()) {
            if (e.getKey().equals(getUri())) {
                ReportManagerAPI.debug(TAG, "uri[current call]=" + e.getValue().getPeer() +
                        " | audioStatus=" + e.getValue().getAudioStatus());
                continue;
            }
            ReportManagerAPI.debug(TAG, "uri=" + e.getValue().getPeer() +
                    " | audioStatus=" + e.getValue().getAudioStatus());
            calls.add(e.getValue());
        }

        ReportManagerAPI.debug(TAG, "---------------------------------------------------");

        // With the call in the foreground it is held first through swapCallToConference. Otherwise
        // ConferenceManager performs the swap.
        if (!ConferenceManager.getInstance().isConferenceOnForeground()) {
            ReportManagerAPI.debug(TAG, "Swap conference | not on foreground conference");
            swapCallToConference(selectedUri);
        } else {
            ReportManagerAPI.debug(TAG, "Swap conference | on foreground conference");
            ConferenceManager.getInstance().swapConference(selectedUri);
        }
    }

    /**
     * Merges a call to the existing conference
     * In case the current call type is not a conference call,
     * the new conference call type should be supported on server side
     *
     * @param uri call uri to be merged with an existing conference (voice or video conference)
     */
    public void mergeCall(URI uri) {
        //state that a conference creation is in progress
        ConferenceManager.getInstance().setConferenceCreationInProgress(true);
        //if already on a conference, merge it with the current uri
        if (isOnActiveConference()) {
            ReportManagerAPI.debug(TAG, "attachCallToConference | callUri=" + uri);
            attachCallToConference(uri);
        } else {
            ReportManagerAPI.debug(TAG, "mergeCallToConference | callUri=" + uri);
            //the current call should be put on hold first, in case it is not already
            if (!isCallOnHold()) {
                // Copied into a final local because the callback's own parameter shadows the name
                // uri.
                final URI finalUri = uri;
                holdCurrentCall(new CallAPI.CallActionCallback() {
                    @Override
                    public void onCallAction(URI uri, boolean success) {
                        ReportManagerAPI.debug(TAG, "mergeCall | holdCall | onCallAction = " + success);
                        //reset multi call swapping flag
                        CallsManager.getInstance().setMultiCallInProgress(false);
                        // The merge goes ahead whatever the hold result, which is only logged.
                        mergeCallToConference(finalUri);
                    }
                });
            } else {
                mergeCallToConference(uri);
            }
        }
    }

    /**
     * Checks if there is an active conference call ongoing
     *
     * @return true if there is any ongoing and false if not
     */
    public boolean isOnConferenceCall() {
        return ConferenceManager.getInstance().isOnConferenceCall();
    }

    /**
     * In case of an ongoing conference state is checked
     *
     * @return true if it has been established
     */
    private boolean isConferenceEstablished() {
        boolean established = false;

        WmcConference currentConference = ConferenceManager.getInstance().getCurrentConference();
        if (currentConference != null) {
            // Accepts the same states as isCurrentConferenceCallEstablished.
            switch (currentConference.getConferenceCallInfo().getState()) {
                case CC_STATE_INVITED:
                case CC_STATE_INVITING:
                case CC_STATE_CONNECTING:
                case CC_STATE_CONNECTED:
                    established = true;
                    break;
                default:
                    break;
            }
        }
        return established;
    }

    /**
     * Checks whether a call should be merged with an existing conference call
     * in case of an ongoing conference
     *
     * @return true if flag is on and false if not
     */
    public boolean isConferenceCallCreationInProgress() {
        return ConferenceManager.getInstance().isConferenceCreationInProgress();
    }

    /**
     * Returns true if there is a pending conference
     */
    public boolean hasIncomingPendingConference() {
        WmcConference pendingConference = ConferenceManager.getInstance().getPendingConference();
        return pendingConference != null;
    }

    /**
     * Returns true if possible to merge a call to a conference
     */
    public boolean canMergeToConferenceCall() {
        return SelfCapabilities.canMergeCallToConference();
    }

    /**
     * Gets the current conference subject
     *
     * @return subject of the conference call in focus, null if not focused
     */
    public String getCurrentConferenceSubject() {
        return ConferenceManager.getInstance().getConferenceSubject(getConfUri());
    }

    /**
     * Get ongoing conference call participants
     *
     * @return list of participants
     */
    public List<WmcConferenceParticipant> getConferenceParticipants(URI confUri) {
        return ConferenceManager.getInstance().getConferenceParticipants(confUri);
    }

    /**
     * Get ongoing conference call participants
     *
     * @return list of participants URIs
     */
    public List<URI> getConferenceParticipantsUris(URI confUri) {
        List<URI> confParticipantsUris = new ArrayList<>();
        List<WmcConferenceParticipant> confParticipants = getConferenceParticipants(confUri);

        // A null participant list yields an empty list, so callers never receive null.
        if (confParticipants != null) {
            for (WmcConferenceParticipant participant : confParticipants) {
                confParticipantsUris.add(participant.getParticipant().getUri());
            }
        }

        return confParticipantsUris;
    }

    /**
     * Answers the pending incoming conference
     */
    private void answerConference() {
        WmcConference pendingConference = ConferenceManager.getInstance().getPendingConference();
        ConferenceManager.getInstance().answerConferenceCall(pendingConference != null ? pendingConference.getConferenceCallInfo().getUri() : null);
    }

    /**
     * Answers as audio the pending incoming conference
     */
    private void answerConferenceAsAudio() {
        WmcConference pendingConference = ConferenceManager.getInstance().getPendingConference();
        ConferenceManager.getInstance().answerConferenceCallAsAudio(pendingConference != null ? pendingConference.getConferenceCallInfo().getUri() : null);
    }

    /**
     * Rejects the pending incoming conference
     */
    private void rejectConference() {
        WmcConference pendingConference = ConferenceManager.getInstance().getPendingConference();
        ConferenceManager.getInstance().rejectConferenceCall(pendingConference != null ? pendingConference.getConferenceCallInfo().getUri() : null);
    }

    /**
     * Terminates the ongoing conference
     */
    private void terminateConference() {
        ConferenceManager.getInstance().terminateCurrentConferenceCall();
    }

    /**
     * Holds or unholds the ongoing conference
     *
     * @param uri uri of the conference to be held or unheld
     */
    private void holdUnholdConference(URI uri) {
        // Same pattern for the current conference, which must exist here. LOCAL_HOLD and INACTIVE
        // (held on both sides, see areBothConferenceOnHold) are unheld, ACTIVE and REMOTE_HOLD are
        // held, and any other state only logs and runs no callback.
        switch (ConferenceManager.getInstance().getCurrentConference().getConferenceCallInfo().getAudioState()) {
            case CC_MEDIA_STATE_LOCAL_HOLD:
            case CC_MEDIA_STATE_INACTIVE:
                ConferenceManager.getInstance().unholdConferenceCall(uri, getHoldUnholdConferenceCallback());
                break;
            case CC_MEDIA_STATE_ACTIVE:
            case CC_MEDIA_STATE_REMOTE_HOLD:
                ConferenceManager.getInstance().holdConferenceCall(uri, getHoldUnholdConferenceCallback());
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unable change conference hold/unhold state at the moment");
                break;
        }
    }

    /**
     * Checks if the remote part has put the ongoing conference on hold
     *
     * @return true is the remote part has put the ongoing conference on hold and false if not
     */
    private boolean isRemoteConferenceOnHold() {
        WmcConference currentConference = ConferenceManager.getInstance().getCurrentConference();
        return currentConference != null && currentConference.getConferenceCallInfo().getAudioState() == ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_REMOTE_HOLD;
    }

    /**
     * Checks if the local part has put the ongoing conference on hold
     *
     * @return true is the local part has put the ongoing conference on hold and false if not
     */
    private boolean isLocalConferenceOnHold() {
        WmcConference currentConference = ConferenceManager.getInstance().getCurrentConference();
        return currentConference != null && currentConference.getConferenceCallInfo().getAudioState() == ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_LOCAL_HOLD;
    }

    /**
     * Checks if both local and remote parts have put the ongoing conference on hold
     *
     * @return true both local and remote parts have put the ongoing conference on hold and false if not
     */
    private boolean areBothConferenceOnHold() {
        WmcConference currentConference = ConferenceManager.getInstance().getCurrentConference();
        return currentConference != null && currentConference.getConferenceCallInfo().getAudioState() == ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE;
    }

    /**
     * Gets the conference duration
     *
     * @return conference duration
     */
    private int getConferenceDuration() {
        WmcConference currentConference = ConferenceManager.getInstance().getCurrentConference();
        return currentConference == null ? 0 : currentConference.getConferenceTime();
    }

    /**
     * Checks whether conference is a video call
     *
     * @return true if it is a video conference and false if it is not
     */
    private boolean isVideoConference() {
        WmcConference currentConference = ConferenceManager.getInstance().getCurrentConference();

        return currentConference == null ? false
                : currentConference.isVideoConference();
    }

    /**
     * Gets the callback handling the result of holding/unholding the conference
     *
     * @return Callback to handle hold/unhold conference results
     */
    private ConferenceCallActionCallback getHoldUnholdConferenceCallback() {
        // The multi conference flag is cleared on every outcome, while the foreground flags change
        // only on success.
        return new ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI uri, boolean success) {
                //reset multi conference swapping flag
                ConferenceManager.getInstance().setMultiConferenceInProgress(false);
                if (!success) {
                    //show a message in case the operation could not be executed
                    ReportManagerAPI.warn(TAG, "Unable to hold/unhold conference.");
                    if (isConferenceEstablished()) {
                        int resId = isLocalOnHold() ? R.string.conference_unable_unhold
                                : R.string.conference_unable_hold;
                        CallUtils.GeneralUtils.showMessage(COMLib.getContext().getResources().getString(resId),
                                Toast.LENGTH_SHORT);
                    }
                } else {
                    //in case the operation was successful, as the conference is on foreground, the flag should be updated
                    ConferenceManager.getInstance().setConferenceOnForeground(true);
                    // Success marks the conference as foreground whether the action was a hold or
                    // an unhold.
                    CallsManager.getInstance().setCallOnForeground(false);
                }
                //and a multi call connected update should be raised with the recently updated flags
                CallsManager.getInstance().onMultiCallConnectedUpdate();
                //post the update to the current link
                if (mCallStateAudioEventsView != null)
                    mCallStateAudioEventsView.onCallAudioStateChanged();
            }
        };
    }

    /**
     * Returns a callback to handle the hold/unhold result from its triggering action
     *
     * @param callUri uri of the call to swap to
     * @return Callback to handle hold/unhold call results
     */
    private ConferenceCallActionCallback getHoldUnholdConferenceSwapCallback(final URI callUri) {
        // Used when leaving a conference for a call. On success the selected call's hold state is
        // toggled. On failure the foreground and the multi call flag go back to the conference
        // side.
        return new ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "getHoldUnholdConferenceSwapCallback | onConferenceCallAction | uri=" + uri + " | success=" + success);
                //reset multi conference swapping flag
                ConferenceManager.getInstance().setMultiConferenceInProgress(false);
                if (!success) {
                    /*
                     * In case the conference could not be put on hold,
                     * it should be put on foreground again.
                     *
                     * The multi call swapping flag should be reset so the current call can change its audio
                     *
                     * A message should be shown with a respective error text.
                     */
                    ReportManagerAPI.debug(TAG, "Unable to hold/unhold conference.");
                    ConferenceManager.getInstance().setConferenceOnForeground(true);
                    CallsManager.getInstance().setCallOnForeground(false);
                    CallsManager.getInstance().setMultiCallInProgress(false);
                    //show a message in case the operation could not be executed
                    if (isConferenceEstablished()) {
                        int resId = isLocalOnHold() ? R.string.conference_unable_unhold
                                : R.string.conference_unable_hold;
                        CallUtils.GeneralUtils.showMessage(COMLib.getContext().getResources().getString(resId),
                                Toast.LENGTH_SHORT);
                    }
                    //post the update to the current link
                    if (mCallStateAudioEventsView != null)
                        mCallStateAudioEventsView.onCallAudioStateChanged();
                } else {
                    /*
                     * In case the conference could be put on hold,
                     * the recent selected call should be put on foreground
                     */
                    ReportManagerAPI.warn(TAG, "Going to unhold current call");
                    // Toggles the current call according to its own audio status. The audio state
                    // update for this path is posted by the call hold/unhold callback, which is
                    // why this branch posts nothing itself.
                    holdUnholdCall(callUri);
                }
            }
        };
    }

    /**
     * Merges a call to an existing conference
     * In case the current call type is not a conference call, the new conference call type should be supported on server side
     *
     * @param callUri Call uri to be merged into an existing conference (voice or video conference)
     */
    private void mergeCallToConference(URI callUri) {
        WmcCall call = CallsManager.getInstance().getCurrentCall();

        if (call == null) {
            ReportManagerAPI.warn(TAG, "Unable to merge call to conference. Current call is null.");
            return;
        }
        /*
         * In case of an ongoing 1:1 call the new conference type must have
         * same type as the ongoing call.
         *
         * At last, in case unable to match the call type with the one
         * expected for the conference, the one available in self capabilities is chosen
         */
        ReportManagerAPI.debug(TAG, "mergeCallToConference | callType=" + getCallType());
        // Voice types and UNKNOWN prefer a voice conference, and video types prefer a video
        // conference. The fallback type is used without checking its own capability.
        switch (getCallType()) {
            case CALLTYPE_VOICE:
            case CALLTYPE_VOICE_BREAKOUT:
            case CALLTYPE_VOICE_ONLY:
            case CALLTYPE_VOICE_ONLY_BREAKOUT:
            case CALLTYPE_UNKNOWN:
                if (SelfCapabilities.isVoiceConferenceAvailable()) {
                    // The set holds the selected call and the current call. If both URIs are equal
                    // they collapse into a single entry.
                    ConferenceManager.getInstance().mergeCallToVoiceConference(new HashSet<>(Arrays.asList(callUri, call.getPeer())));
                } else {
                    // make a video conference as the other type is not available
                    ConferenceManager.getInstance().mergeCallToVideoConference(new HashSet<>(Arrays.asList(callUri, call.getPeer())));
                }
                break;

            case CALLTYPE_VIDEO:
            case CALLTYPE_VIDEO_BREAKOUT:
            case CALLTYPE_VIDEO_ONLY:
            case CALLTYPE_VIDEO_ONLY_BREAKOUT:
                if (SelfCapabilities.isVideoConferenceAvailable()) {
                    ConferenceManager.getInstance().mergeCallToVideoConference(new HashSet<>(Arrays.asList(callUri, call.getPeer())));
                } else {
                    // make a voice conference as the video is not available
                    ConferenceManager.getInstance().mergeCallToVoiceConference(new HashSet<>(Arrays.asList(callUri, call.getPeer())));
                }
                break;

            default:
                ReportManagerAPI.warn(TAG, "mergeCallToConference | unrecognized call type");
                break;
        }
    }

    /**
     * Merges a call to an existing conference
     *
     * @param callUri Call to attach to the ongoing conference call
     */
    private void attachCallToConference(URI callUri) {
        WmcConference currConf = ConferenceManager.getInstance().getCurrentConference();
        if (currConf == null) {
            ReportManagerAPI.warn(TAG, "Unable to attach call to conference. Selected call is null");
            return;
        }

        // getConfUri is null whenever ConferenceManager reports no conference call, even when a
        // current conference object exists.
        ConferenceManager.getInstance().attachCallToConference(getConfUri(), callUri);
    }

    /**
     * Puts the current conference on hold and the selected call on foreground
     *
     * @param selectedCallUri call to put on foreground
     */
    private void swapConferenceToCall(final URI selectedCallUri) {
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();

        if (conference == null) {
            ReportManagerAPI.warn(TAG, "Unable to swap conference to call. Selected call is null");
            return;
        }

        // The multi call flag is raised before the hold request, so it is already set when the
        // swap callback runs. Both outcomes of that callback clear it again.
        CallsManager.getInstance().setMultiCallInProgress(true);
        //put the conference on hold and, on success, put the selected call on foreground
        ConferenceManager.getInstance().holdConferenceCall(conference.getConferenceCallInfo().getUri(), getHoldUnholdConferenceSwapCallback(selectedCallUri));
    }

    // assign listener

    /**
     * Gets subscribed to callbacks from calls, conferences and CS calls
     */
    public void resume() {
        // Subscribes only for listeners set at this moment, so setConferenceCallbacks and
        // setCSCallCallbacks must run before resume. pause unsubscribes everything regardless.
        if (mCallUpdateEventsView != null) {
            CallsManager.getInstance().subscribeCallUpdateEvent(this);
        }
        if (mCallStateResultView != null) {
            CallsManager.getInstance().subscribeCallStateResultEvent(this);
        }
        if (mCallOngoingEventsView != null) {
            CallsManager.getInstance().subscribeCallStateOngoingEvent(this);
        }
        if (mCallStateEventsView != null) {
            CallsManager.getInstance().subscribeCallStateChangedEvent(this);
        }
        if (mCallWaitingEventsView != null) {
            CallsManager.getInstance().subscribeCallWaitingEvent(this);
        }
        if (mCallStateAudioEventsView != null) {
            CallsManager.getInstance().subscribeCallStateAudioChangedEvent(this);
        }
        if (mConferenceOngoingEventsView != null) {
            ConferenceManager.getInstance().subscribeConferenceCallOngoingEvents(this);
        }
        if (mConferenceUpdateEventsView != null) {
            ConferenceManager.getInstance().subscribeConferenceCallUpdates(this);
        }
        if (mConferenceWaitingEventsView != null) {
            ConferenceManager.getInstance().subscribeConferenceCallWaitingEvent(this);
        }
        if (mCSCallUpdateEventsView != null) {
            CallsCSManager.getInstance().subscribeCallCSStateChangedEvent(this);
        }
    }

    /**
     * Unsubscribes from callbacks of calls, conferences and CS calls
     */
    public void pause() {
        CallsManager.getInstance().unsubscribeCallUpdateEvent(this);
        CallsManager.getInstance().unsubscribeCallStateResultEvent(this);
        CallsManager.getInstance().unsubscribeCallStateOngoingEvent(this);
        CallsManager.getInstance().unsubscribeCallStateChangedEvent(this);
        CallsManager.getInstance().unsubscribeCallWaitingEvent(this);
        CallsManager.getInstance().unsubscribeCallStateAudioChangedEvent(this);

        ConferenceManager.getInstance().unsubscribeConferenceCallUpdates(this);
        ConferenceManager.getInstance().unsubscribeConferenceCallWaitingEvent(this);
        ConferenceManager.getInstance().unsubscribeConferenceCallOngoingEvents(this);

        CallsCSManager.getInstance().unsubscribeCallCSStateChangedEvent(this);
    }

    /* ICallStateResult */
    @Override
    public void onMakeCallResult(boolean result) {
        if (mCallStateResultView != null) {
            ReportManagerAPI.debug(TAG, "onMakeCallResult: "+result+" | " + mCallStateResultView);
            mCallStateResultView.onMakeCallResult(result);
        } else {
            ReportManagerAPI.warn(TAG, "Unable to make call | View no longer visible");
        }
    }

    @Override
    public void onCallStateUpdate(String status) {
        //do nothing here. this is just a dummy call to make this method available on the CallsController level
    }

    /* ICallStateOngoing */
    @Override
    public void onCallEstablished(Call.State state) {
        if (mCallOngoingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onCallEstablished: "+state+" | " + mCallOngoingEventsView);
            // The status label reaches the state view before the ongoing view hears of the
            // establishment. callStateUpdate checks mCallStateEventsView separately and may post
            // nothing.
            callStateUpdate(state, Call.DisconnectedStateReason.REASON_INVALID);
            mCallOngoingEventsView.onCallEstablished(state);
        } else {
            ReportManagerAPI.warn(TAG, "Unable to establish call | View no longer visible");
        }
    }

    /* ICallStateChanged */
    @Override
    public void onCallAnswered(Call call) {
        if (mCallStateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onCallAnswered: "+call+" | " + mCallStateEventsView);
            mCallStateEventsView.onCallAnswered(call);
        } else {
            ReportManagerAPI.warn(TAG, "Unable to answer call | View no longer visible");
        }
    }

    /* ICallStateOngoing */
    @Override
    public void onCallTerminated(Call call) {
        if (mCallOngoingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onCallTerminated: "+call+" | "  + mCallOngoingEventsView);
            // Passes the call's disconnect reason so a declined call can show the not-answering
            // text. callStateUpdate still reads the pending call, not the terminated one.
            callStateUpdate(Call.State.STATE_DISCONNECTED, call.getStateDisconnectedReason());
            mCallOngoingEventsView.onCallTerminated(call);
        } else {
            ReportManagerAPI.warn(TAG, "onCallTerminated | View no longer visible");
        }
    }

    /* ICallStateChanged */
    @Override
    public void onCallCancelled() {
        if (mCallStateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onCallCancelled | "  + mCallStateEventsView);
            mCallStateEventsView.onCallCancelled();
        } else {
            ReportManagerAPI.warn(TAG, "onCallCancelled | View no longer visible");
        }
    }

    /* ICallStateChanged */
    @Override
    public void onCallFailed() {
        if (mCallStateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onCallFailed | "  + mCallStateEventsView);
            mCallStateEventsView.onCallFailed();
        } else {
            ReportManagerAPI.warn(TAG, "onCallFailed | View no longer visible");
        }
    }

    /* ICallWaitingEvent */
    @Override
    public void onMultiCallEvent(Call call) {
        if (mCallWaitingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onMultiCallEvent: "+call+" | " + mCallWaitingEventsView);
            mCallWaitingEventsView.onMultiCallEvent(call);
        } else {
            ReportManagerAPI.warn(TAG, "onMultiCallEvent | View no longer visible");
        }
    }

    /* ICallWaitingEvent */
    @Override
    public void onMultiCallEventFailed() {
        if (mCallWaitingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onMultiCallEventFailed | "  + mCallWaitingEventsView);
            mCallWaitingEventsView.onMultiCallEventFailed();
        } else {
            ReportManagerAPI.warn(TAG, "onMultiCallEventFailed | View no longer visible");
        }
    }

    /* ICallWaitingEvent */
    @Override
    public void onMultiCallEventSuccess(Call call) {
        if (mCallWaitingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onMultiCallEventSuccess: "+call+" | "  + mCallWaitingEventsView);
            mCallWaitingEventsView.onMultiCallEventSuccess(call);
        } else {
            ReportManagerAPI.warn(TAG, "onMultiCallEventSuccess | View no longer visible");
        }
    }

    /* ICallUpdate */
    @Override
    public void onUpgradeToVideoCall() {
        if (mCallUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onMultiCallEventFailed | "  + mCallUpdateEventsView);
            mCallUpdateEventsView.onUpgradeToVideoCall();
        } else {
            ReportManagerAPI.warn(TAG, "onUpgradeToVideoCall | View no longer visible");
        }
    }

    /* ICallUpdate */
    @Override
    public void onDowngradeToVoiceCall() {
        if (mCallUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onDowngradeToVoiceCall | "  + mCallUpdateEventsView);
            mCallUpdateEventsView.onDowngradeToVoiceCall();
        } else {
            ReportManagerAPI.warn(TAG, "onDowngradeToVoiceCall | View no longer visible");
        }
    }

    /* ICallUpdate */
    @Override
    public void onUpdateCall() {
        if (mCallUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onUpdateCall | "  + mCallUpdateEventsView);
            mCallUpdateEventsView.onUpdateCall();
        } else {
            ReportManagerAPI.warn(TAG, "onUpdateCall | View no longer visible");
        }
    }

    /* ICallStateAudioChanged */
    @Override
    public void onCallAudioStateChanged() {
        if (mCallStateAudioEventsView != null) {
            ReportManagerAPI.debug(TAG, "onCallAudioStateChanged | "  + mCallStateAudioEventsView);
            mCallStateAudioEventsView.onCallAudioStateChanged();
        } else {
            ReportManagerAPI.warn(TAG, "onCallStateChanged | View no longer visible");
        }
    }

    @Override
    public void onMuteToggled() {

    }

    /* ICallUpdate */
    @Override
    public void onUpdateCallFailed() {
        if (mCallUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onUpdateCallFailed | "  + mCallUpdateEventsView);
            mCallUpdateEventsView.onUpdateCallFailed();
        } else {
            ReportManagerAPI.warn(TAG, "onUpdateCallFailed | View no longer visible");
        }
    }

    @Override
    public void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
        if (mConferenceOngoingEventsView != null) {

            ReportManagerAPI.debug(TAG, "onConferenceEstablished " + conferenceCallInfo + " | "+mConferenceOngoingEventsView);
            mConferenceOngoingEventsView.onConferenceEstablished(conferenceCallInfo);
        } else {
            ReportManagerAPI.warn(TAG, "onConferenceEstablished | View no longer visible");
        }

    }

    @Override
    public void onConferenceEnded(ConferenceCallInfo conferenceCallInfo) {
        if (mConferenceOngoingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onConferenceEnded: "+conferenceCallInfo+" | " + mConferenceOngoingEventsView);
            mConferenceOngoingEventsView.onConferenceEnded(conferenceCallInfo);
        } else {
            ReportManagerAPI.warn(TAG, "onConferenceEnded | View no longer visible");
        }
    }

    @Override
    public void onConferenceFailed() {
        if (mConferenceOngoingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onConferenceFailed | "  + mConferenceOngoingEventsView);
            mConferenceOngoingEventsView.onConferenceFailed();
        } else {
            ReportManagerAPI.warn(TAG, "onConferenceFailed | View no longer visible");
        }
    }

    @Override
    public void onParticipantUpdate() {
        if (mConferenceOngoingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onParticipantUpdate | " + mConferenceOngoingEventsView);
            mConferenceOngoingEventsView.onParticipantUpdate();
        } else {
            ReportManagerAPI.warn(TAG, "onParticipantUpdate | View no longer visible");
        }
    }

    @Override
    public void onConferenceAudioStateChanged() {
        if (mConferenceOngoingEventsView != null) {
            ReportManagerAPI.debug(TAG, "onConferenceAudioStateChanged | "  + mConferenceOngoingEventsView);
            mConferenceOngoingEventsView.onConferenceAudioStateChanged();
        } else {
            ReportManagerAPI.warn(TAG, "onConferenceAudioStateChanged | View no longer visible");
        }
    }

    /**
     * CS call state event, told apart from onCallStateUpdate(String) only by its parameter type.
     */
    @Override
    public void onCallStateUpdate(WmcCall call) {
        if (mCSCallUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onCallStateUpdate | "  + mCSCallUpdateEventsView);
            mCSCallUpdateEventsView.onCallStateUpdate(call);
        } else {
            ReportManagerAPI.warn(TAG, "onParticipantUpdate | View no longer visible");
        }
    }

    @Override
    public void onUpgradeToVideoConference() {
        if (mConferenceUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onUpgradeToVideoConference | "  + mConferenceUpdateEventsView);
            mConferenceUpdateEventsView.onUpgradeToVideoConference();
        } else {
            ReportManagerAPI.warn(TAG, "onUpgradeToVideoConference | View no longer visible");
        }
    }

    @Override
    public void onDowngradeToVoiceConference() {
        if (mConferenceUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onDowngradeToVoiceConference | "  + mConferenceUpdateEventsView);
            mConferenceUpdateEventsView.onDowngradeToVoiceConference();
        } else {
            ReportManagerAPI.warn(TAG, "onDowngradeToVoiceConference | View no longer visible");
        }
    }

    @Override
    public void onUpdateConference() {
        if (mConferenceUpdateEventsView != null) {
            ReportManagerAPI.debug(TAG, "onUpdateConference | "  + mConferenceUpdateEventsView);
            mConferenceUpdateEventsView.onUpdateConference();
        } else {
            ReportManagerAPI.warn(TAG, "onUpdateConference | View no longer visible");
        }
    }
}
