/*
 * Shows, during a call, the image and video content shares exchanged with the call's peer: the
 * incoming or only share in a large holder, the outgoing share in a small holder when there are
 * two, and connected video shares on an OpenGL surface. onResume subscribes to ContentShareManager
 * state and progress events and to renderer box changes for the controller's peer URI, replays
 * pending dialogs for existing shares, then redraws; onPause reverses each of those steps, tears
 * the renderer down and dismisses every dialog this fragment can open by its string id. Share and
 * audio callbacks are posted through runOnUiThread into updateUIComponents, which rebuilds
 * holders, buttons and renderer layout from the current list of active shares. New shares start
 * through a chooser dialog and picker activities whose results come back in onActivityResult, and
 * existing outgoing shares are terminated first.
 */
package com.calmetra.wmc.contentshare.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallWaitingEvent;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsBaseCallActivity;
import com.calmetra.wmc.calls.ui.VideoRendererPreviewDragController;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.components.ProgressWheel;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.contentshare.ContentShareFilter;
import com.calmetra.wmc.contentshare.ContentShareManager;
import com.calmetra.wmc.contentshare.ContentShareNotificationsProvider;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.entities.VideoShare;
import com.calmetra.wmc.contentshare.utils.ContentShareUtils;
import com.calmetra.wmc.contentshare.utils.GalleryFileHandler;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import it.fastweb.tryllo.R;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fragment that displays the current content shares of a call.
 */
public class CallsContentShareFragment extends BaseFragment implements
        VideoRendererAPI.VideoBoxesChangedCallback, ICallStateAudioChanged, ICallStateOngoing, ICallWaitingEvent, VideoRendererPreviewDragController
        .ICallback,

        ContentShareManager.IContentShareStateListener, ContentShareManager.IImageShareProgressListener {

    /**
     * Single-thread executor for the bitmap decode tasks of both holders, so decodes run one at a
     * time in the order they were submitted and never compete for memory at the same moment.
     */
    private Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Source of the peer URI used by every filter here; it is replaced by a fresh instance in
     * onMultiCallEventSuccess, so read the URI from it at each use rather than caching it.
     */
    private CallsController mCallsController;
    /**
     * True once the start-share action of the launching intent has been handled; saved under
     * BUNDLE_IS_ACTION_CONSUMED so a recreated fragment does not start the same share again.
     */
    private boolean mIsActionConsumed;
    /**
     * 1x1 SurfaceView handed to VideoCaptureAPI as the camera preview target; it only exists
     * between initVideoRenderer and destroyVideoRenderer.
     */
    private SurfaceView mDummySurface;
    /**
     * OpenGL view that shows video shares; null means the renderer is not set up, which
     * initVideoRenderer uses as its "already initialised" test and getVideoHolder passes on to the
     * drag controller.
     */
    private GLSurfaceView mVideoHolder;
    /**
     * Set once onPreviewUpdate has resized the preview to the camera's aspect ratio; cleared by
     * setContentShareButtons and by configuration changes so the next preview update fits the size
     * again.
     */
    private boolean mRatioLoaded;
    /**
     * Makes showImageShareDialog release the activity's screen lock at most once for this fragment
     * instance.
     */
    private boolean mIsAlreadyReleased;
    private VideoRendererPreviewDragController mPreviewDragController;
    /**
     * Frame that hosts the dummy camera surface; it is made visible when the renderer is set up.
     */
    private FrameLayout mSurfaceHolder;
    /**
     * Decode task started most recently, set in onPreExecute and cleared in onPostExecute;
     * updateUIComponents cancels it before it starts new decodes for the rebuilt layout.
     */
    private AsyncTask mCurrentTask;

    /**
     * Sets the tag that every ReportManagerAPI log call in this class passes.
     */
    public CallsContentShareFragment() {
        TAG = "CallsContentShareFragment";
    }

    /**
     * Takes no arguments; the peer comes from the calls controller and the action from the
     * activity intent, not from fragment arguments.
     */
    public static CallsContentShareFragment newInstance() {
        return new CallsContentShareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.content_share_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Everything below reads getView(), so this must run after onCreateView has inflated the
        // layout.
        super.onActivityCreated(savedInstanceState);

        // UI components initialization
        mSurfaceHolder = (FrameLayout) getView().findViewById(R.id.content_share_surface_holder);
        // The drag controller gets the same bundle that onSaveInstanceState writes its state into,
        // so both sides must keep using that bundle.
        mPreviewDragController = new VideoRendererPreviewDragController(this, savedInstanceState);

        // This fragment is passed in three of the controller's callback slots;
        // onMultiCallEventSuccess repeats exactly this construction, so change both places
        // together.
        mCallsController = new CallsController(null, null, this, null, this, this);

        // The consumed flag is restored before handleIntentActions runs, which keeps a recreated
        // fragment from acting on the same intent a second time.
        if (savedInstanceState != null) {
            mIsActionConsumed = savedInstanceState.getBoolean("BUNDLE_IS_ACTION_CONSUMED");
        }

        // Runs after the controller exists because both start methods read the peer URI from it.
        handleIntentActions();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save local attributes
        outState.putBoolean("BUNDLE_IS_ACTION_CONSUMED", mIsActionConsumed);

        // The controller is only created in onActivityCreated, hence the null check if state is
        // saved before that.
        if (mPreviewDragController != null) {
            mPreviewDragController.onSaveInstanceState(outState);
        }

        // Call superclass
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads the activity intent once per fragment instance, guarded by mIsActionConsumed. The flag
     * is set before the share starts, so an exception or recreation during the start does not
     * repeat it. Any action other than the two start actions, including the null action that
     * onPause leaves on the intent, is only logged.
     */
    @SuppressWarnings("ConstantConditions")
    private void handleIntentActions() {
        if (getActivity().getIntent() != null) {
            if (!mIsActionConsumed) {
                String action = getActivity().getIntent().getAction();

                // Image share opens either the image chooser dialog or the concurrent-camera
                // question, depending on whether an outgoing video share exists.
                if ("it.fastweb.tryllo.intent.action.START_IMAGE_SHARE".equals(action)) {
                    mIsActionConsumed = true;
                    startImageShare(mCallsController.getUri());

                } else if ("it.fastweb.tryllo.intent.action.START_VIDEO_SHARE".equals(action)) {
                    mIsActionConsumed = true;
                    startVideoShare(mCallsController.getUri());

                } else {
                    // Unknown action
                    ReportManagerAPI.warn(TAG, "Unexpected action: " + action);
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Call superclass
        super.onResume();

        // Both controllers resume before the URI is read below, since the subscriptions are keyed
        // by that URI.
        mPreviewDragController.resume();
        mCallsController.resume();

        // We are in the calls ui, cancel all content share notifications
        ContentShareNotificationsProvider.cancelAllContentShareNotifications();

        // Get uri from call controller
        URI uri = mCallsController.getUri();

        // Both subscriptions are keyed by the current peer URI and are undone in onPause;
        // onMultiCallEventSuccess and onCallTerminated re-key only the state-change subscription.
        ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(uri, this);
        ContentShareManager.getInstance().subscribeImageShareProgressUpdatedEvents(uri, this);

        // Renderer box changes arrive through onRemoteUpdate and onPreviewUpdate while subscribed.
        VideoRendererAPI.subscribeBoxesChanged(this);

        // Validate pending notifications
        ContentShareFilter filter = new ContentShareFilter().setPeer(uri);
        // Replays the pending actions of every share with this peer, so a share that reached, for
        // example, the pending-accept state while the fragment was paused still gets its accept
        // dialog; the dialog methods check isDialogVisible, so shares whose dialog is still
        // showing are not duplicated.
        List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(
                filter);
        for (ContentShare<?> contentShare : contentShares) {
            execPendingContentShareActions(contentShare);
        }

        // Redraw after the replay so holders reflect the states the replay has just looked at.
        updateUIComponents();

        // Hide calls cs dialog if it is visible
        if (CallsCSManager.getInstance().isOnCsCall()) {
            CallsCSManager.getInstance().hideCallsCsDialog();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: controllers pause, then both manager subscriptions and the renderer
        // subscription are removed.
        mCallsController.pause();
        mPreviewDragController.pause();

        ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
        ContentShareManager.getInstance().unsubscribeImageShareProgressUpdatedEvents(this);

        VideoRendererAPI.unsubscribeBoxesChanged(this);

        // Release the video renderer and reset the UI
        destroyVideoRenderer();
        cleanupUIComponents();

        // Dismiss all content share dialogs
        DialogManager.dismissDialog("Camera already open");
        DialogManager.dismissDialog("Cancel current video share");
        DialogManager.dismissDialog("Accept incoming video share");
        DialogManager.dismissDialog("Cancel current image share");
        DialogManager.dismissDialog("Accept incoming image share");
        DialogManager.dismissDialog("Image Share options");

        // If an action has been triggered, consume it, otherwise it will be triggered again
        // when we restore this activity
        Intent intent = getActivity().getIntent();
        intent.setAction(null);
        getActivity().setIntent(intent);

        // Call superclass
        super.onPause();

        // show again the CS dialog
        if (CallsCSManager.getInstance().isOnCsCall()) {
            // Shown after super.onPause so it appears once this screen is no longer in the
            // foreground.
            CallsCSManager.getInstance().showCallsCsDialog();
        }
    }

    @Override
    public void onDestroyView() {
        // Lets the drag controller release what it holds on the view before the view hierarchy is
        // destroyed.
        mPreviewDragController.onDestroy();
        super.onDestroyView();
    }

    /**
     * Cleanup all UI components.
     */
    private void cleanupUIComponents() {
        // UI components
        List<ContentShare<?>> contentShares = getActiveContentShares();
        // Same colour rule as the end of updateUIComponents: black behind any active share,
        // transparent when there is none, so the call screen underneath shows through.
        int colorRes = (contentShares.isEmpty() ? android.R.color.transparent : android.R.color
                .black);
        View vContainer = getView().findViewById(R.id.content_share_container);
        vContainer.setBackgroundColor(CompatibilityUtils.getColor(colorRes));

        // Small holder
        View smallHolder = getView().findViewById(R.id.content_share_small_holder);
        // All four holder views are hidden; updateUIComponents makes the needed ones visible again
        // on resume.
        smallHolder.setVisibility(View.GONE);

        View smallHolderActions = getView().findViewById(R.id.content_share_small_holder_actions);
        smallHolderActions.setVisibility(View.GONE);

        // Large holder
        View largeHolder = getView().findViewById(R.id.content_share_large_holder);
        largeHolder.setVisibility(View.GONE);

        View largeHolderActions = getView().findViewById(R.id.content_share_large_holder_actions);
        largeHolderActions.setVisibility(View.GONE);
    }

    private List<ContentShare<?>> getActiveContentShares() {
        // Active shares with the current call's peer only.
        URI uri = mCallsController.getUri();

        ContentShareFilter filter = new ContentShareFilter().setPeer(uri);
        return getActiveContentShares(filter);
    }

    /**
     * Asks the manager for shares matching the filter and drops those ContentShareUtils does not
     * consider active.
     */
    private List<ContentShare<?>> getActiveContentShares(ContentShareFilter filter) {
        List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(filter);

        // Removal goes through the iterator so the list can be trimmed while it is traversed
        // without a ConcurrentModificationException.
        Iterator<ContentShare<?>> iterator = contentShares.iterator();
        while (iterator.hasNext()) {
            ContentShare<?> contentShare = iterator.next();

            if (!ContentShareUtils.GeneralUtils.isActive(contentShare)) {
                iterator.remove();
            }
        }

        return contentShares;
    }

    /**
     * Gets if a content share has a pending action or not. A content share has a pending action
     * if an incoming content share has not been accepted or if an outgoing content share has
     * not been cancelled.
     *
     * @param contentShare Content share to verify
     * @return Boolean indicating if a content share has a pending action or not
     */
    private boolean isPending(ContentShare<?> contentShare) {
        // Starts false, so any state not listed below, such as FT_STATE_TRANSFERRING or
        // STATE_CONNECTED, counts as not pending.
        boolean result = false;
        switch (contentShare.getType()) {
            case IMAGE_SHARE: {
                ImageShare imageShare = (ImageShare) contentShare;
                FileTransferInfo.State state = imageShare.getObject().getState();
                switch (state) {
                    // Image shares still being set up or waiting to be accepted or queued count as
                    // pending.
                    case FT_STATE_CONNECTING:
                    case FT_STATE_PENDING_ACCEPT:
                    case FT_STATE_TRANSFER_QUEUE:
                        result = true;
                        break;
                }
                break;
            }
            case VIDEO_SHARE: {
                VideoShare videoShare = (VideoShare) contentShare;
                Call.State state = videoShare.getObject().getState();
                switch (state) {
                    // Video shares still calling, connecting or ringing count as pending.
                    case STATE_CALLING:
                    case STATE_CONNECTING:
                    case STATE_RINGING:
                        result = true;
                        break;
                }
                break;
            }
            default:
                // Any other share type is logged and reported as not pending.
                ReportManagerAPI.warn(TAG, "Unexpected type: " + contentShare.getType());
                break;
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // Repeats the renderer teardown done in onPause; the null checks inside
        // destroyVideoRenderer skip surfaces that were already released.
        destroyVideoRenderer();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ReportManagerAPI.debug(TAG, "onActivityResult. requestCode=" + requestCode + "; resultCode=" + resultCode
                + "; data=" + data);

        @SuppressWarnings("ConstantConditions")
        boolean validResultData = (resultCode == Activity.RESULT_OK && data != null);

        if (validResultData) {
            URI uri = mCallsController.getUri();

            // No peer URI means there is no call to share with, so the result is logged and
            // dropped.
            if (uri != null) {
                // Verify if we have any pending content share
                ContentShareFilter filter = new ContentShareFilter().setPeer(uri).setIncoming(true);
                List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(filter);
                for (ContentShare<?> contentShare : contentShares) {
                    if (isPending(contentShare)) {
                        ReportManagerAPI.debug(TAG, "onActivityResult. An incoming content share is " +
                                "pending. Discarding this one.");
                        return;
                    }
                }

                // No pending content share. Proceed normally
                switch (requestCode) {
                    // The image path is taken from Values.outputFileUri rather than from the
                    // result data.
                    case 1: {
                        FileStorePath cameraFilePath = new FileStorePath(Values.outputFileUri.getPath(), FileStorePath.View.ORIGINAL);
                        startImageShare(uri, cameraFilePath);
                        break;
                    }
                    // Code 2 is the request shareFromCamera starts; the picture arrives as a Uri
                    // extra and is turned into a file path before sharing.
                    case 2: {
                        Uri picture = data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
                        String filePathStr = Utils.getFilePath(picture);
                        FileStorePath customCameraFilePath = new FileStorePath(filePathStr, FileStorePath.View.ORIGINAL);
                        startImageShare(uri, customCameraFilePath);
                        break;
                    }
                    // Code 5 is the request shareFromGallery starts; GalleryFileHandler either
                    // returns a usable path through onSuccess or calls back to reopen the gallery
                    // or the camera.
                    case 5: {
                        new GalleryFileHandler().processResult(data, new GalleryFileHandler.ICallback() {

                            @Override
                            public void shareFromGallery() {
                                CallsContentShareFragment.this.shareFromGallery();
                            }

                            @Override
                            public void shareFromCamera() {
                                CallsContentShareFragment.this.shareFromCamera();
                            }

                            @Override
                            public void onSuccess(FileStorePath imagePath) {
                                // uri is the local checked non-null above, so the share goes to
                                // the same peer the result was checked against.
                                startImageShare(uri, imagePath);
                            }
                        });

                        break;
                    }
                    default:
                        ReportManagerAPI.warn(TAG, "Unexpected request code: " + requestCode);
                        // Codes not started by this fragment are passed on to the superclass after
                        // the warning.
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }

            } else {
                // Logs the null uri that led here.
                ReportManagerAPI.error(TAG, "onActivityResult. Unregistered call for uri " + uri);
            }

        } else {
            // Invalid result code or invalid data returned
            ReportManagerAPI.warn(TAG, "onActivityResult. Invalid result data.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Needs to load the ratio again
        mRatioLoaded = false;
        mPreviewDragController.onConfigurationChanged();
    }

    /**
     * Updates all UI components.
     */
    private synchronized void updateUIComponents() {
        ReportManagerAPI.debug(TAG, "updateUIComponents");

        // Posted runnables can arrive after the view has been destroyed, so there is nothing to
        // update then.
        if (getView() == null) {
            return;
        }
        // cancel(false) does not interrupt a decode already running, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so a stale bitmap is not applied to the rebuilt
        // holders.
        if (mCurrentTask != null) {
            mCurrentTask.cancel(false);
        }
        // Hide all holders and buttons by default
        List<ContentShare<?>> contentShares = getActiveContentShares();
        if (contentShares.size() == 0) {
            // Passing two nulls reaches the final else of setVideoRenderer, which destroys the
            // renderer.
            setVideoRenderer(null, null);
            hideSmallHolder();
            hideLargeHolder();
            setContentShareButtons(null, null);

        } else if (contentShares.size() == 1) {
            // If there is only 1 content share, show it on the large holder
            ContentShare<?> contentShare = contentShares.get(0);
            // An incoming share goes to the renderer's incoming slot and an outgoing one to the
            // outgoing slot; either way the image is drawn in the large holder.
            if (contentShare.isIncoming()) {
                // Set video renderer
                setVideoRenderer(contentShare, null);
            } else {
                // Set video renderer
                setVideoRenderer(null, contentShare);
            }
            // Set large holder
            setLargeHolder(contentShare);

            // Remove the existing small view
            hideSmallHolder();

            // Set content share buttons
            if (contentShare.isIncoming()) {
                // Buttons follow the same direction split: incoming gets the large-holder cancel,
                // outgoing gets the small-holder cancel and switch camera.
                setContentShareButtons(contentShare, null);
            } else {
                setContentShareButtons(null, contentShare);
            }

        } else if (contentShares.size() == 2) {
            // 2 content shares. show incoming in large holder, outgoing in small holder
            ContentShare<?> incomingContentShare;
            ContentShare<?> outgoingContentShare;
            // Only the first element's direction is checked; for example [outgoing, incoming]
            // takes the else branch, so the second element becomes the incoming share.
            if (contentShares.get(0).isIncoming()) {
                // First is incoming
                incomingContentShare = contentShares.get(0);
                outgoingContentShare = contentShares.get(1);
            } else {
                // Second is incoming
                incomingContentShare = contentShares.get(1);
                outgoingContentShare = contentShares.get(0);
            }

            // Set video renderer
            setVideoRenderer(incomingContentShare, outgoingContentShare);

            // Set large and small holder
            setLargeHolder(incomingContentShare);
            setSmallHolder(outgoingContentShare);

            // Set content share buttons
            setContentShareButtons(incomingContentShare, outgoingContentShare);
        }

        // UI components
        int colorRes = (contentShares.isEmpty() ? android.R.color.transparent : android.R.color
                .black);
        View vContainer = getView().findViewById(R.id.content_share_container);
        vContainer.setBackgroundColor(CompatibilityUtils.getColor(colorRes));
    }

    /**
     * Sets up or tears down the GL renderer for the given pair. With both shares present the
     * layout type follows which of them is a connected video: both gives
     * LAYOUT_BOTH_ALWAYS_PRESENT at full size, incoming only gives LAYOUT_MAIN at full size,
     * outgoing only gives LAYOUT_PREVIEW in a thumbnail-sized box at the top-end corner. With one
     * share a connected video fills the view; anything else destroys the renderer.
     */
    private void setVideoRenderer(ContentShare<?> incomingContentShare, ContentShare<?>
            outgoingContentShare) {
        if (incomingContentShare != null && outgoingContentShare != null) {
            // 2 content shares. Verify if the incoming and/or the outgoing is an ongoing video share
            if (isOngoingVideoShare(incomingContentShare) || isOngoingVideoShare(outgoingContentShare)) {
                // initVideoRenderer returns early when already set up, so calling it on every
                // redraw keeps a single GL view.
                initVideoRenderer();

                // The params object is edited in each branch and applied once after the branch.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoHolder
                        .getLayoutParams();

                if (isOngoingVideoShare(incomingContentShare) && isOngoingVideoShare(outgoingContentShare)) {
                    // 2 video shares
                    VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_BOTH_ALWAYS_PRESENT);

                    // When we have both video shares active, the main image should occupy the full space
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.rightMargin = 0;
                    params.topMargin = 0;

                } else if (isOngoingVideoShare(incomingContentShare)) {
                    // Only 1 video share: incoming video share
                    VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_MAIN);

                    // The incoming video share occupies the full space
                    params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    params.rightMargin = 0;
                    params.topMargin = 0;

                    // Small holder should be over the video
                    final View holder = getView().findViewById(R.id.content_share_small_holder);
                    holder.bringToFront();

                    // Before KitKat, bringToFront only takes effect on screen after an explicit
                    // requestLayout and invalidate of the parent.
                    if (!CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
                        getView().requestLayout();
                        getView().invalidate();
                    }

                } else if (isOngoingVideoShare(outgoingContentShare)) {

                    // Only 1 video share: outgoing video share
                    VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_PREVIEW);

                    // For example, an incoming image with an outgoing connected video shrinks the
                    // GL view to a square of msg_list_item_image_thumbnail_size, padded from the
                    // top and end; onPreviewUpdate later narrows it to the camera ratio.
                    params.width = getResources().getDimensionPixelSize(
                            R.dimen.msg_list_item_image_thumbnail_size);
                    params.height = getResources().getDimensionPixelSize(
                            R.dimen.msg_list_item_image_thumbnail_size);
                    params.rightMargin = getResources().getDimensionPixelSize(
                            R.dimen.fragment_padding);
                    params.topMargin = getResources().getDimensionPixelSize(
                            R.dimen.fragment_padding_vertical);
                    params.gravity = Gravity.TOP | Gravity.END;

                    // Preview should be over the image
                    final View surfaceContainer = getView().findViewById(R.id.content_share_surface_container);
                    // The small preview is raised above the incoming image shown in the large
                    // holder.
                    surfaceContainer.bringToFront();

                    if (!CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
                        getView().requestLayout();
                        getView().invalidate();
                    }
                }
                mVideoHolder.setLayoutParams(params);

            } else {
                // Neither share is a connected video, so no GL surface is kept.
                destroyVideoRenderer();
            }
        } else if (incomingContentShare != null) {
            // 1 content share. Verify if it is an ongoing video share
            if (isOngoingVideoShare(incomingContentShare)) {
                // Only 1 incoming video share
                initVideoRenderer();

                // A single incoming connected video uses the main layout filling the whole view.
                VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_MAIN);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoHolder
                        .getLayoutParams();
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                params.rightMargin = 0;
                params.topMargin = 0;
                mVideoHolder.setLayoutParams(params);
            } else {
                destroyVideoRenderer();
            }
        } else if (outgoingContentShare != null) {
            if (isOngoingVideoShare(outgoingContentShare)) {
                initVideoRenderer();

                // A single outgoing connected video shows the camera preview filling the whole
                // view, unlike the two-share case where it is a thumbnail.
                VideoRendererAPI.setLayoutType(VideoRendererAPI.LayoutType.LAYOUT_PREVIEW);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoHolder
                        .getLayoutParams();
                params.width = FrameLayout.LayoutParams.MATCH_PARENT;
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                params.rightMargin = 0;
                params.topMargin = 0;
                mVideoHolder.setLayoutParams(params);
            } else {
                destroyVideoRenderer();
            }
        } else {
            destroyVideoRenderer();
        }
    }

    private boolean isOngoingVideoShare(ContentShare<?> contentShare) {
        // True only for a video share whose call object is in STATE_CONNECTED; null or an image
        // share gives false, so callers may pass either.
        return contentShare != null && contentShare.getType() == ContentShare.Type.VIDEO_SHARE
                && ((VideoShare) contentShare).getObject().getState() == Call.State.STATE_CONNECTED;
    }

    /**
     * Sets the content share buttons. Depending on the content
     * shares, these buttons can be shown:
     * <p/>
     * - cancel: Cancels the current content share
     * - switchCamera: Switches the current camera
     *
     * @param incomingContentShare Incoming content share
     * @param outgoingContentShare Outgoing content share
     */
    private void setContentShareButtons(ContentShare<?> incomingContentShare, ContentShare<?>
            outgoingContentShare) {
        // Cleared on every button rebuild so the next onPreviewUpdate fits the preview ratio again
        // after the layout params are reset.
        mRatioLoaded = false;
        // Buttons holders
        final View largeHolderActions = getView().findViewById(
                R.id.content_share_large_holder_actions);
        final View smallHolderActions = getView().findViewById(
                R.id.content_share_small_holder_actions);

        // Both shares present: the incoming share gets a cancel button on the large holder, the
        // outgoing one gets cancel and, for video, switch camera on the small holder.
        if (incomingContentShare != null && outgoingContentShare != null) {
            // 1 incoming + 1 outgoing: show cancel for both incoming and outgoing

            // Show incoming cancel button
            largeHolderActions.setVisibility(View.VISIBLE);
            largeHolderActions.bringToFront();

            View largeHolderCancel = largeHolderActions.findViewById(R.id.btn_cancel);
            largeHolderCancel.setVisibility(View.VISIBLE);
            // The click only asks the manager to terminate the share; nothing in this listener
            // redraws the holders.
            largeHolderCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancel incoming content share
                    ContentShareManager.getInstance().terminateContentShare(incomingContentShare);
                }
            });

            View largeHolderSwitchCamera = largeHolderActions.findViewById(
                    R.id.btn_switch_camera);
            // The large holder never shows switch camera.
            largeHolderSwitchCamera.setVisibility(View.GONE);

            // Show outgoing cancel and switchCamera buttons
            smallHolderActions.setVisibility(View.VISIBLE);
            smallHolderActions.bringToFront();

            View smallHolderCancel = smallHolderActions.findViewById(R.id.btn_cancel);
            smallHolderCancel.setVisibility(View.VISIBLE);
            smallHolderCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancel outgoing content share
                    ContentShareManager.getInstance().terminateContentShare(outgoingContentShare);
                }
            });

            View smallHolderSwitchCamera = smallHolderActions.findViewById(
                    R.id.btn_switch_camera);
            // Switch camera is only offered when the outgoing share is a video share.
            if (outgoingContentShare.getType() == ContentShare.Type.VIDEO_SHARE) {
                // Show switch camera button only for video share
                smallHolderSwitchCamera.setVisibility(View.VISIBLE);
                smallHolderSwitchCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The toggle runs on a new thread, outside the UI thread; afterwards the
                        // camera now in use is recorded on the calls controller.
                        new Thread() {
                            @Override
                            public void run() {
                                // Toggle camera
                                ContentShareUtils.VideoShareUtils.toggleCamera();
                                mCallsController.setCameraId(VideoCaptureAPI.getCurrentCamera());
                            }
                        }.start();
                    }
                });
            } else {
                smallHolderSwitchCamera.setVisibility(View.GONE);
            }

            // The right margin is fragment_padding minus half a button, so the action row overlaps
            // the preview's end edge; for example a 16px padding and 48px button give 16 - 24 =
            // -8px. actionSize / 2 is integer division, so an odd size loses half a pixel.
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) smallHolderActions.getLayoutParams();
            int actionSize = getActivity().getResources().getDimensionPixelSize(
                    R.dimen.call_preview_btn_size);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen
                    .fragment_padding) - actionSize / 2;
            params.topMargin = getResources().getDimensionPixelSize(R.dimen
                    .fragment_padding_vertical);
            smallHolderActions.setLayoutParams(params);

            // Pre-KitKat redraw after bringToFront, as in setVideoRenderer.
            if (!CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
                getView().requestLayout();
                getView().invalidate();
            }

        } else if (incomingContentShare != null) {
            // 1 incoming: Show cancel button on large holder
            largeHolderActions.setVisibility(View.VISIBLE);
            largeHolderActions.bringToFront();

            View largeHolderCancel = largeHolderActions.findViewById(R.id.btn_cancel);
            largeHolderCancel.setVisibility(View.VISIBLE);
            largeHolderCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancel incoming content share
                    ContentShareManager.getInstance().terminateContentShare(incomingContentShare);
                }
            });

            View largeHolderSwitchCamera = largeHolderActions.findViewById(
                    R.id.btn_switch_camera);
            largeHolderSwitchCamera.setVisibility(View.GONE);

            // Hide small holder actions
            smallHolderActions.setVisibility(View.GONE);

            if (!CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
                getView().requestLayout();
                getView().invalidate();
            }

        } else if (outgoingContentShare != null) {
            // 1 outgoing: Show cancel and switchCamera buttons on small holder
            smallHolderActions.setVisibility(View.VISIBLE);
            smallHolderActions.bringToFront();

            View smallHolderCancel = smallHolderActions.findViewById(R.id.btn_cancel);
            smallHolderCancel.setVisibility(View.VISIBLE);
            smallHolderCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancel outgoing content share
                    ContentShareManager.getInstance().terminateContentShare(outgoingContentShare);
                }
            });

            View smallHolderSwitchCamera = smallHolderActions.findViewById(
                    R.id.btn_switch_camera);
            if (outgoingContentShare.getType() == ContentShare.Type.VIDEO_SHARE) {
                // Show switch camera button only for video share
                smallHolderSwitchCamera.setVisibility(View.VISIBLE);
                smallHolderSwitchCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        new Thread() {
                            @Override
                            public void run() {
                                // Toggle camera
                                ContentShareUtils.VideoShareUtils.toggleCamera();
                                mCallsController.setCameraId(VideoCaptureAPI.getCurrentCamera());
                            }
                        }.start();
                    }
                });
            } else {
                smallHolderSwitchCamera.setVisibility(View.GONE);
            }

            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) smallHolderActions.getLayoutParams();
            int actionSize = getActivity().getResources().getDimensionPixelSize(
                    R.dimen.call_preview_btn_size);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen
                    .fragment_padding) - actionSize / 2;
            params.topMargin = getResources().getDimensionPixelSize(R.dimen
                    .fragment_padding_vertical);
            smallHolderActions.setLayoutParams(params);

            // Hide large holder actions
            largeHolderActions.setVisibility(View.GONE);

            if (!CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.KITKAT)) {
                getView().requestLayout();
                getView().invalidate();
            }

        } else {
            // No content share: hide both holder actions
            smallHolderActions.setVisibility(View.GONE);
            largeHolderActions.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the content share on the large holder.
     *
     * @param contentShare Content share to display on large holder
     */
    private void setLargeHolder(ContentShare<?> contentShare) {
        // Image shares are decoded on mExecutor and drawn when the decode finishes; video shares
        // hide the holder because video is drawn by the GL renderer instead.
        ReportManagerAPI.debug(TAG, "setLargeHolder. contentShare=" + contentShare);
        switch (contentShare.getType()) {
            case IMAGE_SHARE: {
                final ImageShare imageShare = (ImageShare) contentShare;
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // onPreExecute runs on the UI thread during executeOnExecutor, so
                        // mCurrentTask already points at this task before the decode starts.
                        mCurrentTask = this;
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // Decoding, rotation and resizing happen here, off the UI thread.
                        return getBitmap(imageShare);
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        ReportManagerAPI.debug(TAG, "setLargeHolder. Applying changes. " +
                                "imageShare=" + String.valueOf(imageShare));

                        // The decode may finish after the fragment lost its activity or view, in
                        // which case the bitmap is not applied.
                        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

                            View holder = getView().findViewById(R.id.content_share_large_holder);
                            holder.setVisibility(View.VISIBLE);

                            // Configure picture view
                            ImageView ivPicture = (ImageView) holder.findViewById(R.id.content_share_picture);
                            ivPicture.setImageBitmap(result);
                            ivPicture.setVisibility(View.VISIBLE);

                            // Configure progress wheel
                            ProgressWheel pwProgress = (ProgressWheel) holder.findViewById(R.id.content_share_progress_wheel);
                            // The wheel is shown only while the transfer is in
                            // FT_STATE_TRANSFERRING, seeded with the manager's last stored
                            // progress; later values arrive through onImageShareProgressUpdated.
                            FileTransferInfo.State state = imageShare.getObject().getState();
                            if (state == FileTransferInfo.State.FT_STATE_TRANSFERRING) {
                                ContentShareManager.ImageShareProgress progress = ContentShareManager.getInstance().getImageShareProgress(imageShare.getId());
                                setProgressWheel(pwProgress, progress);

                            } else {
                                pwProgress.setVisibility(View.GONE);
                            }
                            // Cleared only when the result was applied; a task that skipped the
                            // guard stays referenced until the next redraw cancels it.
                            mCurrentTask = null;
                        }
                    }
                };
                task.executeOnExecutor(mExecutor);

                break;
            }
            case VIDEO_SHARE: {
                View holder = getView().findViewById(R.id.content_share_large_holder);
                holder.setVisibility(View.GONE);
                break;
            }
            default:
                ReportManagerAPI.warn(TAG, "Unexpected type: " + contentShare.getType());
                break;
        }
    }

    /**
     * Picks which file to show: a received incoming image or a failed one with a file shows the
     * full file and may report decode errors; an incoming image still in progress shows its
     * thumbnail blurred; an outgoing image shows the original file without error messages.
     */
    private Bitmap getBitmap(ImageShare imageShare) {
        Bitmap bitmap;
        if (imageShare.isIncoming()) {
            FileTransferInfo.State state = imageShare.getObject().getState();
            switch (state) {
                case FT_STATE_TRANSFERRED:
                case FT_STATE_DELIVERED:
                case FT_STATE_DISPLAYED: {
                    // Display current file path
                    FileStorePath filePath = imageShare.getObject().getFilePath();
                    // true lets getBitmap show the decode-failure message, since the user expects
                    // the finished image here.
                    bitmap = getBitmap(filePath, true);
                    break;
                }
                case FT_STATE_FAILED: {
                    // If there is a file attached, display it
                    FileStorePath filePath = imageShare.getObject().getFilePath();
                    bitmap = getBitmap(filePath, true);
                    break;
                }
                default: {
                    // Display thumbnail with blur effect
                    FileStorePath filePath = imageShare.getObject().getThumbnailPath();
                    // The thumbnail is decoded without user messages because a missing thumbnail
                    // is shown as an empty holder.
                    bitmap = getBitmap(filePath, false);
                    if (bitmap != null) {
                        try {
                            bitmap = BitmapUtils.blurBitmap(bitmap);

                        } catch (OutOfMemoryError ex) {
                            // Image too big
                            ReportManagerAPI.warn(TAG, "Unable to apply blur effect to image");
                        }
                    }
                    break;
                }
            }
        } else {
            // Outgoing. Display original file path
            FileStorePath filePath = imageShare.getObject().getFilePath();
            // Outgoing images use false, so a decode failure is only logged.
            bitmap = getBitmap(filePath, false);
        }
        return bitmap;
    }

    /**
     * Gets a bitmap from a file store path.
     *
     * @param filePath      File path from which the bitmap should be decoded
     * @param isTransfered  Flag indicating if the image is already transfered (allow show messages)
     * @return The decoded bitmap fitting the current display measures
     */
    private Bitmap getBitmap(FileStorePath filePath, boolean isTransfered) {
        // Decodes the file sampled to the display size, corrects its orientation, then fits it to
        // the screen with resizeToFit. Returns null when the path is null, the file is missing or
        // decoding fails; in those cases the user message appears only when isTransfered is true.
        Bitmap bitmap = null;
        if (filePath != null && FileStore.exists(filePath)) {
            // Get display measures
            Point displayMeasures = Utils.getDisplayDimensions(getActivity());

            // Resize bitmap according to display measures
            Bitmap sharedImage = ImageResizer.decodeSampledBitmapFromFile(
                    FileStore.fullpath(filePath), displayMeasures.x, displayMeasures.y);

            // Handles the orientation and recalculate the bitmap according to display measures
            sharedImage = BitmapUtils.handleRotation(FileStore.fullpath(filePath), sharedImage, -1);

            if (sharedImage == null) {
                ReportManagerAPI.error(TAG, "Invalid file path: " + filePath);
                if (isTransfered) {
                    CallUtils.GeneralUtils.showMessage(R.string.imageshare_unable_to_decode, Toast.LENGTH_SHORT);
                }
            } else {
                bitmap = ContentShareUtils.ImageShareUtils.resizeToFit(sharedImage,
                        getActivity());
            }
        } else {
            ReportManagerAPI.error(TAG, "Invalid file path: " + filePath);
            if (isTransfered) {
                CallUtils.GeneralUtils.showMessage(R.string.imageshare_unable_to_decode, Toast.LENGTH_SHORT);
            }
        }
        return bitmap;
    }

    /**
     * Sets a progress wheel.
     *
     * @param pwProgress Progress wheel
     * @param progress   Progress info
     */
    private void setProgressWheel(ProgressWheel pwProgress, ContentShareManager.ImageShareProgress progress) {
        // The percentage is passed with a maximum of 100, and the same value is passed again as
        // the third argument.
        int percentage = getProgressPercentage(progress);
        pwProgress.setVisibility(View.VISIBLE);
        pwProgress.setProgress(percentage, 100, percentage);
    }

    /**
     * Gets the progress percentage.
     *
     * @param progress Progress info
     * @return Progress percentage
     */
    private int getProgressPercentage(ContentShareManager.ImageShareProgress progress) {
        // Transferred over total, times 100, truncated: 300 of 1200 bytes gives 25, and 999 of
        // 1000 gives 99 rather than 100. A null progress or a zero total gives 0, which avoids
        // dividing by zero.
        if (progress != null && progress.total != 0) {
            return (int) (((double) progress.transferred / progress.total) * 100);

        } else {
            return 0;
        }
    }

    /**
     * Sets the content share on the small holder.
     *
     * @param contentShare Content share to display on small holder
     */
    private void setSmallHolder(ContentShare<?> contentShare) {
        // Outgoing image shares are decoded on mExecutor like setLargeHolder, but the file is
        // checked before the task starts, so a missing file shows a message and leaves the small
        // holder as it was.
        ReportManagerAPI.debug(TAG, "setSmallHolder. contentShare=" + contentShare);
        switch (contentShare.getType()) {
            case IMAGE_SHARE: {
                final ImageShare imageShare = (ImageShare) contentShare;
                final FileStorePath filePath = imageShare.getObject().getFilePath();
                if (!FileStore.exists(filePath)) {
                    ReportManagerAPI.error(TAG, "Invalid file path: " + filePath);
                    CallUtils.GeneralUtils.showMessage(R.string.imageshare_unable_to_decode, Toast.LENGTH_SHORT);
                    break;
                }

                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        mCurrentTask = this;
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        ReportManagerAPI.debug(TAG, "setSmallHolder. Applying changes. " +
                                "imageShare=" + String.valueOf(imageShare));
                        // Same decode steps as getBitmap(FileStorePath, boolean), but a decode
                        // failure always shows the message here.
                        Bitmap bitmap;

                        // Get display measures
                        Point displayMeasures = Utils.getDisplayDimensions(getActivity());

                        // Resize bitmap according to display measures
                        Bitmap sharedImage = ImageResizer.decodeSampledBitmapFromFile(
                                FileStore.fullpath(filePath), displayMeasures.x, displayMeasures.y);

                        // Handles the orientation and recalculate the bitmap according to display measures
                        sharedImage = BitmapUtils.handleRotation(FileStore.fullpath(filePath), sharedImage, -1);

                        if (sharedImage == null) {
                            ReportManagerAPI.error(TAG, "Invalid file path: " + String.valueOf(filePath));
                            CallUtils.GeneralUtils.showMessage(R.string.imageshare_unable_to_decode,
                                    Toast.LENGTH_SHORT);
                            bitmap = null;
                        } else {
                            bitmap = ContentShareUtils.ImageShareUtils.resizeToFit(sharedImage,
                                    getActivity());
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // The bitmap decoding would be done in background, it would be possible
                        // the fragment attached to the activity would be gone, test it to avoid
                        // a possible exception.
                        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

                            View holder = getView().findViewById(R.id.content_share_small_holder);
                            holder.setVisibility(View.VISIBLE);

                            // Configure picture view
                            ImageView ivPicture = (ImageView) holder.findViewById(R.id.content_share_picture);
                            ivPicture.setImageBitmap(result);
                            ivPicture.setVisibility(View.VISIBLE);

                            // Configure progress wheel
                            ProgressWheel pwProgress = (ProgressWheel) holder.findViewById(R.id.content_share_progress_wheel);
                            FileTransferInfo.State state = imageShare.getObject().getState();
                            if (state == FileTransferInfo.State.FT_STATE_TRANSFERRING) {
                                ContentShareManager.ImageShareProgress progress = ContentShareManager.getInstance().getImageShareProgress(imageShare.getId());
                                setProgressWheel(pwProgress, progress);

                            } else {
                                pwProgress.setVisibility(View.GONE);
                            }
                            // Cleared only when the result was applied, as in setLargeHolder.
                            mCurrentTask = null;
                        }
                    }
                };
                task.executeOnExecutor(mExecutor);
                break;
            }
            case VIDEO_SHARE: {
                // Video shares are drawn by the renderer, so the small image holder is hidden.
                View holder = getView().findViewById(R.id.content_share_small_holder);
                holder.setVisibility(View.GONE);
                break;
            }
            default:
                ReportManagerAPI.warn(TAG, "Unexpected type: " + contentShare.getType());
                break;
        }
    }

    /**
     * Hides the large holder.
     */
    private void hideLargeHolder() {
        // runOnUiThread runs the action at once when already on the UI thread, so from
        // updateUIComponents the holder is hidden before its next step runs.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View holder = getView().findViewById(R.id.content_share_large_holder);
                    holder.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Hides the small holder.
     */
    private void hideSmallHolder() {
        // Same posting rule as hideLargeHolder.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View holder = getView().findViewById(R.id.content_share_small_holder);
                    holder.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Only outgoing video shares with the peer are checked: with none, the image chooser dialog
     * opens; with one, the user is first asked whether to close the camera, see
     * showConcurrentOutgoingVideoDialog.
     */
    public void startImageShare(URI peer) {
        ContentShareFilter filter = new ContentShareFilter().setPeer(peer).setIncoming(false).setType(ContentShare.Type.VIDEO_SHARE);
        List<ContentShare<?>> outgoingContentShares = ContentShareManager.getInstance().getContentShares(filter);
        if (outgoingContentShares.isEmpty()) {
            showImageShareDialog(); // Show new content share dialog

        } else {
            // There is one concurrent outgoing video share. Ask user if he wants to terminate it
            showConcurrentOutgoingVideoDialog(peer);
        }
    }

    /**
     * Starts an image share given a peer and a file.
     *
     * @param peer      Peer to which start the image share
     * @param imageFile Image to share
     */
    private void startImageShare(final URI peer, final FileStorePath imageFile) {
        // Check if exist any outgoing content share
        ContentShareFilter filter = new ContentShareFilter().setPeer(peer).setIncoming(false);
        List<ContentShare<?>> outgoingContentShares = ContentShareManager.getInstance().getContentShares(filter);
        if (outgoingContentShares.isEmpty()) {
            // No outgoing content shares detected. Start image share
            ContentShareManager.getInstance().startImageShare(peer, imageFile);

        } else {
            // Terminate outgoing content shares and start the new content share
            ContentShareManager.getInstance().terminateContentShares(filter, new ContentShareManager.IContentSharesTerminatedCallback() {
                @Override
                public void onContentSharesTerminated() {
                    // The start is deferred to the callback so it happens after the termination of
                    // the outgoing shares.
                    ContentShareManager.getInstance().startImageShare(peer, imageFile);
                }
            });
        }
    }

    /**
     * Starts a video share given a peer.
     *
     * @param peer Peer to which start the video share
     */
    public void startVideoShare(final URI peer) {
        // Check if exist any outgoing content share
        ContentShareFilter filter = new ContentShareFilter().setPeer(peer).setIncoming(false);
        List<ContentShare<?>> outgoingContentShares = ContentShareManager.getInstance().getContentShares(filter);
        if (outgoingContentShares.isEmpty()) {
            // No outgoing content shares detected. Start video share
            ContentShareManager.getInstance().startVideoShare(peer);

        } else {
            // Terminate outgoing content share and start the new content share
            ContentShareManager.getInstance().terminateContentShares(filter, new ContentShareManager.IContentSharesTerminatedCallback() {
                @Override
                public void onContentSharesTerminated() {
                    ContentShareManager.getInstance().startVideoShare(peer);
                }
            });
        }
    }

    /**
     * Restores the speaker once no video share with the peer remains in the manager's list. If the
     * state stored before the share is anything but ON, the speaker is turned off; the entry is
     * then removed. For example, NONE at connect time is stored as OFF when the speaker is turned
     * on, so here it is turned off again, while ON leaves it on.
     */
    private void disableSpeakerStateFromVideoShareFinished() {
        URI uri = mCallsController.getUri();
        if (uri != null) {
            ContentShareFilter filter = new ContentShareFilter().setType(ContentShare.Type.VIDEO_SHARE).setPeer(uri);
            List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(filter);

            if (contentShares.isEmpty()) {
                if (!CallsManager.getInstance().getSpeakerStateBeforeContentShare().containsKey(uri)) {
                    // No speaker state was stored for this call
                } else if (CallsManager.getInstance().getSpeakerStateBeforeContentShare().get(uri) != CallUtils.CallSpeakerState.ON) {
                    setSpeakerState(false);
                }

                // Removed in both cases so the next video share records a fresh state.
                CallsManager.getInstance().getSpeakerStateBeforeContentShare().remove(uri);
            }
        }
    }

    private void setSpeakerState(boolean setEnable) {
        ReportManagerAPI.debug(TAG, "request set speaker enable: " + setEnable);
        // Logged first, then handed to CallUtils.
        CallUtils.SoundUtils.setSpeakerphone(setEnable);
    }

    /**
     * Asks the user through an intent to choose an image from the gallery.
     */
    private void shareFromGallery() {
        // Share photo from gallery
        Intent intent = new Intent();
        // Any image type, openable content only, shown through a chooser titled "Select file".
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent = Intent.createChooser(intent, "Select file");

        // Started from the parent fragment with request code 5, the code onActivityResult hands to
        // GalleryFileHandler.
        getParentFragment().startActivityForResult(intent, 5);
    }

    /**
     * Asks the user through an intent to take a picture.
     */
    private void shareFromCamera() {
        // Does nothing when there is no peer URI; request code 2 is the one onActivityResult reads
        // the CAMERA_PICTURE extra for.
        URI uri = mCallsController.getUri();
        if (uri != null) {
            // Share photo from camera
            getParentFragment().startActivityForResult(IntentCreator.Multimedia.startCameraPhotoCapture(
                    getActivity(), uri), 2);
        }
    }

    /**
     * Pending actions such as dialogs and messages run on the calling thread, while the redraw is
     * posted to the UI thread and skipped when the activity is gone or finishing.
     */
    @Override
    public synchronized void onContentShareStateChanged(ContentShare<?> contentShare) {
        // Verify content share state
        execPendingContentShareActions(contentShare);

        // Update UI
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUIComponents();
                }
            });
        }
    }

    /**
     * Turns a share's current state into user feedback. For images: cancelled shows the canceled
     * message, paused, failed or expired shows the not-available message, pending accept opens the
     * accept or waiting dialog, and connecting dismisses it. For video: calling or ringing opens a
     * dialog, connecting dismisses the outgoing waiting dialog, connected handles speaker and
     * preview padding, disconnected, null and unknown reset the GL renderer. States not listed do
     * nothing.
     */
    private void execPendingContentShareActions(ContentShare<?> contentShare) {
        switch (contentShare.getType()) {
            case IMAGE_SHARE: {
                ImageShare imageShare = (ImageShare) contentShare;
                FileTransferInfo.State state = imageShare.getObject().getState();
                switch (state) {
                    case FT_STATE_CANCELLED_LOCALLY: // Show terminated message to user
                    case FT_STATE_CANCELLED_REMOTELY: // Show terminated message to user
                        CallUtils.GeneralUtils.showMessage(R.string.content_share_canceled, Toast.LENGTH_SHORT);
                        // Incoming shares own the accept dialog and outgoing shares own the
                        // waiting dialog, so only the matching one is dismissed.
                        if (imageShare.isIncoming()) {
                            DialogManager.dismissDialog("Accept incoming image share");
                        } else {
                            DialogManager.dismissDialog("Cancel current image share");
                        }
                        break;
                    case FT_STATE_PENDING_RESUME:
                    case FT_STATE_FAILED:
                    case FT_STATE_EXPIRED:
                        CallUtils.GeneralUtils.showMessage(R.string.content_share_is_not_available, Toast.LENGTH_SHORT);
                        if (imageShare.isIncoming()) {
                            DialogManager.dismissDialog("Accept incoming image share");
                        } else {
                            DialogManager.dismissDialog("Cancel current image share");
                        }
                        break;
                    // Incoming shares ask the user to accept; outgoing shares show a cancellable
                    // waiting dialog.
                    case FT_STATE_PENDING_ACCEPT:
                        if (imageShare.isIncoming()) {
                            showImageShareAcceptDialog(imageShare);
                        } else {
                            showImageShareWaitingDialog(imageShare);
                        }
                        break;
                    case FT_STATE_CONNECTING:
                        // Dismiss accept/waiting dialogs
                        if (imageShare.isIncoming()) {
                            DialogManager.dismissDialog("Accept incoming image share");
                        } else {
                            DialogManager.dismissDialog("Cancel current image share");
                        }
                        break;
                }
                break;
            }
            case VIDEO_SHARE: {
                VideoShare videoShare = (VideoShare) contentShare;
                Call.State state = videoShare.getObject().getState();
                switch (state) {
                    // Same split as for images: accept dialog for incoming, waiting dialog for
                    // outgoing.
                    case STATE_CALLING:
                    case STATE_RINGING:
                        if (videoShare.isIncoming()) {
                            showVideoShareAcceptDialog(videoShare);
                        } else {
                            showVideoShareWaitingDialog(videoShare);
                        }
                        break;
                    case STATE_CONNECTING: {
                        // Dismiss waiting dialog of an outgoing video share
                        if (!videoShare.isIncoming()) {
                            DialogManager.dismissDialog("Cancel current video share");
                        }
                        break;
                    }
                    case STATE_CONNECTED: {

                        // Turn the speaker on if no speaker state was set before the content share
                        CallsManager.getInstance().setSpeakerStateBeforeContentShareForOngoingCall(contentShare.getPeer());
                        if (CallsManager.getInstance().getSpeakerStateBeforeContentShare().get(contentShare.getPeer()) == CallUtils.CallSpeakerState.NONE) {
                            setSpeakerState(true);
                            CallsManager.getInstance().getSpeakerStateBeforeContentShare().put(contentShare.getPeer(), CallUtils.CallSpeakerState.OFF);
                        }

                        // Looks for a video share with the same peer in the opposite direction,
                        // excluding this one; when one exists both directions have video, and the
                        // drag controller gets the vertical and horizontal fragment paddings for
                        // the preview.
                        ContentShareFilter filter = new ContentShareFilter()
                                .addIdToExclude(videoShare.getId())
                                .setPeer(videoShare.getObject().getPeer())
                                .setType(ContentShare.Type.VIDEO_SHARE)
                                .setIncoming(videoShare.isIncoming() ? false : true);

                        List<ContentShare<?>> contentShares = ContentShareManager.getInstance().getContentShares(filter);
                        if (!contentShares.isEmpty()) {
                            mPreviewDragController.setPreviewPaddingVH(getResources().getDimensionPixelSize(R.dimen.fragment_padding_vertical),
                                    getResources().getDimensionPixelSize(R.dimen.fragment_padding));
                        }
                        break;
                    }
                    case STATE_DISCONNECTED: {
                        // The GL state is reset before the message and speaker restore.
                        VideoRendererAPI.resetGL(false);
                        // Show terminated message to user
                        int message;
                        if (videoShare.isIncoming()) {
                            message = R.string.call_video_share_incoming_terminated;
                        } else {
                            message = R.string.call_video_share_outgoing_terminated;
                        }
                        CallUtils.GeneralUtils.showMessage(message, Toast.LENGTH_SHORT);
                        // Runs after the termination message; it only changes the speaker when the
                        // manager no longer lists a video share with the peer.
                        disableSpeakerStateFromVideoShareFinished();

                        // Dismiss accept/waiting dialogs
                        if (videoShare.isIncoming()) {
                            DialogManager.dismissDialog("Accept incoming video share");
                        } else {
                            DialogManager.dismissDialog("Cancel current video share");
                        }

                        break;
                    }
                    case STATE_NULL:
                    case STATE_UNKNOWN: {
                        // STATE_NULL and STATE_UNKNOWN are treated as a failed video share; open
                        // dialogs are left as they are.
                        VideoRendererAPI.resetGL(false);
                        // Show failure message to user
                        CallUtils.GeneralUtils.showMessage(R.string.call_video_share_failed, Toast.LENGTH_SHORT);

                        break;
                    }
                }
                break;
            }
            default:
                ReportManagerAPI.warn(TAG, "Unexpected type: " + contentShare.getType());
                break;
        }
    }

    /**
     * Only posts a redraw; the holders are rebuilt from the active shares.
     */
    @Override
    public void onImageShareTerminated(ImageShare imageShare) {
        // Update UI
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUIComponents();
                }
            });
        }
    }

    /**
     * Routes a progress update to the right wheel: with one active share, the large holder's
     * wheel; with two, the holder of the matching direction. An image share not in the active list
     * is logged and ignored, and with three or more active shares nothing is updated.
     */
    @Override
    public void onImageShareProgressUpdated(final ImageShare imageShare, final ContentShareManager.ImageShareProgress progress) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<ContentShare<?>> contentShares = getActiveContentShares();

                    // contains relies on ContentShare equality, the same as the equals checks
                    // below.
                    if (!contentShares.contains(imageShare)) {
                        // The image share is not active
                        ReportManagerAPI.warn(TAG, "onImageShareProgressUpdated. Invalid image share: " + String.valueOf(imageShare));
                    } else if (contentShares.size() == 1) {
                        // 1 content share. Update the large holder
                        final View largeHolder = getView().findViewById(R.id.content_share_large_holder);
                        final ProgressWheel largeHolderProgress = (ProgressWheel) largeHolder.findViewById(R.id.content_share_progress_wheel);
                        setProgressWheel(largeHolderProgress, progress);

                    } else if (contentShares.size() == 2) {
                        // 2 content shares. Determine if update should be done on large or small holder
                        ContentShare<?> incomingContentShare, outgoingContentShare;
                        // Same direction split as updateUIComponents, checking only the first
                        // element.
                        if (contentShares.get(0).isIncoming()) {
                            incomingContentShare = contentShares.get(0);
                            outgoingContentShare = contentShares.get(1);
                        } else {
                            incomingContentShare = contentShares.get(1);
                            outgoingContentShare = contentShares.get(0);
                        }

                        // Update image share progress
                        if (incomingContentShare.equals(imageShare)) {
                            // Large holder
                            View largeHolder = getView().findViewById(R.id.content_share_large_holder);
                            ProgressWheel largeHolderProgress = (ProgressWheel) largeHolder.findViewById(R.id.content_share_progress_wheel);
                            setProgressWheel(largeHolderProgress, progress);

                        } else if (outgoingContentShare.equals(imageShare)) {
                            // Small holder
                            View smallHolder = getView().findViewById(R.id.content_share_small_holder);
                            ProgressWheel smallHolderProgress = (ProgressWheel) smallHolder.findViewById(R.id.content_share_progress_wheel);
                            setProgressWheel(smallHolderProgress, progress);
                        }

                    }
                }
            }
            );
        }
    }

    /**
     * Shown only if no dialog with the same id is visible, so repeated calling or ringing events
     * do not stack dialogs. The dialog is persistent, and its cancel button terminates the share;
     * onPause and execPendingContentShareActions dismiss it by id.
     */
    private void showVideoShareWaitingDialog(final ContentShare<?> contentShare) {
        if (!DialogManager.isDialogVisible("Cancel current video share")) {
            // Show waiting progress dialog
            DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Cancel current video share")
                    .title(getString(R.string.dialog_video_share_title)).icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon)).message
                            (getString(R.string.call_video_share_outgoing))
                    .persistent(true).addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            ContentShareManager.getInstance().terminateContentShare(contentShare);
                        }
                    });
            DialogManager.createDialog(params.build());
        }
    }

    /**
     * Image counterpart of the video waiting dialog, with the same id-based guard and dismissal.
     */
    private void showImageShareWaitingDialog(final ContentShare<?> contentShare) {
        if (!DialogManager.isDialogVisible("Cancel current image share")) {
            // Show waiting progress dialog
            DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Cancel current image share")
                    .title(getString(R.string.dialog_image_share_title))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                    .message(getString(R.string.call_image_share_outgoing))
                    .persistent(true)
                    .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            ContentShareManager.getInstance().terminateContentShare(contentShare);
                        }
                    });
            DialogManager.createDialog(params.build());
        }
    }

    /**
     * Shows a dialog asking the user if he wants to initiate a content share.
     */
    private void showImageShareDialog() {
        // Guarded by its id so repeated requests open one list; the two items lead to
        // shareFromCamera and shareFromGallery, whose results come back in onActivityResult.
        if (!DialogManager.isDialogVisible("Image Share options")) {
            // Release screenlock for all dialogs to be possible to intereact with them
            if (getActivity() != null && getActivity() instanceof CallsBaseCallActivity && !mIsAlreadyReleased) {
                mIsAlreadyReleased = true;
                ((CallsBaseCallActivity) getActivity()).releaseScreenLock();
            } else if (getActivity() != null && getActivity() instanceof TabNavActivity && !mIsAlreadyReleased) {
                mIsAlreadyReleased = true;
                ((TabNavActivity) getActivity()).releaseScreenLock();
            }

            // Options: take a photo with the camera or pick an image file
            DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Image Share options")
                    .title(getString(R.string.tab_share))
                    .addItem(getString(R.string.image_share_take_a_photo), null, -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            shareFromCamera();
                        }
                    }, false)
                    .addItem(getString(R.string.chat_share_image_file), null, -1, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            shareFromGallery();
                        }
                    }, false);
            DialogManager.createDialog(params.build());
        }
    }

    /**
     * Shows a dialog asking the user if he wants to accept or reject
     * an incoming image share.
     */
    private void showImageShareAcceptDialog(final ImageShare imageShare) {
        if (!DialogManager.isDialogVisible("Accept incoming image share")) {
            // Build accept dialog
            DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM).dialogId("Accept incoming image share")
                    .title(getString(R.string.dialog_image_share_title)).icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon)).persistent(true).addButton(getString(R.string.dialog_accept),
                            CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    // Accepting first terminates the other incoming shares with
                                    // the same peer, then accepts this one.
                                    DialogManager.dismissDialog(dialog);

                                    // Terminate any incoming content share
                                    ContentShareFilter filter = new ContentShareFilter()
                                            .addIdToExclude(imageShare.getId())
                                            .setPeer(imageShare.getObject().getPeer())
                                            .setIncoming(true);
                                    boolean itemsFound = ContentShareManager.getInstance().terminateContentShares(filter, new ContentShareManager.IContentSharesTerminatedCallback() {
                                                @Override
                                                public void onContentSharesTerminated() {
                                                    ContentShareManager.getInstance().acceptContentShare(imageShare);
                                                }
                                            }
                                    );

                                    // terminateContentShares reports whether anything matched;
                                    // when nothing did, the share is accepted directly, otherwise
                                    // accepting is left to the termination callback.
                                    if (!itemsFound) {
                                        ContentShareManager.getInstance().acceptContentShare(imageShare);
                                    }
                                }
                            }
                    ).addButton(getString(R.string.dialog_reject), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            // Rejection needs no other shares to be ended.
                            ContentShareManager.getInstance().rejectContentShare(imageShare);
                        }
                    });

            // Check if there is a thumbnail
            FileStorePath thumbnailPath = imageShare.getObject().getThumbnailPath();
            // With a thumbnail on disk the dialog uses a custom view showing the thumbnail and
            // sender name; otherwise the sender name is shown as a plain message.
            if (thumbnailPath != null && FileStore.exists(thumbnailPath)) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                // Get peer
                ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params()
                        .setPeer(imageShare.getObject().getPeer());
                String contactName = ContactNameFormatter.start(nameParams).toString();

                View contentShareView = inflater.inflate(R.layout.call_content_share_thumbnail_layout, null, false);
                TextView incomingText = (TextView) contentShareView.findViewById(R.id.content_share_title);
                incomingText.setText(getString(R.string.image_share_invite_received, contactName));

                // Initialize thumbnail
                String thumbnailFullpath = FileStore.fullpath(thumbnailPath);
                Bitmap thumbnail = ContentShareUtils.ImageShareUtils.getThumbnailBitmap(thumbnailFullpath);
                ImageView incomingThumbnail = (ImageView) contentShareView.findViewById(R.id.content_share_thumbnail);
                incomingThumbnail.setImageBitmap(thumbnail);

                // Set view
                params.viewType(DialogParams.ViewType.CUSTOM);
                params.externalView(contentShareView);
            } else {
                // Set peer
                URI peer = imageShare.getPeer();
                ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(peer);
                String name = ContactNameFormatter.start(nameParams).toString();
                params.message(getString(R.string.image_share_invite_received, name));
            }

            // Create dialog
            DialogManager.createDialog(params.build());

            // Play notification sound
            CallUtils.SoundUtils.playNotificationSound();
        }
    }

    /**
     * Shows a dialog asking the user if he wants to accept or reject
     * an incoming video share.
     */
    @SuppressWarnings("ConstantConditions")
    private void showVideoShareAcceptDialog(final VideoShare videoShare) {
        // Accept is the neutral button and reject the negative one; the positive Accept and Share
        // button is added only when there is no outgoing video share with the peer.
        if (!DialogManager.isDialogVisible("Accept incoming video share")) {

            // Set peer
            ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params()
                    .setPeer(videoShare.getObject().getPeer());
            String contactName = ContactNameFormatter.start(nameParams).toString();

            // Build accept dialog
            DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_MEDIUM).dialogId("Accept incoming video share")
                    .title(getString(R.string.notification_new_video_share_title))

                    .message(getString(R.string.call_new_video_share_incoming, contactName)).icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon)).persistent(true).addButton(getString
                                    (R.string.dialog_accept),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    // Accepting terminates other incoming shares with the peer
                                    // first, using the same itemsFound rule as the image accept
                                    // dialog.
                                    DialogManager.dismissDialog(dialog);
                                    // Terminate any incoming content share
                                    ContentShareFilter filter = new ContentShareFilter()
                                            .addIdToExclude(videoShare.getId())
                                            .setPeer(videoShare.getObject().getPeer())
                                            .setIncoming(true);
                                    boolean itemsFound = ContentShareManager.getInstance().terminateContentShares(filter, new ContentShareManager.IContentSharesTerminatedCallback() {
                                                @Override
                                                public void onContentSharesTerminated() {
                                                    ContentShareManager.getInstance().acceptContentShare(videoShare);
                                                }
                                            }
                                    );

                                    if (!itemsFound) {
                                        ContentShareManager.getInstance().acceptContentShare(videoShare);
                                    }
                                }
                            }
                    ).addButton(getString(R.string.dialog_reject), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            ContentShareManager.getInstance().rejectContentShare(videoShare);
                        }
                    });

            // Check if there is an outgoing content share
            ContentShareFilter filter = new ContentShareFilter().setPeer(videoShare.getObject().getPeer()).setType(ContentShare.Type.VIDEO_SHARE).setIncoming(false);
            List<ContentShare<?>> outgoingContentShares = ContentShareManager.getInstance().getContentShares(filter);

            if (outgoingContentShares.isEmpty()) {
                // No outgoing content shares detected. Show an 'Accept and Share' button
                params.addButton(getString(R.string.dialog_accept_and_share), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);

                        // Terminate any incoming, outgoing content share and accept the new one
                        ContentShareFilter filter = new ContentShareFilter()
                                .addIdToExclude(videoShare.getId())
                                .setPeer(videoShare.getObject().getPeer());
                        boolean itemsFound = ContentShareManager.getInstance().terminateContentShares(filter, new ContentShareManager.IContentSharesTerminatedCallback() {
                                    @Override
                                    public void onContentSharesTerminated() {
                                        ContentShareManager.getInstance().acceptContentShare(videoShare);
                                        ContentShareManager.getInstance().startVideoShare(videoShare.getPeer());
                                    }
                                }
                        );

                        // Nothing to terminate, so accept and start happen at once.
                        if (!itemsFound) {
                            ContentShareManager.getInstance().acceptContentShare(videoShare);
                            ContentShareManager.getInstance().startVideoShare(videoShare.getPeer());
                        }
                    }
                });
            }

            // Create dialog
            DialogManager.createDialog(params.build());

            // Play notification sound
            CallUtils.SoundUtils.playNotificationSound();
        }
    }

    /**
     * Shows a dialog asking the user if he wants to close an
     * already open camera.
     */
    private void showConcurrentOutgoingVideoDialog(final URI peer) {
        // OK terminates all outgoing shares with the peer and then calls startImageShare again,
        // which now finds no outgoing video share and opens the image chooser; cancel only
        // dismisses.
        if (!DialogManager.isDialogVisible("Camera already open")) {
            // Show question dialog
            DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Camera already open")
                    .title(getString(R.string.tab_share)).icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon)).message(getString(R.string.call_concurrent_content_share)).addButton
                            (
                                    getString(R.string.call_button_ok),
                                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);

                                            // Terminate outgoing content shares and start the new content share
                                            ContentShareFilter filter = new ContentShareFilter().setPeer(peer).setIncoming(false);
                                            boolean itemsFound = ContentShareManager.getInstance().terminateContentShares(filter, new ContentShareManager.IContentSharesTerminatedCallback() {
                                                        @Override
                                                        public void onContentSharesTerminated() {
                                                            startImageShare(peer);
                                                        }
                                                    }
                                            );

                                            // With no outgoing share found the retry runs straight
                                            // away.
                                            if (!itemsFound) {
                                                startImageShare(peer);
                                            }
                                        }
                                    }
                            ).addButton(getString(R.string.call_button_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    });
            DialogManager.createDialog(params.build());
        }
    }

    /**
     * Uses the current call, falling back to the current CS call, and does nothing when there is
     * none or when it is a video call. The setup runs once while mVideoHolder is null: a dummy
     * surface is attached as the camera preview target, then the GL view is created, added to the
     * surface container and handed to VideoRendererAPI.
     */
    private synchronized void initVideoRenderer() {
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        if (currentCall == null) {
            // get the cs call
            currentCall = CallsCSManager.getInstance().getCurrentCSCall();

        }
        if (currentCall != null && !currentCall.isVideoCall()) {
            // Use the camera currently selected for the call
            ContentShareUtils.VideoShareUtils.setCamera(currentCall.getCameraId());

            // If video renderer not initialized, initialize and add to layout
            boolean isVideoRendererInitialized = (mVideoHolder != null);

            if (!isVideoRendererInitialized) {
                // Video share uses the camera, this requires to set up a surface
                // for the previews. Set up 'dummy' surface and attach the preview
                // to it
                mDummySurface = new SurfaceView(getActivity());
                mSurfaceHolder.setVisibility(View.VISIBLE);
                mSurfaceHolder.addView(mDummySurface);
                VideoCaptureAPI.setSurfaceHolder(mDummySurface.getHolder());

                // Sharpening is taken from the user preference.
                VideoRendererAPI.setRemoteImageSharp(Preferences.getImageSharpen().value());

                // Set default preview position (top right)
                mPreviewDragController.setPreviewPosition(VideoRendererAPI.PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT);

                // Set up OpenGL view
                mVideoHolder = new GLSurfaceView(getActivity());
                ViewGroup flSurfaceContainer = (ViewGroup) getView().findViewById(R.id.content_share_surface_container);
                flSurfaceContainer.addView(mVideoHolder);
                VideoRendererAPI.init(mVideoHolder);

                // Add touch listener
                mVideoHolder.setOnTouchListener(mPreviewDragController);

                // Reset dummy surface to 1x1 size
                int size = 1;
                // The layout params are read after addView, which is what gives the surface params
                // to shrink to 1x1 pixel.
                ViewGroup.LayoutParams params = mDummySurface.getLayoutParams();
                params.height = size;
                params.width = size;
                mDummySurface.setLayoutParams(params);
            }

        }
    }

    /**
     * Same call lookup and video-call exclusion as initVideoRenderer. The camera target and the
     * renderer are detached first, then the GL view's surface is released and the field cleared,
     * and finally the views are removed and the dummy surface released, the last step only while
     * the activity and view still exist.
     */
    private synchronized void destroyVideoRenderer() {

        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        if (currentCall == null) {
            // get the cs call
            currentCall = CallsCSManager.getInstance().getCurrentCSCall();

        }
        if (currentCall != null && !currentCall.isVideoCall()) {

            // Reset camera preview, use null surface holder
            VideoCaptureAPI.setSurfaceHolder(null);

            // Cleanup video renderer
            VideoRendererAPI.init(null);
            if (mVideoHolder != null) {
                // Clearing mVideoHolder here makes the next initVideoRenderer build a new GL view.
                mVideoHolder.getHolder().getSurface().release();
                mVideoHolder.setBackgroundDrawable(null);
                mVideoHolder.setVisibility(View.GONE);
                mVideoHolder = null;
            }

            // Release the surface holder and remove the dummy surface holder
            if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
                ViewGroup flSurfaceContainer = (ViewGroup) getView().findViewById(R.id.content_share_surface_container);

                // Removing both views
                flSurfaceContainer.removeAllViews();
                mSurfaceHolder.removeView(mDummySurface);

                // Release
                if (mDummySurface != null) {
                    mDummySurface.getHolder().getSurface().release();
                    mDummySurface = null;
                }
            }
        }
    }

    @Override
    public void onCallAudioStateChanged() {
        // Audio changes only trigger a redraw, posted to the UI thread when the activity is still
        // alive.
        ReportManagerAPI.debug(TAG, "onCallAudioStateChanged");

        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUIComponents();
                }
            });
        }
    }

    @Override
    public boolean isDragAllowed() {
        // Counts video shares of any peer and any state listed by the manager; dragging is allowed
        // only at exactly two.
        ContentShareFilter filter = new ContentShareFilter().setType(ContentShare.Type.VIDEO_SHARE);
        List<ContentShare<?>> videoShares = ContentShareManager.getInstance().getContentShares(filter);
        return videoShares.size() == 2;
    }

    @Override
    public View getVideoHolder() {
        // Null whenever the renderer is not set up.
        return mVideoHolder;
    }

    @Override
    public void updateAttachedViewPosition() {
        // Positions the small-holder action row beside the preview. With fewer than two active
        // video shares with the peer it uses the fixed top-end corner from setContentShareButtons;
        // with two it is computed from the renderer's preview box.
        if (mVideoHolder != null) {
            // Get attached view (small holder actions)
            View attachedView = getView().findViewById(R.id.content_share_small_holder_actions);
            if (attachedView != null) {
                List<ContentShare<?>> contentShares = getActiveContentShares();
                if (!contentShares.isEmpty()) {
                    int actionSize = getActivity().getResources().getDimensionPixelSize(R.dimen.call_preview_btn_size);

                    ContentShareFilter filter = new ContentShareFilter().setPeer(mCallsController.getUri()).setType(ContentShare.Type.VIDEO_SHARE);
                    List<ContentShare<?>> videoShares = getActiveContentShares(filter);
                    if (videoShares.size() < 2) {
                        // Less than two video shares. Set attached view to the top-end corner
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) attachedView.getLayoutParams();
                        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.fragment_padding) - actionSize / 2;
                        params.topMargin = getResources().getDimensionPixelSize(R.dimen.fragment_padding_vertical);
                        attachedView.setLayoutParams(params);

                    } else {
                        Rect rect = VideoRendererAPI.getPreviewViewBox();
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) attachedView.getLayoutParams();

                        // Calculate preview position
                        params.rightMargin = mVideoHolder.getWidth() - (rect.left + rect.width() + actionSize / 2);
                        params.topMargin = mVideoHolder.getHeight() - rect.bottom + rect.height();

                        attachedView.setLayoutParams(params);
                    }
                }
            }
        }
    }

    @Override
    public void setAttachedViewVisibility(boolean visible) {
        // Get attached view (small holder actions)
        View attachedView = getView().findViewById(R.id.content_share_small_holder_actions);
        if (attachedView != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            // Visibility is only set when it changes, avoiding a relayout on every call.
            if (attachedView.getVisibility() != visibility) {
                attachedView.setVisibility(visibility);
            }
        }

    }

    @Override
    public void onMultiCallEventFailed() {
    }

    @Override
    public void onMultiCallEvent(Call call) {
    }

    /**
     * After a multi-call event succeeds the old controller is paused before a new one is built and
     * resumed, and the state-change subscription is moved to the new controller's peer URI.
     */
    @Override
    public void onMultiCallEventSuccess(Call call) {
        mCallsController.pause();
        mCallsController = new CallsController(null, null, this, null, this, this);
        mCallsController.resume();

        ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: " + call.getPeer() + "subscribe: " + mCallsController.getUri());
        ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
        ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);
    }

    @Override
    public void onRemoteUpdate(int x, int y, int width, int height) {

    }

    @Override
    public void onPreviewUpdate(int left, int right, int top, int bottom) {
        // Fits the preview once to the camera's aspect ratio, and only when there are exactly two
        // active shares, the outgoing one is a connected video and the incoming one is not. The
        // ratio is (top - bottom) / (right - left), inverted when above 1 so it stays at most 1.
        // For example top 480, bottom 0, left 0, right 640 give 0.75, so a 120px thumbnail becomes
        // 90 wide by 120 high in portrait, or 120 wide by 90 high in landscape. A ratio of zero or
        // less leaves the layout unchanged.
        ReportManagerAPI.debug(TAG, "onPreviewUpdate - " + left + " - " + right + " - " + top + " - " + bottom);
        // Fit the preview to its ratio when only the outgoing share is an ongoing video share
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (mVideoHolder != null && !mRatioLoaded) {
                // Apply layout changes on the UI thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<ContentShare<?>> contentShares = getActiveContentShares();
                        if (contentShares.size() == 2 && (isOngoingVideoShare(contentShares.get(0)) || isOngoingVideoShare(contentShares
                                .get(1)))) {

                            ContentShare<?> incoming;
                            ContentShare<?> outgoing;

                            if (contentShares.get(0).isIncoming()) {
                                incoming = contentShares.get(0);
                                outgoing = contentShares.get(1);
                            } else {
                                outgoing = contentShares.get(0);
                                incoming = contentShares.get(1);
                            }

                            if (isOngoingVideoShare(outgoing) && !isOngoingVideoShare(incoming)) {
                                float ratio = (float) (top - bottom) / (right - left);

                                if (ratio > 0) {
                                    if (ratio > 1) {
                                        ratio = 1 / ratio;
                                    }

                                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mVideoHolder
                                            .getLayoutParams();
                                    int size = CallsContentShareFragment.this.getResources().getDimensionPixelSize(
                                            R.dimen.msg_list_item_image_thumbnail_size);
                                    switch (getResources().getConfiguration().orientation) {
                                        case Configuration.ORIENTATION_LANDSCAPE:
                                            params.height = Math.round(size * ratio);
                                            params.width = size;
                                            break;
                                        default:
                                            params.width = Math.round(size * ratio);
                                            params.height = size;
                                            break;

                                    }
                                    // Set before the params are applied, so further preview
                                    // updates skip until the flag is cleared again.
                                    mRatioLoaded = true;

                                    params.rightMargin = CallsContentShareFragment.this.getResources().getDimensionPixelSize(
                                            R.dimen.fragment_padding);
                                    params.topMargin = CallsContentShareFragment.this.getResources().getDimensionPixelSize(
                                            R.dimen.fragment_padding_vertical);
                                    params.gravity = Gravity.TOP | Gravity.END;
                                    mVideoHolder.setLayoutParams(params);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onCallEstablished(Call.State status) {

    }

    /**
     * The state-change subscription is dropped for the ended call and moved to the controller's
     * remaining peer only when one call is still active and no incoming call is pending.
     */
    @Override
    public void onCallTerminated(Call call) {
        ContentShareManager.getInstance().unsubscribeContentShareStateChangedEvents(this);
        if (mCallsController != null && mCallsController.hasOneCallActive()) {
            if (!mCallsController.hasIncomingCallPending()) {
                ReportManagerAPI.debug(TAG, "update content share callback, unsubscribe: " + call.getPeer() + "subscribe: " + mCallsController
                        .getUri());
                ContentShareManager.getInstance().subscribeContentShareStateChangedEvents(mCallsController.getUri(), this);
            }
        }
    }
}
