/*
 * Drives the screen shown while an incoming call or conference invitation rings. It shows the
 * caller's name or conference subject, the number with its label, a voice or video icon, the state
 * text, and an avatar or participant grid. It can also show call composer data, which fades out
 * the avatar when a subject, background or location arrives. onActivityCreated builds a
 * CallsController that reports call and conference events back to this fragment, so it must run
 * before onResume and onPause use that controller. Ending events lead to terminateActivity, which
 * runs the dismiss action from setDismissAction and, in one tablet case, finishes the activity.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallComposerDeliveryUpdateData;
import com.calmetra.wmc.calls.cb.ICallComposerNewData;
import com.calmetra.wmc.calls.cb.ICallStateChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallStateResult;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.composer.CallComposerDisplayCallFragment;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.StringFormatter;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Listens for call state, call results, ongoing calls and conference events through the
 * controller. It listens for call composer events through CallsManager only while resumed, and for
 * screen-off events from onActivityCreated until onDestroy or the first screen-off during an
 * incoming call.
 */
public class CallsIngoingCallFragment extends BaseFragment
        implements ICallComposerDeliveryUpdateData, ICallComposerNewData,
        ICallStateChanged, ICallStateOngoing, ICallStateResult, IConferenceOngoing,
        DeviceUtils.IScreenOffStateListener {

    /**
     * Created in onActivityCreated; every lifecycle method and callback after that dereferences it
     * without a null check.
     */
    private CallsController mCallsController;
    /**
     * Set by the host; while it is null, terminateActivity does nothing at all, not even finish
     * the activity.
     */
    private View.OnClickListener mDismissAction;
    /**
     * Set to true by the listener from getTerminateClickListener and never reset; when true, it
     * blocks the tablet finish path in terminateActivity.
     */
    private boolean mDisconnectedByUser;
    /**
     * Read from the arguments only when there is no saved state, so a fresh instance that is being
     * restored keeps false.
     */
    private boolean mFromBackground = false;

    public CallsIngoingCallFragment() {
        // Sets the tag used by every log call in this class; onResume assigns it again.
        TAG = "CallsIngoingCallFragment";
    }

    /**
     * Get a new instance of this Fragment.
     *
     * @param intent bundle used to update/set the Fragment state information if not null.
     * @return new instance of the Fragment.
     */
    public static CallsIngoingCallFragment newInstance(Intent intent) {
        // Copies the intent extras into the fragment arguments, where onActivityCreated reads the
        // background flag; a null intent leaves the arguments null and the flag false.
        CallsIngoingCallFragment callsIngoingCallFragment = new CallsIngoingCallFragment();
        if (intent != null) {
            callsIngoingCallFragment.setArguments(intent.getExtras());
        }
        return callsIngoingCallFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_ingoing_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a live activity and view, all setup is skipped, including creating the
        // controller.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Passes this fragment in three of the constructor's listener positions and null in the
        // other three, then registers it for conference callbacks as well.
        mCallsController = new CallsController(null, this, this, this, null, null);
        mCallsController.setConferenceCallbacks(this, null, null);

        // The reject-with-message actions appear only for a pending incoming call when SMS or chat
        // is available to send the message.
        if (mCallsController.isIncomingPendingCall() &&
                (SelfCapabilities.isSMSEnabled() || SelfCapabilities.isChatAvailable())) {
            CallsIngoingCallActionsFragment ingoingCallActionsFragment = new CallsIngoingCallActionsFragment();
            ingoingCallActionsFragment.setRejectMessageClickListener(getTerminateClickListener());
            // On first creation the child is added; after a restore, replace swaps any restored
            // child under that container for a fresh one that has the listener set.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction().add(
                        R.id.call_reject_with_message_container, ingoingCallActionsFragment,
                        CallsIngoingCallActionsFragment.TAG).commit();
            } else {
                getChildFragmentManager().beginTransaction().replace(
                        R.id.call_reject_with_message_container, ingoingCallActionsFragment,
                        CallsIngoingCallActionsFragment.TAG).commit();
            }
        }

        // The control child is added only if the placeholder is empty or holds another fragment
        // type; a control fragment already there is kept as is, and no new terminate listener is
        // set on it.
        Fragment ingoingCallControlPlaceHolder = getChildFragmentManager()
                .findFragmentById(R.id.fragmentIngoingCallControlPlaceHolder);
        if (ingoingCallControlPlaceHolder == null ||
                !(ingoingCallControlPlaceHolder instanceof CallsIngoingCallControlFragment)) {

            CallsIngoingCallControlFragment callsIngoingCallControlFragment
                    = new CallsIngoingCallControlFragment();
            callsIngoingCallControlFragment.setTerminateClickListener(getTerminateClickListener());
            getChildFragmentManager().beginTransaction().add(
                    R.id.fragmentIngoingCallControlPlaceHolder, callsIngoingCallControlFragment).commit();
        }

        // Setup callcomposer if available
        if (SelfCapabilities.isCallComposerAvailable()) {
            // Get call uri and call data
            URI uri;
            // Prefers the call URI passed in the activity intent; otherwise it uses the
            // controller's call-waiting URI.
            if (getActivity().getIntent().hasExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI")) {
                uri = (URI) getActivity().getIntent().getExtras().get("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI");
            } else {
                uri = mCallsController.getCallWaitingURI();
            }

            // If the URI has no ongoing call, the method returns here, so setUIComponents, the
            // background flag and the screen-off subscription below are all skipped.
            WmcCall currentCall = CallsManager.getInstance().getOngoingCalls().get(uri);
            if (currentCall == null) {
                ReportManagerAPI.debug(TAG, "onActivityCreated call fails before getting here");
                return;
            }

            // The composer display child is created for this URI and call type, and is added or
            // replaced following the same rule as the reject actions.
            CallComposerDisplayCallFragment callComposer = CallComposerDisplayCallFragment.newInstance(uri, currentCall.getCallType());
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction().add(
                        R.id.call_composer_ingoing_call_container, callComposer).commit();
            } else {
                getChildFragmentManager().beginTransaction().replace(
                        R.id.call_composer_ingoing_call_container, callComposer).commit();
            }
            ReportManagerAPI.debug(TAG, "onActivityCreated: " + uri.getUsername());
        }

        setUIComponents();

        // Get coming from background param and save state if needed
        if (getArguments() != null && savedInstanceState == null) {
            mFromBackground = getArguments()
                    .getBoolean("it.fastweb.tryllo.intent.extra.EXTRA_FROM_BACKGROUND", false);
            ReportManagerAPI.debug(TAG, "came from background: " + mFromBackground);
        }
        // Stored in CallsManager every time, including the false case, so a stale true from an
        // earlier call is overwritten.
        CallsManager.getInstance().setPreviousMissedCallFromBackgroundState(mFromBackground);

        // Unsubscribed in onDestroy, or earlier in onScreenOff when an incoming call is muted.
        DeviceUtils.subscribeScreenOffEvents(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TAG = "CallsIngoingCallFragment";
        ReportManagerAPI.debug(TAG, "onResume");
        // Resuming the controller comes before the redirect check below, which queries the
        // controller's pending call state.
        mCallsController.resume();

        // Call Composer
        CallsManager.getInstance().subscribeCallComposerNewDataEvent(this);
        CallsManager.getInstance().subscribeCallComposerDeliveryEvent(this);

        // A call that ended while the fragment was paused is caught here and closes the screen;
        // otherwise the caller details are refreshed.
        checkConnectionStateRedirect();
        if (SelfCapabilities.isCallComposerAvailable()) {
            // Shows any composer data that arrived while the composer event subscriptions were
            // inactive.
            setupCallComposer(mCallsController.getPendingUri());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ReportManagerAPI.debug(TAG, "onPause");
        // Unsubscribing mirrors onResume, so composer events reach this fragment only while it is
        // resumed.
        mCallsController.pause();

        // Call Composer
        CallsManager.getInstance().unsubscribeCallComposerNewDataEvent(this);
        CallsManager.getInstance().unsubscribeCallComposerDeliveryEvent(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ReportManagerAPI.debug(TAG, "onDestroy");
        DeviceUtils.unsubscribeScreenOffEvents(this);
    }

    /**
     * Must be set before an ending event arrives, or terminateActivity silently skips closing the
     * screen.
     */
    public void setDismissAction(View.OnClickListener action) {
        mDismissAction = action;
    }
    // ------------------------------------------------------------------------------------------
    // AUXILIAR METHODS
    // ------------------------------------------------------------------------------------------

    /**
     * Setup UI components (caller details, audio only/video call)
     */
    private void setUIComponents() {
        // The pending incoming URI takes priority over the current call URI;
        // onCallTerminatedAction and onParticipantUpdate use the same rule.
        URI uri;
        if (mCallsController.getPendingUri() != null) {
            uri = mCallsController.getPendingUri();
        } else {
            uri = mCallsController.getUri();
        }

        if (uri == null) {
            ReportManagerAPI.warn(TAG, "Invalid uri");
            return;
        }

        // Show the dialling state if the call is already established and not pending
        if (mCallsController.isCallEstablished() && !mCallsController.isIncomingPendingCall()) {
            onCallStateUpdate(COMLib.getContext().getResources().getString(R.string.call_dialling));
        }

        // Resolves the theme attribute for the video or voice icon to a drawable resource id and
        // sets it as the left compound drawable of the state text.
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(
                mCallsController.isVideoCallPending() ?
                        R.attr.iconCallIncomingVideo : R.attr.iconCallIncomingVoice, tv, true);
        ((TextView) getView().findViewById(R.id.tv_call_state)).
                setCompoundDrawablesWithIntrinsicBounds(tv.resourceId, 0, 0, 0);
        // Picks one of four strings from two flags: a pending video conference gives
        // conference_call_incoming_video, and a pending voice call to a single peer gives
        // call_incoming_call.
        if (mCallsController.isIncomingPendingCall()) {
            ((TextView)
                    getView().findViewById(R.id.tv_call_state)).setText(
                    mCallsController.isVideoCallPending() ?
                            mCallsController.hasIncomingPendingConference() ?
                                    getString(R.string.conference_call_incoming_video) : getString(R.string.call_incoming_call_video_string) :
                            mCallsController.hasIncomingPendingConference() ?
                                    getString(R.string.conference_call_incoming) : getString(R.string.call_incoming_call));
        }

        // Subject
        setUISubject(uri);

        // Contact details
        Contact contact = ContactUtils.getCachedContact(uri);
        // The number line is hidden only when there is neither a cached contact nor a chat alias
        // for the URI.
        TextView phoneNumber = (TextView) getView().findViewById(R.id.tv_caller_selected_number);
        // Hide the number field if no contact or alias was found
        if (contact == null && TextUtils.isEmpty(ChatUtils.getAlias(uri))) {
            phoneNumber.setVisibility(View.GONE);
        } else {
            String number = uri.getUsername();
            String label = ContactUtils.getNumberLabel(contact, uri.getUsername());
            if (!TextUtils.isEmpty(label)) {
                // The label is placed before the number, so a label "Mobile" and a username
                // "12345" display as "Mobile 12345".
                number = label + " " + number;
            }

            phoneNumber.setVisibility(View.VISIBLE);
            phoneNumber.setText(number);
        }

        // Picture
        if (mCallsController.hasIncomingPendingConference()) {
            // Conference with avatar grid
            AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.calls_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.calls_avatar_style))
                    .addPeers(mCallsController.getConferenceParticipantsUris(uri));

            ContactPhotoView ivCallerPicture = (ContactPhotoView) getView().findViewById(R.id.iv_caller_picture);
            AvatarGridBuilder.start(params, ivCallerPicture);
        } else if (!isCallComposerCallWithData()) {
            // Picture
            AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                    .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.calls_avatar_style))
                    .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.calls_avatar_style))
                    .setDefaultPlaceholder(BaseActivity.getAttributeId(R.attr.avatarDefaultPlaceholderCalls))
                    .addPeer(uri);

            ContactPhotoView ivCallerPicture = (ContactPhotoView) getView().findViewById(R.id.iv_caller_picture);
            AvatarGridBuilder.start(params, ivCallerPicture);
        }
    }

    /**
     * Update subject at the UI.
     *
     * @param uri The uri of the call.
     */
    private void setUISubject(URI uri) {
        TextView subject = (TextView) getView().findViewById(R.id.tv_name);
        // An active conference shows its subject; when the subject is null or empty, it shows text
        // built from the participants of the conference URI instead.
        if (mCallsController.isOnActiveConference()) {
            String subjectText = mCallsController.getCurrentConferenceSubject();
            if (subjectText == null || TextUtils.isEmpty(subjectText)) {
                List<WmcConferenceParticipant> conferenceParticipants =
                        mCallsController.getConferenceParticipants(mCallsController.getConfUri());
                subject.setText(CallUtils.CallActions.getParticipantsText(this, conferenceParticipants));
            } else {
                subject.setText(subjectText);
            }
        } else {
            // Contact details
            StringFormatter.Style firstNameStyle =
                    StringFormatter.Style.fromConfig(R.attr.callContactFirstNameTextStyle);
            StringFormatter.Style surnameStyle =
                    StringFormatter.Style.fromConfig(R.attr.callContactSurnameTextStyle);

            ContactNameFormatter.Params nameParams =
                    new ContactNameFormatter.Params()
                            .setPeer(uri)
                            .setFirstNameStyle(firstNameStyle)
                            .setSurnameStyle(surnameStyle);

            CharSequence participantName = ContactNameFormatter.start(nameParams);
            subject.setText(participantName);
        }
    }

    /**
     * Check if has any ingoing call pending. Otherwise it runs the call terminated action.
     */
    private void checkConnectionStateRedirect() {
        // Closing happens only when there is neither a pending incoming call nor a pending
        // conference invitation.
        if (!mCallsController.hasIngoingPendingCall() && !mCallsController.hasIncomingPendingConference()) {
            onCallTerminatedAction();
        } else {
            setUIComponents();
        }
    }

    /**
     * Get the click listener for the terminate call button in the UI.
     *
     * @return the click listener.
     */
    private View.OnClickListener getTerminateClickListener() {
        // The listener only records that the user ended or rejected the call; it is given both to
        // the control child and to the reject-with-message child.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisconnectedByUser = true;
            }
        };
    }

    /**
     * Configure the ingoing call controls actions.
     *
     * @param state State of a call.
     */
    private void setCallControlActions(final Call.State state) {
        // Posts the new state to the controller on the UI thread, with REASON_INVALID as the
        // disconnect reason.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallsController.callStateUpdate(state, Call.DisconnectedStateReason.REASON_INVALID);
            }
        });
    }

    /**
     * Configure the ingoing call controls actions.
     * @param state State of a conference.
     */
    private void setConferenceCallControlActions(final ConferenceCallInfo.ConferenceCallState state) {
        // Works the same way as setCallControlActions, but for conference state.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mCallsController.conferenceCallStateUpdate(state, Call.DisconnectedStateReason.REASON_INVALID);
            }
        });
    }

    /**
     * This method is executed when the call is disconnected.
     */
    private void onCallTerminatedAction() {
        // Gives up when the activity or view is already gone, so a late event on a closed screen
        // is ignored.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        URI uri;
        if (mCallsController.getPendingUri() != null) {
            uri = mCallsController.getPendingUri();
        } else {
            uri = mCallsController.getUri();
        }

        // Both branches call terminateActivity(true), so the outcome is the same whatever the
        // cause of the ending.
        if (mDisconnectedByUser || mCallsController.isIncomingCall() || uri == null) {
            terminateActivity(true);
        } else {
            terminateActivity(true);
        }
    }

    /**
     * Terminate Activity
     * @param allowFinishActivity Flag to allow the activity to close
     */
    private void terminateActivity(boolean allowFinishActivity) {
        // Also keeps the screen while one call is active and another incoming call is pending, so
        // the waiting call can still be answered.
        if (getActivity() == null
                || getActivity().isFinishing()
                || getView() == null
                || (mCallsController.hasOneCallActive()
                && mCallsController.hasIncomingCallPending())) {
            return;
        }

        // The dismiss action receives this fragment's view. The activity is finished only when
        // finishing is allowed, the device is a tablet, the screen was opened from background and
        // the user did not end the call. Example: the caller hangs up on a tablet screen opened
        // from background, and the activity finishes; if the user rejects instead, only the
        // dismiss action runs.
        if (mDismissAction != null) {
            mDismissAction.onClick(getView());
            if (allowFinishActivity && DeviceUtils.isTablet() && mFromBackground && !mDisconnectedByUser) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks the activity again because it may have gone or started finishing
                        // between posting this task and running it.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            ReportManagerAPI.warn(TAG, "invalid activity, impossible to finish");
                            return;
                        }

                        ReportManagerAPI.debug(TAG, "missed call came from background state, finishing activity");
                        getActivity().finish();
                    }
                });
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Call composer setup
    // ------------------------------------------------------------------------------------------

    /**
     * Schedules the call composer setup on the UI thread.
     *
     * @param uri of call
     */
    private void setupCallComposer(final URI uri) {
        // Posts the work so that the composer views are always changed on the UI thread, whichever
        // thread the event arrives on.
        if (getActivity() == null
                || getActivity().isFinishing()
                || getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupCallComposerData(uri);
            }
        });
    }

    private void setupCallComposerData(final URI uri) {
        // The manager returns the stored composer data for this URI; when it returns null, nothing
        // on screen changes.
        LocalCallComposerData data = CallsManager.getInstance().getCallComposerManager().getCallComposerData(uri);

        ReportManagerAPI.debug(TAG, "setupCallComposerData data: " + data);

        if (data != null) {
            ReportManagerAPI.debug(TAG, "Call Composer Importance: " + data.getData().hasImportance());

            // Only IMPORTANT sets and shows the urgent label; other importance values leave the
            // status view as it was.
            if (data.getData().hasImportance()) {
                TextView callStatus = (TextView) getView().findViewById(R.id.ingoing_call_status);
                callStatus.setSelected(true);

                if (data.getData().getImportance() == CallComposerData.CallImportance.IMPORTANT) {
                    callStatus.setText(getString(R.string.urgent_call));
                    callStatus.setVisibility(View.VISIBLE);
                }
            }

            // Any of subject, background or location counts as visual data that replaces the
            // caller picture.
            if (data.getData().hasSubject() || data.getData().hasBackgroundFileId() || data.getData().hasLocation()) {
                ReportManagerAPI.debug(TAG, "setupCallComposerData hasSubject: " + data.getData().hasSubject() +
                        " hasBackgroundFileId: " + data.getData().hasBackgroundFileId() +
                        " hasLocation: " + data.getData().hasLocation());

                View callerPicture = getView().findViewById(R.id.iv_caller_picture);
                // A visible picture is animated out. Otherwise the composer container is shown at
                // once; in the animated branch this method does not change the container's
                // visibility.
                if (callerPicture.getVisibility() == View.VISIBLE) {
                    ReportManagerAPI.debug(TAG, "setupCallComposerData iv_caller_picture visible");
                    startAnimateContactPictureHide((ImageView) callerPicture);
                } else {
                    ReportManagerAPI.debug(TAG, "setupCallComposerData iv_caller_picture gone or invisible : " + callerPicture.getVisibility());
                    callerPicture.clearAnimation();
                    getView().findViewById(R.id.call_composer_ingoing_call_container).setVisibility(View.VISIBLE);
                }
            } else {
                ReportManagerAPI.debug(TAG, "setupCallComposerData has no data");
            }
        }
    }

    private void startAnimateContactPictureHide(final ImageView contactPicture) {
        ReportManagerAPI.debug(TAG, "startAnimateContactPictureHide");
        // Posting to the view's queue lets the view's size be read after pending layout has run,
        // which the scale step below needs.
        contactPicture.post(new Runnable() {
            @Override
            public void run() {
                contactPicture.clearAnimation();
                AnimationSet animSet = new AnimationSet(true);
                // The set lasts 250 ms with an accelerating curve; setFillAfter keeps the faded
                // end state until the view becomes GONE.
                animSet.setDuration(250);
                animSet.setFillAfter(true);
                animSet.setInterpolator(new AccelerateInterpolator());

                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0f);
                animSet.addAnimation(alphaAnimation);

                // With a zero size, for example before the first layout, only the fade is used,
                // because a scale pivot cannot be placed.
                if (contactPicture.getWidth() > 0 && contactPicture.getHeight() > 0) {
                    ReportManagerAPI.debug(TAG, "startAnimateContactPictureHide added ScaleAnimation");
                    // Shrinks to 80% around the view's center; a 200x200 picture gets pivot (100,
                    // 100), using integer division.
                    ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, contactPicture.getWidth() / 2, contactPicture.getHeight() / 2);
                    animSet.addAnimation(scaleAnimation);
                }

                animSet.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        ReportManagerAPI.debug(TAG, "startAnimateContactPictureHide onAnimationStart");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // nothing
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ReportManagerAPI.debug(TAG, "startAnimateContactPictureHide onAnimationEnd");
                        // Making the view GONE at the end frees its layout space, which the
                        // filled, fully transparent animation alone would not.
                        contactPicture.setVisibility(View.GONE);
                    }
                });

                contactPicture.startAnimation(animSet);
            }
        });
    }

    /**
     * Check if call is a call composer call and has data inside
     *
     * @return true if the call has call composer subject, background or location data
     */
    private boolean isCallComposerCallWithData() {
        // Looks up the current call URI, not the pending URI that setUIComponents uses for the
        // rest of the screen.
        LocalCallComposerData data = CallsManager.getInstance().getCallComposerManager()
                .getCallComposerData(mCallsController.getUri());
        return data != null &&
                (data.getData().hasSubject() || data.getData().hasBackgroundFileId() || data.getData().hasLocation());
    }

    // ------------------------------------------------------------------------------------------
    // Call State result
    // ------------------------------------------------------------------------------------------

    @Override
    public void onMakeCallResult(boolean success) {
        ReportManagerAPI.debug(TAG, "onMakeCallResult : success=" + success);
        // Only a failed outgoing request ends the screen; a success changes nothing here.
        if (!success) {
            onCallTerminatedAction();
        }
    }

    // ------------------------------------------------------------------------------------------
    // Call Callbacks
    // ------------------------------------------------------------------------------------------

    @Override
    public void onCallStateUpdate(final String status) {
        // Null or empty status text is ignored, so the current state text stays on screen.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null ||
                status == null || TextUtils.isEmpty(status)) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checks the view again because the fragment may lose it between posting this task
                // and running it.
                if (getView() != null && getView().findViewById(R.id.tv_call_state) != null) {
                    ((TextView) getView().findViewById(R.id.tv_call_state)).setText(status);
                }
            }
        });
    }

    @Override
    public void onCallAnswered(Call call) {
        // Passes false so that answering only runs the dismiss action and never finishes the
        // activity.
        terminateActivity(false);
    }

    @Override
    public void onCallTerminated(Call call) {
        // Skipped only while there is both an active call and a pending incoming call, so ending
        // one of two calls keeps the ringing screen for the waiting call.
        if (!mCallsController.hasOneCallActive() || !mCallsController.hasIngoingPendingCall()) {
            onCallTerminatedAction();
        }
    }

    @Override
    public void onCallCancelled() {
        onCallTerminatedAction();
    }

    // ------------------------------------------------------------------------------------------
    // Call State ongoing
    // ------------------------------------------------------------------------------------------

    @Override
    public void onCallEstablished(Call.State state) {
        // Hands the established state to the controller on the UI thread.
        setCallControlActions(state);
    }

    @Override
    public void onCallFailed() {
        onCallTerminatedAction();
    }

    @Override
    public void onConferenceAudioStateChanged() {
        // Nothing for now
    }

    // ------------------------------------------------------------------------------------------
    // Call composer observers callback
    // ------------------------------------------------------------------------------------------

    @Override
    public void onNewCallComposer(URI peer, CallComposerData data) {
        if (peer != null) {
            ReportManagerAPI.debug(TAG, "onNewCallComposer: " + peer.getUsername());
            setupCallComposer(peer);
        }
    }

    @Override
    public void onDeliveryUpdate(URI peer, CallComposerData data) {
        if (peer != null) {
            ReportManagerAPI.debug(TAG, "onDeliveryUpdate: " + peer.getUsername());
            setupCallComposer(peer);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Screen off callback
    // ------------------------------------------------------------------------------------------

    @Override
    public void onScreenOff() {
        ReportManagerAPI.debug(TAG, "onScreenOff");
        WmcCall call = CallsManager.getInstance().getPendingCall();
        // Only a pending incoming call is muted; with no pending call, or an outgoing one, nothing
        // happens and the subscription stays.
        if (call != null && call.getDirection() == WmcCall.Direction.INCOMING) {
            // mute current incoming call
            DeviceUtils.unsubscribeScreenOffEvents(this);
            ReportManagerAPI.debug(TAG, "request mute current incoming call ringtone and vibration");
            // The callback only logs whether the ringtone and vibration were silenced; a failure
            // is not retried.
            CallsManager.getInstance().muteCurrentIncomingCallRingtone(new CallAPI.CallActionCallback() {
                @Override
                public void onCallAction(URI uri, boolean success) {
                    ReportManagerAPI.debug(TAG, "on silent incoming call: " + uri + " success: " + success);
                }
            });
        }
    }

    // -----------------------------------------------------------------------------------------
    // Conference Callbacks
    // -----------------------------------------------------------------------------------------
    @Override
    public void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
        // Hands the conference state to the controller on the UI thread.
        setConferenceCallControlActions(conferenceCallInfo.getState());
    }

    @Override
    public void onConferenceEnded(ConferenceCallInfo conferenceCallInfo) {
        // Uses the same rule as onCallTerminated, so an ended conference keeps the screen while
        // another call is active and an incoming call is pending.
        if (!mCallsController.hasOneCallActive() || !mCallsController.hasIngoingPendingCall()) {
            onCallTerminatedAction();
        }
    }

    @Override
    public void onConferenceFailed() {
        onCallTerminatedAction();
    }

    @Override
    public void onParticipantUpdate() {
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        URI uri;
        // Chooses the URI by the same pending-first rule as setUIComponents.
        if (mCallsController.getPendingUri() != null) {
            uri = mCallsController.getPendingUri();
        } else {
            uri = mCallsController.getUri();
        }

        if (uri == null) {
            ReportManagerAPI.warn(TAG, "onParticipantUpdate | Invalid uri");
           return;
        }

        // A final copy is needed so that the posted task can refresh the subject text on the UI
        // thread.
        final URI finalUri = uri;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUISubject(finalUri);
            }
        });
    }
}
