/*
 * Shows the content attached to a call (subject text, a background photo, a map location with its
 * address, an urgency marker and the peer's avatar) in a dimmed dialog-style fragment.
 * onActivityCreated binds the views and restores the once-only animation flags, and onResume
 * subscribes to the CallsManager new-data and delivery events before drawing. Every event hops to
 * the UI thread and calls setupCallComposerData, which rereads the stored LocalCallComposerData
 * and sends each present item to its handler. The photo waits on a file-transfer callback and the
 * map image is fetched in an AsyncTask, both writing back into shared fields.
 * setupCallComposerData needs the views bound and mCurrentCallUri set before it runs.
 */
package com.calmetra.wmc.calls.composer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.api.genericfiletransfer.GenericFileTransferAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallComposerDeliveryUpdateData;
import com.calmetra.wmc.calls.cb.ICallComposerNewData;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationReverseGeocodingLocationCallback;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationActivity;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Implements both CallsManager listener interfaces, and both callbacks lead to the same full
 * refresh, so a delivery update and new data are handled identically.
 */
public class CallComposerDisplayCallFragment extends BaseFragment implements ICallComposerDeliveryUpdateData, ICallComposerNewData {

    private CallDefinitions.CallType mCallType;
    private TextView mTvCallComposerSubject;
    private TextView mtvCallComposerLocationInfo;
    private ImageView mCallComposerPhoto;
    private ImageView mCallComposerLocation;
    private ViewGroup mCallComposerLocationWrapper;
    private ContactPhotoView mCallComposerContactPhoto;

    /**
     * Call whose content is on screen; setupCallComposerData compares each incoming URI with it
     * and resets all per-call state when they differ.
     */
    private URI mCurrentCallUri;
    /**
     * True until the entrance animation has run for the current call; it is read and cleared by
     * both the avatar loader and the subject loader, so whichever runs first consumes it.
     */
    private boolean mAnimateCallComposerSubject;
    /**
     * True until the photo placeholder has animated in for the current call; saved in the instance
     * state so a recreated fragment does not replay it.
     */
    private boolean mAnimateCallComposerPhoto;
    /**
     * True until the location image has animated in for the current call; saved and restored with
     * the other flags.
     */
    private boolean mAnimateCallComposerLocation;
    /**
     * Becomes true once a map bitmap is shown; it turns off the cross-fade for later loads and
     * stops showCallComposerLocationView from changing the scale type.
     */
    private boolean mCurrentCallComposerLocationSet;
    /**
     * Full path of the downloaded photo; while it is empty the photo view shows the
     * upload-in-progress placeholder, and once it is set a refresh reloads the file instead of
     * waiting on a transfer.
     */
    private String mCurrentCallComposerPhotoPath;
    /**
     * Stops a second map fetch from starting while one is in flight; it is cleared when the task
     * finishes or is cancelled and when the dialog is dismissed, and it is not saved in the
     * instance state.
     */
    private boolean mHasStartedLoadingCallComposerLocation;
    /**
     * Called with the fragment's root view each time a refresh finds a subject, photo or location.
     */
    private View.OnClickListener mOnCallComposerData;
    /**
     * Run from onDismiss, if set.
     */
    private Action.IAction mDismissAction;
    /**
     * The single live file-transfer subscription; a new subscription replaces it, and it is
     * cleared on download completion or in onDestroy.
     */
    private GenericFileTransferAPI.StateChangedCallback mFtStateCallback;


    /**
     * Stores the URI as a Serializable and the call type as its enum ordinal; onActivityCreated
     * maps the ordinal back with values()[ordinal], so the enum's constant order must stay the
     * same between writing and reading.
     */
    public static CallComposerDisplayCallFragment newInstance(URI callUri,
                                                              CallDefinitions.CallType callType) {
        Bundle args = new Bundle();
        args.putSerializable("calluri", callUri);
        args.putInt("calltype", callType.ordinal());
        CallComposerDisplayCallFragment callComposerIncomingCallFragment = new CallComposerDisplayCallFragment();
        callComposerIncomingCallFragment.setArguments(args);
        return callComposerIncomingCallFragment;
    }


    public CallComposerDisplayCallFragment() {
        // Tag used in every ReportManagerAPI log call in this class.
        TAG = "CallComposerDisplayCallFragment";
    }


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Gives the dialog no title and a transparent window, so only the inflated layout is
        // visible. It dims what lies behind to 50% and asks for blur; a touch outside cancels the
        // dialog, which leads to onDismiss.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.getWindow().setDimAmount(0.5f);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    @Override
    @NonNull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        return inflater.inflate(R.layout.call_composer_incoming_fragment, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Binds the views and reads the arguments. This must happen before any call to
        // setupCallComposerData, because that method dereferences the bound views and
        // mCurrentCallUri.
        super.onActivityCreated(savedInstanceState);

        // If the activity is gone or there is no view, the method returns here and leaves every
        // view field null.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // Without arguments, mCurrentCallUri keeps whatever showCallComposerView stored, and
        // mCallType stays null.
        if (getArguments() != null) {
            mCurrentCallUri = (URI) getArguments().getSerializable("calluri");
            // Decodes the ordinal written by newInstance; for example, 0 gives the first constant
            // of CallType.
            mCallType = CallDefinitions.CallType.values()[getArguments().getInt("calltype")];
        }

        ReportManagerAPI.debug(TAG, "call uri: " + mCurrentCallUri + " call type: " + mCallType);

        mTvCallComposerSubject = (TextView) getView().findViewById(R.id.tvCallComposerSubject);
        mtvCallComposerLocationInfo = (TextView) getView().findViewById(R.id.tvCallComposerLocationInfo);
        mCallComposerPhoto = (ImageView) getView().findViewById(R.id.ivCallComposerPhotoBg);
        mCallComposerLocation = (ImageView) getView().findViewById(R.id.ivCallComposerLocation);
        mCallComposerLocationWrapper = (ViewGroup) getView().findViewById(R.id.llCallComposerLocation);
        mCallComposerContactPhoto = (ContactPhotoView) getView().findViewById(R.id.ivContactPhoto);

        // A fresh creation makes every element eligible for its entrance animation and starts with
        // no photo path and no map.
        if (savedInstanceState == null) {
            mAnimateCallComposerPhoto = true;
            mAnimateCallComposerLocation = true;
            mAnimateCallComposerSubject = true;
            mCurrentCallComposerPhotoPath = null;
            mCurrentCallComposerLocationSet = false;
        } else {
            // Reads back the same keys written in onSaveInstanceState, so a rotation keeps
            // finished animations from replaying and keeps a downloaded photo path.
            mAnimateCallComposerSubject = savedInstanceState.getBoolean("ANIMATE_CALL_COMPOSER_SUBJECT");
            mAnimateCallComposerPhoto = savedInstanceState.getBoolean("ANIMATE_CALL_COMPOSER_PHOTO");
            mAnimateCallComposerLocation = savedInstanceState.getBoolean("ANIMATE_CALL_COMPOSER_LOCATION");
            mCurrentCallComposerPhotoPath = savedInstanceState.getString("CALL_COMPOSER_CURRENT_PHOTO_PATH");
            mCurrentCallComposerLocationSet = savedInstanceState.getBoolean("CALL_COMPOSER_CURRENT_LOCATION_SET");
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here must match those read in onActivityCreated; the call URI is not saved here
        // because it comes back from the fragment arguments.
        super.onSaveInstanceState(outState);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "saving state");
        outState.putBoolean("ANIMATE_CALL_COMPOSER_SUBJECT", mAnimateCallComposerSubject);
        outState.putBoolean("ANIMATE_CALL_COMPOSER_PHOTO", mAnimateCallComposerPhoto);
        outState.putBoolean("ANIMATE_CALL_COMPOSER_LOCATION", mAnimateCallComposerLocation);
        outState.putString("CALL_COMPOSER_CURRENT_PHOTO_PATH", mCurrentCallComposerPhotoPath);
        outState.putBoolean("CALL_COMPOSER_CURRENT_LOCATION_SET", mCurrentCallComposerLocationSet);
    }


    @Override
    public void onResume() {
        // Subscribes to both event streams and then draws the data already stored, so content that
        // arrived while paused is still shown.
        CallsManager.getInstance().subscribeCallComposerNewDataEvent(this);
        CallsManager.getInstance().subscribeCallComposerDeliveryEvent(this);
        setupCallComposerData(mCurrentCallUri);
        super.onResume();
    }


    @Override
    public void onPause() {
        // Unsubscribes so no events reach the fragment while paused; onResume makes up for missed
        // events by rereading the stored data.
        super.onPause();
        CallsManager.getInstance().unsubscribeCallComposerNewDataEvent(this);
        CallsManager.getInstance().unsubscribeCallComposerDeliveryEvent(this);
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the fetch guard so that a later showing can start a new map download; then runs
        // the caller's dismiss action, if set.
        mHasStartedLoadingCallComposerLocation = false;
        if (mDismissAction != null) {
            mDismissAction.execute();
        }
    }


    @Override
    public void onDestroy() {
        // Drops any pending transfer subscription so that a completed download cannot call back
        // into a destroyed fragment.
        if (mFtStateCallback != null) {
            GenericFileTransferAPI.unsubscribeStateChangedEventById(mFtStateCallback);
            mFtStateCallback = null;
        }
        super.onDestroy();
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only forwards to the superclass and logs; no result is handled here.
        super.onActivityResult(requestCode, resultCode, data);

        ReportManagerAPI.debug(TAG, "on activity result");
    }


    @Override
    public void onNewCallComposer(final URI peer, final CallComposerData data) {
        // The event may arrive on another thread, so lifecycle is checked first and the refresh is
        // posted to the UI thread. The data argument is only logged, and the refresh rereads the
        // stored state for the given peer.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.debug(TAG, "on new call composer, peer: " + peer + " data: " + data);
                setupCallComposerData(peer);
            }
        });
    }


    @Override
    public void onDeliveryUpdate(final URI peer, final CallComposerData data) {
        // Same path as onNewCallComposer: a lifecycle check, then a UI-thread refresh that
        // switches to the given peer if it differs from the current call.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.debug(TAG, "on delivery update call composer, peer: " + peer + " data: " + data);
                setupCallComposerData(peer);
            }
        });
    }


    /**
     * The listener is called with the root view on every refresh that finds content, which can
     * happen several times per call.
     */
    public void setOnCallComposerDataEvent(View.OnClickListener listener) {
        mOnCallComposerData = listener;
    }


    public void showCallComposerView(URI callUri) {
        // The URI is stored even when the fragment is not attached, so the next onResume draws the
        // right call.
        mCurrentCallUri = callUri;
        if (isAdded() && getView() != null && getActivity() != null && !getActivity().isFinishing()) {
            // Shows this fragment through its own child fragment manager, allowing state loss so
            // the call cannot fail after state has been saved. It refreshes only when a
            // transaction was obtained, and makes the root view visible in any case.
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (ft != null) {
                ft.show(this);
                ft.commitAllowingStateLoss();
                // refresh data
                setupCallComposerData(mCurrentCallUri);
            }
            getView().setVisibility(View.VISIBLE);
        }
    }


    public void hideCallComposerView(URI callUri) {
        // Counterpart of showCallComposerView: it stores the URI and hides the fragment and its
        // view, with no refresh.
        mCurrentCallUri = callUri;
        if (isAdded() && getView() != null && getActivity() != null && !getActivity().isFinishing()) {
            final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            if (ft != null) {
                ft.hide(this);
                ft.commitAllowingStateLoss();
            }
            getView().setVisibility(View.GONE);
        }
    }


    private void setupCallComposerData(URI currentCallUri) {
        // A null URI is only logged and nothing changes on screen.
        if (currentCallUri == null) {
            ReportManagerAPI.warn(TAG, "null current call uri");
            return;
        }

        // Needs mCurrentCallUri to be non-null. On a different call it re-arms all animations and
        // forgets the photo path and map state. It also empties the subject, photo and map views,
        // because the checks below redraw each item only when its view is empty.
        if (!mCurrentCallUri.equals(currentCallUri)) {
            mCurrentCallUri = currentCallUri;
            mAnimateCallComposerPhoto = true;
            mAnimateCallComposerLocation = true;
            mAnimateCallComposerSubject = true;
            mCurrentCallComposerPhotoPath = null;
            mCurrentCallComposerLocationSet = false;
            mTvCallComposerSubject.setText(null);
            mCallComposerPhoto.setImageDrawable(null);
            mCallComposerLocation.setImageDrawable(null);
        }

        // The manager holds the latest data for the call, so the event payloads are not used.
        LocalCallComposerData data = CallsManager.getInstance().getCallComposerManager().getCallComposerData(currentCallUri);

        if (data != null) {
            ReportManagerAPI.debug(TAG, "is data incoming: " + data.getData().isIncoming());
            // The urgent marker is set only for incoming calls that carry an importance equal to
            // IMPORTANT. Any other importance leaves the status text as the layout set it, and
            // nothing here resets it.
            if (data.getData().isIncoming() && data.getData().hasImportance() && getView() != null) {
                ReportManagerAPI.debug(TAG, "call importance: " + data.getData().getImportance());
                TextView callStatus = (TextView) getView().findViewById(R.id.tvCallStatus);
                if (callStatus != null && data.getData().getImportance() == CallComposerData.CallImportance.IMPORTANT) {
                    callStatus.setText(getString(R.string.urgent_call));
                    callStatus.setCompoundDrawablesWithIntrinsicBounds(BaseActivity.getAttributeId(R.attr.callComposerUrgentIcon), 0, 0, 0);
                }
            } else {
                ReportManagerAPI.debug(TAG, "importance not found");
            }

            // If none of subject, background or location is present, nothing below runs and the
            // avatar is not loaded either.
            if (data.getData().hasSubject() || data.getData().hasBackgroundFileId() || data.getData().hasLocation()) {

                if (mOnCallComposerData != null) {
                    // The listener is notified before any view is filled.
                    mOnCallComposerData.onClick(getView());
                }

                // The avatar is rebuilt on every refresh that has content.
                handleComposerContactPhoto(currentCallUri);

                if (data.getData().hasSubject()) {
                    final String subject = data.getData().getSubject();
                    ReportManagerAPI.debug(TAG, "call composer subject: " + subject);
                    // The subject is written only while the view is empty, so repeated delivery
                    // updates with the same subject do not rewrite or re-animate it; a change of
                    // call clears the text first.
                    if (!TextUtils.isEmpty(subject) && mTvCallComposerSubject != null &&
                            TextUtils.isEmpty(mTvCallComposerSubject.getText())) {
                        handleSubject(subject);
                    }
                } else {
                    mTvCallComposerSubject.setVisibility(View.GONE);
                    ReportManagerAPI.debug(TAG, "subject not found");
                    clearSubject();
                }

                if (data.getData().hasBackgroundFileId()) {
                    mCallComposerPhoto.setVisibility(View.VISIBLE);
                    // The photo is loaded only when no bitmap is shown yet; a view already showing
                    // a bitmap is left as it is.
                    if (mCallComposerPhoto.getDrawable() == null || !(mCallComposerPhoto.getDrawable() instanceof BitmapDrawable) || ((
                            BitmapDrawable) mCallComposerPhoto.getDrawable()).getBitmap() == null) {
                        handleBackgroundUrl(data);
                    }
                } else {
                    mCallComposerPhoto.setVisibility(View.GONE);
                    ReportManagerAPI.debug(TAG, "background photo url not found");
                    clearBackgroundUrl();
                }

                if (data.getData().hasLocation()) {
                    GeoURI location = data.getData().getLocation();
                    // A missing or invalid location hides only the image; the wrapper and the
                    // address text keep their current visibility.
                    if (location == null || !location.isValid()) {
                        mCallComposerLocation.setVisibility(View.GONE);
                    } else {
                        mCallComposerLocation.setVisibility(View.VISIBLE);
                        ReportManagerAPI.debug(TAG, "call composer location latitude: " + location.getLatitude() + " longitude: " + location.getLongitude());
                        // handleLocation clears the image while loading, so refreshes arriving
                        // before the map is ready call it again. These calls repeat the reverse
                        // geocoding, but mHasStartedLoadingCallComposerLocation blocks a second
                        // map fetch.
                        if (mCallComposerLocation.getDrawable() == null) {
                            handleLocation(location.getLatitude(), location.getLongitude());
                        }
                    }
                } else {
                    mCallComposerLocation.setVisibility(View.GONE);
                    ReportManagerAPI.debug(TAG, "location not found");
                    clearLocation();
                }
            }
        } else {
            ReportManagerAPI.debug(TAG, "no call composer data found");
        }
    }


    private void handleComposerContactPhoto(final URI currentCallUri) {
        ReportManagerAPI.debug(TAG, "set call composer contact photo to URI: " + currentCallUri);
        // Clears the previous avatar and posts the load to the view's queue, so it runs after
        // layout, when the view's size is known for the scale pivot.
        mCallComposerContactPhoto.setImageBitmap(null);
        mCallComposerContactPhoto.setVisibility(View.VISIBLE);
        mCallComposerContactPhoto.post(new Runnable() {
            @Override
            public void run() {
                loadCallComposerContactPhoto(currentCallUri);
            }
        });
    }


    private void loadCallComposerContactPhoto(final URI currentCallUri) {
        ReportManagerAPI.debug(TAG, "load call composer contact photo to URI: " + currentCallUri);

        // The posted runnable can run after the fragment has left, so the lifecycle is checked
        // again.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        if (mCallComposerContactPhoto == null) {
            ReportManagerAPI.error(TAG, "null subject view, returning");
            return;
        }

        ReportManagerAPI.debug(TAG, "load contact photo");
        // Asks for a round avatar with letter placeholders and a themed border for the single peer
        // of this call.
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.ROUND)
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.LETTERS)
                .setCircleStrokeWidth(getResources().getDimensionPixelSize(R.dimen.call_composer_contact_profile_picture_border_width))
                .setCircleStrokeColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.callComposerContactPhotoBorderColor)))
                .addPeer(currentCallUri);


        // AvatarGridBuilder fills the contact photo view itself; this method only sets it visible
        // and animates it.
        AvatarGridBuilder.start(params, mCallComposerContactPhoto);
        mCallComposerContactPhoto.setVisibility(View.VISIBLE);

        // Shares the subject's animation flag, so only one of the avatar and the subject animates
        // per call, whichever runs first.
        if (mAnimateCallComposerSubject) {

            mAnimateCallComposerSubject = false;
            mCallComposerContactPhoto.clearAnimation();

            // Fades in over 250 ms with a decelerating curve, and fillAfter keeps the end state.
            final AnimationSet animSet = new AnimationSet(true);
            animSet.setDuration(250);
            animSet.setFillAfter(true);
            animSet.setInterpolator(new DecelerateInterpolator());

            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            animSet.addAnimation(alphaAnimation);

            // Scales from 0.8 to full size around the view's center, but only once the view has
            // been measured. For example, a 201×100 view gets its pivot at (100, 50) because of
            // integer division.
            if (mCallComposerContactPhoto.getWidth() > 0 && mCallComposerContactPhoto.getHeight() > 0) {
                final ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, mCallComposerContactPhoto.getWidth() / 2, mCallComposerContactPhoto.getHeight() / 2);
                animSet.addAnimation(scaleAnimation);
            }

            mCallComposerContactPhoto.startAnimation(animSet);
        }
    }


    private void handleSubject(final String subject) {
        ReportManagerAPI.debug(TAG, "set call composer subject: " + subject);
        // Makes the view visible at once and posts the text update so that it runs after layout.
        mTvCallComposerSubject.setVisibility(View.VISIBLE);
        mTvCallComposerSubject.post(new Runnable() {
            @Override
            public void run() {
                loadCallComposerSubject(subject);
            }
        });
    }


    private void loadCallComposerSubject(String subject) {
        if (mTvCallComposerSubject == null) {
            ReportManagerAPI.error(TAG, "null subject view, returning");
            return;
        }

        // Sets the text before deciding on the animation, so the text shows even when the flag was
        // already used by the avatar.
        mTvCallComposerSubject.setText(subject);
        mTvCallComposerSubject.setVisibility(View.VISIBLE);

        if (mAnimateCallComposerSubject) {

            mAnimateCallComposerSubject = false;
            mTvCallComposerSubject.clearAnimation();

            final AnimationSet animSet = new AnimationSet(true);
            animSet.setDuration(250);
            animSet.setFillAfter(true);
            animSet.setInterpolator(new DecelerateInterpolator());

            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            animSet.addAnimation(alphaAnimation);

            // The scale part is skipped for an unmeasured view, which then only fades in.
            if (mTvCallComposerSubject.getWidth() > 0 && mTvCallComposerSubject.getHeight() > 0) {
                final ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, mTvCallComposerSubject.getWidth() / 2, mTvCallComposerSubject.getHeight() / 2);
                animSet.addAnimation(scaleAnimation);
            }

            mTvCallComposerSubject.startAnimation(animSet);
        }
    }


    private void clearSubject() {
        // Only hides the view; the old text stays and still blocks a new subject until a change of
        // call clears it.
        if (mTvCallComposerSubject != null) {
            mTvCallComposerSubject.setVisibility(View.GONE);
        }
    }


    private void handleBackgroundUrl(final LocalCallComposerData localData) {
        ReportManagerAPI.debug(TAG, "handleBackgroundUrl. ftInfo: " + ObjectPrinter.toString(
                localData.getFtInfo()) + " current photo path: " + mCurrentCallComposerPhotoPath);
        // Shows the placeholder or the current photo view first, whatever the transfer state is.
        showCallComposerPhoto();
        // No photo path yet: the transfer is used. A null transfer or an id of -1 leaves only the
        // in-progress placeholder on screen.
        if (TextUtils.isEmpty(mCurrentCallComposerPhotoPath)) {
            final FileTransferInfo ftInfo = localData.getFtInfo();
            if (ftInfo != null && ftInfo.getId() != -1) {
                ReportManagerAPI.debug(TAG, "handleBackgroundUrl. FileTransferInfo: ftInfo=" + ObjectPrinter.toString(
                        ftInfo));
                // An already finished transfer is handled at once. runOnUiThread runs the action
                // immediately when called from the UI thread.
                if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadCompleted(ftInfo);
                        }
                    });
                } else {
                    // Only one subscription is kept live; any earlier one is dropped before the
                    // new one is registered.
                    if (mFtStateCallback != null) {
                        GenericFileTransferAPI.unsubscribeStateChangedEventById(mFtStateCallback);
                    }
                    mFtStateCallback = new GenericFileTransferAPI.StateChangedCallback() {
                        @Override
                        public void onFileTransferStateChanged(final FileTransferInfo info) {
                            ReportManagerAPI.debug(TAG, "state changed, id: " + info.getId() + " state: " + info.getState() + " metaData: " + info
                                    .getMetaData());
                            // Stores every new state in the local data, so a later refresh reads
                            // the latest transfer info.
                            localData.setFtInfo(info);
                            if (info.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                                // Keeps a reference to this callback so that the UI-thread
                                // runnable can unsubscribe it.
                                final GenericFileTransferAPI.StateChangedCallback callback = this;
                                final Activity activity = getActivity();
                                // With no activity the method returns without unsubscribing; the
                                // subscription then stays until it is replaced or onDestroy runs.
                                if (activity == null) {
                                    return;
                                }
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        GenericFileTransferAPI.unsubscribeStateChangedEventById(callback);
                                        // Clears the field only if it still refers to this
                                        // callback, because a newer subscription may already have
                                        // replaced it.
                                        if (mFtStateCallback == callback) {
                                            mFtStateCallback = null;
                                        }
                                        onDownloadCompleted(info);
                                    }
                                });
                            }
                        }
                    };
                    // Registers for state changes of this one transfer id.
                    GenericFileTransferAPI.subscribeStateChangedEventById(mFtStateCallback, ftInfo.getId());
                }
            }
        } else {
            ReportManagerAPI.debug(TAG, "call composer photo already set, updating");
            // The path is already known: the photo is reloaded with rotation correction but
            // without the cross-fade, and the click listener is set again.
            loadCallComposerPhoto(mCurrentCallComposerPhotoPath, true, false);
            if (mCallComposerPhoto != null && !TextUtils.isEmpty(mCurrentCallComposerPhotoPath)) {
                ReportManagerAPI.debug(TAG, "set photo click listener");
                mCallComposerPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Opens the downloaded file as an image with whatever the helper picks.
                        Utils.openFile(getActivity(), null, new FileStorePath(mCurrentCallComposerPhotoPath), "image/*");
                    }
                });
            }
        }
    }


    private void clearBackgroundUrl() {
        // Hides the view but keeps its drawable.
        if (mCallComposerPhoto != null) {
            mCallComposerPhoto.setVisibility(View.GONE);
        }
    }


    /**
     * Method called when the download of the call composer photo as completed
     */
    private void onDownloadCompleted(final FileTransferInfo info) {
        // Runs on the UI thread after the transfer reaches the transferred state. It sets the
        // click listener to open the file, records the full path, and loads the photo with
        // rotation correction and a cross-fade.
        final FileStorePath ftPath = info.getFilePath();
        ReportManagerAPI.debug(TAG, "downloaded photo full path: " + FileStore.fullpath(ftPath));
        if (mCallComposerPhoto != null) {
            ReportManagerAPI.debug(TAG, "set photo click listener");
            mCallComposerPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Utils.openFile(getActivity(), null, ftPath, "image/*");
                }
            });
        }
        // With the path recorded, showCallComposerPhotoView no longer shows the placeholder, and
        // later refreshes take the reload branch of handleBackgroundUrl.
        mCurrentCallComposerPhotoPath = FileStore.fullpath(ftPath);
        ReportManagerAPI.debug(TAG, "request set photo: " + ObjectPrinter.toString(ftPath));
        loadCallComposerPhoto(FileStore.fullpath(ftPath), true, true);
    }


    private void showCallComposerPhoto() {
        ReportManagerAPI.debug(TAG, "request show call composer photo");
        // Posts the placeholder step so that it runs after layout, when the size needed for the
        // scale animation is known.
        mCallComposerPhoto.setVisibility(View.VISIBLE);
        mCallComposerPhoto.post(new Runnable() {
            @Override
            public void run() {
                showCallComposerPhotoView();
            }
        });
    }


    private void loadCallComposerPhoto(final String filePath, final boolean handleRotation, final boolean animate) {
        ReportManagerAPI.debug(TAG, "request call composer photo upload: " + filePath);
        // Clears the current image before decoding, then posts so the decode starts after the view
        // has been laid out.
        mCallComposerPhoto.setImageResource(0);
        mCallComposerPhoto.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, Bitmap>() {

                    private int mPhotoWidth = 0;
                    private int mPhotoHeight = 0;


                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The size is read on the UI thread before the background work; the
                        // decoder uses it as the target size.
                        this.mPhotoWidth = mCallComposerPhoto.getWidth();
                        this.mPhotoHeight = mCallComposerPhoto.getHeight();
                    }


                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap photo = null;
                        if (mCallComposerPhoto == null) {
                            ReportManagerAPI.error(TAG, "null view, impossible to set call composer photo");
                        } else if (this.mPhotoHeight != 0 && this.mPhotoWidth != 0) {
                            ReportManagerAPI.debug(TAG, "request decode sample photo, width: " + this.mPhotoWidth + " height: " + this.mPhotoHeight);
                            photo = ImageResizer.decodeSampledBitmapFromFile(filePath, this.mPhotoWidth, this.mPhotoHeight);
                            // check if we need to re-orient the picture
                            if (photo != null && handleRotation) {
                                // Corrects the orientation from the file, passing -1 through as
                                // the helper's last argument.
                                photo = BitmapUtils.handleRotation(filePath, photo, -1);
                            }
                        } else {
                            ReportManagerAPI.error(TAG, "view size is zero, impossible to set call composer photo");
                        }
                        return photo;
                    }


                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);

                        // The task can finish after the fragment has left, so its result is
                        // dropped in that case.
                        if (getActivity() == null || getView() == null || !isAdded()) {
                            return;
                        }

                        if (result != null && mCallComposerPhoto != null) {
                            // When animating, the photo cross-fades from transparent over 200 ms
                            // and is center-cropped; otherwise the bitmap is set directly with the
                            // scale type unchanged.
                            if (animate) {
                                final BitmapDrawable drawable = new BitmapDrawable(getResources(), result);
                                final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                        new ColorDrawable(CompatibilityUtils.getColor(android.R.color.transparent)),
                                        drawable
                                });
                                mCallComposerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                mCallComposerPhoto.setImageDrawable(td);
                                td.startTransition(200);
                            } else {
                                result.setHasAlpha(true);
                                mCallComposerPhoto.setImageBitmap(result);
                            }
                        } else {
                            ReportManagerAPI.error(TAG, "error loading call composer photo");
                            if (mCallComposerPhoto != null) {
                                // On failure the upload-failed icon is centered inside the view on
                                // the themed border color, and the view stays visible.
                                mCallComposerPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                mCallComposerPhoto.setImageResource(BaseActivity.getAttributeId(R.attr.callComposerUploadFailed));
                                mCallComposerPhoto.setBackgroundResource(BaseActivity.getAttributeId(R.attr.callComposerContactPhotoBorderColor));
                            }
                        }
                    }
                }.execute();
            }
        });
    }


    private void showCallComposerPhotoView() {
        if (mCallComposerPhoto == null) {
            ReportManagerAPI.error(TAG, "null call composer photo view");
            return;
        }
        ReportManagerAPI.debug(TAG, "request show call composer photo view");
        mCallComposerPhoto.setVisibility(View.VISIBLE);
        // While no path is known, the view shows the themed upload-in-progress icon, centered on
        // the border color.
        if (TextUtils.isEmpty(mCurrentCallComposerPhotoPath)) {
            mCallComposerPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mCallComposerPhoto.setImageResource(BaseActivity.getAttributeId(R.attr.callComposerUploadInProgress));
            mCallComposerPhoto.setBackgroundResource(BaseActivity.getAttributeId(R.attr.callComposerContactPhotoBorderColor));
        }

        // Animates at most once per call, and only while the placeholder is showing, so a loaded
        // photo does not pop in again.
        if (mAnimateCallComposerPhoto && TextUtils.isEmpty(mCurrentCallComposerPhotoPath)) {

            mAnimateCallComposerPhoto = false;
            mCallComposerPhoto.clearAnimation();

            final AnimationSet animSet = new AnimationSet(true);
            animSet.setDuration(250);
            animSet.setFillAfter(true);
            animSet.setInterpolator(new DecelerateInterpolator());

            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            animSet.addAnimation(alphaAnimation);

            // The scale animation is added only for a measured view, with the same 0.8-to-1
            // scaling about the center as the other items.
            if (mCallComposerPhoto.getWidth() > 0 && mCallComposerPhoto.getHeight() > 0) {
                final ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, mCallComposerPhoto.getWidth() / 2, mCallComposerPhoto.getHeight() / 2);
                animSet.addAnimation(scaleAnimation);
            }

            mCallComposerPhoto.startAnimation(animSet);
        }
    }


    private void handleLocation(final double latitude, final double longitude) {
        ReportManagerAPI.debug(TAG, "set call composer location latitude: " + latitude + " longitude: " + longitude);
        // Shows the wrapper and an empty image, then posts so that the map size read later is the
        // laid-out size.
        mCallComposerLocationWrapper.setVisibility(View.VISIBLE);
        mCallComposerLocation.setVisibility(View.VISIBLE);
        mCallComposerLocation.setImageResource(0);
        mCallComposerLocation.post(new Runnable() {
            @Override
            public void run() {
                // The map cross-fades in only if no map has been shown yet for this call; the
                // placeholder styling and animation follow.
                loadCallComposerLocation(latitude, longitude, !mCurrentCallComposerLocationSet);
                showCallComposerLocationView();
            }
        });
    }


    private void clearLocation() {
        // Hides the image and the wrapper; the address text keeps its last visibility.
        mCallComposerLocation.setVisibility(View.GONE);
        mCallComposerLocationWrapper.setVisibility(View.GONE);
    }


    private void loadCallComposerLocation(final double latitude, final double longitude, final boolean animate) {
        // A posted runnable can fire after the activity has finished, so that case is ignored.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        ReportManagerAPI.debug(TAG, "start reverse geocoding location, latitude: " + latitude + " longitude: " + longitude);

        // The Android Location gets an empty provider name; only its coordinates are used for
        // reverse geocoding.
        final Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);

        LocationController locationController = new LocationController();
        // The address comes back asynchronously. When it is non-empty it is shown, and the click
        // listener is replaced with one that passes the address.
        locationController.reverseGeocodingLocation(getActivity(), location, new LocationReverseGeocodingLocationCallback() {
            @Override
            public void onReverseGeocodingLocation(final String address) {
                ReportManagerAPI.debug(TAG, "on reverse geocoding location complete, address: " + address);
                if (mtvCallComposerLocationInfo != null && !TextUtils.isEmpty(address)) {
                    ReportManagerAPI.debug(TAG, "set location address");
                    mtvCallComposerLocationInfo.setVisibility(View.VISIBLE);
                    mtvCallComposerLocationInfo.setText(address);
                    // open the location with its address once it is known
                    if (mCallComposerLocation != null) {
                        mCallComposerLocation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                openLocation(latitude, longitude, address);
                            }
                        });
                    }
                }
            }
        });

        if (mCallComposerLocation != null) {
            // Set at once so that a tap before geocoding finishes still opens the map, with an
            // empty address.
            mCallComposerLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openLocation(latitude, longitude, "");
                }
            });
        }

        // Starts at most one map fetch at a time; the flag is cleared in onPostExecute, in
        // onCancelled and in onDismiss.
        if (!mHasStartedLoadingCallComposerLocation) {

            mHasStartedLoadingCallComposerLocation = true;

            mCallComposerLocation.post(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Bitmap>() {

                        private int mPhotoWidth = 0;
                        private int mPhotoHeight = 0;


                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Asks for half the view's size; for example, a 400×300 view requests
                            // a 200×150 map image.
                            this.mPhotoWidth = mCallComposerLocation.getWidth() / 2;
                            this.mPhotoHeight = mCallComposerLocation.getHeight() / 2;
                        }


                        @Override
                        protected Bitmap doInBackground(Void... params) {
                            Bitmap bitmap;
                            if (mCallComposerLocation == null) {
                                ReportManagerAPI.error(TAG, "null view, impossible to set call composer location");
                                bitmap = null;
                            } else {
                                ReportManagerAPI.debug(TAG, "request decode sample location, width: " + this.mPhotoWidth + " height: " + this.mPhotoHeight);
                                com.dortatra.wcl.Location location = new com.dortatra.wcl.Location();
                                location.setLatitude(latitude);
                                location.setLongitude(longitude);

                                // Fetches the static map image for the coordinates off the UI
                                // thread, passing -1 through as the last argument.
                                bitmap = LocationUtils.getGoogleMapImage(location, this.mPhotoWidth, this.mPhotoHeight, -1);
                            }
                            return bitmap;
                        }


                        @Override
                        protected void onCancelled() {
                            // Clears the guard so that a cancelled fetch does not block future
                            // ones.
                            mHasStartedLoadingCallComposerLocation = false;
                            super.onCancelled();
                        }


                        @Override
                        protected void onPostExecute(Bitmap result) {
                            super.onPostExecute(result);

                            // A result that arrives after the fragment has left is dropped, but
                            // the guard also stays set, because the reset below is skipped.
                            if (getActivity() == null || getView() == null || !isAdded()) {
                                return;
                            }

                            if (result != null && mCallComposerLocation != null) {
                                // Marks the map as shown; later loads for this call no longer
                                // cross-fade or re-animate.
                                mCurrentCallComposerLocationSet = true;
                                if (animate) {
                                    final BitmapDrawable drawable = new BitmapDrawable(getResources(), result);
                                    final TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                                            new ColorDrawable(CompatibilityUtils.getColor(android.R.color.transparent)),
                                            drawable
                                    });
                                    mCallComposerLocation.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    mCallComposerLocation.setImageDrawable(td);
                                    td.startTransition(200);
                                } else {
                                    result.setHasAlpha(true);
                                    mCallComposerLocation.setImageBitmap(result);
                                }
                                ReportManagerAPI.debug(TAG, "finish loading call composer location");
                            } else {
                                ReportManagerAPI.error(TAG, "error loading call composer location");
                                // On failure the address line is hidden and the view keeps its
                                // centered scale with no image.
                                if (mCallComposerLocation != null) {
                                    mCallComposerLocation.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    // hide address info
                                    mtvCallComposerLocationInfo.setVisibility(View.GONE);
                                }
                            }
                            // Cleared after both success and failure, so the next refresh can
                            // fetch again if the image is still empty.
                            mHasStartedLoadingCallComposerLocation = false;
                        }
                    }.execute();
                }
            });
        }
    }


    private void showCallComposerLocationView() {
        // Both the image and its wrapper are needed, because both are made visible.
        if (mCallComposerLocation == null || mCallComposerLocationWrapper == null) {
            ReportManagerAPI.error(TAG, "null call composer location view");
            return;
        }
        mCallComposerLocation.setVisibility(View.VISIBLE);
        mCallComposerLocationWrapper.setVisibility(View.VISIBLE);
        // Until a map is shown, the image keeps the centered scale used for the empty state.
        if (!mCurrentCallComposerLocationSet) {
            mCallComposerLocation.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }

        // Animates once per call, and only before the map has been set.
        if (mAnimateCallComposerLocation && !mCurrentCallComposerLocationSet) {

            mAnimateCallComposerLocation = false;
            mCallComposerLocation.clearAnimation();

            final AnimationSet animSet = new AnimationSet(true);
            animSet.setDuration(250);
            animSet.setFillAfter(true);
            animSet.setInterpolator(new DecelerateInterpolator());

            final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            animSet.addAnimation(alphaAnimation);

            // The scale animation is added only for a measured view, with a pivot at the view's
            // center.
            if (mCallComposerLocation.getWidth() > 0 && mCallComposerLocation.getHeight() > 0) {
                final ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, mCallComposerLocation.getWidth() / 2, mCallComposerLocation.getHeight() / 2);
                animSet.addAnimation(scaleAnimation);
            }

            mCallComposerLocation.startAnimation(animSet);
        }
    }


    /**
     * Open a location
     *
     * @param latitude            location latitude
     * @param longitude           location longitude
     * @param locationFullAddress location full address
     */
    private void openLocation(final double latitude, final double longitude, final String locationFullAddress) {
        // Opens LocationActivity in show-on-map mode with the coordinates, the full address and a
        // short name. The address is an empty string when the view was tapped before reverse
        // geocoding finished.
        final Intent intent = new Intent(getActivity(), LocationActivity.class);
        intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_MODE", LocationValues.LocationMode.MODE_SHOW_LOCATION_ON_MAP);
        intent.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_NAME", getCurrentLocationNameSimplified(locationFullAddress));
        intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_LOCATION_ADDRESS", locationFullAddress);
        intent.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE", latitude);
        intent.putExtra("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE", longitude);
        startActivity(intent);
    }


    public String getCurrentLocationNameSimplified(final String locationFullAddress) {
        String address;

        // An empty or null address gives the default location title.
        if (TextUtils.isEmpty(locationFullAddress)) {
            address = getString(R.string.location_default_title);
        } else {
            // Get Location Name (string before first comma)
            int index = locationFullAddress.indexOf(",");
            if (index > 0) {
                address = locationFullAddress.substring(0, index);
            } else {
                address = locationFullAddress;
            }

        }

        return address;
    }


    /**
     * The action runs from onDismiss; a later call replaces the earlier action.
     */
    public void setDismissAction(Action.IAction action) {
        mDismissAction = action;
    }
}
