package com.calmetra.wmc.capabilities;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesFCDPollingProgressListener;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesPollingProgressListener;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.ProgressStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller for the capabilities.
 */
public class CapabilitiesController implements ServiceManagerAPI.StateChangedEventCallback, SessionAPI
    .EventRegistrationCallback, ICapabilitiesFCDPollingProgressListener, ICapabilitiesPollingProgressListener,
    IGeneralCapabilitiesListener, ISpecificCapabilitiesListener, IStorageManagerOperationsCallback {

    /**
     * Defines the resume action of capabilities.
     */
    public enum ResumeAction {
        /**
         * Fetches the capabilities without forcing a refresh.
         */
        RESUME_ACTION_DEFAULT,

        /**
         * Forces the capabilities (re)fresh.
         */
        RESUME_ACTION_FORCE,

        /**
         * Subscribes the capabilities update event, without actually calling any method to fetch capabilities.
         */
        RESUME_ACTION_SUBSCRIBE_ONLY
    }

    /**
     * View callback.
     */
    private CapabilitiesControllerCallback mView;

    /**
     * Peers to handle capabilities.
     */
    private List<URI> mPeers = new CopyOnWriteArrayList<>();

    /**
     * Flag to identify if has pending polling progress load.
     */
    private boolean mHasPendingLoadPollingProgress = false;

    /**
     * Flag to identify if has pending FCD polling progress load.
     */
    private boolean mHasPendingLoadFCDPollingProgress = false;

    /**
     * Controller default constructor.
     */
    public CapabilitiesController() {
        mView = null;
    }

    /**
     * Controller constructor.
     *
     * @param view View callback
     */
    public CapabilitiesController(CapabilitiesControllerCallback view) {
        mView = view;
    }

    /**
     * Resumes the capabilities view.
     *
     * @param uri The peer to resume capabilities
     */
    public void resume(URI uri) {
        resume(uri, ResumeAction.RESUME_ACTION_DEFAULT);
    }

    /**
     * Resumes the capabilities view.
     *
     * @param uri The peer to resume capabilities
     * @param resumeAction resume action
     */
    public void resume(URI uri, ResumeAction resumeAction) {
        // A null URI, or one with an empty username, is only logged. Nothing is subscribed and the
        // current peers are kept.
        if (uri != null && !TextUtils.isEmpty(uri.getUsername())) {
            // The single peer is wrapped in a list so it goes through the same path as the list
            // overload.
            List<URI> peers = new CopyOnWriteArrayList<>();
            peers.add(uri);
            resume(peers, resumeAction);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesController",
                "onResume | valid uri=" + uri);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesController",
                "onResume | invalid contact=" + uri);
        }
    }

    /**
     * Resumes the capabilities view.
     *
     * @param peers The peers to resume capabilities
     */
    public void resume(List<URI> peers) {
        resume(peers, ResumeAction.RESUME_ACTION_DEFAULT);
    }

    /**
     * Resumes the capabilities view.
     *
     * @param peers        The peers to resume capabilities
     * @param resumeAction resume action
     */
    public synchronized void resume(List<URI> peers, ResumeAction resumeAction) {
        // The whole peer list is replaced by a copy, even when there is no view. Later changes to
        // the caller's list do not reach it.
        mPeers = new CopyOnWriteArrayList<>(peers);
        // Without a view, only the peer list is stored; nothing is subscribed or fetched.
        if (mView == null) {
            return;
        }
        for (URI uri : mPeers) {
            // Null entries stay in the list but get no subscription and no fetch.
            if (uri != null) {
                CapabilitiesManager.getInstance().subscribeSpecificCapabilitiesUpdatedEvent(uri, this);
                // SUBSCRIBE_ONLY only listens. FORCE fetches with a forced refresh, and DEFAULT
                // fetches without one.
                if (resumeAction != ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY) {
                    CapabilitiesManager.getInstance()
                        .fetchCapabilities(uri, resumeAction == ResumeAction.RESUME_ACTION_FORCE);
                }
            }
        }
        // Subscribe registration events
        SessionAPI.subscribeRegistrationEvent(this);
        // Subscribe storage operations
        StorageManager.getInstance().subscribeStorageOperations(this);
    }

    /**
     * Resumes the capabilities view.
     */
    public boolean resume() {
        // Returns false without subscribing when there is no view. Otherwise it returns the result
        // of the general capabilities subscription.
        if (mView == null) {
            return false;
        }
        // This overload also subscribes service state and both polling progress events, which the
        // per-peer resume does not.
        ServiceManagerAPI.subscribeStateChangedEvent(this);
        CapabilitiesManager.getInstance().subscribePollingProgressEvent(this);
        CapabilitiesManager.getInstance().subscribeFCDPollingProgressEvent(this);
        SessionAPI.subscribeRegistrationEvent(this);
        StorageManager.getInstance().subscribeStorageOperations(this);
        return CapabilitiesManager.getInstance().subscribeGeneralCapabilitiesUpdatedEvent(this);
    }

    /**
     * Pauses the capabilities view.
     */
    public void pause() {
        StorageManager.getInstance().unsubscribeStorageOperations(this);
        ServiceManagerAPI.unsubscribeStateChangedEvent(this);
        CapabilitiesManager.getInstance().unsubscribeAllCapabilitiesUpdatedEvent(this);
        // A NullPointerException here is taken to mean the registration listener is already gone.
        // It is only logged, so pause can run more than once.
        try {
            SessionAPI.unsubscribeRegistrationEvent(this);
        } catch (NullPointerException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "CapabilitiesController",
                "RegistrationEvent already unregistred");
        }

        // The polling progress listeners come from the peer-less resume(). They are dropped only
        // when no peers are tracked, so pausing a per-peer controller leaves them in place.
        if (mPeers.isEmpty()) {
            CapabilitiesManager.getInstance().unsubscribePollingProgressEvent(this);
            CapabilitiesManager.getInstance().unsubscribeFCDPollingProgressEvent(this);
        }
        // The list is cleared after the emptiness check, so the check sees the peers as they were
        // before the pause.
        mPeers.clear();
    }

    /**
     * Gets the peers that the controller is handling capabilities.
     *
     * @return the peers
     */
    public List<URI> getPeers() {
        // This is the live list, not a copy. pause clears it in place, while resume swaps in a new
        // list that earlier callers do not see.
        return mPeers;
    }

    /**
     * Removes a given peer from the capabilities control.
     *
     * @param peer peer to be removed
     *
     * @return <code>true</code> if the capabilities control for the peer was removed, <code>false</code> otherwise
     */
    public boolean removePeer(URI peer) {
        ReportManagerAPI.debug("CapabilitiesController", "removePeer. uri=" + peer);
        // Peers match by username only, so a URI that differs in other parts still counts as the
        // same peer.
        if (!contains(mPeers, peer)) {
            return false;
        }

        // Removing the last peer runs a full pause, which drops every subscription and clears the
        // list.
        if (mPeers.size() == 1) {
            pause();
        } else {
            mPeers.remove(peer);
        }
        return true;
    }

    /**
     * Adds a given peer to the capabilities control.
     *
     * @param peer         peer to be added
     * @param resumeAction resume action
     *
     * @return <code>true</code> if the capabilities control for the peer was added, <code>false</code> otherwise
     */
    public boolean addPeer(URI peer, ResumeAction resumeAction) {
        ReportManagerAPI.debug("CapabilitiesController", "addPeer. uri=" + peer + "; is action=" + resumeAction);
        if (contains(mPeers, peer)) {
            return false;
        }

        // The first peer goes through resume, so the registration and storage subscriptions are
        // made too. Later peers get only their own subscription and fetch.
        if (mPeers.size() == 0) {
            List<URI> peers = new ArrayList<>();
            peers.add(peer);
            resume(peers, resumeAction);
        } else {
            mPeers.add(peer);
            if (peer == null) {
                return false;
            }
            CapabilitiesManager.getInstance().subscribeSpecificCapabilitiesUpdatedEvent(peer, this);
            if (resumeAction != ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY) {
                CapabilitiesManager.getInstance()
                    .fetchCapabilities(peer, resumeAction == ResumeAction.RESUME_ACTION_FORCE);
            }
        }

        return true;
    }

    /**
     * Checks if the peer already exists in the list of handled peers.
     *
     * @param peername peer to search in the list
     */
    private boolean contains(Collection<URI> list, URI peername) {
        // The match is by username; the other parts of the URI are ignored.
        String contactUsername = peername.getUsername();
        for (URI contact : list) {
            if (contact != null && contactUsername.equals(contact.getUsername())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get list of peers with a specific capability.
     *
     * @param capService capability by which filter the peers.
     *
     * @return list of peers with the capability
     */
    public List<URI> getPeersWithService(CapabilityService capService) {

        // A service with no case below leaves the result null.
        List<URI> peers = null;
        switch (capService) {
            case IM:
                peers = FeaturesAvailability.getPeersWithChat(mPeers);
                break;
            case IP_VOICE_CALL:
                peers = FeaturesAvailability.getPeersWithVOIP(mPeers);
                break;
            case IP_VIDEO_CALL:
                peers = FeaturesAvailability.getPeersWithVideoOIP(mPeers);
                break;
            case IMAGE_SHARE:
                peers = FeaturesAvailability.getPeersWithImageShareOnVoIPCall(mPeers);
                break;
            case VIDEO_SHARE:
                peers = FeaturesAvailability.getPeersWithVideoShareOnVoIPCall(mPeers);
                break;
            case FILE_TRANSFER:
                peers = FeaturesAvailability.getPeersWithFileTransfer(mPeers);
                break;
            case GEOLOCATION_PUSH:
                peers = FeaturesAvailability.getPeersWithLocationPush(mPeers);
                break;
            case SHARE:
                peers = FeaturesAvailability.getPeersWithShare(mPeers);
                break;
            case IP_VOICE_CALL_BREAKOUT:
                peers = FeaturesAvailability.getPeersWithVOIPBreakout(mPeers);
                break;
            case IP_VIDEO_CALL_BREAKOUT:
                peers = FeaturesAvailability.getPeersWithVideoOIPBreakout(mPeers);
                break;
            case SMS:
                // SMS needs no capability check, so every tracked peer is returned.
                peers = getPeers();
                break;
        }
        return peers;
    }

    /**
     * Loads the polling progress.
     */
    public void loadPollingProgress() {
        // Until the communication library is initialised, the request is only remembered.
        // onStateChanged replays it once the service reports enabled.
        if (!ControlManager.getInstance().isComLibInitialized()) {
            mHasPendingLoadPollingProgress = true;
            return;
        }
        ProgressStatus status = CapabilitiesManager.getInstance().getPollingProgress();
        mView.onCapabilitiesPollingProgress(status.getTotal(), status.getRemaining());
    }

    /**
     * Load fcd polling progress.
     */
    public void loadFCDPollingProgress() {
        if (!ControlManager.getInstance().isComLibInitialized()) {
            mHasPendingLoadFCDPollingProgress = true;
            return;
        }
        ProgressStatus progressStatus = CapabilitiesManager.getInstance().getFCDPollingProgress();
        mView.onCapabilitiesFCDPollingProgress(progressStatus.getTotal(), progressStatus.getRemaining());
    }

    /**
     * Notify that the polling progress changed.
     *
     * @param progressStatus ProgressStatus object instance communicating status changes
     */
    @Override
    public void onPollingProgressUpdate(ProgressStatus progressStatus) {
        mView.onCapabilitiesPollingProgress(progressStatus.getTotal(), progressStatus.getRemaining());
    }

    /**
     * Notify that the FCD polling progress changed.
     *
     * @param progressStatus ProgressStatus object instance communicating status changes
     */
    @Override
    public void onFCDPollingProgressUpdate(ProgressStatus progressStatus) {
        mView.onCapabilitiesFCDPollingProgress(progressStatus.getTotal(), progressStatus.getRemaining());
    }

    /**
     * Notifies when contacts capabilities are changed.
     *
     * @param capabilities Capabilities which were updated
     */
    @Override
    public void onCapabilitiesUpdate(Capabilities capabilities) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesController",
            "onCapabilitiesUpdate. capabilities=" + capabilities);
        mView.refreshedCapabilities(capabilities);
    }

    /**
     * Notifies when contacts capabilities are changed.
     *
     * @param listCapabilities The list of Capabilities that were updated.
     */
    @Override
    public void onCapabilitiesListUpdate(List<Capabilities> listCapabilities) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesController",
            "onCapabilitiesListUpdate capabilities size=" + listCapabilities.size());
        // Converted to an array to fit the view's varargs method.
        Capabilities[] capabilitiesArray = listCapabilities.toArray(new Capabilities[listCapabilities.size()]);
        mView.refreshedCapabilities(capabilitiesArray);
    }

    /**
     * Notifies when local registration state is changed.
     *
     * @param state       State of the registration
     * @param error       Error registering personal identities
     * @param reason_code Reason code of the registration change
     */
    @Override
    public void onEventRegistration(Session.SessionState state,
        Session.SessionRegistrationError error, int reason_code) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CapabilitiesController", "onEventRegistration state="
            + state + ";error=" + error + ";reason_cause=" + reason_code);

        // Every registration change refreshes the view. It is called with no arguments, so the
        // view receives an empty array.
        mView.refreshedCapabilities();

        // Polling progress is reloaded only on becoming registered.
        if (state == Session.SessionState.REG_STATE_REGISTERED) {
            // Refresh polling progress
            loadPollingProgress();
        }
    }

    /**
     * Callback called when the com.dortatra.wcl.ServiceManager state is updated.
     *
     * @param state ServiceManager's state
     */
    @Override
    public void onStateChanged(ServiceManagerData.State state, int reason) {
        // Load the pending polling progress once the comlib is enabled
        if (mHasPendingLoadPollingProgress && state == ServiceManagerData.State.STATE_ENABLED) {
            // The flag is cleared before reloading, so loadPollingProgress can set it again if the
            // library still reports it is not initialised.
            mHasPendingLoadPollingProgress = false;
            loadPollingProgress();
        }
        if (mHasPendingLoadFCDPollingProgress && state == ServiceManagerData.State.STATE_ENABLED) {
            mHasPendingLoadFCDPollingProgress = false;
            loadFCDPollingProgress();
        }
    }

    /**
     * Notifies that the media was unmounted.
     */
    @Override
    public void onActionMediaUnmounted() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "dev", "onActionMediaUnmounted. storage state updated");
        // Mount and unmount both trigger the same refresh with no arguments.
        mView.refreshedCapabilities();
    }

    /**
     * Notifies that the media was mounted.
     */
    @Override
    public void onActionMediaMounted() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "dev", "onActionMediaMounted. storage state updated");
        mView.refreshedCapabilities();
    }
}
