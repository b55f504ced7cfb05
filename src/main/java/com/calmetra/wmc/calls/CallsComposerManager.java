/*
 * Keeps call composer data, the extra content sent alongside a call, for each remote peer and
 * drives the outgoing, incoming and photo upload flows. Outgoing data waits in a pending map keyed
 * by peer while a session is started. When onSessionUpdate reports CONNECTED, the data moves into
 * the active map and is sent; CLOSED, FAILED or CANCELED drop the peer from both maps. Incoming
 * data from onIncomingData goes into the active map unless the peer is blocked, and is then passed
 * to the registered listeners; delivery updates reach a second listener list. onUploadFile builds
 * fresh progress and state callbacks, onUploadFileCreated subscribes them by transfer id, and they
 * report to a weakly held UI callback.
 */
package com.calmetra.wmc.calls;

import android.text.TextUtils;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerAPI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.api.genericfiletransfer.GenericFileTransferAPI;
import com.dortatra.wcl.api.msrpextension.MSRPExtensionDefinitions;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.calls.cb.ICallComposerDeliveryUpdateData;
import com.calmetra.wmc.calls.cb.ICallComposerNewData;
import com.calmetra.wmc.calls.cb.ICallComposerUploadAction;
import com.calmetra.wmc.calls.composer.WmcCallComposerData;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.SelfCapabilities;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallsComposerManager
        implements CallComposerAPI.DeliveryUpdateCallback,
                   CallComposerAPI.IncomingDataCallback,
                   CallComposerAPI.SessionUpdateCallback,
                   GenericFileTransferAPI.UploadFileCallback {

    private static final String TAG = "CallsComposerManager";

    //Current CallComposer data the UI should use to show and control while CallComposer is sending
    private WmcCallComposerData mCurrentComposerData;

    //Call composer data associated to callee
    private ConcurrentHashMap<URI, LocalCallComposerData> mCallComposerDataList;

    // Pending call composer objects waiting for contact to accept inCall session to send composer data
    private ConcurrentHashMap<URI, LocalCallComposerData> mCallComposerPendingData;

    // Callback to the Activity/Service that handle Outgoing Media status
    private WeakReference<ICallComposerUploadAction> mWeakCallComposerActionCallback;

    // Callback to observable progress of media when uploading
    private GenericFileTransferAPI.ProgressCallback mCallComposerUploadProgressCallback;

    // Callback to observable  media state while uploading or changed actions
    private GenericFileTransferAPI.StateChangedCallback mCallComposerUploadStateCallback;

    // List of callbacks that should be notified when a new CallComposer data arrives
    private List<ICallComposerNewData> mCallComposerNewDataCallbacks;

    // List of callbacks that should be notified when a CallComposer delivery was updated
    private List<ICallComposerDeliveryUpdateData> mCallComposerDeliveryCallbacks;

    /**
     * Subscribing in the constructor means the instance hears session, incoming and delivery
     * events as soon as it exists, but only if call composer is available for this device at that
     * moment.
     */
    public CallsComposerManager() {
        mCallComposerDataList = new ConcurrentHashMap<>();
        mCallComposerPendingData = new ConcurrentHashMap<>();
        // Copy-on-write lists let the listener loops in onIncomingData and onDeliveryUpdate
        // iterate over a snapshot while other threads subscribe or unsubscribe, without a
        // ConcurrentModificationException.
        mCallComposerNewDataCallbacks = new CopyOnWriteArrayList<>();
        mCallComposerDeliveryCallbacks = new CopyOnWriteArrayList<>();
        subscribe();
    }

    public void subscribe() {
        // When the capability is off, none of the three CallComposerAPI callbacks are registered,
        // so no pending data is ever promoted and no incoming data is stored.
        if (SelfCapabilities.isCallComposerAvailable()) {
            ReportManagerAPI.debug(TAG, "init call composer");
            CallComposerAPI.subscribeSessionUpdateEvent(this);
            CallComposerAPI.subscribeIncomingDataEvent(this);
            CallComposerAPI.subscribeDeliveryUpdateEvent(this);
        }
    }

    public void unsubscribe() {
        // Unregisters all three event types whether or not subscribe registered them.
        CallComposerAPI.unsubscribeSessionUpdateEvent(this);
        CallComposerAPI.unsubscribeIncomingDataEvent(this);
        CallComposerAPI.unsubscribeDeliveryUpdateEvent(this);
    }

    /**
     * Subscribe to receive new call composer data events.
     *
     * @param cb the callback to add
     */
    public void subscribeNewDataEvents(ICallComposerNewData cb) {
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "subscribeNewDataEvents | cb=" + (cb != null ? cb.getClass() : null));
        // Null and already registered callbacks are ignored, so each listener is notified once per
        // event.
        if (cb != null && !mCallComposerNewDataCallbacks.contains(cb)) {
            mCallComposerNewDataCallbacks.add(cb);
        }
    }

    /**
     * Subscribe to receive call composer delivery updates events
     *
     * @param cb the callback to add
     */
    public void subscribeDeliveryEvents(ICallComposerDeliveryUpdateData cb) {
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "subscribeDeliveryEvents | cb=" + (cb != null ? cb.getClass() : null));
        // The same null and duplicate guard applies to delivery listeners.
        if (cb != null && !mCallComposerDeliveryCallbacks.contains(cb)) {
            mCallComposerDeliveryCallbacks.add(cb);
        }
    }

    /**
     * Unsubscribe to stop receiving new call composer data events.
     *
     * @param cb the callback to remove
     */
    public void unsubscribeNewDataEvents(ICallComposerNewData cb) {
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "unsubscribeNewDataEvents | cb=" + (cb != null ? cb.getClass() : null));
        // Removing a callback that was never added is a no-op.
        if (cb != null && mCallComposerNewDataCallbacks.contains(cb)) {
            mCallComposerNewDataCallbacks.remove(cb);
        }
    }

    /**
     * Unsubscribe to stop receiving call composer delivery updates events
     *
     * @param cb the callback to remove
     */
    public void unsubscribeDeliveryEvents(ICallComposerDeliveryUpdateData cb) {
        ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                TAG,
                "unsubscribeDeliveryEvents | cb=" + (cb != null ? cb.getClass() : null));
        if (cb != null && mCallComposerDeliveryCallbacks.contains(cb)) {
            mCallComposerDeliveryCallbacks.remove(cb);
        }
    }

    public void unsubscribeUploadCallbacks() {
        // Drops the listeners of the latest upload; the fields keep their objects and are replaced
        // on the next onUploadFile.
        GenericFileTransferAPI.unsubscribeProgressFilteredEvent(mCallComposerUploadProgressCallback);
        GenericFileTransferAPI.unsubscribeStateChangedEventById(mCallComposerUploadStateCallback);
    }

    public boolean hasCallComposerData(URI uri) {
        boolean result = false;
        // A null uri or an empty active map gives false without a lookup.
        if (uri != null && !mCallComposerDataList.isEmpty()) {
            result = mCallComposerDataList.get(uri) != null;
        }
        ReportManagerAPI.debug(TAG, "hasCallComposerData. uri=" + uri + "; result=" + result);
        // Falls back to the pending map, so a peer whose outgoing composer is still waiting for a
        // connected session also counts as having data.
        if (!result) {
            // no call composer data, check for pending call composer
            ReportManagerAPI.debug(TAG, "no call composer data found, check for pending call composer");
            result = false;
            if (uri != null && !mCallComposerPendingData.isEmpty()) {
                result = mCallComposerPendingData.get(uri) != null;
            }
            ReportManagerAPI.debug(TAG, "hasPendingCallComposerData. uri=" + uri + "; result=" + result);
        }
        return result;
    }

    public LocalCallComposerData getCallComposerData(URI uri) {
        LocalCallComposerData data = null;
        // Same lookup order as hasCallComposerData; if a peer has both an active and a pending
        // entry, the active one is returned.
        if (uri != null && !mCallComposerDataList.isEmpty()) {
            data = mCallComposerDataList.get(uri);
        }
        ReportManagerAPI.debug(TAG, "getCallComposerData. uri=" + uri + "; data=" + data);
        if (data == null) {
            // no call composer data, check for pending call composer
            ReportManagerAPI.debug(TAG, "no call composer data found, check for pending call composer");
            data = null;
            if (uri != null && !mCallComposerPendingData.isEmpty()) {
                data = mCallComposerPendingData.get(uri);
            }
            ReportManagerAPI.debug(TAG, "getPendingCallComposerData. uri=" + uri + "; data=" + data);
        }
        return data;
    }

    public WmcCallComposerData getCurrentCallComposerData() {
        return mCurrentComposerData;
    }

    /**
     * Initiate an urgent call session with a peer
     *
     * @param peer the peer
     * @param capabilities the peer capabilities
     */
    public void requestUrgentCall(URI peer, Capabilities capabilities) {
        // capabilities is dereferenced, so it must not be null; a peer without call composer
        // support gets nothing sent and no session started.
        if (!capabilities.hasCallComposer()) {
            ReportManagerAPI.debug(TAG, "No call composer capabilities found");
            return;
        }

        CallComposerData data = new CallComposerData();
        // The composer id is a random decimal string between 0 and 999,999,999, seeded from
        // System.nanoTime(); for example 42 becomes "42".
        int randomInt = new Random(System.nanoTime()).nextInt(1000000000);
        data.setComposerId("" + randomInt);
        data.setImportance(CallComposerData.CallImportance.IMPORTANT);
        data.setPeer(peer);

        ReportManagerAPI.debug(TAG, "send urgent call composer");
        // An urgent call carries only an id, the IMPORTANT importance and the peer, and then
        // follows the same pending-then-session path as user-composed data.
        sendCallComposer(new LocalCallComposerData(data), peer);

    }

    /**
     * Sending takes two steps: the data waits under the peer until onSessionUpdate reports
     * CONNECTED, and only then does CallComposerAPI.sendData run. A second call for the same peer
     * before that replaces the earlier pending data.
     */
    public void sendCallComposer(LocalCallComposerData data, URI peer) {
        ReportManagerAPI.debug(TAG, "start send call composer: " + data + " to: " + peer);

        ReportManagerAPI.debug(TAG, "put data in pending list for peer: " + peer);
        // Marks the data as a started rich call before it is queued, so the flag travels with
        // whatever is later sent.
        data.getData().setRichCallStarted(true);
        mCallComposerPendingData.put(peer, data);

        ReportManagerAPI.debug(TAG, "start call composer session to: " + peer);
        CallComposerAPI.startSession(peer);
    }

    /**
     * Upload a file
     *
     * @param filePath the file path
     * @param peer the peer
     * @param callback the callback
     * @return true if the file upload was requested, false otherwise
     */
    public boolean onUploadFile(String filePath, URI peer, ICallComposerUploadAction callback) {
        // false is returned only for a null or empty path; true means the upload was requested,
        // and its outcome arrives later through the ICallComposerUploadAction methods.
        boolean result = true;

        ReportManagerAPI.debug(TAG, "request file upload: " + filePath);

        // A weak reference keeps this manager from holding the UI component alive; once that
        // component is collected, every later notification is skipped with a log line.
        mWeakCallComposerActionCallback = new WeakReference<>(callback);

        // unsubscribe old subscription to media upload if exists
        GenericFileTransferAPI.unsubscribeProgressFilteredEvent(
                mCallComposerUploadProgressCallback);
        GenericFileTransferAPI.unsubscribeStateChangedEventById(mCallComposerUploadStateCallback);

        // New callback objects are built for every request, even when the path is invalid, but
        // they are subscribed only in onUploadFileCreated, once the transfer id is known.
        mCallComposerUploadStateCallback = getNewUploadStateCallback();
        mCallComposerUploadProgressCallback = getNewUploadProgressCallback();

        if (TextUtils.isEmpty(filePath)) {
            ReportManagerAPI.error(TAG, "error uploading invalid file");
            result = false;
        } else {
            FileStorePath fileStorePath = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
            // set new call composer data for this request
            mCurrentComposerData = new WmcCallComposerData();
            mCurrentComposerData.setCurrentPhotoPath(filePath);
            mCurrentComposerData.setIsUploadingCallComposerPhoto(true);
            if (mWeakCallComposerActionCallback != null) {
                ICallComposerUploadAction callbackAction = mWeakCallComposerActionCallback.get();
                if (callbackAction != null) {
                    // The UI hears of the request here, before uploadFile runs; onPhotoUploadStart
                    // follows later from onUploadFileCreated.
                    callbackAction.onPhotoUploadRequest(filePath, null);
                } else {
                    ReportManagerAPI.warn(TAG, "null call composer upload action callback");
                }
            } else {
                ReportManagerAPI.error(TAG, "error, null weak call composer upload action callback");
            }

            // Passing this as the upload callback is what routes the new transfer id to
            // onUploadFileCreated.
            GenericFileTransferAPI.uploadFile(this, peer, fileStorePath, null, null);
        }

        return result;
    }

    /**
     * Close CallComposer session with a remote peer
     * @param peer the peer
     */
    public void stopSession(URI peer) {
        ReportManagerAPI.debug(TAG, "request close call composer session to: " + peer);
        // The session is closed through the API only while data is still pending, meaning it has
        // not yet been sent on a connected session. The active entry is removed in every case, and
        // removing an absent key is a no-op.
        if (mCallComposerPendingData.containsKey(peer)) {
            mCallComposerPendingData.remove(peer);
            CallComposerAPI.stopSession(peer);
        }
        mCallComposerDataList.remove(peer);
    }

    /**
     * Listen to transfer state
     *
     * @return the state changed callback
     */
    private GenericFileTransferAPI.StateChangedCallback getNewUploadStateCallback() {
        // Every state change stores the latest FileTransferInfo in the current data and marks that
        // the upload has answered. Only the success state and the four failure-like states also
        // clear the uploading flag and notify the UI; other states just update the stored info.
        return new GenericFileTransferAPI.StateChangedCallback() {
            @Override
            public void onFileTransferStateChanged(FileTransferInfo info) {
                ReportManagerAPI.debug(TAG, "upload state change, id: " + info.getId()
                        + " state: " + info.getState() + " metaData: " + info.getMetaData()
                );

                // store last FileTransferInfo update, it contains info about the last callback received (ex: MetaData)
                // the UI is updated in onPhotoUploadComplete
                if (mCurrentComposerData != null) {
                    mCurrentComposerData.setCurrentFtInfo(info);
                    mCurrentComposerData.setHasResponseFromUpload(true);
                }

                switch (info.getState()) {
                    // On success the UI receives the stored photo path, the FileTransferInfo saved
                    // just above and true.
                    case FT_STATE_TRANSFERRED:
                        if (mCurrentComposerData != null) {
                            mCurrentComposerData.setIsUploadingCallComposerPhoto(false);
                        }
                        ReportManagerAPI.debug(TAG, "uploaded file id: " + info.getId());

                        if (mWeakCallComposerActionCallback != null) {
                            ICallComposerUploadAction callbackAction = mWeakCallComposerActionCallback.get();
                            if (callbackAction != null) {
                                String filePath = null;
                                if (mCurrentComposerData != null) {
                                    filePath = mCurrentComposerData.getCurrentPhotoPath();
                                }
                                FileTransferInfo currentFtInfo = null;
                                if (mCurrentComposerData != null) {
                                    currentFtInfo = mCurrentComposerData.getCurrentFtInfo();
                                }
                                callbackAction.onPhotoUploadComplete(filePath, currentFtInfo, true);
                            } else {
                                ReportManagerAPI.warn(TAG, "null call composer upload action callback");
                            }
                        } else {
                            ReportManagerAPI.error(TAG, "error, null weak call composer upload action callback");
                        }
                        break;

                    // Failure, expiry and both kinds of cancellation are handled the same way: the
                    // uploading flag is cleared and the UI receives the path, null info and false.
                    case FT_STATE_FAILED:
                    case FT_STATE_EXPIRED:
                    case FT_STATE_CANCELLED_LOCALLY:
                    case FT_STATE_CANCELLED_REMOTELY:
                        if (mCurrentComposerData != null) {
                            mCurrentComposerData.setIsUploadingCallComposerPhoto(false);
                        }
                        if (mWeakCallComposerActionCallback != null) {
                            ICallComposerUploadAction callbackAction = mWeakCallComposerActionCallback.get();
                            if (callbackAction != null) {
                                String filePath = null;
                                if (mCurrentComposerData != null) {
                                    filePath = mCurrentComposerData.getCurrentPhotoPath();
                                }
                                callbackAction.onPhotoUploadComplete(filePath, null, false);
                            } else {
                                ReportManagerAPI.warn(TAG, "null call composer upload action callback");
                            }
                        } else {
                            ReportManagerAPI.error(TAG, "error, null weak call composer upload action callback");
                        }
                        break;
                }
            }
        };
    }

    /**
     * Listen to transfer progress
     *
     * @return the progress callback
     */
    private GenericFileTransferAPI.ProgressCallback getNewUploadProgressCallback() {
        return new GenericFileTransferAPI.ProgressCallback() {
            @Override
            public void onFileTransferProgress(int id, long current, long total) {
                // Multiplying before dividing, in long arithmetic, keeps the truncated whole
                // percent; for example current 512 and total 2048 give 51200 / 2048 = 25.
                long percent = (100 * current) / total;

                // Any progress event counts as a response from the upload, the same flag the state
                // callback sets.
                if (mCurrentComposerData != null) {
                    mCurrentComposerData.setHasResponseFromUpload(true);
                }

                ICallComposerUploadAction callbackAction = mWeakCallComposerActionCallback.get();
                if (callbackAction != null) {
                    ReportManagerAPI.debug(TAG, "upload progress, id: " + id + " transfer: " + percent);
                    callbackAction.onPhotoUploadProgress(percent);
                } else {
                    ReportManagerAPI.warn(TAG, "null call composer upload action callback");
                }

            }
        };
    }

    @Override
    public void onIncomingData(CallComposerData data, FileTransferInfo ftInfo) {
        // Data without a peer is rejected like null data and only logged, so nothing is stored or
        // forwarded.
        URI peer = data != null ? data.getPeer() : null;
        if (data != null && peer != null) {
            // Blocked peers are dropped before storage, so listeners never see their data and the
            // lookup methods never find it.
            if (BlackListManager.getInstance().isBlocked(peer)) {
                ReportManagerAPI.debug(
                        TAG,
                        "CallComposer | peer=" + peer + " is blocked");
                return;
            }
            ReportManagerAPI.debug(TAG, "on incoming call composer data for peer: " + peer);

            // store CallComposerData with associated remote peer
            mCallComposerDataList.put(data.getPeer(), new LocalCallComposerData(data, ftInfo));
            ReportManagerAPI.debug(TAG, "stored call composer data: " + mCallComposerDataList.size());

            // Every registered listener receives the peer and the raw CallComposerData.
            for (ICallComposerNewData cb : mCallComposerNewDataCallbacks) {
                ReportManagerAPI.debug(TAG, "send new incoming call composer data to: " + cb);
                cb.onNewCallComposer(data.getPeer(), data);
            }
        } else {
            ReportManagerAPI.error(
                    TAG,
                    "CallComposer | data=" + data + " | peer=" + peer);
        }
    }

    @Override
    public void onSessionUpdate(URI peer, MSRPExtensionDefinitions.MSRPSessionState state) {
        ReportManagerAPI.debug(TAG, "on call composer session update, peer: " + peer + " state: " + state);
        // States other than the ones listed leave both maps untouched.
        switch (state) {
            case CONNECTED:
                // call composer is waiting for session connected to send data
                LocalCallComposerData localData = mCallComposerPendingData.get(peer);
                if (localData != null) {
                    mCallComposerDataList.put(
                        localData.getData().getPeer(),
                        localData);
                    ReportManagerAPI.debug(
                        TAG,
                        "stored call composer data: " + mCallComposerDataList.size());

                    CallComposerAPI.sendData(localData.getData());
                    mCallComposerPendingData.remove(peer);
                } else {
                    ReportManagerAPI.debug(TAG, "no pending data found");
                }
                break;

            case CLOSED:
            case FAILED:
            case CANCELED:
                // Terminal session states clear both maps for the peer, so later lookups return
                // nothing for it.
                mCallComposerDataList.remove(peer);
                mCallComposerPendingData.remove(peer);
                break;
        }
    }

    @Override
    public void onDeliveryUpdate(CallComposerData data, FileTransferInfo ftInfo) {
        ReportManagerAPI.debug(TAG, "on data delivery update for peer: "
                + data.getPeer() + ", state: " + data.getState());
        // data is dereferenced for its state, so it must not be null; only STATE_TRANSFERRED is
        // passed to the delivery listeners, and every other state is just logged.
        switch (data.getState()) {
            case STATE_TRANSFERRED:
                for (ICallComposerDeliveryUpdateData cb : mCallComposerDeliveryCallbacks) {
                    ReportManagerAPI.debug(
                            TAG, "send new incoming call composer data to: " + cb);
                    cb.onDeliveryUpdate(data.getPeer(), data);
                }
                break;
        }
    }

    @Override
    public void onUploadFileCreated(int id) {
        ReportManagerAPI.debug(TAG, "on call composer file created, id: " + id);

        GenericFileTransferAPI.subscribeProgressFilteredEvent(mCallComposerUploadProgressCallback, id);

        GenericFileTransferAPI.subscribeStateChangedEventById(mCallComposerUploadStateCallback, id);

        if (mWeakCallComposerActionCallback != null) {
            ICallComposerUploadAction callbackAction = mWeakCallComposerActionCallback.get();
            if (callbackAction != null) {
                String filePath = null;
                if (mCurrentComposerData != null) {
                    filePath = mCurrentComposerData.getCurrentPhotoPath();
                }
                callbackAction.onPhotoUploadStart(filePath, null);
            } else {
                ReportManagerAPI.warn(TAG, "null call composer upload action callback");
            }
        } else {
            ReportManagerAPI.error(TAG, "error, null weak call composer upload action callback");
        }
    }

}
