/*
 * Runs a video-capture screen. It builds the camera preview and controls from the fragment
 * arguments and saved state. Recording starts and stops either from its own record button or from
 * the public start, stop and cancel methods. After a recording it swaps the live view for a single
 * captured frame, from which the user can play the clip, return its URI as the activity result, or
 * go back to the camera. mRecorder and mPreviewMode are the state that the lifecycle callbacks,
 * back handling and click handlers read to choose between camera mode and preview mode. While
 * recording, a handler-posted runnable refreshes the elapsed time and, when a size limit is set,
 * the size label and bar.
 */
package com.calmetra.wmc.media.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.PermissionUtils;

import it.fastweb.tryllo.R;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Implements IOnCameraReady so the preview can report readiness through onCameraReady, which sets
 * the flag that startRecordingVideo checks before it starts a recording.
 */
public class CameraVideoFragment extends CameraFragment<CameraVideo> implements IOnCameraReady {

    /**
     * Always built for the current mCamera; backToCamera and setUiComponents create a new preview
     * whenever they replace mCamera, so the two keep pointing at the same camera object.
     */
    private CameraPreview mPreview;

    // Timer
    private SeekBar mSbVideoSizeLimit;
    /**
     * Looked up only in startTimer, so these stay null until the first recording starts; this is
     * why stopTimer and backToCamera check them for null.
     */
    private FontTextView mTimer, mVideoSize;
    /**
     * Uptime in milliseconds when the recording started, which the timer task subtracts from the
     * current uptime; stopTimer resets it to 0.
     */
    private long mStartTime = 0;
    /**
     * Runs mUpdateTimeTask on the looper of the thread that constructed the fragment, so the label
     * updates happen on that thread.
     */
    private Handler mHandler = new Handler();

    // Video size limit
    private long mVideoSizeLimit;

    // Preview mode
    private Bitmap mBitmapPreview = null;
    /**
     * mRecorder is true only while a MediaRecorder session started here is running; mPreviewMode
     * is true once the captured frame has replaced the live camera view.
     */
    private boolean mRecorder = false, mPreviewMode = false;
    /**
     * Starts as true, but when arguments exist onActivityCreated overwrites it with the argument
     * value, which defaults to false.
     */
    private boolean mHideActionBars = true;

    // Camera ready
    private Boolean mIsCameraReady = false;

    /**
     * Callers pass an Intent whose extras hold the keys that onActivityCreated reads: size limit,
     * quality, hide-bars flag and preview container mode.
     */
    public static CameraVideoFragment newInstance(Intent intent) {
        CameraVideoFragment fragment = new CameraVideoFragment();
        fragment.setArguments(intent);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain every id that setUiComponents, hideCameraButtons, backToCamera
        // and startTimer look up, because those lookups are cast and used without null checks.
        return inflater.inflate(R.layout.camera_video_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stays null when there are no arguments, and is then passed to
        // CameraUtils.getVideoQualityAvailable as it is.
        Camera.VideoQuality cameraQuality = null;
        int cameraPreviewMode = 2;

        if (getArguments() != null) {
            // getLong gives 0 when the key is absent, and 0 turns off the size label and bar,
            // because startTimer and the timer task act only on a limit above 0. The same value
            // goes to startVideoRecorder.
            mVideoSizeLimit = getArguments().getLong("it.fastweb.tryllo.intent.extra.SIZE_LIMIT");
            mHideActionBars = getArguments()
                .getBoolean("it.fastweb.tryllo.intent.extra.EXTRA_CAMERA_HIDE_ACTION_BARS", false);

            // A missing quality extra falls back to MEDIUM.
            if (getArguments().containsKey("it.fastweb.tryllo.intent.extra.QUALITY")) {
                cameraQuality =
                    (Camera.VideoQuality) getArguments().getSerializable("it.fastweb.tryllo.intent.extra.QUALITY");
            } else {
                cameraQuality = Camera.VideoQuality.MEDIUM;
            }

            cameraPreviewMode =
                getArguments().getInt("it.fastweb.tryllo.intent.extra.EXTRA_PREVIEW_CONTAINER_MODE", cameraPreviewMode);
        }

        // Saved state is read after the arguments, so it overrides them. Note that here
        // hide_action_bars defaults to true, while the argument default is false.
        if (savedInstanceState != null) {
            mPreviewMode = savedInstanceState.getBoolean("preview_mode", false);
            mHideActionBars = savedInstanceState.getBoolean("hide_action_bars", true);
            mRecorder = savedInstanceState.getBoolean("recorder", false);
            mBitmapPreview = (Bitmap) savedInstanceState.getParcelable("bitmap_preview");
            cameraPreviewMode =
                savedInstanceState.getInt("preview_container_mode", cameraPreviewMode);
        }

        // Must run after mHideActionBars is final, because the header and footer setup reads it.
        // It also assigns a fresh CameraVideo to mCamera, so the quality, container mode and file
        // URI below are applied to that new instance.
        setUiComponents();

        if (mCamera != null) {
            //update quality received, as it can be unavailable
            cameraQuality =
                CameraUtils.getVideoQualityAvailable(cameraQuality, mCamera.getOpenCameraId());
            mCamera.setCameraQuality(cameraQuality);
            mCamera.setPreviewContainerMode(cameraPreviewMode);

            if (savedInstanceState != null) {
                Uri fileUri = savedInstanceState.getParcelable("file_uri");
                // Restoring the URI lets the Done and Play actions still point at the recorded
                // file after the fragment is recreated in preview mode.
                mCamera.setFileUri(fileUri);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If preview is not being showed, it means there can be a camera available
        if (mPreview != null && !mPreviewMode) {
            // The callback is registered before mPreview.onResume so that the preview can report
            // readiness through onCameraReady, which gates startRecordingVideo.
            mPreview.setCameraReadyCallback(this);
            mPreview.onResume();
        }

        if (mPreviewMode) {
            // In preview mode the container is cleared and a single still image is added again;
            // passing true reuses the held bitmap rather than capturing a new frame from the
            // camera.
            mPreviewContainer.removeAllViews();
            setPreviewView(true);
        }

        ReportManagerAPI.debug(TAG, "on resume");
    }

    @Override
    public void onPause() {
        super.onPause();

        // A pause during recording ends the recording. With no ongoing call of any of the three
        // kinds, the screen switches to preview mode, and setPreviewView(false) requests one last
        // frame. During a call, a toast says the clip was saved, and the activity finishes when it
        // is a CameraRecorderActivity. In both cases stopRecording then releases the recorder and
        // stops the timer.
        if (mRecorder) {
            if (CallsManager.getInstance().getCurrentCall() == null
                && CallsCSManager.getInstance().getCurrentCSCall() == null
                && ConferenceManager.getInstance().getCurrentConference() == null) {
                setPreviewView(false);
            } else {
                Toast.makeText(getActivity(),
                    R.string.toast_camera_stopped_recording_saved_into_gallery,
                    Toast.LENGTH_LONG).show();

                if (getActivity() != null && getActivity() instanceof CameraRecorderActivity) {
                    getActivity().finish();
                }
            }

            stopRecording();
            mRecorder = false;
        }

        if (mPreview != null) {
            // The callback is detached before the preview pauses, so the paused preview no longer
            // reports to this fragment.
            mPreview.setCameraReadyCallback(null);
            mPreview.onPause();
        }

        ReportManagerAPI.debug(TAG, "on pause");
    }

    @Override
    public void onDestroy() {
        // Frees the native memory of the captured frame; backToCamera does the same when it leaves
        // preview mode.
        if (mBitmapPreview != null) {
            mBitmapPreview.recycle();
            mBitmapPreview = null;
        }

        ReportManagerAPI.debug(TAG, "on destroy");
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onActivityCreated.
        outState.putBoolean("preview_mode", mPreviewMode);
        outState.putBoolean("hide_action_bars", mHideActionBars);
        outState.putBoolean("recorder", mRecorder);

        if (mCamera != null) {
            outState.putInt("preview_container_mode", mCamera.getPreviewContainerMode());
            outState.putParcelable("file_uri", mCamera.getFileUri());
        }

        // The captured frame is not parceled into the saved state, as it can exceed the
        // transaction size limit. After recreation, preview mode shows the plain background.
    }

    @Override
    public boolean handleKeyUp(int keyCode) {
        boolean result = false;

        // Back mirrors the header back action: in preview mode it returns to the live camera
        // instead of leaving the screen. Returning true marks the key as consumed, and other keys
        // go to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mPreviewMode) {
                backToCamera();
            } else {
                getActivity().finish();
            }

            result = true;
        } else {
            result = super.handleKeyUp(keyCode);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code, including the return from the player started by the Play
        // action. In preview mode it adds another ImageView with the held bitmap on top of the
        // container's existing views.
        if (mPreviewMode) {
            setPreviewView(true);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called from onActivityCreated, and from backToCamera when there is no camera. Each call
     * creates a new CameraVideo and CameraPreview and attaches new click listeners. The header and
     * footer bars must be assigned before setHeaderBar and setFooterBar use them.
     */
    private void setUiComponents() {
        mCameraTakePictureIcon = (ImageView) getView().findViewById(R.id.camera_take_picture_icon);
        mCameraRotateIcon = (ImageView) getView().findViewById(R.id.camera_rotate_icon);
        mCameraSettingsIcon = (ImageView) getView().findViewById(R.id.camera_settings_icon);
        mHeaderBar = (ActionBar) getView().findViewById(R.id.action_bar_header);
        mFooterBar = (ActionBar) getView().findViewById(R.id.action_bar_footer);

        setHeaderBar();
        setFooterBar();

        // Hide the footer
        mFooterBar.setVisibility(View.GONE);

        mCamera = new CameraVideo();
        // Cached here and reused to decide whether the rotate button is shown and whether the
        // tablet orientation offset applies.
        mHasBackCamera = mCamera.hasBackCamera(getActivity().getApplicationContext());

        mPreviewContainer =
            (CameraPreviewContainer) getView().findViewById(R.id.camera_preview_container);
        mPreview = new CameraPreview(getActivity(), mCamera, mPreviewContainer, false);

        final RelativeLayout rotateButton =
            (RelativeLayout) getView().findViewById(R.id.mContainerSwitchFrontBackCamera);
        final RelativeLayout settingsButton =
            (RelativeLayout) getView().findViewById(R.id.mContainerSettingsCamera);

        View actionsWrapper = getView().findViewById(R.id.camera_actions_wrapper);

        if (actionsWrapper != null && mHideActionBars) {
            actionsWrapper.setVisibility(View.GONE);
        }

        /*
         * Rotate camera button (front/back)
         */
        if (!mCamera.hasFrontCamera(getActivity().getApplicationContext()) || !mHasBackCamera) {
            // The front/back switch makes sense only when the device has both cameras.
            rotateButton.setVisibility(View.GONE);
        }

        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The preview frame is updated after the switch so that it shows the newly opened
                // camera.
                mCamera.switchCamera(getActivity().getApplicationContext());
                mPreview.updatePreviewFrame();
            }
        });

        /*
         * Settings camera button
         */
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acts as a toggle: a second tap while the dialog is visible closes it.
                showVideoQualityDialog();
            }
        });

        /*
         * Record video button
         */
        final RelativeLayout recordVideoButton =
            (RelativeLayout) getView().findViewById(R.id.mContainerTakeVideo);
        recordVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: writable storage, an opened camera (sCamera), then the
                // audio permission. Only when all three pass does the tap start or stop a
                // recording, depending on mRecorder.
                if (!StorageManager.getInstance().isAvailableForWrite()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.camera_record_failed),
                        Toast.LENGTH_SHORT).show();
                } else {
                    if (mCamera == null || mCamera.sCamera == null) {
                        ReportManagerAPI.warn(TAG, "Unable to get a compatible camera profile");
                    } else {
                        if (!PermissionUtils.hasSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
                            PermissionUtils.displayPermissionFailed(getContext(), Manifest.permission.RECORD_AUDIO);
                        } else if (!mRecorder) {
                            // The record icon is swapped for the theme's stop icon before the
                            // recorder starts; the failure path below swaps it back.
                            TypedValue tv = new TypedValue();
                            getActivity().getTheme().resolveAttribute(
                                R.attr.iconCameraRecordStop, tv, true);
                            ImageView recordVideo =
                                (ImageView) getView().findViewById(R.id.camera_take_picture_icon);
                            recordVideo.setImageResource(tv.resourceId);

                            // The rotate and settings buttons are hidden so the camera and quality
                            // cannot change mid-recording.
                            rotateButton.setVisibility(View.GONE);
                            settingsButton.setVisibility(View.GONE);
                            // The absolute last orientation is used, plus 90 on a tablet that has
                            // a back camera. Example: a last orientation of -270 gives 270, and
                            // 360 on such a tablet. The sum is passed on without being normalised.
                            int orientation = Math.abs(getLastOrientation());

                            if (mHasBackCamera && DeviceUtils.isTablet()) {
                                orientation += 90;
                            }

                            // On failure the recorder is released, the icon and buttons are
                            // restored, and the method returns while mRecorder is still false, so
                            // the next tap tries to start again.
                            if (!mCamera.startVideoRecorder(mPreview, orientation, mVideoSizeLimit)) {
                                ReportManagerAPI.warn(TAG, "Unable to start video recorder");
                                mCamera.releaseMediaRecorder();
                                Toast.makeText(getActivity(), getActivity().getString(R.string.camera_record_failed),
                                    Toast.LENGTH_SHORT).show();
                                getActivity().getTheme().resolveAttribute(R.attr.iconCameraRecord, tv, true);
                                recordVideo.setImageResource(tv.resourceId);
                                if (mCamera.hasFrontCamera(getActivity().getApplicationContext()) && mHasBackCamera) {
                                    rotateButton.setVisibility(View.VISIBLE);
                                }
                                settingsButton.setVisibility(View.VISIBLE);
                                return;
                            }
                            // The timer starts only after the recorder has started.
                            startTimer();

                            if (mCamera.sRecorder != null) {
                                // When the recorder reaches the file size limit passed to
                                // startVideoRecorder, it is stopped as if the user had tapped
                                // stop, which also switches to preview mode.
                                mCamera.sRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                                    @Override
                                    public void onInfo(MediaRecorder mr, int what, int extra) {
                                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                                            ReportManagerAPI.debug(TAG, "max file size reached, record finished");
                                            stopRecorder();
                                        }
                                    }
                                });
                            }

                            // Set last, so that every failure path above leaves it false.
                            mRecorder = true;
                        } else {
                            // Second tap while recording: stops and moves on to the captured-frame
                            // preview.
                            recordVideoButton.clearAnimation();
                            stopRecorder();
                        }
                    }
                }
            }
        });
    }

    /**
     * Used by the record button, the max-size listener and cancelRecordingVideo, none of which
     * needs the saved file's URI.
     */
    private void stopRecorder() {
        stopRecorder(null);
    }

    /**
     * Order: stop the timer, enter preview mode (which registers a one-shot frame request on the
     * open camera), release the recorder, clear mRecorder, then ask the media scanner to index the
     * file. The callback gets the file URI only once the scan completes, so it arrives later than
     * this method returns.
     */
    private void stopRecorder(final CameraPhoto.Listener callback) {
        ReportManagerAPI.debug(TAG, "stop recorder");
        stopTimer();
        setPreviewView(false);
        mCamera.releaseMediaRecorder();
        mRecorder = false;
        // A null MIME type array lets the scanner infer the type from the file path.
        MediaScannerConnection.scanFile(getActivity(), new String[] {mCamera.getFilePath()},
            null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (callback != null) {
                        callback.onResult(mCamera.getFileUri());
                    }
                }
            });
    }

    /**
     * Enters preview mode. true reuses the held bitmap (on resume or on return from the player);
     * false captures a new frame from the camera. It enables the right-side actions, such as Done,
     * and shows the footer with Play unless the bars are hidden.
     */
    private void setPreviewView(boolean backFromPreview) {
        mPreviewMode = true;
        mHeaderBar.setDisplayShowActionsRightEnabled(true);
        mFooterBar.setDisplayShowActionsRightEnabled(true);

        if (mHideActionBars) {
            mHeaderBar.setVisibility(View.GONE);
            mFooterBar.setVisibility(View.GONE);
        } else {
            mFooterBar.setVisibility(View.VISIBLE);
        }

        // The camera controls are hidden because in preview mode only the action bar items apply.
        hideCameraButtons();

        if (backFromPreview) {
            setImagePreview();
        } else {
            showImagePreview();
        }
    }

    /**
     * The back action leaves preview mode when it is active and otherwise closes the activity. The
     * Done action added here shows only while setPreviewView has the right-side actions enabled;
     * backToCamera disables them again.
     */
    private void setHeaderBar() {
        mHeaderBar.setDisplayOptions(3);

        // Set back action
        mHeaderBar.setBackAction(new Action("Back").setTitle(getString(R.string.camera))
            .setAction(new Action.IAction() {

                @Override
                public void execute() {
                    if (mPreviewMode) {
                        backToCamera();
                    } else {
                        getActivity().finish();
                    }
                }
            }));

        mHeaderBar.newActionsTransaction().addAction(getCameraDoneIcon()).commit();
    }

    /**
     * INVISIBLE keeps each control's layout space, and backToCamera sets them back to VISIBLE.
     */
    private void hideCameraButtons() {
        // Hide recorder button
        getView().findViewById(R.id.mContainerTakeVideo).setVisibility(View.INVISIBLE);

        // Hide switch camera button
        getView().findViewById(R.id.mContainerSwitchFrontBackCamera)
            .setVisibility(View.INVISIBLE);

        // Hide settings button
        getView().findViewById(R.id.mContainerSettingsCamera).setVisibility(View.INVISIBLE);

        getView().findViewById(R.id.mContainerSettingsCamera).setVisibility(View.INVISIBLE);

        // Hide bottom menu
        getView().findViewById(R.id.camera_actions_wrapper).setBackgroundResource(
            android.R.color.transparent);
    }

    /**
     * The footer carries only the centred Play action. setUiComponents hides it right after this
     * call, and it is shown again only by setPreviewView when the bars are not hidden.
     */
    private void setFooterBar() {
        mFooterBar.setDisplayOptions(16);

        mFooterBar.newActionsCenterTransaction().addAction(getCameraPlayIcon()).commit();

        if (mHideActionBars) {
            mFooterBar.setVisibility(View.GONE);
            mHeaderBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns from preview mode to the live camera. With a camera present it releases any recorder
     * and replaces mCamera with a new CameraVideo, copying over only the video quality. It then
     * clears the container, which removes the still image, and binds a new preview. Without a
     * camera it rebuilds the whole UI through setUiComponents.
     */
    private void backToCamera() {
        mPreviewMode = false;

        if (mCamera != null) {
            mRecorder = false;

            mCamera.releaseMediaRecorder();

            // Save current video quality
            Camera.VideoQuality currentVideoQuality = mCamera.getCameraQuality();
            mCamera = new CameraVideo();
            mCamera.setCameraQuality(currentVideoQuality);

            mPreviewContainer.removeAllViews();
            mPreview = new CameraPreview(getActivity(), mCamera, mPreviewContainer, false);
        } else {
            setUiComponents();
        }

        // Re-set recorder button
        TypedValue tv = new TypedValue();
        // The record icon is restored, because the last recording left the stop icon in place.
        getActivity().getTheme().resolveAttribute(R.attr.iconCameraRecord, tv, true);
        ImageView recordVideo =
            (ImageView) getView().findViewById(R.id.camera_take_picture_icon);
        recordVideo.setImageResource(tv.resourceId);

        // Hide header button
        mHeaderBar.setDisplayShowActionsRightEnabled(false);

        // Hide footer bar
        if (mHideActionBars) {
            mHeaderBar.setVisibility(View.GONE);
            mFooterBar.setVisibility(View.GONE);
        } else {
            // With the bars in use, the footer becomes INVISIBLE rather than GONE, so it keeps its
            // space.
            mFooterBar.setVisibility(View.INVISIBLE);
        }

        // Show recorder button
        getView().findViewById(R.id.mContainerTakeVideo).setVisibility(View.VISIBLE);

        // Show settings button
        getView().findViewById(R.id.mContainerSettingsCamera).setVisibility(View.VISIBLE);

        // Show switch camera button only if device has 2 camera
        if (mCamera.hasFrontCamera(getActivity().getApplicationContext()) && mHasBackCamera) {
            getView().findViewById(R.id.mContainerSwitchFrontBackCamera)
                .setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.mContainerSwitchFrontBackCamera).setVisibility(View.GONE);
        }

        // Show bottom menu
        getView().findViewById(R.id.camera_actions_wrapper).setBackgroundResource(
            BaseActivity.getAttributeId(R.attr.cameraBgCamera));

        // Hide timer
        if (mTimer != null) {
            mTimer.setVisibility(View.INVISIBLE);
        }

        if (mVideoSize != null) {
            mVideoSize.setVisibility(View.INVISIBLE);
        }

        if (mSbVideoSizeLimit != null) {
            mSbVideoSizeLimit.setVisibility(View.INVISIBLE);
        }

        // The still image is no longer shown once the container is cleared, so its memory is
        // freed; the next preview captures a new frame.
        if (mBitmapPreview != null) {
            mBitmapPreview.recycle();
            mBitmapPreview = null;
        }
    }

    /**
     * Requests a single preview frame and turns it into the still image shown in preview mode.
     * Format, size and orientation come from the parameters read now, so they match the frame
     * delivered later. Without an open camera or its parameters no frame can be captured, so the
     * screen goes straight back to camera mode.
     */
    private void showImagePreview() {
        final android.hardware.Camera.Parameters params = mCamera.getCameraParameters();

        if (mCamera.sCamera != null && params != null) {
            final int format = params.getPreviewFormat();
            // The back or front orientation helper is chosen from the current camera state, and
            // its result is added to mOrientation when the bitmap is rotated below.
            final int orientation = (mCamera.mCurrentCameraState == Camera.CameraState.CAMERA_BACK)
                ? mCamera.setBackCameraOrientation(mOrientation) : mCamera.setFrontCameraOrientation(mOrientation);

            mCamera.sCamera
                .setOneShotPreviewCallback(new android.hardware.Camera.PreviewCallback() {

                    @Override
                    public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
                        // The frame arrives asynchronously, so it is used only if the fragment is
                        // still attached. isAdded is checked first, so getActivity is not reached
                        // while the fragment is detached.
                        if (isAdded() && !isDetached() && !getActivity().isFinishing()) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inDither = true;
                            options.inPurgeable = true;
                            options.inJustDecodeBounds = false;

                            try {
                                switch (format) {
                                    // NV21 and YUY2 are the formats YuvImage accepts. The whole
                                    // frame is compressed to JPEG at quality 100 and then decoded.
                                    // Example: a 640x480 preview size uses Rect(0, 0, 640, 480).
                                    case ImageFormat.NV21:
                                    case ImageFormat.YUY2:

                                        int w = params.getPreviewSize().width;
                                        int h = params.getPreviewSize().height;

                                        // Convert to JPG
                                        YuvImage yuvImage =
                                            new YuvImage(data, format, w, h, null);
                                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                                        yuvImage.compressToJpeg(new Rect(0, 0, w, h), 100, out);
                                        // Convert to Bitmap
                                        mBitmapPreview = BitmapFactory.decodeByteArray(
                                            out.toByteArray(), 0, out.size(), options);
                                        break;
                                    // These formats are handed straight to BitmapFactory. For any
                                    // other format no case matches, and mBitmapPreview keeps its
                                    // previous value.
                                    case ImageFormat.JPEG:
                                    case ImageFormat.RGB_565:
                                        mBitmapPreview =
                                            BitmapFactory.decodeByteArray(data, 0, data.length,
                                                options);
                                        break;
                                }

                                // Fix orientation
                                mBitmapPreview = BitmapUtils.rotateBitmap(mBitmapPreview, (mOrientation + orientation));
                            } catch (Exception e) {
                                // Errors and out-of-memory are only logged, and setImagePreview
                                // still runs; when no bitmap was produced, it shows the plain
                                // background colour instead.
                                ReportManagerAPI.warn(TAG, "Error while creating video preview: " + e.getLocalizedMessage());
                            } catch (OutOfMemoryError e) {
                                ReportManagerAPI.warn(TAG, "Unable to create video preview memory: " + e.getLocalizedMessage());
                            }

                            setImagePreview();
                        } else {
                            ReportManagerAPI.error(TAG, "invalid activity state");
                        }
                    }
                });
        } else {
            // Nothing can be captured without an open camera, so the screen returns to camera mode
            // rather than staying in an empty preview.
            backToCamera();
        }
    }

    /**
     * Adds a full-size, centred ImageView on top of whatever the container already holds. Callers
     * that want only the image clear the container first, as onResume does. The held bitmap is
     * used when present; otherwise the camera_preview colour.
     */
    private void setImagePreview() {
        FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        ImageView ivPreview = new ImageView(getActivity());
        ivPreview.setLayoutParams(params);
        ivPreview.setAdjustViewBounds(true);

        if (mBitmapPreview != null) {
            ivPreview.setImageBitmap(mBitmapPreview);
        } else {
            ivPreview.setBackgroundColor(CompatibilityUtils.getColor(R.color.camera_preview));
        }

        mPreviewContainer.addView(ivPreview);
    }

    /**
     * The views are looked up on each start and the label is reset to 00:00. removeCallbacks runs
     * before the first post, so only one update chain is ever scheduled; its first tick comes
     * after 100 ms. With a positive limit the bar is shown, and its touch listener consumes every
     * touch, so it only displays progress. updateVideoSize then fills in the initial values.
     */
    private void startTimer() {
        mTimer = (FontTextView) getView().findViewById(R.id.camera_timer);
        mVideoSize = (FontTextView) getView().findViewById(R.id.mTvVideoSize);
        mSbVideoSizeLimit =
            (SeekBar) getView().findViewById(R.id.mSbVideosize);
        mTimer.setVisibility(View.VISIBLE);
        setTimer(0);

        mStartTime = SystemClock.uptimeMillis();
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);

        if (mVideoSizeLimit > 0) {
            mSbVideoSizeLimit.setVisibility(View.VISIBLE);

            mSbVideoSizeLimit.setOnTouchListener(new SeekBar.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            updateVideoSize();
        }
    }

    /**
     * Stops the update chain and hides the labels with GONE, whereas backToCamera uses INVISIBLE;
     * the null checks cover stopping before startTimer has ever run.
     */
    private void stopTimer() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateTimeTask);
        }

        mStartTime = 0;

        if (mTimer != null) {
            mTimer.setVisibility(View.GONE);
        }

        if (mVideoSize != null) {
            mVideoSize.setVisibility(View.GONE);
        }

        if (mSbVideoSizeLimit != null) {
            mSbVideoSizeLimit.setVisibility(View.GONE);
        }
    }

    /**
     * Formats elapsed milliseconds as mm:ss with zero padding. Example: 75300 ms is 75 s, which
     * gives 1 minute and 15 seconds, shown as "01:15". Minutes do not wrap into hours: 6000000 ms
     * gives "100:00".
     */
    private void setTimer(long i) {
        int seconds = (int) (i / 1000);
        int minutes = seconds / 60;
        seconds = seconds % 60;

        String min = "";

        if (minutes > 9) {
            min = min + minutes;
        } else {
            min = "0" + minutes;
        }

        String sec = "";

        if (seconds > 9) {
            sec = sec + seconds;
        } else {
            sec = "0" + seconds;
        }

        View view = getView(); // The view may no longer exist when the timer fires
        if (view != null) {
            FontTextView timer = (FontTextView) getView().findViewById(R.id.camera_timer);
            timer.setText(min + ":" + sec);
        }
    }

    /**
     * Because mVideoSizeLimit is a long, the division by 1024 truncates before the result becomes
     * a double. Example: a limit of 1500000 bytes gives 1464 KB. The bar progress is computed in
     * KB before any unit change. With a bar maximum of 100 and a 732 KB file, progress is 100 *
     * 732 / 1464 = 50, clamped to the range 0 to max.
     */
    private void updateVideoSize() {
        // Locale.US keeps '.' as the decimal separator, so Double.parseDouble can read the
        // formatted text on any device locale.
        DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
        double actualVideoSize = mCamera.getFileSize() / 1024;
        double maxVideoSizeRounded = mVideoSizeLimit / 1024;
        String unitsVideoSize = "KB";
        String unitsFinalSize = "KB";
        int progress = (int) ((mSbVideoSizeLimit.getMax() * actualVideoSize) / maxVideoSizeRounded);

        // With a limit under 1024 bytes the KB value is 0, so the double division gives Infinity
        // or NaN. The int cast turns these into Integer.MAX_VALUE or 0, and these clamps keep the
        // result in range.
        if (progress > mSbVideoSizeLimit.getMax()) {
            progress = mSbVideoSizeLimit.getMax();
        }

        if (progress < 0) {
            progress = 0;
        }

        if (actualVideoSize > 1024) {
            actualVideoSize = actualVideoSize / 1024;
            actualVideoSize = Double.parseDouble(df.format(actualVideoSize));
            unitsVideoSize = "MB";
        }

        // Values above 1024 KB are shown in MB with two decimals. Example: 1464 KB becomes
        // 1.4296875 and then 1.43, so with the 732 KB file above the label reads "732.0KB/1.43MB".
        if (maxVideoSizeRounded > 1024) {
            maxVideoSizeRounded = maxVideoSizeRounded / 1024;
            maxVideoSizeRounded = Double.parseDouble(df.format(maxVideoSizeRounded));
            unitsFinalSize = "MB";
        }

        mSbVideoSizeLimit.setProgress(progress);
        mVideoSize.setText(actualVideoSize + unitsVideoSize + "/" + maxVideoSizeRounded
            + unitsFinalSize);
    }

    /**
     * Shown when no activity could play the clip. Its only button closes the dialog.
     */
    private void showPlayVideoErrorDialog() {
        final DialogParams params =
            new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
            DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Play video")
                .title(getActivity().getString(R.string.camera_title))
                .message(getActivity().getString(R.string.camera_play_video_failed))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogSharePhoto))
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel),
                    CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                        }
                    }).build();

        DialogManager.createDialog(params);
    }

    /**
     * The same dialog id serves the visibility check, the dismissal and the builder, which makes
     * the settings button a toggle. The current quality gets the radio-on icon. HIGH and MEDIUM
     * are offered only when the open camera supports them, while LOW is always listed. Each choice
     * stores the quality, closes the dialog, refreshes the camera and updates the preview frame.
     */
    private void showVideoQualityDialog() {
        if (DialogManager.isDialogVisible("Video quality")) {
            DialogManager.dismissDialog("Video quality");
            return;
        }

        DialogParams.Builder builder =
            new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Video quality")
                .title(getActivity().getString(R.string.camera_video_quality))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogVideoQualityIcon));

        TypedValue checkboxOnIcon = new TypedValue();
        getActivity().getTheme()
            .resolveAttribute(R.attr.radioButtonOn, checkboxOnIcon, true);
        TypedValue checkboxOffIcon = new TypedValue();
        getActivity().getTheme()
            .resolveAttribute(R.attr.radioButtonOff, checkboxOffIcon, true);
        int valueIconHighQuality = checkboxOffIcon.resourceId;
        int valueIconMediumQuality = checkboxOffIcon.resourceId;
        int valueIconLowQuality = checkboxOffIcon.resourceId;

        Camera.VideoQuality videoQuality = mCamera.getCameraQuality();
        switch (videoQuality) {
            case HIGH:
                valueIconHighQuality = checkboxOnIcon.resourceId;
                break;
            case MEDIUM:
                valueIconMediumQuality = checkboxOnIcon.resourceId;
                break;
            case LOW:
                valueIconLowQuality = checkboxOnIcon.resourceId;
                break;
            default:
                break;
        }

        if (CameraUtils.isVideoQualityAvailable(Camera.VideoQuality.HIGH,
            mCamera.getOpenCameraId())) {
            builder.addItem(getActivity().getString(R.string.camera_video_quality_high),
                valueIconHighQuality, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        mCamera.setCameraQuality(Camera.VideoQuality.HIGH);
                        DialogManager.dismissDialog(dialog);
                        mCamera.refreshCamera(getActivity());
                        mPreview.updatePreviewFrame();
                    }
                });
        }

        if (CameraUtils.isVideoQualityAvailable(Camera.VideoQuality.MEDIUM,
            mCamera.getOpenCameraId())) {
            builder.addItem(getActivity().getString(R.string.camera_video_quality_medium),
                valueIconMediumQuality, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        mCamera.setCameraQuality(Camera.VideoQuality.MEDIUM);
                        DialogManager.dismissDialog(dialog);
                        mCamera.refreshCamera(getActivity());
                        mPreview.updatePreviewFrame();
                    }
                });
        }

        builder.addItem(getActivity().getString(R.string.camera_video_quality_low),
            valueIconLowQuality, new ICustomDialogAction() {

                @Override
                public void onSelection(DialogFragment dialog) {
                    mCamera.setCameraQuality(Camera.VideoQuality.LOW);
                    DialogManager.dismissDialog(dialog);
                    mCamera.refreshCamera(getActivity());
                    mPreview.updatePreviewFrame();
                }
            });

        // Show dialog
        DialogManager.createDialog(builder.build());
    }

    /**
     * Unlike stopRecorder, this neither switches to preview mode nor scans the file. onPause uses
     * it, and it does nothing when no recording is active.
     */
    public void stopRecording() {
        if (mRecorder) {
            mCamera.releaseMediaRecorder();
            stopTimer();

            mRecorder = false;
        }
    }

    /**
     * @return Camera done icon
     */
    private Action getCameraDoneIcon() {
        // Done puts the recorded file's URI in the result Intent, reports RESULT_OK and closes the
        // activity.
        mCameraDoneAction = new Action("Done").setIcon(
            BaseActivity.getAttributeId(R.attr.actionBarCameraDoneIcon))
            .setTitle(R.string.camera_done)
            .setAction(new Action.IAction() {

                @Override
                public void execute() {
                    Intent intent = new Intent();
                    intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_VIDEO", mCamera.getFileUri());
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });

        return mCameraDoneAction;
    }

    /**
     * @return Camera play icon
     */
    private Action getCameraPlayIcon() {
        mCameraPlayAction = new Action("Play").setIcon(
            BaseActivity.getAttributeId(R.attr.actionBarCameraVideoPlay))
            .setTitle(R.string.camera_play)
            .setAction(new Action.IAction() {

                @Override
                public void execute() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(mCamera.getFileUri(), "video/*");
                        startActivityForResult(intent, 0);
                    } catch (Exception e) {
                        showPlayVideoErrorDialog();
                    }
                }
            });

        return mCameraPlayAction;
    }

    /**
     * Starts recording for callers outside this screen. Without the audio permission it returns
     * false and never calls the callback. The camera must exist and must have reported ready
     * through onCameraReady. Unlike the record button, the 90-degree offset also needs a landscape
     * default orientation, and no timer is started. A failed start falls through to the warning,
     * passes null to the callback, and returns false.
     */
    public boolean startRecordingVideo(final CameraPhoto.Listener callback) {
        ReportManagerAPI.debug(TAG,
            "start record video, camera: " + mCamera + " is camera ready: " + mIsCameraReady);

        if (!PermissionUtils
                .hasSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
            PermissionUtils.displayPermissionFailed(getContext(),
                    getString(R.string.chat_share_audio_record));
            return false;
        }

        synchronized (mIsCameraReady) {
            if (mCamera != null && mIsCameraReady) {
                int orientation = Math.abs(getLastOrientation());
                if (mHasBackCamera && DeviceUtils.isTablet() && isDefaultOrientationLand()) {
                    orientation += 90;
                }

                boolean recording = mCamera.startVideoRecorder(mPreview, orientation, mVideoSizeLimit);
                if (recording) {
                    mRecorder = true;

                    if (mCamera.sRecorder != null) {
                        mCamera.sRecorder
                                .setOnInfoListener(new MediaRecorder.OnInfoListener() {

                                    @Override
                                    public void onInfo(MediaRecorder mr, int what, int extra) {
                                        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                                            ReportManagerAPI.debug(TAG,
                                                    "max file size reached, record finished");
                                            stopRecorder();
                                            // The callback gets the file URI right after
                                            // stopRecorder returns, without waiting for the media
                                            // scan that stopRecorder starts.
                                            if (callback != null) callback.onResult(mCamera.getFileUri());
                                        }
                                    }
                                });
                    }

                    return recording;
                }
            }

            ReportManagerAPI.warn(TAG, "invalid camera state, impossible to record video");
            if (callback != null) callback.onResult(null);
            return false;
        }
    }

    /**
     * When recording, the callback gets the file URI once the media scan finishes; otherwise it
     * gets null at once.
     */
    public void stopRecordingVideo(final CameraPhoto.Listener callback) {
        ReportManagerAPI.debug(TAG,
            "stop video recording with callback: " + callback + " recording: " + mRecorder);

        if (mRecorder) {
            stopRecorder(callback);
        } else if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Ends the recording the same way a stop does, including the switch to preview mode and the
     * media scan, but reports nothing to a caller.
     */
    public void cancelRecordingVideo() {
        ReportManagerAPI.debug(TAG, "cancel video recording, recording: " + mRecorder);
        if (mRecorder) {
            stopRecorder();
        }
    }

    /**
     * Does nothing until a camera exists; the preview frame is updated after the switch so it
     * shows the back camera.
     */
    public void switchToBackCamera() {
        if (mCamera != null) {
            mCamera.switchToBackCamera();
            if (mPreview != null) {
                mPreview.updatePreviewFrame();
            }
        }
    }

    /**
     * Same as switchToBackCamera, for the front camera.
     */
    public void switchToFrontCamera() {
        if (mCamera != null) {
            mCamera.switchToFrontCamera();
            if (mPreview != null) {
                mPreview.updatePreviewFrame();
            }
        }
    }

    /**
     * Sets the flag that startRecordingVideo requires, inside the same kind of synchronized block
     * that reads it.
     */
    @Override
    public void onCameraReady() {
        ReportManagerAPI.debug(TAG, "on camera ready");
        synchronized (mIsCameraReady) {
            mIsCameraReady = true;
        }
    }

    /**
     * Reposts itself every 200 ms after the first tick that startTimer schedules at 100 ms. It
     * runs until stopTimer or the next startTimer removes it, refreshing the elapsed time and,
     * when a limit is set, the size label and bar.
     */
    private Runnable mUpdateTimeTask = new Runnable() {

        @Override
        public void run() {
            long start = mStartTime;
            long millis = SystemClock.uptimeMillis() - start;
            setTimer(millis);

            if (mVideoSizeLimit > 0) {
                updateVideoSize();
            }

            mHandler.postDelayed(this, 200);
        }
    };
}
