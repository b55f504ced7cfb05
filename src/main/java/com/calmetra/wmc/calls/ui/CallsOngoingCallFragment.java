/*
 * Hosts the screen for a call in progress. It builds child fragments for participants, call
 * composer, multiple calls, call actions, call controls and content share, then switches the
 * layout between voice, video and conference modes as call, conference, audio, quality and
 * content-share callbacks arrive. onActivityCreated creates CallsController and
 * CallsQualityController; onResume and onPause then resume and pause them along with the
 * content-share and CS-call subscriptions. Video mode adds a GLSurfaceView for rendering and a 1x1
 * SurfaceView for capture, and destroyVideoRenderer removes both unless the peer still has a video
 * share. While in video or showing an active share, the call container and controls fade out after
 * four seconds without a touch.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.cb.ICallWaitingEvent;
import com.calmetra.wmc.calls.cb.ICallsQualityController;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.cb.IConferenceUpdate;
import com.calmetra.wmc.calls.cb.IConferenceWaitingEvent;
import com.calmetra.wmc.calls.composer.CallComposerDisplayCallFragment;
import com.calmetra.wmc.calls.conference.ConferenceParticipantsPager;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.controllers.CallsQualityController;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.calls.utils.CallValues.CurrentFadeStatus;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contentshare.ContentShareFilter;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.entities.VideoShare;
import com.calmetra.wmc.contentshare.ui.CallsContentShareFragment;
import com.calmetra.wmc.contentshare.utils.ContentShareUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Implements each callback interface it registers for, so one object can hand itself to
 * CallsController, the conference and CS setters, CallsCSManager, ContentShareManager and the
 * preview drag controller. Several callbacks that rebuild views first check that the activity is
 * alive and the view exists, then post the work with runOnUiThread.
 */
public class CallsOngoingCallFragment extends BaseFragment implements ICallStateOngoing, ICallUpdate,
        IConferenceOngoing, IConferenceUpdate, ICallsQualityController, ICallStateAudioChanged,
        VideoRendererPreviewDragController.ICallback, CallsCSManager.ICallCSStateChanged, ICallWaitingEvent,
        ContentShareManager.IContentShareStateListener, IConferenceWaitingEvent {
    /**
     * Created in onActivityCreated only inside its activity-and-view guard; onResume, onPause and
     * most helpers then dereference it without a null check, so they depend on that branch having
     * run.
     */
    private CallsController mCallsController;
    private CallsQualityController mCallsQualityController;

    /**
     * Render surface for video mode, null in voice mode. setUIVideoCall creates it when null and
     * destroyVideoRenderer releases its surface and drops the reference, so its null state tells
     * whether video rendering is currently set up.
     */
    private GLSurfaceView mVideoHolder;
    /**
     * One-pixel surface whose holder is handed to VideoCaptureAPI as the capture target;
     * setUIVideoCall creates a new one each time it runs, and destroyVideoRenderer removes and
     * releases it.
     */
    private SurfaceView mDummySurface;

    /**
     * Drag controller used for video renderer
     */
    private VideoRendererPreviewDragController mPreviewDragController;

    /**
     * Main-looper handler used only for the delayed auto-hide runnable. Each place that posts or
     * cancels clears all its messages first, so at most one hide is pending at any time.
     */
    private Handler mAutoHideHandler = new Handler(Looper.getMainLooper());
    /**
     * True once a fade-out has finished and the call container and controls are GONE; set back to
     * false when a fade-in ends, and directly by setUIVoiceCall and onUpgradeToVideoCall.
     */
    private boolean mHiddenTabs;

    /**
     * Lets fadeInTabs and fadeOutTabs clear a running animation instead of stacking another one; a
     * new animation is started only from STOPPED.
     */
    private CurrentFadeStatus mCurrentFadeStatus;
    /**
     * Preview margins {top, bottom, left, right}, computed in onResume from the size saved at
     * pause. setUIVideoCall applies them once and then clears them.
     */
    private int[] mPreviewLastPosition;
    /**
     * Video holder {height, width} captured in onPause and written to the bundle, so the preview
     * can be rescaled if the holder comes back at a different size.
     */
    private int[] mVideoHolderLastSize;
    /**
     * One reusable layout listener. setRect swaps the preview box it rescales from, onPause
     * detaches it, and destroyVideoRenderer destroys it and nulls the field.
     */
    private VideoHolderLayoutChangeListener mVideoHolderLayoutChange;

    /**
     * Supplied by the host. The call-end paths invoke it with this fragment's view, and it is also
     * passed to the network-lost dialog; when it is unset, those paths skip the dismiss step.
     */
    private View.OnClickListener mDismissAction;
    /**
     * When true, the next setUIVideoCall reapplies the preview position and the switch-camera
     * placement. It is set at creation and on renderer teardown, and cleared once applied.
     */
    private boolean mSetPreviewPosition = false;
    private ImageView mSwitchCameraButton;

    /**
     * TAG is the log tag used in every ReportManagerAPI call in this class; onResume assigns the
     * same value again.
     */
    public CallsOngoingCallFragment() {
        TAG = "CallsOngoingCallFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_ongoing_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All setup below depends on a live activity and an inflated view. When the guard fails
        // nothing runs, including creation of the two controllers.
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

            // On tablets the volume keys are pointed at the voice-call stream; onCallTerminated
            // restores the default stream when the screen is dismissed.
            if (DeviceUtils.isTablet()) {
                getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }

            // Use software layers for the call containers
            getView().findViewById(R.id.cof_fl_call_container).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            getView().findViewById(R.id.cof_fl_call_control).setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // Initialize controller
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityCreated");
            // The fragment passes itself for several callback slots and leaves the null slots
            // unset. Conference and CS-call callbacks are registered separately on the next lines.
            mCallsController =
                    new CallsController(this, null, this, null, this, this);

            mCallsController.setConferenceCallbacks(this, this, this);
            mCallsController.setCSCallCallbacks(this);

            // Reports signal quality back through onStrengthChange, which drives the main-video
            // blur and the missing-connectivity text.
            mCallsQualityController = new CallsQualityController(this);

            CallUtils.SoundUtils.requestAudioFocus();

            // Configure UI
            mCurrentFadeStatus = CurrentFadeStatus.STOPPED;

            mSwitchCameraButton = (ImageView) getView().findViewById(R.id.cof_iv_switch_camera);
            // Forces the first video setup to place the preview and the switch-camera button.
            mSetPreviewPosition = true;

            // Peer URI of the current call; it keys the call composer fragment built below.
            final URI uri = mCallsController.getUri();
            // load participants list
            Fragment participantsFragment = getChildFragmentManager().findFragmentById(R.id.cof_fl_conference_holder);
            // An existing pager, for example one the fragment manager restored after recreation,
            // is swapped for a fresh instance; otherwise a new one is added. The multiple-calls,
            // call-actions and call-control holders below follow the same replace-or-add pattern.
            if (participantsFragment != null && participantsFragment instanceof ConferenceParticipantsPager) {
                getChildFragmentManager().beginTransaction().replace(R.id.cof_fl_conference_holder, new ConferenceParticipantsPager()).commit();
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.cof_fl_conference_holder, new ConferenceParticipantsPager()).commit();
            }

            // Call composer handling
            CallComposerDisplayCallFragment fIC = CallComposerDisplayCallFragment.newInstance(uri, mCallsController.getCallType());
            // The composer calls this listener when it has data to show; the listener fades out
            // and hides the contact picture.
            fIC.setOnCallComposerDataEvent(getHideAvatarAction());

            // The composer is attached only when this capability is available. Later lookups of
            // cof_fl_call_composer_info may therefore find nothing, so each one checks the
            // fragment type before use.
            if (SelfCapabilities.isCallComposerAvailable()) {
                // On a fresh start the composer is added. After recreation the holder may already
                // hold a restored instance, so replace swaps in the new one; in both cases a video
                // call adds it hidden.
                if (savedInstanceState == null) {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    if (ft != null) {
                        ft.add(R.id.cof_fl_call_composer_info, fIC);
                        if (mCallsController.isCallTypeVideo()) {
                            ft.hide(fIC);
                        }
                        ft.commit();
                    }
                } else {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    if (ft != null) {
                        ft.replace(R.id.cof_fl_call_composer_info, fIC);
                        if (mCallsController.isCallTypeVideo()) {
                            ft.hide(fIC);
                        }
                        ft.commit();
                    }
                }
            }

            // Handle multiple calls placeholder
            Fragment multipleCallFragment = getChildFragmentManager().findFragmentById(R.id.cof_fl_multiple_ongoing_call_container);
            if (multipleCallFragment != null && multipleCallFragment instanceof CallsOngoingCallMultiFragment) {
                getChildFragmentManager().beginTransaction().replace(R.id.cof_fl_multiple_ongoing_call_container, new CallsOngoingCallMultiFragment()).commit();
            } else {
                getChildFragmentManager().beginTransaction().add(R.id.cof_fl_multiple_ongoing_call_container, new CallsOngoingCallMultiFragment()).commit();
            }

            // Handle call actions placeholder
            Fragment ongoingCallActionsFragment =
                    getChildFragmentManager().findFragmentById(R.id.cof_fl_ongoing_call_actions_container);

            if (ongoingCallActionsFragment != null
                    && ongoingCallActionsFragment instanceof CallsOngoingCallActionsFragment) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.cof_fl_ongoing_call_actions_container,
                                new CallsOngoingCallActionsFragment(),
                                CallsOngoingCallActionsFragment.class.getName())
                        .commit();
            } else {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.cof_fl_ongoing_call_actions_container,
                                new CallsOngoingCallActionsFragment(),
                                CallsOngoingCallActionsFragment.class.getName())
                        .commit();
            }

            // The dialer toggle and the switch-camera view are given to this instance before it is
            // committed, because this is the instance that ends up in cof_fl_call_control and that
            // setDialerButtonSelected later looks up.
            CallsOngoingCallControlFragment callControlFragment = new CallsOngoingCallControlFragment();
            callControlFragment.setDialerClickListener(getDialerAction());
            callControlFragment.setSwitchCameraButton(mSwitchCameraButton);
            // Handle call control placeholder
            Fragment ongoingCallControlFragment =
                    getChildFragmentManager().findFragmentById(R.id.cof_fl_call_control);

            if (ongoingCallControlFragment != null
                    && ongoingCallControlFragment instanceof CallsOngoingCallControlFragment) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.cof_fl_call_control,
                                callControlFragment,
                                CallsOngoingCallControlFragment.class.getName())
                        .commit();
            } else {
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.cof_fl_call_control,
                                callControlFragment,
                                CallsOngoingCallControlFragment.class.getName())
                        .commit();
            }

            // Handle content share placeholder
            Fragment contentShareFragmentPlaceHolder = getChildFragmentManager().findFragmentById(
                    R.id.cof_fl_content_share_container);
            // Unlike the holders above, an existing content share fragment is kept rather than
            // replaced. Its state survives recreation, and onActivityResult can still find it by
            // its class-name tag.
            if (contentShareFragmentPlaceHolder == null
                    || !(contentShareFragmentPlaceHolder instanceof CallsContentShareFragment)) {
                CallsContentShareFragment contentShareFragment =
                        CallsContentShareFragment.newInstance();
                getChildFragmentManager().beginTransaction().add(
                        R.id.cof_fl_content_share_container,
                        contentShareFragment,
                        CallsContentShareFragment.class.getName()).commit();
            }

            // drag controller
            mPreviewDragController = new VideoRendererPreviewDragController(this, savedInstanceState);

            // retrieve video holder size
            if (savedInstanceState != null) {
                // Holder size from before recreation; onResume uses it to rescale the preview
                // against the holder that exists at that point.
                mVideoHolderLastSize = savedInstanceState.getIntArray("bundle_video_size");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the content share child, which is looked up by the class-name
        // tag it was added with; when it is absent only a debug line is logged.
        CallsContentShareFragment contentShareFragment =
                (CallsContentShareFragment)getChildFragmentManager()
                    .findFragmentByTag(CallsContentShareFragment.class.getName());
        if (contentShareFragment == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Content share view not available");
        } else {
            contentShareFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TAG = "CallsOngoingCallFragment";

        mPreviewDragController.resume();

        // When a modify-call-type is in progress and flagged incoming as the screen returns, the
        // upgrade dialog is shown again.
        if (mCallsController.isModifyCallTypeInProgress() && mCallsController.isModifyCallTypeIncoming()) {
            CallsManager.getInstance().showModifyCallTypeUpgradeDialog();
        }

        mCallsController.resume();

        // dismiss call notifications
        mCallsController.dismissCallNotifications();

        mCallsQualityController.resume();

        // calculate preview position according to video holder size
        if (mVideoHolder != null && mVideoHolderLastSize != null) {
            Rect previewRect = VideoRendererAPI.getPreviewViewBox();
            // A preview box with zero or negative bottom or right means no preview is laid out, so
            // there is nothing to rescale and the saved margins stay unset.
            if (previewRect.bottom > 0 && previewRect.right > 0) {
                // The current holder is passed as the new size and the size saved at pause as the
                // old one, in the {height, width} order used by mVideoHolderLastSize.
                mPreviewLastPosition = getVideoPreviewProportionalMargins(mVideoHolder.getHeight(),
                        mVideoHolder.getWidth(), mVideoHolderLastSize[0], mVideoHolderLastSize[1], previewRect);
            }
        }

        // The renderer is torn down on each resume unless a peer video share exists.
        // checkConnectionStateRedirect below then rebuilds it through setUIComponents when the
        // call is still video, so setUIVideoCall recreates the holder except when a video share
        // kept it alive.
        destroyVideoRenderer();

        // Redirect if necessary
        checkConnectionStateRedirect();

        // Subscriptions are keyed to the current call's peer and undone in onPause.
        // onCallTerminated and onMultiCallEventSuccess resubscribe when the controller's URI may
        // have changed.
        ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);

        CallsCSManager.getInstance().subscribeCallCSStateChangedEvent(this);

        updateDialerDTMFContentPadding();
        // A dialer already open after resume keeps the content share, contact picture and composer
        // holders hidden, matching what showDialer sets.
        if (isDialerVisible()) {
            getView().findViewById(R.id.cof_fl_content_share_container).setVisibility(View.GONE);
            getView().findViewById(R.id.cof_iv_contact_pic).setVisibility(View.GONE);
            getView().findViewById(R.id.cof_fl_call_composer_info).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mPreviewDragController.pause();

        // Pending auto-hide runnables are dropped so no fade fires while the fragment is paused.
        mAutoHideHandler.removeCallbacksAndMessages(null);

        mCallsController.pause();

        mCallsQualityController.pause();

        // Clear content share callback
        ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);

        CallsCSManager.getInstance().unsubscribeCallCSStateChangedEvent(this);

        // The layout listener is detached and the holder size recorded, so onResume and
        // onSaveInstanceState can rescale the preview from this size later.
        if (mVideoHolder != null) {
            if (mVideoHolderLayoutChange != null) {
                mVideoHolder.removeOnLayoutChangeListener(mVideoHolderLayoutChange);
            }
            mVideoHolderLastSize = new int[]{mVideoHolder.getHeight(), mVideoHolder.getWidth()};
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The size is saved only while a holder exists; otherwise the bundle lacks the key and
        // onActivityCreated reads null for it.
        if (mVideoHolder != null && mVideoHolderLastSize != null) {
            outState.putIntArray("bundle_video_size", mVideoHolderLastSize);
        }
        if (mPreviewDragController != null) {
            mPreviewDragController.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The drag controller is released first. destroyVideoRenderer may still skip teardown when
        // the peer has a video share.
        mPreviewDragController.onDestroy();
        destroyVideoRenderer();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // A rotation updates the dialer padding for the new orientation and schedules a preview
        // rescale for the holder's next layout.
        super.onConfigurationChanged(newConfig);
        updateDialerDTMFContentPadding();
        updatePreviewPosition();
    }

    /**
     * Get the preview margins scaled proportionally to the new size of the holder
     *
     * @param previewRect preview position in the old holder
     * @return margins {top, bottom, left, right} of the preview in the new holder
     */
    private int[] getVideoPreviewProportionalMargins(int height, int width, int oldVhHeight, int oldVhWidth, Rect previewRect) {
        int pad = VideoRendererPreviewDragController.PREVIEW_PADDING;

        // These four lines turn the box into distances from each holder edge, minus the padding.
        // For example, with padding 10, an old holder of height 1000 and width 600, and a box with
        // top 980, bottom 700, left 400 and right 580, they give top 10, bottom 690, left 390 and
        // right 10.
        int previewTop = oldVhHeight - previewRect.top - pad;
        int previewBottom = previewRect.bottom - pad;
        int previewLeft = previewRect.left - pad;
        int previewRight = oldVhWidth - previewRect.right - pad;

        // Vertical distances scale by the height ratio and horizontal ones by the width ratio,
        // then truncate. In the example, a new holder of height 600 and width 1000 gives 6, 414,
        // 650 and 16, and adding the padding back returns {16, 424, 660, 26}.
        previewTop = (int) (previewTop * ((double) height / (double) oldVhHeight));
        previewBottom = (int) (previewBottom * ((double) height / (double) oldVhHeight));
        previewLeft = (int) (previewLeft * ((double) width / (double) oldVhWidth));
        previewRight = (int) (previewRight * ((double) width / (double) oldVhWidth));

        previewTop += pad;
        previewBottom += pad;
        previewLeft += pad;
        previewRight += pad;

        return new int[]{previewTop, previewBottom, previewLeft, previewRight};
    }

    /**
     * Chooses the corner nearest the preview by comparing opposite margins, with ties going to top
     * and to left, and keeps only the two margins toward that corner. For {16, 424, 660, 26}: 16
     * <= 424 selects top and 660 > 26 selects right, giving TOP_RIGHT with vertical padding 16 and
     * horizontal padding 26.
     */
    private void setPreviewPosition(int[] positions) {
        int paddingV = 0;
        int paddingH = 0;

        int previewTop = positions[0];
        int previewBottom = positions[1];
        int previewLeft = positions[2];
        int previewRight = positions[3];

        VideoRendererAPI.PreviewFramePosition position;

        // Top
        if (previewTop <= previewBottom) {
            // Top Left
            if (previewLeft <= previewRight) {
                position = VideoRendererAPI.PreviewFramePosition.PREVIEW_FRAME_POS_TOP_LEFT;
                paddingV += previewTop;
                paddingH += previewLeft;
            } else { // Top Right
                position = VideoRendererAPI.PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT;
                paddingV += previewTop;
                paddingH += previewRight;
            }
        } else { // Bottom
            // Bottom Left
            if (previewLeft <= previewRight) {
                position = VideoRendererAPI.PreviewFramePosition.PREVIEW_FRAME_POS_BOTTOM_LEFT;
                paddingV += previewBottom;
                paddingH += previewLeft;
            } else { // Bottom Right
                position = VideoRendererAPI.PreviewFramePosition.PREVIEW_FRAME_POS_BOTTOM_RIGHT;
                paddingV += previewBottom;
                paddingH += previewRight;
            }
        }

        mPreviewDragController.setPreviewPosition(position);
        mPreviewDragController.setPreviewPaddingVH(paddingV, paddingH);
    }

    /**
     * Runs only once the holder has a size. It captures the current preview box now and rescales
     * it when the holder's next layout change reports both old and new bounds.
     */
    private void updatePreviewPosition() {
        if (mVideoHolder != null && mVideoHolder.getHeight() > 0 && mVideoHolder.getWidth() > 0) {
            Rect previewRect = VideoRendererAPI.getPreviewViewBox();
            mVideoHolder.addOnLayoutChangeListener(getVideoHolderLayoutChange(previewRect));
        }
    }

    /**
     * Listener to update preview position when holder it's layout
     * is changed
     */
    private static class VideoHolderLayoutChangeListener implements View.OnLayoutChangeListener {

        /**
         * Weak, so a listener still attached to the view does not keep a destroyed fragment alive;
         * destroy clears it so that a late callback does nothing.
         */
        private WeakReference<CallsOngoingCallFragment> mFragment;
        /**
         * Preview box read before the layout change, in the old holder's coordinates.
         */
        private Rect mRect;

        VideoHolderLayoutChangeListener(CallsOngoingCallFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        public void destroy() {
            mFragment.clear();
            mRect = null;
        }

        public void setRect(Rect previewRect) {
            mRect = previewRect;
        }

        @Override
        public void onLayoutChange(final View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The listener detaches on its first layout change, so each registration yields a
            // single rescale.
            v.removeOnLayoutChangeListener(this);

            // The delayed runnable uses these local copies; calling destroy after this point does
            // not stop a rescale that is already posted.
            final CallsOngoingCallFragment fStrong = mFragment.get();
            final Rect rect = mRect;

            if (fStrong != null && rect != null) {
                // The rescale runs 100 ms later on the view's thread. It treats this callback's
                // bounds as the new size and its old bounds as the old size.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int vhHeight = bottom - top;
                        int oldVhHeight = oldBottom - oldTop;
                        int vhWidth = right - left;
                        int oldVhWidth = oldRight - oldLeft;

                        int[] positions = fStrong.getVideoPreviewProportionalMargins(vhHeight, vhWidth, oldVhHeight, oldVhWidth, rect);
                        fStrong.setPreviewPosition(positions);
                    }
                }, 100);
            }
        }
    }


    /**
     * Creates the listener lazily and only swaps its rect on later calls, so onPause removes the
     * same instance that was added.
     */
    private View.OnLayoutChangeListener getVideoHolderLayoutChange(Rect previewRect) {
        if (mVideoHolderLayoutChange == null) {
            mVideoHolderLayoutChange = new VideoHolderLayoutChangeListener(this);
        }
        mVideoHolderLayoutChange.setRect(previewRect);
        return mVideoHolderLayoutChange;
    }

    /**
     * Phones only: sets the dialer's top padding from the portrait or landscape dimension and its
     * bottom padding from a fixed dimension, and resets its top margin to zero. Each missing piece
     * logs a warning and returns without changing anything.
     */
    private void updateDialerDTMFContentPadding() {
        if (!DeviceUtils.isTablet()) {
            if (getView() == null) {
                ReportManagerAPI.warn(TAG, "invalid view state");
                return;
            }
            if (getResources() == null) {
                ReportManagerAPI.warn(TAG, "invalid resources");
                return;
            }
            Configuration newConfig = getResources().getConfiguration();
            if (newConfig == null) {
                ReportManagerAPI.warn(TAG, "invalid view configuration");
                return;
            }
            View dialer = getView().findViewById(R.id.cof_fl_call_dialer_container);
            if (dialer == null) {
                ReportManagerAPI.warn(TAG, "invalid dialer view");
                return;
            }

            boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

            int paddingTop = (int)(isPortrait ? getResources().getDimension(R.dimen.call_sdk_go_dialer) :
                getResources().getDimension(R.dimen.call_sdk_go_dialer_landscape));
            int paddingBottom = (int)getResources().getDimension(R.dimen.call_sdk_go_dialer_bottom_padding);

            int marginTop = 0;

            ReportManagerAPI.debug(TAG, "set dialer padding top: "+paddingTop+" padding bottom: "+paddingBottom+" margin top: "+marginTop);

            dialer.setPadding(0, paddingTop, 0, paddingBottom);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)dialer.getLayoutParams();
            if (lp != null) {
                lp.topMargin = marginTop;
                dialer.setLayoutParams(lp);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A second teardown after onDestroyView finds the holder and listener already gone, resets
        // the capture and renderer APIs again, and skips view removal because getView() is null by
        // then.
        destroyVideoRenderer();
        super.onDestroy();
    }

    /**
     * Does nothing while the peer still has a video share of any state. Otherwise it detaches
     * capture and renderer from their surfaces, releases and drops the GL holder, empties the
     * holder containers, hides the switch-camera button and flags the preview to be placed again
     * at the next video setup.
     */
    private void destroyVideoRenderer() {
        boolean hasVideoShare = false;
        if (mCallsController != null) {
            ContentShareFilter peerVideoFilter = new ContentShareFilter()
                    .setPeer(mCallsController.getUri())
                    .setType(ContentShare.Type.VIDEO_SHARE);
            List<ContentShare<?>> videoContent = ContentShareManager.getInstance().getContentShares(peerVideoFilter);
            if (!videoContent.isEmpty()) {
               hasVideoShare = true;
            }
        }
        if (hasVideoShare) {
            return;
        }
        if (mVideoHolderLayoutChange != null) {
            mVideoHolderLayoutChange.destroy();
            mVideoHolderLayoutChange = null;
        }
        mSetPreviewPosition = true;
        // Capture and rendering are detached from their surfaces before those surfaces are
        // released below.
        VideoCaptureAPI.setSurfaceHolder(null);
        VideoRendererAPI.init(null);

        if (mVideoHolder != null) {
            mVideoHolder.getHolder().getSurface().release();
            mVideoHolder.setBackgroundDrawable(null);
            mVideoHolder.setVisibility(View.GONE);
            mVideoHolder = null;
        }

        // Removing views needs a live view. When it is gone, as in onDestroy after onDestroyView,
        // the dummy surface reference is left as it is.
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            ((FrameLayout) getView().findViewById(R.id.cof_fl_surface_holder_container)).removeAllViews();
            ((FrameLayout) getView().findViewById(R.id.cof_fl_dummy_surface_container)).removeView(mDummySurface);

            setAttachedViewVisibility(false);

            if (mDummySurface != null) {
                mDummySurface.getHolder().getSurface().release();
                mDummySurface = null;
            }
        }
    }

    public void setDismissAction(View.OnClickListener clickListener) {
        mDismissAction = clickListener;
    }

    /**
     * Builds a new listener on each call; the contact picture is looked up only when the listener
     * fires.
     */
    private View.OnClickListener getHideAvatarAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAnimateContactPictureHide((ImageView) getView().findViewById(R.id.cof_iv_contact_pic));
            }
        };
    }

    /**
     * Fades the picture to transparent and, once it has a size, shrinks it to 80% around its
     * centre over 250 ms, then sets it GONE. An already hidden picture is left alone, and the work
     * is posted to the view's queue.
     */
    private void startAnimateContactPictureHide(final ImageView contactPicture) {
        if (contactPicture.getVisibility() == View.VISIBLE) {
            contactPicture.post(new Runnable() {
                @Override
                public void run() {
                    contactPicture.clearAnimation();
                    AnimationSet animSet = new AnimationSet(true);
                    animSet.setDuration(250);
                    animSet.setFillAfter(true);
                    animSet.setInterpolator(new AccelerateInterpolator());
                    AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
                    animSet.addAnimation(alpha);
                    if (contactPicture.getWidth() > 0 && contactPicture.getHeight() > 0) {
                        ScaleAnimation scale = new ScaleAnimation(1, 0.8f, 1, 0.8f, contactPicture
                                .getWidth() / 2, contactPicture.getHeight() / 2);
                        animSet.addAnimation(scale);
                    }
                    animSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // fillAfter keeps the faded frame on screen until visibility switches
                            // here, so the picture does not reappear at full opacity in between.
                            contactPicture.setVisibility(View.GONE);
                        }
                    });
                    contactPicture.startAnimation(animSet);
                }
            });
        }
    }

    /**
     * Toggle handed to the control fragment's dialer button; it decides from the dialer
     * container's current visibility.
     */
    private View.OnClickListener getDialerAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDialerVisible()) {
                    showDialer();
                } else {
                    hideDialer();
                }
            }
        };
    }

    /**
     * The container's visibility is the only thing read to decide dialer state; a missing view or
     * container counts as hidden.
     */
    private boolean isDialerVisible() {
        boolean dialerVisible = false;
        if (getView() != null) {
            View frame = getView().findViewById(R.id.cof_fl_call_dialer_container);
            if (frame != null && frame.getVisibility() == View.VISIBLE) {
                dialerVisible = true;
            }
        }
        return dialerVisible;
    }

    /**
     * Brings the tabs back if they were auto-hidden, marks the button selected, adds the dialer
     * fragment once (findable by its class-name tag) and hides the content share, contact picture
     * and composer holders.
     */
    private void showDialer() {
        if (getView() != null) {
            Fragment callsOngoingCallFragmentDialer =
                    getChildFragmentManager().
                            findFragmentByTag(CallsOngoingCallFragmentDialer.class.getName());

            if (mHiddenTabs) {
                fadeInTabs();
            }

            setDialerButtonSelected(true);

            if (callsOngoingCallFragmentDialer == null
                    || !(callsOngoingCallFragmentDialer instanceof CallsOngoingCallFragmentDialer)) {
                // Raising the call container, the controls and then the dialer, in that order,
                // leaves the dialer topmost of the three.
                getView().findViewById(R.id.cof_fl_call_container).bringToFront();
                getView().findViewById(R.id.cof_fl_call_control).bringToFront();
                getView().findViewById(R.id.cof_fl_call_dialer_container).bringToFront();
                getView().findViewById(R.id.cof_fl_call_dialer_container).setVisibility(View.VISIBLE);

                callsOngoingCallFragmentDialer = new CallsOngoingCallFragmentDialer();
                // The host activity's intent extras become the dialer's arguments.
                callsOngoingCallFragmentDialer.setArguments(
                        getActivity().getIntent().getExtras());

                getChildFragmentManager().beginTransaction().add(
                        R.id.cof_fl_call_dialer_container,
                        callsOngoingCallFragmentDialer,
                        CallsOngoingCallFragmentDialer.class.getName()).
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
            }

            getView().findViewById(R.id.cof_fl_call_dialer_container)
                    .setTag("Call dialer open");
            getView().findViewById(R.id.cof_fl_call_dialer_container)
                    .setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cof_fl_content_share_container).setVisibility(View.GONE);
            getView().findViewById(R.id.cof_iv_contact_pic).setVisibility(View.GONE);
            getView().findViewById(R.id.cof_fl_call_composer_info).setVisibility(View.GONE);
        }
    }

    /**
     * Unlike showDialer this does not check getView(), so callers need an attached view. It always
     * makes the content share and composer holders visible, whatever they showed before.
     */
    private void hideDialer() {
        getView().findViewById(R.id.cof_fl_call_dialer_container).setTag("Call dialer closed");
        getView().findViewById(R.id.cof_fl_call_dialer_container).setVisibility(View.GONE);

        getView().findViewById(R.id.cof_fl_content_share_container).setVisibility(View.VISIBLE);

        if (!mCallsController.isCallTypeVideo() && !mCallsController.isOnActiveConference() && !isCallComposerCallWithData()) {
        }

        getView().findViewById(R.id.cof_fl_call_composer_info).setVisibility(View.VISIBLE);

        setDialerButtonSelected(false);
    }

    /**
     * Reaches into the control fragment's view by id; nothing happens when that fragment is not
     * attached or has no dialer button.
     */
    private void setDialerButtonSelected(boolean newDialerVisibleState) {
        Fragment callControlFragment =
                getChildFragmentManager().findFragmentById(R.id.cof_fl_call_control);
        if (callControlFragment != null && callControlFragment.getView() != null) {
            ImageView dialerButton = (ImageView) callControlFragment.getView()
                    .findViewById(R.id.call_control_iv_dialer);

            if( dialerButton != null){
                dialerButton.setSelected(newDialerVisibleState);
            }
        }
    }

    /**
     * Picks the video or voice layout from the controller's call type, refreshes the composer only
     * for voice, and updates the conference pager last in both cases.
     */
    private void setUIComponents() {
        if (mCallsController.isCallTypeVideo()) {
            setUIVideoCall();
        } else {
            setUIVoiceCall();

            updateCallComposerDisplayCallFragment();
        }

        setUIConferenceCall();
    }

    /**
     * Voice mode: releases video surfaces, cancels auto-hide and forces the controls to fade back
     * in. The contact photo is set GONE in both branches; AvatarGridBuilder is started with the
     * peer only when there is no composer data and the dialer is closed.
     */
    private void setUIVoiceCall() {
        destroyVideoRenderer();

        mAutoHideHandler.removeCallbacksAndMessages(null);
        // reset bottom buttons for visible state
        mHiddenTabs = false;
        forceFadeIn();

        if (getView() != null) {

            ContactPhotoView ivContactPhoto = (ContactPhotoView) getView().findViewById(R.id.cof_iv_contact_pic);

            if (ivContactPhoto != null) {

                //Verify existence of call composer data
                if (!isCallComposerCallWithData() && !isDialerVisible()) {
                    ivContactPhoto.clearAnimation();
                    ivContactPhoto.setVisibility(View.GONE);
                    AvatarGridBuilder.Params paramsVertical = new AvatarGridBuilder.Params()
                            .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.calls_avatar_style))
                            .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.calls_avatar_style))
                            .setDefaultPlaceholder(BaseActivity.getAttributeId(R.attr.avatarDefaultPlaceholderCalls))
                            .addPeer(mCallsController.getUri());

                    AvatarGridBuilder.start(paramsVertical, ivContactPhoto);
                } else {
                    ivContactPhoto.clearAnimation();
                    ivContactPhoto.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Video mode: adds a new dummy capture surface, configures the renderer, places the preview
     * when flagged, wires the switch-camera button, creates the GL holder only if none exists,
     * then closes the dialer and starts auto-hide. It calls getView() without a null check, so
     * callers run it with a view attached.
     */
    private void setUIVideoCall() {
        boolean recreateHolder = (mVideoHolder == null);

        getView().findViewById(R.id.cof_iv_contact_pic).clearAnimation();
        getView().findViewById(R.id.cof_iv_contact_pic).setVisibility(View.GONE);

        mDummySurface = new SurfaceView(getActivity());
        ((FrameLayout) getView().findViewById(R.id.cof_fl_dummy_surface_container)).addView(mDummySurface);

        // Capture is attached to the dummy surface before the GL holder is created and passed to
        // VideoRendererAPI.init further down.
        VideoCaptureAPI.setSurfaceHolder(mDummySurface.getHolder());

        VideoRendererAPI.setRemoteImageSharp(Preferences.getImageSharpen().value());

        // Force to update last video frame in case of call on hold
        if (mCallsController.isCallOnHold()) {
            mCallsController.showLastVideoFrame();
        }

        // Configure preview with default position
        VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_BOTH_ALWAYS_PRESENT);

        //Set preview Position
        if (mSetPreviewPosition) {
            // Margins saved in onResume take precedence over the default top-right corner with its
            // resource paddings.
            if (mPreviewLastPosition != null) {
                setPreviewPosition(mPreviewLastPosition);
            } else {
                mPreviewDragController
                        .setPreviewPosition(VideoRendererAPI.PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT);
                mPreviewDragController.setPreviewPaddingVH(getResources()
                                .getDimensionPixelSize(R.dimen.call_sdk_video_surface_top_padding),
                        getResources().getDimensionPixelSize(R.dimen.call_sdk_video_surface_right_padding));
            }
            // Initial placement of the switch-camera button: top-right, pushed down by the height
            // of the remote view box.
            FrameLayout.LayoutParams paramsCamera = (FrameLayout.LayoutParams) mSwitchCameraButton.getLayoutParams();
            paramsCamera.gravity = Gravity.TOP | Gravity.RIGHT;
            paramsCamera.topMargin = VideoRendererAPI.getRemoteViewBox().height();
            paramsCamera.rightMargin = 0;
            mSwitchCameraButton.setLayoutParams(paramsCamera);
            // Both values are consumed here, so later calls leave the current preview position
            // untouched until destroyVideoRenderer sets the flag again.
            mSetPreviewPosition = false;
            mPreviewLastPosition = null;
        }
        mSwitchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling runs on a new background thread. The resulting camera id is stored on
                // the controller, and the next setUIVideoCall restores it through setCamera below.
                new Thread() {
                    @Override
                    public void run() {
                        ContentShareUtils.VideoShareUtils.toggleCamera();
                        mCallsController.setCameraId(VideoCaptureAPI.getCurrentCamera());
                    }
                }.start();
            }
        });

        ContentShareUtils.VideoShareUtils.setCamera(mCallsController.getCameraId());

        // recreateHolder was computed on entry, so a holder kept alive by a video share is reused
        // rather than added to the container a second time.
        if (recreateHolder) {
            mVideoHolder = new GLSurfaceView(getActivity());
            ((ViewGroup) getView().findViewById(R.id.cof_fl_surface_holder_container)).addView(mVideoHolder);
            VideoRendererAPI.init(mVideoHolder);
        }

        if (mVideoHolder != null) {
            // Touches on the preview area are passed to the drag controller.
            getView().findViewById(R.id.ongoing_call_video_preview).setOnTouchListener(mPreviewDragController);
        }

        // Keep the dummy capture surface at 1x1 on top of the video
        ViewGroup.LayoutParams params = mDummySurface.getLayoutParams();
        params.height = 1;
        params.width = 1;
        mDummySurface.setLayoutParams(params);
        mDummySurface.bringToFront();

        // Entering video closes the dialer (which also shows the content share and composer
        // holders) and then schedules the auto-hide.
        hideDialer();
        startAutoHideHandler();
    }

    /**
     * Acts only when the pager child exists: an active conference hides the contact picture and
     * shows and refreshes the pager, and any other state hides the pager.
     */
    private void setUIConferenceCall() {
        Fragment fragment = getChildFragmentManager().findFragmentById(
                R.id.cof_fl_conference_holder);

        if (fragment != null && fragment instanceof ConferenceParticipantsPager) {

            if (mCallsController.isOnActiveConference()) {
                getView().findViewById(R.id.cof_iv_contact_pic).setVisibility(View.GONE);
                getView().findViewById(R.id.cof_fl_conference_holder).setVisibility(View.VISIBLE);
                ((ConferenceParticipantsPager) fragment).updateUIComponents();
            } else {
                getView().findViewById(R.id.cof_fl_conference_holder).setVisibility(View.GONE);
            }
        }
    }

    /**
     * A disconnected call with no CS call carrying content leaves through onCallTerminated(null);
     * any other state rebuilds the layout and touch handling.
     */
    private void checkConnectionStateRedirect() {
        if (mCallsController.isCallDisconnected() && !mCallsController.hasActiveCSCallWithContentShare()) {
            onCallTerminated(null);
        } else {
            setUIComponents();
            setViewClickListener();
        }
    }

    /**
     * Set listener for fragment touches
     */
    private void setViewClickListener() {
        // Touches on the content share area drive auto-hide; a down inside the preview rectangle
        // returns false, so this listener does not consume it.
        getView().findViewById(R.id.cof_fl_content_share_container).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        boolean consumeEvent = true;
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // A down outside the preview toggles the tabs and then falls
                                // through to the shared case, so its result, like that of every
                                // other action, is whether an active content share exists.
                                if (!mPreviewDragController.isTouchInsidePreviewRect((int)event.getX(),(int)event.getY()) ) {
                                    autoHideFragments();
                                } else {
                                    // ignore touch event
                                    consumeEvent = false;
                                    break;
                                }
                            case MotionEvent.ACTION_UP:
                            default:
                                consumeEvent = getContentShares();
                        }
                        return consumeEvent;
                    }
                }
        );
    }

    /**
     * Tabs auto-hide only in video calls or while an image or video share is active.
     */
    private synchronized boolean shouldHideTabs() {
        return mCallsController.isCallTypeVideo() || getContentShares();
    }

    /**
     * Touch toggle: hidden tabs fade in and restart the four-second timer, while visible tabs fade
     * out at once. Pending runnables are cleared first, so a queued hide cannot fire right after a
     * fade-in.
     */
    private synchronized void autoHideFragments() {
        if (shouldHideTabs() && getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            mAutoHideHandler.removeCallbacksAndMessages(null);

            if (mHiddenTabs) {
                fadeInTabs();
                startAutoHideHandler();
            } else {
                fadeOutTabs();
            }
        }
    }

    /**
     * Restarts the 4000 ms countdown. When it fires it checks the view and the hide condition
     * again, so a call that switched to voice in the meantime keeps its tabs.
     */
    private synchronized void startAutoHideHandler() {
        if (mCallsController.isCallTypeVideo() || getContentShares() ) {
            mAutoHideHandler.removeCallbacksAndMessages(null);

            mAutoHideHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null && shouldHideTabs()
                                    && !mHiddenTabs) {
                                fadeOutTabs();
                            }
                        }
                    }, 4000);
        }
    }

    /**
     * Returns true at the first share of the peer that is an image in a transferred, delivered or
     * displayed state, or a connected video; returns false when none qualify or the list is empty.
     * Other share types log a warning and are skipped.
     */
    private boolean getContentShares() {
        boolean hasActiveContentShare = true;

        ContentShareFilter contentShareFilter = new ContentShareFilter()
                .setPeer(mCallsController.getUri());
        List<ContentShare<?>> participantContentShareList =
                ContentShareManager.getInstance().getContentShares(contentShareFilter);

        for (ContentShare<?> contentShare : participantContentShareList) {
            // Return true is we have one active file of format that we can render.
            switch (contentShare.getType()) {
                case IMAGE_SHARE:
                    if (isImageShareActive((ImageShare) contentShare)) {
                        return hasActiveContentShare;
                    }
                    break;
                case VIDEO_SHARE:
                    if (isVideoShareActive((VideoShare) contentShare)) {
                        return hasActiveContentShare;
                    }
                    break;
                default:
                    ReportManagerAPI.warn(TAG, "Unknown content share type");
                    break;
            }
        }
        return !hasActiveContentShare;
    }

    /**
     * An image share counts once its transfer has reached transferred, delivered or displayed;
     * connecting and any other state do not count.
     */
    private boolean isImageShareActive(ImageShare imageShare) {
        switch (imageShare.getObject().getState()) {
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DELIVERED:
            case FT_STATE_DISPLAYED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only a connected video share counts as active.
     */
    private boolean isVideoShareActive(VideoShare videoShare) {
        switch (videoShare.getObject().getState()) {
            case STATE_CONNECTED:
                return true;
            default:
                return false;
        }
    }

    /**
     * When the status reads FADE_IN the running animations are cleared, and only from STOPPED does
     * a new fade-out start. One animation object drives both views, so they stay in step.
     */
    private void fadeOutTabs() {
        if (mCurrentFadeStatus == CurrentFadeStatus.FADE_IN) {
            getView().findViewById(R.id.cof_fl_call_container).clearAnimation();
            getView().findViewById(R.id.cof_fl_call_control).clearAnimation();
        } else if (mCurrentFadeStatus == CurrentFadeStatus.STOPPED) {
            AlphaAnimation fadeOutAnimation = getFadeOutAnimation();
                getView().findViewById(R.id.cof_fl_call_container)
                        .startAnimation(fadeOutAnimation);
                getView().findViewById(R.id.cof_fl_call_control)
                        .startAnimation(fadeOutAnimation);
        }
    }

    /**
     * Same scheme as fadeOutTabs: a FADE_OUT status clears the running animations, STOPPED starts
     * a fade-in, and any other status does nothing.
     */
    private void fadeInTabs() {
        if (mCurrentFadeStatus == CurrentFadeStatus.FADE_OUT) {
            getView().findViewById(R.id.cof_fl_call_container).clearAnimation();
            getView().findViewById(R.id.cof_fl_call_control).clearAnimation();
        } else if (mCurrentFadeStatus == CurrentFadeStatus.STOPPED) {
            AlphaAnimation fadeInAnimation = getFadeInAnimation();
            getView().findViewById(R.id.cof_fl_call_container).startAnimation(fadeInAnimation);
            getView().findViewById(R.id.cof_fl_call_control).startAnimation(fadeInAnimation);
        }
    }

    /**
     * The start alpha is 1 when both containers are already visible, so nothing visibly changes,
     * and 0 otherwise, so the hidden containers ramp up from transparent over 500 ms.
     */
    private AlphaAnimation getFadeInAnimation() {

        boolean isCallContainerVisible = getView().findViewById(R.id.cof_fl_call_container)
                .getVisibility() == View.VISIBLE;
        boolean isCallControlContainerVisible =
                getView().findViewById(R.id.cof_fl_call_control)
                        .getVisibility() == View.VISIBLE;

        int startAlpha =
                isCallContainerVisible && isCallControlContainerVisible ? 1 : 0;
        AlphaAnimation fadeInAnimation = new AlphaAnimation(startAlpha, 1.0f);
        fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        fadeInAnimation.setDuration(500);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCurrentFadeStatus = CurrentFadeStatus.FADE_OUT;
                // Visibility is restored at the start so the fade is seen; the guards cover an
                // animation that outlives the fragment's view.
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null && isAdded()) {
                    getView().findViewById(R.id.cof_fl_call_container).setVisibility(
                            View.VISIBLE);
                    getView().findViewById(R.id.cof_fl_call_control).setVisibility(
                            View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The end of the fade-in is where mHiddenTabs is cleared.
                mCurrentFadeStatus = CurrentFadeStatus.STOPPED;
                mHiddenTabs = false;
            }

        });

        return fadeInAnimation;
    }

    /**
     * A 500 ms accelerating fade to transparent. Only when it ends are the containers set GONE and
     * mHiddenTabs set.
     */
    private AlphaAnimation getFadeOutAnimation() {
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(500);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCurrentFadeStatus = CurrentFadeStatus.FADE_OUT;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mHiddenTabs = true;
                mCurrentFadeStatus = CurrentFadeStatus.STOPPED;
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null && isAdded()) {
                    getView().findViewById(R.id.cof_fl_call_container).setVisibility(
                            View.GONE);
                    getView().findViewById(R.id.cof_fl_call_control).setVisibility(
                            View.GONE);

                    // If the dialer is open when the fade-out finishes, the controls are faded
                    // straight back in.
                    if (getView().findViewById(R.id.cof_fl_call_dialer_container)
                            .getVisibility() == View.VISIBLE) {
                        fadeInTabs();
                    }
                }
            }
        });
        return fadeOutAnimation;
    }

    /**
     * Posts the layout rebuild with runOnUiThread so it runs on the UI thread whatever thread
     * delivered the callback.
     */
    private void setUIComponentsFromCallback() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUIComponents();
                }
            });
        }
    }

    private void setUIConferenceCallFromCallback() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUIConferenceCall();
                }
            });
        }
    }

    /**
     * This runnable already runs on the UI thread, so the nested runOnUiThread in
     * setUIComponentsFromCallback runs at once: the layout is rebuilt before the dialer is closed.
     */
    private void setMultiCallEventUIComponentsFromCallback() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUIComponentsFromCallback();
                    hideDialer();
                }
            });
        }
    }

    /**
     * The switch-camera button is disabled while the call is on hold.
     */
    private void updateCallAudioState() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSwitchCameraButton.setEnabled(!mCallsController.isCallOnHold());
                }
            });
        }
    }

    /**
     * Shows the composer holder. When the peer's data has a subject, a background file or a
     * location, it hides the contact picture and has the composer fragment show that data;
     * otherwise the composer view is hidden. Without the composer fragment only the holder is made
     * visible.
     */
    private void updateCallComposerDisplayCallFragment() {
        // Reset layout
        if (getView() != null) {
            View flCallPlaceholder = getView().findViewById(R.id.cof_fl_call_composer_info);
            if (flCallPlaceholder != null) {
                flCallPlaceholder.setVisibility(View.VISIBLE);
            }
        }

        URI callURI = mCallsController.getUri();
        Fragment frag = getChildFragmentManager().findFragmentById(R.id.cof_fl_call_composer_info);
        if (frag != null && frag instanceof CallComposerDisplayCallFragment) {
            CallComposerDisplayCallFragment fIC = (CallComposerDisplayCallFragment) frag;

            // Check if we can display call composer data
            LocalCallComposerData data = CallsManager.getInstance().getCallComposerManager().
                    getCallComposerData(callURI);
            if (data != null &&
                    (data.getData().hasSubject() || data.getData().hasBackgroundFileId() || data.getData().hasLocation())) {
                startAnimateContactPictureHide((ImageView) getView().findViewById(R.id.cof_iv_contact_pic));
                fIC.onDeliveryUpdate(callURI, data.getData());
                fIC.showCallComposerView(callURI);
            } else {
                fIC.hideCallComposerView(callURI);
                getView().findViewById(R.id.cof_iv_contact_pic).clearAnimation();
            }
        }
    }

    /**
     * Same data test as updateCallComposerDisplayCallFragment, without changing any view; false
     * when the composer fragment is absent or the data has no subject, background file or
     * location.
     */
    private boolean isCallComposerCallWithData() {
        boolean containsData = false;

        URI callURI = mCallsController.getUri();
        Fragment frag = getChildFragmentManager().findFragmentById(R.id.cof_fl_call_composer_info);

        if (frag != null && frag instanceof CallComposerDisplayCallFragment) {
            LocalCallComposerData data = CallsManager.getInstance().getCallComposerManager().
                    getCallComposerData(callURI);

            if (data != null &&
                    (data.getData().hasSubject() || data.getData().hasBackgroundFileId() || data.getData().hasLocation())) {
                containsData = true;
            }
        }
        return containsData;
    }

    /**
     * Decides what remains after a call ends. With a conference still active, or one call active
     * and no incoming call pending, the layout is rebuilt; otherwise the screen is dismissed. In
     * the single-call case content share events move to the remaining peer, and a call ended by
     * connection loss also shows the network-lost dialog.
     */
    @Override
    public void onCallTerminated(Call call) {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            if (mCallsController.hasOneConferenceActive()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setUIComponents();
                    }
                });
            } else {
                // Unsubscribing here stops events for the ended call's shares; the subscription is
                // renewed only when a call remains.
                ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);

                if (mCallsController.hasOneCallActive() && !mCallsController.hasIncomingCallPending()) {
                    ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: "
                            + ObjectPrinter.toString(call) + "subscribe: "
                            + mCallsController.getUri());
                    ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(
                            mCallsController.getUri(), this);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUIComponents();
                        }
                    });
                } else {
                    // call is null when this runs from checkConnectionStateRedirect or
                    // onConferenceEnded, so those paths never show the dialog.
                    if (call != null && call.getStateDisconnectedReason() == Call.DisconnectedStateReason.REASON_CONNECTION_LOST) {
                        CallUtils.CallActions.showNetworkLostDialog(mCallsController.getUri(),
                                mCallsController.isCallTypeVideo(), mDismissAction, getView());
                    }
                    if (mDismissAction != null) {
                        mDismissAction.onClick(getView());
                    }
                    //Revert default STREAM audio for tablets
                    if (DeviceUtils.isTablet()) {
                        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);//reset stream set in onActivityCreated
                    }
                    ReportManagerAPI.debug(TAG,"on call terminated, dismiss all call popups");
                    ContentShareUtils.GeneralUtils.dismissAllPopups(true);
                }
            }
        }
    }

    @Override
    public void onCallEstablished(Call.State callState) {
        // NO-OP
    }

    /**
     * On the UI thread: forces the tabs visible, switches to the video layout, hides any composer
     * data view and stops the contact picture animation, then closes the dialer.
     */
    @Override
    public void onUpgradeToVideoCall() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        mHiddenTabs = false;
                        fadeInTabs();
                        setUIVideoCall();
                        // If the call composer is on screen remove it
                        if (mCallsController != null) {
                            URI callURI = mCallsController.getUri();
                            LocalCallComposerData data = CallsManager.getInstance().getCallComposerManager().
                                    getCallComposerData(callURI);
                            if (data != null &&
                                    (data.getData().hasSubject() || data.getData().hasBackgroundFileId() ||
                                            data.getData().hasLocation())) {
                                Fragment frag = getChildFragmentManager().findFragmentById(R.id.cof_fl_call_composer_info);
                                if (frag != null && frag instanceof CallComposerDisplayCallFragment) {
                                    CallComposerDisplayCallFragment fIC = (CallComposerDisplayCallFragment) frag;
                                    fIC.hideCallComposerView(callURI);
                                    getView().findViewById(R.id.cof_iv_contact_pic).clearAnimation();
                                }
                            }
                        }
                        hideDialer();
                    }
                }
            });
        }
    }

    /**
     * Unlike fadeInTabs this ignores mCurrentFadeStatus: it clears both running animations and
     * always starts a fresh fade-in.
     */
    private void forceFadeIn() {
        AlphaAnimation fadeInAnimation = getFadeInAnimation();
        getView().findViewById(R.id.cof_fl_call_container).clearAnimation();
        getView().findViewById(R.id.cof_fl_call_control).clearAnimation();
        getView().findViewById(R.id.cof_fl_call_control).startAnimation(fadeInAnimation);
        getView().findViewById(R.id.cof_fl_call_container).startAnimation(fadeInAnimation);
    }

    /**
     * Returning to voice clears the missing-connectivity text, because onStrengthChange updates it
     * only for video calls or active video shares.
     */
    @Override
    public void onDowngradeToVoiceCall() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setMissingConnectivity(false);
                    setUIVoiceCall();
                    updateCallComposerDisplayCallFragment();
                    hideDialer();
                }
            });
        }
    }

    @Override
    public void onUpdateCall() {
    }

    @Override
    public void onUpdateCallFailed() {
    }

    @Override
    public void onMuteToggled() {
    }

    @Override
    public void onMultiCallEventFailed() {
    }

    @Override
    public void onMultiCallEvent(Call call) {
    }

    /**
     * Content share events are moved to the controller's current URI before the layout is rebuilt
     * and the dialer closed on the UI thread.
     */
    @Override
    public void onMultiCallEventSuccess(Call call) {
        if (mCallsController != null) {
            ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: "
                    + call.getPeer() + "subscribe: " + mCallsController.getUri());
            ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
            ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(
                    mCallsController.getUri(), this);
        }
        setMultiCallEventUIComponentsFromCallback();
    }

    @Override
    public void onCallAudioStateChanged() {
        ReportManagerAPI.debug(TAG, "onCallAudioStateChanged");
        updateCallAudioState();
    }

    /**
     * Acts on the share's state: a share that becomes viewable restarts auto-hide, a connecting
     * one closes the dialer, and a video share in a disconnected, null or unknown state goes to
     * onContentShareTerminated. Image shares that end arrive through onImageShareTerminated
     * instead.
     */
    @Override
    public void onContentShareStateChanged(final ContentShare<?> contentShare) {
        switch (contentShare.getType()) {
            case IMAGE_SHARE:
                ImageShare imageShare = (ImageShare) contentShare;
                switch ((imageShare.getObject()).getState()) {
                    case FT_STATE_TRANSFERRED:
                    case FT_STATE_DELIVERED:
                    case FT_STATE_DISPLAYED:
                        startAutoHideHandler();
                        break;
                    case FT_STATE_CONNECTING:
                        onContentShareStarted();
                        break;
                    default:
                        // All terminating states handled by onImageShareTerminated
                        break;
                }
                break;
            case VIDEO_SHARE:
                VideoShare videoShare = (VideoShare) contentShare;
                switch ((videoShare.getObject()).getState()) {
                    case STATE_CONNECTED:
                        startAutoHideHandler();
                        break;
                    case STATE_CONNECTING:
                        onContentShareStarted();
                        break;
                    case STATE_DISCONNECTED:
                    case STATE_NULL:
                    case STATE_UNKNOWN:
                        onContentShareTerminated(ContentShare.Type.VIDEO_SHARE);
                        break;
                    default:
                        break;
                }
                break;
            default:
                ReportManagerAPI.warn(TAG, "Unexpected type: " + contentShare.getType());
                break;
        }
    }

    @Override
    public void onImageShareTerminated(ImageShare share) {
        onContentShareTerminated(ContentShare.Type.IMAGE_SHARE);
    }

    /**
     * Closes the dialer on the UI thread, only if it is open.
     */
    private void onContentShareStarted() {
        if (getActivity() != null && !getActivity().isFinishing()) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isDialerVisible()) {
                        hideDialer();
                    }
                }
            });
        }
    }

    /**
     * Acts only for voice calls. The emptiness check runs on the calling thread before posting.
     * When the ended share was video and none remain, the connectivity text is cleared, and the
     * controls are faded back in whenever a view exists.
     */
    private void onContentShareTerminated(ContentShare.Type type) {
        if (mCallsController.isCallTypeVideo() || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        final boolean isVideoShareEmpty = (type == ContentShare.Type.VIDEO_SHARE) &&
                contentShareIsEmpty(ContentShare.Type.VIDEO_SHARE);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVideoShareEmpty) {
                    setMissingConnectivity(false);
                }
                if (getView() != null) {
                    forceFadeIn();
                }
            }
        });
    }

    @Override
    public boolean isDragAllowed() {
        return true;
    }

    /**
     * May return null when no video layout exists.
     */
    @Override
    public View getVideoHolder() {
        return mVideoHolder;
    }

    /**
     * Aligns the switch-camera button's right edge with the preview's right edge and its bottom
     * with the preview's lower edge; the arithmetic reads the box's bottom as a distance up from
     * the holder's lower edge. For example, with holder height 1000 and width 600, box bottom 700
     * and right 580, and a button 80 tall, topMargin is 1000-700-80=220 and marginRight is
     * 600-580=20.
     */
    @Override
    public void updateAttachedViewPosition() {
        if (mVideoHolder != null && mSwitchCameraButton != null) {
            // A zero height means the button has not been laid out yet. It is kept invisible while
            // the method runs again on the next loop, and it is then shown subject to the checks
            // in setSwitchCameraVisibility.
            if (mSwitchCameraButton.getHeight() == 0) {
                // fix first layout value, sometimes we need to wait for height update in next loop
                mSwitchCameraButton.setVisibility(View.INVISIBLE);
                mSwitchCameraButton.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateAttachedViewPosition();
                                setAttachedViewVisibility(true);
                            }
                        }
                );
            } else {
                Rect previewRect = VideoRendererAPI.getPreviewViewBox();
                int marginRight = mVideoHolder.getWidth() - (previewRect.left + previewRect.width());
                int topMargin = mVideoHolder.getHeight() - previewRect.bottom - mSwitchCameraButton.getHeight();
                Point p = Utils.getDisplayDimensions(getActivity());
                // A top margin beyond the display height is recomputed from the display height
                // instead of the holder height.
                if (topMargin > p.y) {
                    ReportManagerAPI.warn(TAG, "updateAttachedViewPosition. Discarding invalid event. topMargin=" + topMargin + "; y=" + p.y);
                    topMargin = p.y - previewRect.bottom - mSwitchCameraButton.getHeight(); // fixing the error
                }
                ReportManagerAPI.warn(TAG, "updateAttachedViewPosition. Set topMargin=" + topMargin);
                FrameLayout.LayoutParams paramsCamera = (FrameLayout.LayoutParams) mSwitchCameraButton.getLayoutParams();
                paramsCamera.gravity = Gravity.TOP | Gravity.RIGHT;
                paramsCamera.rightMargin = marginRight;
                paramsCamera.topMargin = topMargin;
                mSwitchCameraButton.setLayoutParams(paramsCamera);
            }
        }
    }

    @Override
    public void setAttachedViewVisibility(boolean visibility) {
        setSwitchCameraVisibility(visibility);
    }

    /**
     * The button is shown only when showing is requested, the preview is ready, and the current
     * call is a video call whose own video is not hidden; failing any of these sets it GONE.
     * Visibility is written only when it changes.
     */
    public void setSwitchCameraVisibility(boolean showAttached) {
        if (mSwitchCameraButton != null) {
            if (showAttached && mPreviewDragController.isPreviewReady()) {
                WmcCall call = CallsManager.getInstance().getCurrentCall();
                showAttached = call != null && !call.isMyVideoHidden() && call.isVideoCall();
            } else {
                showAttached = false;
            }
            int visibility = showAttached ? View.VISIBLE : View.GONE;
            if (mSwitchCameraButton.getVisibility() != visibility) {
                mSwitchCameraButton.setVisibility(visibility);
            }
        }
    }

    @Override
    public void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
        setUIComponentsFromCallback();
    }

    /**
     * A conference end reuses the call-end path with no call, so the network-lost dialog is never
     * shown from here.
     */
    @Override
    public void onConferenceEnded(ConferenceCallInfo conferenceCallInfo) {
        onCallTerminated(null);
    }

    @Override
    public void onConferenceFailed() {

    }

    /**
     * Participant changes refresh only the conference pager.
     */
    @Override
    public void onParticipantUpdate() {
        setUIConferenceCallFromCallback();
    }

    @Override
    public void onConferenceAudioStateChanged() {
    }

    /**
     * Switches to the video layout only; unlike onUpgradeToVideoCall it leaves the tab fade state
     * and the composer view as they are.
     */
    @Override
    public void onUpgradeToVideoConference() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUIVideoCall();
                }
            });
        }
    }

    /**
     * Swaps only the layout to voice; unlike onDowngradeToVoiceCall it does not clear the
     * connectivity text, refresh the composer or close the dialer.
     */
    @Override
    public void onDowngradeToVoiceConference() {
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUIVoiceCall();
                }
            });
        }
    }

    @Override
    public void onUpdateConference() {
    }

    /**
     * Only ending states (disconnected, unknown or null) matter. With a conference or one call
     * still active the layout is rebuilt; otherwise the dismiss action runs if it is set. Unlike
     * onCallTerminated, this neither moves content share subscriptions nor shows the network-lost
     * dialog.
     */
    @Override
    public void onCallStateUpdate(WmcCall wmcCall) {
        Call.State newState = wmcCall.getState();
        if ((newState == Call.State.STATE_DISCONNECTED ||
                newState == Call.State.STATE_UNKNOWN)
                || newState == Call.State.STATE_NULL) {
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                if (mCallsController.hasOneConferenceActive()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUIComponents();
                        }
                    });
                } else if (mCallsController.hasOneCallActive() && !mCallsController.hasIncomingCallPending()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUIComponents();
                        }
                    });
                } else {
                    if (mDismissAction != null) {
                        mDismissAction.onClick(getView());
                    }
                }
            }
        }
    }

    /**
     * In video calls, or while the peer has any video share, a bad mean opinion score blurs the
     * main video and shows the connectivity text, and any other score clears both. Voice calls
     * without a video share ignore quality updates.
     */
    @Override
    public void onStrengthChange(int strengthResId, int strengthColor, String signalLevel, CallDefinitions.MeanOpinionScore meanOpinionScore) {
        if (mCallsController.isCallTypeVideo() || !contentShareIsEmpty(ContentShare.Type.VIDEO_SHARE)) {
            final boolean badQuality = meanOpinionScore == CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_BAD;
            VideoRendererAPI.setMainBlur(badQuality);
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setMissingConnectivity(badQuality);
                    }
                });
            }
        }
    }

    /**
     * A missing view or text view is ignored.
     */
    private void setMissingConnectivity(boolean visible) {
        if (getView() != null) {
            FontTextView missingConnectivity = (FontTextView) getView().findViewById(R.id.cof_tv_missing_connectivity);
            if (missingConnectivity != null)
                missingConnectivity.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the current call's peer has no share of the given type, in any state.
     */
    private boolean contentShareIsEmpty(ContentShare.Type type) {
        ContentShareFilter filter = new ContentShareFilter()
                .setPeer(mCallsController.getUri()).setType(type);

        List<ContentShare<?>> videoContent = ContentShareManager.getInstance().getContentShares(filter);
        return videoContent.isEmpty();
    }
}
