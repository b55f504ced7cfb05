// Engine stand-in: the calls API of the engine SDK. The calls themselves live in CallEngine;
// events reach subscribers through the main Looper.
package com.dortatra.wcl;

import android.graphics.Bitmap;

import com.dortatra.wcl.sdk.media.utils.ImageRotation;

public class CallAPI {

    public interface CallActionCallback {
        void onCallAction(URI uri, boolean success);
    }

    public interface MakeCallCallback {
        void onMakeCall(URI uri, boolean success);
    }

    public interface CallStateEventCallback {
        void onCallStateEvent(Call call);
    }

    public interface IncomingCallCallback {
        void onIncomingCall(Call call, CallDefinitions.CallType type);
    }

    public interface AttachingCallCallback {
        void onAttachingCall(Call call, CallDefinitions.CallType callType);
    }

    public interface ModifyCallTypeStateEventCallback {
        void onModifyCallTypeStateEvent(Call call, CallDefinitions.CallType callType,
                                        CallDefinitions.ModifyCallTypeState state,
                                        CallDefinitions.ModifyCallTypeStateReason reason, boolean incoming);
    }

    public interface CallQualityEventCallback {
        void onCallQualityEvent(Call call, CallDefinitions.MeanOpinionScore audioScore,
                                CallDefinitions.MeanOpinionScore videoScore);
    }

    public interface DeleteCallsCallback {
        void onDeleteCalls(boolean isSuccess);
    }

    // -- subscriptions

    public static void subscribeCallStateEvent(CallStateEventCallback cb) {
        CallEngine.get().stateListeners.add(cb);
    }

    public static void unsubscribeCallStateEvent(CallStateEventCallback cb) {
        CallEngine.get().stateListeners.remove(cb);
    }

    public static void subscribeCallStateFilterEvent(CallStateEventCallback cb, URI peer) {
        CallEngine.get().filteredStateListeners.put(cb, peer);
    }

    public static void unsubscribeCallStateFilterEvent(CallStateEventCallback cb) {
        CallEngine.get().filteredStateListeners.remove(cb);
    }

    public static void subscribeIncomingCall(IncomingCallCallback cb) {
        CallEngine.get().incomingListeners.add(cb);
    }

    public static void subscribeAttachingCall(AttachingCallCallback cb) {
        CallEngine.get().attachingListeners.add(cb);
    }

    public static void subscribeModifyCallTypeStateEvent(ModifyCallTypeStateEventCallback cb) {
        CallEngine.get().modifyListeners.add(cb);
    }

    public static void subscribeCallQualityEvent(CallQualityEventCallback cb) {
        CallEngine.get().qualityListeners.add(cb);
    }

    // -- call actions

    public static void makeCall(MakeCallCallback cb, URI uri, CallDefinitions.CallType type) {
        CallEngine.get().makeCall(cb, uri, type);
    }

    public static void answerCall(CallActionCallback cb, URI uri) {
        CallEngine.get().answerCall(cb, uri, null);
    }

    public static void answerCall(CallActionCallback cb, URI uri, CallDefinitions.AnswerCallType type) {
        CallEngine.get().answerCall(cb, uri, type);
    }

    public static void rejectCall(CallActionCallback cb, URI uri) {
        CallEngine.get().endCall(cb, uri, Call.DisconnectedStateReason.REASON_DECLINED);
    }

    public static void hangupCall(CallActionCallback cb, URI uri) {
        CallEngine.get().endCall(cb, uri, null);
    }

    public static void holdCall(CallActionCallback cb, URI uri) {
        CallEngine.get().hold(cb, uri, true);
    }

    public static void unholdCall(CallActionCallback cb, URI uri) {
        CallEngine.get().hold(cb, uri, false);
    }

    public static void modifyCall(CallActionCallback cb, URI uri, CallDefinitions.ModifyCallType type) {
        CallEngine.get().modifyCall(cb, uri, type);
    }

    public static void acceptModifyCall(CallActionCallback cb, URI uri) {
        CallEngine.get().answerModify(cb, uri, true);
    }

    public static void rejectModifyCall(CallActionCallback cb, URI uri) {
        CallEngine.get().answerModify(cb, uri, false);
    }

    public static void cancelModifyCall(CallActionCallback cb, URI uri) {
        CallEngine.get().cancelModify(cb, uri);
    }

    public static void transferCall(CallActionCallback cb, URI uri, URI destination) {
        CallEngine.get().transfer(cb, uri, destination);
    }

    public static void transferAttendedCall(CallActionCallback cb, URI uri, URI destination) {
        CallEngine.get().transfer(cb, uri, destination);
    }

    public static void dialDTMF(CallActionCallback cb, URI uri, String key) {
        CallEngine.get().dialDtmf(cb, uri, key);
    }

    public static void muteRingtone(CallActionCallback cb, URI uri) {
        CallEngine.get().simpleAction(cb, uri);
    }

    public static void setMicVolume(CallActionCallback cb, URI uri, int volume) {
        CallEngine.get().setMicVolume(cb, uri, volume);
    }

    public static int getMicVolume(URI uri) {
        return CallEngine.get().getMicVolume(uri);
    }

    public static void showLastVideoFrames(CallActionCallback cb, URI uri) {
        CallEngine.get().simpleAction(cb, uri);
    }

    public static void setLastVideoFramesPlaceholder(CallActionCallback cb, URI uri, Bitmap bitmap,
                                                     ImageRotation bitmapRotation, Bitmap snapshot,
                                                     ImageRotation snapshotRotation) {
        setLastVideoFramesPlaceholder(cb, uri, bitmap, bitmapRotation, snapshot, snapshotRotation, false);
    }

    public static void setLastVideoFramesPlaceholder(CallActionCallback cb, URI uri, Bitmap bitmap,
                                                     ImageRotation bitmapRotation, Bitmap snapshot,
                                                     ImageRotation snapshotRotation, boolean show) {
        CallEngine.get().simpleAction(cb, uri);
    }

    public static void setHideMyVideoImage(CallActionCallback cb, URI uri, Bitmap bitmap, ImageRotation rotation) {
        CallEngine.get().simpleAction(cb, uri);
    }

    public static void setHideMyVideoEnable(CallActionCallback cb, URI uri, boolean enable) {
        CallEngine.get().setHideMyVideo(cb, uri, enable);
    }

    // -- call history

    public static void setCallDisplayed(int id) {
        CallEngine.get().setCallDisplayed(id);
    }

    /** Deletes the calls of the history: all of them, or only the missed ones. */
    public static void deleteCalls(DeleteCallsCallback cb, boolean missedOnly) {
        CallEngine.get().deleteCalls(cb, missedOnly);
    }
}
