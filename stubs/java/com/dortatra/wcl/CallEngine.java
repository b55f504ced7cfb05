// Engine stand-in: the calls side of the one in-process engine (no such class in the SDK). It holds
// the calls and conference calls, moves them through their states as the app (CallAPI,
// ConferenceCallAPI) and the network side (stub.Network) drive them, tells subscribers through the
// main Looper and stores every ended call in the history.
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.ShadowFileTransferInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CallEngine {

    private static volatile CallEngine sInstance = new CallEngine();

    static {
        // A reset is a fresh engine: the calls and the subscribers are forgotten.
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sInstance = new CallEngine();
            }
        });
    }

    public static CallEngine get() {
        return sInstance;
    }

    final Engine.Listeners<CallAPI.CallStateEventCallback> stateListeners = new Engine.Listeners<>();
    final Map<CallAPI.CallStateEventCallback, URI> filteredStateListeners =
            java.util.Collections.synchronizedMap(new HashMap<CallAPI.CallStateEventCallback, URI>());
    final Engine.Listeners<CallAPI.IncomingCallCallback> incomingListeners = new Engine.Listeners<>();
    final Engine.Listeners<CallAPI.AttachingCallCallback> attachingListeners = new Engine.Listeners<>();
    final Engine.Listeners<CallAPI.ModifyCallTypeStateEventCallback> modifyListeners = new Engine.Listeners<>();
    final Engine.Listeners<CallAPI.CallQualityEventCallback> qualityListeners = new Engine.Listeners<>();

    final Engine.Listeners<ConferenceCallAPI.EventIncomingConferenceCallCallback> confIncomingListeners = new Engine.Listeners<>();
    final Engine.Listeners<ConferenceCallAPI.EventAttachingConferenceCallCallback> confAttachingListeners = new Engine.Listeners<>();
    final Engine.Listeners<ConferenceCallAPI.EventConferenceCallUpdatedCallback> confUpdatedListeners = new Engine.Listeners<>();
    final Engine.Listeners<ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback> confParticipantListeners = new Engine.Listeners<>();
    final Engine.Listeners<ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback> confModifyListeners = new Engine.Listeners<>();
    final Engine.Listeners<ConferenceCallAPI.EventConferenceCallQualityCallback> confQualityListeners = new Engine.Listeners<>();

    final Engine.Listeners<ImageShareAPI.EventImageShareStateChangedCallback> imageShareListeners = new Engine.Listeners<>();
    final Engine.Listeners<ImageShareAPI.EventImageShareProgressCallback> imageShareProgressListeners = new Engine.Listeners<>();
    final Engine.Listeners<VideoShareAPI.EventVideoShareStateChangedCallback> videoShareListeners = new Engine.Listeners<>();

    /** The calls in progress (not yet disconnected). */
    private final List<Call> mCalls = new ArrayList<>();
    /** A pending call type change per call id (the type asked for) and who asked for it. */
    private final Map<Integer, CallDefinitions.ModifyCallType> mPendingModify = new HashMap<>();
    private final Map<Integer, Boolean> mPendingModifyIncoming = new HashMap<>();
    private final Map<Integer, Long> mConnectedAt = new HashMap<>();
    private final Map<String, Integer> mMicVolume = new HashMap<>();
    private final Map<String, Boolean> mHideMyVideo = new HashMap<>();
    private final StringBuilder mDtmf = new StringBuilder();
    private final List<String> mTransfers = new ArrayList<>();

    /** The conference calls in progress. */
    private final List<ConferenceCallInfo> mConferences = new ArrayList<>();
    private final Map<String, CallDefinitions.CallType> mConferenceTypes = new HashMap<>();

    /** The image shares in progress and the video shares in progress. */
    private final List<FileTransferInfo> mImageShares = new ArrayList<>();
    private final List<VideoShare> mVideoShares = new ArrayList<>();

    private CallEngine() {
        writeCallBeep();
    }

    /**
     * The engine keeps its in-call notification sound, "call-beep.wav", in the app's files
     * directory; the stand-in writes a short plain tone there (0.2 s of 1 kHz, 8 kHz 16-bit mono).
     */
    private static void writeCallBeep() {
        android.content.Context context = COMLib.getContext();
        if (context == null) {
            return;
        }
        java.io.File beep = new java.io.File(context.getFilesDir(), "call-beep.wav");
        if (beep.exists()) {
            return;
        }
        int rate = 8000;
        int samples = rate / 5;
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 1000 * i / rate)));
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(beep)) {
            out.write(wav.array());
        } catch (java.io.IOException e) {
            ReportManagerAPI.warn("CallEngine", "unable to write call-beep.wav: " + e.getMessage());
        }
    }

    // -------------------------------------------------------------------------------------------
    // queries (for the network side and the start example)

    /** The call in progress with peer, or null. */
    public synchronized Call findCall(URI peer) {
        for (Call call : mCalls) {
            if (URIUtils.compare(call.getPeer(), peer)) {
                return call;
            }
        }
        return null;
    }

    /** The DTMF keys sent into calls so far. */
    public synchronized String dtmfSent() {
        return mDtmf.toString();
    }

    /** The transfers asked for so far, as "peer>destination". */
    public synchronized List<String> transfers() {
        return new ArrayList<>(mTransfers);
    }

    /** The conference in progress with uri, or null. */
    /** The conferences in progress (what the conference server holds). */
    public synchronized List<ConferenceCallInfo> conferences() {
        return new ArrayList<>(mConferences);
    }

    public synchronized ConferenceCallInfo findConference(URI uri) {
        for (ConferenceCallInfo info : mConferences) {
            if (URIUtils.compare(info.getUri(), uri)) {
                return info;
            }
        }
        return null;
    }

    private static String key(URI uri) {
        return uri == null ? "" : uri.toString();
    }

    private static boolean registered() {
        return Engine.get().sessionState == Session.SessionState.REG_STATE_REGISTERED;
    }

    private static boolean isVideo(CallDefinitions.CallType type) {
        return type == CallDefinitions.CallType.CALLTYPE_VIDEO
                || type == CallDefinitions.CallType.CALLTYPE_VIDEO_ONLY
                || type == CallDefinitions.CallType.CALLTYPE_VIDEO_BREAKOUT
                || type == CallDefinitions.CallType.CALLTYPE_VIDEO_ONLY_BREAKOUT;
    }

    private static CallDefinitions.CallType typeOf(Call call) {
        return call.getHasVideo() ? CallDefinitions.CallType.CALLTYPE_VIDEO : CallDefinitions.CallType.CALLTYPE_VOICE;
    }

    // -------------------------------------------------------------------------------------------
    // events

    private void fireState(Call call) {
        if (call.getHasVideo()) {
            readCameras();
        }
        final Call snapshot = new Call(call);
        stateListeners.fire(new Engine.Event<CallAPI.CallStateEventCallback>() {
            @Override
            public void on(CallAPI.CallStateEventCallback listener) {
                listener.onCallStateEvent(snapshot);
            }
        });
        List<Map.Entry<CallAPI.CallStateEventCallback, URI>> filtered;
        synchronized (filteredStateListeners) {
            filtered = new ArrayList<>(filteredStateListeners.entrySet());
        }
        for (final Map.Entry<CallAPI.CallStateEventCallback, URI> entry : filtered) {
            if (URIUtils.compare(entry.getValue(), call.getPeer())) {
                Engine.get().post(new Runnable() {
                    @Override
                    public void run() {
                        entry.getKey().onCallStateEvent(snapshot);
                    }
                });
            }
        }
    }

    /**
     * The native side reads the device's cameras before it sends video: it calls VideoCaptureAPI's
     * own getCameraInfo (which picks the front camera, else the back one, once).
     */
    private static void readCameras() {
        try {
            java.lang.reflect.Method cameras = VideoCaptureAPI.class.getDeclaredMethod("getCameraInfo");
            cameras.setAccessible(true);
            cameras.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void fireModify(Call call, final CallDefinitions.CallType type, final CallDefinitions.ModifyCallTypeState state,
                            final CallDefinitions.ModifyCallTypeStateReason reason, final boolean incoming) {
        final Call snapshot = new Call(call);
        modifyListeners.fire(new Engine.Event<CallAPI.ModifyCallTypeStateEventCallback>() {
            @Override
            public void on(CallAPI.ModifyCallTypeStateEventCallback listener) {
                listener.onModifyCallTypeStateEvent(snapshot, type, state, reason, incoming);
            }
        });
    }

    private static void answer(final CallAPI.CallActionCallback cb, final URI uri, final boolean success) {
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onCallAction(uri, success);
                }
            });
        }
    }

    private static void answer(final ConferenceCallAPI.ConferenceCallActionCallback cb, final URI uri, final boolean success) {
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onConferenceCallAction(uri, success);
                }
            });
        }
    }

    /** A new call in progress with peer, in no state yet. */
    private Call newCall(URI peer, boolean incoming, Call.Tech tech, boolean video) {
        Call call = new Call();
        call.setId(Engine.get().nextId());
        call.setPeer(peer);
        call.setIncoming(incoming);
        call.setTech(tech);
        call.setHasVideo(video);
        call.setTimestamp(new Date());
        mCalls.add(call);
        return call;
    }

    private void setState(Call call, Call.State state) {
        call.setState(state);
        if (state == Call.State.STATE_CONNECTED && !call.wasConnected()) {
            call.setConnected(true);
            // From here on the call's timestamp is when it was answered (its duration counts from it).
            call.setTimestamp(new Date());
            call.setAudioStatus(Call.MediaStatus.MEDIASTATUS_ACTIVE);
            if (call.getHasVideo()) {
                call.setVideoStatus(Call.MediaStatus.MEDIASTATUS_ACTIVE);
            }
            mConnectedAt.put(call.getId(), System.currentTimeMillis());
        }
        fireState(call);
    }

    /** Ends call with reason, stores it in the history and tells the subscribers. */
    private void disconnect(Call call, Call.DisconnectedStateReason reason) {
        mCalls.remove(call);
        mPendingModify.remove(call.getId());
        mPendingModifyIncoming.remove(call.getId());
        Long connectedAt = mConnectedAt.remove(call.getId());
        if (connectedAt != null) {
            call.setDuration((int) Math.max(0, (System.currentTimeMillis() - connectedAt) / 1000));
        }
        call.setStateDisconnectedReason(reason);
        call.setAudioStatus(Call.MediaStatus.MEDIASTATUS_NONE);
        call.setVideoStatus(Call.MediaStatus.MEDIASTATUS_NONE);
        call.setState(Call.State.STATE_DISCONNECTED);
        // The device's cellular calls are in the device's own call log, not in the engine's history.
        if (call.getTech() != Call.Tech.TECH_CS) {
            CallEntry entry = new CallEntry(new Call(call));
            entry.setDisplayed(!entry.isMissed());
            Engine.get().addEntry(entry);
        }
        fireState(call);
    }

    // -------------------------------------------------------------------------------------------
    // the app's call actions (CallAPI)

    synchronized void makeCall(final CallAPI.MakeCallCallback cb, final URI uri, CallDefinitions.CallType type) {
        final boolean success = uri != null && registered() && findCall(uri) == null;
        Call call = success ? newCall(uri, false, Call.Tech.TECH_VOIP, isVideo(type)) : null;
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onMakeCall(uri, success);
                }
            });
        }
        if (call != null) {
            setState(call, Call.State.STATE_CALLING);
        }
    }

    synchronized void answerCall(CallAPI.CallActionCallback cb, URI uri, CallDefinitions.AnswerCallType type) {
        Call call = findCall(uri);
        boolean success = call != null && call.getIncoming() && call.getState() == Call.State.STATE_RINGING;
        answer(cb, uri, success);
        if (success) {
            if (type == CallDefinitions.AnswerCallType.ANSWER_CALLTYPE_VOICE) {
                call.setHasVideo(false);
            }
            setState(call, Call.State.STATE_CONNECTING);
            setState(call, Call.State.STATE_CONNECTED);
        }
    }

    /** Hangs up (reason null) or declines (REASON_DECLINED) the call with uri. */
    synchronized void endCall(CallAPI.CallActionCallback cb, URI uri, Call.DisconnectedStateReason reason) {
        Call call = findCall(uri);
        answer(cb, uri, call != null);
        if (call != null) {
            if (reason == null) {
                // Hanging up a call not yet answered: an incoming one is declined, an outgoing one cancelled.
                reason = call.wasConnected() ? Call.DisconnectedStateReason.REASON_TERMINATED
                        : call.getIncoming() ? Call.DisconnectedStateReason.REASON_DECLINED
                        : Call.DisconnectedStateReason.REASON_CANCELED;
            }
            disconnect(call, reason);
        }
    }

    synchronized void hold(CallAPI.CallActionCallback cb, URI uri, boolean hold) {
        Call call = findCall(uri);
        boolean success = call != null && call.getState() == Call.State.STATE_CONNECTED;
        answer(cb, uri, success);
        if (success) {
            call.setAudioStatus(hold ? Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD : Call.MediaStatus.MEDIASTATUS_ACTIVE);
            if (call.getHasVideo()) {
                call.setVideoStatus(call.getAudioStatus());
            }
            fireState(call);
        }
    }

    /** Asks for a change of call type: a downgrade to voice takes effect at once (told before the request is answered), an upgrade waits for the peer. */
    synchronized void modifyCall(CallAPI.CallActionCallback cb, URI uri, CallDefinitions.ModifyCallType type) {
        Call call = findCall(uri);
        boolean success = call != null && call.getState() == Call.State.STATE_CONNECTED
                && !mPendingModify.containsKey(call.getId());
        if (success) {
            requestCallType(call, type, false);
        }
        answer(cb, uri, success);
    }

    /** This device or (incoming) the peer asks for a change of call type (see modifyCall). */
    private void requestCallType(Call call, CallDefinitions.ModifyCallType type, boolean incoming) {
        if (type == CallDefinitions.ModifyCallType.MODIFY_CALLTYPE_VOICE) {
            call.setHasVideo(false);
            call.setVideoStatus(Call.MediaStatus.MEDIASTATUS_NONE);
            fireModify(call, CallDefinitions.CallType.CALLTYPE_VOICE, CallDefinitions.ModifyCallTypeState.MODIFY_CALLTYPE_STATE_NULL,
                    CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS, incoming);
            fireState(call);
        } else {
            mPendingModify.put(call.getId(), type);
            mPendingModifyIncoming.put(call.getId(), incoming);
            fireModify(call, CallDefinitions.CallType.CALLTYPE_VIDEO, CallDefinitions.ModifyCallTypeState.MODIFY_CALLTYPE_STATE_IN_PROGRESS,
                    incoming ? CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_INCOMING
                            : CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_OUTGOING, incoming);
        }
    }

    /** The user accepts or rejects the peer's request to change the call type. */
    synchronized void answerModify(CallAPI.CallActionCallback cb, URI uri, boolean accept) {
        Call call = findCall(uri);
        boolean success = call != null && Boolean.TRUE.equals(mPendingModifyIncoming.get(call.getId()));
        answer(cb, uri, success);
        if (success) {
            finishModify(call, accept, true);
        }
    }

    synchronized void cancelModify(CallAPI.CallActionCallback cb, URI uri) {
        Call call = findCall(uri);
        boolean success = call != null && Boolean.FALSE.equals(mPendingModifyIncoming.get(call.getId()));
        answer(cb, uri, success);
        if (success) {
            mPendingModify.remove(call.getId());
            mPendingModifyIncoming.remove(call.getId());
            fireModify(call, typeOf(call), CallDefinitions.ModifyCallTypeState.MODIFY_CALLTYPE_STATE_NULL,
                    CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_TERMINATED_CANCELLED, false);
        }
    }

    private void finishModify(Call call, boolean accepted, boolean incoming) {
        CallDefinitions.ModifyCallType type = mPendingModify.remove(call.getId());
        mPendingModifyIncoming.remove(call.getId());
        if (accepted) {
            boolean video = type == CallDefinitions.ModifyCallType.MODIFY_CALLTYPE_VIDEO;
            call.setHasVideo(video);
            call.setVideoStatus(video ? call.getAudioStatus() : Call.MediaStatus.MEDIASTATUS_NONE);
        }
        fireModify(call, typeOf(call), CallDefinitions.ModifyCallTypeState.MODIFY_CALLTYPE_STATE_NULL,
                accepted ? CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS
                        : CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_TERMINATED_REJECTED, incoming);
        if (accepted) {
            fireState(call);
        }
    }

    /** Transfers the call with uri to destination: the call leaves this device. */
    synchronized void transfer(CallAPI.CallActionCallback cb, URI uri, URI destination) {
        Call call = findCall(uri);
        boolean success = call != null && destination != null && call.getState() == Call.State.STATE_CONNECTED;
        answer(cb, uri, success);
        if (success) {
            mTransfers.add(key(uri) + ">" + key(destination));
            disconnect(call, Call.DisconnectedStateReason.REASON_TERMINATED);
            // An attended transfer: this device's call with the destination is joined to the peer and leaves too.
            Call target = findCall(destination);
            if (target != null) {
                disconnect(target, Call.DisconnectedStateReason.REASON_TERMINATED);
            }
        }
    }

    synchronized void dialDtmf(CallAPI.CallActionCallback cb, URI uri, String key) {
        Call call = findCall(uri);
        boolean success = call != null && call.getState() == Call.State.STATE_CONNECTED && key != null;
        if (success) {
            mDtmf.append(key);
        }
        answer(cb, uri, success);
    }

    /** Actions that only touch the local media (ringtone, placeholders): they succeed for a call in progress. */
    synchronized void simpleAction(CallAPI.CallActionCallback cb, URI uri) {
        answer(cb, uri, findCall(uri) != null);
    }

    synchronized void setHideMyVideo(CallAPI.CallActionCallback cb, URI uri, boolean hide) {
        boolean success = findCall(uri) != null;
        if (success) {
            mHideMyVideo.put(key(uri), hide);
        }
        answer(cb, uri, success);
    }

    synchronized void setMicVolume(CallAPI.CallActionCallback cb, URI uri, int volume) {
        boolean success = findCall(uri) != null || findConference(uri) != null;
        if (success) {
            mMicVolume.put(key(uri), volume);
        }
        answer(cb, uri, success);
    }

    synchronized void answerConference(ConferenceCallAPI.ConferenceCallActionCallback cb, URI confUri) {
        answer(cb, confUri, findConference(confUri) != null);
    }

    synchronized int getMicVolume(URI uri) {
        Integer volume = mMicVolume.get(key(uri));
        return volume == null ? 50 : volume;
    }

    // -------------------------------------------------------------------------------------------
    // call history

    void setCallDisplayed(int id) {
        for (Entry entry : Engine.get().history()) {
            if (entry.getId() == id && (entry instanceof CallEntry || entry instanceof CallListEntry)) {
                entry.setDisplayed(true);
            }
        }
    }

    void deleteCalls(final CallAPI.DeleteCallsCallback cb, boolean missedOnly) {
        for (Entry entry : Engine.get().history()) {
            boolean missed = entry instanceof CallEntry ? ((CallEntry) entry).isMissed()
                    : entry instanceof CallListEntry && ((CallListEntry) entry).isMissed();
            if ((entry instanceof CallEntry || entry instanceof CallListEntry) && (!missedOnly || missed)) {
                Engine.get().removeEntry(entry);
            }
        }
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onDeleteCalls(true);
                }
            });
        }
    }

    // -------------------------------------------------------------------------------------------
    // the network side (stub.Network)

    /** A peer calls this device. Refused (false) while not registered, already in a call with peer or peer's incoming calls of that type are blocked. */
    public synchronized boolean incomingCall(URI peer, boolean video) {
        if (peer == null || !registered() || findCall(peer) != null || BlacklistAPI.isBlackListed(peer, (video
                ? BlackListDefinitions.BlackListTags.BlackListTagVideoCallIncoming : BlackListDefinitions.BlackListTags.BlackListTagVoIPCallIncoming).value())) {
            return false;
        }
        final Call call = newCall(peer, true, Call.Tech.TECH_VOIP, video);
        call.setState(Call.State.STATE_RINGING);
        call.setStateRingingReason(Call.RingingStateReason.REASON_WAITING_RINGING);
        final Call snapshot = new Call(call);
        final CallDefinitions.CallType type = video ? CallDefinitions.CallType.CALLTYPE_VIDEO : CallDefinitions.CallType.CALLTYPE_VOICE;
        incomingListeners.fire(new Engine.Event<CallAPI.IncomingCallCallback>() {
            @Override
            public void on(CallAPI.IncomingCallCallback listener) {
                listener.onIncomingCall(snapshot, type);
            }
        });
        fireState(call);
        return true;
    }

    /** The called peer's phone rings. */
    public synchronized boolean peerRinging(URI peer) {
        Call call = findCall(peer);
        if (call == null || call.getIncoming() || call.getState() != Call.State.STATE_CALLING) {
            return false;
        }
        call.setStateRingingReason(Call.RingingStateReason.REASON_WAITING_RINGING);
        setState(call, Call.State.STATE_RINGING);
        return true;
    }

    /** The called peer answers (as video only if the call is a video call and video is true). */
    public synchronized boolean peerAnswers(URI peer, boolean video) {
        Call call = findCall(peer);
        if (call == null || call.getIncoming() || call.wasConnected()) {
            return false;
        }
        call.setHasVideo(call.getHasVideo() && video);
        setState(call, Call.State.STATE_CONNECTING);
        setState(call, Call.State.STATE_CONNECTED);
        return true;
    }

    /** The called peer declines the call. */
    public synchronized boolean peerRejects(URI peer) {
        Call call = findCall(peer);
        if (call == null || call.getIncoming() || call.wasConnected()) {
            return false;
        }
        disconnect(call, Call.DisconnectedStateReason.REASON_DECLINED);
        return true;
    }

    /** The peer ends the call (before it is answered, an incoming call becomes a missed call). */
    public synchronized boolean peerEnds(URI peer) {
        Call call = findCall(peer);
        if (call == null) {
            return false;
        }
        disconnect(call, call.wasConnected() ? Call.DisconnectedStateReason.REASON_TERMINATED
                : Call.DisconnectedStateReason.REASON_CANCELED);
        return true;
    }

    /** The peer puts the call on hold (or takes it back). */
    public synchronized boolean peerHolds(URI peer, boolean hold) {
        Call call = findCall(peer);
        if (call == null || !call.wasConnected()) {
            return false;
        }
        call.setAudioStatus(hold ? Call.MediaStatus.MEDIASTATUS_REMOTE_HOLD : Call.MediaStatus.MEDIASTATUS_ACTIVE);
        fireState(call);
        return true;
    }

    /** The peer asks to change the call type (video true: upgrade to video). */
    public synchronized boolean peerRequestsCallType(URI peer, boolean video) {
        Call call = findCall(peer);
        if (call == null || call.getState() != Call.State.STATE_CONNECTED || mPendingModify.containsKey(call.getId())) {
            return false;
        }
        requestCallType(call, video ? CallDefinitions.ModifyCallType.MODIFY_CALLTYPE_VIDEO
                : CallDefinitions.ModifyCallType.MODIFY_CALLTYPE_VOICE, true);
        return true;
    }

    /** The peer accepts or rejects this device's request to change the call type. */
    public synchronized boolean peerAnswersCallType(URI peer, boolean accept) {
        Call call = findCall(peer);
        if (call == null || !Boolean.FALSE.equals(mPendingModifyIncoming.get(call.getId()))) {
            return false;
        }
        finishModify(call, accept, false);
        return true;
    }

    /** The network measures the call's quality. */
    public synchronized boolean callQuality(URI peer, final CallDefinitions.MeanOpinionScore audio,
                                            final CallDefinitions.MeanOpinionScore video) {
        Call call = findCall(peer);
        if (call == null) {
            return false;
        }
        final Call snapshot = new Call(call);
        qualityListeners.fire(new Engine.Event<CallAPI.CallQualityEventCallback>() {
            @Override
            public void on(CallAPI.CallQualityEventCallback listener) {
                listener.onCallQualityEvent(snapshot, audio, video);
            }
        });
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // the device's cellular (CS) calls, which the engine reports as calls of TECH_CS

    /** A cellular call with peer starts: an incoming one rings, an outgoing one is being placed. */
    public synchronized boolean csCall(URI peer, boolean incoming) {
        if (peer == null || findCall(peer) != null) {
            return false;
        }
        Call call = newCall(peer, incoming, Call.Tech.TECH_CS, false);
        if (incoming) {
            call.setStateRingingReason(Call.RingingStateReason.REASON_WAITING_RINGING);
            setState(call, Call.State.STATE_RINGING);
        } else {
            setState(call, Call.State.STATE_CALLING);
        }
        return true;
    }

    /** The cellular call with peer is answered (on either side). */
    public synchronized boolean csCallConnected(URI peer) {
        Call call = findCall(peer);
        if (call == null || call.getTech() != Call.Tech.TECH_CS || call.wasConnected()) {
            return false;
        }
        setState(call, Call.State.STATE_CONNECTED);
        return true;
    }

    /** The cellular call with peer ends. */
    public synchronized boolean csCallEnds(URI peer) {
        Call call = findCall(peer);
        if (call == null || call.getTech() != Call.Tech.TECH_CS) {
            return false;
        }
        disconnect(call, Call.DisconnectedStateReason.REASON_TERMINATED);
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // conference calls (ConferenceCallAPI)

    private void fireConference(ConferenceCallInfo info) {
        final ConferenceCallInfo snapshot = new ConferenceCallInfo(info);
        confUpdatedListeners.fire(new Engine.Event<ConferenceCallAPI.EventConferenceCallUpdatedCallback>() {
            @Override
            public void on(ConferenceCallAPI.EventConferenceCallUpdatedCallback listener) {
                listener.onEventConferenceCallUpdated(snapshot);
            }
        });
    }

    private void setParticipant(ConferenceCallInfo info, URI peer, ConferenceCallParticipant.ConferenceCallParticipantState state) {
        final ConferenceCallParticipant participant = new ConferenceCallParticipant(peer, state);
        List<ConferenceCallParticipant> participants = new ArrayList<>(info.getParticipants());
        participants.remove(participant);
        if (state != ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_LEFT) {
            participants.add(participant);
        }
        info.setParticipants(participants);
        final URI confUri = info.getUri();
        confParticipantListeners.fire(new Engine.Event<ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback>() {
            @Override
            public void on(ConferenceCallAPI.EventConferenceCallParticipantUpdatedCallback listener) {
                listener.onEventConferenceCallParticipantUpdated(confUri, participant);
            }
        });
    }

    private ConferenceCallInfo newConference(CallDefinitions.CallType type, String subject, boolean incoming, URI uri) {
        ConferenceCallInfo info = new ConferenceCallInfo();
        info.setUri(uri != null ? uri : new URI("sip:conference-" + Engine.get().nextId() + "@conference.localhost"));
        info.setIncoming(incoming);
        info.setSubject(subject);
        info.setTimestamp(new Date());
        info.setState(incoming ? ConferenceCallInfo.ConferenceCallState.CC_STATE_INVITED
                : ConferenceCallInfo.ConferenceCallState.CC_STATE_INVITING);
        mConferences.add(info);
        mConferenceTypes.put(key(info.getUri()), type);
        return info;
    }

    private void connectConference(ConferenceCallInfo info) {
        if (info.getState() != ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED) {
            info.setState(ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED);
            info.setAudioState(ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_ACTIVE);
            if (isVideo(mConferenceTypes.get(key(info.getUri())))) {
                info.setVideoState(ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_ACTIVE);
            }
            mConnectedAt.put(-info.getUri().hashCode(), System.currentTimeMillis());
            fireConference(info);
        }
    }

    private void startCallback(final ConferenceCallAPI.StartConferenceCallCallback cb, ConferenceCallInfo info) {
        final ConferenceCallInfo snapshot = info == null ? failedConference() : new ConferenceCallInfo(info);
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onStartConferenceCall(snapshot);
                }
            });
        }
    }

    private static ConferenceCallInfo failedConference() {
        ConferenceCallInfo info = new ConferenceCallInfo();
        info.setState(ConferenceCallInfo.ConferenceCallState.CC_STATE_DISCONNECTED);
        return info;
    }

    /** Takes the calls in progress with peers into conference info (the conference server takes them over). */
    private void mergeCalls(ConferenceCallInfo info, Collection<URI> peers) {
        for (URI peer : peers) {
            Call call = findCall(peer);
            if (call != null) {
                setParticipant(info, peer, ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_CONNECTED);
                disconnect(call, Call.DisconnectedStateReason.REASON_TERMINATED);
            }
        }
    }

    /** Invites peers into conference info; one already in it (a merged call's peer) stays joined. */
    private void invite(ConferenceCallInfo info, Collection<URI> peers) {
        for (URI peer : peers) {
            int at = info.getParticipants().indexOf(new ConferenceCallParticipant(peer, null));
            if (at < 0 || info.getParticipants().get(at).getState() != ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_CONNECTED) {
                setParticipant(info, peer, ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_INVITED);
            }
        }
    }

    synchronized void startConference(ConferenceCallAPI.StartConferenceCallCallback cb, Collection<URI> peers,
                                      CallDefinitions.CallType type, String subject) {
        if (!registered() || peers == null || peers.isEmpty()) {
            startCallback(cb, null);
            return;
        }
        ConferenceCallInfo info = newConference(type, subject, false, null);
        startCallback(cb, info);
        fireConference(info);
        invite(info, peers);
    }

    synchronized void startConferenceWithCall(ConferenceCallAPI.StartConferenceCallCallback cb, Collection<URI> peers,
                                              URI callUri, CallDefinitions.CallType type, String subject) {
        Call call = findCall(callUri);
        if (!registered() || call == null || call.getState() != Call.State.STATE_CONNECTED) {
            startCallback(cb, null);
            return;
        }
        ConferenceCallInfo info = newConference(type, subject, false, null);
        startCallback(cb, info);
        fireConference(info);
        // This device joins the conference before the server takes its call over.
        connectConference(info);
        mergeCalls(info, java.util.Collections.singletonList(callUri));
        invite(info, peers);
    }

    synchronized void startConferenceMergingCalls(ConferenceCallAPI.StartConferenceCallCallback cb, Collection<URI> peers,
                                                  CallDefinitions.CallType type, String subject) {
        List<URI> inCall = new ArrayList<>();
        if (peers != null) {
            for (URI peer : peers) {
                Call call = findCall(peer);
                if (call != null && call.getState() == Call.State.STATE_CONNECTED) {
                    inCall.add(peer);
                }
            }
        }
        if (!registered() || inCall.size() < 2) {
            startCallback(cb, null);
            return;
        }
        ConferenceCallInfo info = newConference(type, subject, false, null);
        startCallback(cb, info);
        fireConference(info);
        connectConference(info);
        mergeCalls(info, inCall);
    }

    synchronized void attachCall(final ConferenceCallAPI.ConferenceCallParticipantActionCallback cb, final URI confUri,
                                 final URI callUri) {
        ConferenceCallInfo info = findConference(confUri);
        Call call = findCall(callUri);
        final boolean success = info != null && call != null && call.getState() == Call.State.STATE_CONNECTED;
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onConferenceCallParticipantAction(confUri, callUri, success);
                }
            });
        }
        if (success) {
            mergeCalls(info, java.util.Collections.singletonList(callUri));
            fireConference(info);
        }
    }

    synchronized void inviteParticipants(ConferenceCallAPI.ConferenceCallActionCallback cb, URI confUri, List<URI> peers) {
        ConferenceCallInfo info = findConference(confUri);
        boolean success = info != null && peers != null && !peers.isEmpty();
        answer(cb, confUri, success);
        if (success) {
            invite(info, peers);
            fireConference(info);
        }
    }

    synchronized void acceptConference(ConferenceCallAPI.ConferenceCallActionCallback cb, URI confUri, CallDefinitions.AnswerCallType type) {
        ConferenceCallInfo info = findConference(confUri);
        boolean success = info != null && info.getIncoming() && info.getState() == ConferenceCallInfo.ConferenceCallState.CC_STATE_INVITED;
        answer(cb, confUri, success);
        if (success) {
            if (type == CallDefinitions.AnswerCallType.ANSWER_CALLTYPE_VOICE) {
                mConferenceTypes.put(key(confUri), CallDefinitions.CallType.CALLTYPE_VOICE);
            }
            info.setState(ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTING);
            fireConference(info);
            connectConference(info);
        }
    }

    /** Rejecting (before it connects) or leaving a conference ends it on this device. */
    synchronized void endConference(ConferenceCallAPI.ConferenceCallActionCallback cb, URI confUri, boolean declined) {
        ConferenceCallInfo info = findConference(confUri);
        answer(cb, confUri, info != null);
        if (info != null) {
            closeConference(info, declined);
        }
    }

    private void closeConference(ConferenceCallInfo info, boolean declined) {
        mConferences.remove(info);
        Long connectedAt = mConnectedAt.remove(-info.getUri().hashCode());
        if (connectedAt != null) {
            info.setDuration((int) Math.max(0, (System.currentTimeMillis() - connectedAt) / 1000));
        }
        Call call = new Call();
        call.setPeer(info.getUri());
        call.setIncoming(info.getIncoming());
        call.setTech(Call.Tech.TECH_VOIP);
        call.setHasVideo(isVideo(mConferenceTypes.remove(key(info.getUri()))));
        call.setConnected(connectedAt != null);
        call.setDuration(info.getDuration());
        call.setTimestamp(info.getTimestamp());
        call.setState(Call.State.STATE_DISCONNECTED);
        call.setStateDisconnectedReason(declined ? Call.DisconnectedStateReason.REASON_DECLINED
                : Call.DisconnectedStateReason.REASON_TERMINATED);
        List<URI> participants = new ArrayList<>();
        for (ConferenceCallParticipant participant : info.getParticipants()) {
            participants.add(participant.getUri());
        }
        CallListEntry entry = new CallListEntry(info.getUri(), call, participants, info.getSubject());
        entry.setDisplayed(!entry.isMissed());
        Engine.get().addEntry(entry);
        info.setAudioState(ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE);
        info.setVideoState(ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_INACTIVE);
        info.setState(ConferenceCallInfo.ConferenceCallState.CC_STATE_DISCONNECTED);
        fireConference(info);
    }

    synchronized void holdConference(ConferenceCallAPI.ConferenceCallActionCallback cb, URI confUri, boolean hold) {
        ConferenceCallInfo info = findConference(confUri);
        boolean success = info != null && info.getState() == ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED;
        answer(cb, confUri, success);
        if (success) {
            info.setAudioState(hold ? ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_LOCAL_HOLD
                    : ConferenceCallInfo.ConferenceCallMediaState.CC_MEDIA_STATE_ACTIVE);
            fireConference(info);
        }
    }

    synchronized void answerModifyConference(ConferenceCallAPI.ConferenceCallActionCallback cb, final URI confUri, boolean accept) {
        ConferenceCallInfo info = findConference(confUri);
        answer(cb, confUri, info != null);
        if (info == null) {
            return;
        }
        if (accept) {
            mConferenceTypes.put(key(confUri), CallDefinitions.CallType.CALLTYPE_VIDEO);
            info.setVideoState(info.getAudioState());
        }
        final CallDefinitions.CallType type = mConferenceTypes.get(key(confUri));
        final CallDefinitions.ModifyCallTypeStateReason reason = accept
                ? CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_TERMINATED_SUCCESS
                : CallDefinitions.ModifyCallTypeStateReason.MODIFY_CALLTYPE_REASON_TERMINATED_REJECTED;
        confModifyListeners.fire(new Engine.Event<ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback>() {
            @Override
            public void on(ConferenceCallAPI.EventModifyConferenceCallTypeStateCallback listener) {
                listener.onEventModifyConferenceCallTypeState(confUri, type,
                        CallDefinitions.ModifyCallTypeState.MODIFY_CALLTYPE_STATE_NULL, reason, true);
            }
        });
        fireConference(info);
    }

    // -- the network side of conferences

    /** A conference server invites this device to a conference with participants. */
    public synchronized boolean incomingConference(URI confUri, List<URI> participants, String subject, boolean video) {
        if (confUri == null || !registered() || findConference(confUri) != null) {
            return false;
        }
        final CallDefinitions.CallType type = video ? CallDefinitions.CallType.CALLTYPE_VIDEO : CallDefinitions.CallType.CALLTYPE_VOICE;
        ConferenceCallInfo info = newConference(type, subject, true, confUri);
        List<ConferenceCallParticipant> list = new ArrayList<>();
        if (participants != null) {
            for (URI peer : participants) {
                list.add(new ConferenceCallParticipant(peer, ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_CONNECTED));
            }
        }
        info.setParticipants(list);
        final ConferenceCallInfo snapshot = new ConferenceCallInfo(info);
        confIncomingListeners.fire(new Engine.Event<ConferenceCallAPI.EventIncomingConferenceCallCallback>() {
            @Override
            public void on(ConferenceCallAPI.EventIncomingConferenceCallCallback listener) {
                listener.onEventIncomingConferenceCall(snapshot, type);
            }
        });
        return true;
    }

    /** A peer joins the conference (the conference connects when the first one joins). */
    public synchronized boolean peerJoinsConference(URI confUri, URI peer) {
        ConferenceCallInfo info = findConference(confUri);
        if (info == null || peer == null) {
            return false;
        }
        setParticipant(info, peer, ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_CONNECTED);
        if (!info.getIncoming()) {
            connectConference(info);
        }
        fireConference(info);
        return true;
    }

    /** A peer leaves the conference (or is removed from it). */
    public synchronized boolean peerLeavesConference(URI confUri, URI peer) {
        ConferenceCallInfo info = findConference(confUri);
        if (info == null || peer == null || !info.getParticipants().contains(new ConferenceCallParticipant(peer, null))) {
            return false;
        }
        setParticipant(info, peer, ConferenceCallParticipant.ConferenceCallParticipantState.CCP_STATE_LEFT);
        fireConference(info);
        return true;
    }

    /** The conference server ends the conference. */
    public synchronized boolean conferenceEnds(URI confUri) {
        ConferenceCallInfo info = findConference(confUri);
        if (info == null) {
            return false;
        }
        closeConference(info, false);
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // image share during a call (ImageShareAPI)

    private boolean inConnectedCall(URI peer) {
        Call call = findCall(peer);
        return call != null && call.getState() == Call.State.STATE_CONNECTED;
    }

    private FileTransferInfo findImageShare(int id) {
        for (FileTransferInfo info : mImageShares) {
            if (ShadowFileTransferInfo.of(info).id == id) {
                return info;
            }
        }
        return null;
    }

    private FileTransferInfo findImageShare(URI peer) {
        for (FileTransferInfo info : mImageShares) {
            if (URIUtils.compare(ShadowFileTransferInfo.of(info).peer, peer)) {
                return info;
            }
        }
        return null;
    }

    /** Moves the share to state and tells the subscribers (each one gets its own copy). */
    private void setImageShareState(FileTransferInfo info, FileTransferInfo.State state) {
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.state = state;
        values.stateTimestamp = new Date();
        switch (state) {
            case FT_STATE_TRANSFERRED:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
                mImageShares.remove(info);
                break;
            default:
                break;
        }
        final FileTransferInfo snapshot = new FileTransferInfo();
        ShadowFileTransferInfo copy = ShadowFileTransferInfo.of(snapshot);
        copy.id = values.id;
        copy.incoming = values.incoming;
        copy.peer = values.peer;
        copy.from = values.from;
        copy.serviceType = values.serviceType;
        copy.fileType = values.fileType;
        copy.state = values.state;
        copy.fileName = values.fileName;
        copy.filePath = values.filePath;
        copy.thumbnailPath = values.thumbnailPath;
        copy.fileSize = values.fileSize;
        copy.transferredSize = values.transferredSize;
        copy.timestamp = values.timestamp;
        copy.stateTimestamp = values.stateTimestamp;
        copy.displayed = values.displayed;
        imageShareListeners.fire(new Engine.Event<ImageShareAPI.EventImageShareStateChangedCallback>() {
            @Override
            public void on(ImageShareAPI.EventImageShareStateChangedCallback listener) {
                listener.onEventImageShareStateChanged(snapshot);
            }
        });
    }

    /** An accepted share goes through at once; a rejected one ends in the state given. */
    private void answeredImageShare(FileTransferInfo info, boolean accept, FileTransferInfo.State rejected) {
        if (!accept) {
            setImageShareState(info, rejected);
            return;
        }
        setImageShareState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
        final ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.transferredSize = values.fileSize;
        final int id = values.id;
        final long total = values.fileSize;
        imageShareProgressListeners.fire(new Engine.Event<ImageShareAPI.EventImageShareProgressCallback>() {
            @Override
            public void on(ImageShareAPI.EventImageShareProgressCallback listener) {
                listener.onEventImageShareProgress(id, total, total);
            }
        });
        setImageShareState(info, FileTransferInfo.State.FT_STATE_TRANSFERRED);
    }

    private FileTransferInfo newImageShare(URI peer, boolean incoming, FileStorePath file, FileStorePath thumbnail) {
        FileTransferInfo info = new FileTransferInfo();
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.id = Engine.get().nextId();
        values.incoming = incoming;
        values.peer = peer;
        values.from = peer;
        values.serviceType = FileTransferInfo.ServiceType.FT_SERVICETYPE_IMAGE_SHARE;
        values.filePath = file;
        values.thumbnailPath = thumbnail;
        String path = file == null ? null : file.getPath();
        values.fileName = path == null ? "" : new java.io.File(path).getName();
        values.fileSize = path == null ? 0 : new java.io.File(path).length();
        mImageShares.add(info);
        return info;
    }

    /** Sends an image to the peer of a call in progress: it waits for the peer to accept it. */
    synchronized void startImageShare(URI peer, FileStorePath file, FileStorePath thumbnail) {
        FileTransferInfo info = newImageShare(peer, false, file, thumbnail);
        setImageShareState(info, inConnectedCall(peer) && file != null ? FileTransferInfo.State.FT_STATE_CONNECTING
                : FileTransferInfo.State.FT_STATE_FAILED);
    }

    /** The user accepts (the image is then received) or rejects an incoming image share. */
    synchronized void answerImageShare(int id, boolean accept) {
        FileTransferInfo info = findImageShare(id);
        if (info == null || !ShadowFileTransferInfo.of(info).incoming
                || ShadowFileTransferInfo.of(info).state != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
            return;
        }
        answeredImageShare(info, accept, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY);
    }

    synchronized void terminateImageShare(int id) {
        FileTransferInfo info = findImageShare(id);
        if (info != null) {
            setImageShareState(info, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY);
        }
    }

    synchronized void setImageShareDisplayed(int id) {
        for (Entry entry : Engine.get().history()) {
            if (entry.getId() == id) {
                entry.setDisplayed(true);
            }
        }
    }

    /** The peer of a call sends an image (file: where the network puts it on this device). */
    public synchronized boolean incomingImageShare(URI peer, FileStorePath file) {
        if (!inConnectedCall(peer) || file == null) {
            return false;
        }
        setImageShareState(newImageShare(peer, true, file, file), FileTransferInfo.State.FT_STATE_PENDING_ACCEPT);
        return true;
    }

    /** The peer accepts (the image is then sent) or rejects this device's image share. */
    public synchronized boolean peerAnswersImageShare(URI peer, boolean accept) {
        FileTransferInfo info = findImageShare(peer);
        if (info == null || ShadowFileTransferInfo.of(info).incoming) {
            return false;
        }
        answeredImageShare(info, accept, FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY);
        return true;
    }

    // -------------------------------------------------------------------------------------------
    // video share during a call (VideoShareAPI)

    private VideoShare findVideoShare(int id) {
        for (VideoShare share : mVideoShares) {
            if (share.getId() == id) {
                return share;
            }
        }
        return null;
    }

    /** The video share in progress with peer, or null. */
    public synchronized VideoShare findVideoShare(URI peer) {
        for (VideoShare share : mVideoShares) {
            if (URIUtils.compare(share.getPeer(), peer)) {
                return share;
            }
        }
        return null;
    }

    private void setVideoShareState(VideoShare share, Call.State state) {
        if (!share.getIncoming()) {
            readCameras();
        }
        share.setState(state);
        if (state == Call.State.STATE_DISCONNECTED) {
            mVideoShares.remove(share);
            Engine.get().addEntry(new VideoShareEntry(new VideoShare(share)));
        }
        final VideoShare snapshot = new VideoShare(share);
        videoShareListeners.fire(new Engine.Event<VideoShareAPI.EventVideoShareStateChangedCallback>() {
            @Override
            public void on(VideoShareAPI.EventVideoShareStateChangedCallback listener) {
                listener.onVideoShareStateChanged(snapshot);
            }
        });
    }

    /** Starts sending live video to the peer of a call in progress: it waits for the peer to accept it. */
    synchronized void startVideoShare(final VideoShareAPI.MakeVideoShareCallback cb, URI peer) {
        final boolean success = inConnectedCall(peer) && findVideoShare(peer) == null;
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onMakeVideoShare(success);
                }
            });
        }
        if (success) {
            VideoShare share = new VideoShare(Engine.get().nextId(), peer, false);
            mVideoShares.add(share);
            setVideoShareState(share, Call.State.STATE_CALLING);
            setVideoShareState(share, Call.State.STATE_RINGING);
        }
    }

    synchronized void answerVideoShare(int id, boolean accept) {
        answerVideoShare(findVideoShare(id), true, accept);
    }

    /** The side that did not start the ringing share (incoming: this device) accepts it (it connects) or rejects it. */
    private boolean answerVideoShare(VideoShare share, boolean incoming, boolean accept) {
        if (share == null || share.getIncoming() != incoming || share.getState() != Call.State.STATE_RINGING) {
            return false;
        }
        if (accept) {
            setVideoShareState(share, Call.State.STATE_CONNECTING);
            setVideoShareState(share, Call.State.STATE_CONNECTED);
        } else {
            setVideoShareState(share, Call.State.STATE_DISCONNECTED);
        }
        return true;
    }

    synchronized void terminateVideoShare(int id) {
        VideoShare share = findVideoShare(id);
        if (share != null) {
            setVideoShareState(share, Call.State.STATE_DISCONNECTED);
        }
    }

    /** The peer of a call starts sending live video to this device. */
    public synchronized boolean incomingVideoShare(URI peer) {
        if (!inConnectedCall(peer) || findVideoShare(peer) != null) {
            return false;
        }
        VideoShare share = new VideoShare(Engine.get().nextId(), peer, true);
        mVideoShares.add(share);
        setVideoShareState(share, Call.State.STATE_RINGING);
        return true;
    }

    /** The peer accepts or rejects this device's video share. */
    public synchronized boolean peerAnswersVideoShare(URI peer, boolean accept) {
        return answerVideoShare(findVideoShare(peer), false, accept);
    }

    /** The peer stops its video share or the one it receives. */
    public synchronized boolean peerEndsVideoShare(URI peer) {
        VideoShare share = findVideoShare(peer);
        if (share == null) {
            return false;
        }
        setVideoShareState(share, Call.State.STATE_DISCONNECTED);
        return true;
    }
}
