/*
 * Coordinates VoIP calls. It vets and places outgoing calls and takes incoming ones. It turns
 * CallAPI state, attaching and call-type-change events into updates of its call records,
 * notifications, dialogs and listener callbacks. Two pieces of state tie the handlers together:
 * mCurrentCall, the call the user is focused on, and mOngoingCalls, one WmcCall per peer URI. Most
 * handlers update the map first and then adopt or refresh mCurrentCall from it. Starting,
 * answering or swapping to a second call holds the focused call first, unless it is already on
 * local hold, and acts on the other call in the hold callback.
 */
package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.utils.CallUtils.GeneralUtils.showMessage;
import static com.calmetra.wmc.calls.utils.CallUtils.isVideoCallType;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.Call.Tech;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallAPI.CallActionCallback;
import com.dortatra.wcl.CallDefinitions.AnswerCallType;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.CallDefinitions.ModifyCallType;
import com.dortatra.wcl.CallDefinitions.ModifyCallTypeState;
import com.dortatra.wcl.CallDefinitions.ModifyCallTypeStateReason;
import com.dortatra.wcl.ConferenceCallAPI.ConferenceCallActionCallback;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session.SessionState;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.media.utils.ImageRotation;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI.CameraFacing;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.cb.ICallComposerDeliveryUpdateData;
import com.calmetra.wmc.calls.cb.ICallComposerNewData;
import com.calmetra.wmc.calls.cb.ICallLastFrameReady;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallStateResult;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.cb.ICallWaitingEvent;
import com.calmetra.wmc.calls.cb.ICallsManager;
import com.calmetra.wmc.calls.cb.ICallsQuality;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.tasks.CallSoundsLoaderTask;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.calls.utils.CallUtils.CallActions;
import com.calmetra.wmc.calls.utils.CallUtils.SoundUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.media.camera.CameraRecorderActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationCallManager;
import com.calmetra.wmc.notifications.StatusNotificationCallManager.CallNotificationState;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the CallAPI callback interfaces as well as ICallsManager, so the same instance issues
 * requests and receives their asynchronous results. Per-request results come back on the
 * CallActionCallback passed with each request, while lifecycle changes arrive through
 * onCallStateEvent, onIncomingCall, onAttachingCall and onModifyCallTypeStateEvent.
 */
public class CallsManagerImpl implements CallAPI.AttachingCallCallback, CallAPI.CallStateEventCallback,
        CallAPI.IncomingCallCallback, CallAPI.MakeCallCallback, CallAPI.ModifyCallTypeStateEventCallback, ICallsManager {

    private static final String TAG = "CallsManager";

    /**
     * Dialog ids and tags
     */
    private static final String CANCEL_UPGRADE_DIALOG_TAG = "Cancel video upgrade request";
    /**
     * These strings serve as DialogManager dialog ids. The two upgrade dialogs also carry the
     * peer's username as tag, which onCallTerminated and dismissUpgradeDowngradeCallIncomingDialog
     * match so that only the prompt of the affected call is closed.
     */
    private static final String INCOMING_UPGRADE_DIALOG_TAG = "Incoming video upgrade request";
    private static final String CHANGED_CALL_NOTIFICATION_DIALOG_TAG = "Changed Call Notification";
    private static final String DIALOG_CALL_WEAK_DATA_CONNECTION = "dialog_fragment_call_weak_data_connection";
    private static final String DIALOG_CALL_VOIP_UNAVAILABLE = "dialog_fragment_call_voip_unavailable";
    private static final String DIALOG_MAXIMUM_CALLS_REACHED = "dialog_fragment_maximum_calls_reached";
    private static final String DIALOG_CALL_NOT_ANSWERING = "Call not answering";
    private static final String DIALOG_CAMERA_UNAVAILABLE = "Camera unavailable";
    /**
     * Tag of a dialog that dismissDialogs clears whenever a call enters a calling, ringing or
     * connecting state.
     */
    private static final String FLASH_SMS_TAG = "FLASH_SMS_TAG";

    /**
     * Calls Composer Manager
     */
    private CallsComposerManager mCallsComposerManager;

    /**
     * Current call
     */
    private WmcCall mCurrentCall;

    /**
     * Container with all ongoing calls
     */
    private ConcurrentHashMap<URI, WmcCall> mOngoingCalls;

    /**
     * Properties used to store if active call is on foreground
     */
    private boolean mCallOnForeground;
    /**
     * Raised by holdCall and unholdCall and lowered by the hold/unhold callbacks and by
     * onMultiCallEventSuccess/Failed. It is written under mMultiCallSwapLockObject and read
     * without it.
     */
    private boolean mMultiCallSwapInProgress;
    /**
     * The in-progress flag is raised by onUpdateCall(true, …) when a change starts and lowered by
     * the success, failure and terminal paths. The incoming flag records whether the remote side
     * started the change and is written only by onUpdateCall.
     */
    private boolean mModifyCallTypeInProgress, mModifyCallTypeInProgressIncoming;

    /**
     * Flag that indicates if the previous missed call happened while in background
     */
    private boolean mIsPreviousMissedCallFromBackgroundState;

    /**
     * Keep the speaker state of each call before content share
     */
    private Map<URI, CallUtils.CallSpeakerState> mSpeakerStateBeforeContentShare;

    /**
     * Map used to store the DTMF Tones
     */
    private HashMap<String, Integer> mDTMFTones;

    /**
     * Listeners notified about call updates (upgrade, downgrade, mute)
     */
    private List<ICallUpdate> mCallUpdateCallbacks;

    /**
     * Listeners notified about call state changes
     */
    private List<ICallStateChanged> mCallChangedCallbacks;

    /**
     * Listeners notified about the make call result
     */
    private List<ICallStateResult> mCallResultCallbacks;

    /**
     * Listeners notified about ongoing calls being established or terminated
     */
    private List<ICallStateOngoing> mCallOngoingCallbacks;

    /**
     * Listeners notified when the call audio state changes
     */
    private List<ICallStateAudioChanged> mCallAudioChangedCallbacks;

    /**
     * Listeners notified about multi call events (swap, call waiting)
     */
    private List<ICallWaitingEvent> mCallWaitingCallbacks;

    /**
     * Keyguard manager instance
     */
    private KeyguardManager mKeyguardManager;
    /**
     * Created once in the constructor and handed out through getKeyguardLocker; this class never
     * enables or disables it itself.
     */
    private KeyguardManager.KeyguardLock mKeyguardlock;

    /**
     * Lock objects
     */
    private final Object mLockOngoingCalls, mLockCallNotification, mLockCallOnForeground;
    /**
     * Writes of mMultiCallSwapInProgress are serialised on this object.
     */
    private final Object mMultiCallSwapLockObject;
    /**
     * Serialises writes of the two modify-call-type flags so they change together.
     */
    private final Object mModifyCallTypeLockObject;

    /**
     * Pool of sounds used for playing keyboard dialer sounds (DTMF)
     * This pool only supports playing one sound at a time
     */
    private SoundPool mNotificationsSoundPool;

    protected CallsManagerImpl() {
        mCallsComposerManager = new CallsComposerManager();

        mOngoingCalls = new ConcurrentHashMap<>();
        mDTMFTones = new HashMap<>();
        mSpeakerStateBeforeContentShare = new HashMap<>();
        mCallUpdateCallbacks = new CopyOnWriteArrayList<>();
        mCallResultCallbacks = new CopyOnWriteArrayList<>();
        mCallOngoingCallbacks = new CopyOnWriteArrayList<>();
        mCallChangedCallbacks = new CopyOnWriteArrayList<>();
        mCallWaitingCallbacks = new CopyOnWriteArrayList<>();
        mCallAudioChangedCallbacks = new CopyOnWriteArrayList<>();

        mLockOngoingCalls = new Object();
        mLockCallNotification = new Object();
        mLockCallOnForeground = new Object();

        mMultiCallSwapLockObject = new Object();
        mModifyCallTypeLockObject = new Object();

        // The keyguard service is fetched from COMLib's context, so COMLib must already hold a
        // context when the manager is built.
        mKeyguardManager = (KeyguardManager) COMLib.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardlock = mKeyguardManager.newKeyguardLock("keyguard");
        mNotificationsSoundPool = makeSoundPool();

        // The loader receives the pool and mDTMFTones; dialDTMF plays a local key sound only for
        // keys the map already holds, and any other key is just logged.
        new CallSoundsLoaderTask(mNotificationsSoundPool).execute(mDTMFTones);

        // Subscribing runs last, after every collection and lock is set, so a CallAPI callback
        // delivered right away finds the fields initialised.
        subscribe();
    }

    /**
     * Builds an instance of {@link SoundPool}. This method uses {@link AudioAttributes} if the SDK version is equal or
     * higher than Android 5.0 and the constructor is deprecated if the SDK versions is below 5.0
     */
    @SuppressLint("InlinedApi")
    private SoundPool makeSoundPool() {
        // Both branches cap the pool at a single stream, so each new key tone takes the only
        // stream. From Lollipop on, the sounds are tagged as sonification audio; older devices use
        // the DTMF stream with the legacy constructor and source quality 0.
        SoundPool soundPool;

        if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.LOLLIPOP)) {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(1).build();
        } else {
            final int maxStreams = 1;
            final int streamType = AudioManager.STREAM_DTMF;
            soundPool = new SoundPool(maxStreams, streamType, 0);
        }

        return soundPool;
    }

    @Override
    public boolean makeIpCall(URI uri, CallType type) {
        // The two-argument form never counts as an intercept call, so the low-battery check in
        // canMakeCall applies.
        return makeIpCall(uri, type, false);
    }

    public boolean makeIpCall(URI uri, CallType type, boolean isIntercept) {
        // A false result may still have opened a dialog (low battery, blocked service, no camera)
        // whose button places the call later through makeCall. Listeners have by then already
        // received onMakeCallResult(false).
        boolean canMakeCall = canMakeCall(uri, type, isIntercept);
        if (canMakeCall) {
            createCall(uri, type);
        } else {
            onMakeCallResult(false);
        }
        return canMakeCall;
    }

    /**
     * The voice and video helpers only pick the call type through CallActions and pass it on;
     * every check and the actual placing happen in makeIpCall.
     */
    @Override
    public boolean makeVoiceCall(URI uri) {
        CallType type = CallActions.getVoiceType();
        return makeIpCall(uri, type);
    }

    @Override
    public boolean makeVideoCall(URI uri) {
        CallType type = CallActions.getVideoType();
        return makeIpCall(uri, type);
    }

    @Override
    public boolean makeVoiceCall(URI uri, boolean isIntercept) {
        CallType type = CallActions.getVoiceType();
        return makeIpCall(uri, type, isIntercept);
    }

    @Override
    public boolean makeVideoCall(URI uri, boolean isIntercept) {
        CallType type = CallActions.getVideoType();
        return makeIpCall(uri, type, isIntercept);
    }

    @Override
    public void sendUrgentCall(URI uri) {
        // A null URI is ignored without any callback. Capabilities missing from
        // CapabilitiesManager are only logged, and no urgent call request is sent.
        if (uri != null) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(uri, false, null);
            if (capabilities == null) {
                ReportManagerAPI.error(TAG, "Capabilities not found for uri " + uri);
            } else {
                mCallsComposerManager.requestUrgentCall(uri, capabilities);
            }
        }
    }

    /*************************************************************************************************/

    /*************************************************************************************************/
    /* Incoming Call Handler                                                                         */
    /*************************************************************************************************/
    @Override
    public void answerCall(URI currentCallUri) {
        // A missing current call or URI counts as a failure: a toast plus onCallFailed to
        // ICallStateChanged listeners, with no CallAPI request sent.
        if (mCurrentCall == null || currentCallUri == null) {
            ReportManagerAPI.warn(TAG, "Answer current call | mCurrentCall=" + mCurrentCall + " | uri="
                    + currentCallUri);
            showMessage(R.string.call_unable_answer, Toast.LENGTH_SHORT);
            onCallFailed();
            return;
        }
        // With a single entry the incoming call is the only one and is answered directly.
        // Otherwise mCurrentCall still points at the earlier call, since onIncomingCall keeps a
        // non-null current call. So its peer is passed as the call to hold (first parameter) and
        // the given URI as the call to answer.
        if (mOngoingCalls.size() == 1) {
            answerCallURI(currentCallUri);
        } else {
            URI newCallUri = mCurrentCall.getPeer();
            handleIncomingMultiCallSupport(newCallUri, currentCallUri, false);
        }
    }

    @Override
    public boolean isOnVideoCall() {
        // Scans every entry under the ongoing-calls lock and stops at the first video call; an
        // empty map gives false.
        synchronized (mLockOngoingCalls) {
            for (URI uri : mOngoingCalls.keySet()) {
                if (mOngoingCalls.get(uri).isVideoCall()) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void answerCallAsAudio(URI currentCallUri) {
        // Same flow as answerCall, except that the final answer requests ANSWER_CALLTYPE_VOICE, so
        // a video offer is picked up as audio.
        if (mCurrentCall == null || currentCallUri == null) {
            ReportManagerAPI.warn(TAG, "Answer current call as audio | mCurrentCall=" + mCurrentCall + " | uri="
                    + currentCallUri);
            showMessage(R.string.call_unable_answer, Toast.LENGTH_SHORT);
            onCallFailed();
            return;
        }
        if (mOngoingCalls.size() == 1) {
            answerCallAsAudioURI(currentCallUri);
        } else {
            URI newCallUri = mCurrentCall.getPeer();
            handleIncomingMultiCallSupport(newCallUri, currentCallUri, true);
        }
    }

    @Override
    public void terminateCurrentCall() {
        // The target is mCurrentCall's peer, which may be a call still being dialled.
        // terminateCall treats a placeholder with id -1 differently from a call CallAPI already
        // reported.
        if (mCurrentCall != null) {
            ReportManagerAPI.info(TAG, "terminateCurrentCall. Terminate current call | " + "mCurrentCall="
                    + mCurrentCall.getPeer());
            terminateCall(mCurrentCall.getPeer());
        } else {
            ReportManagerAPI.warn(TAG, "failed terminateCurrentCall. Terminate current call");
            onCallFailed();
        }
    }

    @Override
    public void terminateCallByURI(URI uri) {
        // Only peers present in mOngoingCalls are accepted. An unknown or null URI is reported as
        // a failure without contacting CallAPI.
        if (uri != null && mOngoingCalls.containsKey(uri)) {
            terminateCall(uri);
        } else {
            ReportManagerAPI.warn(TAG, "Unable to terminate call. " + "Invalid uri " + uri);
            onCallFailed();
        }
    }

    @Override
    public void rejectCall(URI uri) {
        ReportManagerAPI.warn(TAG, "rejectCall. Terminate current call | uri=" + uri);
        // A non-null URI is sent to CallAPI even if it is not in mOngoingCalls. Only a failed
        // reject shows a toast, and the stored entry is removed only through onCallTerminated.
        if (uri != null) {
            rejectCallURI(uri);
        } else {
            showMessage(R.string.call_unable_reject, Toast.LENGTH_SHORT);
            onCallFailed();
        }
    }

    @Override
    public void hideMyVideo(boolean state) {
        ReportManagerAPI.debug(TAG, "hideMyVideo | state=" + state);
        // Expects a current call. The flag is stored on mCurrentCall and the same object is
        // written back under its peer key, which replace does only when the key is already
        // present.
        mCurrentCall.setVideoHiddenState(state);
        mOngoingCalls.replace(mCurrentCall.getPeer(), mCurrentCall);
    }

    /*************************************************************************************************/

    /*************************************************************************************************/
    /* Callbacks subscribers and removers                                                            */
    /*************************************************************************************************/
    @Override
    public void subscribeCallStateResultEvent(ICallStateResult cb) {
        ReportManagerAPI.debug(TAG, "subscribeCallStateResultEvent | cb=" + cb);

        // Every subscribe method follows this pattern: null and already-registered listeners are
        // dropped, so a listener added twice is still notified once per event. The lists are
        // copy-on-write, so the notify loops iterate over a snapshot, and a listener may
        // unsubscribe from inside its own callback.
        if (cb == null || mCallResultCallbacks.contains(cb)) {
            return;
        }
        mCallResultCallbacks.add(cb);
    }

    @Override
    public void subscribeCallStateOngoingEvent(ICallStateOngoing cb) {
        ReportManagerAPI.debug(TAG, "subscribeCallStateOngoingEvent | cb=" + cb);

        if (cb == null || mCallOngoingCallbacks.contains(cb)) {
            return;
        }
        mCallOngoingCallbacks.add(cb);
    }

    @Override
    public void subscribeCallStateChangedEvent(ICallStateChanged cb) {
        ReportManagerAPI.debug(TAG, "subscribeCallStateChangedEvent | cb=" + cb);

        if (cb == null || mCallChangedCallbacks.contains(cb)) {
            return;
        }
        mCallChangedCallbacks.add(cb);
    }

    @Override
    public void subscribeCallStateAudioChangedEvent(ICallStateAudioChanged cb) {
        ReportManagerAPI.debug(TAG, "subscribeCallStateAudioChangedEvent | cb=" + cb);

        if (cb == null || mCallAudioChangedCallbacks.contains(cb)) {
            return;
        }
        mCallAudioChangedCallbacks.add(cb);
    }

    @Override
    public void subscribeCallUpdateEvent(ICallUpdate cb) {
        ReportManagerAPI.debug(TAG, "subscribeCallUpdateEvent | cb=" + cb);

        if (cb == null || mCallUpdateCallbacks.contains(cb)) {
            return;
        }
        mCallUpdateCallbacks.add(cb);
    }

    @Override
    public void subscribeCallWaitingEvent(ICallWaitingEvent cb) {
        ReportManagerAPI.debug(TAG, "subscribeCallWaitingEvent | cb=" + cb);

        if (cb == null || mCallWaitingCallbacks.contains(cb)) {
            return;
        }
        mCallWaitingCallbacks.add(cb);
    }

    /**
     * Composer and call-quality subscriptions are forwarded unchanged to CallsComposerManager and
     * the CallsQualityManager singleton, which keep their own listener lists.
     */
    @Override
    public void subscribeCallComposer() {
        mCallsComposerManager.subscribe();
    }

    @Override
    public void subscribeCallComposerNewDataEvent(ICallComposerNewData cb) {
        mCallsComposerManager.subscribeNewDataEvents(cb);
    }

    @Override
    public void subscribeCallComposerDeliveryEvent(ICallComposerDeliveryUpdateData cb) {
        mCallsComposerManager.subscribeDeliveryEvents(cb);
    }

    @Override
    public void subscribeCallQualityEvent(ICallsQuality cb) {
        CallsQualityManager.getInstance().subscribeCallQualityEvent(cb);
    }

    @Override
    public void unsubscribeCallStateResultEvent(ICallStateResult cb) {
        ReportManagerAPI.debug(TAG, "unsubscribeCallStateResultEvent | cb=" + cb);

        // Unsubscribing a null or unregistered listener is a no-op. Every unsubscribe method below
        // follows the same pattern.
        if (cb == null || !mCallResultCallbacks.contains(cb)) {
            return;
        }
        mCallResultCallbacks.remove(cb);
    }

    @Override
    public void unsubscribeCallStateOngoingEvent(ICallStateOngoing cb) {
        ReportManagerAPI.debug(TAG, "unsubscribeCallStateOngoingEvent | cb=" + cb);

        if (cb == null || !mCallOngoingCallbacks.contains(cb)) {
            return;
        }
        mCallOngoingCallbacks.remove(cb);
    }

    @Override
    public void unsubscribeCallStateChangedEvent(ICallStateChanged cb) {
        ReportManagerAPI.debug(TAG, "unsubscribeCallStateChangedEvent | cb=" + cb);

        if (cb == null || !mCallChangedCallbacks.contains(cb)) {
            return;
        }
        mCallChangedCallbacks.remove(cb);
    }

    @Override
    public void unsubscribeCallStateAudioChangedEvent(ICallStateAudioChanged cb) {
        ReportManagerAPI.debug(TAG, "unsubscribeCallStateAudioChangedEvent | cb=" + cb);

        if (cb == null || !mCallAudioChangedCallbacks.contains(cb)) {
            return;
        }
        mCallAudioChangedCallbacks.remove(cb);
    }

    @Override
    public void unsubscribeCallUpdateEvent(ICallUpdate cb) {
        ReportManagerAPI.debug(TAG, "unsubscribeCallUpdateEvent | cb=" + cb);

        if (cb == null || !mCallUpdateCallbacks.contains(cb)) {
            return;
        }
        mCallUpdateCallbacks.remove(cb);
    }

    @Override
    public void unsubscribeCallWaitingEvent(ICallWaitingEvent cb) {
        ReportManagerAPI.debug(TAG, "unsubscribeCallWaitingEvent | cb=" + cb);

        if (cb == null || !mCallWaitingCallbacks.contains(cb)) {
            return;
        }
        mCallWaitingCallbacks.remove(cb);
    }

    @Override
    public void unsubscribeCallQualityEvent(ICallsQuality cb) {
        CallsQualityManager.getInstance().unsubscribeCallQualityEvent(cb);
    }

    @Override
    public void unsubscribeCallComposer() {
        mCallsComposerManager.unsubscribe();
    }

    @Override
    public void unsubscribeCallComposerNewDataEvent(ICallComposerNewData cb) {
        mCallsComposerManager.unsubscribeNewDataEvents(cb);
    }

    @Override
    public void unsubscribeCallComposerDeliveryEvent(ICallComposerDeliveryUpdateData cb) {
        mCallsComposerManager.unsubscribeDeliveryEvents(cb);
    }
    /*************************************************************************************************/

    @Override
    public CallsComposerManager getCallComposerManager() {
        // The composer manager is created in the constructor and the field is never reassigned, so
        // callers always get the same instance.
        return mCallsComposerManager;
    }

    /*************************************************************************************************/
    /*                                        Calls Handler                                          */
    /*************************************************************************************************/

    @Override
    public WmcCall getCurrentCall() {
        // May be null between calls. Callers receive the live object, usually the same WmcCall
        // stored in mOngoingCalls under its peer, so changes they make show up there too.
        return mCurrentCall;
    }

    @Override
    public ConcurrentHashMap<URI, WmcCall> getOngoingCalls() {
        // Returns the map itself, not a copy, so callers that add or remove entries change what
        // this manager treats as ongoing.
        return mOngoingCalls;
    }

    @Override
    public WmcCall getPendingCall() {
        // Returns the first entry found in calling, ringing or connecting state. ConcurrentHashMap
        // has no defined iteration order, so with two pending calls the one returned is not fixed;
        // null values are skipped.
        synchronized (mLockOngoingCalls) {
            for (URI uri : mOngoingCalls.keySet()) {
                final WmcCall wmcCall = mOngoingCalls.get(uri);
                if (wmcCall == null) {
                    continue;
                }
                switch (wmcCall.getState()) {
                    case STATE_CALLING:
                    case STATE_RINGING:
                    case STATE_CONNECTING:
                        return wmcCall;
                    // Other states are not pending
                }
            }
            return null;
        }
    }

    @Override
    public KeyguardManager.KeyguardLock getKeyguardLocker() {
        return mKeyguardlock;
    }

    @Override
    public KeyguardManager getKeyguardManager() {
        return mKeyguardManager;
    }

    @Override
    public boolean isOnVoipCall() {
        // Delegates to isOnCall, which inspects only the first VoIP entry it meets.
        return isOnCall(Tech.TECH_VOIP);
    }

    @Override
    public boolean isCallOnForeground() {
        return mCallOnForeground;
    }

    @Override
    public boolean isMultiCallSwapInProgress() {
        return mMultiCallSwapInProgress;
    }

    @Override
    public boolean isModifyCallTypeInProgress() {
        return mModifyCallTypeInProgress;
    }

    @Override
    public boolean isModifyCallTypeIncoming() {
        return mModifyCallTypeInProgressIncoming;
    }

    @Override
    public boolean hasOneCallActive() {
        // True for any stored entry, including calls still dialling or ringing, not only connected
        // ones.
        return mOngoingCalls.size() > 0;
    }
    /*************************************************************************************************/

    /*************************************************************************************************/
    /*                                      Modify call type                                         */
    /*************************************************************************************************/

    @Override
    public void downgradeToVoiceCall() {
        // Without a current call, listeners get onUpdateCallFailed at once. Otherwise they are
        // told an outgoing change has started before the request goes out, and the outcome arrives
        // later through onModifyCallTypeStateEvent.
        if (mCurrentCall == null) {
            onUpdateCallFailed();
        } else {
            onUpdateCall(true, false);
            modifyCallType(mCurrentCall.getPeer(), ModifyCallType.MODIFY_CALLTYPE_VOICE);
        }
    }

    @Override
    public void upgradeToVideoCall() {
        // The camera is checked before anything is sent. With no camera, only the no-camera dialog
        // appears and the in-progress flag is not raised; the dialog's Cancel button reports the
        // failure.
        if (mCurrentCall == null) {
            onUpdateCallFailed();
        } else if (!CallUtils.DeviceCamera.hasAtLeastOneCameraAvailable()) {
            showNoCameraAvailableForUpgradeDialog();
        } else {
            onUpdateCall(true, false);
            modifyCallType(mCurrentCall.getPeer(), ModifyCallType.MODIFY_CALLTYPE_VIDEO);
        }
    }

    @Override
    public boolean canDowngradeToVoiceCall(WmcCall wmcCall) {
        // Downgrade is offered only for CALLTYPE_VIDEO and CALLTYPE_VIDEO_BREAKOUT. The _ONLY
        // video types return false even when the own capability allows downgrades.
        if (wmcCall == null || !SelfCapabilities.isDowngradeToVoiceAvailable()) {
            return false;
        } else {
            CallType callType = wmcCall.getCallType();
            return callType == CallType.CALLTYPE_VIDEO || callType == CallType.CALLTYPE_VIDEO_BREAKOUT;
        }
    }

    @Override
    public boolean canUpgradeToVideoCall(WmcCall wmcCall) {
        // Upgrade is offered only for CALLTYPE_VOICE and CALLTYPE_VOICE_BREAKOUT. For example, a
        // CALLTYPE_VOICE_ONLY call returns false even with the upgrade capability present.
        if (wmcCall == null || !SelfCapabilities.isUpgradeToVideoAvailable()) {
            return false;
        } else {
            CallType callType = wmcCall.getCallType();
            return callType == CallType.CALLTYPE_VOICE || callType == CallType.CALLTYPE_VOICE_BREAKOUT;
        }
    }

    @Override
    public void showModifyCallTypeUpgradeDialog() {
        // Re-shows the incoming upgrade prompt for the current call, as a dialog or a notification
        // depending on showUpgradeDowngradeCallIncoming. The accept and reject actions are bound
        // to the call's peer at this moment.
        if (mCurrentCall == null) {
            ReportManagerAPI.warn(TAG, "Call was disconnected. Will not show modify call type upgrade dialog");
        } else {
            Call call = mCurrentCall.getCall();
            showUpgradeDowngradeCallIncoming(call, R.string.calls_video_upgrade,
                    R.string.calls_video_upgrade_incoming, call.getPeer(),
                    getModifyCallTypeAcceptAction(call.getPeer()), getModifyCallTypeRejectAction(call.getPeer()));
        }
    }
    /*************************************************************************************************/

    @Override
    public void swapCall(URI newCallUri) {
        // First requests the current call's last video frame and tells ICallWaitingEvent listeners
        // a multi-call event started. Then it holds the current call and resumes newCallUri
        // through the private swapCall.
        if (mCurrentCall == null || newCallUri == null) {
            ReportManagerAPI.warn(TAG, "Unable to swap call | mCurrentCall=" + mCurrentCall + " | uri=" + newCallUri);
        } else {
            showLastVideoFrame(mCurrentCall.getPeer());
            onMultiCallEvent(mCurrentCall.getCall());
            URI currentCallUri = mCurrentCall.getPeer();
            swapCall(currentCallUri, newCallUri);
        }
    }

    @Override
    public void onMultiCallConnectedUpdate() {
        // Completes a swap from outside: reports success with the current call, which also clears
        // the multi-call flag.
        if (mCurrentCall == null) {
            ReportManagerAPI.debug(TAG, "onMultiCallConnectedUpdate | No call active at the moment");
        } else {
            onMultiCallEventSuccess(mCurrentCall.getCall());
        }
    }

    @Override
    public void holdCall(URI uri, CallActionCallback callback) {
        // The multi-call flag is raised before the request and stays set until the caller's
        // callback or a multi-call success/failure clears it. The URI must be non-null, since its
        // username is logged first.
        ReportManagerAPI.debug(TAG, "holdCall | uri=" + uri.getUsername());

        setMultiCallInProgress(true);

        CallAPI.holdCall(callback, uri);
    }

    @Override
    public void unholdCall(URI uri, CallActionCallback callback) {
        ReportManagerAPI.debug(TAG, "unholdCall | uri=" + uri.getUsername());

        setMultiCallInProgress(true);

        CallAPI.unholdCall(callback, uri);
    }

    @Override
    public void showLastVideoFrame(final URI callUri) {
        // The CallAPI result is only logged; nothing waits for the frame to be captured.
        if (callUri == null) {
            ReportManagerAPI.warn(TAG, "showLastVideoFrame | callUri is null");
            return;
        }

        ReportManagerAPI.debug(TAG, "showLastVideoFrame | callUri=" + callUri);
        CallAPI.showLastVideoFrames(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "showLastVideoFrame | onCallAction | success=" + success);
            }
        }, callUri);
    }

    @Override
    public void showLastVideoFramePlaceholder(final URI callUri) {
        if (callUri == null) {
            ReportManagerAPI.warn(TAG, "showLastVideoFramePlaceholder | callUri is null");
            return;
        }

        // Each call starts its own thread, so a show and a following hide for the same URI run
        // concurrently with no guaranteed order between them.
        new Thread(new Runnable() {

            @Override
            public void run() {
                setLastVideoFramePlaceholderShown(callUri);
            }
        }).start();

    }

    @Override
    public void hideLastVideoFramePlaceholder(final URI callUri) {
        if (callUri == null) {
            ReportManagerAPI.warn(TAG, "hideLastVideoFramePlaceholder | callUri is null");
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                setLastVideoFramePlaceholderHide(callUri);
            }
        }).start();

    }

    @Override
    public void toggleMute(final ICallUpdate cb) {
        // Uses mCurrentCall's peer, so a current call must exist. The callback runs on success and
        // on failure, and cb.onMuteToggled is called in both cases; the result itself is only
        // logged.
        CallUtils.SoundUtils.toggleMuteCall(mCurrentCall.getPeer(), new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.warn(TAG, success ? "Toggled mute button for number " + uri.getUsername() :
                        "Unable to toggle mute button for number " + uri.getUsername());

                if (cb != null) {
                    cb.onMuteToggled();
                }
            }
        });
    }

    @Override
    public void setCameraId(CameraFacing cameraId) {
        // The camera id is stored on the WmcCall; onUpgradeToVideoCall later resets it to the
        // front camera.
        if (mCurrentCall == null) {
            ReportManagerAPI.warn(TAG, "No call available at the moment");
        } else {
            mCurrentCall.setCameraId(cameraId);
        }
    }

    @Override
    public void dialDTMF(URI uri, String key) {
        ReportManagerAPI.debug(TAG, "dialDTMF. uri=" + uri + "; key=" + key);

        // An empty key does nothing. With a URI, the tone is sent into that call through CallAPI
        // and only logged. Without a URI, it is played locally as a dialler key sound, and only if
        // mDTMFTones holds a sound id for the key.
        if (TextUtils.isEmpty(key)) {
            return;
        }

        if (uri != null) {
            CallAPI.dialDTMF(new CallActionCallback() {
                @Override
                public void onCallAction(URI uri, boolean success) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "Dial DTMF request " + uri + ": " + success);
                }

            }, uri, key);

        } else if (!mDTMFTones.containsKey(key)) {
            ReportManagerAPI.warn(TAG, "Unable to find sound for key: " + key);
        } else {
            // A volume of 0 (dialling tones off, or silent or vibrate mode) skips playback.
            // Otherwise both channels use the ring-stream ratio, with priority 0, no loop and rate
            // 1f; for example, ring volume 4 of 7 plays at about 0.57.
            float currentSoundlevel = getDialerKeySoundVolume();
            if (currentSoundlevel > 0) {
                mNotificationsSoundPool.play(mDTMFTones.get(key), currentSoundlevel, currentSoundlevel, 0, 0, 1f);
            }
        }
    }

    @Override
    public void setMultiCallInProgress(boolean value) {
        synchronized (mMultiCallSwapLockObject) {
            mMultiCallSwapInProgress = value;
        }
    }

    @Override
    public void setCallOnForeground(boolean value) {
        synchronized (mLockCallOnForeground) {
            mCallOnForeground = value;
        }
    }

    @Override
    public synchronized void muteCurrentIncomingCallRingtone(CallActionCallback callActionCallback) {
        ReportManagerAPI.debug(TAG, "start mute current incoming call ringtone");
        WmcCall wmcCall = getPendingCall();
        if (wmcCall != null) {
            CallAPI.muteRingtone(callActionCallback, wmcCall.getPeer());
        }
    }

    @Override
    public synchronized boolean isPreviousMissedCallFromBackgroundState() {
        ReportManagerAPI.debug(TAG, "get previous missed call from background state: "
                + mIsPreviousMissedCallFromBackgroundState);
        return mIsPreviousMissedCallFromBackgroundState;
    }

    @Override
    public synchronized void
            setPreviousMissedCallFromBackgroundState(boolean isPreviousMissedCallFromBackgroundState) {
        ReportManagerAPI.debug(TAG, "set previous missed call from background state: "
                + isPreviousMissedCallFromBackgroundState);
        this.mIsPreviousMissedCallFromBackgroundState = isPreviousMissedCallFromBackgroundState;
    }

    @Override
    public Map<URI, CallUtils.CallSpeakerState> getSpeakerStateBeforeContentShare() {
        return mSpeakerStateBeforeContentShare;
    }

    @Override
    public void setSpeakerStateBeforeContentShareForOngoingCall(URI uri) {
        // Only the first snapshot per URI is kept; later calls for the same URI leave it untouched
        // until the entry is removed from the map getSpeakerStateBeforeContentShare returns. A
        // missing call or a speaker that is OFF is recorded as NONE.
        if (!mSpeakerStateBeforeContentShare.containsKey(uri)) {
            WmcCall call = getOngoingCalls().get(uri);
            if (call == null || call.getCallSpeakerState() == CallUtils.CallSpeakerState.OFF) {
                // just add NONE since speaker was disabled
                mSpeakerStateBeforeContentShare.put(uri, CallUtils.CallSpeakerState.NONE);
            } else {
                // add the previous state
                mSpeakerStateBeforeContentShare.put(uri, call.getCallSpeakerState());
            }
        }
    }

    /**
     * Returns 0 when the system dialling-tone setting is off or the ringer is silent or vibrate; a
     * missing setting counts as on, since the default is 1. Otherwise it returns the ring stream's
     * current/max ratio in 0..1.
     */
    private float getDialerKeySoundVolume() {
        boolean isDtmfSettingEnabled = Settings.System.getInt(COMLib.getContext().getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        if (!isDtmfSettingEnabled) {
            ReportManagerAPI.debug(TAG, "DTMF setting is disabled");
            return 0;
        }

        // Ensure that phone is not in silent mode (mode 0, mute; mode 1, vibrate)
        AudioManager audio = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audio.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            ReportManagerAPI.debug(TAG, "Device is in silent mode. ringerMode=" + ringerMode);
            return 0;
        }

        // Compute ringer volume
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        // Multiplying by 1.0f forces float division; integer division would give 0 for any volume
        // below the maximum, for example 4/7.
        float value = currentVolume / (1.0f * maxVolume);
        ReportManagerAPI.debug(TAG, "Current Volume: " + value);

        return value;
    }
    /*************************************************************************************************/

    /*************************************************************************************************/
    /*                                 CallsManagerImpl Private methods                              */
    /*************************************************************************************************/
    private void subscribe() {
        // Check if voip call is available for usage
        if (!SelfCapabilities.isVOIPAvailable()) {
            // Without VoIP no CallAPI callback is registered. The manager then never receives
            // incoming calls, state events or attaching calls, while outgoing attempts still pass
            // through canMakeCall.
            ReportManagerAPI.warn(TAG, "Voip Call not available on configuration file ");
            return;
        }

        // Subscribe service states
        CallAPI.subscribeIncomingCall(this);
        // This instance is registered as the listener, and this class never unregisters it.
        CallAPI.subscribeCallStateEvent(this);
        CallAPI.subscribeAttachingCall(this);

        // Subscribe modify call type state event callback
        if (SelfCapabilities.isUpgradeToVideoAvailable() || SelfCapabilities.isDowngradeToVoiceAvailable()) {
            // The call-type change callback is registered only when upgrade or downgrade is
            // allowed; otherwise onModifyCallTypeStateEvent never runs.
            CallAPI.subscribeModifyCallTypeStateEvent(this);
        }
    }

    private void createCall(URI uri, CallType type) {
        URI remote = URIUtils.convertURI(uri);

        // Create new ongoing call
        Call call = new Call();
        // Id -1 marks a call CallAPI has not reported yet; terminateCall and shouldTerminateCall
        // treat such an entry as a local placeholder.
        call.setId(-1);
        call.setPeer(remote);
        call.setIncoming(false);
        call.setState(Call.State.STATE_CALLING);
        call.setTech(Call.Tech.TECH_VOIP);

        // Initialize current call
        WmcCall existingCall = null;
        // The previous current call is copied before mCurrentCall is replaced, so the multi-call
        // path below still knows which peer to hold.
        if (mCurrentCall != null) {
            existingCall = new WmcCall(mCurrentCall.getCall());
        }
        mCurrentCall = new WmcCall(call, type);

        // Add new call to the call array
        synchronized (mLockOngoingCalls) {
            // The entry must exist before launchCallNotification, because createCallNotification
            // does nothing for a peer that is not in the map.
            mOngoingCalls.put(call.getPeer(), mCurrentCall);
        }

        // The in-call view is opened, after requesting audio focus, before the call is actually
        // placed or any hold is sent.
        launchIngoingCallView(remote, call.getTech());

        // Create call notification
        launchCallNotification(call);

        // Make call
        if (ConferenceManager.getInstance().hasOneConferenceActive() && !isCallOnForeground()) {
            // Order of choice: an active conference with no call in the foreground is held first;
            // otherwise a previous call is held; only with neither is the call placed straight
            // away.
            handleOutgoingMultiConferenceSupport(remote, type);
        } else if (existingCall != null) { // There is an existing call so handle multi call
            handleOutgoingMultiCallSupport(existingCall.getPeer(), remote, type);
        } else {
            makeCall(remote, type);
        }
    }

    private boolean canMakeCall(URI uri, CallType type, boolean isIntercept) {
        // Check if is emergency or USSD call
        if (PhoneNumberUtils.isEmergencyNumber(uri.getUsername())
                || com.dortatra.wcl.PhoneNumberUtils.isUSSD(uri.getUsername(false))) {
            // Emergency numbers and USSD codes never go over VoIP. They are handed to the native
            // dialler when CALL_PHONE is granted and dropped otherwise, and the method returns
            // false either way.
            if (PermissionUtils.hasSelfPermission(WmcApplication.getContext(), Manifest.permission.CALL_PHONE)) {
                COMLib.getContext().startActivity(
                        IntentCreator.Calls.startCsCallFromNonActivity(uri.getUsername(false)));
            }
            return false;
        }

        // Check if there is already an ongoing call
        if (mOngoingCalls.size() > 0) {
            // With calls present, any entry not yet established blocks the new call outright, so
            // only one call can be in setup at a time.
            ReportManagerAPI.debug(TAG, "Making call to " + uri + ". Already on call with the following contacts: ");
            // Log on call numbers
            for (URI ongoingUri : mOngoingCalls.keySet()) {
                ReportManagerAPI.debug(TAG, "> with uri: " + ongoingUri.getUsername());
                WmcCall wmcCall = mOngoingCalls.get(ongoingUri);
                if (wmcCall != null && !wmcCall.isCallEstablished()) {
                    ReportManagerAPI.warn(TAG, "pending call is in line to be established, unable to make new call");
                    showMessage(R.string.call_dialer_not_registered, Toast.LENGTH_SHORT);
                    return false;
                }
            }

            // Show additional text/message if the same uri is already on call
            int messageId = mOngoingCalls.containsKey(uri) ? R.string.call_on_call_with_contact : R.string.call_on_call;

            // The module flag decides whether a second call is allowed at all. Even when it is, a
            // second call to a peer already in the map is refused, because the map holds one entry
            // per peer.
            if (!ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
                    "calls_allow_make_multiple_calls")) {
                showMessage(messageId, Toast.LENGTH_SHORT);
                return false;
            } else if (mOngoingCalls.containsKey(uri)) {
                showMessage(messageId, Toast.LENGTH_SHORT);
                return false;
            }
        }

        // The remaining checks run in a fixed order, and only the first failing one shows its UI:
        // registration, network type, the simultaneous-call limit, then number validity and
        // blocking.
        if (SessionAPI.getSessionState() != SessionState.REG_STATE_REGISTERED) {
            ReportManagerAPI.debug(TAG, "Show no connection dialog");
            showNoConnectionDialog(uri, type);
        } else if (!isNetworkTypeAllowedForCalls(type)) {
            ReportManagerAPI.debug(TAG, "Device is on invalid network mode");
            showWeakDataConnectionDialog();
        }
        // Check if already reach the maximum simultaneous calls
        else if ((ConfigurationCache.INSTANCE.getCallWaitingMaximumCalls() == 0 && mOngoingCalls.size() == 1)
                || (ConfigurationCache.INSTANCE.getCallWaitingMaximumCalls() > 0
                && mOngoingCalls.size() >= ConfigurationCache.INSTANCE.getCallWaitingMaximumCalls())
                || (!Preferences.isCallWaitingEnable() && mOngoingCalls.size() > 0)) {
            // Limit rules: a configured maximum of 0 blocks when exactly one call exists. A
            // positive maximum N blocks once N calls exist; for example, N=2 with 1 call passes
            // and with 2 calls is refused. With call waiting disabled in preferences, any existing
            // call blocks.
            showMaximumCallsReachedDialog();
        } else {
            // Check if the VoIP call is blocked
            CapabilityService service;
            // Maps the call type to the capability service checked against the block list; any
            // type not listed is checked as IP voice.
            switch (type) {
                case CALLTYPE_VOICE:
                case CALLTYPE_VOICE_ONLY:
                    service = CapabilityService.IP_VOICE_CALL;
                    break;
                case CALLTYPE_VOICE_BREAKOUT:
                case CALLTYPE_VOICE_ONLY_BREAKOUT:
                    service = CapabilityService.IP_VOICE_CALL_BREAKOUT;
                    break;
                case CALLTYPE_VIDEO:
                case CALLTYPE_VIDEO_ONLY:
                    service = CapabilityService.IP_VIDEO_CALL;
                    break;
                case CALLTYPE_VIDEO_BREAKOUT:
                case CALLTYPE_VIDEO_ONLY_BREAKOUT:
                    service = CapabilityService.IP_VIDEO_CALL_BREAKOUT;
                    break;
                default:
                    service = CapabilityService.IP_VOICE_CALL;
            }

            // An invalid number only shows a toast and falls through to the final return false.
            if (!com.dortatra.wcl.PhoneNumberUtils.isValidNumber(uri.getUsername())) {
                showMessage(R.string.call_number_not_valid, Toast.LENGTH_SHORT);
            } else if (BlackListManager.getInstance().isBlocked(uri, service)) {
                // A blocked service opens a dialog offering to unblock it. Its runnable repeats
                // the URI, battery and camera checks and places the call through makeCall
                // directly, so createCall adds no map entry, view or notification for it.
                final URI callUri = uri;
                final CallType callType = type;
                // Ask to unblock the service; if uri is valid then proceed with call
                BlackListUtils.showBlockedServiceDialog(uri, new Runnable() {
                    @Override
                    public void run() {
                        if (callUri.isValid()) {
                            // Check for low battery level
                            if (DeviceUtils.isBatteryLevelLowAndNotCharging()) {
                                showLowBatteryDialog(callUri, callType, isIntercept);
                            } else if (CallUtils.isVideoCallType(callType)
                                    && !CallUtils.DeviceCamera.hasAtLeastOneCameraAvailable()) {
                                showNoCameraAvailableDialog(callUri, isIntercept);
                            } else {
                                makeCall(callUri, callType);
                            }
                        } else {
                            onMakeCallResult(false);
                        }
                    }
                }, service);
            } else {
                // Must not check for battery level on intercept call
                if (!isIntercept && DeviceUtils.isBatteryLevelLowAndNotCharging()) {
                    // Intercept calls skip the battery check. The low-battery and no-camera
                    // dialogs make this method return false; their buttons continue the call
                    // later.
                    showLowBatteryDialog(uri, type, isIntercept);
                } else if (CallUtils.isVideoCallType(type)
                        && !CallUtils.DeviceCamera.hasAtLeastOneCameraAvailable()) {
                    showNoCameraAvailableDialog(uri, isIntercept);
                } else {
                    // The phone number has been already validated prior to this point
                    return uri.isValid();
                }
            }
        }

        // Reached by every branch that showed a toast or dialog, so makeIpCall reports failure for
        // all of them.
        return false;
    }

    /**
     * True means the current network allows calls of this kind; voice and video types consult
     * separate CallUtils checks. Any other type, such as CALLTYPE_UNKNOWN, stays false, which
     * canMakeCall turns into the weak connection dialog.
     */
    private boolean isNetworkTypeAllowedForCalls(final CallType callType) {
        boolean bandwidthWarningEnabled = false;

        switch (callType) {
            case CALLTYPE_VOICE:
            case CALLTYPE_VOICE_ONLY:
            case CALLTYPE_VOICE_BREAKOUT:
            case CALLTYPE_VOICE_ONLY_BREAKOUT:
                bandwidthWarningEnabled = CallUtils.GeneralUtils.isVOIPCallAllowedForNetworkType();
                break;
            case CALLTYPE_VIDEO:
            case CALLTYPE_VIDEO_ONLY:
            case CALLTYPE_VIDEO_BREAKOUT:
            case CALLTYPE_VIDEO_ONLY_BREAKOUT:
                bandwidthWarningEnabled = CallUtils.GeneralUtils.isVideoOIPCallAllowedForNetworkType();
                break;
        }

        return bandwidthWarningEnabled;
    }

    /**
     * With calls_make_capabilities_fetch enabled, the peer's capabilities are fetched first and
     * the requested type is reduced to plain voice or video. Otherwise CallAPI places exactly the
     * given type and reports back through onMakeCall.
     */
    private void makeCall(final URI uri, final CallType callType) {
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_make_capabilities_fetch")) {
            makeCapabilitiesFetch(uri, !CallUtils.isVideoCallType(callType));
        } else {
            CallAPI.makeCall(this, uri, callType);
        }
    }

    private void makeCapabilitiesFetch(final URI uri, final boolean isVoiceCall) {
        // A call stored now and gone when the capabilities arrive was hung up by the user
        final boolean wasStored = mOngoingCalls.containsKey(uri);
        // The callback re-derives the type from isVoiceCall and the own capabilities through
        // getVoipCallType, so a requested breakout or _ONLY type is not passed on as is.
        CapabilitiesManager.getInstance().fetchCapabilities(uri, new ISpecificCapabilitiesListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities userCapabilities) {
                final CallType callType = getVoipCallType(isVoiceCall);
                List<URI> uris = isVoiceCall
                        ? FeaturesAvailability.getPeersWithVOIP(Arrays.asList(uri))
                        : FeaturesAvailability.getPeersWithVideoOIP(Arrays.asList(uri));
                // If the peer supports the service, the call is placed on a new thread when still
                // wanted. If not, a CS suggestion or a toast is shown, then the current call is
                // terminated and its notification cancelled. A call hung up meanwhile (stored
                // before, gone now) triggers neither; one placed from a dialog (never stored)
                // does. For example, if the user dials and hangs up during the fetch,
                // terminateCall removes the entry and the late callback does nothing.
                if (uris != null && !uris.isEmpty()) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Check if there is a call established for the specific uri
                            final WmcCall currentCall = mOngoingCalls.get(uri);
                            // An incoming entry for this URI means the peer called in first, so
                            // the outgoing attempt is dropped and only logged.
                            if (currentCall != null && currentCall.getCall() != null) {
                                // If the existing call isn't an incoming call then
                                // handle just the making of a call
                                if (!currentCall.getCall().getIncoming()) {
                                    ReportManagerAPI.debug(TAG, "Call made with calltype=" + callType);
                                    CallAPI.makeCall(CallsManagerImpl.this, uri, callType);
                                } else {
                                    ReportManagerAPI.warn(TAG,
                                            "Call was not made because a new call was received first");
                                }
                            } else if (!wasStored) {
                                // A call made with no stored entry (after the low battery or
                                // blocked service dialog) is placed; a hung up one is not.
                                ReportManagerAPI.warn(TAG, "Call not registed for uri=" + uri);
                                CallAPI.makeCall(CallsManagerImpl.this, uri, callType);
                            }
                        }
                    }).start();
                } else if (!wasStored || mOngoingCalls.containsKey(uri)) {
                    // Nothing is shown or ended for a call the user hung up meanwhile
                    String calledUri = uri.getUsername();
                    ReportManagerAPI.debug(TAG, "makeCapabilitiesFetch | no capabilities for uri="
                            + calledUri + " with calltype=" + callType);
                    // Get if the call should ask for CS call
                    if (CallUtils.CallActions.shouldSuggestCsCallDialog(calledUri)) {
                        // Show the appropriate dialog based on the number type
                        CallUtils.CallActions.suggestCSCallDialog(calledUri);
                    } else {
                        showMessage(R.string.call_not_established_simple, Toast.LENGTH_SHORT);
                    }
                    // terminateCurrentCall acts on mCurrentCall; with no current call it reports
                    // onCallFailed instead of hanging anything up.
                    terminateCurrentCall();
                    cancelCallNotification(uri);
                }
            }
        }, true);
    }

    /**
     * For video with video breakout available, the result is VIDEO_BREAKOUT when upgrade is
     * allowed, else VIDEO_ONLY_BREAKOUT. Otherwise the base is VOICE/VIDEO, or
     * VOICE_ONLY/VIDEO_ONLY without upgrade. Voice with offline breakout becomes VOICE_BREAKOUT
     * only when upgrade and video breakout are both available; for example, upgrade on and video
     * breakout off gives VOICE_ONLY_BREAKOUT.
     */
    private CallType getVoipCallType(boolean isVoiceCall) {
        boolean hasVideoPromotionCapabilities = SelfCapabilities.isUpgradeToVideoAvailable();

        CallType callType;
        if (!isVoiceCall && SelfCapabilities.isVideoOIPBreakoutAvailable()) {
            callType = hasVideoPromotionCapabilities
                    ? CallType.CALLTYPE_VIDEO_BREAKOUT : CallType.CALLTYPE_VIDEO_ONLY_BREAKOUT;
        } else {
            if (hasVideoPromotionCapabilities) {
                callType = isVoiceCall ? CallType.CALLTYPE_VOICE : CallType.CALLTYPE_VIDEO;
            } else {
                callType = isVoiceCall ? CallType.CALLTYPE_VOICE_ONLY : CallType.CALLTYPE_VIDEO_ONLY;
            }

            // Voice breakout to offline peers
            if (isVoiceCall && SelfCapabilities.isVOIPBreakoutToOfflineAvailable()) {
                hasVideoPromotionCapabilities &= SelfCapabilities.isVideoOIPBreakoutAvailable();

                callType = hasVideoPromotionCapabilities ? CallType.CALLTYPE_VOICE_BREAKOUT :
                        CallType.CALLTYPE_VOICE_ONLY_BREAKOUT;
            }
        }

        return callType;
    }

    private boolean isOnCall(Tech tech) {
        if (mOngoingCalls.size() == 0) {
            return false;
        }
        // Only the first call with the given tech is checked
        for (WmcCall call : mOngoingCalls.values()) {
            if (call.getTech() != tech) {
                continue;
            }
            // Calling, ringing, connecting and connected count as being on a call, whatever the
            // hold status. Any other state of that first matching entry returns false without
            // looking further.
            switch (call.getState()) {
                case STATE_CALLING:
                case STATE_RINGING:
                case STATE_CONNECTING:
                case STATE_CONNECTED:
                    return true;
            }
            return false;
        }
        return false;
    }

    private void terminateCall(URI uri) {
        ReportManagerAPI.debug(TAG, "terminateCall | uri=" + uri + " | " + "container=" + mOngoingCalls.containsKey(uri));
        // Call not yet established; stop the current call binding
        if (mOngoingCalls.containsKey(uri) && mOngoingCalls.get(uri).getCall().getId() == -1) {
            // For a placeholder (id -1), the entry is removed and handleMultiCallTerminated runs
            // before the hangup is sent. A capabilities fetch or hold callback still pending then
            // sees the call gone. Listeners get onCallCancelled whatever the hangup result.
            synchronized (mLockOngoingCalls) {
                ReportManagerAPI.debug(TAG, "terminateCall | call not yet established | do not make call");
                mOngoingCalls.remove(uri);
                handleMultiCallTerminated(uri);

                CallAPI.hangupCall(new CallActionCallback() {
                    @Override
                    public void onCallAction(URI uri, boolean success) {
                        ReportManagerAPI.debug(TAG, "hangup not established call | onCallAction | uri=" + uri + " success=" + success);
                        onCallCancelled();
                    }
                }, uri);
                return;
            }
        }

        // Hangup established call
        CallAPI.hangupCall(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "hangupCall | onCallAction | uri=" + uri + " success=" + success);
                // For a call CallAPI already knows, only a failed hangup is handled here. A
                // successful one is cleaned up when the disconnected state event reaches
                // onCallTerminated.
                if (!success) {
                    ReportManagerAPI.warn(TAG, "Unable to terminate call for number " + uri.getUsername());
                    showMessage(R.string.call_unable_terminate, Toast.LENGTH_SHORT);
                    onCallCancelled();
                }
            }
        }, uri);
    }

    /**
     * Sends the reject from a new thread instead of inside the callback that requests it, and only
     * logs the result. Used to turn a waiting call away when holding the current call failed.
     */
    private void rejectCallFromCallback(final URI uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallAPI.rejectCall(new CallActionCallback() {
                    @Override
                    public void onCallAction(URI uri, boolean success) {
                        ReportManagerAPI.warn(TAG, "Reject call | onCallAction | uri=" + uri.getUsername() + " | success="
                                + success);
                    }
                }, uri);
            }
        }).start();
    }

    /**
     * Hangup counterpart of rejectCallFromCallback, used after a failed answer; the result is only
     * logged.
     */
    private void terminateCallFromCallback(final URI uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallAPI.hangupCall(new CallActionCallback() {
                    @Override
                    public void onCallAction(URI uri, boolean success) {
                        ReportManagerAPI.warn(TAG, "Hangup call | onCallAction | uri=" + uri.getUsername() + " | success="
                                + success);
                    }
                }, uri);
            }
        }).start();
    }

    /**
     * A failed answer shows a toast and hangs the call up from a new thread. Success needs no
     * action here, because the connected state event drives the UI.
     */
    private void answerCallURI(URI uri) {
        ReportManagerAPI.debug(TAG, "Answer call for number " + uri.getUsername());
        CallAPI.answerCall(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                if (!success) {
                    ReportManagerAPI.warn(TAG, "Unable to answer call for number " + uri.getUsername());
                    showMessage(R.string.call_unable_answer, Toast.LENGTH_SHORT);
                    terminateCallFromCallback(uri);
                }
            }
        }, uri);
    }

    /**
     * Differs from answerCallURI only in requesting ANSWER_CALLTYPE_VOICE, so the call is answered
     * without video.
     */
    private void answerCallAsAudioURI(URI uri) {
        ReportManagerAPI.debug(TAG, "Answer call as audio for number " + uri.getUsername());
        CallAPI.answerCall(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                if (!success) {
                    ReportManagerAPI.warn(TAG, "Unable to answer call for number " + uri.getUsername());
                    showMessage(R.string.call_unable_answer, Toast.LENGTH_SHORT);
                    terminateCallFromCallback(uri);
                }
            }
        }, uri, AnswerCallType.ANSWER_CALLTYPE_VOICE);
    }

    /**
     * Handle a second call waiting based on the user choice.
     * Check if the call already is on hold before doing anything else.
     */
    private void handleIncomingMultiCallSupport(final URI currentCallUri, final URI newCallUri,
                                                final boolean answerAsAudio) {
        // currentCallUri is the call to hold and newCallUri the waiting call to answer. If the
        // first is already on local hold, the new call is answered at once. Otherwise the answer
        // runs in the hold callback, and a failed hold rejects the waiting call instead.
        ReportManagerAPI.debug(TAG, "handleIncomingMultiCallSupport | currentCallUri=" + currentCallUri
                + " | newCallUri=" + newCallUri + " | answerAsAudio=" + answerAsAudio);

        if (isCurrentCallOnLocalHold(currentCallUri)) {
            ReportManagerAPI.debug(TAG, "call already on hold | no need to send second hold INVITE");

            if (answerAsAudio) {
                answerCallAsAudioURI(newCallUri);
            } else {
                answerCallURI(newCallUri);
            }

            return;
        }

        CallActionCallback holdCallCallback = new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                // The flag raised by holdCall is cleared first, whatever the hold outcome.
                setMultiCallInProgress(false);

                if (success) {
                    if (answerAsAudio) {
                        answerCallAsAudioURI(newCallUri);
                    } else {
                        answerCallURI(newCallUri);
                    }
                } else {
                    ReportManagerAPI.warn(TAG, "Call waiting | Unable to hold call for " + uri.getUsername());
                    showMessage(R.string.call_unable_answer, Toast.LENGTH_SHORT);
                    rejectCallFromCallback(newCallUri);
                }
            }
        };

        // Send the hold request only if state is not already on local hold
        holdCall(currentCallUri, holdCallCallback);
    }

    /**
     * Same hold-then-act pattern for an outgoing second call. The new call is placed only if its
     * entry still exists when the hold succeeds, so a call hung up during the hold is not placed.
     * Otherwise onMakeCall(…, false) removes it, clears mCurrentCall and reports failure.
     */
    private void handleOutgoingMultiCallSupport(final URI currentCallUri, final URI newCallUri,
                                                final CallType callType) {
        ReportManagerAPI.debug(TAG, "handleOutgoingMultiCallSupport | currentCallUri=" + currentCallUri
                + " | newCallUri=" + newCallUri + " | callType=" + callType);

        if (isCurrentCallOnLocalHold(currentCallUri)) {
            ReportManagerAPI.debug(TAG, "call already on hold | no need to send second hold INVITE | contains "
                    + "uri=" + mOngoingCalls.containsKey(newCallUri));
            makeCall(newCallUri, callType);
            return;
        }

        CallActionCallback holdCallCallback = new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                setMultiCallInProgress(false);

                if (success && mOngoingCalls.containsKey(newCallUri)) {
                    makeCall(newCallUri, callType);
                } else {
                    ReportManagerAPI.warn(TAG, "Call waiting | Unable to hold call for " + uri.getUsername()
                            + ". Call not established");
                    onMakeCall(newCallUri, false);
                }
            }
        };

        // Send the hold request only if state is not already on local hold
        holdCall(currentCallUri, holdCallCallback);
    }

    /**
     * A missing conference, or one whose audio is already on local hold, lets the call be placed
     * immediately. Otherwise the conference is held through ConferenceManager, and the call is
     * placed in that callback under the same still-stored condition.
     */
    private void handleOutgoingMultiConferenceSupport(final URI newCallUri, final CallType callType) {
        ReportManagerAPI.debug(TAG, "handleOutgoingMultiConferenceSupport | callUri=" + newCallUri
                + " | callType=" + callType);

        // Conference hold request information
        WmcConference wmcConference = ConferenceManager.getInstance().getCurrentConference();

        if (wmcConference == null
                || (wmcConference.getConferenceCallInfo().getAudioState()
                == ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_LOCAL_HOLD)) {
            ReportManagerAPI.warn(TAG, "conference already on hold | no need to send second hold INVITE");

            makeCall(newCallUri, callType);

            return;
        }

        ConferenceCallActionCallback holdCallCallback = new ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI uri, boolean success) {
                setMultiCallInProgress(false);

                if (success && mOngoingCalls.containsKey(newCallUri)) {
                    makeCall(newCallUri, callType);
                } else {
                    ReportManagerAPI.warn(TAG, "Conference waiting" + " | Unable to hold call for "
                            + uri.getUsername() + ". " + "Call not established");
                    onMakeCall(newCallUri, false);
                }
            }
        };

        // Send the hold request only if state is not already on local hold
        ConferenceManager.getInstance().holdConferenceCall(wmcConference.getConferenceCallInfo().getUri(),
                holdCallCallback);
    }

    /**
     * Method that sets a last frame placeholder to the call view.
     * This is an auxiliar method to be able to display a call placeholder, since getting the last
     * video frames are a heavy operation and should not run on the main UI thread.
     *
     * @param callUri The call uri address.
     */
    private void setLastVideoFramePlaceholderShown(final URI callUri) {
        // Does nothing unless calls_show_last_video_frame is enabled. The frame is fetched through
        // CallUtils.CallImage; once it is ready, both bitmaps and their rotations are handed to
        // CallAPI as the placeholder for callUri, and the result is only logged.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_show_last_video_frame")) {
            // Get last video frames from stack
            ICallLastFrameReady lastFrameReady = new ICallLastFrameReady() {
                @Override
                public void onLastFrameAvailable(Bitmap bitmap, ImageRotation bitmapRotation,
                                                 Bitmap snapshot, ImageRotation snapshotRotation) {
                    // Set last video frame to display a screenshot while the call is on hold
                    CallAPI.setLastVideoFramesPlaceholder(new CallActionCallback() {
                        @Override
                        public void onCallAction(URI uri, boolean success) {
                            ReportManagerAPI.debug(TAG, "setLastVideoFramePlaceholder | onCallAction="
                                    + success);
                        }
                    }, callUri, bitmap, bitmapRotation, snapshot, snapshotRotation, true);
                }
            };

            CallUtils.CallImage.setLastVideoFrame(lastFrameReady, callUri);
        }
    }

    /**
     * Method that clears the last frame placeholder from the call view.
     *
     * @param callUri The call uri address.
     */
    private void setLastVideoFramePlaceholderHide(final URI callUri) {
        // Passing null for all four image arguments clears the placeholder; it is gated by the
        // same module flag as the show path.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_show_last_video_frame")) {
            CallAPI.setLastVideoFramesPlaceholder(new CallActionCallback() {
                @Override
                public void onCallAction(URI uri, boolean success) {
                    ReportManagerAPI.debug(TAG, "setLastVideoFramePlaceholder | onCallAction=" + success);
                }
            }, callUri, null, null, null, null);
        }
    }

    private void swapCall(URI currentCallUri, URI newCallUri) {
        ReportManagerAPI.debug(TAG, "handleMultiCallSupport | currentCallUri=" + currentCallUri
                + " | newCallUri=" + newCallUri);

        // currentCallUri is held and newCallUri resumed. Only failures are reported from here, as
        // a toast plus onMultiCallEventFailed. Success is signalled when the resumed call's
        // connected event reaches onMultiCallConnected, or through onMultiCallConnectedUpdate.
        final CallActionCallback unholdCallCallback = new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "unholdCallCallback | uri=" + uri.getUsername() + " | "
                        + "success=" + success);

                // Clears the flag raised by unholdCall before looking at the result.
                setMultiCallInProgress(false);
                if (!success) {
                    ReportManagerAPI.warn(TAG, "Call swap | Unable to unhold call for "
                            + uri.getUsername());
                    showMessage(R.string.call_unable_swap, Toast.LENGTH_SHORT);
                    onMultiCallEventFailed();
                }
            }
        };

        // A current call already on local hold skips straight to the resume, so no second hold
        // request is sent.
        if (isCurrentCallOnLocalHold(currentCallUri)) {
            ReportManagerAPI.debug(TAG, "call already on hold | no need to send second hold INVITE");

            unholdCall(newCallUri, unholdCallCallback);

            return;
        }

        // Hold current call first
        CallActionCallback holdCallCallback = new CallActionCallback() {

            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "holdCallCallback | uri=" + uri.getUsername() + " | success=" + success);

                // After a successful hold, a new thread first requests the new call's last frame
                // and then sends the unhold, in that order.
                if (success) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // Show last video frames before send unhold INVITE
                            showLastVideoFrame(newCallUri);

                            // Unhold new call
                            unholdCall(newCallUri, unholdCallCallback);
                        }
                    }).start();
                } else {
                    ReportManagerAPI.warn(TAG, "Call swap | Unable to hold call for " + uri.getUsername());
                    showMessage(R.string.call_unable_swap, Toast.LENGTH_SHORT);
                    onMultiCallEventFailed();
                }
            }
        };

        // Send the hold request only if state is not already on local hold
        holdCall(currentCallUri, holdCallCallback);
    }

    private boolean isCurrentCallOnLocalHold(final URI currentCallUri) {
        // False for a URI not in the map. Otherwise it compares the stored audio status, which
        // reflects the last event applied to that entry.
        return mOngoingCalls.containsKey(currentCallUri) && (mOngoingCalls.get(currentCallUri).getAudioStatus()
                == Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD);
    }

    private void rejectCallURI(URI uri) {
        // Only a failed reject is surfaced, as a toast; no listener is notified either way.
        CallAPI.rejectCall(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                if (!success) {
                    ReportManagerAPI.warn(TAG, "Unable to reject call for number " + uri.getUsername());
                    showMessage(R.string.call_unable_reject, Toast.LENGTH_SHORT);
                }
            }
        }, uri);
    }

    private void onCallEstablished(Call.State state) {
        // Called for calling, ringing and connecting events and for attaching calls, so listeners
        // receive setup states, not only a finished establishment.
        for (ICallStateOngoing cb : mCallOngoingCallbacks) {
            cb.onCallEstablished(state);
        }
    }

    /**
     * Handles a call that reached the connected state, either as single call, multi call or
     * alongside an active conference.
     *
     * @param call
     */
    private void onCallConnected(Call call) {
        ReportManagerAPI.debug(TAG, "Active conferences=" + ConferenceManager.getInstance().hasOneConferenceActive() + " | active calls=" + mOngoingCalls.size());

        // With a conference active and this call's audio active or remotely held, the conference
        // path decides. With exactly one stored call, the single-call path opens the UI and the
        // event is stored afterwards. Any other count goes to the multi-call path, which decides
        // whether the event changes the current call.
        if (ConferenceManager.getInstance().hasOneConferenceActive()
                && (call.getAudioStatus() == Call.MediaStatus.MEDIASTATUS_ACTIVE
                || call.getAudioStatus() == Call.MediaStatus.MEDIASTATUS_REMOTE_HOLD)) {
            onMultiConferenceConnected(call);
        } else if (mOngoingCalls.size() == 1) {
            onSingleCallConnected(call);
            // Stored after the UI step, so onSingleCallConnected still sees the current call's
            // previous state (for example connecting) when deciding whether to launch the
            // activity.
            updateCallState(call);
        } else {
            onMultiCallConnected(call);
        }
    }

    private void onSingleCallConnected(Call call) {
        // Repeated connected events, for example after a hold or unhold, find the current call
        // already connected, so listeners are not told again and no activity starts.
        if (!shouldLaunchOngoingCallActivity()) {
            return;
        }

        for (ICallStateChanged cb : mCallChangedCallbacks) {
            cb.onCallAnswered(call);
        }

        if (DeviceUtils.isTablet()) {
            onSingleCallConnectedTablet(call.getPeer());
        } else {
            onSingleCallConnectedPhone(call.getPeer());
        }
    }

    private void onSingleCallConnectedPhone(URI uri) {
        // Skips when the ongoing-call activity is already running, and when mCurrentCall belongs
        // to another peer that is not connecting. For example, with current call B ringing, a
        // connected event for A launches nothing, while B connecting would not block A.
        if (Utils.isActivityRunning(CallsOngoingCallActivity.class)) {
            ReportManagerAPI.debug(TAG, "onSingleCallConnectedPhone | not launched | view "
                    + "already on top | ongoingCall | uri=" + uri);
            return;
        }

        WmcCall wmcCall = mCurrentCall;

        if (wmcCall != null && wmcCall.getCall() != null && !wmcCall.getPeer().equals(uri)
                && wmcCall.getCall().getState() != Call.State.STATE_CONNECTING) {
            ReportManagerAPI.debug(TAG, "onSingleCallConnectedPhone | not launched | call does " + "not match | ongoingCall | uri=" + uri + " | state=" + wmcCall.getCall().getState());
            return;
        }

        ReportManagerAPI.debug(TAG, "onSingleCallConnectedPhone | ongoingCall | uri=" + uri + " | state="
                + (wmcCall == null || wmcCall.getCall() == null ? null : wmcCall.getCall().getState()));
        COMLib.getContext().startActivity(IntentCreator.Calls.ongoingCallIntent(uri));
    }

    private void onSingleCallConnectedTablet(URI uri) {
        // Same checks as the phone variant; only the intent differs, ongoingCallNotificationIntent
        // instead of ongoingCallIntent.
        if (Utils.isActivityRunning(CallsOngoingCallActivity.class)) {
            ReportManagerAPI.debug(TAG, "onSingleCallConnectedTablet | not launched | view "
                    + "already on top | ongoingCall | uri=" + uri);
            return;
        }

        WmcCall wmcCall = mCurrentCall;

        if (wmcCall != null && wmcCall.getCall() != null && !wmcCall.getPeer().equals(uri)
                && wmcCall.getCall().getState() != Call.State.STATE_CONNECTING) {
            ReportManagerAPI.debug(TAG, "onSingleCallConnectedTablet | not launched | call does " + "not match | ongoingCall | uri=" + uri + " | state=" + wmcCall.getCall().getState());
            return;
        }

        ReportManagerAPI.debug(TAG, "onSingleCallConnectedTablet | ongoingCall | uri=" + uri + " | "
                + "state=" + (wmcCall == null || wmcCall.getCall() == null ? null : wmcCall.getCall().getState()));
        COMLib.getContext().startActivity(IntentCreator.Calls.ongoingCallNotificationIntent(uri));
    }

    private void onMultiCallConnected(Call call) {
        // Checked in order. If the current call is still calling or ringing, the event only
        // refreshes its peer's entry. If it repeats the current peer and state, it is stored and
        // dropped. If its audio is neither active nor remotely held, a hold or unhold is still in
        // progress and it is ignored. Otherwise the event's call becomes current.
        if (mCurrentCall.getState() == Call.State.STATE_CALLING || mCurrentCall.getState() == Call.State.STATE_RINGING) {
            ReportManagerAPI.debug(TAG, "onMultiCallConnected | current call is outgoing " + "and it hasn't been answered");
            updateGlobalCallState(call);
        } else if (mCurrentCall.getPeer().equals(call.getPeer()) && mCurrentCall.getState() == call.getState()) {
            mCurrentCall.updateCall(call, mCurrentCall.getCallType());
            synchronized (mLockOngoingCalls) {
                mOngoingCalls.replace(mCurrentCall.getPeer(), mCurrentCall);
            }
            ReportManagerAPI.debug(TAG, "onMultiCallConnected | duplicated event discarded - uri=" + call.getPeer());
        } else if (call.getAudioStatus() != Call.MediaStatus.MEDIASTATUS_ACTIVE
                && call.getAudioStatus() != Call.MediaStatus.MEDIASTATUS_REMOTE_HOLD) {
            ReportManagerAPI.debug(TAG, "onMultiCallConnected | unhold in process | audioStatus="
                    + call.getAudioStatus());
        } else {
            // Listeners hear about the answer, and the view is launched for the previous current
            // call's peer before mCurrentCall changes, because onSingleCallConnected* compare
            // against mCurrentCall.
            for (ICallStateChanged cb : mCallChangedCallbacks) {
                cb.onCallAnswered(call);
            }

            ReportManagerAPI.debug(TAG, "Call to be on hold=" + mCurrentCall.getPeer());

            if (DeviceUtils.isTablet()) {
                onSingleCallConnectedTablet(mCurrentCall.getPeer());
            } else {
                onSingleCallConnectedPhone(mCurrentCall.getPeer());
            }

            // Back up the "before" state
            Call previousCall = mCurrentCall.getCall();

            // Clearing mCurrentCall makes updateCurrentCallState adopt the event's map entry
            // instead of updating the old call. The old Call is kept for onMultiCallEventSuccess,
            // which also clears the multi-call flag.
            mCurrentCall = null;
            updateCallState(call);
            updateCurrentCallType(call);
            updateCallNotification(call);

            onMultiCallEventSuccess(previousCall);
        }
    }

    private void onMultiConferenceConnected(Call call) {
        // Mirrors onMultiCallConnected without the audio-status filter and without the
        // onCallAnswered notification; used while a conference is active.
        if (mCurrentCall.getState() == Call.State.STATE_CALLING || mCurrentCall.getState() == Call.State.STATE_RINGING) {
            ReportManagerAPI.debug(TAG,
                    "onMultiConferenceConnected | current call is outgoing and it hasn't been answered");
            updateGlobalCallState(call);
        } else if (mCurrentCall.getPeer().equals(call.getPeer()) && mCurrentCall.getState() == call.getState()) {
            mCurrentCall.updateCall(call, mCurrentCall.getCallType());
            synchronized (mLockOngoingCalls) {
                mOngoingCalls.replace(mCurrentCall.getPeer(), mCurrentCall);
            }
            ReportManagerAPI.debug(TAG, "onMultiConferenceConnected | duplicated event discarded - "
                    + "uri=" + call.getPeer());
        } else {
            if (DeviceUtils.isTablet()) {
                onSingleCallConnectedTablet(mCurrentCall.getPeer());
            } else {
                onSingleCallConnectedPhone(mCurrentCall.getPeer());
            }

            // Back up the "before" state
            Call previousCall = mCurrentCall.getCall();

            mCurrentCall = null;
            updateCallState(call);
            updateCurrentCallType(call);
            updateCallNotification(call);

            onMultiCallEventSuccess(previousCall);
        }
    }

    /**
     * Check if audio state has changed and notify
     */
    private void onCallAudioStateChanged(Call.MediaStatus mediaStatus, Call call) {
        // mediaStatus is the entry's audio status captured before onCallConnected updated it.
        // Listeners fire only when the status actually changed, for example from ACTIVE to
        // LOCAL_HOLD.
        if (mediaStatus != call.getAudioStatus()) {
            for (ICallStateAudioChanged cb : mCallAudioChangedCallbacks) {
                cb.onCallAudioStateChanged();
            }
        }
    }

    private void onMakeCallResult(boolean success) {
        // Serves both early refusals from makeIpCall and dialog buttons and CallAPI's onMakeCall
        // result.
        for (ICallStateResult cb : mCallResultCallbacks) {
            cb.onMakeCallResult(success);
        }
    }

    private boolean shouldLaunchOngoingCallActivity() {
        // With no current call the activity may be launched; with one, only while it has not
        // reached connected or disconnected.
        if (mCurrentCall != null) {
            switch (mCurrentCall.getState()) {

                case STATE_CALLING:
                case STATE_RINGING:
                case STATE_CONNECTING:
                case STATE_NULL:
                case STATE_UNKNOWN:
                    return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Check if event was sent for correct call
     *
     * @param call
     * @return If call should be terminated or not
     */
    private boolean shouldTerminateCall(Call call) {
        // With no current call, the entry is removed and false is returned, so no notification or
        // listener cleanup runs. A stored entry with a real id (above -1) differing from the
        // event's id belongs to another call to the same peer and is ignored. For example, stored
        // id 7 and event id 9 give false, while a stored -1 skips this test. Otherwise, a current
        // call already disconnected gives false and any listed state gives true.
        boolean terminate = false;

        if (mCurrentCall == null) {
            synchronized (mLockOngoingCalls) {
                mOngoingCalls.remove(call.getPeer());
            }
            ReportManagerAPI.debug(TAG, "should terminate call=" + false);
        } else {
            WmcCall existingCall;

            synchronized (mLockOngoingCalls) {
                existingCall = mOngoingCalls.get(call.getPeer());
            }

            if (existingCall != null && existingCall.getPeer() != null
                    && existingCall.getCall().getId() > -1 && existingCall.getCall().getId() != call.getId()) {
                ReportManagerAPI.warn(TAG, "should not terminate call, call id: " + existingCall.getCall().getId() +
                        " current call id: " + call.getId());
                return false;
            }

            ReportManagerAPI.debug(TAG, "should terminate call | state=" + mCurrentCall.getState());
            switch (mCurrentCall.getState()) {
                case STATE_CALLING:
                case STATE_RINGING:
                case STATE_CONNECTING:
                case STATE_NULL:
                case STATE_UNKNOWN:
                case STATE_CONNECTED:
                    terminate = true;
                    break;
            }
        }

        return terminate;
    }

    private void onMultiCallEvent(Call call) {
        for (ICallWaitingEvent cb : mCallWaitingCallbacks) {
            cb.onMultiCallEvent(call);
        }
    }

    private void onMultiCallEventFailed() {
        // Both the failure and the success report clear the multi-call flag before notifying
        // listeners.
        setMultiCallInProgress(false);
        for (ICallWaitingEvent cb : mCallWaitingCallbacks) {
            cb.onMultiCallEventFailed();
        }
    }

    private void onMultiCallEventSuccess(Call call) {
        setMultiCallInProgress(false);
        for (ICallWaitingEvent cb : mCallWaitingCallbacks) {
            cb.onMultiCallEventSuccess(call);
        }
    }

    private void onCallTerminated(Call call) {
        // A refused termination only logs; the entry, the notification and mCurrentCall are left
        // as they are.
        if (!shouldTerminateCall(call)) {
            // Debug print on why the call shouldn't be terminated
            ReportManagerAPI.debug(TAG, "Call not terminated for number: " + call.getPeer().getUsername() +
                    " | state=" + call.getState() + " | contains call=" + mOngoingCalls.contains(call.getPeer()));
        } else {
            // Back up the state before deleting it
            WmcCall previousCall = mOngoingCalls.get(call.getPeer());

            // Remove call from the array
            synchronized (mLockOngoingCalls) {
                // previousCall was read before this removal, so the notification and reason
                // handling below use the state the call had before it disconnected.
                mOngoingCalls.remove(call.getPeer());
            }

            // Handle multi call termination
            handleMultiCallTerminated(call.getPeer());

            // Check what should be the phone and audio state
            if (mOngoingCalls.size() == 0) {
                // Audio focus is released only when the last call ends.
                SoundUtils.abandonAudioFocus();
            }

            // Dismiss dialog for upgrade and downgrade
            if (DialogManager.isDialogVisible(CANCEL_UPGRADE_DIALOG_TAG, call.getPeer().getUsername())) {
                // The upgrade dialogs are tagged with the peer's username, so only prompts
                // belonging to the ended call are dismissed.
                DialogManager.dismissDialog(CANCEL_UPGRADE_DIALOG_TAG);
            }
            if (DialogManager.isDialogVisible(INCOMING_UPGRADE_DIALOG_TAG, call.getPeer().getUsername())) {
                DialogManager.dismissDialog(INCOMING_UPGRADE_DIALOG_TAG);
            }

            // Update call on foreground
            setCallOnForeground(mOngoingCalls.size() > 0 ? isCallOnForeground() : false);

            // Update conference on foreground
            ConferenceManager.getInstance().setConferenceOnForeground(
                    mOngoingCalls.size() == 0 ? ConferenceManager.getInstance()
                            .hasOneConferenceActive() : ConferenceManager.getInstance()
                            .isConferenceOnForeground());

            // Cancel call notification before the current call is reset
            if (previousCall != null) {
                // Runs before mCurrentCall is reset. The previous entry's state decides whether a
                // missed-call notification is created.
                cancelCallNotification(call, previousCall.getCall());
            }

            // Listeners are notified even when the null check below returns early.
            for (ICallStateOngoing cb : mCallOngoingCallbacks) {
                cb.onCallTerminated(call);
            }

            // Check for null on the uris
            if (mCurrentCall == null || mCurrentCall.getPeer() == null || call.getPeer() == null) {
                ReportManagerAPI.error(TAG, "URI null while terminating call");
                return;
            }

            // Reset current call
            if (URIUtils.compare(call.getPeer(), mCurrentCall.getPeer()) || mOngoingCalls.size() == 0) {
                // mCurrentCall is cleared only if it was the ended call or no call is left. If
                // handleMultiCallTerminated already switched it to another call, that call stays
                // current.
                mCurrentCall = null;
            }

            DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);

            // Check call termination reason
            onCallTerminatedReason(call, previousCall);
        }
    }

    private void handleMultiCallTerminated(URI uri) {
        // Requires a non-null mCurrentCall. When the ended call is a different peer and the
        // current call is connected, nothing changes. Otherwise, if calls remain, the first key in
        // map iteration order becomes current, with no priority among several remaining calls, and
        // its last video frame is requested. With an empty map, mCurrentCall is left for the
        // caller to reset.
        if (!uri.equals(mCurrentCall.getPeer()) && (mCurrentCall.getState() == Call.State.STATE_CONNECTED)) {
            return;
        }

        ReportManagerAPI.debug(TAG, "onCallTerminated | mOngoingCalls.size()=" + mOngoingCalls.size());

        // Check if there is another call pending/ongoing
        if (hasOneCallActive()) {
            URI uriToRemove = mCurrentCall.getPeer();

            synchronized (mLockOngoingCalls) {
                Set<URI> uris = mOngoingCalls.keySet();
                URI originalUri = uris.iterator().next();
                mCurrentCall = mOngoingCalls.get(originalUri);

                showLastVideoFrame(mCurrentCall.getPeer());

                // This branch only logs; an unestablished remaining call is still made current.
                if (!mCurrentCall.isCallEstablished() || mCurrentCall.getPeer().equals(uriToRemove)) {
                    ReportManagerAPI.debug(TAG, "handleMultiCallTerminated | call not established | peer=" + mCurrentCall.getPeer());
                }
            }
        }
    }

    private void onCallCancelled() {
        // onCallCancelled follows a placeholder hangup or a failed hangup; onCallFailed follows
        // requests refused before reaching CallAPI.
        for (ICallStateChanged cb : mCallChangedCallbacks) {
            cb.onCallCancelled();
        }
    }

    private void onCallFailed() {
        for (ICallStateChanged cb : mCallChangedCallbacks) {
            cb.onCallFailed();
        }
    }

    private void onCallTerminatedReason(Call call, WmcCall previousCall) {
        // Read from the ended call's stored entry, which holds its state from before the
        // disconnect (mCurrentCall has been reset or switched to another call by now).
        boolean callEstablished = previousCall != null && previousCall.isCallEstablished();
        ReportManagerAPI.debug(TAG, "Ringing reason=" + call.getStateRingingReason() + "| "
                + "Disconnected reason=" + call.getStateDisconnectedReason() + " | "
                + "call established=" + callEstablished);

        // An outgoing call that never connected and ends with REASON_TIMEOUT or REASON_DECLINED
        // shows the not-answering dialog; an established or incoming call shows nothing for these
        // reasons. A connection error on an established call reports a lost connection. On an
        // unestablished outgoing call it suggests a CS call when the number qualifies, and
        // otherwise says the call was not established.
        switch (call.getStateDisconnectedReason()) {
            case REASON_CONNECTION_ERROR:
            case REASON_INVALID:
                if (callEstablished) {
                    showMessage(R.string.calls_status_connection_lost, Toast.LENGTH_SHORT);
                } else if (!call.getIncoming()
                        && CallUtils.CallActions.shouldSuggestCsCallDialog(call.getPeer().getUsername())) {
                    // Show the appropriate dialog based on the number type
                    CallUtils.CallActions.suggestCSCallDialog(call.getPeer().getUsername());
                } else {
                    showMessage(R.string.call_not_established_simple, Toast.LENGTH_SHORT);
                }
                break;
            // A lost connection shows the network-lost dialog only for an outgoing call that never
            // connected; established calls get no message here.
            case REASON_CONNECTION_LOST:
                if (!callEstablished && !call.getIncoming()) {
                    CallUtils.CallActions.showNetworkLostDialog(call.getPeer(), call.getHasVideo(), null, null);
                }
                break;
            case REASON_CANCELED:
            case REASON_TERMINATED:
                // Nothing to do here
                break;
            case REASON_TIMEOUT:
            case REASON_DECLINED:
                if (!callEstablished && !call.getIncoming()) {
                    CallUtils.CallActions.showNotAnsweringDialog(call.getPeer(), call.getStateDisconnectedReason());
                }
                break;
            default:
                ReportManagerAPI.warn(TAG, "onCallTerminatedReason | unknown call terminated" +
                        " reason=" + call.getStateDisconnectedReason());
                break;
        }
    }

    private boolean isVoipCall(Call call) {
        // Only TECH_VOIP counts; every other tech returns false, so onCallStateEvent ignores the
        // event.
        switch (call.getTech()) {
            case TECH_VOIP:
                return true;
        }

        return false;
    }

    private void onVoipCallStateEvent(Call call) {
        ReportManagerAPI.debug(TAG, "onCallStateEvent | state=" + call.getState() + " | audioStatus="
                + call.getAudioStatus() + " | uri=" + call.getPeer() + " | mCurrentCall="
                + (mCurrentCall == null ? "-" : mCurrentCall.getPeer()) + " | direction="
                + (call.getIncoming() ? "incoming" : "outgoing"));

        // Setup states refresh the records, notify ICallStateOngoing listeners and post the setup
        // notification. The connected state goes to onCallConnected. Null, unknown and
        // disconnected states end the call.
        switch (call.getState()) {
            case STATE_CALLING:
            case STATE_RINGING: {
                dismissDialogs();
                updateCallState(call);
                onCallEstablished(call.getState());
                launchCallNotification(call);
            }
            break;
            // Connecting marks the call as foreground before the ongoing view starts and hides the
            // conference layer. For incoming calls on platforms with speakerphone mode, the
            // current speaker setting is re-applied now that ringing has stopped.
            case STATE_CONNECTING: {
                // When a call is established, at the beginning the call is set to foreground,
                // so that when on call activity is launched already knows if activity should
                // be launched on foreground or not
                setCallOnForeground(true);

                // Avoid showing the conference call layer
                ConferenceManager.getInstance().setConferenceOnForeground(false);

                // ringing tone is canceled, we have to setSpeakerphone here
                if (call.getIncoming() && PlatformService.getMaxAudioLevels().speakerPhoneMode) {
                    CallUtils.SoundUtils.setSpeakerphone(CallUtils.SoundUtils.isSpeakerphoneOn());
                }

                dismissDialogs();
                updateCallState(call);
                onCallEstablished(call.getState());
                launchCallNotification(call);
            }
            break;
            case STATE_CONNECTED: {
                Call.MediaStatus backupMediaStatus;
                // The previous audio status is read from the stored entry before onCallConnected
                // overwrites it; this assumes the peer already has an entry.
                synchronized (mLockOngoingCalls) {
                    WmcCall wmcCall = mOngoingCalls.get(call.getPeer());
                    backupMediaStatus = wmcCall.getAudioStatus();
                }

                onCallConnected(call);
                onCallAudioStateChanged(backupMediaStatus, call);
                updateCallNotification(call);
            }
            break;
            // NULL and UNKNOWN fall through to DISCONNECTED (no break) after storing the state, so
            // they also stop the composer session, drop the upgrade prompt and run the termination
            // path.
            case STATE_NULL:
            case STATE_UNKNOWN:
                updateCallState(call);
            case STATE_DISCONNECTED:
                mCallsComposerManager.stopSession(call.getPeer());
                dismissUpgradeDowngradeCallIncomingDialog(call.getPeer());
                onCallTerminated(call);
                break;
            default:
                break;
        }
    }

    //
    // Updates the call properties based on event callbacks
    //
    private void updateCallState(Call call) {
        // The map is updated first, so that updateCurrentCallState can resume the stored entry
        // instead of creating a separate object.
        updateGlobalCallState(call);
        updateCurrentCallState(call);
    }

    //
    // Check if the call already exists, in order to replace old values
    // Otherwise if not currently exists a new call is created and added to
    // the ongoing call array
    //
    private void updateGlobalCallState(Call call) {
        // A peer seen for the first time gets a WmcCall built from the event and its timestamp. A
        // known peer keeps its stored call type, and only its Call data is refreshed.
        synchronized (mLockOngoingCalls) {
            if (!mOngoingCalls.containsKey(call.getPeer())) {
                WmcCall requireCreateCall = new WmcCall(call, call.getTimestamp());
                mOngoingCalls.put(call.getPeer(), requireCreateCall);
            } else {
                WmcCall requireUpdateCall = mOngoingCalls.get(call.getPeer());
                requireUpdateCall.updateCall(call, requireUpdateCall.getCallType());
                mOngoingCalls.replace(call.getPeer(), requireUpdateCall);
            }
        }
    }

    private void updateCurrentCallState(Call call) {
        // With no current call, the event's stored entry is adopted and refreshed, or a new
        // WmcCall is made. With a current call for the same peer, it is refreshed in place. Events
        // for other peers never change mCurrentCall here.
        if (mCurrentCall == null || mCurrentCall.getPeer() == null) {
            // The call may already be on the ongoing calls, therefore it
            // can be "resumed" by accessing the map
            if (mOngoingCalls.containsKey(call.getPeer())) {
                mCurrentCall = mOngoingCalls.get(call.getPeer());
                mCurrentCall.updateCall(call, mCurrentCall.getCallType());
            } else {
                mCurrentCall = new WmcCall(call, call.getTimestamp());
            }
        } else if (mCurrentCall.getPeer().equals(call.getPeer())) {
            mCurrentCall.updateCall(call, mCurrentCall.getCallType());
            synchronized (mLockOngoingCalls) {
                mOngoingCalls.replace(mCurrentCall.getPeer(), mCurrentCall);
            }
        }
    }

    /**
     * Method used to update the current call with the call type retrieved before.
     *
     * @param call Call.
     */
    private void updateCurrentCallType(Call call) {
        // Re-applies the call type stored in the map to the event. With no current call, a fresh
        // WmcCall with that type is built and put back under the peer, so the map and mCurrentCall
        // share one object. A matching current call is updated in place.
        synchronized (mLockOngoingCalls) {
            WmcCall ongoingCall = mOngoingCalls.get(call.getPeer());

            if (ongoingCall != null) {
                CallType callType = ongoingCall.getCallType();

                if (mCurrentCall == null || mCurrentCall.getPeer() == null) {
                    mCurrentCall = new WmcCall(call, callType, call.getTimestamp());
                    mOngoingCalls.put(mCurrentCall.getPeer(), mCurrentCall);
                } else if (mCurrentCall.getPeer().equals(call.getPeer())) {
                    mCurrentCall.updateCall(call, callType);
                    mOngoingCalls.replace(mCurrentCall.getPeer(), mCurrentCall);
                }
            } else {
                ReportManagerAPI.warn(TAG, "Unable to update current call type - call not found");
            }
        }
    }

    private void launchCallNotification(Call call) {
        // Only VoIP calls known to the map get a notification, always in the setup state;
        // createCallNotification then filters by the stored state.
        if (call.getTech() != Tech.TECH_VOIP) {
            return;
        }

        WmcCall wmcCall = mOngoingCalls.get(call.getPeer());

        if (wmcCall != null) {
            createCallNotification(call, false, CallNotificationState.INGOING_CALL_OR_CONFERENCE);
        }
    }

    private void updateCallNotification(Call call) {
        // The ongoing notification is refreshed only while the call is in the foreground and no
        // call or conference is pending, so a ringing call's notification is not replaced.
        if (call.getTech() != Tech.TECH_VOIP) {
            return;
        }

        // Only update call notification if call is on foreground
        if (!isCallOnForeground() || getPendingCall() != null
                || ConferenceManager.getInstance().getPendingConference() != null) {
            return;
        }

        createCallNotification(call, true, CallNotificationState.ONGOING_CALL_OR_CONFERENCE);
    }

    private void createCallNotification(Call call, boolean updateDetails,
                                        CallNotificationState callNotificationState) {
        // containsKey is checked outside the lock, then the entry is read again under
        // mLockCallNotification. Only calling, ringing, connecting and connected states produce a
        // notification; the event supplies the peer and the stored entry supplies the state.
        if (!mOngoingCalls.containsKey(call.getPeer())) {
            return;
        }

        synchronized (mLockCallNotification) {
            WmcCall wmcCall = mOngoingCalls.get(call.getPeer());

            if (wmcCall != null) {
                switch (wmcCall.getState()) {
                    case STATE_CALLING:
                    case STATE_RINGING:
                    case STATE_CONNECTING:
                    case STATE_CONNECTED:
                        StatusNotificationCallManager.createCallNotification(updateDetails, call.getPeer(),
                                callNotificationState,
                                StatusNotificationManager.StatusNotificationType.MUTE,
                                BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID);
                        break;
                    case STATE_NULL:
                    case STATE_UNKNOWN:
                    case STATE_DISCONNECTED:
                        ReportManagerAPI.debug(TAG, "invalid state to create call notification");
                        break;
                    default:
                        ReportManagerAPI.warn(TAG, "invalid call state");
                }
            }
        }
    }

    /**
     * Cancel call notification. If on call with other contact, call notification will be updated
     *
     * @param call
     */
    private void cancelCallNotification(Call call, Call prevCall) {
        // Takes the notification lock, then the ongoing-calls lock. updateCallNotification
        // re-enters the notification lock on the same thread, which Java monitors allow. Code that
        // nests these two locks should keep this order.
        synchronized (mLockCallNotification) {
            ReportManagerAPI.debug(TAG, "Going to cancel cal notification for uri=" + call.getPeer()
                    + " and state=" + call.getState());

            synchronized (mLockOngoingCalls) {
                // If a call remains, the notification is rebuilt for the first one in map order.
                // With no call and no conference it is cancelled; with a conference still active
                // it is left to the conference block below.
                if (hasOneCallActive()) {
                    Set<URI> uris = mOngoingCalls.keySet();
                    Iterator<URI> nextUris = uris.iterator();
                    if (nextUris.hasNext()) {
                        URI uri = nextUris.next();
                        updateCallNotification(mOngoingCalls.get(uri).getCall());
                    }
                } else if (!ConferenceManager.getInstance().hasOneConferenceActive()) {
                    // If there is no other call active an no conference, simply cancel the call notification
                    cancelCallNotification(call.getPeer());
                }
            }

            // Check if should set conference as foreground
            if (!isCallOnForeground() && ConferenceManager.getInstance().isConferenceOnForeground()
                    && getPendingCall() == null) {
                // If the call is not on foreground, but the conference is in foreground on the
                // notification bar, then create the conference notification right after terminating
                // the call on foreground
                StatusNotificationCallManager.createCallNotification(true,
                        ConferenceManager.getInstance().getCurrentConferenceURI(),
                        CallNotificationState.ONGOING_CALL_OR_CONFERENCE,
                        StatusNotificationManager.StatusNotificationType.MUTE,
                        BaseNotification.StatusNotificationID.NOTIFICATION_CONFERENCE_ID);
            }

            // Create missed call notification
            if (prevCall.getState() != Call.State.STATE_CONNECTING
                    && prevCall.getState() != Call.State.STATE_CONNECTED
                    && prevCall.getState() != Call.State.STATE_DISCONNECTED
                    && call.getIncoming()) {
                // Only notify user if reason is correctly set
                switch (call.getStateDisconnectedReason()) {
                    // An incoming call whose stored state never reached connecting, connected or
                    // disconnected, ending for one of these reasons, gets a missed-call
                    // notification with ticker. For example, ringing then REASON_CANCELED creates
                    // one, an answered call does not, and REASON_DECLINED or REASON_INVALID create
                    // none.
                    case REASON_CANCELED:
                    case REASON_TERMINATED:
                    case REASON_CONNECTION_ERROR:
                    case REASON_CONNECTION_LOST:
                    case REASON_TIMEOUT:
                        StatusNotificationCallManager.createCallNotification(true, call.getPeer(),
                                CallNotificationState.MISSED_CALL_OR_CONFERENCE,
                                StatusNotificationManager.StatusNotificationType.MUTE_WITH_TICKER,
                                BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID);
                        break;
                }
            }
        }
    }

    /**
     * Cancel notification
     * Called when a call has been cancelled without the main common utility being gone through
     *
     * @param uri
     */
    private void cancelCallNotification(URI uri) {
        // The notification is identified by the URI's hashCode together with the call notification
        // id.
        StatusNotificationCallManager.cancelNotification(uri.hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID);
    }

    /*************************************************************************************************/

    /*************************************************************************************************/
    /*                                  Ingoing Handler Views                                        */
    /*************************************************************************************************/
    private void launchIngoingCallView(URI uri, Call.Tech callTech) {
        // Only VoIP calls open a view: tablets use the notification-style intent and phones the
        // full ingoing call screen, each after requesting audio focus.
        switch (callTech) {
            case TECH_VOIP:
                if (DeviceUtils.isTablet()) {
                    launchIngoingCallTabletView(uri);
                } else {
                    launchIngoingCallPhoneView(uri);
                }
                break;
            default:
                break;
        }
    }

    private void launchIngoingCallPhoneView(URI uri) {
        ReportManagerAPI.debug(TAG, "launchIngoingCallPhoneView | uri=" + uri);

        SoundUtils.requestAudioFocus();

        COMLib.getContext().startActivity(IntentCreator.Calls.ingoingCallIntent(uri));
    }

    private void launchIngoingCallTabletView(URI uri) {
        SoundUtils.requestAudioFocus();

        COMLib.getContext().startActivity(IntentCreator.Calls.ingoingCallNotificationIntent(uri));
    }
    /*************************************************************************************************/

    /*************************************************************************************************/
    /*                                    ModifyCallType Handler                                     */
    /*************************************************************************************************/
    private ICustomDialogAction getModifyCallTypeAcceptAction(final URI uri) {
        // All three steps clear dialogs and the notification before accepting. A running
        // CameraRecorderActivity is first made to release the camera and finish. The dialog, the
        // changed-call dialog and the upgrade notification are then cleared before the accept is
        // sent.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                if (Utils.isActivityRunning(CameraRecorderActivity.class)) {
                    ((CameraRecorderActivity) BaseActivity.getCurrentActivity()).forceCameraRelease();
                    ((CameraRecorderActivity) BaseActivity.getCurrentActivity()).finishActivity();
                }

                DialogManager.dismissDialog(dialog);

                DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);
                StatusNotificationCallManager
                        .cancelNotificationByState(CallNotificationState.UPGRADE_CALL_OR_CONFERENCE);

                acceptModifyCall(uri);
            }
        };
    }

    private void acceptModifyCall(URI uri) {
        // Accept and reject both dismiss the changed-call dialog in their callback, whatever the
        // result. Failures are only logged; the final outcome arrives through
        // onModifyCallTypeStateEvent.
        CallAPI.acceptModifyCall(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);

                if (!success) {
                    ReportManagerAPI.warn(TAG, "Unable to modify call state at the moment");
                }
            }
        }, uri);
    }

    private void rejectModifyCall(URI uri) {
        CallAPI.rejectModifyCall(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);

                if (!success) {
                    ReportManagerAPI.warn(TAG, "Unable to reject call state at the moment");
                }
            }
        }, uri);
    }

    private ICustomDialogAction getModifyCallTypeCancelAction(final URI uri) {
        // Backs the Cancel button of the outgoing waiting dialog and cancels the pending change
        // for that peer.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);

                CallAPI.cancelModifyCall(new CallActionCallback() {
                    @Override
                    public void onCallAction(URI uri, boolean success) {
                        DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);

                        if (!success) {
                            ReportManagerAPI.warn(TAG, "Unable to cancel call state at the moment");
                        }
                    }
                }, uri);
            }
        };
    }

    private ICustomDialogAction getModifyCallTypeRejectAction(final URI uri) {
        // Counterpart of the accept action without the camera release: it clears the dialog and
        // the upgrade notification, then rejects.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);

                StatusNotificationCallManager
                        .cancelNotificationByState(CallNotificationState.UPGRADE_CALL_OR_CONFERENCE);

                rejectModifyCall(uri);
            }
        };
    }

    private void modifyCallTypeStateEventForOnHoldCalls(Call call, CallType callType,
                                                        ModifyCallTypeState modifyCallTypeState, ModifyCallTypeStateReason modifyCallTypeStateReason) {
        // Handles change events for calls other than the current one. A finished change (state
        // NULL) only stores the new type on the entry, and an in-progress one is answered
        // automatically; nothing is shown to the user.
        if (call == null || call.getPeer() == null || !mOngoingCalls.containsKey(call.getPeer())) {
            ReportManagerAPI.warn(TAG, "Call not found on list");
            return;
        }

        WmcCall wmcCall = mOngoingCalls.get(call.getPeer());

        if (wmcCall == null) {
            return;
        }

        switch (modifyCallTypeState) {
            case MODIFY_CALLTYPE_STATE_NULL:
                wmcCall.updateCall(call, callType);
                synchronized (mLockOngoingCalls) {
                    mOngoingCalls.replace(call.getPeer(), wmcCall);
                }
                break;
            case MODIFY_CALLTYPE_STATE_IN_PROGRESS:
                modifyCallStateInProgressForOnHoldCalls(call, callType, modifyCallTypeStateReason);
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unknown ModifyCallTypeState");
                break;
        }
    }

    private void modifyCallStateInProgress(Call call, CallType callType, ModifyCallTypeStateReason modifyCallTypeStateReason) {

        // Runs on the main thread. Incoming: a change to a non-video type, that is a downgrade, is
        // accepted automatically; a video upgrade is rejected while another call is pending and
        // otherwise offered to the user. Outgoing: a video upgrade shows the waiting dialog only
        // when calls_allow_video_upgrade_dialog is enabled. Terminal reasons are ignored here.
        switch (modifyCallTypeStateReason) {
            case MODIFY_CALLTYPE_REASON_INCOMING:
                if (!isVideoCallType(callType)) {
                    acceptModifyCall(call.getPeer());
                } else {
                    // If there is a pending call reject the request
                    if (getPendingCall() != null) {
                        rejectModifyCall(call.getPeer());
                    } else {
                        showUpgradeDowngradeCallIncoming(call,
                                R.string.calls_video_upgrade, R.string.calls_video_upgrade_incoming,
                                call.getPeer(), getModifyCallTypeAcceptAction(call.getPeer()),
                                getModifyCallTypeRejectAction(call.getPeer()));
                    }
                }
                break;
            case MODIFY_CALLTYPE_REASON_OUTGOING:
                if (isVideoCallType(callType)
                        && ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
                        "calls_allow_video_upgrade_dialog")) {
                    showUpgradeDowngradeCallWaitingDialog(R.string.calls_video_upgrade,
                            R.string.calls_video_upgrade_outgoing, call.getPeer(),
                            getModifyCallTypeCancelAction(call.getPeer()));
                }
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_CANCELLED:
            case MODIFY_CALLTYPE_REASON_TERMINATED_FAILURE:
            case MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS:
            case MODIFY_CALLTYPE_REASON_UNKNOWN:
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unexpected modifyCallStateInProgress | "
                        + "ModifyCallTypeStateReason=" + modifyCallTypeStateReason);
                break;
        }
    }

    private void modifyCallStateInProgressForOnHoldCalls(Call call, CallType callType, ModifyCallTypeStateReason modifyCallTypeStateReason) {
        // Held calls never prompt: incoming downgrades are accepted and upgrades rejected
        // automatically, and outgoing requests on them are ignored.
        switch (modifyCallTypeStateReason) {
            case MODIFY_CALLTYPE_REASON_INCOMING:
                if (!isVideoCallType(callType)) {
                    acceptModifyCall(call.getPeer());
                } else {
                    rejectModifyCall(call.getPeer());
                }
                break;
            case MODIFY_CALLTYPE_REASON_OUTGOING:
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unexpected modifyCallStateInProgress | "
                        + "ModifyCallTypeStateReason=" + modifyCallTypeStateReason);
                break;
        }
    }

    private void modifyCallStateTerminated(Call.State state, CallType callType,
                                           ModifyCallTypeStateReason modifyCallTypeStateReason, boolean incoming) {
        // callType is the type the call has after the change. A cancelled upgrade leaves a voice
        // type, so !isVideoCallType picks 'upgrade cancelled'; a failed downgrade leaves a video
        // type, so isVideoCallType picks 'downgrade failed'. Toasts appear only on connected
        // calls, and for cancel or reject only when the change was not incoming.
        ReportManagerAPI.warn(TAG, "modifyCallStateTerminated | ModifyCallTypeStateReason="
                + modifyCallTypeStateReason);

        DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);

        StatusNotificationCallManager
                .cancelNotificationByState(CallNotificationState.UPGRADE_CALL_OR_CONFERENCE);

        switch (modifyCallTypeStateReason) {
            case MODIFY_CALLTYPE_REASON_INCOMING:
            case MODIFY_CALLTYPE_REASON_OUTGOING:
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_CANCELLED:
            case MODIFY_CALLTYPE_REASON_TERMINATED_REJECTED:
                DialogManager.dismissDialog(CANCEL_UPGRADE_DIALOG_TAG);
                DialogManager.dismissDialog(INCOMING_UPGRADE_DIALOG_TAG);

                if (state == Call.State.STATE_CONNECTED && !incoming) {
                    showMessage(!isVideoCallType(callType) ? R.string.call_upgrade_to_video_cancelled
                            : R.string.call_downgrade_to_voice_cancelled, Toast.LENGTH_SHORT);
                }
                onUpdateCallFailed();
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_FAILURE:
            case MODIFY_CALLTYPE_REASON_UNKNOWN:
                DialogManager.dismissDialog(CANCEL_UPGRADE_DIALOG_TAG);
                DialogManager.dismissDialog(INCOMING_UPGRADE_DIALOG_TAG);

                if (state == Call.State.STATE_CONNECTED) {
                    showMessage(isVideoCallType(callType) ? R.string.call_downgrade_to_voice_failed
                            : R.string.call_upgrade_to_video_failed, Toast.LENGTH_SHORT);
                }
                onUpdateCallFailed();
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS:
                DialogManager.dismissDialog(CANCEL_UPGRADE_DIALOG_TAG);
                DialogManager.dismissDialog(INCOMING_UPGRADE_DIALOG_TAG);

                if (isVideoCallType(callType)) {
                    onUpgradeToVideoCall();
                } else {
                    onDowngradeToVoiceCall();
                }
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unexpected modifyCallStateTerminated | "
                        + "ModifyCallTypeStateReason=" + modifyCallTypeStateReason);
                break;
        }
    }

    private void onUpgradeToVideoCall() {
        // onUpgradeToVideoCall expects mCurrentCall to be set. With listeners registered, or a
        // current call that is not connected, the front camera is preset and listeners are
        // notified. With no listener and a connected call, the ongoing view is launched instead.
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = false;
        }

        // If there are no call update callbacks (aka no ongoing view is being displayed) then the
        // ongoing call view is launched
        if (mCallUpdateCallbacks.size() != 0 || mCurrentCall.getState() != Call.State.STATE_CONNECTED) {
            // Set a default CameraId (front facing)
            if (mCurrentCall != null) {
                mCurrentCall.setCameraId(CameraFacing.FrontCamera);
            }

            for (ICallUpdate cb : mCallUpdateCallbacks) {
                cb.onUpgradeToVideoCall();
            }
        } else {
            onSingleCallConnectedPhone(mCurrentCall.getPeer());
        }
    }

    private void onDowngradeToVoiceCall() {
        // Clears the in-progress flag and notifies every ICallUpdate listener; no view is launched
        // for a downgrade.
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = false;
        }

        for (ICallUpdate cb : mCallUpdateCallbacks) {
            cb.onDowngradeToVoiceCall();
        }
    }

    private void onUpdateCall(boolean modifyCallTypeInProgress, boolean incoming) {
        // Both flags are written together under the modify lock. Every ICallUpdate listener then
        // gets onUpdateCall, including when a change ends (false).
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = modifyCallTypeInProgress;
            mModifyCallTypeInProgressIncoming = incoming;
        }

        for (ICallUpdate cb : mCallUpdateCallbacks) {
            cb.onUpdateCall();
        }
    }

    private void onUpdateCallFailed() {
        // Clears only the in-progress flag; the incoming flag keeps its last value until the next
        // onUpdateCall.
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = false;
        }

        for (ICallUpdate cb : mCallUpdateCallbacks) {
            cb.onUpdateCallFailed();
        }
    }

    private void modifyCallType(URI uri, ModifyCallType newCallType) {
        ReportManagerAPI.debug(TAG, "modifyCallType | uri=" + uri + " | newCallType=" + newCallType);
        // The CallAPI callback only logs and dismisses the changed-call dialog; the change itself
        // completes through onModifyCallTypeStateEvent.
        CallAPI.modifyCall(new CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "Toggle button | onCallAction | uri=" + uri + " | success=" + success);
                DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);
            }
        }, uri, newCallType);
    }

    private void showUpgradeDowngradeCallWaitingDialog(int title, int message, URI uri,
                                                       ICustomDialogAction action) {
        // A persistent low-priority dialog with the peer username as tag. Its Cancel button exists
        // only with calls_allow_cancel_video_upgrade_downgrade enabled. Without the button, the
        // dialog closes only when the terminated handlers or onCallTerminated dismiss it.
        DialogParams.Builder customDialogParamsBuilder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId(CANCEL_UPGRADE_DIALOG_TAG)
                .tag(uri.getUsername())
                .title(COMLib.getContext().getString(title))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(COMLib.getContext().getString(message))
                .persistent(true);

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
                "calls_allow_cancel_video_upgrade_downgrade")) {
            customDialogParamsBuilder.addButton(COMLib.getContext().getString(R.string.dialog_cancel),
                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, action);
        }

        DialogManager.createDialog(customDialogParamsBuilder.build());
    }

    private void showUpgradeDowngradeCallIncoming(Call call, int title, int message, URI uri,
                                                  ICustomDialogAction acceptAction, ICustomDialogAction rejectAction) {
        // A dialog is used only when the app is in the foreground, the screen is on and
        // isCallActivityOnForeground() returns true. Otherwise a notification with sound and
        // vibration is posted.
        if (Utils.isApplicationInForeground() && Utils.isScreenOn()
                && !isCallActivityOnForeground()) {
            showUpgradeDowngradeCallIncomingDialog(title, message, uri, acceptAction, rejectAction);
        } else {
            showUpgradeDowngradeCallIncomingNotification(call);
        }
    }

    private void showUpgradeDowngradeCallIncomingNotification(Call call) {
        // Posted only for peers still in the map, under the call notification id.
        WmcCall wmcCall = mOngoingCalls.get(call.getPeer());

        if (wmcCall != null) {
            StatusNotificationCallManager.createCallNotification(false, wmcCall.getPeer(),
                    CallNotificationState.UPGRADE_CALL_OR_CONFERENCE,
                    StatusNotificationManager.StatusNotificationType.PLAY_SOUND_AND_VIBRATE,
                    BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID);
        }
    }

    private void showUpgradeDowngradeCallIncomingDialog(int title, int message, URI uri,
                                                        ICustomDialogAction acceptAction, ICustomDialogAction rejectAction) {
        // Besides the Accept/Reject dialog, a notification sound and a vibration are played each
        // time it is shown.
        DialogParams customDialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId(INCOMING_UPGRADE_DIALOG_TAG)
                .tag(uri.getUsername())
                .title(COMLib.getContext().getString(title))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(COMLib.getContext().getString(message))
                .persistent(true)
                .addButton(COMLib.getContext().getString(R.string.dialog_accept),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, acceptAction)
                .addButton(COMLib.getContext().getString(R.string.dialog_reject),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, rejectAction)
                .build();

        DialogManager.createDialog(customDialogParams);

        SoundUtils.playNotificationSound();
        Utils.vibrateDevice();
    }

    private boolean isCallActivityOnForeground() {
        // Returns true when the checked activity is not running: TabNavActivity on tablets,
        // CallsOngoingCallActivity on phones.
        if (DeviceUtils.isTablet()) {
            return !Utils.isActivityRunning(TabNavActivity.class);
        } else {
            return !Utils.isActivityRunning(CallsOngoingCallActivity.class);
        }
    }

    private void dismissUpgradeDowngradeCallIncomingDialog(URI uri) {
        // Matches by dialog id plus peer username, so prompts for other calls stay open.
        DialogManager.dismissDialogByTag(INCOMING_UPGRADE_DIALOG_TAG, uri.getUsername());
    }
    /*************************************************************************************************/

    /*************************************************************************************************/
    /*                                Call Establishment Dialogs Handlers                            */
    /*************************************************************************************************/
    private void showWeakDataConnectionDialog() {
        // An error dialog with a single dismiss button; it also closes by itself 30000 ms later
        // through a Handler on the main looper.
        DialogParams customDialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId(DIALOG_CALL_WEAK_DATA_CONNECTION)
                .title(COMLib.getContext().getString(R.string.dialog_error))
                .message(COMLib.getContext().getString(R.string.call_dialer_low_bandwidth))
                .addButton(COMLib.getContext().getString(R.string.dialog_dismiss),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();

        DialogManager.createDialog(customDialogParams);

        // Set a 30 second timeout to the dialog
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.debug(TAG, "dismiss weak data connection after timeout");
                DialogManager.dismissDialog(DIALOG_CALL_WEAK_DATA_CONNECTION);
            }
        }, 30000);
    }

    private void showLowBatteryDialog(final URI callUri, final CallType callType,
                                      final boolean isIntercept) {
        // Uses the same dialog id as the weak data connection dialog. Continue re-checks the URI
        // and the camera and places the call through makeCall directly, so createCall adds no map
        // entry or notification. Cancel reports failure and stops the composer session for the
        // URI.
        DialogParams customDialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId(DIALOG_CALL_WEAK_DATA_CONNECTION)
                .title(COMLib.getContext().getString(R.string.dialog_title_low_battery))
                .message(COMLib.getContext().getString(R.string.dialog_low_battery_message))
                .persistent(true)
                .addButton(COMLib.getContext().getString(R.string.dialog_continue),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);

                                if (callUri.isValid()) {
                                    // If a video call is desired check if there is any camera available
                                    if (CallUtils.isVideoCallType(callType)
                                            && !CallUtils.DeviceCamera.hasAtLeastOneCameraAvailable()) {
                                        showNoCameraAvailableDialog(callUri, isIntercept);
                                    } else {
                                        makeCall(callUri, callType);
                                    }
                                } else {
                                    onMakeCallResult(false);
                                }
                            }
                        })
                .addButton(COMLib.getContext().getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                onMakeCallResult(false);
                                mCallsComposerManager.stopSession(callUri);
                            }
                        })
                .build();

        DialogManager.createDialog(customDialogParams);
    }

    private void showNoConnectionDialog(final URI callUri, CallType callType) {
        String title = "";
        String message = "";
        ICustomDialogAction positiveAction = null;
        ICustomDialogAction negativeAction = null;
        boolean showDialog = true;

        // Voice with CS available: the message depends on the master switch, and a CS button opens
        // the native dialler if CALL_PHONE is granted. Voice without CS shows only a toast and no
        // dialog. Video uses the same messages without the CS button, and unknown types show
        // nothing. Any dialog shown closes itself after 30000 ms.
        switch (callType) {
            case CALLTYPE_VOICE:
            case CALLTYPE_VOICE_ONLY:
            case CALLTYPE_VOICE_BREAKOUT:
            case CALLTYPE_VOICE_ONLY_BREAKOUT:
                title = COMLib.getContext().getString(R.string.dialog_title_voice_call);
                // Check if is available the fallback to CS call
                if (SelfCapabilities.isCSCallAvailable()) {
                    // Check for master switch disabled
                    if (!Preferences.isMasterSwitchEnabled()) {
                        message = COMLib.getContext().getString(
                                R.string.dialog_message_call_unable_service_disabled_sugest_native_call);
                    } else {
                        // Service is enabled but not registered
                        message = COMLib.getContext().getString(
                                R.string.dialog_message_call_unable_unregistered_sugest_native_call);
                    }

                    // Construct positive action to invoke the stock dialer app
                    positiveAction = new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            if (PermissionUtils.hasSelfPermission(WmcApplication.getContext(), Manifest.permission.CALL_PHONE)) {
                                ReportManagerAPI.debug(TAG, "start cs call from non activity"
                                        + " to number: " + callUri.getUsername());
                                COMLib.getContext().startActivity(
                                        IntentCreator.Calls.startCsCallFromNonActivity(callUri.getUsername()));
                            }
                        }
                    };
                    // Construct negative action
                    negativeAction = new ICustomDialogAction() {
                        @Override
                        public void onSelection(@NonNull DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    };
                } else {
                    // CS call not available; simply show a message to the user
                    showDialog = false;
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "SIM card is not available. Cannot fallback to CS call");
                    showMessage(R.string.call_not_established_simple, Toast.LENGTH_SHORT);
                }
                break;
            case CALLTYPE_VIDEO:
            case CALLTYPE_VIDEO_ONLY:
            case CALLTYPE_VIDEO_BREAKOUT:
            case CALLTYPE_VIDEO_ONLY_BREAKOUT:
                title = COMLib.getContext().getString(R.string.dialog_title_video_call);
                // Check for master switch disabled
                if (!Preferences.isMasterSwitchEnabled()) {
                    message = COMLib.getContext().getString(R.string.dialog_message_call_unable_service_disabled);
                } else {
                    // Service is enabled but not registered
                    message = COMLib.getContext().getString(R.string.dialog_message_call_unable_unregistered);
                }
                // Construct negative action
                negativeAction = new ICustomDialogAction() {
                    @Override
                    public void onSelection(@NonNull DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                };
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unknown call type - " + callType);
                showDialog = false;
                break;
        }

        if (showDialog) {
            DialogParams.Builder paramsBuilder = new DialogParams.Builder(
                    DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_HIGH)
                    .dialogId(DIALOG_CALL_VOIP_UNAVAILABLE)
                    .title(title)
                    .message(message);
            if (negativeAction != null) {
                paramsBuilder.addButton(COMLib.getContext().getString(R.string.dialog_dismiss),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, negativeAction);
            }
            if (positiveAction != null) {
                paramsBuilder.addButton(COMLib.getContext().getString(R.string.cs_call),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, positiveAction);
            }

            DialogManager.createDialog(paramsBuilder.build());

            // Set a 30 second timeout to the dialog
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ReportManagerAPI.debug(TAG, "dismiss unable to call dialog after timeout");
                    DialogManager.dismissDialog(DIALOG_CALL_VOIP_UNAVAILABLE);
                }
            }, 30000);
        }
    }

    private void showMaximumCallsReachedDialog() {
        // Informational only: one OK button that dismisses the dialog, and the refused call is not
        // kept anywhere.
        DialogParams.Builder customDialogParamsBuilder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId(DIALOG_MAXIMUM_CALLS_REACHED)
                .title(COMLib.getContext().getString(R.string.setting_header_calls))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(COMLib.getContext().getString(R.string.voip_dialog_maxsimultaneous_reached))
                .persistent(true)
                .addButton(COMLib.getContext().getString(R.string.dialog_ok),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        });

        DialogManager.createDialog(customDialogParamsBuilder.build());
    }
    /*************************************************************************************************/

    /*************************************************************************************************/
    /*                                 Make Call Callback Handler                                    */
    /*************************************************************************************************/
    @Override
    public void onMakeCall(URI uri, boolean success) {
        // On failure, the toast appears only if the entry still exists, so a call already hung up
        // fails silently. mCurrentCall is cleared, the entry removed, the composer session stopped
        // and the notification cancelled. ICallStateResult listeners hear the result in both
        // cases.
        ReportManagerAPI.info(TAG, "on make call: " + uri + " success: " + success);
        if (!success) {
            if (mOngoingCalls.containsKey(uri)) {
                showMessage(R.string.call_dialer_not_registered, Toast.LENGTH_SHORT);
            }

            mCurrentCall = null;

            synchronized (mLockOngoingCalls) {
                mOngoingCalls.remove(uri);
            }

            mCallsComposerManager.stopSession(uri);
            cancelCallNotification(uri);
        }

        onMakeCallResult(success);
    }
    /*************************************************************************************************/

    /*************************************************************************************************/
    /* Incoming Call Callback Handler                                                               */
    /*************************************************************************************************/
    @Override
    public void onIncomingCall(Call call, CallType type) {
        // The new call becomes current only when none is. Otherwise it waits in the map, and
        // answerCall's multi-call path holds the current call first. Putting the entry replaces
        // any stored call for the same peer.
        ReportManagerAPI.debug(TAG, "onIncomingCall | uri=" + call.getPeer());

        CallUtils.Notifications.hideNotificationDrawer();

        DialogManager.dismissDialog(DIALOG_CALL_NOT_ANSWERING);
        DialogManager.dismissDialog(DIALOG_CALL_WEAK_DATA_CONNECTION);

        WmcCall incomingCall = new WmcCall(call, type);

        if (mCurrentCall == null) {
            mCurrentCall = incomingCall;
        }

        synchronized (mLockOngoingCalls) {
            mOngoingCalls.put(incomingCall.getPeer(), incomingCall);
        }

        switch (type) {
            case CALLTYPE_VIDEO:
            case CALLTYPE_VIDEO_ONLY:
            case CALLTYPE_VIDEO_BREAKOUT:
            case CALLTYPE_VIDEO_ONLY_BREAKOUT:
            case CALLTYPE_VOICE:
            case CALLTYPE_VOICE_ONLY:
            case CALLTYPE_VOICE_BREAKOUT:
            case CALLTYPE_VOICE_ONLY_BREAKOUT:
                DialogManager.dismissDialog(CHANGED_CALL_NOTIFICATION_DIALOG_TAG);
                launchIngoingCallView(incomingCall.getPeer(), call.getTech());
                break;
            // Unknown call types are rejected through rejectCall; the entry added above is not
            // removed here.
            case CALLTYPE_UNKNOWN:
                rejectCall(incomingCall.getPeer());
                break;
            default:
                break;
        }
    }

    /*************************************************************************************************/
    /*                                Call State Callback Handler                                    */
    /*************************************************************************************************/

    @Override
    public void onCallStateEvent(Call call) {
        // Non-VoIP events are dropped before any state is touched.
        if (isVoipCall(call)) {
            onVoipCallStateEvent(call);
        }
    }

    /**
     * Clears the dialog tagged FLASH_SMS_TAG when a call enters a setup state.
     */
    private void dismissDialogs() {
        DialogManager.dismissDialogByTag(FLASH_SMS_TAG);
    }

    @Override
    public void onModifyCallTypeStateEvent(final Call call, final CallType callType,
                                           ModifyCallTypeState modifyCallTypeState, ModifyCallTypeStateReason modifyCallTypeStateReason,
                                           final boolean incoming) {
        ReportManagerAPI.debug(TAG, "onModifyCallTypeStateEvent | Peer: " + call.getPeer().getUsername() +
                " | CallType: " + callType + " | Tech:" + call.getTech() + " | Incoming: " + call.getIncoming() +
                " | Direction: " + incoming + " | ModifyCallTypeState: " + modifyCallTypeState +
                " | ModifyCallTypeStateReason: " + modifyCallTypeStateReason);

        // Events for a peer other than the current call go to the on-hold handler, which never
        // prompts.
        if (mCurrentCall == null || mCurrentCall.getPeer() == null || !mCurrentCall.getPeer().equals(call.getPeer())) {
            ReportManagerAPI.debug(TAG, "Update from one of the calls on hold");
            modifyCallTypeStateEventForOnHoldCalls(call, callType, modifyCallTypeState,
                    modifyCallTypeStateReason);
            return;
        }

        // A finished change reported for a disconnected call is dropped.
        if (!isCallTypeAllowedForCallTypeStateEvent(call, modifyCallTypeState)) {
            ReportManagerAPI.warn(TAG, "invalid call state to the current call type state, call: "
                    + ObjectPrinter.toString(call) + " type state: " + modifyCallTypeState);
            return;
        }

        switch (modifyCallTypeState) {
            case MODIFY_CALLTYPE_STATE_IN_PROGRESS:
                // The prompt or waiting dialog is posted to the main looper. The in-progress flags
                // and onUpdateCall run immediately on the calling thread, so listeners may hear of
                // the update before the dialog appears.
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        modifyCallStateInProgress(call, callType, modifyCallTypeStateReason);
                    }
                });

                onUpdateCall(true, incoming);
                break;
            case MODIFY_CALLTYPE_STATE_NULL:
                // The resulting type is stored on mCurrentCall and its entry first, so the
                // terminated handling and the listeners see the new type. onUpdateCall(false, …)
                // then runs after the success or failure notifications.
                mCurrentCall.updateCall(call, callType);

                synchronized (mLockOngoingCalls) {
                    mOngoingCalls.replace(mCurrentCall.getPeer(), mCurrentCall);
                }

                modifyCallStateTerminated(call.getState(), callType, modifyCallTypeStateReason,
                        incoming);

                onUpdateCall(false, incoming);
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unknown ModifyCallTypeState");
                break;
        }
    }

    private boolean isCallTypeAllowedForCallTypeStateEvent(Call call, ModifyCallTypeState modifyCallTypeState) {
        // Only one combination is refused, a finished change (NULL) on a disconnected call; every
        // in-progress event passes.
        switch (modifyCallTypeState) {
            case MODIFY_CALLTYPE_STATE_NULL:
                if (call.getState() == Call.State.STATE_DISCONNECTED) {
                    return false;
                }
                break;
            default:
                break;
        }


        return true;
    }
    /*************************************************************************************************/

    private void showNoCameraAvailableDialog(final URI callUri, final boolean isIntercept) {
        // Proceed restarts the whole flow through makeIpCall as CALLTYPE_VOICE with the same
        // intercept flag, so every canMakeCall check runs again.
        DialogParams customDialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId(DIALOG_CAMERA_UNAVAILABLE)
                .title(COMLib.getContext().getString(R.string.dialog_title_video_call))
                .message(COMLib.getContext().getString(R.string.call_unavailable_camera))
                .addButton(COMLib.getContext().getString(R.string.acs_activation_login_proceed),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                makeIpCall(callUri, CallType.CALLTYPE_VOICE, isIntercept);
                            }
                        })
                .addButton(COMLib.getContext().getString(R.string.cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();

        DialogManager.createDialog(customDialogParams);
    }

    private void showNoCameraAvailableForUpgradeDialog() {
        // Offers only Cancel, which reports onUpdateCallFailed to ICallUpdate listeners; nothing
        // else ends the attempted upgrade.
        DialogParams customDialogParams = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId(DIALOG_CAMERA_UNAVAILABLE)
                .title(COMLib.getContext().getString(R.string.dialog_title_video_call))
                .message(COMLib.getContext().getString(R.string.call_camera_operation_fail))
                .addButton(COMLib.getContext().getString(R.string.cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(@NonNull DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                                onUpdateCallFailed();
                            }
                        })
                .build();

        DialogManager.createDialog(customDialogParams);
    }
    /*************************************************************************************************/

    /*************************************************************************************************/
    /* Attaching Call Callback Handler                                                               */
    /*************************************************************************************************/
    @Override
    public void onAttachingCall(Call call, CallType callType) {
        // An attaching call is stored, and made current if no call is, and ICallStateOngoing
        // listeners get its state. No view or notification is launched here.
        ReportManagerAPI.debug(TAG, "onAttachingCall. call=" + ObjectPrinter.toString(call)
                + "; callType=" + callType);

        updateCallState(call);
        onCallEstablished(call.getState());
    }
    /*************************************************************************************************/
}
