package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallTransferEvent;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.cb.ICallWaitingEvent;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.cb.IConferenceUpdate;
import com.calmetra.wmc.calls.cb.IConferenceWaitingEvent;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.contentshare.ContentShareFilter;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.ui.CallsContentShareFragment;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Fragment responsible for showing the content share actions (chat, image and video share, call transfer)
 */
public class CallsContentShareActions extends BaseFragment implements CallsCSManager.ICallCSStateChanged,
        ICallStateAudioChanged, ICallStateOngoing, ICallUpdate, ICallWaitingEvent, IConferenceOngoing, IConferenceUpdate,
        IConferenceWaitingEvent, CapabilitiesControllerCallback, ContentShareManager.IContentShareStateListener {

    /* Controllers */
    private CallsController mCallsController;
    private CapabilitiesController mCapabilitiesController;

    public CallsContentShareActions() {
        super();
        TAG = CallsContentShareActions.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.call_contentshare_actions_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The controllers are created only past this check. onResume and onPause use them without
        // a null check.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Initialize controllers
        mCallsController = new CallsController(this, null, this, null, this, this);
        // Set conference call listeners
        mCallsController.setConferenceCallbacks(this, this, this);
        mCapabilitiesController = new CapabilitiesController(this);

        // Set UI components
        setUIComponents();
    }

    /**
     * The subscriptions made here are released in onPause. Changes while paused are missed, so the
     * UI is recomputed at the end.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Controllers
        mCallsController.resume();
        // Subscribe for the call peer's capabilities changes
        mCapabilitiesController.resume(getCallUri(), CapabilitiesController.ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
        // Subscribe Content Share state changed event
        ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(getCallUri(), this);
        // Subscribe to content share events
        CallsCSManager.getInstance().subscribeCallCSStateChangedEvent(this);

        // Update UI
        setUIComponents();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases every subscription made in onResume, so no callback touches views while paused.
        mCallsController.pause();
        mCapabilitiesController.pause();
        ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
        CallsCSManager.getInstance().unsubscribeCallCSStateChangedEvent(this);
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed pick is only logged; no transfer starts.
        if (resultCode != Activity.RESULT_OK) {
            ReportManagerAPI.warn(TAG, "onActivityResult. resultCode= " + resultCode);
            return;
        }

        switch (requestCode) {
            // Phone number picked for call transfer
            case 51: {
                // The transfer starts only when the picker returned the number extra, which is
                // read as a URI.
                if (data.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {
                    startCallTransfer((URI) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER"));
                }
                break;
            }
        }
    }

    /*
     * ===============================================================================================
     * UI COMPONENTS
     * ===============================================================================================
     */
    private void setUIComponents() {
        // Init content share actions
        setContentShareActions();
    }

    /**
     * Disables all the content share actions.
     * This method is called from onCallTerminated when the terminated call is the current one.
     */
    private void setUIComponentsDisabled() {
        // Check if fragment is detached
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Make sure this code runs in UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fragment may lose its view between posting and running, so the check is
                // repeated here.
                if (getView() == null) {
                    return;
                }
                // Disable ContentShareActions
                // Chat
                getView().findViewById(R.id.call_contentshare_actions_chat_icon).setEnabled(false);
                // ImageShare
                getView().findViewById(R.id.call_contentshare_actions_image_icon).setEnabled(false);
                // VideoShare
                getView().findViewById(R.id.call_contentshare_actions_video_icon).setEnabled(false);
                // CallTransfer
                getView().findViewById(R.id.call_contentshare_actions_call_transfer_icon)
                        .setEnabled(false);
            }
        });
    }

    /**
     * Sets the Content Share actions for each of all the capabilities needed.
     */
    private void setContentShareActions() {
        // Set chat action
        setChatAction();
        // Set image share action
        setImageShareAction();
        // Set video share action
        setVideoShareAction();
        // Set call transfer actions
        setCallTransferActions();
    }

    /**
     * Sets the Content Share actions for each of all the capabilities needed. This method is called from Callbacks
     * where is needed to call runOnUiThread
     */
    private void setContentShareActionsFromCallback() {
        // Check if fragment is detached
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Execute it in the UI thread
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update content share actions
                setContentShareActions();
            }
        });
    }

    /**
     * The controller's URI can change after multi call events, so it is read on each use rather
     * than cached.
     */
    private URI getCallUri() {
        return mCallsController.getUri();
    }

    /*
     * ===============================================================================================
     * CHAT
     * ===============================================================================================
     */

    /**
     * Sets the chat action. If API supports it, initialize a new listener that will start the Chat.
     * Otherwise set it gone.
     */
    private void setChatAction() {
        if (getView() == null) {
            return;
        }

        //Initialize Chat icon
        View ivChat = getView().findViewById(R.id.call_contentshare_actions_chat_icon);

        /*
         * Chat is hidden in the following scenarios:
         * 1. Phone in video call
         * 2. Phone conference
         * 3. Tablet conference
         */
        if (!DeviceUtils.isTablet() && (isOnVideoCall() || mCallsController.isOnActiveConference())) {
            ivChat.setVisibility(View.GONE);
        } else if (DeviceUtils.isTablet() && mCallsController.isOnActiveConference()) {
            ivChat.setVisibility(View.GONE);
        } else {
            // If API supports the send chat action it is shown, otherwise it is hidden
            if (!SelfCapabilities.isChatOnVoIPCallAvailable()) {
                ivChat.setVisibility(View.GONE);
            } else {
                ivChat.setVisibility(View.VISIBLE);
                ivChat.setEnabled(isChatEnabled());
                ivChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start Chat
                        startChat();
                    }
                });
            }
        }
    }

    /**
     * Extracts the peers Chat on VoIP native capabilities to know in which case it is possible to send a chat message or not
     *
     * @return True in case it is possible to send a chat message, false otherwise
     */
    private boolean isChatEnabled() {
        // Enabled only when at least one tracked peer supports chat on VoIP. A null or empty list
        // disables it.
        List<URI> numbers = FeaturesAvailability.getPeersWithChatOnVoIPCall(mCapabilitiesController.getPeers());
        return numbers != null && !numbers.isEmpty();
    }

    /*
     * ===============================================================================================
     * IMAGE SHARE
     * ===============================================================================================
     */

    /**
     * Sets the image share action. Takes into account if we are on a video call before registering the listener.
     */
    private void setImageShareAction() {
        if (getView() == null) {
            return;
        }

        //Initialize Image share icon
        ImageView imageShareButton = (ImageView) getView().findViewById(R.id.call_contentshare_actions_image_icon);
        View imageShareDivider = getView().findViewById(R.id.call_contentshare_actions_image_divider);

        /*
         * Image share is hidden when on a video call or in a conference
         */
        if (isOnVideoCall() || mCallsController.isOnActiveConference()) {
            imageShareButton.setVisibility(View.GONE);
            imageShareDivider.setVisibility(View.GONE);
        }
        // If API supports the send image share action it is shown, otherwise it is hidden
        else if (!SelfCapabilities.isImageShareOnVoIPCallAvailable()) {
            imageShareButton.setVisibility(View.GONE);
            imageShareDivider.setVisibility(View.GONE);
        } else {
            imageShareButton.setVisibility(View.VISIBLE);
            imageShareDivider.setVisibility(View.VISIBLE);
            imageShareButton.setEnabled(isImageShareEnabled());
            imageShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start image share
                    startImageShare();
                }
            });
        }
    }

    /**
     * Extracts the peers native capability available for doing Image Share on VoIP call
     *
     * @return True in case it is possible to begin an Image Share, false otherwise
     */
    private boolean isImageShareEnabled() {
        // Not possible during a multi call, a call type change or while on hold
        if (mCallsController.isMultiCallInProgress() ||
                mCallsController.isModifyCallTypeInProgress() ||
                mCallsController.isCallOnHold()) {
            return false;
        }

        //Check capabilities and consequently if the icon will be enabled or disabled
        List<URI> numbers = FeaturesAvailability.getPeersWithImageShareOnVoIPCall(mCapabilitiesController
                .getPeers());
        // Reached only when no multi call, call type change or hold is in progress. At least one
        // capable peer is required; null or empty means disabled.
        return numbers != null && !numbers.isEmpty();
    }

    /*
     * ===============================================================================================
     * VIDEO SHARE
     * ===============================================================================================
     */

    /**
     * Sets the video share action. Takes into account if we are on a video call before registering the listener
     */
    private void setVideoShareAction() {
        if (getView() == null) {
            return;
        }

        //Initialize video share icon
        View ivVideoShare = getView().findViewById(R.id.call_contentshare_actions_video_icon);
        View ivVideoShareDivider = getView().findViewById(R.id.call_contentshare_actions_video_divider);

        /*
         * Video share is hidden when on a video call or in a conference
         */
        if (isOnVideoCall() || mCallsController.isOnActiveConference()) {
            ivVideoShare.setVisibility(View.GONE);
            ivVideoShareDivider.setVisibility(View.GONE);
        }
        // If API supports the send video share action it is shown, otherwise it is hidden
        else if (!SelfCapabilities.isVideoShareOnVoIPCallAvailable()) {
            ivVideoShare.setVisibility(View.GONE);
            ivVideoShareDivider.setVisibility(View.GONE);
        } else {
            ivVideoShare.setVisibility(View.VISIBLE);
            ivVideoShareDivider.setVisibility(View.VISIBLE);
            // Also disabled while an outgoing video share to the peer already exists (see
            // isVideoShareEnabled).
            ivVideoShare.setEnabled(isVideoShareEnabled());
            ivVideoShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Start video share
                    startVideoShare();
                }
            });
        }
    }

    private void setCallTransferActions() {
        // On tablets the transfer icon and divider are never touched here, so they keep whatever
        // state the layout gives them.
        if (getView() == null || DeviceUtils.isTablet()) {
            return;
        }

        //Initialize Call transfer icons
        View ivCallTransfer = getView().findViewById(
                R.id.call_contentshare_actions_call_transfer_icon);
        View ivCallTransferDivider = getView().findViewById(
                R.id.call_contentshare_actions_call_transfer_divider);

        /*
         * CallTransfer is hidden in the following scenarios:
         * 1. Phone conference
         * 2. Neither supervised nor blind call transfer available
         */
        if (mCallsController.isOnActiveConference() ||
                (!SelfCapabilities.isSupervisedCallTransferOnVoIPCallAvailable() &&
                        !SelfCapabilities.isBlindCallTransferOnVoIPCallAvailable())) {
            ivCallTransfer.setVisibility(View.GONE);
            ivCallTransferDivider.setVisibility(View.GONE);
        } else {
            ivCallTransfer.setVisibility(View.VISIBLE);
            ivCallTransferDivider.setVisibility(View.VISIBLE);
            // Shown when either transfer kind is available; whether it can start right now is up
            // to the controller.
            ivCallTransfer.setEnabled(mCallsController.canStartCallTransfer());
            ivCallTransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CallUtils.CallActions.pickPhoneNumberForCallTransfer(
                            CallsContentShareActions.this,
                            mCallsController.isCallTypeVideo(),
                            mCallsController.getUri());
                }
            });
        }
    }

    /**
     * Extracts the video share capabilities available for caller URI to know in which case it is possible to make a video share or not
     *
     * @return True in case it is possible to start a video share, false otherwise
     */
    private boolean isVideoShareEnabled() {
        // Not possible during a multi call, a call type change or while on hold
        if (mCallsController.isMultiCallInProgress() || mCallsController.isModifyCallTypeInProgress() ||
                mCallsController.isCallOnHold()) {
            return false;
        }

        // If VideoShare already exists, it is not possible to start another so we disable the button
        ContentShareFilter filter = new ContentShareFilter().setPeer(getCallUri())
                .setIncoming(false)
                .setType(ContentShare.Type.VIDEO_SHARE);
        // Only outgoing video shares with the current peer count. An incoming share does not block
        // starting one, but any existing outgoing one disables the button.
        List<ContentShare<?>> outgoingVideoShares = ContentShareManager.getInstance().getContentShares(filter);
        // An empty result means no outgoing share exists, so the peers' capabilities decide.
        if (outgoingVideoShares.isEmpty()) {
            //Check capabilities and consequently if the icon will be enabled or disabled
            List<URI> numbers = FeaturesAvailability.getPeersWithVideoShareOnVoIPCall(mCapabilitiesController
                    .getPeers());
            return numbers != null && !numbers.isEmpty();
        } else {
            return false;
        }
    }

    /*
     * ===============================================================================================
     * NAVIGATION
     * ===============================================================================================
     */

    /**
     * Initiates a new image share
     */
    private void startImageShare() {
        // The share view is found by its class name tag in the parent's fragment manager. If it is
        // absent, the tap is only logged and nothing starts.
        final FragmentManager fm = getParentFragment().getFragmentManager();
        final CallsContentShareFragment contentShareFragment = (CallsContentShareFragment) fm
                .findFragmentByTag(CallsContentShareFragment.class.getName());
        if (contentShareFragment == null) {
            ReportManagerAPI.error(TAG, "Content share view not available");
        } else {
            contentShareFragment.startImageShare(getCallUri());
        }
    }

    /**
     * Initiates a new video share
     */
    private void startVideoShare() {
        // The same lookup as startImageShare; a missing share view is logged and ignored.
        final FragmentManager fm = getParentFragment().getFragmentManager();
        final CallsContentShareFragment contentShareFragment = (CallsContentShareFragment) fm
                .findFragmentByTag(CallsContentShareFragment.class.getName());

        if (contentShareFragment == null) {
            ReportManagerAPI.error(TAG, "Content share view not available");
        } else {
            contentShareFragment.startVideoShare(getCallUri());
        }
    }

    /**
     * Initiates a new Call Transfer
     */
    private void startCallTransfer(final URI dstUri) {
        // Supervised transfer takes precedence and only places a new voice call to the
        // destination. Blind transfer is used only when supervised is unavailable. With neither,
        // the picked number is ignored.
        if (SelfCapabilities.isSupervisedCallTransferOnVoIPCallAvailable()) {
            CallsManager.getInstance().makeVoiceCall(dstUri);
        } else if (SelfCapabilities.isBlindCallTransferOnVoIPCallAvailable()) {
            // This toast appears before the outcome is known; the callback below reports success
            // or failure.
            CallUtils.GeneralUtils.showMessage(R.string.call_transferring, Toast.LENGTH_SHORT);
            mCallsController.startBlindCallTransfer(new ICallTransferEvent() {
                @Override
                public void onCallTransferred(URI transferee,
                                              boolean success) {
                    //Show transferred call dialog only if the transfer succeeded
                    if (success) {
                        CallUtils.CallActions.showTransferredCallDialog(dstUri);
                    } else {
                        CallUtils.GeneralUtils.showMessage(R.string.call_unable_to_transfer, Toast.LENGTH_SHORT);
                    }
                }
            }, dstUri);
        }
    }

    /**
     * Start chat action
     */
    private void startChat() {
        //if chat or SMS is available open the chat, otherwise the native SMS application
        if (SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSEnabled()) {
            // Chat or SMS inside the app is preferred. The native SMS app is used only when
            // neither is available.
            startActivity(IntentCreator.Chat.openChat(getActivity(), getCallUri(), true));
        } else {
            try {
                // Only the username part of the call URI is handed to the native SMS app.
                startActivity(IntentCreator.EmailAndSMS.openNativeSms(getCallUri().getUsername()));
            } catch (
                    ActivityNotFoundException ex) {
                // A device without an SMS handler gets a toast instead of a crash.
                ReportManagerAPI.warn(TAG, "Device has no application able to handle current action");
                CallUtils.GeneralUtils.showMessage(R.string.contacts_action_cannot_be_started, Toast.LENGTH_SHORT);
            }

        }
    }

    /*
     * ===============================================================================================
     * MISC
     * ===============================================================================================
     */

    /**
     * Verifies if we are on a video call, which means if there is a call in progress and it is a video call.
     *
     * @return True if we are on video call, false otherwise.
     */
    private boolean isOnVideoCall() {
        // This reads the current call from CallsManager, not from the controller. No current call
        // counts as not on video.
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        return currentCall != null && currentCall.isVideoCall();
    }

    /*
     * ===============================================================================================
     * CALLBACKS
     * ===============================================================================================
     */
    @Override
    public void onCallTerminated(Call call) {
        // When only one call remains active, move the subscriptions to its peer
        ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
        // The subscription above is dropped unconditionally. It is moved to the remaining call's
        // peer only when exactly one call is active and no incoming call is waiting. Otherwise no
        // content share events arrive until the next onResume.
        if (mCallsController != null && mCallsController.hasOneCallActive() &&
                !mCallsController.hasIncomingCallPending()) {
            ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: " + call.getPeer() +
                    "subscribe: " + mCallsController.getUri());
            if (mCapabilitiesController != null) {
                // Swap the ended call's peer for the remaining one, so getPeers() in the
                // isXEnabled checks reflects the call still shown.
                mCapabilitiesController.removePeer(call.getPeer());
                mCapabilitiesController.addPeer(mCallsController.getUri(),
                        CapabilitiesController.ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
            }
            ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);
        }

        // If the ended call was the one this fragment shows, every action is disabled. Otherwise
        // another call ended and the actions are recomputed for the current one.
        if (call.getPeer().equals(mCallsController.getUri())) {
            setUIComponentsDisabled();
        } else {
            setContentShareActionsFromCallback();
        }
    }

    @Override
    public void onCallEstablished(Call.State status) {
    }

    @Override
    public void onMultiCallEventFailed() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onMultiCallEvent(Call call) {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onMultiCallEventSuccess(Call call) {
        // When only one call remains active, move the subscriptions to its peer
        ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
        // This mirrors onCallTerminated. Unlike there, the actions are always recomputed
        // afterwards, whichever call remains.
        if (mCallsController != null && mCallsController.hasOneCallActive() &&
                !mCallsController.hasIncomingCallPending()) {
            ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: " + call.getPeer() +
                    "subscribe: " + mCallsController.getUri());
            if (mCapabilitiesController != null) {
                mCapabilitiesController.removePeer(call.getPeer());
                mCapabilitiesController.addPeer(mCallsController.getUri(),
                        CapabilitiesController.ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
            }
            ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);
        }
        // This refresh runs even when no subscription was restored above.
        setContentShareActionsFromCallback();
    }

    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) {
    }

    @Override
    public void onCapabilitiesFCDPollingProgress(long total, long remaining) {
    }

    @Override
    public void onUpgradeToVideoCall() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onDowngradeToVoiceCall() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onUpdateCall() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onUpdateCallFailed() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onMuteToggled() {
    }

    @Override
    public void onCallAudioStateChanged() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onConferenceEnded(ConferenceCallInfo conferenceCallInfo) {
        // Update only if a call or a conference is still active
        if (mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive()) {
            // When the conference ended and nothing remains active, the actions are left as they
            // were.
            setContentShareActionsFromCallback();
        }
    }

    @Override
    public void onConferenceFailed() {
        setContentShareActionsFromCallback();
    }

    /**
     * Participant and conference audio changes do not affect which actions are available.
     */
    @Override
    public void onParticipantUpdate() {

    }

    @Override
    public void onConferenceAudioStateChanged() {

    }

    @Override
    public void onContentShareStateChanged(ContentShare<?> contentShare) {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onImageShareTerminated(ImageShare imageShare) {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onCallStateUpdate(WmcCall call) {
        Call.State callState = call.getState();
        // Only terminal states trigger a refresh here. Other changes are covered by the dedicated
        // upgrade, downgrade and update callbacks.
        if (callState == Call.State.STATE_DISCONNECTED ||
                callState == Call.State.STATE_UNKNOWN ||
                callState == Call.State.STATE_NULL) {
            // Update the actions when a call is no longer in progress
            setContentShareActionsFromCallback();
        }
    }

    @Override
    public void onUpgradeToVideoConference() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onDowngradeToVoiceConference() {
        setContentShareActionsFromCallback();
    }

    @Override
    public void onUpdateConference() {
        setContentShareActionsFromCallback();
    }
}
