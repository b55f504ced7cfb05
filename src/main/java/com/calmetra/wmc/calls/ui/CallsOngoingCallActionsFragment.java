/*
 * Drives the top bar of the ongoing-call screen: peer name or conference subject, a duration or
 * hold label, signal quality, avatar, and buttons for the call composer, adding or showing
 * participants and call transfer. onActivityCreated builds a CallsController and a
 * CallsQualityController with this fragment as their listener, and on phones embeds a
 * content-share actions child fragment. onResume resumes both controllers, subscribes to CS-state
 * and content-share events for the current call URI, starts a one-second ticker and refreshes the
 * UI; onPause undoes each of these. Event callbacks funnel into setUIComponentsFromCallback,
 * updateCallAudioState or updateConferenceParticipants, which check that the activity and view
 * still exist and then post the work to the UI thread. The composer dialog's show/dismiss state is
 * shared by the camera icon handler, the dialog's dismiss action and hideCallComposerIfVisible.
 */
package com.calmetra.wmc.calls.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallTransferEvent;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.cb.ICallWaitingEvent;
import com.calmetra.wmc.calls.cb.ICallsQualityController;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.cb.IConferenceUpdate;
import com.calmetra.wmc.calls.cb.IConferenceWaitingEvent;
import com.calmetra.wmc.calls.composer.CallComposerDisplayCallFragment;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.controllers.CallsQualityController;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.contentshare.ContentShareFilter;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.utils.ContentShareUtils;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each listener interface is satisfied by this one object, because the controllers and managers
 * are handed `this` and report every call, conference, quality and content-share event back here.
 */
public class CallsOngoingCallActionsFragment extends BaseFragment implements CallsCSManager.ICallCSStateChanged,
		ICallStateAudioChanged, ICallStateOngoing, ICallUpdate, ICallWaitingEvent, ICallsQualityController,
		IConferenceOngoing, IConferenceUpdate, IConferenceWaitingEvent, ContentShareManager.IContentShareStateListener {

	/**
	 * Created in onActivityCreated and queried by nearly every UI update for the current URI, call
	 * type, hold state and duration; resumed and paused together with the fragment.
	 */
	private CallsController mCallsController;
	/**
	 * Reports signal quality through onStrengthChange; resumed and paused alongside
	 * mCallsController.
	 */
	private CallsQualityController mCallsQualityController;

	/**
	 * Non-null only while the ticker is scheduled; startTimer treats null as not running, so
	 * repeated calls from onResume and onCallStateUpdate never schedule a second timer.
	 */
	private Timer mDurationTimer;

	/**
	 * Set from the view in onActivityCreated and nulled in onDestroyView, so code that may run
	 * after the view is gone checks getView() before touching it.
	 */
	private TextView mCallDuration;

	/**
	 * Composer dialog for the current call, or null; after recreation it is recovered from the
	 * fragment manager by the tag "call_composer_dialog", and it is set back to null whenever this
	 * class dismisses it.
	 */
	private CallComposerDisplayCallFragment mCallComposerDisplayFragment;
	/**
	 * False right after a dialog is shown, true after it is dismissed by the icon or by the
	 * dialog's own dismiss action; the next icon tap uses it to choose between showing and
	 * dismissing.
	 */
	private boolean mAllowShowCallComposerDisplayFragment = true;

	/**
	 * TAG is the log tag for every ReportManagerAPI call in this class and is set again in
	 * onResume.
	 */
	public CallsOngoingCallActionsFragment() {
		TAG = CallsOngoingCallActionsFragment.class.getSimpleName();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to container; the fragment framework attaches the returned
		// view itself.
		return inflater.inflate(R.layout.call_ongoing_bar_top, container, false);
	}

	@SuppressLint("InflateParams")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every later step needs a live activity and the inflated view, so nothing is set up when
		// either is missing.
		if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
			return;
		}

		// Create content share actions fragment if smartphone
		if (!DeviceUtils.isTablet()) {
			// On phones the content-share controls live in a child fragment placed in
			// call_actions_host; tablets skip it entirely.
			CallsContentShareActions fragment = new CallsContentShareActions();

			if (mCallComposerDisplayFragment == null) {
				// After recreation the shown dialog is restored by the fragment manager while this
				// field starts as null, so it is looked up by the same tag used when showing it.
				CallComposerDisplayCallFragment savedCallComposerDisplayCallFragment = (CallComposerDisplayCallFragment) getFragmentManager().findFragmentByTag("call_composer_dialog");
				if (savedCallComposerDisplayCallFragment != null) {
					mCallComposerDisplayFragment = savedCallComposerDisplayCallFragment;
				}
			}

			// A fresh start adds the child; on recreation replace swaps out whatever the child
			// fragment manager restored into the host, leaving a single instance under that tag.
			if (null == savedInstanceState) {
				getChildFragmentManager()
						.beginTransaction()
						.add(R.id.call_actions_host, fragment, CallsContentShareActions.class.getName())
						.commit();
			} else {
				getChildFragmentManager()
						.beginTransaction()
						.replace(R.id.call_actions_host, fragment, CallsContentShareActions.class.getName())
						.commit();
			}
		}

		// Get views
		mCallDuration = (TextView) getView().findViewById(R.id.call_duration);

		// Setup call controller
		mCallsController = new CallsController(this, null, this, null, this, this);
		// Conference events are registered through this separate setter, apart from the call
		// listeners given to the constructor.
		mCallsController.setConferenceCallbacks(this, this, this);

		// Get CallsQualityController
		mCallsQualityController = new CallsQualityController(this);

		// UI Listeners
		setUIListeners();

		// Runs once per view creation; the click handler reads the composer fields at tap time,
		// not values captured here.
		setCallComposerAction();
	}

	@Override
	public void onResume() {
		super.onResume();
		TAG = CallsOngoingCallActionsFragment.class.getSimpleName();

		// Resume controllers
		mCallsController.resume();
		mCallsQualityController.resume();

		// Both subscriptions are released in onPause, so these events only arrive while the
		// fragment is resumed.
		CallsCSManager.getInstance().subscribeCallCSStateChangedEvent(this);

		// Content-share events are filtered by the call URI read now; when the current call
		// changes, onCallTerminated and onMultiCallEventSuccess redo this subscription with the
		// new URI.
		ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);

		// Refresh timer
		startTimer();

		// Update UI
		setUIComponents();

		// Set call state
		updateCallAudioState();
	}

	@Override
	public void onPause() {
		// Mirrors onResume step by step; stopping the timer also ends the per-second posts to the
		// UI thread.
		super.onPause();
		// Stop controllers
		mCallsController.pause();
		mCallsQualityController.pause();

		CallsCSManager.getInstance().unsubscribeCallCSStateChangedEvent(this);

		ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);

		// Stop timer
		stopTimer();
	}

	/**
	 * Called when a started activity returns its result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent arguments) {
		super.onActivityResult(requestCode, resultCode, arguments);
		// A cancelled or failed result is only logged; nothing else is attempted.
		if (resultCode != Activity.RESULT_OK) {
			ReportManagerAPI.warn(TAG, "onActivityResult. resultCode= " + resultCode);
			return;
		}

		// Only request code 51 with the phone-number extra is acted on; the extra holds a
		// serialized URI that becomes the transfer destination.
		if (requestCode == 51
				&& arguments.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {
			startCallTransfer((URI) arguments.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER"));
		}

	}

	/**
	 * Start timer
	 */
	private void startTimer() {
		// When a CS call carries content share the label is hidden and no timer is created, so the
		// field stays null and a later call to startTimer can still create one.
		if (mDurationTimer == null) {
			if (mCallsController.hasActiveCSCallWithContentShare()) {
				mCallDuration.setVisibility(View.GONE);
			} else {
				mDurationTimer = new Timer();
				// The first run is immediate, then every 1000 ms with fixed delay; TimerTask runs
				// on the Timer's own background thread, which is why the label is updated through
				// runOnUiThread.
				mDurationTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Ticks are skipped while the call is on hold or no call or conference is
						// active, so the hold text written by updateCallAudioState stays on screen
						// instead of being overwritten each second.
						if (!mCallsController.isCallOnHold()
								&& (mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive())
								&& getActivity() != null && !getActivity().isFinishing() && getView() != null) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									// The view can be destroyed between posting and running, and
									// onDestroyView nulls mCallDuration, hence the second check.
									if (getView() != null) {
										mCallDuration.setText(Utils.durationToString(mCallsController.getDuration()));
									}
								}
							});
						}
					}
				}, 0, 1000);
			}
		}
	}

	/**
	 * Stop timer
	 */
	private void stopTimer() {
		// A cancelled java.util.Timer cannot schedule again, so the field is nulled to let
		// startTimer build a new one.
		if (mDurationTimer != null) {
			mDurationTimer.cancel();
			mDurationTimer = null;
		}
	}

	private void setCallComposerAction() {
		// The layout may lack call_icon; then no composer action is wired.
		ImageView camera = (ImageView) getView().findViewById(R.id.call_icon);
		if (camera != null) {
			camera.setVisibility(View.VISIBLE);
			camera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Trace: the first tap creates and shows a dialog and sets the flag false; a
					// second tap while it is still added takes the else branch, sets the flag
					// true, dismisses it and drops the reference; a third tap builds a new one. If
					// the user closes the dialog instead, the dismiss action sets the flag true
					// and the next tap reshows the same instance.
					if (mCallComposerDisplayFragment != null) {
						ReportManagerAPI.debug(TAG, "is current call composer added: " + mCallComposerDisplayFragment.isAdded());
						ReportManagerAPI.debug(TAG, "is current call composer visible: " + mCallComposerDisplayFragment.isVisible());
						ReportManagerAPI.debug(TAG, "is allow to show next call composer: " + mAllowShowCallComposerDisplayFragment);

						// Check if we should show next composer display
						if (mAllowShowCallComposerDisplayFragment && !mCallComposerDisplayFragment.isAdded() && !mCallComposerDisplayFragment.isVisible()) {
							// Next composer display will be shown, so block to
							// show display again
							mAllowShowCallComposerDisplayFragment = false;

							// Show dialog
							mCallComposerDisplayFragment.show(getFragmentManager(), "call_composer_dialog");
						} else {
							// Unlock block to show other call composer display
							// dialogs
							mAllowShowCallComposerDisplayFragment = true;

							// dismiss
							mCallComposerDisplayFragment.dismissAllowingStateLoss();
							// Dropping the reference makes the next tap build a dialog for the
							// controller's URI and call type at that moment.
							mCallComposerDisplayFragment = null;
						}
					} else {
						// init composer display
						ReportManagerAPI.debug(TAG, "create new composer display");
						// The peer URI and call type are read at tap time, so a dialog created
						// after a call switch targets the new call.
						mCallComposerDisplayFragment = CallComposerDisplayCallFragment.newInstance(mCallsController.getUri(), mCallsController.getCallType());

						// Without this reset, a dialog closed by the user would leave the flag
						// false and the next tap would dismiss rather than reopen it.
						mCallComposerDisplayFragment.setDismissAction(new Action.IAction() {
							@Override
							public void execute() {
								// Unlock block to show other call composer
								// display dialogs
								ReportManagerAPI.debug(TAG, "composer display dismiss action");
								mAllowShowCallComposerDisplayFragment = true;
							}
						});

						// Next composer display will be shown, so block to show
						// display again
						mAllowShowCallComposerDisplayFragment = false;
						// Show dialog
						mCallComposerDisplayFragment.show(getFragmentManager(), "call_composer_dialog");
					}

				}
			});
		}
	}

	/**
	 * Only an attached dialog is dismissed and forgotten; dismissAllowingStateLoss lets this run
	 * from callbacks even after the activity state was saved.
	 */
	private void hideCallComposerIfVisible() {
		if (mCallComposerDisplayFragment != null && mCallComposerDisplayFragment.isAdded()) {
			// dismiss
			mCallComposerDisplayFragment.dismissAllowingStateLoss();
			mCallComposerDisplayFragment = null;
		}
	}

	private void hideCallComposerIcon() {
		// Both the view and call_icon may be absent, so each is checked before changing
		// visibility.
		if (getView() != null && getView().findViewById(R.id.call_icon) != null) {
		ReportManagerAPI.debug(TAG, "request hide call composer video icon");
			getView().findViewById(R.id.call_icon).setVisibility(View.GONE);
		}
	}

	private void showCallComposerIcon() {
		// Same guards as hideCallComposerIcon.
		if (getView() != null && getView().findViewById(R.id.call_icon) != null) {
		ReportManagerAPI.debug(TAG, "request show call composer video icon");
			getView().findViewById(R.id.call_icon).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After this, posted runnables and callbacks rely on the getView() check to avoid the
		// nulled label.
		mCallDuration = null;
	}

	/**
	 * Set UI components
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	private void setUIComponents() {
		// Get the call URI
		URI uri = mCallsController.getUri();
		// A null URI means there is no current call; the bar keeps whatever it last showed.
		if (uri == null) {
			ReportManagerAPI.debug(TAG, "Call disconnected - call uri is null");
			return;
		}

		// Set UI subject
		setUISubject();

		// Get UI components
		TextView signalStrength = (TextView) getView().findViewById(R.id.call_signal_strength);
		ImageView addParticipants = (ImageView) getView().findViewById(R.id.btn_add_participants);
		ImageView showParticipants = (ImageView) getView().findViewById(R.id.btn_show_participants);
		ImageView startCallTransfer = (ImageView) getView().findViewById(R.id.btn_call_transfer);

		// A CS call with content share hides signal strength, duration and composer icon and
		// leaves the participant and transfer buttons as they were; every other call gets the full
		// refresh below.
		if (mCallsController.hasActiveCSCallWithContentShare()) {
			// Hide signal strength
			signalStrength.setVisibility(View.GONE);

			// If we are in a CS call over ContentShare, does not show the
			// timer
			mCallDuration.setVisibility(View.GONE);

			hideCallComposerIcon();
		} else {
			// Show signal strength
			signalStrength.setVisibility(View.VISIBLE);

			// Show timer
			// On tablets the timer is hidden when call type is video or has
			// active content-share session
			if (DeviceUtils.isTablet() && (mCallsController.isCallTypeVideo() || hasOngoingContentShare())) {
				mCallDuration.setVisibility(View.GONE);
			} else {
				mCallDuration.setCompoundDrawablesWithIntrinsicBounds(DeviceUtils.isTablet() ? 0
						: BaseActivity.getAttributeId(R.attr.callsTimerIcon), 0, 0, 0);
				mCallDuration.setVisibility(View.VISIBLE);
			}

			// The composer icon shows only if the URI has composer data, the call is video or has
			// an active content share, and the data carries a subject, location or background file
			// id. Example: a voice call with a composer subject but no content share hides the
			// icon and dismisses any open composer dialog.
			if (CallsManager.getInstance().getCallComposerManager().hasCallComposerData(uri)
					&& (mCallsController.isCallTypeVideo() || hasOngoingContentShare())) {
				LocalCallComposerData composerData = CallsManager.getInstance().getCallComposerManager().getCallComposerData(uri);
				if (composerData != null && composerData.getData() != null && (composerData.getData().hasSubject() || composerData.getData().hasLocation() || composerData.getData().hasBackgroundFileId())) {
					showCallComposerIcon();
				} else {
					hideCallComposerIcon();
					hideCallComposerIfVisible();
				}
			} else {
				hideCallComposerIcon();
				hideCallComposerIfVisible();
			}

			// Check if add participants button should be available or not
			if (SelfCapabilities.isConferenceAvailable()) {
				// Visibility and click action are then decided by addInviteModeAction.
				addInviteModeAction(addParticipants, uri);
			} else {
				addParticipants.setVisibility(View.GONE);
			}
			// Enabled in every case, visible or not.
			addParticipants.setEnabled(true);

			//Show participants
			boolean shouldShowParticipantsButton = mCallsController.isOnActiveConference() && mCallsController.isCallTypeVideo();

			// The participants list button is shown only for a video conference.
			showParticipants.setVisibility(shouldShowParticipantsButton ? View.VISIBLE : View.GONE);

			// Check if Call Transfer action should be available or not
			if (!mCallsController.isOnActiveConference()) {
				if (SelfCapabilities.isSupervisedCallTransferOnVoIPCallAvailable()
						|| SelfCapabilities.isBlindCallTransferOnVoIPCallAvailable()) {

					boolean showCallTransfer = mCallsController.canStartCallTransfer();

					startCallTransfer.setVisibility(
							showCallTransfer ? View.VISIBLE : View.GONE);

					// The separator follows the transfer button so no stray divider is left when
					// it hides.
					getView().findViewById(R.id.btn_separator_call_transfer).setVisibility(
							showCallTransfer ? View.VISIBLE : View.GONE);

					// Start Call transfer action
					startCallTransfer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The call type and URI are read when the button is clicked, not when
							// the listener is set.
							CallUtils.CallActions.pickPhoneNumberForCallTransfer(CallsOngoingCallActionsFragment.this,
									mCallsController.isCallTypeVideo(), mCallsController.getUri());
						}
					});
				}
			}
		}

		// Show photo
		ContactPhotoView imagePhoto = (ContactPhotoView) getView().findViewById(R.id.imagePhoto);
		// The layout may omit the photo view; the avatar is built from the current call URI with
		// the themed calls style and placeholder.
		if (imagePhoto != null) {
			AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
					.setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.calls_avatar_style))
					.setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.calls_avatar_style))
					.setDefaultPlaceholder(BaseActivity.getAttributeId(R.attr.avatarDefaultPlaceholderCalls))
					.addPeer(mCallsController.getUri());

			AvatarGridBuilder.start(params, imagePhoto);
		}
	}

	private void addInviteModeAction(ImageView addParticipants, final URI uri) {
		// The button shows if the module flag is on or existing-call invites are possible, but the
		// click only invites when the capability holds; with the flag alone it opens the calls
		// screen instead.
		boolean showAddParticipants = ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_add_participants_button")
						|| SelfCapabilities.canInviteParticipantsToExistingCall();

		addParticipants.setVisibility(showAddParticipants ? View.VISIBLE : View.GONE);
		addParticipants.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SelfCapabilities.canInviteParticipantsToExistingCall()) {
					inviteParticipants(uri);
				} else {
					getActivity().startActivity(IntentCreator.Calls.openCallsScreen(getContext()));
					if (!DeviceUtils.isTablet()) {
						// On phones the current activity is closed after launching the calls
						// screen; tablets keep it open.
						getActivity().finish();
					}
				}
			}
		});
	}

	/**
	 * Set UI listeners
	 */
	private void setUIListeners() {
	}

	/**
	 * Set the UI subject
	 */
	private void setUISubject() {
		// Get the UI subject
		TextView subject = (TextView) getView().findViewById(R.id.call_contact);
		// A conference shows its subject, or the participants text when the subject is null or
		// empty; a one-to-one call shows the peer's name formatted with the themed first-name and
		// surname styles.
		if (mCallsController.isOnActiveConference()) {
			String conferenceSubject = mCallsController.getCurrentConferenceSubject();
			if (conferenceSubject == null || TextUtils.isEmpty(conferenceSubject)) {
				List<WmcConferenceParticipant> participants = mCallsController.getConferenceParticipants(mCallsController.getConfUri());
				subject.setText(CallUtils.CallActions.getParticipantsText(this, participants));
			} else {
				subject.setText(conferenceSubject);
			}
		} else {
			StringFormatter.Style firstNameStyle = StringFormatter.Style.fromConfig(R.attr.callContactFirstNameTextStyle);
			StringFormatter.Style surnameStyle = StringFormatter.Style.fromConfig(R.attr.callContactSurnameTextStyle);

			ContactNameFormatter.Params params = new ContactNameFormatter.Params()
					.setPeer(mCallsController.getUri())
					.setFirstNameStyle(firstNameStyle)
					.setSurnameStyle(surnameStyle);
			CharSequence formattedDisplay = ContactNameFormatter.start(params);

			subject.setText(formattedDisplay);
		}
	}

	/**
	 * Set UI components (from callback)
	 */
	private void setUIComponentsFromCallback() {
		// Callbacks can fire after the host is gone, so this checks first, then re-checks the view
		// inside the posted runnable because it may be destroyed before the runnable runs.
		if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getView() == null) {
					return;
				}
				setUIComponents();
			}
		});
	}

	/**
	 * Invite participants to a conference
	 */
	private void inviteParticipants(URI uri) {
		// Get participants
		List<URI> participants = new LinkedList<>();
		// Existing members are collected as permanent selections: every participant of the given
		// conference URI, or the single peer of a one-to-one call when it is known. The picker
		// limit passed on is one less than the configured group size, e.g. a size of 5 gives 4.
		if (mCallsController.isOnConferenceCall()) {
			List<WmcConferenceParticipant> confParticipants = mCallsController.getConferenceParticipants(uri);
			for (WmcConferenceParticipant participant : confParticipants) {
				participants.add(participant.getParticipant().getUri());
			}
		} else {
			URI callPeer = mCallsController.getUri();
			if (callPeer != null) {
				participants.add(callPeer);
			}
		}

		// Get configuration
		int maxParticipants = ConfigurationCache.INSTANCE.getMaxGroupCallSize() - 1;

		// Select new participant(s)
		launchContactPicker(participants, maxParticipants);
	}

	/**
	 * Launch the contact picker activity
	 */
	private void launchContactPicker(List<URI> permanentSelectedParticipants, int maxParticipants) {
		// Permanent selected numbers
		ArrayList<Contact> contacts = new ArrayList<>();
		// Each URI becomes a PhoneNumber; numbers with no cached contact also get a
		// VolatileContact passed as additional contacts, while numbers with a cached contact add
		// only the number.
		ArrayList<PhoneNumber> permanentSelectedNumbers = new ArrayList<>();
		for (URI uri : permanentSelectedParticipants) {
			// Add phone number to the list
			PhoneNumber phoneNumber = new PhoneNumber(uri);
			permanentSelectedNumbers.add(phoneNumber);

			// Check if the phone number associated to a contact
			Contact contact = ContactUtils.getCachedContact(phoneNumber.getInternationalValue());
			if (contact == null) {
				// Contact not found, so create a new volatile contact
				contact = new VolatileContact(phoneNumber);
				contacts.add(contact);
			}
		}

		// Create builder
		ContactListData.Builder builder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER)
				.setPickerLimit(maxParticipants)
				.setShowSubject(ContactListData.SHOW_SUBJECT_ALWAYS)
				.setShowMyContact(false)
				.setPermanentSelectedNumbers(permanentSelectedNumbers)
				.setAdditionalContacts(contacts);
		// Set picker service according to the call type
		if (mCallsController.isCallTypeVideo()) {
			// The picker service follows the call type, so a video call selects for group video
			// calls and a voice call for group voice calls.
			builder.setPickerService(CapabilityService.GROUP_VIDEO_CALL);
		} else {
			builder.setPickerService(CapabilityService.GROUP_VOICE_CALL);
		}

		// ANDROID_ALL is used when VoIP breakout to non-RCS is available, otherwise ANDROID_JOYN.
		ContactValues.ContactsListFilter filter = SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() ? ContactValues.ContactsListFilter.ANDROID_ALL : ContactValues.ContactsListFilter.ANDROID_JOYN;

		// Start activity
		Intent intent = IntentCreator.Contacts.picker(getActivity(), builder.build(), filter);
		// Request code 44 is started through the host activity.
		getActivity().startActivityForResult(intent, 44);
	}

	/**
	 * Start call transfer
	 * 
	 * @param dstUri
	 *            Destination number
	 */
	private void startCallTransfer(final URI dstUri) {
		// Supervised transfer takes priority and places a new voice call to the destination;
		// otherwise blind transfer shows a toast and reports success or failure through the
		// callback; with neither capability nothing happens.
		if (SelfCapabilities.isSupervisedCallTransferOnVoIPCallAvailable()) {
			CallsManager.getInstance().makeVoiceCall(dstUri);
		} else if (SelfCapabilities.isBlindCallTransferOnVoIPCallAvailable()) {
			CallUtils.GeneralUtils.showMessage(R.string.call_transferring, Toast.LENGTH_SHORT);
			mCallsController.startBlindCallTransfer(new ICallTransferEvent() {
				@Override
				public void onCallTransferred(URI peer, boolean success) {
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
	 * Update the call audio state
	 */
	private void updateCallAudioState() {
		// Conditions are checked in order and the first match sets the text: local hold, remote
		// hold, both on hold, else the current duration at normal size. setUIComponents then runs
		// so the visibilities follow the new state.
		if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (getView() == null) {
					return;
				}
				if (mCallsController.isLocalOnHold()) {
					mCallDuration.setText(getString(R.string.call_on_hold));
					mCallDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_local_hold_text_size));
				} else if (mCallsController.isRemoteOnHold()) {
					mCallDuration.setText(getString(R.string.call_remote_hold));
					mCallDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_local_hold_text_size));
				} else if (mCallsController.areBothOnHold()) {
					mCallDuration.setText(getString(R.string.call_on_hold));
					mCallDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_local_hold_text_size));
				} else {
					mCallDuration.setText(Utils.durationToString(mCallsController.getDuration()));
					mCallDuration.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.call_normal_text_size));
				}

				setUIComponents();
			}
		});
	}

	/**
	 * Update conference participants (info available)
	 */
	private void updateConferenceParticipants() {
		if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getView() == null) {
					return;
				}
				// In an active conference the add button shows for voice and the list button for
				// video; otherwise both hide. When updateCallAudioState is called afterwards, as
				// in onConferenceEstablished, its setUIComponents runs last and its visibility
				// choices prevail.
				if (mCallsController.isOnActiveConference()) {
					getView().findViewById(R.id.btn_add_participants).setVisibility(mCallsController.isCallTypeVideo() ? View.GONE : View.VISIBLE);
					getView().findViewById(R.id.btn_show_participants).setVisibility(mCallsController.isCallTypeVideo() ? View.VISIBLE : View.GONE);
				} else {
					getView().findViewById(R.id.btn_add_participants).setVisibility(View.GONE);
					getView().findViewById(R.id.btn_show_participants).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * @return true if current call uri has any ongoing content share session,
	 * otherwise false
	 */
	private boolean hasOngoingContentShare() {
		// Uses getCallUri, not getUri; true as soon as any content share for that peer is active,
		// false with no URI or no active share.
		URI currentCallUri = mCallsController.getCallUri();
		if (currentCallUri != null) {
			ContentShareFilter filter = new ContentShareFilter().setPeer(currentCallUri);
			List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(filter);
			for (ContentShare<?> contentShare : contentShares) {
				if (ContentShareUtils.GeneralUtils.isActive(contentShare)) {
					return true;
				}
			}
		}

		return false;
	}

	/*
	 * ------ QUALITY CALC LISTENER METHODS ------
	 */

	@Override
	public void onStrengthChange(final int drawable, final int textColor, final String qualityText, final CallDefinitions.MeanOpinionScore mos) {
		// drawable is a theme attribute, resolved to a resource through
		// BaseActivity.getAttributeId before it is set on the label.
		if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (getView() == null) {
					return;
				}

				TextView signalStrength = ((TextView) getView().findViewById(R.id.call_signal_strength));

				// Set signal strength
				if (signalStrength != null) {
					signalStrength.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(drawable), 0, 0, 0);
					signalStrength.setText(qualityText);
					signalStrength.setTextColor(textColor);
				}
			}
		});
	}

	/*
	 * ------ CALL AUDIO STATE LISTENER METHODS ------
	 */

	@Override
	public void onCallAudioStateChanged() {
		updateCallAudioState();
	}

	/*
	 * ------ CALL UPDATE LISTENER METHODS ------
	 */

	@Override
	public void onUpgradeToVideoCall() {
		setUIComponentsFromCallback();
	}

	@Override
	public void onDowngradeToVoiceCall() {
		setUIComponentsFromCallback();
	}

	@Override
	public void onUpdateCall() {
		// No action needed
	}

	@Override
	public void onUpdateCallFailed() {
		setUIComponentsFromCallback();
	}

	/*
	 * ------ CALL WAITING LISTENER METHODS ------
	 */

	@Override
	public void onMuteToggled() {
		// No action needed
	}

	/*
	 * ------ CALL TERMINATED LISTENER METHODS ------
	 */

	@Override
	public void onCallTerminated(Call call) {
		// Only while another call or conference is still active: the content-share subscription
		// moves to the new current URI and the bar is refreshed; with nothing left nothing is
		// done.
		if (mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive()) {
			ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: " + call.getPeer()+ "subscribe: "+ mCallsController.getUri());
			ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
			ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);
			setUIComponentsFromCallback();
			updateCallAudioState();
		}
	}

	/*
	 * ------ CALL ESTABLISHED LISTENER METHODS ------
	 */

	@Override
	public void onCallEstablished(Call.State status) {
	}

	/*
	 * ------ CONFERENCE ESTABLISHED LISTENER METHODS ------
	 */

	@Override
	public void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
		setUIComponentsFromCallback();
		updateConferenceParticipants();
		updateCallAudioState();
	}

	/*
	 * ------ CONFERENCE ENDED LISTENER METHODS ------
	 */

	@Override
	public void onConferenceEnded(ConferenceCallInfo conferenceCallInfo) {
		// Refreshes the bar, participant buttons and hold label only if a call or conference is
		// still active.
		if (mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive()) {
			setUIComponentsFromCallback();
			updateConferenceParticipants();
			updateCallAudioState();
		}
	}

	/*
	 * ------ CONFERENCE FAILED LISTENER METHODS ------
	 */

	@Override
	public void onConferenceFailed() {
		setUIComponentsFromCallback();
	}

	/*
	 * ------ CONFERENCE ONGOING LISTENER METHODS ------
	 */

	@Override
	public void onParticipantUpdate() {
		setUIComponentsFromCallback();
	}

	/*
	 * ------ CONFERENCE AUDIO STATE LISTENER METHODS ------
	 */

	@Override
	public void onConferenceAudioStateChanged() {
		updateCallAudioState();
	}

	/*
	 * ------ CONFERENCE UPDATE LISTENER METHODS ------
	 */

	@Override
	public void onUpgradeToVideoConference() {
		setUIComponentsFromCallback();
	}

	@Override
	public void onDowngradeToVoiceConference() {
		setUIComponentsFromCallback();
	}

	@Override
	public void onUpdateConference() {
		// No action needed
	}

	/*
	 * ------ CONTENT SHARE STATE LISTENER METHODS ------
	 */

	@Override
	public void onContentShareStateChanged(ContentShare<?> contentShare) {
		setUIComponentsFromCallback();
	}

    @Override
    public void onImageShareTerminated(ImageShare imageShare) {
        setUIComponentsFromCallback();
    }

	@Override
	public void onCallStateUpdate(WmcCall call) {
		Call.State callState = call.getState();
		// When a call disconnects or reaches an unknown or null state while another is still
		// active, the ticker is ensured (startTimer does nothing if it is running) and the hold
		// label refreshed.
		if (callState == Call.State.STATE_DISCONNECTED || callState == Call.State.STATE_UNKNOWN || callState == Call.State.STATE_NULL) {
			if(mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive()) {
				startTimer();
				updateCallAudioState();
			}
		}
	}

	/*
	 * ------ MULTI CALL EVENT METHODS ------
	 */

	@Override
	public void onMultiCallEventFailed() {
		// No action needed
	}

	@Override
	public void onMultiCallEvent(Call call) {
		// No action needed
	}

	@Override
	public void onMultiCallEventSuccess(Call call) {
		// Update ContentShareStateChangedEvents callback
		if(mCallsController != null){
			// After a multi-call switch the content-share subscription is moved to the
			// controller's current URI; mCallsController is null if onActivityCreated returned
			// early.
			ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: " + call.getPeer()+ "subscribe: "+ mCallsController.getUri());
			ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
			ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);
		}
		setUIComponentsFromCallback();
	}
}
