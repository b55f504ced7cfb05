/*
 * Runs the in-call control bar for an ongoing call or conference: mute, loudspeaker, hold, dialer,
 * video upgrade/downgrade, hide-my-video, image and video share, end call and end content share.
 * onActivityCreated builds the CallsController and registers this fragment for call and conference
 * events, so it must run before onResume, which reads the controller. onResume subscribes to
 * content share, headset, media-button and speaker events and paints the buttons from controller
 * and system audio state; onPause removes those same subscriptions. Most update helpers post their
 * view work through runOnUiThread after checking that the activity and view are still alive, so
 * event callbacks can call them from any thread.
 */
package com.calmetra.wmc.calls.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallAPI.CallActionCallback;
import com.dortatra.wcl.ConferenceCallAPI.ConferenceCallActionCallback;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallSpeakerUpdate;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.cb.ICallWaitingEvent;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.cb.IConferenceUpdate;
import com.calmetra.wmc.calls.cb.IConferenceWaitingEvent;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.calls.utils.CallUtils.CallSpeakerState;
import com.calmetra.wmc.calls.utils.CallUtils.SoundUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.components.LoadingImageView;
import com.calmetra.wmc.contentshare.ContentShareFilter;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.contentshare.ui.CallsContentShareFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.HeadsetWiredController;

import it.fastweb.tryllo.R;

/**
 * The implemented callback interfaces are the channel through which CallsController, SoundUtils
 * and the headset listener report changes; each override below maps an event to one or more of the
 * repaint helpers.
 */
public class CallsOngoingCallControlFragment extends BaseFragment
		implements CallsCSManager.ICallCSStateChanged, ICallSpeakerUpdate, ICallStateAudioChanged, ICallStateOngoing,
				ICallUpdate, ICallWaitingEvent, IConferenceOngoing, IConferenceUpdate, IConferenceWaitingEvent,
				HeadsetWiredController.HeadsetEventListener {

	/**
	 * Set by the host through setDialerClickListener; setToggleDialerButton invokes it for dialer
	 * taps and also to close an open dialer when hold is requested or the call goes on hold. While
	 * null, those forwards do nothing.
	 */
	private OnClickListener mDialerClickListener;

	/**
	 * Created in onActivityCreated only when the activity is live and the view exists; onResume,
	 * onPause and every event callback dereference it.
	 */
	private CallsController mCallsController;

	/**
	 * Set true in onActivityCreated and cleared by the first media-button press that is acted on,
	 * so later presses are only logged instead of sending a second end-call click.
	 */
	private boolean mHandleHeadsetEvent;
	/**
	 * Supplied by the host; may be null, so every use is null-checked. Hold and terminate clicks
	 * disable it directly, while its visibility goes through the parent fragment.
	 */
	private ImageView mSwitchCameraButton;
	/**
	 * True only when onActivityCreated saw no saved state; onResume reads it once so the full
	 * speaker policy is applied on a fresh start, while a restored fragment just mirrors the
	 * current speaker state.
	 */
	private boolean mIsFirstStart;

	public CallsOngoingCallControlFragment() {
		// TAG is the log tag passed to every ReportManagerAPI call in this class.
		TAG = "CallsOngoingCallControlFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.call_ongoing_control_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a live activity and an inflated view nothing is set up, including the controller
		// that the later lifecycle methods use.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			// Instantiate the content share actions fragment
			if (DeviceUtils.isTablet()) {
				// Only tablets host the content share actions child fragment, placed in its own
				// container.
				CallsContentShareActions contentShareActions = new CallsContentShareActions();
				// A fresh start adds the child; after restoration replace is used so any fragment
				// already restored into that container is removed first and two copies never
				// stack.
				if (savedInstanceState == null) {
					getChildFragmentManager().beginTransaction()
							.add(R.id.content_share_actions_container,
									contentShareActions,
									CallsContentShareActions.class.getName())
							.commit();
				} else {
					getChildFragmentManager().beginTransaction()
							.replace(R.id.content_share_actions_container,
									contentShareActions,
									CallsContentShareActions.class.getName())
							.commit();
				}
			}
			// set call controller
			mCallsController = new CallsController(this, null, this, null, this, this);
			mCallsController.setConferenceCallbacks(this, this, this);

			// Headset button handling starts enabled, and the first-start flag is taken from
			// whether there was saved state.
			mHandleHeadsetEvent = true;
			// is the first start?
			mIsFirstStart = savedInstanceState == null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The controller is resumed before the UI is painted because setUiElements and the click
		// wiring read its call state.
		mCallsController.resume();
		// Paired with the unsubscribe in onPause so content share state events only arrive while
		// the fragment is resumed.
		CallsCSManager.getInstance().subscribeCallCSStateChangedEvent(this);
		// set UI elements
		setUiElements();
		// set listeners
		setFragmentOnClickListeners();

		// On first start the speaker policy may force the speaker on (for example a video call
		// without headset); on later resumes only the button is synced so an earlier user choice
		// is not overridden.
		ReportManagerAPI.debug(TAG, "is first start: " + mIsFirstStart);
		if (mIsFirstStart) {
			// is the first start?
			mIsFirstStart = false;
			// set speaker state
			setSpeakerState();
		} else {
			// set or unset speaker button as selected
			updateSpeakerStatusButton();
		}
		// The headset listener, media button receiver and speaker-changed subscription are all
		// removed again in onPause.
		DeviceUtils.addWeakHeadsetConnectionListener(this);
		DeviceUtils.registerMediaButtonEventReceiver(getActivity());
		SoundUtils.subscribeSpeakerChangedEvent(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Mirrors onResume in the same order of concerns so no event reaches the fragment while
		// paused.
		mCallsController.pause();
		CallsCSManager.getInstance().unsubscribeCallCSStateChangedEvent(this);
		DeviceUtils.removeWeakHeadsetConnectionListener(this);
		DeviceUtils.unregisterMediaButtonEventReceiver(getActivity());
		SoundUtils.unsubscribeSpeakerChangedEvent(this);
	}

	public void setDialerClickListener(OnClickListener listener) {
		// Stored for setToggleDialerButton; passing null turns dialer forwarding off.
		mDialerClickListener = listener;
	}

	public void setSwitchCameraButton(ImageView switchCameraButton) {
		// Stored for the hold and terminate handlers, which disable it; null is allowed.
		mSwitchCameraButton = switchCameraButton;
	}

	/**
	 * Sets UI elements related with the current call status (ongoing, on hold,
	 * video, etc)
	 */
	private void setUiElements() {
		// Each helper posts its own Runnable, so on the UI thread they apply in this order and
		// later ones can overwrite visibility set by earlier ones, such as the upgrade/downgrade
		// and hide-video buttons.
		updateModifyCallStateIcon();
		updateCallAudioState();
		updateCallButtons();
	}

	/**
	 * Locks or releases the hold, hide-video and upgrade/downgrade buttons according to whether a
	 * multi-call swap is in progress.
	 */
	private void setMultiCallSwapInProgress() {
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getView() != null) {
						LoadingImageView btnOnHold = (LoadingImageView) getView().findViewById(R.id.call_hold_action);

						// A hold button mid-animation receives its final selected state after the
						// animation; otherwise only its enabled flag follows the swap state.
						if (btnOnHold.isLoading()) {
							btnOnHold.setSelectedAfterAnimation(!mCallsController.isMultiCallInProgress());
						} else {
							btnOnHold.setEnabled(!mCallsController.isMultiCallInProgress());
						}

						ImageView hideCallBtn = (ImageView) getView()
								.findViewById(R.id.hide_video_from_other_call_action);
						hideCallBtn.setEnabled(!mCallsController.isMultiCallInProgress());
						hideCallBtn.setSelected(mCallsController.isVideoHidden());

						LoadingImageView btnUpgradeVideo = (LoadingImageView) getView()
								.findViewById(R.id.upgrade_downgrade_action);
						// The expression reduces to: not in a swap and downgrade-on-video allowed.
						// For example, swap in progress gives true || ... which yields false, so
						// the button is disabled.
						btnUpgradeVideo.setEnabled(mCallsController.isMultiCallInProgress()
								|| !mCallsController.canDowngradeToVoiceCallOnVideo() ? false : true);
					}
				}
			});
		}
	}

	/**
	 * Runs directly on the caller's thread (onResume, the UI thread); it sets initial visibility
	 * and replaces every click listener on each resume.
	 */
	private void setFragmentOnClickListeners() {
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			// active content share
			final boolean hasActiveCSCall = mCallsController.hasActiveCSCallWithContentShare();
			final ImageView toggleButton = (ImageView) getView().findViewById(R.id.toggle_sound_action);
			// if it is a content share call, mute button is not available
			toggleButton.setVisibility(hasActiveCSCall ? View.GONE : View.VISIBLE);

			// Re-enables the mute button and sets selected to "not muted" before the listener is
			// attached.
			setToggleMuteButton();
			toggleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.debug(TAG, "Toggle button | onClickListener");
					// Disabled until the mute callback calls setToggleMuteButton; if neither a
					// call nor a conference is active, it stays disabled until a later
					// setToggleMuteButton call such as onMuteToggled or the next resume.
					toggleButton.setEnabled(false);
					// A single active call is checked before a conference, so with both present
					// the call is the one muted.
					if (CallsManager.getInstance().hasOneCallActive()) {
						SoundUtils.toggleMuteCall(mCallsController.getUri(), new CallActionCallback() {
							@Override
							public void onCallAction(URI remoteUri, boolean success) {
								ReportManagerAPI.debug(TAG, "Toggle button | onCallAction | success=" + success);
								if (!success) {
									ReportManagerAPI.warn(TAG,
											"Unable to toggle mute button for number " + remoteUri.getUsername());
								}

								// Runs on success and failure alike, resyncing the button from the
								// actual mute state rather than assuming the toggle worked.
								setToggleMuteButton();
							}
						});

					} else if (ConferenceManager.getInstance().hasOneConferenceActive()) {
						// current conference
						SoundUtils.toggleMuteConferenceCall(mCallsController.getUri(),
								new ConferenceCallActionCallback() {
									@Override
									public void onConferenceCallAction(URI conferenceUri, boolean success) {
										ReportManagerAPI.debug(TAG,
												"Toggle button | onConferenceCallAction | success=" + success);
										if (!success) {
											ReportManagerAPI.warn(TAG,
													"Unable to toggle mute button for number "
															+ conferenceUri.getUsername());
										}

										setToggleMuteButton();
									}
								});
					}
				}
			});

			// speaker button is not available on tablets
			final LoadingImageView speakerButton = (LoadingImageView) getView().findViewById(R.id.sound_loudspeaker_action);
			// Hidden on tablets; updateCallButtons later also hides it for content share calls.
			speakerButton.setVisibility(DeviceUtils.isTablet() ? View.GONE : View.VISIBLE);

			// set speaker selected based on previously set speaker state
			speakerButton.setSelected(SoundUtils.isSpeakerphoneOn());
			// The tap only shows loading and asks SoundUtils to toggle; the speaker-changed event
			// then reaches setSpeakerStateButton, whose setSpeakerphone clears loading and sets
			// the selection.
			speakerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.debug(TAG, "Speaker button | onClickListener");
					speakerButton.setLoading(true);
					setToggleSpeakerButton(v);
				}
			});
			// set the speaker icon correctly
			updateSpeakerIcon();

			// The hold button is kept GONE here and in updateCallAudioState, but its listener is
			// still wired so programmatic clicks and later visibility changes work.
			final LoadingImageView holdButton = (LoadingImageView) getView().findViewById(R.id.call_hold_action);
			holdButton.setVisibility(View.GONE);
			holdButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.debug(TAG, "Hold button | onClickListener");
					// Before hold/unhold, video and share actions are disabled and an open dialer
					// is closed by forwarding a click; updateCallAudioState and
					// updateModifyCallStateIcon re-enable them from controller state.
					if (getView() != null) {
						if (getView().findViewById(R.id.upgrade_downgrade_action) != null) {
							getView().findViewById(R.id.upgrade_downgrade_action).setEnabled(false);
						}
						if (getView().findViewById(R.id.hide_video_from_other_call_action) != null) {
							getView().findViewById(R.id.hide_video_from_other_call_action).setEnabled(false);
						}
						View dialerView = getView().findViewById(R.id.show_call_dialer_action);
						if (dialerView != null) {
							if (dialerView.isSelected()) {
								setToggleDialerButton(dialerView);
							}
							dialerView.setEnabled(false);
						}
						if (mSwitchCameraButton != null) {
							mSwitchCameraButton.setEnabled(false);
						}
						if (getView().findViewById(R.id.call_action_video_share) != null) {
							getView().findViewById(R.id.call_action_video_share).setEnabled(false);
						}
						if (getView().findViewById(R.id.call_action_image_share) != null) {
							getView().findViewById(R.id.call_action_image_share).setEnabled(false);
						}
					}
					// Loading is shown before the controller request, then updateCallAudioState
					// repaints hold, dialer and share state from the controller.
					holdButton.setLoading(true);
					mCallsController.holdUnhold();
					updateCallAudioState();
				}
			});

			// show call dialer
			final ImageView dialerButton = (ImageView) getView().findViewById(R.id.show_call_dialer_action);
			// if it is a content share call, dialer button is not available
			dialerButton.setVisibility(mCallsController.isCallTypeVideo()
					|| mCallsController.isOnActiveConference()
					|| hasActiveCSCall ? View.GONE : View.VISIBLE);
			// Dialer visibility was set just above: hidden for video calls, active conferences and
			// content share calls.
			dialerButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.debug(TAG, "Dialer button | onClickListener");
					setToggleDialerButton(v);
				}
			});

			// Initially requested visible; updateCallAudioState and updateCallButtons then narrow
			// it to video calls.
			setSwitchCameraVisibility(true);

			// hide video call from remote
			final ImageView hideVideoButton = (ImageView) getView().findViewById(R.id.hide_video_from_other_call_action);
			// The hide-video button requires both the "calls_video_call_default_image" argument of
			// the Calls module and a video call.
			boolean customImageEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Calls",
					"calls_video_call_default_image");
			hideVideoButton.setVisibility(
					customImageEnabled && mCallsController.isCallTypeVideo() ? View.VISIBLE
							: View.GONE);
			hideVideoButton.setSelected(mCallsController.isVideoHidden());
			// Selected means our video is hidden, so a tap on an unselected button passes true and
			// asks to hide; the button stays disabled until updateHideMyVideoState re-enables it.
			hideVideoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.debug(TAG, "Hide video button | onClickListener");
					hideVideoButton.setEnabled(false);
					// change default video call image (true shows our default call image)
					CallUtils.CallImage.toggleCallerImage(mCallsController.getUri(), !hideVideoButton.isSelected());
					enableCallerImage(!hideVideoButton.isSelected());
				}
			});

			// The two flags depend on opposite call types, so at most one is true; the button
			// shows when either is.
			boolean canDowngradeCall = mCallsController.isCallTypeVideo() && mCallsController.canDowngradeToVoiceCall();
			boolean canUpgradeCall = !mCallsController.isCallTypeVideo() && mCallsController.canUpgradeToVideoCall();

			final LoadingImageView upgradeDowngradeButton = (LoadingImageView) getView()
					.findViewById(R.id.upgrade_downgrade_action);
			upgradeDowngradeButton
					.setVisibility((canDowngradeCall || canUpgradeCall) ? View.VISIBLE : View.GONE);
			upgradeDowngradeButton
					.setImageResource(BaseActivity.getAttributeId(R.attr.imageViewVideoUpgrade));
			// Selected marks the upgrade direction: true on a voice call, false on a video call.
			upgradeDowngradeButton.setSelected(!mCallsController.isCallTypeVideo());
			// Loading shows only for a locally started type change; an incoming pending request
			// does not spin the button.
			upgradeDowngradeButton
					.setLoading(mCallsController.isModifyCallTypeInProgress() && !mCallsController.isIncomingPendingCall());
			upgradeDowngradeButton
					.setEnabled(mCallsController.canDowngradeToVoiceCallOnVideo()
							&& !mCallsController.isModifyCallTypeInProgress());
			// The result arrives through onUpgradeToVideoCall, onDowngradeToVoiceCall or
			// onUpdateCallFailed, each of which calls setUiElements to clear loading and restore
			// hold and dialer.
			upgradeDowngradeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.debug(TAG, "Upgrade/Downgrade button | onClickListener");
					upgradeDowngradeButton.setLoading(true);
					// disable hold button
					holdButton.setEnabled(false);
					dialerButton.setEnabled(false);
					mCallsController.modifyCallState();
				}
			});

			// share a picture or live video: the content share view beside this one starts it
			OnClickListener share = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks the content share fragment up by its class-name tag in this fragment's
					// own FragmentManager, not the child manager; if none is found the tap does
					// nothing. The image button starts an image share, any other view a video
					// share.
					CallsContentShareFragment contentShare = (CallsContentShareFragment) getFragmentManager()
							.findFragmentByTag(CallsContentShareFragment.class.getName());
					if (contentShare != null && v.getId() == R.id.call_action_image_share) {
						contentShare.startImageShare(mCallsController.getUri());
					} else if (contentShare != null) {
						contentShare.startVideoShare(mCallsController.getUri());
					}
				}
			};
			// Both share buttons share one listener, distinguished by view id.
			getView().findViewById(R.id.call_action_image_share).setOnClickListener(share);
			getView().findViewById(R.id.call_action_video_share).setOnClickListener(share);

			// terminate call
			getView().findViewById(R.id.terminate_call_action).setVisibility(hasActiveCSCall ? View.GONE : View.VISIBLE);
			// Every action, including this button, is disabled so nothing else can be pressed
			// while the call ends; updateDisconnectButton re-enables terminate if another call or
			// conference remains.
			getView().findViewById(R.id.terminate_call_action).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ReportManagerAPI.debug(TAG, "Terminate call button | onClickListener");
					// prevent user to click the actions in loading
					toggleButton.setEnabled(false);
					speakerButton.setEnabled(false);
					holdButton.setEnabled(false);
					dialerButton.setEnabled(false);
					if (mSwitchCameraButton != null) {
						mSwitchCameraButton.setEnabled(false);
					}
					hideVideoButton.setEnabled(false);
					upgradeDowngradeButton.setEnabled(false);
					getView().findViewById(R.id.terminate_call_action).setEnabled(false);
					mCallsController.terminate();
				}
			});
			// Shown only for content share calls, replacing the normal terminate button.
			getView().findViewById(R.id.terminate_content_share_action)
					.setVisibility(hasActiveCSCall ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.terminate_content_share_action)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ReportManagerAPI.debug(TAG, "Terminate content share button | onClickListener");
							// The speaker is turned off, every content share with this peer is
							// ended through the filter, and the whole activity is closed.
							SoundUtils.setSpeakerphoneOff();
							ContentShareFilter filter = new ContentShareFilter()
									.setPeer(mCallsController.getUri());
							ContentShareManager.getInstance().terminateContentShares(filter);
							getActivity().finish();
						}
					});
		}
	}

	/**
	 * Sets the switch camera visibility based on the given value
	 *
	 * @param isVisible
	 *            visible or not
	 */
	private void setSwitchCameraVisibility(boolean isVisible) {
		// Switch camera visibility is owned by the parent; when the parent is anything else,
		// including none, the request is dropped.
		if (getParentFragment() != null && getParentFragment() instanceof CallsOngoingCallFragment) {
			((CallsOngoingCallFragment) getParentFragment()).setSwitchCameraVisibility(isVisible);
		}
	}

	/**
	 * Enables the caller image
	 */
	private void enableCallerImage(final boolean enable) {
		// The stored hidden state becomes enable && success, so a failed request to hide (true,
		// false) reports not hidden and the switch camera is shown again.
		CallAPI.setHideMyVideoEnable(new CallActionCallback() {
			@Override
			public void onCallAction(URI remoteUri, boolean success) {
				ReportManagerAPI.debug(TAG, "setHideMyVideoImage | success=" + success);
				updateHideMyVideoState(enable && success);
			}
		}, mCallsController.getUri(), enable);
	}

	/**
	 * Updates the UI to show that the hide video state changed
	 *
	 * @param isHideMyVideo
	 *            whether our video should be hidden on video calls
	 */
	private void updateHideMyVideoState(final boolean isHideMyVideo) {
		// The selection is flipped rather than set from isHideMyVideo, so it tracks the number of
		// completed toggles; the button is re-enabled and switch camera visibility follows the new
		// state.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mCallsController.hideMyVideo(isHideMyVideo);
					ImageView hideVideoButton = (ImageView) getView()
							.findViewById(R.id.hide_video_from_other_call_action);
					// video call, update button
					hideVideoButton.setSelected(!hideVideoButton.isSelected());
					hideVideoButton.setEnabled(true);
					setSwitchCameraVisibility(!isHideMyVideo);
				}
			});
		}
	}

	/**
	 * Update the state of the call's audio
	 */
	private void updateCallAudioState() {
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// During a multi-call swap setMultiCallSwapInProgress owns these buttons, so
					// this repaint is skipped entirely.
					if (mCallsController.isMultiCallInProgress()) {
						return;
					}

					// Traced: local not on hold and remote on hold gives true; local not on hold
					// and not both on hold gives true; local on hold gives false.
					boolean isUnholdInitialState = false;
					// local user not on hold
					if (!mCallsController.isLocalOnHold()) {
						if (mCallsController.isRemoteOnHold()) {
							// only remote is on hold
							isUnholdInitialState = true;
						} else if (!mCallsController.areBothOnHold()) {
							// both are unhold
							isUnholdInitialState = true;
						}
					}

					final boolean hasActiveCSCall = mCallsController.hasActiveCSCallWithContentShare();
					// set hold icon
					LoadingImageView holdButton = (LoadingImageView) getView().findViewById(R.id.call_hold_action);
					// The hold button stays hidden; loading is cleared here, which ends any
					// spinner started by the hold click.
					holdButton.setVisibility(View.GONE);
					holdButton.setLoading(false);
					holdButton.setSelected(isUnholdInitialState);
					// disable dialer button if on hold
					View dialerView = getView().findViewById(R.id.show_call_dialer_action);
					// An open dialer is closed when the call goes on hold, and the dialer stays
					// disabled while on hold or while a type change is pending.
					if (dialerView != null) {
						if (dialerView.isSelected() && mCallsController.isCallOnHold()) {
							setToggleDialerButton(dialerView);
						}

						dialerView.setEnabled(!mCallsController.isCallOnHold()
								&& !mCallsController.isModifyCallTypeInProgress());
					}

					// A voice call on hold and a multi-call swap both disable upgrade/downgrade;
					// otherwise it is enabled exactly when downgrade-on-video is allowed.
					View updateVideo = getView().findViewById(R.id.upgrade_downgrade_action);
					if (!mCallsController.isCallTypeVideo() && mCallsController.isCallOnHold()) {
						ReportManagerAPI.debug(TAG, "update upgrade / downgrade action, set action enable: false");
						updateVideo.setEnabled(false);
					} else if (mCallsController.isMultiCallInProgress()) {
						ReportManagerAPI.debug(TAG, "update upgrade / downgrade action, set action enable: false");
						updateVideo.setEnabled(false);
					} else {
						ReportManagerAPI.debug(TAG, "update upgrade / downgrade action, set action enable: true");
						updateVideo.setEnabled(mCallsController.canDowngradeToVoiceCallOnVideo());
					}

					// Video call: the button offers downgrade and is shown only when downgrade is
					// allowed; the dialer is hidden.
					if (mCallsController.isCallTypeVideo()) {
						updateVideo.setSelected(false);
						updateVideo.setVisibility(mCallsController.canDowngradeToVoiceCall() ? View.VISIBLE : View.GONE);
						if (mSwitchCameraButton != null) {
							// The result reduces to "not on hold": for example hidden video and no
							// hold gives true && true, while any hold gives false.
							boolean isVisible = !mCallsController.isVideoHidden();
							isVisible = isVisible || !mCallsController.isCallOnHold();
							setSwitchCameraVisibility(isVisible && !mCallsController.isCallOnHold());
						}
						if (getView().findViewById(R.id.hide_video_from_other_call_action) != null) {
							boolean customImageEnabled = ModuleManager.getInstance()
									.isBoolArgumentEnabled("Calls", "calls_video_call_default_image");
							getView().findViewById(R.id.hide_video_from_other_call_action).setVisibility(customImageEnabled
									&& mCallsController.isCallTypeVideo() ? View.VISIBLE : View.GONE);
							getView().findViewById(R.id.hide_video_from_other_call_action)
									.setEnabled(!mCallsController.isCallOnHold());
							getView().findViewById(R.id.hide_video_from_other_call_action)
									.setSelected(mCallsController.isVideoHidden());
						}
						if (getView().findViewById(R.id.show_call_dialer_action) != null) {
							getView().findViewById(R.id.show_call_dialer_action).setVisibility(View.GONE);
						}
					} else {
						// voice call
						updateVideo.setSelected(true);
						// Voice call: the button offers upgrade, switch camera and hide-video are
						// hidden.
						updateVideo.setVisibility(mCallsController.canUpgradeToVideoCall() ? View.VISIBLE : View.GONE);
						if (mSwitchCameraButton != null) {
							setSwitchCameraVisibility(false);
						}
						if (getView().findViewById(R.id.hide_video_from_other_call_action) != null) {
							getView().findViewById(R.id.hide_video_from_other_call_action).setVisibility(View.GONE);
						}

						// show call dialer if call is not video & there are not
						// any content share calls
						if (getView().findViewById(R.id.show_call_dialer_action) != null) {
							// Inside the voice branch the video check is always true, so
							// visibility depends on conference and content share state.
							getView().findViewById(R.id.show_call_dialer_action).setVisibility(!mCallsController.isCallTypeVideo()
									&& !mCallsController.isOnActiveConference()
									&& !hasActiveCSCall ? View.VISIBLE : View.GONE);
						}
					}

					// update image/video share visibility
					boolean hasImageShare = false;
					boolean hasVideoShare = false;
					// With no peer URI or no stored capabilities both share flags stay false,
					// which disables both share buttons.
					final URI uri = mCallsController.getUri();
					if (uri != null) {
						Capabilities contactCapabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
								uri, false, null);
						if (contactCapabilities != null) {
							hasImageShare = contactCapabilities.hasImageShare();
							hasVideoShare = contactCapabilities.hasVideoShare();
						}
					}
					ReportManagerAPI.debug(TAG, "has imageshare: " + hasImageShare
							+ " has videoshare: "
							+ hasVideoShare
							+ " is on active conference:" + mCallsController.isOnActiveConference());

					// Share buttons and their titles are hidden on video calls and conferences,
					// and enabled only when not on hold and the peer's capabilities support that
					// share type.
					if (getView() != null && getView().findViewById(R.id.call_action_video_share) != null) {
						if (!mCallsController.isMultiCallInProgress()) {
							ReportManagerAPI.debug(TAG, "update video share action, set action enable: "
									+ (!mCallsController.isCallOnHold() && hasVideoShare));
							boolean isHidden = mCallsController.isCallTypeVideo()
									|| mCallsController.isOnActiveConference();
							getView().findViewById(R.id.call_action_video_share).setVisibility(isHidden ? View.GONE : View.VISIBLE);
							getView().findViewById(R.id.call_action_video_share_title).setVisibility(isHidden ? View.GONE
									: View.VISIBLE);
							getView().findViewById(R.id.call_action_video_share)
									.setEnabled(!mCallsController.isCallOnHold() && hasVideoShare);
						}
					}
					if (getView() != null && getView().findViewById(R.id.call_action_image_share) != null) {
						if (!mCallsController.isMultiCallInProgress()) {
							ReportManagerAPI.debug(TAG, "update image share action, set action enable: "
									+ (!mCallsController.isCallOnHold() && hasImageShare));

							boolean isHidden = mCallsController.isCallTypeVideo()
									|| mCallsController.isOnActiveConference();

							getView().findViewById(R.id.call_action_image_share).setVisibility(isHidden ? View.GONE : View.VISIBLE);
							getView().findViewById(R.id.call_action_image_share_title).setVisibility(isHidden ? View.GONE
									: View.VISIBLE);

							getView().findViewById(R.id.call_action_image_share)
									.setEnabled(!mCallsController.isCallOnHold() && hasImageShare);
						}
					}
				}
			});
		}


	}

	/**
	 * Sets the mute, loudspeaker, dialer and terminate buttons' visibility based on whether it is a tablet or a
	 * content share call
	 * <p/>
	 * Sets video-related UI elements (switch camera, hide video, upgrade/downgrade) if it is a video call
	 */
	private void updateCallButtons() {
		// Recomputes visibility of every action from current call type, content share and
		// conference state, and reapplies the speaker policy.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final boolean hasActiveCSCall = mCallsController.hasActiveCSCallWithContentShare();
					getView().findViewById(R.id.toggle_sound_action)
							.setVisibility(hasActiveCSCall ? View.GONE : View.VISIBLE);
					setToggleMuteButton();

					// The loudspeaker button is hidden on tablets and content share calls,
					// re-enabled, and setSpeakerState then sets its selection.
					getView().findViewById(R.id.sound_loudspeaker_action)
							.setVisibility(!DeviceUtils.isTablet()
									&& !hasActiveCSCall ? View.VISIBLE : View.GONE);
					getView().findViewById(R.id.sound_loudspeaker_action)
							.setEnabled(true);
					setSpeakerState();

					getView().findViewById(R.id.show_call_dialer_action).setVisibility(!mCallsController.isCallTypeVideo()
							&& !mCallsController.hasOneConferenceActive()
							&& !hasActiveCSCall ? View.VISIBLE : View.GONE);

					// Switch camera shows for video calls unless video is hidden while on hold;
					// for example video, hidden and on hold gives false || false, so it is hidden.
					boolean isVisible = !mCallsController.isVideoHidden();
					isVisible = isVisible || !mCallsController.isCallOnHold();
					setSwitchCameraVisibility(isVisible
							&& mCallsController.isCallTypeVideo());

					// During a type change the upgrade button spins only for a locally started
					// change, and upgrade and hold are locked until the result callback repaints
					// them.
					if (mCallsController != null && mCallsController.isModifyCallTypeInProgress()) {
						LoadingImageView upgradeDowngradeButton = (LoadingImageView) getView()
								.findViewById(R.id.upgrade_downgrade_action);
						upgradeDowngradeButton
								.setLoading(mCallsController.isModifyCallTypeIncoming() ? false : true);
						upgradeDowngradeButton.setEnabled(false);
						getView().findViewById(R.id.call_hold_action).setEnabled(false);
					}

					boolean customImageEnabled = ModuleManager.getInstance()
							.isBoolArgumentEnabled("Calls", "calls_video_call_default_image");
					getView().findViewById(R.id.hide_video_from_other_call_action).setVisibility(customImageEnabled
							&& mCallsController.isCallTypeVideo()
							? View.VISIBLE
							: View.GONE);
					getView().findViewById(R.id.hide_video_from_other_call_action)
							.setSelected(mCallsController.isVideoHidden());

					// The two terminate buttons are mutually exclusive, chosen by content share
					// state.
					getView().findViewById(R.id.terminate_call_action)
							.setVisibility(hasActiveCSCall ? View.GONE : View.VISIBLE);
					getView().findViewById(R.id.terminate_content_share_action)
							.setVisibility(hasActiveCSCall ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	/**
	 * Updates the speaker icon image based on if it is a video call or not
	 */
	private void updateSpeakerIcon() {
		// Picks the themed speaker icon for video or voice calls; getAttributeId returning -1 is
		// treated as no icon and the current image is kept.
		if (mCallsController != null && getView() != null) {
			ImageView speaker = (ImageView) getView().findViewById(R.id.sound_loudspeaker_action);
			if (speaker != null) {
				if (mCallsController.isCallTypeVideo()) {
					int resId = BaseActivity.getAttributeId(R.attr.imageViewCallsBottomBarSpeakerOngoingVideoIcon);
					if (resId != -1) {
						speaker.setImageResource(resId);
					}
				} else {
					int resId = BaseActivity.getAttributeId(R.attr.imageViewCallsBottomBarSpeakerOngoingVoiceIcon);
					if (resId != -1) {
						speaker.setImageResource(resId);
					}
				}
			}
		}
	}

	/**
	 * Sets the correct call's speaker state. For video calls or on tablets, when no headset is connected and no
	 * speaker state was set, sets speaker ON; also ON when the speaker state is ON; otherwise, sets it OFF.
	 */
	private void setSpeakerState() {
		// video call or tablet, and not connected to a headset
		if ((mCallsController.isCallTypeVideo()
				|| DeviceUtils.isTablet())
				&& !DeviceUtils.isHeadsetConnected()
				&& mCallsController.getCallSpeakerState() == CallSpeakerState.NONE) {
			// Precedence: video or tablet without headset and no stored state turns the speaker
			// on; a stored ON turns it on; anything else turns it off. Example: video call,
			// headset connected, state NONE falls to the last branch and the speaker goes off.
			ReportManagerAPI.debug(TAG, "set speaker on");
			// if speaker state is NONE, set the speaker ON
			SoundUtils.setSpeakerphoneOn();
		} else if (mCallsController.getCallSpeakerState() == CallSpeakerState.ON) {
			ReportManagerAPI.debug(TAG, "set speaker on");
			// if the speaker should be ON
			SoundUtils.setSpeakerphoneOn();
		} else {
			ReportManagerAPI.debug(TAG, "set speaker off");
			// otherwise, set it OFF
			SoundUtils.setSpeakerphoneOff();
		}
		// The button always mirrors the resulting system speaker state, not the stored controller
		// state.
		updateSpeakerStatusButton();
	}

	/**
	 * Show switch camera action if call is video and video is not hidden
	 */
	private void updateHideVideoCallButton() {
		// Used after a video upgrade and on audio state changes to resync switch camera with the
		// hidden-video flag.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					boolean isVisible = mCallsController.isCallTypeVideo() && !mCallsController.isVideoHidden();
					setSwitchCameraVisibility(isVisible);
				}
			});
		}
	}

	/**
	 * Updates the speaker's status button (on, off, ...)
	 */
	private void updateSpeakerStatusButton() {
		// Reads the system speakerphone state, so the button stays correct even when the
		// controller's stored state differs.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Check if the speaker button corresponds to the current state
					if (getView().findViewById(R.id.sound_loudspeaker_action) != null) {
						// set button state with the system state
						getView().findViewById(R.id.sound_loudspeaker_action)
								.setSelected(SoundUtils.isSpeakerphoneOn());
						updateSpeakerIcon();
					}
				}
			});
		}
	}

	/**
	 * Updates the UI to show the new call state, if necessary
	 */
	private void updateModifyCallStateIcon() {
		// Runs after a hold or type-change result: finishes the hold animation as selected, or
		// re-enables hold if no animation is running.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LoadingImageView holdButton = (LoadingImageView) getView().findViewById(R.id.call_hold_action);

					if (holdButton.isLoading()) {
						holdButton.setSelectedAfterAnimation(true);
					} else {
						holdButton.setEnabled(true);
					}

					LoadingImageView upgradeDowngradeButton = (LoadingImageView) getView()
							.findViewById(R.id.upgrade_downgrade_action);
					// Any upgrade spinner ends here; enablement follows downgrade-on-video
					// permission.
					upgradeDowngradeButton.setLoading(false);
					upgradeDowngradeButton
							.setEnabled(mCallsController.canDowngradeToVoiceCallOnVideo());
					if (mCallsController != null) {
						// While hold is still animating and upgrade is not possible, the upgrade
						// button is passed to the hold button's setDelayedViewVisibility;
						// otherwise it is shown only when upgrade is possible.
						if (holdButton.isLoading() && !mCallsController.canUpgradeToVideoCall()) {
							holdButton.setDelayedViewVisibility(upgradeDowngradeButton);
						} else {
							upgradeDowngradeButton
									.setVisibility(mCallsController.canUpgradeToVideoCall() ? View.VISIBLE : View.GONE);
						}

						// For video calls switch camera also requires downgrade to be allowed, and
						// hide-video follows the module argument and the hidden flag.
						if (mCallsController.isCallTypeVideo()) {
							upgradeDowngradeButton.setSelected(false);
							boolean isVisible = !mCallsController.isVideoHidden();
							isVisible = isVisible || !mCallsController.isCallOnHold();
							setSwitchCameraVisibility(isVisible && mCallsController.canDowngradeToVoiceCall());
							boolean customImageEnabled = ModuleManager.getInstance()
									.isBoolArgumentEnabled("Calls", "calls_video_call_default_image");
							getView().findViewById(R.id.hide_video_from_other_call_action)
									.setVisibility((!customImageEnabled
											|| !mCallsController.isCallTypeVideo() ? View.GONE : View.VISIBLE));
							getView().findViewById(R.id.hide_video_from_other_call_action)
									.setSelected(mCallsController.isVideoHidden());
						} else {
							upgradeDowngradeButton.setSelected(true);
							setSwitchCameraVisibility(false);
							getView().findViewById(R.id.hide_video_from_other_call_action)
									.setVisibility(View.GONE);
						}
					}
				}
			});
		}
	}

	/**
	 * Enables the terminate call button again
	 */
	private void updateDisconnectButton() {
		// Re-enables the terminate button that the terminate click disabled; called when a
		// remaining call or conference keeps the screen open.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getView().findViewById(R.id.terminate_call_action).setEnabled(true);
				}
			});
		}
	}

	/**
	 * Enables the mute button and sets it selected when the current call is not muted
	 */
	private void setToggleMuteButton() {
		// Mute selection is inverted: selected means the current call is not muted.
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getView().findViewById(R.id.toggle_sound_action).setEnabled(true);
					getView().findViewById(R.id.toggle_sound_action)
							.setSelected(!SoundUtils.isMuted(mCallsController.getUri()));
				}
			});
		}
	}

	/**
	 * Sets the correct speaker button
	 */
	private void setSpeakerStateButton() {
		if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
			// The speaker state is read before posting, so the button shows the state at event
			// time; the controller is then updated again with a fresh read on the UI thread.
			final boolean isSpeakerphoneOn = SoundUtils.isSpeakerphoneOn();
			ReportManagerAPI.debug(TAG, "setSpeakerStateButton | CallUtils.SoundUtils.isSpeakerphoneOn() = "
					+ isSpeakerphoneOn);

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getView() != null) {
						// update speaker state
						setSpeakerphone((LoadingImageView) getView().findViewById(R.id.sound_loudspeaker_action), isSpeakerphoneOn);
						mCallsController.setCallSpeakerState(SoundUtils.isSpeakerphoneOn());
					}
				}
			});
		}
	}

	/**
	 * Toggles the phone's loud speaker on/off
	 */
	private void setToggleSpeakerButton(View view) {
		ReportManagerAPI.debug(TAG, "setToggleSpeakerButton | speakerView.isSelected() = "
				+ view.isSelected()
				+ " | CallUtils.SoundUtils.isSpeakerphoneOn() = "
				+ SoundUtils.isSpeakerphoneOn());

		// Only toggles system audio; the UI updates when the speaker-changed subscription calls
		// onSpeakerStateChanged.
		SoundUtils.toggleSpeakerphone();
	}

	/**
	 * Forwards the dialer button click to the dialer click listener, if any
	 */
	private void setToggleDialerButton(View view) {
		// With no listener set, both dialer taps and the forced close on hold do nothing.
		if (mDialerClickListener != null) {
			mDialerClickListener.onClick(view);
		}
	}

	/**
	 * Sets the correct values in a phone's speaker button (view)
	 *
	 * @param loudSpeakerView
	 *            Speaker button view
	 * @param isLoudOn
	 *            If the speaker is on or off
	 */
	private void setSpeakerphone(LoadingImageView loudSpeakerView, boolean isLoudOn) {
		// Clears the loading state started by the speaker tap, re-enables the button and stores
		// the state in the controller so later setSpeakerState calls see it as ON or OFF.
		loudSpeakerView.setLoading(false);
		loudSpeakerView.setSelected(isLoudOn);
		loudSpeakerView.setEnabled(true);
		mCallsController.setCallSpeakerState(isLoudOn);
	}

	@Override
	public void onCallEstablished(Call.State callStatus) {
	}

	@Override
	public void onCallTerminated(Call call) {
		// Only repaints when another call or conference remains; when the last one ends the
		// controls are left as they are.
		if (mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive()) {
			updateModifyCallStateIcon();
			updateCallButtons();
			updateCallAudioState();
			updateDisconnectButton();
		}
	}

	@Override
	public void onUpgradeToVideoCall() {
		ReportManagerAPI.debug(TAG, "onUpgradeToVideoCall |  mCallsController.isCallTypeVideo()="
				+ mCallsController.isCallTypeVideo()
				+ " | callType="
				+ mCallsController.getCallType());

		setUiElements();
		// OFF becomes NONE so the video default can apply; for example OFF on a phone with no
		// headset becomes NONE and setSpeakerState turns the speaker on, while ON stays ON.
		mCallsController.setCallSpeakerState(mCallsController.getCallSpeakerState() == CallSpeakerState.OFF
				? CallSpeakerState.NONE : mCallsController.getCallSpeakerState());
		setSpeakerState();
		updateHideVideoCallButton();
	}

	@Override
	public void onDowngradeToVoiceCall() {
		ReportManagerAPI.debug(TAG, "onDowngradeToVoiceCall |  mCallsController.isCallTypeVideo()="
				+ mCallsController.isCallTypeVideo()
				+ " | callType="
				+ mCallsController.getCallType());

		// Hide-my-video is switched off first because it only applies to video; then ON becomes
		// NONE, so on a phone setSpeakerState turns the speaker off, while a tablet without
		// headset turns it on.
		enableCallerImage(false);
		setUiElements();
		// Set the correct state for the speaker
		mCallsController.setCallSpeakerState(mCallsController.getCallSpeakerState() == CallSpeakerState.ON
				? CallSpeakerState.NONE : mCallsController.getCallSpeakerState());
		setSpeakerState();
	}

	@Override
	public void onUpdateCall() {
		ReportManagerAPI.debug(TAG, "onUpdateCall | isModifyCalLTypeInProgress="
				+ mCallsController.isModifyCallTypeInProgress());
		// Only a pending type change needs a repaint here; other call updates are ignored.
		if (mCallsController.isModifyCallTypeInProgress()) {
			setUiElements();
		}
	}

	@Override
	public void onUpdateCallFailed() {
		ReportManagerAPI.debug(TAG, "onUpgradeCallFailed |  mCallsController.isCallTypeVideo()="
				+ mCallsController.isCallTypeVideo()
				+ " | callType="
				+ mCallsController.getCallType());
		// A failed type change repaints everything, which clears the upgrade spinner and unlocks
		// hold and dialer.
		setUiElements();
	}

	@Override
	public void onMuteToggled() {
		// Resyncs the mute button from the actual mute state.
		setToggleMuteButton();
	}

	@Override
	public void onSpeakerStateChanged() {
		// speaker state changed
		ReportManagerAPI.debug(TAG, "onSpeakerStateChanged");
		// Completes a speaker toggle by updating the button and the controller's stored speaker
		// state.
		setSpeakerStateButton();
	}

	@Override
	public void onCallAudioStateChanged() {
		// audio state changed
		ReportManagerAPI.debug(TAG, "onCallAudioStateChanged");
		// Audio changes can move hold state, so hold, dialer, share, terminate and switch camera
		// are all refreshed.
		updateCallAudioState();
		updateDisconnectButton();
		updateHideVideoCallButton();
	}

	@Override
	public void onMultiCallEventFailed() {
		ReportManagerAPI.debug(TAG, "onSwapCallFailed");
		// Releases the swap lock first so the following audio repaint is not skipped by its
		// multi-call check.
		setMultiCallSwapInProgress();
		updateCallAudioState();
	}

	@Override
	public void onMultiCallEvent(Call previousCall) {
		// A swap has started; this locks hold, hide-video and upgrade until a success or failure
		// event arrives.
		setMultiCallSwapInProgress();
	}

	@Override
	public void onMultiCallEventSuccess(Call previousCall) {
		ReportManagerAPI.debug(TAG, "onMultiCallEvent | previous call="
				+ previousCall.getPeer()
				+ " | new call="
				+ mCallsController.getUri());

		// After a successful swap the new call gets its own speaker policy and a full button
		// repaint.
		setMultiCallSwapInProgress();
		setSpeakerState();
		updateCallButtons();
		updateCallAudioState();
	}

	@Override
	public void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
		// A new conference changes dialer, share and upgrade availability, which
		// updateCallAudioState recomputes.
		updateCallAudioState();
	}

	@Override
	public void onConferenceEnded(ConferenceCallInfo confInfo) {
		if (mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive()) {
			// Reuses the call-terminated repaint, which ignores its argument, then refreshes audio
			// state again.
			onCallTerminated(null);
			updateCallAudioState();
		}
	}

	@Override
	public void onConferenceFailed() {
	}

	@Override
	public void onParticipantUpdate() {
		// Participant changes can affect hold and share state for the conference.
		updateCallAudioState();
	}

	@Override
	public void onConferenceAudioStateChanged() {
	}

	@Override
	public void headsetConnectionChanged() {
		// Resyncs the loudspeaker button and stored state with the system after a headset is
		// plugged or unplugged.
		setSpeakerphone((LoadingImageView) getView().findViewById(R.id.sound_loudspeaker_action),
				SoundUtils.isSpeakerphoneOn());
	}

	@Override
	public void headsetMediaButtonPressed() {
		// The flag makes media-button end-call a one-shot action for this fragment instance.
		if (!mHandleHeadsetEvent) {
			ReportManagerAPI.debug(TAG, "ingnore duplicated headset button action");
		} else {
			if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The flag is cleared before the click, and performClick runs the
						// terminate listener exactly as a tap would, disabling all actions.
						mHandleHeadsetEvent = false;
						View endCallButton = getView().findViewById(R.id.terminate_call_action);
						if (endCallButton != null) {
							ReportManagerAPI.debug(TAG, "request end call from headset button");
							endCallButton.performClick();
						}
					}
				});
			} else {
				ReportManagerAPI.warn(TAG, "ingnore headset button action due to finishing call state");
			}
		}
	}

	@Override
	public void onCallStateUpdate(WmcCall call) {
		Call.State state = call.getState();
		// Disconnected, unknown and null states are treated as a call ending; the controls are
		// refreshed only if another call or conference remains.
		if (state == Call.State.STATE_DISCONNECTED
				|| state == Call.State.STATE_UNKNOWN
				|| state == Call.State.STATE_NULL) {
			if (mCallsController.hasOneCallActive() || mCallsController.hasOneConferenceActive()) {
				updateModifyCallStateIcon();
				updateCallButtons();
				updateCallAudioState();
				updateDisconnectButton();
			}
		}
	}

	@Override
	public void onUpgradeToVideoConference() {
		ReportManagerAPI.debug(TAG, "onUpgradeToVideoConference |  mCallsController.isCallTypeVideo()="
				+ mCallsController.isCallTypeVideo()
				+ " | callType="
				+ mCallsController.getCallType());

		setUiElements();
		// Same speaker adjustment as a call upgrade: OFF becomes NONE so a video conference can
		// default to the loudspeaker.
		mCallsController.setCallSpeakerState(mCallsController.getCallSpeakerState() == CallSpeakerState.OFF
				? CallSpeakerState.NONE : mCallsController.getCallSpeakerState());
		setSpeakerState();
		updateHideVideoCallButton();
	}

	@Override
	public void onDowngradeToVoiceConference() {
		ReportManagerAPI.debug(TAG, "onDowngradeToVoiceConference |  mCallsController.isCallTypeVideo()="
				+ mCallsController.isCallTypeVideo()
				+ " | callType="
				+ mCallsController.getCallType());

		// Same as a call downgrade: hide-my-video off, then a stored ON is reset to NONE before
		// the speaker policy runs.
		enableCallerImage(false);
		setUiElements();
		// Set the correct state for the speaker
		mCallsController.setCallSpeakerState(mCallsController.getCallSpeakerState() == CallSpeakerState.ON
				? CallSpeakerState.NONE : mCallsController.getCallSpeakerState());
		setSpeakerState();
	}

	@Override
	public void onUpdateConference() {
	}
}
