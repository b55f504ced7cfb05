/*
 * Lets the user attach a subject text, an urgency flag, a location and a photo to an outgoing
 * call, then places a circuit-switched or IP call to the peer. onActivityCreated takes the peer
 * from the arguments or restores saved fields, binds the action bar and composer views, and asks
 * for the peer's capabilities; onCapabilitiesUpdate then enables or disables every control. Picked
 * locations and photos come back through onActivityResult and are drawn by AsyncTasks once their
 * image views have a size. The photo is also uploaded through the call composer manager, which
 * reports back through the upload callbacks. startCall decides whether to wait for that upload;
 * sendCallComposer builds and sends the composer data, starts the call and finishes the activity.
 */
package com.calmetra.wmc.calls.composer;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallComposerUploadAction;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationReverseGeocodingLocationCallback;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.Random;

/**
 * Fragment responsible for performing a Call Composer. This fragment should allow the user to specify
 * a text, a location and a photo which will be sent like an attachment to the recipient.
 */
public class CallComposerFragment extends BaseFragment implements ICallComposerUploadAction, ISpecificCapabilitiesListener {

	/**
	 * Create a new {@link CallComposerFragment} with the given peer to perform a call composer.
	 *
	 * @param intent The intent used to start the activity from where the fragment is inserted.
	 *
	 * @return a new {@link CallComposerFragment}.
	 */
	public static Fragment newInstance(Intent intent) {
		// onActivityCreated later reads the peer URI back from getArguments() under the call
		// composer URI extra, so the starting intent has to carry that extra.
		CallComposerFragment fragment = new CallComposerFragment();
		fragment.setArguments(intent);
		return fragment;
	}

	public CallComposerFragment() {
		// Sets the inherited log tag that every ReportManagerAPI call in this class passes as its
		// first argument.
		TAG = "CallComposerFragment";
		ReportManagerAPI.debug(TAG, "create new call composer fragment");
	}

	// Enum containing details about photo upload state
	private enum PhotoUploadState {
		/**
		 * Ordinals are saved in onSaveInstanceState and turned back into constants with
		 * values()[ordinal] on restore, so reordering these constants changes how a saved state is
		 * read. STATE_NONE is set on a fresh screen and after every RESULT_OK activity result,
		 * STATE_SUCCESS after a successful upload, and STATE_FAILED by showErrorMessage.
		 */
		STATE_FAILED,
		STATE_SUCCESS,
		STATE_NONE
	}

	// Wrapper class used to save current call type state on orientation changed
	private static class CallTypeWrapper implements Parcelable {

		/**
		 * Parcelable requires this creator so a CallTypeWrapper stored in the saved-state Bundle
		 * can be rebuilt through the private Parcel constructor.
		 */
		public static final Parcelable.Creator<CallTypeWrapper> CREATOR = new Parcelable.Creator<CallTypeWrapper>() {
			public CallTypeWrapper createFromParcel(Parcel in) {
				return new CallTypeWrapper(in);
			}

			public CallTypeWrapper[] newArray(int size) {
				return new CallTypeWrapper[size];
			}
		};
		/**
		 * When true, sendCallComposer dials through a CS call intent using the peer's username;
		 * when false, it passes mCallType to makeIpCall.
		 */
		private boolean mIsCsCall = false;
		private CallDefinitions.CallType mCallType;

		private CallTypeWrapper(Parcel in) {
			// Reads in the same order writeToParcel writes: first the CS flag as 1 or 0, then the
			// CallType ordinal, which is looked up in values().
			mIsCsCall = in.readInt() == 1;
			mCallType = CallDefinitions.CallType.values()[in.readInt()];
		}

		public CallTypeWrapper(boolean isCsCall, CallDefinitions.CallType callType) {
			this.mIsCsCall = isCsCall;
			this.mCallType = callType;
		}

		public boolean isCsCall() {
			return mIsCsCall;
		}

		public CallDefinitions.CallType getCallType() {
			return mCallType;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mIsCsCall ? 1 : 0);
			// mCallType must be non-null here, because its ordinal is written as a plain int.
			dest.writeInt(mCallType.ordinal());
		}

		@Override
		public String toString() {
			return "CallTypeWrapper{" +
					"mIsCsCall=" + mIsCsCall +
					", mCallType=" + mCallType +
					'}';
		}
	}

	// Containers for call composer data
	private ViewGroup mCallComposerDataWrapper;
	/**
	 * These views are bound in setupComposerData and stay null until it runs with a view, which is
	 * why several later methods check them for null.
	 */
	private EditText mEditText;
	private ImageView mIvPhoto, mIvLocation;
	private TextView mTvLocationInfo;
	private ProgressBar mProgressBar;

	// Listeners
	private ViewTreeObserver.OnGlobalLayoutListener mIvPhotoOnGlobalLayoutListener;

	// Call Composer attributes
	private URI mPeer;
	/**
	 * Path of the last photo passed to setPhoto. It is saved across recreation and reused by
	 * startCall to request a new upload when no upload response has arrived yet.
	 */
	private String mPhotoPath;
	private String mLocationAddress;
	/**
	 * Both default to 0 when the location result omits an extra and are sent as a GeoURI when the
	 * location flag is set.
	 */
	private double mLocationLatitute, mLocationLongitude;
	/**
	 * Each flag turns true only after its bitmap has been drawn in an AsyncTask's onPostExecute,
	 * not when the item is picked. The removal animations and showErrorMessage set them back to
	 * false.
	 */
	private boolean mIsCallComposerPhotoSet = false, mIsCallComposerLocationSet = false;
	/**
	 * True while a location is being drawn. The add-location click is ignored during that time;
	 * onPostExecute, onCancelled, or a null mIvLocation clear it again.
	 */
	private boolean mIsLoadingLocation = false;
	private boolean mIsUrgentCall = false;

	// User's Capabilities
	private boolean mIsRCS, mHasVoiceCall, mHasVideoCall, mHasCallComposer;
	/**
	 * Set when a voice or video button is tapped. onPhotoUploadComplete uses it to continue the
	 * call when the upload finishes while the skip dialog is still showing.
	 */
	private CallTypeWrapper mCurrentCallType;

	// Guards the photo upload state
	private static final Object PHOTO_UPLOAD_LOCK = new Object();
	/**
	 * Stays null after a restore whose Bundle holds no saved state. loadCallComposerPhoto starts
	 * an upload only when this value is non-null and not STATE_SUCCESS.
	 */
	private PhotoUploadState mPhotoUploadState;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.call_composer_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
			// Nothing to do here, return
			return;
		}
		// Set portrait
		if (!DeviceUtils.isTablet()) {
			// Phones are locked to portrait. Tablets can still rotate, so they depend on the
			// saved-state restore and on the padding update in onConfigurationChanged.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		if (savedInstanceState == null) {
			// Show new call composer screen
			ReportManagerAPI.debug(TAG, "first time composing, create new screen");
			Bundle bundle = getArguments();
			if (bundle != null) {
				// If the arguments exist but lack this key, mPeer is null and that null is passed
				// on to the capability fetch below.
				mPeer = (URI) bundle.getSerializable("it.fastweb.tryllo.intent.extra.EXTRA_CALL_COMPOSER_URI");
				ReportManagerAPI.debug(TAG, "start call composer screen for peer: " + mPeer);
			} else {
				ReportManagerAPI.error(TAG, "error creating fragment, invalid peer");
				// Close screen since we don't have the peer set
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
			}
			ReportManagerAPI.debug(TAG, "start setup actionbar");
			setupActionBar();
			ReportManagerAPI.debug(TAG, "start setup composer data");
			setupComposerData();
			// A fresh screen starts at STATE_NONE, so the first photo that gets loaded also starts
			// an upload.
			mPhotoUploadState = PhotoUploadState.STATE_NONE;
		} else {
			// Restore previous contents
			ReportManagerAPI.debug(TAG, "restore previous composing");
			// Every key read here must match the key written in onSaveInstanceState. A key that is
			// missing yields false, 0.0 or null.
			mIsUrgentCall = savedInstanceState.getBoolean("IS_URGENT_CALL");
			mIsCallComposerPhotoSet = savedInstanceState.getBoolean("IS_CALL_COMPOSER_PHOTO_SET");
			mPhotoPath = savedInstanceState.getString("PHOTO_PATH");
			mIsCallComposerLocationSet = savedInstanceState.getBoolean("IS_CALL_COMPOSER_LOCATION_SET");
			mLocationLatitute = savedInstanceState.getDouble("LOCATION_LATITUDE");
			mLocationLongitude = savedInstanceState.getDouble("LOCATION_LONGITUDE");
			mLocationAddress = savedInstanceState.getString("LOCATION_ADDRESS");
			mIsRCS = savedInstanceState.getBoolean("IS_RCS");
			mHasVoiceCall = savedInstanceState.getBoolean("HAS_VOIP");
			mHasVideoCall = savedInstanceState.getBoolean("HAS_VIDEOOIP");
			mHasCallComposer = savedInstanceState.getBoolean("HAS_CALL_COMPOSER");
			mPeer = (URI) savedInstanceState.getSerializable("PEER");
			mCurrentCallType = savedInstanceState.getParcelable("CURRENT_CALL_TYPE");
			// -1 marks the case where no state was saved, since the ordinal is written only when
			// the state is non-null. For example, a saved 1 restores STATE_SUCCESS, so the photo
			// that setupComposerData redraws is not uploaded again.
			int photoState = savedInstanceState.getInt("CALL_COMPOSER_UPLOAD_STATE", -1);
			if (photoState > -1) {
				mPhotoUploadState = PhotoUploadState.values()[photoState];
			}
			ReportManagerAPI.debug(TAG, "is urgent: " + mIsUrgentCall);
			ReportManagerAPI.debug(TAG, "is call composer photo set: " + mIsCallComposerPhotoSet);
			ReportManagerAPI.debug(TAG, "is photo path: " + mPhotoPath);
			ReportManagerAPI.debug(TAG, "is call composer location set: " + mIsCallComposerLocationSet);
			ReportManagerAPI.debug(TAG, "is location latitude: " + mLocationLatitute);
			ReportManagerAPI.debug(TAG, "is location longitude: " + mLocationLongitude);
			ReportManagerAPI.debug(TAG, "is location address: " + mLocationAddress);
			ReportManagerAPI.debug(TAG, "is rcs: " + mIsRCS);
			ReportManagerAPI.debug(TAG, "has voice: " + mHasVoiceCall);
			ReportManagerAPI.debug(TAG, "has video: " + mHasVideoCall);
			ReportManagerAPI.debug(TAG, "has call composer: " + mHasCallComposer);
			ReportManagerAPI.debug(TAG, "current call type: " + mCurrentCallType);
			ReportManagerAPI.debug(TAG, "current call photo upload state: " + mPhotoUploadState);
			ReportManagerAPI.debug(TAG, "start setup actionbar");
			// Runs with the restored capability flags, so the buttons get their previous enabled
			// state before fresh capabilities arrive.
			setupActionBar();
			ReportManagerAPI.debug(TAG, "start setup composer data");
			setupComposerData();
		}

		ReportManagerAPI.debug(TAG, "request fetch capabilities for peer: " + mPeer);
		// This fragment is the listener. The answer arrives in onCapabilitiesUpdate, which moves
		// its work onto the UI thread itself.
		CapabilitiesManager.getInstance().fetchCapabilities(mPeer, this, true);
		ReportManagerAPI.debug(TAG, "show fetch capabilities rollout");
		// Shows the "fetching" bar. onCapabilitiesUpdate replaces it with the ready or unable bar.
		showFetchCapabilitiesRollout();
	}

	/**
	 * The three rollout methods share this pattern: they look up the same bar and set only its
	 * text and background color. They do nothing when there is no view.
	 */
	private void showFetchCapabilitiesRollout() {
		if (getView() == null) {
			return;
		}
		final FontTextView rolloutBar = (FontTextView) getView().findViewById(R.id.call_composer_rollout);
		if (rolloutBar != null) {
			ReportManagerAPI.debug(TAG, "start setup fetching caps rollout bar");
			rolloutBar.setText(R.string.fetching_capabilities);
			rolloutBar.setTextColor(CompatibilityUtils.getColor(R.color.default_black_text_color));
			rolloutBar.setBackgroundColor(CompatibilityUtils.getColor(R.color.orange_2));
		} else {
			ReportManagerAPI.error(TAG, "error creating fetching caps rollout");
		}
	}

	/**
	 * Green "ready" state, shown when the peer reports call composer support.
	 */
	private void showReadyToComposerRollout() {
		if (getView() == null) {
			return;
		}
		final FontTextView rolloutBar = (FontTextView) getView().findViewById(R.id.call_composer_rollout);
		if (rolloutBar != null) {
			ReportManagerAPI.debug(TAG, "start setup ready to compose rollout bar");
			rolloutBar.setText(R.string.ready_to_compose);
			rolloutBar.setTextColor(CompatibilityUtils.getColor(R.color.default_black_text_color));
			rolloutBar.setBackgroundColor(CompatibilityUtils.getColor(R.color.green_3));
		} else {
			ReportManagerAPI.error(TAG, "error creating ready to compose rollout");
		}
	}

	/**
	 * Red "unable" state, shown when the peer lacks call composer support.
	 */
	private void showUnableToComposerRollout() {
		if (getView() == null) {
			return;
		}
		final FontTextView rolloutBar = (FontTextView) getView().findViewById(R.id.call_composer_rollout);
		if (rolloutBar != null) {
			ReportManagerAPI.debug(TAG, "start setup unable to compose rollout bar");
			rolloutBar.setText(R.string.unable_to_compose);
			rolloutBar.setTextColor(CompatibilityUtils.getColor(R.color.default_black_text_color));
			rolloutBar.setBackgroundColor(CompatibilityUtils.getColor(R.color.red_1));
		} else {
			ReportManagerAPI.error(TAG, "error creating unable to compose rollout");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		ReportManagerAPI.debug(TAG, "start store current call composer data");
		// Save current composing
		bundle.putBoolean("IS_URGENT_CALL", mIsUrgentCall);
		bundle.putBoolean("IS_CALL_COMPOSER_PHOTO_SET", mIsCallComposerPhotoSet);
		bundle.putString("PHOTO_PATH", mPhotoPath);
		bundle.putBoolean("IS_CALL_COMPOSER_LOCATION_SET", mIsCallComposerLocationSet);
		bundle.putDouble("LOCATION_LATITUDE", mLocationLatitute);
		bundle.putDouble("LOCATION_LONGITUDE", mLocationLongitude);
		bundle.putString("LOCATION_ADDRESS", mLocationAddress);
		bundle.putBoolean("IS_RCS", mIsRCS);
		bundle.putBoolean("HAS_VOIP", mHasVoiceCall);
		bundle.putBoolean("HAS_VIDEOOIP", mHasVideoCall);
		bundle.putBoolean("HAS_CALL_COMPOSER", mHasCallComposer);
		bundle.putSerializable("PEER", mPeer);
		if (mPhotoUploadState != null) {
			bundle.putInt("CALL_COMPOSER_UPLOAD_STATE", mPhotoUploadState.ordinal());
		}
		if (mCurrentCallType != null) {
			bundle.putParcelable("CURRENT_CALL_TYPE", mCurrentCallType);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only when the host activity handles the configuration change itself.
		// The view is then kept, so only the padding is switched to the new orientation.
		updateCallComposerDataPadding(newConfig);
	}

	/**
	 * Setup the Action Bar with title, icons and call buttons.
	 */
	private void setupActionBar() {
		if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
			// Nothing to do here, return
			return;
		}
		// setupActionBar runs again after every state change: capability updates, urgency toggles,
		// finished photo or location loads, and upload failures. Each run recomputes the enabled
		// flags from the current fields and replaces the click listeners.
		final ActionBar actionBarTop = (ActionBar) getView().findViewById(R.id.actionBar_top);
		final int actionBarDisplayOptions = 33;
		actionBarTop.setDisplayOptions(actionBarDisplayOptions);
		actionBarTop.setBackAction(new Action("Back").setTitle(R.string.call_composer).setShowWithText(true).setAction(new Action.IAction() {
			@Override
			public void execute() {
				// Back leaves without calling and reports RESULT_CANCELED to the caller.
				getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
				getActivity().finish();
			}
		}));
		FrameLayout addPhoto = (FrameLayout) getView().findViewById(R.id.call_composer_add_photo);
		// All attachment controls, including urgency, are enabled only when the peer supports call
		// composer.
		addPhoto.setEnabled(mHasCallComposer);
		addPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhotoPickerDialog();
			}
		});
		FrameLayout addLocation = (FrameLayout) getView().findViewById(R.id.call_composer_add_location);
		addLocation.setEnabled(mHasCallComposer);
		addLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps are ignored while a location is loading. With a location already set, the
				// tap offers removal; otherwise it opens the current-location share screen, whose
				// result comes back under request code 14 in onActivityResult.
				if (!mIsLoadingLocation) {
					if (mIsCallComposerLocationSet) {
						showLocationPickerDialog();
					} else {
						Intent intent = IntentCreator.Location.startOutgoingLocationShare(getActivity(), null, LocationValues.LocationMode.MODE_CURRENT_LOCATION);
						startActivityForResult(intent, 14);
					}
				}
			}
		});
		Button urgentCall = (Button) getView().findViewById(R.id.call_composer_urgent_button);
		urgentCall.setEnabled(mHasCallComposer);
		urgentCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The visual state is toggled first, then the field is updated, then the action
				// bar is rebuilt from the new value.
				boolean selected = !v.isSelected();
				toggleUrgentCall(selected);
				mIsUrgentCall = selected;
				setupActionBar();
			}
		});
		ImageView voiceCall = (ImageView) getView().findViewById(R.id.call_composer_voice_call_button);
		// The voice button is hidden only when none of the four self capabilities for CS or VoIP
		// calls is present.
		if (!SelfCapabilities.isCSCallAvailable() && !SelfCapabilities.isVOIPAvailable() && !SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() && !SelfCapabilities.isVOIPBreakoutToOfflineAvailable()) {
			// No Voip or Voip breakout available, hide this button
			voiceCall.setVisibility(View.GONE);
		} else {
			// VoIP is usable through breakout to non-RCS peers, through offline breakout when the
			// peer is RCS, or through plain VoIP when the peer has a VoIP call capability. For
			// example, with offline breakout available and an RCS peer, this is true even if the
			// peer lacks VoIP.
			final boolean voipCallAvailable = SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() || (SelfCapabilities.isVOIPBreakoutToOfflineAvailable() && mIsRCS) || (SelfCapabilities.isVOIPAvailable() && mHasVoiceCall);
			final boolean csCallAvailable = SelfCapabilities.isCSCallAvailable();
			// Even a plain voice call needs call composer support from the peer before the button
			// is enabled.
			boolean enabled = mHasCallComposer && (voipCallAvailable || csCallAvailable);
			voiceCall.setVisibility(View.VISIBLE);
			voiceCall.setEnabled(enabled);
			voiceCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallDefinitions.CallType callType = CallUtils.CallActions.getVoiceType();
					// CS is chosen only when no VoIP path exists. For example, with only CS
					// available, voipCallAvailable is false and the wrapper's CS flag is true.
					mCurrentCallType = new CallTypeWrapper(!voipCallAvailable, callType);
					startCall(mCurrentCallType);
				}
			});
		}
		ImageView videoCall = (ImageView) getView().findViewById(R.id.call_composer_video_call_button);
		if (!SelfCapabilities.isVideoOIPAvailable() && !SelfCapabilities.isVideoOIPBreakoutAvailable()) {
			// No Video or Video breakout available, hide this button
			videoCall.setVisibility(View.GONE);
		} else {
			// Video needs both call composer support and a video call capability from the peer.
			boolean enabled = mHasCallComposer && mHasVideoCall;
			videoCall.setVisibility(View.VISIBLE);
			videoCall.setEnabled(enabled);
			videoCall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallDefinitions.CallType callType = CallUtils.CallActions.getVideoType();
					// A video call is never routed as CS.
					mCurrentCallType = new CallTypeWrapper(false, callType);
					startCall(mCurrentCallType);
				}
			});
		}
	}

	/**
	 * Besides picking a background attribute, this method also changes the EditText's
	 * focusability, so the text cannot be focused while the peer lacks call composer support.
	 */
	private int getCallComposerEditTextBackground() {
		int backgroundResource;
		if (!mHasCallComposer) {
			mEditText.setFocusable(false);
			mEditText.setFocusableInTouchMode(false);
			backgroundResource = BaseActivity.getAttributeId(R.attr.callComposerEditTextBackgroundUnavailable);
		} else {
			mEditText.setFocusable(true);
			mEditText.setFocusableInTouchMode(true);
			backgroundResource = BaseActivity.getAttributeId(R.attr.callComposerEditTextBackgroundAvailable);
		}
		return backgroundResource;
	}

	/**
	 * Toggle the urgent call button.
	 *
	 * @param selected boolean that indicates if is enable (true) or disable (false)
	 */
	private void toggleUrgentCall(boolean selected) {
		// Changes only the button's look. Callers update mIsUrgentCall themselves.
		if (getView() == null) {
			return;
		}
		Button urgentCall = (Button) getView().findViewById(R.id.call_composer_urgent_button);
		urgentCall.setSelected(selected);
		urgentCall.setTextColor(selected ? CompatibilityUtils.getColor(android.R.color.white) : CompatibilityUtils.getColor(android.R.color.darker_gray));
	}

	/**
	 * Setup the Call Composer screen containing all the call composer attributes like text, photo
	 * and location.
	 */
	private void setupComposerData() {
		if (getView() == null) {
			return;
		}
		mCallComposerDataWrapper = (ViewGroup) getView().findViewById(R.id.call_composer_data_wrapper);
		mEditText = (EditText) getView().findViewById(R.id.call_composer_edittext);
		mIvPhoto = (ImageView) getView().findViewById(R.id.call_composer_image_photo);
		mIvLocation = (ImageView) getView().findViewById(R.id.call_composer_image_location);
		mTvLocationInfo = (TextView) getView().findViewById(R.id.text_view_location_info);
		mProgressBar = (ProgressBar) getView().findViewById(R.id.call_composer_upload_progress_bar);
		// Set padding values for call composer data depending on the current screen orientation
		updateCallComposerDataPadding(getResources().getConfiguration());
		// Setup Call Composer EditText attributes
		setupCallComposerEditText();
		// Restore Call Composer Photo if it is set before
		if (mIsCallComposerPhotoSet) {
			// Redraws a photo that was set before recreation. Whether it is uploaded again depends
			// on the restored mPhotoUploadState.
			setPhoto(mPhotoPath, true);
		}
		// Restore Call Composer Location if it is set before
		if (mIsCallComposerLocationSet) {
			// The loading flag is raised before the redraw so the add-location button ignores taps
			// until drawing ends.
			mIsLoadingLocation = true;
			handleLocation(mLocationLatitute, mLocationLongitude);
		}
		// Restore Call Composer Urgency if it is set before
		if (mIsUrgentCall) {
			toggleUrgentCall(true);
		}
	}

	private void setupCallComposerEditText() {
		if (mEditText == null) {
			return;
		}
		mEditText.setBackgroundResource(getCallComposerEditTextBackground());
		mEditText.setEnabled(mHasCallComposer);
	}

	private void updateCallComposerDataPadding(Configuration config) {
		// Any orientation other than portrait, including undefined, uses the landscape dimensions.
		if (config == null) {
			ReportManagerAPI.error(TAG, "null config");
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			int left = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_left);
			int right = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_right);
			int top = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_top);
			int bottom = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_bottom);
			mCallComposerDataWrapper.setPadding(left, top, right, bottom);
		} else {
			int left = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_left_landscape);
			int right = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_right_landscape);
			int top = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_top_landscape);
			int bottom = getResources().getDimensionPixelSize(R.dimen.call_composer_data_padding_bottom_landscape);
			mCallComposerDataWrapper.setPadding(left, top, right, bottom);
		}
	}

	private void startCall(CallTypeWrapper callType) {
		// With a photo, the call may have to wait for the upload. If the manager has no current
		// composer data, the tap does nothing.
		if (mIsCallComposerPhotoSet) {
			// Verify current call composer data to see if photo's FT was already uploaded
			WmcCallComposerData currentCallComposerData = CallsManager.getInstance().getCallComposerManager().getCurrentCallComposerData();
			if (currentCallComposerData != null) {
				FileTransferInfo ftInfo = currentCallComposerData.getCurrentFtInfo();
				ReportManagerAPI.debug(TAG, "current photo ft info: " + ObjectPrinter.toString(ftInfo));
				// The photo counts as not yet uploaded when there is no transfer info, when its id
				// is -1, or when it is still connecting or transferring.
				if (ftInfo == null || ftInfo.getId() == -1 || ftInfo.getState() == FileTransferInfo.State.FT_STATE_CONNECTING || ftInfo.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRING) {
					// Photo was not yet uploaded
					boolean uploading = currentCallComposerData.isUploadingCallComposerPhoto();
					boolean hasResponseFromUpload = currentCallComposerData.hasResponseFromUpload();
					ReportManagerAPI.debug(TAG, "is uploading: " + uploading + " has response from upload: " + hasResponseFromUpload);
					// Uploading with a response means the upload is running, so the user is asked
					// whether to wait. No response means a new upload is requested first, then the
					// same dialog is shown. A response while not uploading is treated as a
					// failure, and the call goes ahead without the photo.
					if (uploading && hasResponseFromUpload) {
						createSkipPhotoUploadDialog(callType);
					} else if (!hasResponseFromUpload) {
						// Photo is not yet uploaded, request a new one
						ReportManagerAPI.debug(TAG, "request reupload photo");
						CallsManager.getInstance().getCallComposerManager().onUploadFile(mPhotoPath, mPeer, this);
						createSkipPhotoUploadDialog(callType);
					} else {
						// Photo failed on upload, perform call anyway
						ReportManagerAPI.debug(TAG, "failed to upload photo");
						sendCallComposer(callType);
					}
				} else {
					ReportManagerAPI.debug(TAG, "start send call composer");
					sendCallComposer(callType);
				}
			}
		} else {
			ReportManagerAPI.debug(TAG, "no photo set, send call composer");
			sendCallComposer(callType);
		}
	}

	private void sendCallComposer(CallTypeWrapper callType) {
		// Set actual call composer data
		ReportManagerAPI.debug(TAG, "start new call composer data");
		LocalCallComposerData data = new LocalCallComposerData(new CallComposerData());
		// Seeded from nanoTime, nextInt(1000000000) gives a value from 0 to 999999999, sent as a
		// decimal string; for example 4821 becomes "4821". Uniqueness is not checked.
		int randomInt = new Random(System.nanoTime()).nextInt(1000000000);
		ReportManagerAPI.debug(TAG, "set call composer id: " + randomInt);
		data.getData().setComposerId("" + randomInt);
		ReportManagerAPI.debug(TAG, "set call composer peer: " + mPeer);
		data.getData().setPeer(mPeer);

		// Boolean to flag if any of the values was set, avoiding empty messages sent to peers
		boolean hasData = false;
		// Fill call composer text if any
		String text = mEditText.getText().toString().trim();
		// The text is trimmed first, so whitespace alone does not count as a subject.
		if (!TextUtils.isEmpty(text)) {
			ReportManagerAPI.debug(TAG, "set call composer subject: " + text);
			data.getData().setSubject(text);
			hasData = true;
		}
		// Fill call composer urgency if any
		if (mIsUrgentCall) {
			ReportManagerAPI.debug(TAG, "set call composer is urgent: " + (true));
			// This line is reached only for urgent calls, so IMPORTANT is always set here.
			// Non-urgent calls never set an importance.
			data.getData().setImportance(mIsUrgentCall ? CallComposerData.CallImportance.IMPORTANT : CallComposerData.CallImportance.STANDARD);
			hasData = true;
		}

		// Fill call composer location if any
		if (mIsCallComposerLocationSet) {
			// Only the coordinates are sent. The reverse-geocoded address is shown on screen only.
			data.getData().setLocation(new GeoURI(mLocationLatitute, mLocationLongitude));
			hasData = true;
		}
		// Fill call composer image if any
		if (mIsCallComposerPhotoSet) {
			WmcCallComposerData currentCallComposerData = CallsManager.getInstance().getCallComposerManager().getCurrentCallComposerData();
			if (currentCallComposerData != null) {
				FileTransferInfo ftInfo = currentCallComposerData.getCurrentFtInfo();
				ReportManagerAPI.debug(TAG, "current photo ft info: " + ObjectPrinter.toString(ftInfo));
				// The transfer info is attached in whatever state it has. After "continue" in the
				// skip dialog, it can belong to an unfinished upload.
				data.setFtInfo(ftInfo);
				hasData = true;
			}
		}

		// Send call composer data, as long as one of the parameters is set
		if (hasData) {
			CallsManager.getInstance().getCallComposerManager().sendCallComposer(data, mPeer);
		}

		// Start a CS call or a VoIP/video call
		ReportManagerAPI.debug(TAG, "start call to: " + mPeer + " type: " + callType);
		if (callType.isCsCall()) {
			// CS calls need CALL_PHONE. Without it, a permission failure is shown and the screen
			// stays open, even though the composer data has already been sent.
			if(PermissionUtils.hasSelfPermission(getActivity(),Manifest.permission.CALL_PHONE)) {
				Intent intent = IntentCreator.Calls.startCsCall(mPeer.getUsername());
				startActivity(intent);
				getActivity().setResult(Activity.RESULT_OK, new Intent());
				getActivity().finish();
			}else{
				PermissionUtils.displayPermissionFailed(getActivity(),Manifest.permission.CALL_PHONE);
			}
		} else {
			// The screen closes with RESULT_OK only when makeIpCall reports success.
			if (CallsManager.getInstance().makeIpCall(mPeer, callType.getCallType())) {
				getActivity().setResult(Activity.RESULT_OK, new Intent());
				getActivity().finish();
			}
		}
	}

	private void createSkipPhotoUploadDialog(final CallTypeWrapper callType) {
		// onPhotoUploadComplete checks for this dialog id, so a successful upload while the dialog
		// is showing closes it and places the call. "Continue" sends right away with the current
		// transfer info. "Cancel" only closes the dialog; the upload goes on, but the call is no
		// longer continued automatically.
		DialogParams dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
				DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("dialog_fragment_skip_photo_upload")
				.title(getString(R.string.skip_photo_upload))
				.message(getString(R.string.skip_photo_upload_message))
				.addButton(getActivity().getString(R.string.dialog_continue),
						CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
						new ICustomDialogAction() {
							@Override
							public void onSelection(DialogFragment dialog) {
								DialogManager.dismissDialog(dialog);
								sendCallComposer(callType);
							}
						})
				.addButton(getActivity().getString(R.string.dialog_cancel),
						CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
						new ICustomDialogAction() {
							@Override
							public void onSelection(DialogFragment dialog) {
								DialogManager.dismissDialog(dialog);
							}
						})
				.build();

		DialogManager.createDialog(dialogParams);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ReportManagerAPI.debug(TAG, "request code: " + requestCode + " result code: " + resultCode + " data: " + data);
		// Any RESULT_OK, including a location result, resets the upload state to NONE, so the next
		// photo load starts an upload again.
		if (resultCode == Activity.RESULT_OK) { // only retrieve responses with success
			synchronized (PHOTO_UPLOAD_LOCK) {
				mPhotoUploadState = PhotoUploadState.STATE_NONE;
			}
			switch (requestCode) {
				case 14:
					mIsLoadingLocation = true;
					// Request code 14 comes from the add-location click. Coordinates default to 0
					// when an extra is absent.
					mLocationLatitute = data.getDoubleExtra("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", 0);
					mLocationLongitude = data.getDoubleExtra("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", 0);
					ReportManagerAPI.debug(TAG, "new lat: " + mLocationLatitute + " long: " + mLocationLongitude);
					handleLocation(mLocationLatitute, mLocationLongitude);
					break;
				case 30:
					// Camera results carry their Uri in an extra, while gallery results (code 31)
					// carry it in getData().
					Uri uri = data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
					ReportManagerAPI.debug(TAG, "handle camera picture for uri: " + uri);
					handleCameraPicture(uri);
					break;
				case 31:
					Uri selectedImageUri = data.getData();
					ReportManagerAPI.debug(TAG, "handle camera gallery file for uri: " + selectedImageUri);
					handleGalleryFile(selectedImageUri);
					break;
			}
		}
	}

	private void handleLocation(final double latitude, final double longitude) {
		ReportManagerAPI.debug(TAG, "set call composer location latitude: " + latitude + " longitude: " + longitude);
		// The empty provider string only builds a plain android Location for the reverse-geocoding
		// call.
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationController locationController = new LocationController();
		if (mIvLocation != null) {
			// A hidden view has no size yet, so it is made visible and the map is loaded after the
			// first layout pass that gives it a non-zero width and height. The listener then
			// removes itself so it fires only once.
			if (mIvLocation.getVisibility() != View.VISIBLE) {
				mIvLocation.setVisibility(View.VISIBLE);

				ViewTreeObserver vto = mIvLocation.getViewTreeObserver();
				if (vto != null) {
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (mIvLocation != null && mIvLocation.getWidth() > 0 && mIvLocation.getHeight() > 0) {
								CompatibilityUtils.removeOnGlobalLayoutListener(mIvLocation.getViewTreeObserver(), this);
								loadCallComposerLocation(latitude, longitude);
							}
						}
					});
				}
			} else {
				// An already visible view has a size, so the map can load right away. This covers
				// a view kept visible at zero alpha after removeCallComposerLocation.
				loadCallComposerLocation(latitude, longitude);
			}
		} else {
			mIsLoadingLocation = false;
		}
		// Reverse geocoding starts regardless of the map branch above. Its callback checks that
		// the view still exists before touching the label.
		locationController.reverseGeocodingLocation(getActivity(),
				location,
				new LocationReverseGeocodingLocationCallback() {
					@Override
					public void onReverseGeocodingLocation(String address) {
						ReportManagerAPI.debug(TAG, "on reverse geocoding location complete, address: " + address);
						if (getView() != null && mTvLocationInfo != null) {
							mLocationAddress = address;
							// An empty address hides the label. A non-empty one fades it in from
							// zero alpha over 300 ms.
							if (TextUtils.isEmpty(mLocationAddress)) {
								mTvLocationInfo.setVisibility(View.GONE);
								mTvLocationInfo.setText("");
							} else {
								mTvLocationInfo.setText(mLocationAddress);
								mTvLocationInfo.setVisibility(View.VISIBLE);
								mTvLocationInfo.setAlpha(0f);
								mTvLocationInfo
										.animate()
										.alpha(1f)
										.setDuration(300)
										.setInterpolator(new DecelerateInterpolator(2f))
										.setStartDelay(0)
										.setListener(null);
							}
						}
					}
				});
	}

	private void loadCallComposerLocation(final double latitude, final double longitude) {
		AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {

			private int mPhotoWidth = 0;
			private int mPhotoHeight = 0;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Runs on the UI thread and captures half the view size for the background work;
				// for example, a 600x400 view requests a 300x200 map.
				mPhotoWidth = mIvLocation.getWidth() / 2;
				mPhotoHeight = mIvLocation.getHeight() / 2;
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				if (mIvLocation == null) {
					ReportManagerAPI.error(TAG, "null view, impossible to set call composer location");
				} else {
					ReportManagerAPI.debug(TAG, "request decode sample location, width: " + mPhotoWidth + " height: " + mPhotoHeight);
					com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
					location.setLatitude(latitude);
					location.setLongitude(longitude);
					bitmap = LocationUtils.getGoogleMapImage(location, mPhotoWidth, mPhotoHeight, -1);
				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// On failure both the map and the address label are hidden.
				if (result == null || mIvLocation == null) {
					ReportManagerAPI.error(TAG, "error loading call composer location");
					// hide the location views
					if (mIvLocation != null) {
						mIvLocation.setVisibility(View.GONE);
						mTvLocationInfo.setVisibility(View.GONE);
					}
				} else {
					result.setHasAlpha(true);
					mIvLocation.setImageBitmap(result);
					mIvLocation.setVisibility(View.VISIBLE);
					mIvLocation.setAlpha(0f);
					mIvLocation
							.animate()
							.alpha(1f)
							.setDuration(300)
							.setInterpolator(new DecelerateInterpolator(2f))
							.setStartDelay(0)
							.setListener(null);
					ReportManagerAPI.debug(TAG, "finish loading call composer location");
					// The location counts as set only after its map image has been drawn.
					mIsCallComposerLocationSet = true;
				}
				mIsLoadingLocation = false;
				// Rebuilds the action bar so its state matches the load that has just ended.
				setupActionBar();
			}

			@Override
			protected void onCancelled() {
				// A cancelled task still clears the loading flag so the add-location button works
				// again.
				mIsLoadingLocation = false;
			}
		};
		asyncTask.execute();
	}

	private void handleCameraPicture(Uri uri) {
		if (uri != null) {
			// Camera photos are loaded with rotation handling requested. If the Uri or its file
			// path is null, nothing happens.
			String photoPath = Utils.getFilePath(uri);
			if (photoPath != null) {
				setPhoto(photoPath, true);
			}
		}
	}

	private void handleGalleryFile(final Uri selectedImageUri) {
		// Queries the file path and display name. Query exceptions are only logged and leave the
		// cursor null, which sends the flow to the download branch below.
		String filePathColumn[] = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME};
		Cursor cursor = null;
		try {
			cursor = getActivity().getContentResolver().query(selectedImageUri,
					filePathColumn, null, null, null);
		} catch (IllegalArgumentException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unable to retrieve cursor for uri=" + selectedImageUri.toString());
		} catch (NullPointerException e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "NullPointerException : Unable to retrieve cursor for uri=" + selectedImageUri.toString());
		}


		if (cursor != null) {

			cursor.moveToFirst();

			// For these providers, the content is copied to a local file first. The display name
			// is used as the file name, or "photo" plus the current milliseconds plus ".jpg" when
			// the name is blank, for example "photo12345.jpg".
			if (FileTransferManager.getInstance().isPicasaProvider(selectedImageUri) || FileTransferManager.getInstance().isKitKatProvider(selectedImageUri)) {

				int index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
				// If the display name column is absent, no photo is set.
				if (index != -1) {
					String name = cursor.getString(index);
					if (name == null || name.trim().length() == 0) {
						name = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
					}
					downloadGalleryImage(name, selectedImageUri);
				}

			} else {
				setPhoto(selectedImageUri);
			}

			cursor.close();
		} else {
			// When the query failed, any non-empty Uri is still tried through a copy with a
			// generated name.
			if (selectedImageUri.toString().length() > 0) {

				String name = "photo" + String.valueOf(System.currentTimeMillis()) + ".jpg";
				downloadGalleryImage(name, selectedImageUri);
			}
		}

	}

	private FileStorePath handleGalleryLocalFile(Uri selectedImageUri) {
		String filePath = null;
		String[] projection = {MediaStore.Images.Media.DATA};
		// Reads only the file-path column. With no rows, the path stays null.
		Cursor cursor = getActivity().getContentResolver().query(selectedImageUri,
				projection, null, null, null);
		if (cursor.moveToFirst()) {
			filePath = cursor.getString(0);
		}
		cursor.close();
		// A new FileStorePath is returned every time, even with a null path, so the null check in
		// setPhoto(Uri) always passes after this fallback.
		return new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
	}

	private void setPhoto(Uri selectedImageUri) {
		ReportManagerAPI.debug(TAG, "set call composer photo, selected image uri: " + selectedImageUri);
		if (selectedImageUri != null) {
			// The gallery lookup is tried first, with the direct query as the fallback. Gallery
			// photos are loaded without rotation handling.
			FileStorePath path = Utils.getFilePathFromGalleryUri(selectedImageUri);
			if (path == null) {
				// try to get path for a picture on a local file
				path = handleGalleryLocalFile(selectedImageUri);
			}
			if (path != null) {
				setPhoto(FileStore.fullpath(path), false);
			}
		}
	}

	private void setPhoto(final String filePath, final boolean handleRotation) {
		ReportManagerAPI.debug(TAG, "set call composer photo: " + filePath + " handle rotation: " + handleRotation);
		if (mIvPhoto != null) {
			// The path is stored before loading, so a later recreation or a new upload request in
			// startCall uses the newest selection.
			mPhotoPath = filePath;
			if (mIvPhoto.getVisibility() != View.VISIBLE) {
				mIvPhoto.setVisibility(View.VISIBLE);
				ViewTreeObserver vto = mIvPhoto.getViewTreeObserver();
				if (vto != null) {
					// The listener is kept in a field so a later setPhoto call can remove it if it
					// has not fired yet.
					mIvPhotoOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							if (mIvPhoto != null && mIvPhoto.getWidth() > 0 && mIvPhoto.getHeight() > 0) {
								CompatibilityUtils.removeOnGlobalLayoutListener(mIvPhoto.getViewTreeObserver(), this);
								loadCallComposerPhoto(filePath, handleRotation);

							}
						}
					};
					vto.addOnGlobalLayoutListener(mIvPhotoOnGlobalLayoutListener);
				}
			} else {
				// The view is already laid out, so any pending listener from an earlier selection
				// is removed before it could load a photo that is no longer current; this load
				// then starts right away.
				CompatibilityUtils.removeOnGlobalLayoutListener(mIvPhoto.getViewTreeObserver(), mIvPhotoOnGlobalLayoutListener);
				loadCallComposerPhoto(filePath, handleRotation);
			}
		}
	}

	private void loadCallComposerPhoto(final String filePath, final boolean handleRotation) {
		ReportManagerAPI.debug(TAG, "request call composer photo upload: " + filePath);
		// Posting to the view's queue delays the task until after work already queued on the UI
		// thread, such as a pending layout.
		mIvPhoto.post(new Runnable() {

			@Override
			public void run() {
				ReportManagerAPI.debug(TAG, "request call composer photo upload - beginning asynctask for: " + filePath);
				AsyncTask<Void, Void, Bitmap> asyncTask = new AsyncTask<Void, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						Bitmap bitmap = null;
						FileStorePath fileStorePath = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
						// The file is resized before both the upload and the preview; the size
						// limit passed here is forwarded unchanged.
						FileStorePath path = StorageManager.getInstance().resizeImageShare(fileStorePath, 204800);
						if (path == null) {
							ReportManagerAPI.error(TAG, "null image path, returning");
						} else {

							// NONE starts an upload. SUCCESS, as restored after rotation, skips
							// it, and so does a null state. The upload is requested from this
							// background thread, and its callbacks return to this fragment.
							if (mPhotoUploadState != null && mPhotoUploadState != PhotoUploadState.STATE_SUCCESS) {
								CallsManager.getInstance().getCallComposerManager().onUploadFile(FileStore.fullpath(path), mPeer, CallComposerFragment.this);
							}
							if (mIvPhoto == null) {
								ReportManagerAPI.error(TAG, "null view, impossible to set call composer photo");
							} else {
								int photoWidth = mIvPhoto.getWidth();
								int photoHeight = mIvPhoto.getHeight();
								ReportManagerAPI.debug(TAG, "request decode sample photo, width: " + photoWidth + " height: " + photoHeight);
								// The bitmap is decoded to roughly the image view's current size
								// to limit memory use.
								bitmap = ImageResizer.decodeSampledBitmapFromFile(FileStore.fullpath(path), photoWidth, photoHeight);
								if (bitmap != null && handleRotation) {
									bitmap = BitmapUtils.handleRotation(FileStore.fullpath(path), bitmap, -1);
								}
							}
						}
						return bitmap;
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						super.onPostExecute(result);
						synchronized (PHOTO_UPLOAD_LOCK) {
							// showErrorMessage sets FAILED, and the result is then dropped so the
							// preview does not replace the failure state.
							if (mPhotoUploadState == PhotoUploadState.STATE_FAILED) {
								return;
							}
						}
						if (result == null || mIvPhoto == null) {
							ReportManagerAPI.error(TAG, "error loading call composer photo");
							// clear the image view
							if (mIvPhoto != null) {
								// Resource 0 clears any previous image before the decode-failure
								// toast is shown.
								mIvPhoto.setImageResource(0);
							}
							CallUtils.GeneralUtils.showMessage(R.string.call_composer_image_unable_to_decode, Toast.LENGTH_SHORT);
						} else {
							result.setHasAlpha(true);
							mIvPhoto.setImageBitmap(result);
							mIvPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
							mIvPhoto.setVisibility(View.VISIBLE);
							mIvPhoto.setAlpha(0f);
							mIvPhoto
									.animate()
									.alpha(1f)
									.setDuration(300)
									.setInterpolator(new DecelerateInterpolator(2f))
									.setStartDelay(300)
									.setListener(null);
							ReportManagerAPI.debug(TAG, "finish loading call composer photo");
							// The photo flag turns true only once the preview is drawn, and the
							// action bar below is rebuilt to match.
							mIsCallComposerPhotoSet = true;
						}
						setupActionBar();
					}
				};
				asyncTask.execute();
			}
		});
	}

	private void downloadGalleryImage(final String fileName, final Uri imageUri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The copy runs on a plain thread. The activity is checked afterwards because the
				// fragment may have been detached during the copy.
				final File file = StorageManager.getInstance().getFile(fileName, imageUri);
				final Activity activity = getActivity();
				if (activity == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (file == null) {
							Toast.makeText(activity, R.string.chat_invalid_image, Toast.LENGTH_SHORT).show();
						} else {
							// Back on the UI thread, the copied file goes through the same Uri
							// path as any other gallery selection.
							setPhoto(Uri.fromFile(file));
						}
					}
				});

			}
		}).start();
	}

	private void showPhotoPickerDialog() {
		DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW);
		builder.dialogId("call_composer_photo_picker_dialog").title(getString(R.string.call_composer_add_photo));

		// Camera
		if (Camera.getNumberOfCameras() > 0) {
			final boolean isTakePhotoEnabled = !CallUtils.isCameraInUseOnCall();
			builder.addItem(getString(R.string.myprofile_photo_take_photo), isTakePhotoEnabled ? new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					DialogManager.dismissDialog(dialog);
					Intent it = IntentCreator.Multimedia.startCameraPhotoCapture(CallComposerFragment.this.getActivity(), false);
					startActivityForResult(it, 30);
				}
			} : null);
		}

		// Photo gallery
		builder.addItem(getString(R.string.myprofile_photo_select_image), new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);

                    // Picking from the gallery needs WRITE_EXTERNAL_STORAGE. Without it, only the
                    // permission failure is shown.
                    if(!PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }else {
                        Intent it = IntentCreator.FileSystem.openImageFile();
                        startActivityForResult(it, 31);
                    }


			}
		});

		// Photo clear
		if (mIsCallComposerPhotoSet) {
			builder.addItem(getString(R.string.clear_photo), new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					DialogManager.dismissDialog(dialog);
					removeCallComposerPhoto();
				}
			});
		}

		DialogParams dialogParams = builder.build();
		DialogManager.createDialog(dialogParams);
	}

	private void showLocationPickerDialog() {
		DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW);
		builder.dialogId("call_composer_location_picker_dialog").title(getString(R.string.location_current_location));

		// This dialog is opened only when a location is set, so the remove item is normally its
		// only entry.
		if (mIsCallComposerLocationSet) {
			builder.addItem(getString(R.string.dialog_remove), new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					DialogManager.dismissDialog(dialog);
					removeCallComposerLocation();
					// The flag is cleared here at once and again at the end of the fade, so
					// sendCallComposer stops including the location right away.
					mIsCallComposerLocationSet = false;
				}
			});
		}

		DialogParams dialogParams = builder.build();
		DialogManager.createDialog(dialogParams);
	}

	private void removeCallComposerPhoto() {
		if (mIvPhoto != null) {
			mIvPhoto.setAlpha(1f);
			// The photo flag stays true during the 250 ms fade and is cleared when the fade ends
			// or is cancelled. The view stays VISIBLE at zero alpha, so the next setPhoto loads at
			// once; mPhotoPath and the upload state are left as they are.
			mIvPhoto
					.animate()
					.alpha(0f)
					.setDuration(250)
					.setInterpolator(new DecelerateInterpolator(2f))
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							mIvPhoto.setImageBitmap(null);
							mIsCallComposerPhotoSet = false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							mIvPhoto.setImageBitmap(null);
							mIsCallComposerPhotoSet = false;
						}
					});
		}
	}

	private void removeCallComposerLocation() {
		if (mIvLocation != null) {
			mIvLocation.setAlpha(1f);
			// Fades out like the photo removal. The view stays VISIBLE at zero alpha, so the next
			// handleLocation loads the map at once.
			mIvLocation
					.animate()
					.alpha(0f)
					.setDuration(250)
					.setInterpolator(new DecelerateInterpolator(2f))
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							mIvLocation.setImageBitmap(null);
							mIsCallComposerLocationSet = false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							mIvLocation.setImageBitmap(null);
							mIsCallComposerLocationSet = false;
						}
					});
			// The address label is faded out but keeps its text until the next reverse-geocoding
			// result replaces or hides it.
			mTvLocationInfo.setAlpha(1f);
			mTvLocationInfo
					.animate()
					.alpha(0f)
					.setDuration(300)
					.setInterpolator(new DecelerateInterpolator(2f));
		}
	}

	@Override
	public void onPhotoUploadStart(final String photoPath, String photoUrl) {
		// Only logs; the progress is shown by onPhotoUploadProgress.
		ReportManagerAPI.debug(TAG, "on photo upload started, photo path: " + photoPath + " url: " + photoUrl);
	}

	@Override
	public void onPhotoUploadComplete(final String photoPath, final FileTransferInfo ftInfo, final boolean success) {
		if (getActivity() == null) {
			return;
		}
		// Upload callbacks may arrive off the UI thread, so the work moves there. The callbacks
		// are unsubscribed first, so one upload ends with exactly one result here.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CallsManager.getInstance().getCallComposerManager().unsubscribeUploadCallbacks();
				if (success) {
					mPhotoUploadState = PhotoUploadState.STATE_SUCCESS;
					ReportManagerAPI.debug(TAG, "on photo upload complete, photo path: " + photoPath + " ftInfo ID: " + ftInfo.getId() + " success: " + success);
					// A visible skip dialog means the user tapped call and is waiting, so the call
					// continues with the call type stored at that tap.
					if (DialogManager.isDialogVisible("dialog_fragment_skip_photo_upload")) {
						// Skip photo upload dialog is visible, close dialog and continue call
						ReportManagerAPI.debug(TAG, "dialog visible, waiting for photo to upload");
						DialogManager.dismissDialog("dialog_fragment_skip_photo_upload");
						ReportManagerAPI.debug(TAG, "start send call composer, current call type: " + mCurrentCallType);
						sendCallComposer(mCurrentCallType);
					}
				} else {
					showErrorMessage();
				}
			}
		});
	}

	private void showErrorMessage() {
		ReportManagerAPI.debug(TAG, "start show error message");
		if (mIvPhoto == null) {
			ReportManagerAPI.warn(TAG, "null call composer image view");
		} else {
			// FAILED is set under the lock so a pending photo task drops its preview in
			// onPostExecute.
			synchronized (PHOTO_UPLOAD_LOCK) {
				mPhotoUploadState = PhotoUploadState.STATE_FAILED;
			}
			ReportManagerAPI.debug(TAG, "set error balloon");
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
				mProgressBar.setProgress(0);
			}
			// The failure icon is set on the error text view; its visibility is left unchanged
			// here.
			final TextView error = (TextView) getView().findViewById(R.id.call_composer_image_error);
			error.setCompoundDrawablesWithIntrinsicBounds(0, BaseActivity.getAttributeId(R.attr.callComposerUploadFailed), 0, 0);
			mIvPhoto.setImageBitmap(null);
			// Clearing the flag means sendCallComposer no longer attaches the photo, and the photo
			// item in startCall is skipped.
			mIsCallComposerPhotoSet = false;
			setupActionBar();
		}
	}

	@Override
	public void onPhotoUploadRequest(String photoPath, String photoUrl) {
		// Only logs; nothing else is done with the request.
		ReportManagerAPI.debug(TAG, "on photo upload request, photo path: " + photoPath + " url: " + photoUrl);
	}

	@Override
	public void onCapabilitiesUpdate(final Capabilities capabilities) {
		// Checked before the move to the UI thread. The methods called inside check getView()
		// again, since the view can be gone by the time the Runnable runs.
		if (getActivity() == null || getView() == null || getActivity().isFinishing()) {
			// No longer associated to an activity, return
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReportManagerAPI.debug(TAG, "on capabilities update, has voip: " + capabilities.hasVOIPCall() + " has video: " + capabilities.hasVideoOIPCall() + " has call composer: " + capabilities.hasCallComposer() + " is registered: " + capabilities.isRegistered() + " is rcs: " + capabilities.isRCSe());
				ReportManagerAPI.debug(TAG, "update capabilities");
				mIsRCS = capabilities.isRCSe();
				mHasCallComposer = capabilities.hasCallComposer();
				mHasVoiceCall = capabilities.hasVOIPCall();
				mHasVideoCall = capabilities.hasVideoOIPCall();
				ReportManagerAPI.debug(TAG, "update actionbar to match new capabilities");
				// Both the buttons and the text field are rebuilt from the new flags, then the
				// rollout bar switches to ready or unable.
				setupActionBar();
				ReportManagerAPI.debug(TAG, "update call composer edittext to match new capabilities");
				setupCallComposerEditText();
				if (mHasCallComposer) {
					ReportManagerAPI.debug(TAG, "request show ready to compose rollout");
					showReadyToComposerRollout();
				} else {
					ReportManagerAPI.debug(TAG, "request show unable to compose rollout");
					showUnableToComposerRollout();
				}
			}
		});
	}

	@Override
	public void onPhotoUploadProgress(final long transferred) {
		if (getActivity() == null || getView() == null) {
			ReportManagerAPI.warn(TAG, "null view");
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mProgressBar != null) {
					// The value is used directly as the bar's progress. For example, 42 shows the
					// bar at 42, while 100 or more hides it and resets it to 0.
					if (transferred < 100) {
						mProgressBar.setVisibility(View.VISIBLE);
						mProgressBar.setProgress((int) transferred);
					} else {
						mProgressBar.setVisibility(View.GONE);
						mProgressBar.setProgress(0);
					}
				} else {
					ReportManagerAPI.warn(TAG, "null progress bar");
				}
			}
		});
	}
}
