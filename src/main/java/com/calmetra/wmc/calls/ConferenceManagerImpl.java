/*
 * Tracks the app's conference calls and connects them to the conference library in both
 * directions. User actions (start, merge, attach, invite, answer, reject, leave, hold, unhold,
 * swap, mute) are checked against a map of ongoing conferences keyed by URI and a separate
 * "current" conference, then sent to ConferenceCallAPI with callbacks. Library events (incoming,
 * attaching, state updated, participant updated, call-type modification) update that map and the
 * current conference, launch call screens, post or cancel status notifications, and notify three
 * subscriber lists. Boolean flags for creation, foreground, call-type change and swap are set
 * around each asynchronous request and cleared in its callback or a later event. The foreground
 * flag is kept opposite to the one in CallsManager, so only one of call or conference counts as
 * foreground.
 */
package com.calmetra.wmc.calls;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ConferenceCallParticipant;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.cb.IConferenceManager;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.cb.IConferenceUpdate;
import com.calmetra.wmc.calls.cb.IConferenceWaitingEvent;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.media.camera.CameraRecorderActivity;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationCallManager;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself for five kinds of library conference events and also serves as the app's
 * IConferenceManager, so a single instance holds all conference state; the event handlers at the
 * end of the class are the entry points that the library calls.
 */
public class ConferenceManagerImpl
        implements ConferenceCallAPI.EventAttachingConferenceCallCallback,
        ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback,
        ConferenceCallAPI.EventConferenceCallUpdatedCallback,
        ConferenceCallAPI.EventIncomingConferenceCallCallback,
        ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback,
        IConferenceManager {

    /**
     * Current conference call
     */
    private WmcConference mCurrentConference;

    /**
     * Synchronization field to block the access to {@link #mOngoingConferences} structure
     */
    private final Object mLockOngoingConferences = new Object();

    /**
     * Synchronization field to set {@link #mModifyCallTypeInProgress} value
     */
    private final Object mModifyCallTypeLockObject = new Object();

    /**
     * Synchronization field to set {@link #mConferenceOnForeground} value
     */
    private final Object mLockConferenceOnForeground = new Object();

    /**
     * Synchronization field for conference notification (Ongoing/Ingoing) operations
     */
    private final Object mLockConferenceNotification = new Object();

    /**
     * Synchronization field to set {@link #mConferenceCreationInProgress} value
     */
    private final Object mConferenceCreationLockObject = new Object();

    /**
     * Synchronization field to set {@link #mMultiConferenceSwapInProgress} value
     */
    private final Object mMultiConferenceSwapLockObject = new Object();

    /**
     * Flag that defines if the conference is on foreground
     */
    private boolean mConferenceOnForeground;

    /**
     * Flag that defines if a conference modify operation (call type) is ongoing
     */
    private boolean mModifyCallTypeInProgress;

    /**
     * Flag that defines if a conference modify operation (call creation) is ongoing
     */
    private boolean mConferenceCreationInProgress;

    /**
     * Flag that defines if a conference modify operation (call swap) is ongoing
     */
    private boolean mMultiConferenceSwapInProgress;

    /**
     * Current ongoing conferences in the app.
     */
    private ConcurrentHashMap<URI, WmcConference> mOngoingConferences = new ConcurrentHashMap<>();

    /**
     * Current list of callbacks to receive update events on ongoing conferences
     */
    private List<IConferenceUpdate> mConferenceUpdateCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Current list of callbacks to manage ongoing conference events
     */
    private List<IConferenceOngoing> mConferenceCallCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Listeners for multi-conference waiting events. Like the other two lists it is copy-on-write,
     * so a listener may subscribe or unsubscribe while a notification loop is iterating without
     * disturbing that loop.
     */
    private List<IConferenceWaitingEvent> mConferenceWaitingCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Subscribes to library events during construction, so events can reach this object as soon as
     * it exists. If VoIP is not available, no subscription is made, and only the user-action
     * methods do anything.
     */
    public ConferenceManagerImpl() {
        subscribe();
    }

    /**
     * A null listener is ignored. A listener that is already registered is not added again, so
     * each one hears an event once. The same rule holds for the two other subscribe methods.
     */
    @Override
    public void subscribeConferenceCallOngoingEvents(IConferenceOngoing cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ConferenceCallsManagerImpl", "subscribeConferenceCallOngoingEvents | cb=" + cb);
        if (cb != null) {
            if (!mConferenceCallCallbacks.contains(cb)) {
                mConferenceCallCallbacks.add(cb);
            }
        }
    }

    @Override
    public void subscribeConferenceCallUpdates(IConferenceUpdate cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ConferenceCallsManagerImpl", "subscribeConferenceCallUpdates | cb=" + cb);
        if (cb != null) {
            if (!mConferenceUpdateCallbacks.contains(cb)) {
                mConferenceUpdateCallbacks.add(cb);
            }
        }
    }

    @Override
    public void subscribeConferenceCallWaitingEvent(IConferenceWaitingEvent cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ConferenceCallsManagerImpl", "subscribeConferenceCallWaitingEvent | cb=" + cb);
        if (cb != null) {
            if (!mConferenceWaitingCallbacks.contains(cb)) {
                mConferenceWaitingCallbacks.add(cb);
            }
        }
    }

    /**
     * Removing a null or unregistered listener does nothing apart from the debug log. The same
     * holds for the other two unsubscribe methods.
     */
    @Override
    public void unsubscribeConferenceCallOngoingEvents(IConferenceOngoing cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ConferenceCallsManagerImpl", "unsubscribeConferenceCallOngoingEvents | cb=" + cb);
        if (cb != null) {
            if (mConferenceCallCallbacks.contains(cb)) {
                mConferenceCallCallbacks.remove(cb);
            }
        }
    }

    @Override
    public void unsubscribeConferenceCallUpdates(IConferenceUpdate cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ConferenceCallsManagerImpl", "unsubscribeConferenceCallUpdates | cb=" + cb);
        if (cb != null) {
            if (mConferenceUpdateCallbacks.contains(cb)) {
                mConferenceUpdateCallbacks.remove(cb);
            }
        }
    }

    @Override
    public void unsubscribeConferenceCallWaitingEvent(IConferenceWaitingEvent cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ConferenceCallsManagerImpl", "unsubscribeConferenceCallWaitingEvent | cb=" + cb);
        if (cb != null) {
            if (mConferenceWaitingCallbacks.contains(cb)) {
                mConferenceWaitingCallbacks.remove(cb);
            }
        }
    }

    /**
     * Looks only at the current conference, not at the whole map. The answer is true for the
     * invited, inviting, connecting and connected states and false for closed, disconnected or
     * none. Another conference held in mOngoingConferences does not count here.
     */
    @Override
    public boolean isOnConferenceCall() {
        boolean isOnConference = false;
        if (mCurrentConference != null) {
            switch (mCurrentConference.getConferenceCallInfo().getState()) {
                case CC_STATE_INVITED:
                case CC_STATE_INVITING:
                case CC_STATE_CONNECTED:
                case CC_STATE_CONNECTING:
                    isOnConference = true;
                    break;
            }
        }
        return isOnConference;
    }

    /**
     * Reads the flag without taking mLockConferenceOnForeground; that lock is held only by the
     * setter.
     */
    @Override
    public boolean isConferenceOnForeground() {
        return mConferenceOnForeground;
    }

    @Override
    public boolean isConferenceCreationInProgress() {
        return mConferenceCreationInProgress;
    }

    /**
     * An empty set only logs a warning. No request is sent and no listener is told of a failure.
     * The video variant below behaves the same way.
     */
    @Override
    public void makeVoiceConferenceCall(Set<URI> callsUri, String subject) {
        if (callsUri.size() == 0) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to make voice conference. Number of active calls " + callsUri.size());
        } else {
            makeConferenceCall(callsUri, CallDefinitions.CallType.CALLTYPE_VOICE, subject);
        }
    }

    @Override
    public void makeVideoConferenceCall(Set<URI> callsUri, String subject) {
        if (callsUri.size() == 0) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to make video conference. Number of active calls " + callsUri.size());
        } else {
            makeConferenceCall(callsUri, CallDefinitions.CallType.CALLTYPE_VIDEO, subject);
        }
    }

    /**
     * Both a call URI and at least one peer are needed. Otherwise only a warning is logged.
     */
    @Override
    public void startVoiceConferenceCallWithExistingCall(Set<URI> peers, URI callUri, String subject) {
        if (callUri == null || peers.size() == 0) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                    "Unable to start voice conference call with existing call. " +
                            "Call uri " + callUri + " number of peers " + peers.size());
        } else {
            startConferenceCallWithExistingCall(peers, callUri, CallDefinitions.CallType.CALLTYPE_VOICE, subject);
        }
    }

    /**
     * Peers and subject are final because the downgrade callback below reads them after this
     * method has returned.
     */
    @Override
    public void startVideoConferenceCallWithExistingCall(final Set<URI> peers, URI callUri, final String subject) {
        if (callUri == null || peers.size() == 0) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                    "Unable to start video conference call with existing call. " +
                            "Call uri " + callUri + " number of peers " + peers.size());
        } else {
            // When video conferencing is unavailable, the existing video call is first changed to
            // voice. The conference is started as voice only if that change succeeds, using the
            // URI the callback reports. On failure, downGradeVideoCallToVoiceCall has already
            // shown a message and notified the failure listeners, so nothing more happens here.
            if (!SelfCapabilities.isVideoConferenceAvailable()) {
                downGradeVideoCallToVoiceCall(new CallAPI.CallActionCallback() {
                    @Override
                    public void onCallAction(URI uri, boolean success) {
                        if (success) {
                            startConferenceCallWithExistingCall(peers, uri, CallDefinitions.CallType.CALLTYPE_VOICE, subject);
                        }
                    }
                }, callUri);
            } else {
                startConferenceCallWithExistingCall(peers, callUri, CallDefinitions.CallType.CALLTYPE_VIDEO, subject);
            }
        }
    }

    /**
     * A merge needs at least two calls. For example, a set with one URI is rejected with a
     * warning, while two URIs go on to mergeCalls with an empty subject.
     */
    @Override
    public void mergeCallToVoiceConference(Set<URI> callUris) {
        if (callUris == null || callUris.size() < 2) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "mergeCallToVoiceConference | Invalid uris");
        } else {
            mergeCalls(callUris, CallDefinitions.CallType.CALLTYPE_VOICE, "");
        }
    }

    @Override
    public void mergeCallToVideoConference(Set<URI> callUris) {
        if (callUris == null || callUris.size() < 2) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "mergeCallToVideoConference | Invalid uris");
        } else {
            mergeCalls(callUris, CallDefinitions.CallType.CALLTYPE_VIDEO, "");
        }
    }

    /**
     * Besides a known conference URI, a current conference must exist. With no current conference
     * the request is rejected even if confUri is in the map.
     */
    @Override
    public void attachCallToConference(URI confUri, URI callUri) {
        if (confUri == null || mCurrentConference == null || !mOngoingConferences.containsKey(confUri)) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "attachCallToConference | confUri invalid");
        } else if (callUri == null) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "attachCallToConference | callUri invalid");
        } else {
            attachCall(confUri, callUri);
        }
    }

    /**
     * The conference must be in mOngoingConferences and there must be at least one participant
     * URI. A rejected request is only logged.
     */
    @Override
    public void addParticipantsToConference(URI confUri, Set<URI> participantsUri) {
        if (confUri == null || !mOngoingConferences.containsKey(confUri)) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Conference call not active");
        } else if (participantsUri == null || participantsUri.size() == 0) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unknown number of participants on list");
        } else {
            addParticipants(confUri, participantsUri);
        }
    }

    /**
     * The uri argument is only checked for null. The conference actually answered is always the
     * current one, and only when exactly one conference exists. With zero or several entries in
     * the map nothing is sent and no message is shown.
     */
    @Override
    public void answerConferenceCall(URI uri) {
        if (mCurrentConference == null || uri == null) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Answer current conference call | mCurrentConference="
                    + mCurrentConference + " | uri=" + uri);
            CallUtils.GeneralUtils.showMessageShort(R.string.conference_call_unable_answer);
        } else {
            //verifies the conference to accept as voice or video
            if (mOngoingConferences.size() == 1) {
                // The answer mode follows the offer. Any video state other than
                // CC_MEDIA_STATE_INACTIVE makes the answer video; an inactive video state makes it
                // voice.
                boolean isVideoConference = mCurrentConference.getConferenceCallInfo().getVideoState() != ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE;
                if (isVideoConference) {
                    answerConferenceCallURI(mCurrentConference.getConferenceCallInfo().getUri(), CallDefinitions.AnswerCallType.ANSWER_CALLTYPE_VIDEO);
                } else {
                    answerConferenceCallURI(mCurrentConference.getConferenceCallInfo().getUri(), CallDefinitions.AnswerCallType.ANSWER_CALLTYPE_VOICE);
                }
            }
        }
    }

    /**
     * Same checks as answerConferenceCall, but always answers as voice whatever the conference
     * offers.
     */
    @Override
    public void answerConferenceCallAsAudio(URI uri) {
        if (mCurrentConference == null || uri == null) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Answer current conference call | mCurrentConference="
                    + mCurrentConference + " | uri=" + uri);
            CallUtils.GeneralUtils.showMessageShort(R.string.conference_call_unable_answer);
        } else if (mOngoingConferences.size() == 1) {
            answerConferenceCallURI(mCurrentConference.getConferenceCallInfo().getUri(), CallDefinitions.AnswerCallType.ANSWER_CALLTYPE_VOICE);
        }
    }

    /**
     * With no current conference, the failure listeners are told, so a screen waiting on the
     * hang-up can react.
     */
    @Override
    public void terminateCurrentConferenceCall() {
        if (mCurrentConference == null) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to terminate current conference call.");
            onConferenceFailed();
        } else {
            ReportManagerAPI.debug("ConferenceCallsManagerImpl", "Terminate current conference call | " +
                    "mCurrentConference=" + mCurrentConference.getConferenceCallInfo().getUri());
            terminateConferenceCallURI(mCurrentConference.getConferenceCallInfo().getUri());
        }
    }

    /**
     * A URI that is not in mOngoingConferences makes the failure listeners run instead of sending
     * a leave request.
     */
    @Override
    public void terminateConferenceCall(URI confUri) {
        if (confUri == null || !mOngoingConferences.containsKey(confUri)) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to terminate conference call. Invalid uri=" + confUri);
            onConferenceFailed();
        } else {
            terminateConferenceCallURI(confUri);
        }
    }

    /**
     * Unlike terminate, the URI is not checked against mOngoingConferences. Any non-null URI is
     * passed on to the library for rejection.
     */
    @Override
    public void rejectConferenceCall(URI confUri) {
        if (confUri == null) {
            CallUtils.GeneralUtils.showMessageShort(R.string.conference_call_unable_reject);
            onConferenceFailed();
        } else {
            ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                    "Reject incoming conference call. Conference call uri=" + confUri);
            rejectConferenceCallURI(confUri);
        }
    }

    /**
     * Marks a multi-conference operation as running before the asynchronous hold. The flag is
     * cleared later by the swap callbacks, onMultiConferenceEventFailed, or the merge and attach
     * callbacks, not by the callback given here.
     */
    @Override
    public void holdConferenceCall(URI confUri, ConferenceCallAPI.ConferenceCallActionCallback callback) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "holdConferenceCall | uri=" + confUri);
        setMultiConferenceInProgress(true);
        ConferenceCallAPI.holdConferenceCall(callback, confUri);
    }

    /**
     * Sets the same multi-conference flag as hold. It is also used by onConferenceEstablished and
     * by swapConference.
     */
    @Override
    public void unholdConferenceCall(URI confUri, ConferenceCallAPI.ConferenceCallActionCallback callback) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "unholdConferenceCall | uri=" + confUri);
        setMultiConferenceInProgress(true);
        ConferenceCallAPI.unholdConferenceCall(callback, confUri);
    }

    /**
     * Swaps from the current conference to uri. The private overload holds the current one first
     * (unless it is already on local hold) and then unholds the target.
     */
    @Override
    public void swapConference(URI uri) {
        if (mCurrentConference == null || uri == null) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to swap conference " +
                    "| mCurrentCall=" + mCurrentConference + " | uri=" + uri);
        } else {
            onMultiConferenceEvent();
            swapConference(mCurrentConference.getConferenceCallInfo().getUri(), uri);
        }
    }

    /**
     * Each flag has its own lock object, so setting one flag never waits on a thread that is
     * setting another.
     */
    @Override
    public void setConferenceCreationInProgress(boolean inProgress) {
        synchronized (mConferenceCreationLockObject) {
            mConferenceCreationInProgress = inProgress;
        }
    }

    @Override
    public void setConferenceOnForeground(boolean value) {
        synchronized (mLockConferenceOnForeground) {
            mConferenceOnForeground = value;
        }
    }

    @Override
    public void setMultiConferenceInProgress(boolean value) {
        synchronized (mMultiConferenceSwapLockObject) {
            mMultiConferenceSwapInProgress = value;
        }
    }

    /**
     * Stores the camera facing on the current conference only. With no current conference the
     * choice is logged and dropped.
     */
    @Override
    public void setCameraId(VideoCaptureAPI.CameraFacing cameraId) {
        if (mCurrentConference == null) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "No conference available at the moment");
        } else {
            mCurrentConference.setCameraId(cameraId);
        }
    }

    /**
     * Synchronized on this instance, which is the same monitor used by updateConferenceCall and
     * updateConferenceCallParticipants.
     */
    @Override
    public synchronized WmcConference getCurrentConference() {
        return mCurrentConference;
    }

    @Override
    public synchronized URI getCurrentConferenceURI() {
        return (mCurrentConference == null) ? null : mCurrentConference.getConferenceCallInfo().getUri();
    }

    /**
     * Returns a conference that is still being set up (invited, inviting or connecting). A
     * connected conference is never pending. The map's iteration order is unspecified, so when two
     * conferences are pending either one may be returned.
     */
    @Override
    public synchronized WmcConference getPendingConference() {
        WmcConference pendingConference = null;
        synchronized (mLockOngoingConferences) {
            for (URI uri : mOngoingConferences.keySet()) {
                WmcConference conference = mOngoingConferences.get(uri);
                // The key set can change under a ConcurrentHashMap iteration, so get may return
                // null for a key removed in between. Such entries are skipped.
                if (conference == null) {
                    continue;
                }
                switch (conference.getConferenceCallInfo().getState()) {
                    case CC_STATE_INVITED:
                    case CC_STATE_INVITING:
                    case CC_STATE_CONNECTING:
                        // This break leaves only the switch. The break after the switch then ends
                        // the loop at the first match, and the default branch's continue skips
                        // that break. For example, with states CONNECTED, INVITING the loop passes
                        // the first entry and stops at the second.
                        pendingConference = conference;
                        break;
                    default:
                        continue;
                }
                break;
            }
            return pendingConference;
        }
    }

    /**
     * Returns the live map, not a copy. Changes a caller makes are seen by every method here.
     */
    @Override
    public ConcurrentHashMap<URI, WmcConference> getOngoingConferences() {
        return mOngoingConferences;
    }

    /**
     * Returns an empty LinkedList for a null or unknown URI. Otherwise it returns the conference's
     * participant list sorted in place by the participants' natural order.
     */
    @Override
    public synchronized List<WmcConferenceParticipant> getConferenceParticipants(URI confUri) {
        List<WmcConferenceParticipant> participantList = new LinkedList<>();
        if (confUri == null) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Conference uri is null");
        } else {
            WmcConference conference = mOngoingConferences.get(confUri);
            if (conference != null) {
                participantList = conference.getParticipantsList();
                Collections.sort(participantList);
            }
        }
        return participantList;
    }

    /**
     * Returns the empty string for a null or unknown URI. Otherwise it returns whatever subject
     * the stored conference info holds.
     */
    @Override
    public synchronized String getConferenceSubject(URI confUri) {
        String subject = "";
        if (confUri != null && mOngoingConferences.containsKey(confUri)) {
            WmcConference wmcConference = mOngoingConferences.get(confUri);
            if (wmcConference != null) {
                subject = wmcConference.getConferenceCallInfo().getSubject();
            }
        }
        return subject;
    }

    /**
     * True whenever the map has at least one entry. For example, two held conferences also give
     * true.
     */
    @Override
    public boolean hasOneConferenceActive() {
        return (mOngoingConferences.size() > 0);
    }

    /**
     * Toggles mute on the current conference. The library's answer is only logged, with either the
     * success text or the failure text.
     */
    @Override
    public void toggleMute() {
        URI conferenceUri = mCurrentConference.getConferenceCallInfo().getUri();
        CallUtils.SoundUtils.toggleMuteConferenceCall(conferenceUri,
                new ConferenceCallAPI.ConferenceCallActionCallback() {
                    @Override
                    public void onConferenceCallAction(URI uri, boolean success) {
                        ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                                success ? "Toggled mute button for conference " + uri.getUsername() :
                                        "Unable to toggle mute button for conference " + uri.getUsername());
                    }
                });
    }

    /**
     * Subscribes the call backs to receive update events
     */
    private void subscribe() {
        // Without VoIP in the configuration no event callbacks are registered, so incoming, update
        // and participant events never reach this object.
        if (!SelfCapabilities.isVOIPAvailable()) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Voip Call not available on configuration file ");
        } else {
            ConferenceCallAPI.subscribeEventIncomingConferenceCall(this);
            ConferenceCallAPI.subscribeEventAttachingConferenceCall(this);
            ConferenceCallAPI.subscribeEventConferenceCallUpdated(this);
            ConferenceCallAPI.subscribeEventConferenceCallParticipantUpdated(this);
            ConferenceCallAPI.subscribeEventModifyConferenceCallTypeState(this);
        }
    }

    /**
     * Launch incoming call activity for phone and tablet.
     *
     * @param uri URI of incoming conference call
     */
    private void launchIngoingCallView(URI uri) {
        // Tablets use the notification-style incoming intent and phones use the full incoming-call
        // screen. Both paths request audio focus first.
        if (DeviceUtils.isTablet()) {
            launchIngoingCallTabletView(uri);
        } else {
            launchIngoingCallPhoneView(uri);
        }
    }

    /**
     * Launch incoming call activity for phone.
     *
     * @param uri URI of the conference call to start
     */
    private void launchIngoingCallPhoneView(URI uri) {
        // Audio focus is requested before the incoming screen starts, so ringing or the call audio
        // can take over from other playback.
        CallUtils.SoundUtils.requestAudioFocus();
        COMLib.getContext().startActivity(IntentCreator.Calls.ingoingCallIntent(uri));
    }

    /**
     * Launch incoming call activity for tablet.
     *
     * @param uri URI of the conference call to start
     */
    private void launchIngoingCallTabletView(URI uri) {
        CallUtils.SoundUtils.requestAudioFocus();
        COMLib.getContext().startActivity(IntentCreator.Calls.ingoingCallNotificationIntent(uri));
    }

    /**
     * Method for launching current conference call view, based on device type (Phone or Tablet).
     *
     * @param uri URI of the conference call to start
     */
    private void launchOngoingCallView(URI uri) {
        // Chooses the ongoing screen the same way: the notification-style intent on tablets, the
        // full ongoing-call screen on phones.
        if (DeviceUtils.isTablet()) {
            onSingleCallConnectedTablet(uri);
        } else {
            onSingleCallConnectedPhone(uri);
        }
    }

    /**
     * Notifies the application that the conference call is connected by launching the conference
     * call view on phone.
     *
     * @param uri URI of the conference call to start
     */
    private void onSingleCallConnectedPhone(URI uri) {
        COMLib.getContext().startActivity(IntentCreator.Calls.ongoingCallIntent(uri));
    }

    /**
     * Notifies the application that the conference call is connected by launching the conference
     * call view on tablet.
     *
     * @param uri URI of the conference call to start
     */
    private void onSingleCallConnectedTablet(URI uri) {
        COMLib.getContext().startActivity(IntentCreator.Calls.ongoingCallNotificationIntent(uri));
    }

    /**
     * Called when a conference call is established. If the state of the current conference
     * changed and it is the established one, it is unheld; listeners are then notified.
     *
     * @param conferenceCallInfo Conference call information
     */
    private void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
        // Acts only when the event's state differs from the state stored for the current
        // conference. A repeated event with the same state neither unholds nor notifies again, and
        // nothing happens when there is no current conference.
        if (mCurrentConference != null && mCurrentConference.getConferenceCallInfo().getState() != conferenceCallInfo.getState()) {
            URI conferenceUri = mCurrentConference.getConferenceCallInfo().getUri();
            // Only the current conference is unheld. The listeners are notified for any conference
            // whose state differs. Through unholdConferenceCall, this also sets the
            // multi-conference flag.
            if (conferenceUri.equals(conferenceCallInfo.getUri())) {
                unholdConferenceCall(conferenceUri, new ConferenceCallAPI.ConferenceCallActionCallback() {
                    @Override
                    public void onConferenceCallAction(URI uri, boolean success) {
                        ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                                "unholdCurrentConferenceCall | uri=" + uri + " success= " + success);
                    }
                });
            }
            notifyConferenceEstablished(conferenceCallInfo);
        }
    }

    /**
     * Notify every listener that a conference is established.
     *
     * @param conferenceCallInfo Conference call information
     */
    private void notifyConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
        for (IConferenceOngoing listener : mConferenceCallCallbacks) {
            listener.onConferenceEstablished(conferenceCallInfo);
        }
    }

    /**
     * Sets the modify call type progress flag and notifies the conference update listeners.
     *
     * @param value Whether a call type modification is in progress
     */
    private void onConferenceUpdate(boolean value) {
        // Stores whether a call-type change is running, then asks every update listener to
        // refresh.
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = value;
        }

        for (IConferenceUpdate listener : mConferenceUpdateCallbacks) {
            listener.onUpdateConference();
        }
    }

    /**
     * Notify the audio state of the conference call changed.
     *
     * @param audioStatus        Old audio status
     * @param conferenceCallInfo Conference call information
     */
    private void onConferenceAudioStateChanged(ConferenceCallInfo.ConferenceCallMediaState audioStatus,
                                               ConferenceCallInfo conferenceCallInfo) {
        // audioStatus is the state stored before this event. For example, a stored
        // CC_MEDIA_STATE_LOCAL_HOLD and an event state of CC_MEDIA_STATE_INACTIVE notify the
        // listeners; equal states return at once.
        if (audioStatus == conferenceCallInfo.getAudioState()) {
            return;
        }
        for (IConferenceOngoing listener : mConferenceCallCallbacks) {
            listener.onConferenceAudioStateChanged();
        }
    }

    /**
     * Notify the end of a conference call.
     *
     * @param conferenceCallInfo Conference call information
     */
    private void onConferenceEnded(ConferenceCallInfo conferenceCallInfo) {
        // Nothing happens when there is no current conference. The entry removed from
        // mOngoingConferences is the one under the event's URI.
        if (mCurrentConference != null) {
            // Called only for CLOSED or DISCONNECTED events. For the live states in the first
            // group, an event whose state matches the current conference's stored state returns
            // early, with no removal and no notification. DISCONNECTED matches no case and goes
            // straight to the removal.
            switch (conferenceCallInfo.getState()) {
                case CC_STATE_INVITED:
                case CC_STATE_INVITING:
                case CC_STATE_CONNECTED:
                case CC_STATE_CONNECTING:
                    ConferenceCallInfo.ConferenceCallState conferenceStateStatus = mCurrentConference.getConferenceCallInfo().getState();
                    if (conferenceStateStatus == conferenceCallInfo.getState()) {
                        return;
                    }
                    break;
                case CC_STATE_CLOSED:
                    ConferenceCallInfo currentConferenceCallInfo = mCurrentConference.getConferenceCallInfo();
                    // Shows the "unable to create" message when the current conference never
                    // reached a live state (for example it is still CC_STATE_NONE) or was still
                    // only invited when the close arrived.
                    if (!isConferenceSuccessfullyEstablished(currentConferenceCallInfo) ||
                            currentConferenceCallInfo.getState() == ConferenceCallInfo.ConferenceCallState.CC_STATE_INVITED) {
                        CallUtils.GeneralUtils.showMessageShort(R.string.conference_unable_create);
                    }
                    break;
            }

            // Remove conference uri from ongoing calls
            mOngoingConferences.remove(conferenceCallInfo.getUri());

            // This runs after the removal, so only mCurrentConference (when the URIs match)
            // receives the final state. Listeners see the ended info before mCurrentConference is
            // cleared when it is the ended conference.
            updateConferenceCall(conferenceCallInfo);
            // Each ongoing listener receives the ended info after the entry has been removed, so
            // hasOneConferenceActive and getOngoingConferences already leave it out.
            for (IConferenceOngoing listener : mConferenceCallCallbacks) {
                listener.onConferenceEnded(conferenceCallInfo);
            }
            // mCurrentConference is cleared only when the ended conference is the current one.
            // Ending a held conference leaves the current conference unchanged.
            if (mCurrentConference.getConferenceCallInfo().getUri().equals(conferenceCallInfo.getUri())) {
                mCurrentConference = null;
            }
        }
    }

    /**
     * Notify the update of the conference call participants.
     */
    private void onParticipantUpdate() {
        // Fans the participant change out to every ongoing listener. The listeners read the new
        // list through getConferenceParticipants.
        for (IConferenceOngoing listener : mConferenceCallCallbacks) {
            listener.onParticipantUpdate();
        }
    }

    /**
     * Notify the failure throw during a conference call establishment.
     */
    private void onConferenceFailed() {
        // Used both for user actions rejected up front (unknown URI, no current conference) and
        // for failed asynchronous creation or downgrade.
        for (IConferenceOngoing listener : mConferenceCallCallbacks) {
            listener.onConferenceFailed();
        }
    }

    /**
     * Notify that a call was successfully upgraded to an video conference call
     */
    private void onUpgradeToVideoConference() {
        // A successful upgrade ends the call-type change, so the flag is cleared first. When no
        // update listener is registered and the current conference is connected, the ongoing
        // screen is opened directly with the phone intent, even on tablets; otherwise the
        // listeners handle the upgrade.
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = false;
        }
        if (mConferenceUpdateCallbacks.size() == 0 &&
                mCurrentConference.getConferenceCallInfo().getState() ==
                        ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED) {
            onSingleCallConnectedPhone(mCurrentConference.getConferenceCallInfo().getUri());
        } else {
            for (IConferenceUpdate listener : mConferenceUpdateCallbacks) {
                listener.onUpgradeToVideoConference();
            }
        }
    }

    /**
     * Notify that a call was successfully downgraded to a voice conference call
     */
    private void onDowngradeToVoiceConference() {
        // Clears the modify flag, then tells the update listeners that the conference is voice
        // again.
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = false;
        }
        for (IConferenceUpdate listener : mConferenceUpdateCallbacks) {
            listener.onDowngradeToVoiceConference();
        }
    }

    /**
     * Notify that a conference call type update failed
     */
    private void onUpdateConferenceFailed() {
        // A failed or cancelled change has no callback of its own. The listeners get the general
        // onUpdateConference so they can redraw from the current state.
        synchronized (mModifyCallTypeLockObject) {
            mModifyCallTypeInProgress = false;
        }
        for (IConferenceUpdate listener : mConferenceUpdateCallbacks) {
            listener.onUpdateConference();
        }
    }

    private void onMultiConferenceEvent() {
        for (IConferenceWaitingEvent event : mConferenceWaitingCallbacks) {
        }

    }

    private void onMultiConferenceEventFailed() {
        // Clears the swap flag so a failed hold or unhold does not leave the swap marked as
        // running.
        setMultiConferenceInProgress(false);
        for (IConferenceWaitingEvent event : mConferenceWaitingCallbacks) {
        }
    }

    /**
     * Answer the conference call for the provided conference call URI.
     *
     * @param confUri  URI of the conference call to answer
     * @param callType Type of call to answer (Video or Voice)
     */
    private void answerConferenceCallURI(URI confUri, CallDefinitions.AnswerCallType callType) {
        // Only a failure is handled in the callback, with a short message. A successful answer
        // shows up later as a state event in onEventConferenceCallUpdated.
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "answerConferenceCallURI | uri=" + confUri + " | AnswerCallType=" + callType);

        ConferenceCallAPI.acceptConferenceCall(new ConferenceCallAPI.ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI confUri, boolean success) {
                ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                        "answerConferenceCallURI | onConferenceCallAction | confUri=" + confUri + " | success=" + success);
                if (!success) {
                    ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to answer conference");
                    CallUtils.GeneralUtils.showMessage(
                            COMLib.getContext().getString(R.string.conference_call_unable_answer), Toast.LENGTH_SHORT);
                }
            }
        }, confUri, callType);
    }

    /**
     * Terminates a conference call associated with a URI.
     *
     * @param confUri URI of the conference call to terminate
     */
    private void terminateConferenceCallURI(URI confUri) {
        // The notification is refreshed or cancelled before the leave request. The map entry stays
        // until the CLOSED or DISCONNECTED event removes it in onConferenceEnded.
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "terminateConferenceCallURI | uri=" + confUri);
        cancelConferenceNotification(confUri);
        ConferenceCallAPI.leaveConferenceCall(confUri);
    }

    /**
     * Reject a conference call associated with a URI.
     *
     * @param confUri URI of the conference call to reject
     */
    private void rejectConferenceCallURI(URI confUri) {
        // Failure shows a short message. No listener is notified, and the map is not touched here.
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "rejectConferenceCallURI | uri=" + confUri);
        ConferenceCallAPI.rejectConferenceCall(new ConferenceCallAPI.ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI confUri, boolean success) {
                ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                        "rejectConferenceCall | onConferenceCallAction | confUri=" + confUri + " | success=" + success);
                if (!success) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "ConferenceCallsManagerImpl", "Unable to reject conference");
                    CallUtils.GeneralUtils.showMessage(
                            COMLib.getContext().getString(R.string.conference_call_unable_reject), Toast.LENGTH_SHORT);
                }
            }
        }, confUri);
    }

    /**
     * Initiates a conference call with multiple conference participants
     *
     * @param callsUri List of peers uris that will be added to the conference call
     * @param callType Call type of conference
     * @param subject  Subject of conference
     */
    private void makeConferenceCall(Set<URI> callsUri, CallDefinitions.CallType callType, String subject) {
        // Enforces the simultaneous-conference limit before anything is sent. A configured maximum
        // of 0 blocks only when exactly one conference exists. With a maximum of 3, three
        // conferences block and two are allowed. If call waiting is off in preferences, any
        // existing conference blocks.
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "startConferenceCall: " + callsUri);

        //verifies if the maximum call value is reached
        if ((ConfigurationCache.INSTANCE.getCallWaitingMaximumCalls() == 0
                        && mOngoingConferences.size() == 1)
                        || (ConfigurationCache.INSTANCE.getCallWaitingMaximumCalls() > 0
                        && mOngoingConferences.size() >= ConfigurationCache.INSTANCE.getCallWaitingMaximumCalls())
                        //call waiting is disabled and currently there is already one conference established
                        || (!Preferences.isCallWaitingEnable() && mOngoingConferences.size() > 0)) {
            showMaximumCallsReachedDialog();
        } else {
            // The creation flag is raised before the asynchronous start and lowered first thing in
            // the callback, whatever the result, so isConferenceCreationInProgress covers exactly
            // the wait.
            setConferenceCreationInProgress(true);
            ConferenceCallAPI.startConferenceCall(new ConferenceCallAPI.StartConferenceCallCallback() {
                @Override
                public void onStartConferenceCall(ConferenceCallInfo conferenceCallInfo) {
                    ReportManagerAPI.debug("ConferenceCallsManagerImpl", "startConferenceCall | onConferenceCallUpdated | " +
                            "state=" + conferenceCallInfo.getState());
                    setConferenceCreationInProgress(false);
                    // Uses the lenient check, in which CC_STATE_NONE also counts as created. Only
                    // closed or disconnected results (or any other state) show the error and
                    // notify the failure listeners.
                    if (!isConferenceSuccessfullyCreated(conferenceCallInfo)) {
                        CallUtils.GeneralUtils.showMessageShort(R.string.conference_unable_create);
                        onConferenceFailed();
                    } else {
                        // Makes sure conference is in foreground
                        setConferenceOnForeground(true);
                        CallsManager.getInstance().setCallOnForeground(false);
                    }
                }
            }, callsUri, callType, subject == null ? "" : subject);
        }
    }

    /**
     * Initiates a conference call from an active call to multiple conference participants
     *
     * @param peers    List of peers uris that will be added to the conference call
     * @param callUri  Call URI that will transform into a conference call
     * @param callType Peers call type
     * @param subject  Call subject
     */
    private void startConferenceCallWithExistingCall(Set<URI> peers, URI callUri, CallDefinitions.CallType callType, String subject) {
        // Turns an existing call plus extra peers into a conference. The flag handling and result
        // checks match makeConferenceCall, but there is no simultaneous-call limit check.
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "startConferenceCallWithCall: peers=" + peers + "; uri=" + callUri);
        setConferenceCreationInProgress(true);
        ConferenceCallAPI.startConferenceCallWithCall(new ConferenceCallAPI.StartConferenceCallCallback() {
            @Override
            public void onStartConferenceCall(ConferenceCallInfo conferenceCallInfo) {
                ReportManagerAPI.debug("ConferenceCallsManagerImpl", "startConferenceCallWithExistingCall | onConferenceCallUpdated | " +
                        "state=" + conferenceCallInfo.getState());
                setConferenceCreationInProgress(false);
                if (!isConferenceSuccessfullyCreated(conferenceCallInfo)) {
                    CallUtils.GeneralUtils.showMessageShort(R.string.conference_unable_create);
                    onConferenceFailed();
                } else {
                    // Makes sure conference is in foreground
                    setConferenceOnForeground(true);
                    CallsManager.getInstance().setCallOnForeground(false);
                }
            }
        }, peers, callUri, callType, subject == null ? "" : subject);
    }

    /**
     * Downgrade a existing video call to voice call
     *
     * @param callback Callback that will be called with the downgrade operation result
     * @param callUri  Call URI that will be downgraded from video call to voice call
     */
    private void downGradeVideoCallToVoiceCall(CallAPI.CallActionCallback callback, URI callUri) {
        // Asks the library to change the call to voice. A failure shows the creation error and
        // notifies failure listeners; the caller's callback then runs in both cases with the same
        // URI and result.
        CallAPI.modifyCall(new CallAPI.CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                        "downGradeToVoiceCall | onCallAction | success=" + success);
                if (!success) {
                    CallUtils.GeneralUtils.showMessageShort(R.string.conference_unable_create);
                    onConferenceFailed();
                }
                if (callback != null) {
                    callback.onCallAction(uri, success);
                }
            }
        }, callUri, CallDefinitions.ModifyCallType.MODIFY_CALLTYPE_VOICE);
    }

    /**
     * Merge calls to a conference call.
     *
     * @param callsUri List of peers uris that will be added to the conference call
     * @param callType Call type of conference
     * @param subject  Subject of conference
     */
    private void mergeCalls(final Set<URI> callsUri, final CallDefinitions.CallType callType, final String subject) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "mergeCalls: " + callsUri);
        // Each pass downgrades at most one video call and returns; its success callback calls
        // mergeCalls again to rescan. With video calls A and B, the first pass downgrades A, the
        // second downgrades B, and the third starts the merge. A call not found in CallsManager's
        // map counts as non-video.
        setConferenceCreationInProgress(true);

        for (URI callUri : callsUri) {
            WmcCall call = CallsManager.getInstance().getOngoingCalls().get(callUri);
            if (call != null && CallUtils.isVideoCallType(call.getCallType())) {
                downGradeVideoCallToVoiceCall(new CallAPI.CallActionCallback() {
                    @Override
                    public void onCallAction(URI uri, boolean success) {
                        if (success) {
                            mergeCalls(callsUri, callType, subject);
                        }

                    }
                }, callUri);
                return;
            }
        }

        // The merge result clears both the creation and the swap flags. On success the info is
        // also stored through updateConferenceCall, which creates the current conference only if
        // there is none and the state is inviting.
        ConferenceCallAPI.startConferenceCallMergingCalls(new ConferenceCallAPI.StartConferenceCallCallback() {
            @Override
            public void onStartConferenceCall(ConferenceCallInfo conferenceCallInfo) {
                ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                        "startConferenceCallMergingCalls | onConferenceCallUpdated | state=" + conferenceCallInfo.getState());
                setConferenceCreationInProgress(false);
                setMultiConferenceInProgress(false);
                if (!isConferenceSuccessfullyCreated(conferenceCallInfo)) {
                    CallUtils.GeneralUtils.showMessageShort(R.string.conference_unable_create);
                    onConferenceFailed();
                } else {
                    // Makes sure conference is in foreground
                    setConferenceOnForeground(true);
                    CallsManager.getInstance().setCallOnForeground(false);
                    updateConferenceCall(conferenceCallInfo);
                }
            }
        }, callsUri, callType, subject);
    }

    /**
     * Attach a call to a conference call.
     *
     * @param confUri URI of conference to attach call
     * @param callUri URI of call to attach to the conference
     */
    private void attachCall(URI confUri, URI callUri) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "attachCall with URI: " + callUri + " to conference call with URI: " + confUri);
        // Creation is marked as running while the library attaches the call. Both flags are
        // cleared in the callback before the outcome is checked.
        setConferenceCreationInProgress(true);
        ConferenceCallAPI.attachCall(
                new ConferenceCallAPI.ConferenceCallParticipantActionCallback() {
                    @Override
                    public void onConferenceCallParticipantAction(URI confUri, URI callUr, boolean success) {
                        ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                                "attachCall | onConferenceCallParticipantAction | success=" + success);
                        setConferenceCreationInProgress(false);
                        setMultiConferenceInProgress(false);
                        // A failed attach shows the creation error and has the participant
                        // listeners refresh instead of calling the failure listeners, since the
                        // conference itself is still there.
                        if (!success) {
                            CallUtils.GeneralUtils.showMessageShort(R.string.conference_unable_create);
                            setConferenceCreationInProgress(false);
                            onParticipantUpdate();
                        } else {
                            // Makes sure conference is in foreground
                            setConferenceOnForeground(true);
                            CallsManager.getInstance().setCallOnForeground(false);
                        }
                    }
                }, confUri, callUri);
    }

    /**
     * Add a list of participants to the current ongoing conference call
     *
     * @param participantsUri List of participants URIs to invite to current conference call
     */
    private void addParticipants(URI confUri, Set<URI> participantsUri) {
        // Logs each invited URI between separator lines before sending the request.
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "----------------------------");
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "addParticipants:");
        for (URI uri : participantsUri) {
            ReportManagerAPI.debug("ConferenceCallsManagerImpl", "URI = " + uri);
        }
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "----------------------------");
        // The result is only logged. The added participants show up later through
        // participant-updated events. The set is copied to a list in the set's iteration order.
        ConferenceCallAPI.inviteParticipants(new ConferenceCallAPI.ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug("ConferenceCallsManagerImpl", "addParticipants | onConferenceCallAction | success=" + success);
            }
        }, confUri, new ArrayList<>(participantsUri));
    }

    /**
     * Determines if the conference call was successfully established (received the invite)
     *
     * @param conferenceCallInfo Conference call information
     */
    private synchronized boolean isConferenceSuccessfullyEstablished(ConferenceCallInfo conferenceCallInfo) {
        // Stricter than isConferenceSuccessfullyCreated: CC_STATE_NONE counts as not established
        // here. Used by onConferenceEnded to decide whether a close means the conference never
        // came up.
        boolean successfullyCreated = false;

        switch (conferenceCallInfo.getState()) {
            case CC_STATE_INVITED:
            case CC_STATE_INVITING:
            case CC_STATE_CONNECTED:
            case CC_STATE_CONNECTING:
                successfullyCreated = true;
                break;
        }
        return successfullyCreated;
    }

    /**
     * Determines if the conference call was successfully created by the server
     *
     * @param conferenceCallInfo Conference call information
     */
    private synchronized boolean isConferenceSuccessfullyCreated(ConferenceCallInfo conferenceCallInfo) {
        // Accepts CC_STATE_NONE in addition to the live states, since a start callback may report
        // a conference that has not yet moved state.
        boolean successfullyCreated = false;

        switch (conferenceCallInfo.getState()) {
            case CC_STATE_INVITED:
            case CC_STATE_INVITING:
            case CC_STATE_CONNECTED:
            case CC_STATE_CONNECTING:
            case CC_STATE_NONE:
                successfullyCreated = true;
                break;
        }
        return successfullyCreated;
    }

    /**
     * Updates the conference call participant list and notify the application about the changes.
     *
     * @param confUri              URI of the conference call to add/remove participant from its list
     * @param conferenceParticipant Conference call updated participant
     */
    private synchronized void updateConferenceCallParticipants(URI confUri, ConferenceCallParticipant conferenceParticipant) {
        // Rebuilds the participant set around one updated participant. For example, with {A, B} an
        // update "B left" gives {A}, an update "B connected" swaps in the new B object, and an
        // update "C connected" gives {A, B, C}. A "left" update for an unknown participant changes
        // nothing.
        if (!mOngoingConferences.containsKey(confUri)) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                    "Received an update for conference call participants for an unknown conference.");
        } else {
            ConferenceCallInfo conferenceCallInfo = mOngoingConferences.get(confUri).getConferenceCallInfo();
            Set<ConferenceCallParticipant> participants = new HashSet<>();

            for (ConferenceCallParticipant participant : conferenceCallInfo.getParticipants()) {
                if (!participant.getUri().equals(conferenceParticipant.getUri())) {
                    participants.add(participant);
                } else {
                    if (shouldAddParticipant(conferenceParticipant)) {
                        participants.add(conferenceParticipant);
                    }
                }
            }
            // contains uses the participant's equals. If the new object was already added in the
            // loop, adding it again leaves the HashSet unchanged, so the set holds no duplicate.
            if (!conferenceCallInfo.getParticipants().contains(conferenceParticipant) && shouldAddParticipant(conferenceParticipant)) {
                participants.add(conferenceParticipant);
            }

            // The rebuilt set is stored on the map entry's info, pushed to the current conference
            // through updateConferenceCall, and then announced to listeners.
            conferenceCallInfo.setParticipants(participants);
            updateConferenceCall(conferenceCallInfo);
            onParticipantUpdate();
        }
    }

    /**
     * Indicates whether the given participant should be added to the conference.
     *
     * @param conferenceParticipant participant to be added or not
     * @return true, if we should add the participant, false otherwise
     */
    private boolean shouldAddParticipant(ConferenceCallParticipant conferenceParticipant) {
        boolean shouldAddParticipant;
        // Only a participant in the LEFT state is dropped; every other state keeps or adds the
        // participant.
        switch (conferenceParticipant.getState()) {
            case CCP_STATE_LEFT:
                shouldAddParticipant = false;
                break;
            default:
                shouldAddParticipant = true;
                break;
        }
        return shouldAddParticipant;
    }

    /**
     * Updates the value for current conference call.
     *
     * @param conferenceCallInfo Conference call information
     */
    private synchronized void updateConferenceCall(ConferenceCallInfo conferenceCallInfo) {
        // With no current conference, only an inviting state (an outgoing conference starting)
        // creates one, and the same object is put into the map. Events in other states are ignored
        // until a current conference exists.
        if (mCurrentConference == null) {
            if (conferenceCallInfo.getState() == ConferenceCallInfo.ConferenceCallState.CC_STATE_INVITING) {
                mCurrentConference = new WmcConference(conferenceCallInfo, conferenceCallInfo.getTimestamp());
                mOngoingConferences.put(conferenceCallInfo.getUri(), mCurrentConference);
            }
        } else {
            // The incoming and attaching handlers put a different WmcConference object in the map
            // than mCurrentConference, so the current conference and the map entry are updated
            // separately to keep both in step. Each keeps its own call type.
            if (conferenceCallInfo.getUri().equals(mCurrentConference.getConferenceCallInfo().getUri())) {
                mCurrentConference.updateConference(conferenceCallInfo, mCurrentConference.getCallType());
            }
            if (mOngoingConferences.containsKey(conferenceCallInfo.getUri())) {
                WmcConference conference = mOngoingConferences.get(conferenceCallInfo.getUri());
                conference.updateConference(conferenceCallInfo, conference.getCallType());
                mOngoingConferences.put(conferenceCallInfo.getUri(), conference);
            }
        }
    }

    /**
     * Launch conference status notification invite (for the current conference call).
     * Used when we receive the INVITING state for conference.
     */
    private void launchConferenceNotification(ConferenceCallInfo conference) {
        // Uses the stored map entry, not the event's info, so an event for a conference not in the
        // map posts nothing.
        WmcConference wmcConference = mOngoingConferences.get(conference.getUri());
        if (wmcConference != null) {
            createConferenceNotification(wmcConference.getConferenceCallInfo(), false,
                    StatusNotificationCallManager.CallNotificationState.INGOING_CALL_OR_CONFERENCE);
        }
    }

    /**
     * Update conference status notification invite (for the current conference call).
     */
    private void updateConferenceNotification(ConferenceCallInfo conference) {
        WmcConference wmcConference = mOngoingConferences.get(conference.getUri());
        // The ongoing notification is posted only while the conference is foreground and no
        // conference or call is still pending, so an incoming-call notification is not replaced by
        // an ongoing one.
        if (wmcConference != null && (isConferenceOnForeground()
                && getPendingConference() == null
                && CallsManager.getInstance().getPendingCall() == null)) {
            createConferenceNotification(wmcConference.getConferenceCallInfo(), false,
                    StatusNotificationCallManager.CallNotificationState.ONGOING_CALL_OR_CONFERENCE);
        }
    }

    /**
     * Creates a conference status notification if the conference is in a valid state.
     */
    private void createConferenceNotification(ConferenceCallInfo conferenceCallInfo,
                                              boolean update,
                                              StatusNotificationCallManager.CallNotificationState state) {
        // Posts the conference notification only for live states. Closed, disconnected, none or
        // any other state is logged and skipped. Every caller in this class passes update as
        // false.
        WmcConference wmcConference = mOngoingConferences.get(conferenceCallInfo.getUri());
        if (wmcConference != null) {
            synchronized (mLockConferenceNotification) {
                switch (wmcConference.getConferenceCallInfo().getState()) {
                    case CC_STATE_INVITED:
                    case CC_STATE_INVITING:
                    case CC_STATE_CONNECTED:
                    case CC_STATE_CONNECTING:
                        StatusNotificationCallManager.createCallNotification(update,
                                wmcConference.getConferenceCallInfo().getUri(),
                                state,
                                StatusNotificationManager.StatusNotificationType.MUTE,
                                BaseNotification.StatusNotificationID.NOTIFICATION_CONFERENCE_ID);
                        break;
                    case CC_STATE_CLOSED:
                    case CC_STATE_DISCONNECTED:
                    case CC_STATE_NONE:
                        ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                                "invalid state to create conference notification");
                        break;
                    default:
                        ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                                "invalid conference state");
                        break;
                }
            }
        }
    }

    /**
     * Cancel conference notification.
     */
    private void cancelConferenceNotification(URI confuri) {
        // While any conference remains (including one about to be left), the notification is
        // refreshed from the first map entry in iteration order. Only when no conference and no
        // call remain is the conference notification cancelled, keyed by the URI's hash code.
        synchronized (mLockConferenceNotification) {
            if (hasOneConferenceActive()) {
                for (URI uri : mOngoingConferences.keySet()) {
                    updateConferenceNotification(mOngoingConferences.get(uri).getConferenceCallInfo());
                    break;
                }
            } else if (!CallsManager.getInstance().hasOneCallActive()) {
                StatusNotificationCallManager.cancelNotification(confuri.hashCode(),
                        BaseNotification.StatusNotificationID.NOTIFICATION_CONFERENCE_ID);
            }
        }

        // When a single call rather than a conference holds the foreground and no conference is
        // pending, the call notification is refreshed in update mode for the current call's peer.
        if (!isConferenceOnForeground() && CallsManager.getInstance().isCallOnForeground()
                && getPendingConference() == null) {
            WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
            if (currentCall == null) {
                ReportManagerAPI.error("ConferenceCallsManagerImpl", "Call terminated. " +
                        "No need to launch notification");
            } else {
                ReportManagerAPI.error("ConferenceCallsManagerImpl", "Update call notification");
                StatusNotificationCallManager.createCallNotification(true, currentCall.getPeer(),
                        StatusNotificationCallManager.CallNotificationState.ONGOING_CALL_OR_CONFERENCE,
                        StatusNotificationManager.StatusNotificationType.MUTE,
                        BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID);
            }
        }
    }

    /**
     * Swaps conferences with two chained asynchronous steps: hold the current conference, then
     * unhold the new one. Both steps go through the public hold and unhold methods, so the swap
     * flag is set for each; it is cleared when the unhold finishes or either step fails.
     */
    private void swapConference(URI currentConferenceUri, final URI newConferenceUri) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "handleMultiConferenceSupport" +
                " | currentConferenceUri=" + currentConferenceUri + " | newConferenceUri=" + newConferenceUri);

        ConferenceCallAPI.ConferenceCallActionCallback unholdConferenceCallback = new ConferenceCallAPI.ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                        "unholdConferenceCallback | uri=" + uri.getUsername() + " | success=" + success);

                // The flag is cleared for both outcomes of the unhold. A failure also shows the
                // swap error, and onMultiConferenceEventFailed clears the flag again.
                setMultiConferenceInProgress(false);
                if (!success) {
                    ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Conference swap | Unable to unhold conference for "
                            + uri.getUsername());
                    CallUtils.GeneralUtils.showMessage(COMLib.getContext().getString(R.string.call_unable_swap),
                            Toast.LENGTH_SHORT);
                    onMultiConferenceEventFailed();
                }
            }
        };

        // If the current conference's audio is already on local hold, a second hold request is
        // skipped and the target is unheld right away.
        if (isCurrentConferenceOnLocalHold(currentConferenceUri)) {
            ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                    "conference already on hold | no need to send second hold INVITE");
            unholdConferenceCall(newConferenceUri, unholdConferenceCallback);
        } else {
            final ConferenceCallAPI.ConferenceCallActionCallback holdConferenceCallback =
                    new ConferenceCallAPI.ConferenceCallActionCallback() {
                        @Override
                        public void onConferenceCallAction(URI uri, boolean success) {
                            ReportManagerAPI.debug("ConferenceCallsManagerImpl",
                                    "holdConferenceCallback | uri=" + uri.getUsername() + " | success=" + success);
                            if (success) {
                                // The unhold is issued from a new thread rather than from inside
                                // the hold callback that the library is running.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        unholdConferenceCall(newConferenceUri, unholdConferenceCallback);
                                    }
                                }).start();
                            } else {
                                ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                                        "Conference swap | Unable to hold conference for " + uri.getUsername());
                                CallUtils.GeneralUtils.showMessage(COMLib.getContext().getString(R.string.call_unable_swap),
                                        Toast.LENGTH_SHORT);
                                onMultiConferenceEventFailed();
                            }
                        }
                    };
            holdConferenceCall(currentConferenceUri, holdConferenceCallback);
        }
    }

    private boolean isCurrentConferenceOnLocalHold(URI currentConferenceUri) {
        // A URI missing from the map gives false, so swapConference then sends a hold for it.
        return mOngoingConferences.containsKey(currentConferenceUri) &&
                mOngoingConferences.get(currentConferenceUri).getConferenceCallInfo().getAudioState() ==
                        ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_LOCAL_HOLD;
    }

    /**
     * Dialog informing the user that the maximum number of simultaneous calls was reached.
     */
    private void showMaximumCallsReachedDialog() {
        // A persistent, low-priority dialog with one OK button that only dismisses it. Its fixed
        // id means it can be found again through DialogManager.
        DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType
                .DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("dialog_fragment_maximum_calls_reached")
                .title(COMLib.getContext().getString(R.string.setting_header_calls))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(COMLib.getContext().getString(R.string.voip_dialog_maxsimultaneous_reached))
                .persistent(true)
                .addButton(COMLib.getContext().getString(R.string.dialog_ok),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                DialogManager.dismissDialog(dialog);
                            }
                        });
        DialogManager.createDialog(params.build());
    }

    /**
     * Accept modify conference when the state inside call is flagged as incoming
     * (Other party started the upgrade/downgrade)
     */
    private void acceptModifyConference(URI uri) {
        // The "Changed Call Notification" dialog is dismissed when the library answers, whether or
        // not the accept succeeded.
        ConferenceCallAPI.acceptModifyConferenceCall(new ConferenceCallAPI.ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI uri, boolean success) {
                DialogManager.dismissDialog("Changed Call Notification");
                if (!success) {
                    ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to modify conference state at the moment");
                }
            }
        }, uri);
    }


    /**
     * Reject modify conference when the state inside call is flagged as incoming.
     * (Other party started the upgrade/downgrade)
     */
    private void rejectModifyConference(URI uri) {
        ConferenceCallAPI.rejectModifyConferenceCall(new ConferenceCallAPI.ConferenceCallActionCallback() {
            @Override
            public void onConferenceCallAction(URI uri, boolean success) {
                DialogManager.dismissDialog("Changed Call Notification");
                if (!success) {
                    ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unable to reject conference state at the moment");
                }
            }
        }, uri);
    }


    /**
     * Accept dialog action that proceeds with the call upgrade/downgrade.
     */
    private ICustomDialogAction getModifyCallTypeAcceptAction(final URI uri) {
        // Dismisses both the pressed dialog and the notification dialog before accepting, so no
        // prompt is left on screen after the change starts.
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // In case we are recording a video, we need to stop it before proceeding with the
                // upgrade
                if (Utils.isActivityRunning(CameraRecorderActivity.class)) {
                    ((CameraRecorderActivity) BaseActivity.getCurrentActivity()).forceCameraRelease();
                    ((CameraRecorderActivity) BaseActivity.getCurrentActivity()).finishActivity();
                }
                DialogManager.dismissDialog(dialog);
                DialogManager.dismissDialog("Changed Call Notification");
                acceptModifyConference(uri);
            }
        };
    }

    /**
     * Reject dialog action that rejects the call upgrade/downgrade.
     */
    private ICustomDialogAction getModifyCallTypeRejectAction(final URI uri) {
        // Dismisses only the pressed dialog, then sends the rejection. The notification dialog is
        // dismissed in the rejection's callback.
        return new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                rejectModifyConference(uri);
            }
        };
    }

    /**
     * In progress phase to accept/reject conference upgrades.
     *
     * @param uri                       URI of the conference call
     * @param newCallType               New call type (upgrade or downgrade)
     * @param modifyCallTypeStateReason Modify call type state reason (incoming/outgoing request)
     */
    private void modifyCallStateInProgress(URI uri, CallDefinitions.CallType newCallType,
                                           CallDefinitions.ModifyCallTypeStateReason modifyCallTypeStateReason) {
        // For a change requested by the other party, a switch to voice is accepted without asking,
        // while a switch to video opens the accept/reject prompt. A change this side started needs
        // no action here.
        switch (modifyCallTypeStateReason) {
            case MODIFY_CALLTYPE_REASON_INCOMING:
                if (!CallUtils.isVideoCallType(newCallType)) {
                    acceptModifyConference(uri);
                } else {
                    showUpgradeDowngradeConferenceIncoming(uri,
                            R.string.calls_video_upgrade,
                            R.string.calls_video_upgrade_incoming,
                            getModifyCallTypeAcceptAction(uri),
                            getModifyCallTypeRejectAction(uri));
                }
                break;
            case MODIFY_CALLTYPE_REASON_OUTGOING:
                break;
            default:
                ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unexpected modifyCallStateInProgress | ModifyCallTypeStateReason="
                        + modifyCallTypeStateReason);
                break;
        }
    }

    /**
     * Handles call-type events for conferences other than the current one, which the user is not
     * looking at.
     */
    private void modifyCallTypeStateEventForOnHoldConferences(URI uri, CallDefinitions.CallType newCallType,
                                                              CallDefinitions.ModifyCallTypeState modifyCallTypeState,
                                                              CallDefinitions.ModifyCallTypeStateReason modifyCallTypeStateReason) {
        if (uri == null || !mOngoingConferences.containsKey(uri)) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Conference not found on list");
        }
        WmcConference ongoingConference = mOngoingConferences.get(uri);
        if (mOngoingConferences != null) {
            // An in-progress request is answered automatically. The NULL state records the new
            // call type on the stored conference, keeping its info, and writes it back under the
            // map lock.
            switch (modifyCallTypeState) {
                case MODIFY_CALLTYPE_STATE_IN_PROGRESS:
                    modifyCallStateInProgressForOnHoldConferences(uri, newCallType, modifyCallTypeStateReason);
                    break;
                case MODIFY_CALLTYPE_STATE_NULL:
                    //update call type for this conference
                    //keep same state and video status on the peer
                    ongoingConference.updateConference(ongoingConference.getConferenceCallInfo(), newCallType);
                    synchronized (mLockOngoingConferences) {
                        mOngoingConferences.replace(uri, ongoingConference);
                    }
                    break;
                default:
                    ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unknown ModifyCallTypeState");
                    break;
            }
        }
    }

    /**
     * Accept or deny the modify request depending on its type.
     *
     * @param modifyCallTypeStateReason Call upgrade/downgrade state reason
     */
    private void modifyCallStateInProgressForOnHoldConferences(URI uri, CallDefinitions.CallType newCallType,
                                                               CallDefinitions.ModifyCallTypeStateReason modifyCallTypeStateReason) {
        // Unlike the current conference, a held conference never shows a prompt: a video upgrade
        // is rejected and a change to voice is accepted.
        switch (modifyCallTypeStateReason) {
            case MODIFY_CALLTYPE_REASON_INCOMING:
                if (!CallUtils.isVideoCallType(newCallType)) {
                    acceptModifyConference(uri);
                } else {
                    rejectModifyConference(uri);
                }
                break;
            case MODIFY_CALLTYPE_REASON_OUTGOING:
                break;
            default:
                ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                        "Unexpected modifyCallStateInProgress | ModifyCallTypeStateReason="
                                + modifyCallTypeStateReason);
                break;
        }
    }


    /**
     * Ready state to accept/reject conference upgrades.
     *
     * @param state                     Current call information state
     * @param newCallType               New call type (upgrade or downgrade)
     * @param modifyCallTypeStateReason Modify call type state reason (incoming/outgoing request)
     * @param incoming                  Direction of upgrade/downgrade
     */
    private void modifyCallStateTerminated(ConferenceCallInfo.ConferenceCallState state,
                                           CallDefinitions.CallType newCallType,
                                           CallDefinitions.ModifyCallTypeStateReason modifyCallTypeStateReason,
                                           boolean incoming) {
        // Handles the end of a call-type change. All branches begin by dismissing the notification
        // dialog; incoming and outgoing reasons and provisional results need nothing more.
        DialogManager.dismissDialog("Changed Call Notification");

        switch (modifyCallTypeStateReason) {
            case MODIFY_CALLTYPE_REASON_INCOMING:
            case MODIFY_CALLTYPE_REASON_OUTGOING:
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_REJECTED:
            case MODIFY_CALLTYPE_REASON_TERMINATED_CANCELLED:
                DialogManager.dismissDialog("Cancel video upgrade request");
                DialogManager.dismissDialog("Incoming video upgrade request");
                if (state == ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED && !incoming) {
                    // The message is shown only for a connected conference whose change was
                    // started locally. For example, a rejected request that leaves newCallType as
                    // voice reports that the upgrade to video was cancelled.
                    int messageId = !CallUtils.isVideoCallType(newCallType) ?
                            R.string.call_upgrade_to_video_cancelled : R.string.call_downgrade_to_voice_cancelled;
                    CallUtils.GeneralUtils.showMessage(
                            COMLib.getContext().getResources().getString(messageId), Toast.LENGTH_SHORT);
                }
                // Clears the modify flag and has listeners redraw, so screens stop showing the
                // pending change.
                onUpdateConferenceFailed();
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS:
                DialogManager.dismissDialog("Cancel video upgrade request");
                DialogManager.dismissDialog("Incoming video upgrade request");
                // newCallType decides the direction: video goes to the upgrade handler, anything
                // else to the downgrade handler. Both clear the modify flag.
                if (CallUtils.isVideoCallType(newCallType)) {
                    onUpgradeToVideoConference();
                } else {
                    onDowngradeToVoiceConference();
                }
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_FAILURE:
            case MODIFY_CALLTYPE_REASON_UNKNOWN:
                DialogManager.dismissDialog("Cancel video upgrade request");
                DialogManager.dismissDialog("Incoming video upgrade request");
                if (state == ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED) {
                    // For a connected conference, a video newCallType reports a failed downgrade
                    // to voice, and a voice one reports a failed upgrade to video. The listeners
                    // are refreshed either way.
                    int messageId = CallUtils.isVideoCallType(newCallType) ?
                            R.string.call_downgrade_to_voice_failed :
                            R.string.call_upgrade_to_video_failed;
                    CallUtils.GeneralUtils.showMessage(
                            COMLib.getContext().getResources().getString(messageId), Toast.LENGTH_SHORT);
                }
                onUpdateConferenceFailed();
                break;
            case MODIFY_CALLTYPE_REASON_TERMINATED_PROVISIONAL:
                break;
            default:
                ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                        "Unexpected modifyCallStateTerminated | ModifyCallTypeStateReason="
                                + modifyCallTypeStateReason);
                break;
        }
    }

    /**
     * Show accept/deny upgrade/downgrade dialog.
     *
     * @param title        Title string id
     * @param message      Message string id
     * @param acceptAction Accept action
     * @param rejectAction Reject action
     */
    private void showUpgradeDowngradeConferenceIncoming(URI uri, int title, int message, ICustomDialogAction acceptAction,
                                                        ICustomDialogAction rejectAction) {
        // The dialog is always shown. The notification is added when the app is in the background,
        // the screen is off, or the call screen is not running (TabNavActivity on tablets,
        // CallsOngoingCallActivity on phones). For example, a phone in the foreground with its
        // screen on and the call screen open gets only the dialog.
        boolean showNotification = true;
        if (DeviceUtils.isTablet()) {
            if (Utils.isActivityRunning(TabNavActivity.class)) {
                showNotification = false;
            }
        } else {
            if (Utils.isActivityRunning(CallsOngoingCallActivity.class)) {
                showNotification = false;
            }
        }
        if (!Utils.isApplicationInForeground() || !Utils.isScreenOn() || showNotification) {
            showUpgradeDowngradeConferenceIncomingNotification(uri);
        }

        showUpgradeDowngradeConferenceIncomingDialog(title, message, uri, acceptAction, rejectAction);
    }

    /**
     * Show conference incoming request notification.
     */
    private void showUpgradeDowngradeConferenceIncomingNotification(URI uri) {
        // Nothing is posted for a conference not in the map. The notification plays sound and
        // vibrates, unlike the muted call notifications.
        WmcConference wmcConference = mOngoingConferences.get(uri);
        if (wmcConference != null) {
            StatusNotificationCallManager.createCallNotification(false,
                    uri, StatusNotificationCallManager.CallNotificationState.UPGRADE_CALL_OR_CONFERENCE,
                    StatusNotificationManager.StatusNotificationType.PLAY_SOUND_AND_VIBRATE,
                    BaseNotification.StatusNotificationID.NOTIFICATION_CONFERENCE_ID);
        }
    }

    /**
     * Show conference incoming request dialog.
     */
    private void showUpgradeDowngradeConferenceIncomingDialog(int title, int message, URI uri, ICustomDialogAction acceptAction,
                                                              ICustomDialogAction rejectAction) {
        // The id "Incoming video upgrade request" is the one modifyCallStateTerminated dismisses
        // when the change ends. The tag is the conference URI's username. A notification sound
        // plays after the dialog is created.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType
                .DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM)
                .dialogId("Incoming video upgrade request")
                .tag(uri.getUsername())
                .title(COMLib.getContext().getString(title))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                .message(COMLib.getContext().getString(message))
                .persistent(true)
                .addButton(COMLib.getContext().getString(R.string.dialog_accept),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, acceptAction)
                .addButton(COMLib.getContext().getString(R.string.dialog_reject),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, rejectAction).build();
        DialogManager.createDialog(params);

        CallUtils.SoundUtils.playNotificationSound();
    }


    /**
     * An incoming conference becomes current only if none exists. It is always added to the map,
     * as a separate WmcConference object from the current one. The map entry must exist before
     * launchConferenceNotification, which reads it, and the incoming screen is opened last.
     */
    @Override
    public void onEventIncomingConferenceCall(ConferenceCallInfo conferenceCallInfo, CallDefinitions.CallType callType) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "onEventIncomingConferenceCall | uri="
                + conferenceCallInfo.getUri() + " | audioState=" + conferenceCallInfo.getAudioState());
        if (mCurrentConference == null) {
            mCurrentConference = new WmcConference(conferenceCallInfo, conferenceCallInfo.getTimestamp());
        }
        synchronized (mLockOngoingConferences) {
            mOngoingConferences.put(conferenceCallInfo.getUri(), new WmcConference(conferenceCallInfo, conferenceCallInfo.getTimestamp()));
        }
        launchConferenceNotification(conferenceCallInfo);
        launchIngoingCallView(conferenceCallInfo.getUri());
    }

    /**
     * Same setup as an incoming conference, but the call type is passed in, and the attached
     * conference immediately becomes the foreground conference while the single call gives it up.
     */
    @Override
    public void onEventAttachingConferenceCall(ConferenceCallInfo conferenceCallInfo, CallDefinitions.CallType callType, URI uri) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "onEventAttachingConferenceCall | uri="
                + conferenceCallInfo.getUri() + " | videoState=" + conferenceCallInfo.getVideoState());

        if (mCurrentConference == null) {
            mCurrentConference = new WmcConference(conferenceCallInfo, conferenceCallInfo.getTimestamp(), callType);
        }
        synchronized (mLockOngoingConferences) {
            mOngoingConferences.put(conferenceCallInfo.getUri(), new WmcConference(conferenceCallInfo, conferenceCallInfo.getTimestamp(), callType));
        }

        setConferenceOnForeground(true);
        CallsManager.getInstance().setCallOnForeground(false);

        updateConferenceCall(conferenceCallInfo);
        updateConferenceNotification(conferenceCallInfo);
        // When the app is visible with the screen on, listeners are told the conference is
        // established. Otherwise the ongoing screen is launched so the user sees it.
        if (Utils.isApplicationInForeground() && Utils.isScreenOn()) {
            notifyConferenceEstablished(conferenceCallInfo);
        } else {
            launchOngoingCallView(conferenceCallInfo.getUri());
        }
    }

    @Override
    public void onEventConferenceCallUpdated(ConferenceCallInfo conferenceCallInfo) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "onEventConferenceCallUpdated | state=" + conferenceCallInfo.getState()
                + " | audioState=" + conferenceCallInfo.getAudioState());

        // The cases fall through on purpose in effect: INVITED clears the creation flag and runs
        // everything INVITING does; INVITING stores the info and runs everything CONNECTING does;
        // CONNECTING only sets foreground, runs the established check, opens the incoming screen
        // and posts the incoming notification, without storing the info.
        switch (conferenceCallInfo.getState()) {
            case CC_STATE_INVITED:
                setConferenceCreationInProgress(false);
            case CC_STATE_INVITING:
                updateConferenceCall(conferenceCallInfo);
            case CC_STATE_CONNECTING:
                setConferenceOnForeground(true);
                CallsManager.getInstance().setCallOnForeground(false);
                onConferenceEstablished(conferenceCallInfo);
                launchIngoingCallView(conferenceCallInfo.getUri());
                launchConferenceNotification(conferenceCallInfo);
                break;
            case CC_STATE_CONNECTED:
                ConferenceCallInfo.ConferenceCallMediaState audioStatus;
                synchronized (mLockOngoingConferences) {
                    // The previous audio state is read from the map before updateConferenceCall
                    // stores this event, so onConferenceAudioStateChanged compares old with new.
                    // Reversing that order would make them equal every time.
                    audioStatus = mOngoingConferences.get(conferenceCallInfo.getUri()).getConferenceCallInfo().getAudioState();
                }
                setConferenceCreationInProgress(false);
                launchOngoingCallView(conferenceCallInfo.getUri());
                // Runs before updateConferenceCall, so its state check compares the event with the
                // state stored before this event.
                onConferenceEstablished(conferenceCallInfo);
                onConferenceAudioStateChanged(audioStatus, conferenceCallInfo);

                updateConferenceCall(conferenceCallInfo);
                updateConferenceNotification(conferenceCallInfo);
                break;
            case CC_STATE_CLOSED:
            case CC_STATE_DISCONNECTED:
                setConferenceCreationInProgress(false);
                // After the removal, the conference foreground flag keeps its value only if other
                // conferences remain; otherwise it becomes false. For example, ending the last
                // conference while a single call is active gives the call the foreground; if
                // conferences remain, the call's flag is left alone.
                onConferenceEnded(conferenceCallInfo);
                setConferenceOnForeground((mOngoingConferences.size() > 0) ? isConferenceOnForeground() : false);
                CallsManager.getInstance().setCallOnForeground((mOngoingConferences.size() == 0) ?
                        CallsManager.getInstance().hasOneCallActive() :
                        CallsManager.getInstance().isCallOnForeground());
                cancelConferenceNotification(conferenceCallInfo.getUri());
                break;
        }
    }

    @Override
    public void onEventConferenceCallParticipantUpdated(URI confUri, ConferenceCallParticipant conferenceCallParticipant) {
        ReportManagerAPI.debug("ConferenceCallsManagerImpl", "onEventConferenceCallParticipantUpdated | uri=" + confUri +
                " | participant=" + conferenceCallParticipant.getState() + " | participantUri=" + conferenceCallParticipant.getUri());

        // Any participant update for a known conference clears the creation flag, since the setup
        // has produced a participant event. Updates for unknown URIs are only logged.
        if (!mOngoingConferences.containsKey(confUri)) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unknown conference uri on participant update.");
        } else {
            setConferenceCreationInProgress(false);
            updateConferenceCallParticipants(confUri, conferenceCallParticipant);
            onParticipantUpdate();
        }
    }

    @Override
    public void onEventModifyConferenceCallTypeState(final URI uri,
                                                     final CallDefinitions.CallType newCallType,
                                                     final CallDefinitions.ModifyCallTypeState modifyCallTypeState,
                                                     final CallDefinitions.ModifyCallTypeStateReason modifyCallTypeStateReason,
                                                     final boolean incoming) {
        // Modify events for conferences not in the map are ignored apart from a warning.
        if (!mOngoingConferences.containsKey(uri)) {
            ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                    "onEventModifyConferenceCallTypeState | unknown conference uri");
        } else {
            ReportManagerAPI.debug("ConferenceCallsManagerImpl", "onEventModifyConferenceCallTypeState | conferenceUri: " + uri
                    + " | CallType: " + newCallType + " | Previous CallType Video: " + mOngoingConferences.get(uri).isVideoConference()
                    + " | Participants: " + mOngoingConferences.get(uri).getConferenceCallInfo().getIncoming()
                    + " | Direction: " + incoming + " | ModifyCallTypeState: " + modifyCallTypeState
                    + " | ModifyCallTypeStateReason: " + modifyCallTypeStateReason);

            if (mCurrentConference != null && mCurrentConference.getConferenceCallInfo().getUri().equals(uri)) {
                // A change to a type this client cannot use in conferences is rejected before any
                // state handling: video when video conferencing is unavailable, voice when voice
                // conferencing is unavailable.
                if (CallUtils.isVideoCallType(newCallType) && !SelfCapabilities.isVideoConferenceAvailable()) {
                    ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                            "New call type is video and it is currently disabled on configuration");
                    rejectModifyConference(uri);
                } else if (!CallUtils.isVideoCallType(newCallType) && !SelfCapabilities.isVoiceConferenceAvailable()) {
                    ReportManagerAPI.warn("ConferenceCallsManagerImpl",
                            "New call type is voice and it is currently disabled on configuration");
                    rejectModifyConference(uri);
                } else {
                    switch (modifyCallTypeState) {
                        case MODIFY_CALLTYPE_STATE_IN_PROGRESS:
                            // The in-progress handling is posted to the main looper because it may
                            // create dialogs and play sounds. onConferenceUpdate(true) runs right
                            // after the post, so the flag is set before the posted work runs.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    modifyCallStateInProgress(uri, newCallType, modifyCallTypeStateReason);
                                }
                            });
                            onConferenceUpdate(true);
                            break;
                        case MODIFY_CALLTYPE_STATE_NULL:
                            //Update call type for current conference
                            //and keep same state and video status on the peer
                            mCurrentConference.updateConference(mCurrentConference.getConferenceCallInfo(), newCallType);
                            synchronized (mLockOngoingConferences) {
                                mOngoingConferences.replace(mCurrentConference.getConferenceCallInfo().getUri(), mCurrentConference);
                            }

                            modifyCallStateTerminated(mCurrentConference.getConferenceCallInfo().getState(),
                                    newCallType, modifyCallTypeStateReason, incoming);
                            onConferenceUpdate(false);
                            break;
                        default:
                            ReportManagerAPI.warn("ConferenceCallsManagerImpl", "Unknown ModifyCallTypeState");
                            break;
                    }
                }
            } else {
                // Events for a conference other than the current one go to the held-conference
                // handler, which answers requests without showing any prompt.
                ReportManagerAPI.debug("ConferenceCallsManagerImpl", "Update from one of the conferences on hold");
                modifyCallTypeStateEventForOnHoldConferences(uri, newCallType, modifyCallTypeState, modifyCallTypeStateReason);
            }
        }
    }
}
