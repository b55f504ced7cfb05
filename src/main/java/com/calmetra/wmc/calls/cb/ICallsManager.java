package com.calmetra.wmc.calls.cb;

import android.app.KeyguardManager;

import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.calmetra.wmc.calls.CallsComposerManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls Manager Interface to define the possible actions to perform regarding calls
 */

public interface ICallsManager {

    /**
     * Subscribe to fetch the call state changes
     *
     * @param callback callback
     */
    void subscribeCallStateChangedEvent(ICallStateChanged callback);

    /**
     * Subscribe to fetch the call state ongoing events
     *
     * @param callback callback
     */
    void subscribeCallStateOngoingEvent(ICallStateOngoing callback);

    /**
     * Subscribe to fetch the call audio state changed event
     *
     * @param callback callback
     */
    void subscribeCallStateAudioChangedEvent(ICallStateAudioChanged callback);

    /**
     * Subscribe to fetch the call call audio and video upgrade/downgrade updates
     *
     * @param callback callback
     */
    void subscribeCallUpdateEvent(ICallUpdate callback);

    /**
     * Method used to receive call waiting events
     *
     * @param callback callback
     */
    void subscribeCallWaitingEvent(ICallWaitingEvent callback);

    /**
     * Method to receive call quality events
     *
     * @param callback callback
     */
    void subscribeCallQualityEvent(ICallsQuality callback);

    /**
     * Method used to receive events regarding to the call action result
     *
     * @param callback callback
     */
    void subscribeCallStateResultEvent(ICallStateResult callback);

    /**
     * Unsubscribe to fetch the call state changes
     *
     * @param callback callback
     */
    void unsubscribeCallStateChangedEvent(ICallStateChanged callback);

    /**
     * Unsubscribe to fetch the call state ongoing events
     *
     * @param callback callback
     */
    void unsubscribeCallStateOngoingEvent(ICallStateOngoing callback);

    /**
     * Unsubscribe the call state audio changed event
     *
     * @param callback callback
     */
    void unsubscribeCallStateAudioChangedEvent(ICallStateAudioChanged callback);

    /**
     * Unsubscribe to fetch the call call audio and video upgrade/downgrade updates
     *
     * @param callback callback
     */
    void unsubscribeCallUpdateEvent(ICallUpdate callback);

    /**
     * Method used to stop receiving call waiting events
     *
     * @param callback callback
     */
    void unsubscribeCallWaitingEvent(ICallWaitingEvent callback);

    /**
     * Method used to unsubscribe events regarding to signal quality
     *
     * @param callback callback
     */
    void unsubscribeCallQualityEvent(ICallsQuality callback);

    /**
     * Method used to unsubscribe events regarding to the call action result
     *
     * @param callback callback
     */
    void unsubscribeCallStateResultEvent(ICallStateResult callback);

    /**
     * Method used to receive call composer delivery new data events
     */
    void subscribeCallComposerDeliveryEvent(ICallComposerDeliveryUpdateData callback);

    /**
     * Method used to receive call composer new data events
     */
    void subscribeCallComposerNewDataEvent(ICallComposerNewData callback);

    /**
     * Unsubscribe from receiving call composer delivery new data events
     */
    void unsubscribeCallComposerDeliveryEvent(ICallComposerDeliveryUpdateData callback);

    /**
     * Unsubscribe from receiving call composer new data events
     */
    void unsubscribeCallComposerNewDataEvent(ICallComposerNewData callback);

    /**
     * Subscribe to Call Composer upload component
     */
    void subscribeCallComposer();

    /**
     * Unsubscribe from Call Composer upload component
     */
    void unsubscribeCallComposer();

    /**
     * Method used to get the call composer manager used to handle the Call Composer data
     */
    CallsComposerManager getCallComposerManager();

    /**
     * Method used to check if there is any call ongoing or establishing
     * @return has one call active
     */
    boolean hasOneCallActive();

    /**
     * Method used to get the pending call
     * @return pending call
     */
    WmcCall getPendingCall();

    /**
     * Method used to check if is on a VoIP call
     * @return has VoIP call active
     */
    boolean isOnVoipCall();

    /**
     * Method used to get the current call
     * @return current call
     */
    WmcCall getCurrentCall();

    /**
     * Method to get if is on video call
     * @return currentcall is video call
     */
    boolean isOnVideoCall();

    /**
     * Get established outgoing list
     *
     * @return ConcurrentHashMap<URI, WmcCall>
     */
    ConcurrentHashMap<URI, WmcCall> getOngoingCalls();

    /**
     * Method called to make a IP call
     *
     * @param calleePrimaryUri calleePrimaryUri
     * @param type             Call type
     * @return success of the operation
     */
    boolean makeIpCall(URI calleePrimaryUri, CallDefinitions.CallType type);

    /**
     * Method called to make a voice call
     *
     * @param calleePrimaryUri calleePrimaryUri
     * @return success of the operation
     */
    boolean makeVoiceCall(URI calleePrimaryUri);

    /**
     * Method called to make a voice call hiding the number
     *
     * @param calleePrimaryUri calleePrimaryUri
     * @return success of the operation
     */
    boolean makeVoiceCall(URI calleePrimaryUri, boolean hideNumber);

    /**
     * Method called to make a video call
     *
     * @param calleePrimaryUri calleePrimaryUri
     * @return success of the operation
     */
    boolean makeVideoCall(URI calleePrimaryUri);

    /**
     * Method called to make a video call hiding the number
     *
     * @param calleePrimaryUri calleePrimaryUri
     * @return success of the operation
     */
    boolean makeVideoCall(URI calleePrimaryUri, boolean hideNumber);

    /**
     * Method called to answer a call as audio
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     */
    void answerCallAsAudio(URI callbackUriFromSender);

    /**
     * Method used to dial dtmf
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     * @param tone                  tone
     */
    void dialDTMF(URI callbackUriFromSender, String tone);

    /**
     * Check if is on foreground
     *
     * @return the foreground state
     */
    boolean isCallOnForeground();

    /**
     * Set the call foreground state
     *
     * @param isOnForeground foreground state
     */
    void setCallOnForeground(boolean isOnForeground);

    /**
     * Same action as terminate call should be dispatched to the terminate multi call in case it exists
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     */
    void terminateCallByURI(URI callbackUriFromSender);

    /**
     * Same action as answer call should be dispatched to the answer multi call in case it exists
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     */
    void answerCall(URI callbackUriFromSender);

    /**
     * Same action as swap call should be dispatched to the swap multi call in case it exists
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     */
    void swapCall(URI callbackUriFromSender);

    /**
     * Terminate the current call
     */
    void terminateCurrentCall();

    /**
     * Mute the incoming call's ringtone
     */
    void muteCurrentIncomingCallRingtone(CallAPI.CallActionCallback callback);

    /**
     * Set the local Camera Facing
     *
     * @param cameraFacing cameraFacing
     */
    void setCameraId(VideoCaptureAPI.CameraFacing cameraFacing);

    /**
     * Method used to reject an incoming call
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     */
    void rejectCall(URI callbackUriFromSender);

    /**
     * Method used to upgrade to video call
     */
    void upgradeToVideoCall();

    /**
     * Method used to downgrade to voice call
     */
    void downgradeToVoiceCall();

    /**
     * Method used to check if on multi call swap is in progress
     *
     * @return multi call swap in progress
     */
    boolean isMultiCallSwapInProgress();

    /**
     * Method used to set if a multi call is in progress
     *
     * @param multiCallInProgress multiCallInProgress
     */
    void setMultiCallInProgress(boolean multiCallInProgress);

    /**
     * Method used to get the keyguard manager
     *
     * @return keyguard manager
     */
    KeyguardManager getKeyguardManager();

    /**
     * Method used to get the keyguard locker
     *
     * @return keyguard locker
     */
    KeyguardManager.KeyguardLock getKeyguardLocker();

    /**
     * Method used to check if exists some pending operation on a multi call
     */
    void onMultiCallConnectedUpdate();

    /**
     * Method used to send an urgent call
     *
     * @param phoneNumber PhoneNumber
     */
    void sendUrgentCall(URI phoneNumber);

    /**
     * Method used to hold a call
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     */
    void holdCall(URI callbackUriFromSender, CallAPI.CallActionCallback callback);

    /**
     * Method used to unhold a call
     *
     * @param callbackUriFromSender the CallbackUri information sent by the Sender
     */
    void unholdCall(URI callbackUriFromSender, CallAPI.CallActionCallback callback);

    /**
     * Method used to check if is on modify call type process
     * @return is on modify call type process
     */
    boolean isModifyCallTypeInProgress();

    /**
     * Method used to check if is an incoming modify call type process
     * @return is an incoming modify call type process
     */
    boolean isModifyCallTypeIncoming();

    /**
     * Method called to show the modify call type upgrade dialog
     */
    void showModifyCallTypeUpgradeDialog();

    /**
     * Method called to toggle the mute state
     *
     * @param callback Callback for mute state update
     */
    void toggleMute(ICallUpdate callback);

    /**
     * Show the last frame available (Used to show the video view)
     */
    void showLastVideoFrame(URI senderUri);

    /**
     * Handle video hold: Show the last frame from the remote and local streams (Used to hide the video view)
     */
    void showLastVideoFramePlaceholder(URI senderUri);

    /**
     * Handle video unhold: Hide the last frame from the remote and local streams (Used to show the video view)
     */
    void hideLastVideoFramePlaceholder(URI senderUri);

    /**
     * Method used to check if can upgrade the Call WmcCall type
     *
     * @param call call
     * @return success of the operation. True if can upgrade, false otherwise
     */
    boolean canUpgradeToVideoCall(WmcCall call);

    /**
     * Method used to check if can downgrade the Call WmcCall type
     *
     * @param call call
     * @return success of the operation. True if can downgrade, false otherwise
     */
    boolean canDowngradeToVoiceCall(WmcCall call);

    /**
     * Setter for the previous missed call from background state flag
     *
     * @param isCallOnForeground Value for the previous missed call from background state flag
     */
    void setPreviousMissedCallFromBackgroundState(boolean isCallOnForeground);

    /**
     * Method used to check if the last missed call arrived while the app was in background state
     *
     * @return True if last missed call arrived while the app was in background state
     */
    boolean isPreviousMissedCallFromBackgroundState();

    /**
     * Method used to hide or show my video
     *
     * @param hide whether my video should be hidden
     */
    void hideMyVideo(boolean hide);

    /**
     * Setter for the speaker state of ongoing call before entering content sharing
     * @param userURI user URI
     */
    void setSpeakerStateBeforeContentShareForOngoingCall(URI userURI);

    /**
     * Getter for the speaker states of ongoing calls before content sharing
     * @return Map<URI, CallUtils.CallSpeakerState>
     */
    Map<URI, CallUtils.CallSpeakerState> getSpeakerStateBeforeContentShare();

}
