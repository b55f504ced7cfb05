/*
 * Follows the circuit-switched call reported by the calling library and drives a floating overlay
 * and UI listeners from its state. onCallStateEvent keeps only CS calls that are not USSD codes
 * and queues them on a single background thread, where onCSCallStateEvent updates mCurrentCall and
 * asks onCsCallStateChanged to show or destroy the overlay. onCsCallStateChanged checks the chat,
 * image share and video share capabilities, drives the overlay service and then notifies every
 * subscribed listener. While a call is connected, content share events open the incoming video or
 * image share screens if the overlay is visible. Registration events re-show or destroy the
 * overlay while a call is tracked.
 */
package com.calmetra.wmc.calls;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsCSManager.ICallCSStateChanged;
import com.calmetra.wmc.calls.cb.ICallsCSManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallCSOverlayService;
import com.calmetra.wmc.calls.ui.CallCSOverlayService.CSOverlayState;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.contentshare.ContentShareNotificationsProvider;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.entities.VideoShare;
import com.calmetra.wmc.overlayengine.OverlayService;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Calls CS manager.
 */
public class CallsCSManagerImpl implements CallAPI.CallStateEventCallback, SessionAPI.EventRegistrationCallback, ICallsCSManager,
        ContentShareManager.IContentShareStateListener {

    /**
     * Listeners told of each overlay state change; the copy-on-write list lets listeners subscribe
     * or unsubscribe while a notification loop is running.
     */
    private List<ICallCSStateChanged> mCallChangedCallbacks;

    /**
     * The tracked CS call: created on its first event, updated in place afterwards, and set back
     * to null once the call reaches a disconnected, null or unknown state.
     */
    private WmcCall mCurrentCall;

    /**
     * True only after the overlay has been created and shown; hide and destroy reset it. It stops
     * repeated SHOW requests from recreating the overlay and gates the incoming share screens.
     */
    private boolean mIsCSOverlayVisible;

    /**
     * One thread, so call events are processed one at a time in the order they arrive.
     */
    private final ExecutorService mCallEventExecutor = Executors.newSingleThreadExecutor();

    {
        // Registers this instance with the call and session libraries; the executor is already set
        // because its field initializer comes earlier in the class.
        subscribe();
        mCallChangedCallbacks = new CopyOnWriteArrayList<>();
    }

    @Override
    public void subscribeCallCSStateChangedEvent(ICallCSStateChanged event) {
        ReportManagerAPI.debug("CallsCSManager", "subscribeCallCSStateChangedEvent | cb=" + event);
        // The contains check keeps each listener in the list once, so it is notified once per
        // change.
        if (event != null && !mCallChangedCallbacks.contains(event)) {
            mCallChangedCallbacks.add(event);
        }
    }

    @Override
    public void unsubscribeCallCSStateChangedEvent(ICallCSStateChanged event) {
        ReportManagerAPI.debug("CallsCSManager", "unSubscribeCallCSStateChangedEvent | cb=" + event);
        if (event != null && mCallChangedCallbacks.contains(event)) {
            mCallChangedCallbacks.remove(event);
        }
    }

    @Override
    public void showCallsCsDialog() {
        // Manual show and hide pass through the same capability check and listener notification as
        // call events.
        onCsCallStateChanged(CSOverlayState.SHOW);
    }

    @Override
    public void hideCallsCsDialog() {
        onCsCallStateChanged(CSOverlayState.HIDE);
    }

    @Override
    public synchronized WmcCall getCurrentCSCall() {
        return mCurrentCall;
    }

    @Override
    public synchronized boolean isOnCsCall() {
        return isOnCall(Call.Tech.TECH_CS);
    }

    /**
     * Check if we have a call transmitted via a given tech
     *
     * @param tech Call tech we want to check it's state
     * @return true if on call, false otherwise
     */
    private synchronized boolean isOnCall(Call.Tech tech) {
        // Only ringing, calling, connected and connecting count as on a call; no tracked call, a
        // different tech or any other state gives false.
        boolean onCall = false;
        if (mCurrentCall != null && mCurrentCall.getTech() == tech) {
            switch (mCurrentCall.getState()) {
                case STATE_RINGING:
                case STATE_CALLING:
                case STATE_CONNECTED:
                case STATE_CONNECTING:
                    onCall = true;
                    break;
                default:
                    break;
            }
        }
        return onCall;
    }

    /**
     * Subscribe to core events
     */
    private void subscribe() {
        // Both callbacks are delivered to this object: call state to onCallStateEvent and
        // registration to onEventRegistration.
        CallAPI.subscribeCallStateEvent(this);
        SessionAPI.subscribeRegistrationEvent(this);
    }

    /**
     * Notify the UI of a call state for the CS call
     */
    private void onCsCallStateChanged(CSOverlayState dialogState) {
        final boolean isChatOnCSCallAvailable = SelfCapabilities.isChatOnCSCallAvailable();
        final boolean isImageShareOnCSCallAvailable = SelfCapabilities.isImageShareOnCSCallAvailable();
        final boolean isVideoShareOnCSCallAvailable = SelfCapabilities.isVideoShareOnCSCallAvailable();
        ReportManagerAPI.debug("CallsCSManager", "onCsCallStateChanged." + " isChatOnCSCallAvailable=" + isChatOnCSCallAvailable
                + "; isImageShareOnCSCallAvailable=" + isImageShareOnCSCallAvailable
                + "; isVideoShareOnCSCallAvailable=" + isVideoShareOnCSCallAvailable);
        // When chat, image share and video share are all unavailable, the overlay is left as it is
        // and no listener is notified, unless the overlay is being destroyed.
        if (isChatOnCSCallAvailable || isImageShareOnCSCallAvailable || isVideoShareOnCSCallAvailable
                || dialogState == CSOverlayState.DESTROY) {
            switch (dialogState) {
                case SHOW:
                    // A SHOW while the overlay is already visible is skipped, so the overlay is
                    // not created again.
                    if (!mIsCSOverlayVisible) {
                        showDialog();
                    }
                    break;
                case HIDE:
                    hideDialog();
                    break;
                case DESTROY:
                    dismissDialog();
                    break;
                default:
                    break;
            }
            // Listeners receive mCurrentCall as it is now, which may be null if showCallsCsDialog
            // is called with no tracked call; on call end the destroy runs before the field is
            // cleared, so they still get the ended call.
            for (ICallCSStateChanged listener : mCallChangedCallbacks) {
                listener.onCallStateUpdate(mCurrentCall);
            }
        }
    }

    private void showDialog() {
        // Without overlay permission the failure message is posted to the main thread for the
        // current activity, if any; the visible flag stays false, so a later SHOW tries again.
        if (!PermissionUtils.canDrawOverlays(WmcApplication.getContext())) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = BaseActivity.getCurrentActivity();
                    if (activity != null) {
                        PermissionUtils.displayPermissionFailed(activity, Manifest.permission.SYSTEM_ALERT_WINDOW);
                    }
                }
            });
        } else if (mCurrentCall != null) {
            // The same class and id are used by create, show, hide and destroy, so all four
            // address one overlay; the call's peer is passed on creation.
            OverlayService.create(WmcApplication.getContext(), CallCSOverlayService.class, 2, mCurrentCall.getPeer());
            OverlayService.show(WmcApplication.getContext(), CallCSOverlayService.class, 2);
            mIsCSOverlayVisible = true;
        }
    }

    private void hideDialog() {
        OverlayService.hide(WmcApplication.getContext(), CallCSOverlayService.class, 2);
        mIsCSOverlayVisible = false;
    }

    private void dismissDialog() {
        OverlayService.destroy(WmcApplication.getContext(), CallCSOverlayService.class, 2);
        mIsCSOverlayVisible = false;
    }

    /**
     * Check if it's a CS Call
     *
     * @param call The call object
     * @return true if it's a CS call
     */
    private boolean isCSCall(Call call) {
        switch (call.getTech()) {
            case TECH_CS:
                return true;
            default:
                return false;
        }
    }

    /**
     * CS State Event
     */
    private synchronized void onCSCallStateEvent(Call call) {
        ReportManagerAPI.debug("CallsCSManager", "onCSCallStateEvent | call=" + ObjectPrinter.toString(call));

        // The tracked call is updated before acting on the state, so listeners notified below see
        // the new state.
        updateCurrentCall(call);

        switch (call.getState()) {
            // Incoming calls show the overlay while ringing and outgoing ones only once connected;
            // for example an outgoing call goes CALLING (nothing) then CONNECTED (SHOW), while an
            // incoming one goes RINGING (SHOW) then CONNECTED (content share subscription only).
            case STATE_RINGING:
                if (call.getIncoming()) {
                    onCsCallStateChanged(CSOverlayState.SHOW);
                }
                break;
            case STATE_CONNECTED:
                if (!call.getIncoming()) {
                    onCsCallStateChanged(CSOverlayState.SHOW);
                }
                // Content share events are only listened to when at least one sharing or chat
                // capability is available.
                if (SelfCapabilities.isImageShareOnCSCallAvailable() || SelfCapabilities.isVideoShareOnCSCallAvailable() || SelfCapabilities
                        .isChatOnCSCallAvailable()) {
                    ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(call.getPeer(), this);
                }
                break;
            case STATE_DISCONNECTED:
            case STATE_NULL:
            case STATE_UNKNOWN: {
                // Ends the call: destroys the overlay, stops the call composer session, cancels
                // the share notification and drops content share events before clearing the call,
                // so the next event starts a new WmcCall.
                onCsCallStateChanged(CSOverlayState.DESTROY);
                CallsManager.getInstance().getCallComposerManager().stopSession(call.getPeer());
                ContentShareNotificationsProvider.cancelContentShareNotification(call.getPeer());
                ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
                mCurrentCall = null;
                break;
            }
        }
    }

    private void updateCurrentCall(Call call) {
        if (mCurrentCall == null) {
            // The first event for a call uses that event's timestamp as the call's time.
            mCurrentCall = new WmcCall(call, call.getTimestamp());
        } else {
            // Later events keep the call type stored on the first event.
            mCurrentCall.updateCall(call, mCurrentCall.getCallType());
        }
    }

    @Override
    public void onCallStateEvent(final Call call) {
        ReportManagerAPI.debug("CallsCSManager", "onCallStateEvent. call=" + ObjectPrinter.toString(call));

        // USSD codes are left out. CS events are handled in order on a background thread so this
        // callback returns without waiting.
        if (isCSCall(call) && !isUSSID(call)) {
            // Queued rather than run here, so this callback returns at once and the synchronized
            // handler runs on the executor thread.
            mCallEventExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onCSCallStateEvent(call);
                }
            });
        }
    }

    /**
     * Verifies if the call is a USSSID call or the associated uri of that call is a USSSID
     *
     * @param call The call result
     * @return true if the associated uri is a USSSID, false otherwise
     */
    private boolean isUSSID(Call call) {
        // A call counts as USSD when its peer's username is a USSD code.
        return call != null && PhoneNumberUtils.isUSSD(call.getPeer().getUsername(false));
    }

    @Override
    public void onContentShareStateChanged(ContentShare<?> contentShare) {
        switch (contentShare.getType()) {

            case VIDEO_SHARE: {
                VideoShare videoShare = (VideoShare) contentShare;
                switch (videoShare.getObject().getState()) {
                    case STATE_RINGING: { // Video share incoming
                        // The incoming video share screen opens only while the overlay is visible,
                        // for the peer of the tracked CS call.
                        if (mIsCSOverlayVisible) {
                            Intent intent = IntentCreator.Calls.startIncomingVideoShare(COMLib.getContext(), getCurrentCSCall().getPeer());
                            COMLib.getContext().startActivity(intent);
                        }
                        break;
                    }
                }

                break;
            }

            case IMAGE_SHARE: {
                ImageShare imageShare = (ImageShare) contentShare;
                switch (imageShare.getObject().getState()) {
                    case FT_STATE_PENDING_ACCEPT: { // Image share incoming pending accept
                        // The incoming image share screen opens only while the overlay is visible,
                        // once the transfer is waiting for acceptance.
                        if (mIsCSOverlayVisible) {
                            Intent intent = IntentCreator.Calls.startIncomingImageShare(COMLib.getContext(), getCurrentCSCall().getPeer());
                            COMLib.getContext().startActivity(intent);
                        }
                        break;
                    }
                }

                break;
            }

            default: {
                // Types other than video and image share are only logged.
                ReportManagerAPI.warn("CallsCSManager", "Unexpected type: " + contentShare.getType());
                break;
            }
        }
    }

    /**
     * Terminated image shares need no action here.
     */
    @Override
    public void onImageShareTerminated(ImageShare imageShare) {

    }

    @Override
    public void onEventRegistration(Session.SessionState sessionState, Session.SessionRegistrationError sessionRegistrationError, int reasonCode) {
        // Ignored when no call is tracked; registering again re-shows the overlay (skipped if
        // already visible) and any other state destroys it while keeping the tracked call.
        if (mCurrentCall != null) {
            switch (sessionState) {
                case REG_STATE_REGISTERED:
                    onCsCallStateChanged(CSOverlayState.SHOW);
                    break;
                default:
                    onCsCallStateChanged(CSOverlayState.DESTROY);
                    break;
            }
        }
    }

}
