/*
 * Drives a press-and-hold capture overlay. A caller passes its own pressed view to show(), and
 * this fragment takes over that view's touch events to record audio, record video after a
 * three-second countdown, or take a photo. Releasing over the cancel item aborts, and listeners
 * get onQuickShareCancel. Releasing elsewhere finishes the capture and hands an Intent to each
 * registered IQuickShareActionEvent through onQuickShareSend. Camera previews live in a child
 * fragment in the camera container, which is looked up by container ID and removed per session,
 * while audio goes through MediaManager callbacks. onActivityCreated must run before show(),
 * showSingleTap() or addQuickShareActionEvent(), since it binds the views and creates the listener
 * list.
 */
package com.calmetra.wmc.chats.quickshare.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.quickshare.components.QuickShareItem;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.media.IRecordAudioEventsListener;
import com.calmetra.wmc.media.MediaManager;
import com.calmetra.wmc.media.MediaUtils;
import com.calmetra.wmc.media.camera.Camera;
import com.calmetra.wmc.media.camera.CameraPhoto;
import com.calmetra.wmc.media.camera.CameraPhotoFragment;
import com.calmetra.wmc.media.camera.CameraVideoFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

public class QuickShareFragment extends BaseFragment implements IRecordAudioEventsListener {

    // UI components
    private TextView mTvRecordTime;
    /**
     * Shows only the countdown digit before video recording begins; mTvRecordTime above holds the
     * hint text and later the elapsed recording time.
     */
    private TextView mTvCountDownRecordTime;

    /**
     * Shown for audio and single-tap hints and hidden for the camera modes.
     */
    private View vQuickShareBar;
    /**
     * Shared by the audio elapsed timer, the release-to-cancel hint and the single-tap hint, so
     * whichever writes last is what the user sees.
     */
    private TextView mTvQuickShareMessage;
    /**
     * Each action is an animated QuickShareItem paired with a placeholder ImageView that carries
     * the icon; camera switches swap the placeholders' images rather than the items.
     */
    private QuickShareItem mIvPrimaryAction;
    private ImageView mIvPrimaryActionPlaceHolder;
    private QuickShareItem mIvCancelAction;
    private ImageView mIvCancelActionPlaceHolder;
    private QuickShareItem mIvSecondaryAction;
    private ImageView mIvSecondaryActionPlaceHolder;

    // Touch components
    private View mTouchPivotView;

    // Members
    private List<IQuickShareActionEvent> mEventList;
    /**
     * Holds the mode from the last show() call and is not reset when a session ends, so onPause
     * later acts on that mode too.
     */
    private QuickShareFragmentMode mMode;
    /**
     * Camera used for video; only the video switch methods update it, and startRecordingVideo
     * reads it to decide which item to dim.
     */
    private Camera.CameraState mCameraState;
    /**
     * Chat tech from show(); XMS techs get smaller size limits, smaller photos and lower video
     * quality than the others.
     */
    private ChatMessage.Tech mCurrentTech;

    // Camera properties
    private boolean mIsHoverPrimaryAction;
    /**
     * Hover flags act as edge triggers: a camera switch fires only when the finger enters the
     * other item, not on every move event while it stays inside.
     */
    private boolean mIsHoverCancelAction;
    private boolean mIsHoverSecondaryAction;
    /**
     * Set from the camera fragment's start result and cleared on finish or cancel; while true,
     * camera switching is blocked and a release off the cancel item stops and sends instead of
     * cancelling.
     */
    private boolean mIsVideoRecording;

    // Audio recorder properties
    private String mAudioRecorderPath;
    /**
     * Uptime at which the audio timer started; each tick shows the time elapsed since then.
     */
    private long mAudioRecorderStartTime = 0;
    /**
     * Created with the constructing thread's Looper, and its ticks update views, so the fragment
     * has to be built on the UI thread.
     */
    private Handler mAudioRecorderHandler = new Handler();

    // Video recorder properties
    private int mVideoRecorderStartTime = 3;
    /**
     * mVideoRecorderStartTime above counts down 3, 2, 1, then 0 starts recording and negative
     * values mean recording is running; this field holds the uptime at which recording began.
     */
    private long mVideoRecorderDurationStartTime = 0;
    /**
     * Carries both the countdown and the elapsed-time ticks, so clearing it stops whichever chain
     * is running.
     */
    private Handler mVideoRecorderHandler = new Handler();

    /**
     * Takes no arguments; mode, tech and pivot view arrive later through show().
     */
    public static QuickShareFragment newInstance() {
        return new QuickShareFragment();
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment.
     */
    public QuickShareFragment() {
        TAG = "QuickShareFragment";
    }

    /**
     * Resets per-session state and binds views once the hierarchy exists; the listener list is
     * created here, so listeners added before this point are dropped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ReportManagerAPI.debug(TAG, "on activity created");

        mCurrentTech = ChatMessage.Tech.TECH_NONE;
        mMode = QuickShareFragmentMode.NONE;
        mCameraState = Camera.CameraState.CAMERA_BACK;

        mIsHoverCancelAction = false;
        mIsHoverSecondaryAction = false;
        // Starting with the primary item marked hovered matches the back-camera default, so the
        // first move over it does not trigger a switch to the back camera.
        mIsHoverPrimaryAction = true;
        mIsVideoRecording = false;

        mEventList = new ArrayList<IQuickShareActionEvent>();

        setUIComponents();
    }

    private void setUIComponents() {
        if (getView() != null) {
            vQuickShareBar = getView().findViewById(R.id.vQuickShareBar);
            // Setting any click listener makes the bar clickable, so taps on it are consumed
            // instead of reaching the views behind the overlay.
            vQuickShareBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore clicks
                }
            });

            // Both record labels start hidden; the video countdown makes them visible.
            mTvRecordTime = (TextView) getView().findViewById(R.id.tvRecordTime);
            mTvRecordTime.setVisibility(View.INVISIBLE);
            mTvCountDownRecordTime = (TextView) getView().findViewById(R.id.tvCountDownRecordTime);
            mTvCountDownRecordTime.setVisibility(View.INVISIBLE);

            mTvQuickShareMessage = (TextView) getView().findViewById(R.id.tvQuickShareMessage);
            mTvQuickShareMessage.setVisibility(View.INVISIBLE);
            mTvQuickShareMessage.setText("");

            mIvPrimaryAction = (QuickShareItem) getView().findViewById(R.id.ivQuickSharePrimaryAction);
            mIvPrimaryActionPlaceHolder = (ImageView) getView().findViewById(R.id.ivQuickSharePrimaryActionPlaceholder);
            mIvPrimaryAction.setMaxScaleFactor(.41f);
            mIvPrimaryAction.setVisibility(View.INVISIBLE);
            mIvPrimaryActionPlaceHolder.setVisibility(View.INVISIBLE);

            mIvCancelAction = (QuickShareItem) getView().findViewById(R.id.ivQuickShareCancelAction);
            mIvCancelActionPlaceHolder = (ImageView) getView().findViewById(R.id.ivQuickShareCancelActionPlaceholder);
            mIvCancelAction.setMaxScaleFactor(2.5f);
            mIvCancelAction.setVisibility(View.INVISIBLE);
            mIvCancelActionPlaceHolder.setVisibility(View.INVISIBLE);

            mIvSecondaryAction = (QuickShareItem) getView().findViewById(R.id.ivQuickShareSecondaryAction);
            mIvSecondaryActionPlaceHolder = (ImageView) getView().findViewById(R.id.ivQuickShareSecondaryActionPlaceholder);
            mIvSecondaryAction.setMaxScaleFactor(2.5f);
            mIvSecondaryAction.setVisibility(View.INVISIBLE);
            mIvSecondaryActionPlaceHolder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Ends whatever session mMode names and tells every listener it was cancelled, so no capture
     * continues once the fragment leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        ReportManagerAPI.debug(TAG, "onPause");

        Utils.unlockDeviceOrientation(getActivity());

        switch (mMode) {
            case RECORD_AUDIO:
                ReportManagerAPI.debug(TAG, "stop audio recording due to onpause state");
                stopAudioRecorder();
                for (IQuickShareActionEvent eventCancel : mEventList) {
                    if (eventCancel != null) {
                        ReportManagerAPI.debug(TAG, "Send onpause cancel action to: " + eventCancel);
                        eventCancel.onQuickShareCancel();
                    }
                }
                break;

            case RECORD_VIDEO:
                ReportManagerAPI.debug(TAG, "stop video recording due to onpause state");
                // Clearing the handler first keeps a pending countdown tick from calling
                // startRecordingVideo after the preview is gone.
                mVideoRecorderHandler.removeCallbacksAndMessages(null);
                // Detaching the listener keeps a later release from running the video up-handler
                // and sending a second cancel.
                mTouchPivotView.setOnTouchListener(null);
                cancelRecordVideo();
                removeCameraFragment();
                for (IQuickShareActionEvent eventCancel : mEventList) {
                    if (eventCancel != null) {
                        ReportManagerAPI.debug(TAG, "Send onpause cancel action to: " + eventCancel);
                        eventCancel.onQuickShareCancel();
                    }
                }
                break;
            // Photo mode has nothing recording, so removing the preview is enough.
            case TAKE_PHOTO:
                ReportManagerAPI.debug(TAG, "stop photo taking due to onpause state");
                removeCameraFragment();
                for (IQuickShareActionEvent eventCancel : mEventList) {
                    if (eventCancel != null) {
                        ReportManagerAPI.debug(TAG, "Send onpause cancel action to: " + eventCancel);
                        eventCancel.onQuickShareCancel();
                    }
                }
                break;
            // NONE is the state until show() has been called.
            case NONE:
                ReportManagerAPI.debug(TAG, "no quickshare state defined, ignoring onpause state");
                break;
            default:
                ReportManagerAPI.warn(TAG, "invalid quickshare state, ignoring onpause state");
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        return inflater.inflate(R.layout.quick_share_fragment, container, false);
    }

    private void clearQuickShareMessage() {
        mTvQuickShareMessage.setVisibility(View.INVISIBLE);
        mTvQuickShareMessage.setText("");
    }

    private void showQuickShareMessage(String message) {
        mTvQuickShareMessage.setVisibility(View.VISIBLE);
        mTvQuickShareMessage.setText(message);
    }

    /**
     * Prepares a fresh session for mMode: resets hover flags and countdown text, and pops in the
     * primary and cancel items. Camera modes also pop in the secondary item. Each item bounces in
     * from scale 0 over 300 ms, and then the mode's capture starts. show() sets mMode,
     * mCurrentTech and mTouchPivotView before calling this, and the capture starters depend on all
     * three.
     */
    private void startQuickShare() {
        ReportManagerAPI.debug(TAG, "on long press");

        mIsHoverCancelAction = false;
        mIsHoverSecondaryAction = false;
        mIsHoverPrimaryAction = true;

        // The countdown restarts at 3 seconds for every session.
        mVideoRecorderStartTime = 3;
        // The hint is written now but stays hidden until the countdown shows it.
        mTvRecordTime.setText(getString(R.string.quick_share_top_label_video) + "\n" + getString(R.string.quick_share_bottom_label_video));
        mTvRecordTime.setVisibility(View.INVISIBLE);
        mTvCountDownRecordTime.setText(mVideoRecorderStartTime + "");
        mTvCountDownRecordTime.setVisibility(View.INVISIBLE);

        clearQuickShareMessage();

        resetActionIcons();

        mIvPrimaryActionPlaceHolder.setVisibility(View.VISIBLE);
        mIvPrimaryAction.setVisibility(View.VISIBLE);
        mIvPrimaryAction.setScaleY(0);
        mIvPrimaryAction.setScaleX(0);
        mIvPrimaryAction.setAlpha(0.f);
        // The property animation starts on its own on the next frame; no start call is needed.
        mIvPrimaryAction.animate().scaleX(1).scaleY(1).setDuration(300).alpha(1.0f).setInterpolator(new BounceInterpolator());
        mIvCancelActionPlaceHolder.setVisibility(View.VISIBLE);
        mIvCancelAction.setVisibility(View.VISIBLE);
        mIvCancelAction.setScaleY(0);
        mIvCancelAction.setScaleX(0);
        mIvCancelAction.setAlpha(0.f);
        mIvCancelAction.animate().scaleX(1).scaleY(1).setDuration(300).alpha(1.0f).setInterpolator(new BounceInterpolator());
        if (mMode.hasSecondaryAction()) {
            mIvSecondaryActionPlaceHolder.setVisibility(View.VISIBLE);
            mIvSecondaryAction.setVisibility(View.VISIBLE);
            mIvSecondaryAction.setScaleY(0);
            mIvSecondaryAction.setScaleX(0);
            mIvSecondaryAction.setAlpha(0.f);
            mIvSecondaryAction.animate().scaleX(1).scaleY(1).setDuration(300).alpha(1.0f).setInterpolator(new BounceInterpolator());
        }

        // NONE starts no capture, so only the items appear.
        switch (mMode) {
            case RECORD_AUDIO:
                startAudioRecorder();
                break;
            // Each camera starter installs its own touch listener on the pivot view.
            case RECORD_VIDEO:
                startRecordVideo();
                break;
            case TAKE_PHOTO:
                startTakePhoto();
                break;
        }
    }

    /**
     * Restores default icons: primary gets the mode's icon (0 for NONE), secondary the
     * camera-switch icon, cancel its own icon. It also undoes the 0.5 alpha that
     * startRecordingVideo puts on the camera-switch item.
     */
    private void resetActionIcons() {
        int primaryRes = 0;
        int secondaryRes = BaseActivity.getAttributeId(R.attr.quickShareChangeCameraActive);
        int cancelRes = BaseActivity.getAttributeId(R.attr.quickShareCancelActive);
        switch (mMode) {
            case RECORD_AUDIO:
                primaryRes = BaseActivity.getAttributeId(R.attr.quickShareAudioActive);
                break;
            case RECORD_VIDEO:
                primaryRes = BaseActivity.getAttributeId(R.attr.quickShareVideoActive);
                break;
            case TAKE_PHOTO:
                primaryRes = BaseActivity.getAttributeId(R.attr.quickSharePhotoActive);
                break;
        }

        if (mIvPrimaryActionPlaceHolder != null) {
            mIvPrimaryActionPlaceHolder.setImageResource(primaryRes);
        }
        if (mIvSecondaryActionPlaceHolder != null) {
            mIvSecondaryActionPlaceHolder.setImageResource(secondaryRes);
        }
        if (mIvCancelActionPlaceHolder != null) {
            mIvCancelActionPlaceHolder.setImageResource(cancelRes);
        }

        Utils.setImageViewAlpha(mIvSecondaryAction, 1.0f);
        Utils.setImageViewAlpha(mIvSecondaryActionPlaceHolder, 1.0f);

        Utils.setImageViewAlpha(mIvPrimaryAction, 1.0f);
        Utils.setImageViewAlpha(mIvPrimaryActionPlaceHolder, 1.0f);
    }

    /**
     * Reuses a video fragment already in the container, or builds one from Intent extras and
     * commits it. The commit runs asynchronously, so later code finds the fragment by container ID
     * instead of keeping this return value. A camera switch made before the transaction runs finds
     * nothing and does nothing.
     */
    private CameraVideoFragment initCameraVideoFragment() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        CameraVideoFragment fragment;
        if (f != null && f instanceof CameraVideoFragment) {
            fragment = (CameraVideoFragment) f;
        } else {
            // Get file size limit
            long sizeLimit;
            // XMS techs get a fixed 256000 cap and LOW quality; other techs use the configured
            // transfer maximum at MEDIUM quality.
            if (FileTransferUtils.isFileTransferXms(mCurrentTech)) {
                sizeLimit = 256000L;
            } else {
                sizeLimit = ConfigurationCache.INSTANCE.getFileTransferMaxSize();
            }

            Intent intent = new Intent();
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CAMERA_HIDE_ACTION_BARS", true);
            intent.putExtra("it.fastweb.tryllo.intent.extra.SIZE_LIMIT", sizeLimit);
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_PREVIEW_CONTAINER_MODE", 1);
            intent.putExtra("it.fastweb.tryllo.intent.extra.QUALITY", FileTransferUtils.isFileTransferXms(mCurrentTech) ? Camera.VideoQuality.LOW : Camera.VideoQuality.MEDIUM);
            fragment = CameraVideoFragment.newInstance(intent);
            getChildFragmentManager().beginTransaction().replace(R.id.flQuickShareCameraContainer, fragment).commit();
        }
        return fragment;
    }

    /**
     * Handles the whole held gesture on the pivot view. Moves update the cancel highlight and
     * switch cameras when the finger enters the other item. The release hides the overlay and then
     * either stops and sends or cancels. Returning true for every event keeps the rest of the
     * gesture coming to this listener.
     */
    private View.OnTouchListener getRecordVideoTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // Check if cancel action is under control
                        if (mIvCancelAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            // The highlight is only visual; the release decides cancellation from
                            // its own coordinates, not from this flag.
                            mIsHoverCancelAction = true;
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.HOVER);
                        } else {
                            mIsHoverCancelAction = false;
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
                        }

                        // Switching is allowed only before recording starts. Example: with the
                        // flag false, the finger enters the secondary item, so the front camera is
                        // selected and the flag set, and further moves inside do nothing. Leaving
                        // the item clears the flag, so entering it again switches again.
                        if (!mIsVideoRecording && mMode.hasSecondaryAction() && mIvSecondaryAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            if (!mIsHoverSecondaryAction) {
                                videoSwitchToFrontCamera();
                            }
                        } else {
                            mIsHoverSecondaryAction = false;
                        }

                        // Entering the primary item selects the back camera by the same edge rule;
                        // both switch methods restart the three-second countdown.
                        if (!mIsVideoRecording && mMode.hasSecondaryAction() && mIvPrimaryAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            if (!mIsHoverPrimaryAction) {
                                videoSwitchToBackCamera();
                            }
                        } else {
                            mIsHoverPrimaryAction = false;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // The overlay is hidden before the outcome is decided, so it disappears
                        // whether the release stops, cancels or arrives as ACTION_CANCEL.
                        mIvCancelActionPlaceHolder.setVisibility(View.INVISIBLE);
                        mIvCancelAction.setVisibility(View.INVISIBLE);

                        mIvPrimaryActionPlaceHolder.setVisibility(View.INVISIBLE);
                        mIvPrimaryAction.setVisibility(View.INVISIBLE);
                        mIvPrimaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);

                        mIvSecondaryActionPlaceHolder.setVisibility(View.INVISIBLE);
                        mIvSecondaryAction.setVisibility(View.INVISIBLE);
                        mIvSecondaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);

                        mTvRecordTime.setText("");
                        mTvRecordTime.setVisibility(View.INVISIBLE);

                        mTvCountDownRecordTime.setText("");
                        mTvCountDownRecordTime.setVisibility(View.INVISIBLE);

                        // Detaching here ends this gesture's handling; the next show() installs a
                        // fresh listener.
                        mIvPrimaryActionPlaceHolder.setOnTouchListener(null);
                        mTouchPivotView.setOnTouchListener(null);

                        // Remove all callbacks waiting to start recording
                        mVideoRecorderHandler.removeCallbacksAndMessages(null);

                        // Check if cancel action is under control
                        if (mIsVideoRecording && !mIvCancelAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            // Reached only once recording has started and the finger is off the
                            // cancel item; a release during the countdown, or over cancel, takes
                            // the else branch and discards the session.
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
                            stopRecordVideo();
                        } else {
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
                            cancelRecordVideo();

                            // Remove any leftovers from camera holder
                            removeCameraFragment();
                            for (IQuickShareActionEvent eventCancel : mEventList) {
                                if (eventCancel != null) {
                                    ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                                    eventCancel.onQuickShareCancel();
                                }
                            }
                        }
                        // show() locked the orientation to portrait; both outcomes unlock it here.
                        Utils.unlockDeviceOrientation(getActivity());
                        break;
                    }
                }
                return true;
            }
        };
    }

    private void setRecordVideoTouchListener() {
        mTouchPivotView.setOnTouchListener(getRecordVideoTouchListener());
    }

    /**
     * Restarts the countdown from 3 and ticks once a second. Traced: at 0 s the label shows 3, and
     * the ticks at 1 s, 2 s and 3 s show 3, 2 and 1 while the counter falls to 0. The tick at 4 s
     * starts recording, notes the uptime and shows elapsed time 0. After that the counter is
     * negative, so each tick shows the time since that uptime.
     */
    private void startRecordVideoTimer() {
        mVideoRecorderStartTime = 3;
        setVideoRecorderTimer(mVideoRecorderStartTime);
        // Dropping pending ticks first keeps a restart after a camera switch from running two tick
        // chains at once.
        mVideoRecorderHandler.removeCallbacksAndMessages(null);
        mVideoRecorderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.debug(TAG, "video recorder start time: " + mVideoRecorderStartTime);
                if (mVideoRecorderStartTime == 0) {
                    mTvRecordTime.setText("");
                    mTvRecordTime.setVisibility(View.INVISIBLE);

                    mTvCountDownRecordTime.setText("");
                    mTvCountDownRecordTime.setVisibility(View.INVISIBLE);

                    startRecordingVideo();
                    mVideoRecorderDurationStartTime = SystemClock.uptimeMillis();
                    setVideoTimer(0);
                } else if (mVideoRecorderStartTime < 0) {
                    long millis = SystemClock.uptimeMillis() - mVideoRecorderDurationStartTime;
                    setVideoTimer(millis);
                } else {
                    setVideoRecorderTimer(mVideoRecorderStartTime);
                }
                mVideoRecorderStartTime--;
                // The runnable reposts itself with no end condition; only clearing
                // mVideoRecorderHandler stops it.
                mVideoRecorderHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void setVideoRecorderTimer(int time) {
        ReportManagerAPI.debug(TAG, "time: " + time);
        mTvRecordTime.setVisibility(View.VISIBLE);
        mTvCountDownRecordTime.setVisibility(View.VISIBLE);
        mTvCountDownRecordTime.setText("" + time);
    }

    private void setVideoTimer(long millis) {
        mTvRecordTime.setText(MediaUtils.getPlayBackTime(millis));
        mTvRecordTime.setVisibility(View.VISIBLE);
    }

    /**
     * Camera modes hide the bar and paint this fragment black behind the preview, and
     * removeCameraFragment makes it transparent again. The touch listener goes in before the
     * countdown starts, so an early release already cancels.
     */
    private void startRecordVideo() {
        if (vQuickShareBar != null) {
            vQuickShareBar.setVisibility(View.GONE);
        }
        if (getView() != null) {
            getView().setBackgroundColor(Color.BLACK);
        }

        initCameraVideoFragment();
        setRecordVideoTouchListener();
        startRecordVideoTimer();
    }

    /**
     * Asks the camera fragment to record. Its boolean result becomes mIsVideoRecording, which
     * decides whether a release sends or cancels. The finish callback is posted to the UI thread
     * before it touches views, and it is dropped once the fragment has no activity.
     */
    private void startRecordingVideo() {
        ReportManagerAPI.debug(TAG, "request start recording");

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (fragment != null && fragment instanceof CameraVideoFragment) {
            CameraVideoFragment cameraVideoFragment = (CameraVideoFragment) fragment;
            mIsVideoRecording = cameraVideoFragment.startRecordingVideo(new CameraPhoto.Listener() {
                @Override
                public void onResult(final Object result) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Handle the result on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRecordVideoFinished(result);
                        }
                    });
                }
            });

            // Dims whichever item shows the camera-switch icon: the secondary item on the back
            // camera, or the primary item after a front switch swapped the icons. Switching is
            // blocked while recording.
            if (mCameraState == Camera.CameraState.CAMERA_BACK) {
                Utils.setImageViewAlpha(mIvSecondaryAction, 0.5f);
                Utils.setImageViewAlpha(mIvSecondaryActionPlaceHolder, 0.5f);
            } else if (mCameraState == Camera.CameraState.CAMERA_FRONT) {
                Utils.setImageViewAlpha(mIvPrimaryAction, 0.5f);
                Utils.setImageViewAlpha(mIvPrimaryActionPlaceHolder, 0.5f);
            }
        }
    }

    /**
     * Ends a recording so the file reaches onRecordVideoFinished; without a video fragment it
     * finishes with null, which listeners receive as a cancel.
     */
    private void stopRecordVideo() {
        ReportManagerAPI.debug(TAG, "request stop recording");
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (f != null && f instanceof CameraVideoFragment) {
            CameraVideoFragment cameraVideoFragment = (CameraVideoFragment) f;
            cameraVideoFragment.stopRecordingVideo(new CameraPhoto.Listener() {
                @Override
                public void onResult(final Object result) {
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ReportManagerAPI.debug(TAG, "on record action callback: " + result);
                            onRecordVideoFinished(result);
                        }
                    });
                }
            });
        } else {
            ReportManagerAPI.error(TAG, "null or invalid camera fragment: " + f);
            onRecordVideoFinished(null);
        }
    }

    /**
     * Discards the recording; cancelRecordingVideo takes no listener, so nothing reaches
     * onRecordVideoFinished from here, and the flag is cleared only when a video fragment is
     * found.
     */
    private void cancelRecordVideo() {
        ReportManagerAPI.debug(TAG, "request cancel stop recoding");
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (f != null && f instanceof CameraVideoFragment) {
            CameraVideoFragment cameraVideoFragment = (CameraVideoFragment) f;
            cameraVideoFragment.cancelRecordingVideo();
            mIsVideoRecording = false;
        }
    }

    /**
     * Single end point for a stopped recording. The preview is removed first. A non-empty Uri is
     * then sent as the CAMERA_VIDEO extra with code 4 to each listener, and null, a non-Uri result
     * or empty media becomes a cancel instead.
     */
    private void onRecordVideoFinished(Object result) {
        ReportManagerAPI.debug(TAG, "video record finished: " + result);

        // Remove any leftovers from camera holder
        removeCameraFragment();

        mIsVideoRecording = false;

        if (result == null || !(result instanceof Uri) || MediaUtils.isMediaEmpty((Uri) result)) {
            for (IQuickShareActionEvent eventCancel : mEventList) {
                if (eventCancel != null) {
                    ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                    eventCancel.onQuickShareCancel();
                }
            }
        } else {
            Uri filePath = (Uri) result;
            Intent intent = new Intent();
            intent.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_VIDEO", filePath);

            for (IQuickShareActionEvent eventPrimary : mEventList) {
                if (eventPrimary != null) {
                    ReportManagerAPI.debug(TAG, "Send action up to: " + eventPrimary);
                    eventPrimary.onQuickShareSend(intent, 4);
                }
            }
        }
    }

    /**
     * Selects the back camera: video icon on primary, camera-switch icon on secondary, primary
     * marked hovered for the edge rule. The countdown restarts from 3, so recording never begins
     * right after a switch.
     */
    private void videoSwitchToBackCamera() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (f != null && f instanceof CameraVideoFragment) {
            mIsHoverPrimaryAction = true;
            mCameraState = Camera.CameraState.CAMERA_BACK;
            mIvSecondaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
            mIvPrimaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
            startRecordVideoTimer();
            mIvSecondaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickShareChangeCameraActive));
            mIvPrimaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickShareVideoActive));
            CameraVideoFragment cameraVideoFragment = (CameraVideoFragment) f;
            cameraVideoFragment.switchToBackCamera();
        }
    }

    /**
     * Mirror of the back-camera switch: the icons swap so primary shows camera-switch and
     * secondary shows video, both items go to HOVER, and the countdown restarts.
     */
    private void videoSwitchToFrontCamera() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (f != null && f instanceof CameraVideoFragment) {
            mIsHoverSecondaryAction = true;
            mCameraState = Camera.CameraState.CAMERA_FRONT;
            startRecordVideoTimer();
            mIvSecondaryAction.setState(QuickShareItem.QuickShareItemState.HOVER);
            mIvPrimaryAction.setState(QuickShareItem.QuickShareItemState.HOVER);
            mIvSecondaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickShareVideoActive));
            mIvPrimaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickShareChangeCameraActive));
            CameraVideoFragment cameraVideoFragment = (CameraVideoFragment) f;
            cameraVideoFragment.switchToFrontCamera();
        }
    }

    /**
     * Reuses a photo fragment already in the container or commits a new one; XMS techs request
     * SMALL images, others ORIGINAL.
     */
    private CameraPhotoFragment initCameraPhotoFragment() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        CameraPhotoFragment fragment;
        if (f != null && f instanceof CameraPhotoFragment) {
            fragment = (CameraPhotoFragment) f;
        } else {
            // Get image dimension to scale image dimensions
            FileTransferValues.MediaSize size = TechUtils.isXms(mCurrentTech) ? FileTransferValues.MediaSize.SMALL : FileTransferValues.MediaSize.ORIGINAL;

            Intent intent = new Intent();
            intent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CAMERA_HIDE_ACTION_BARS", true);
            intent.putExtra("it.fastweb.tryllo.intent.extra.IMAGE_SIZE", size);

            fragment = CameraPhotoFragment.newInstance(intent);
            getChildFragmentManager().beginTransaction().replace(R.id.flQuickShareCameraContainer, fragment).commit();
        }
        return fragment;
    }

    /**
     * Same gesture shape as video, but camera switching stays allowed throughout because there is
     * no recording phase; the release either cancels over the cancel item or takes the photo.
     */
    private View.OnTouchListener getTakePhotoTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // Check if cancel action is under control
                        if (mIvCancelAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            mIsHoverCancelAction = true;
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.HOVER);
                        } else {
                            mIsHoverCancelAction = false;
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
                        }

                        if (mMode.hasSecondaryAction() && mIvSecondaryAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            if (!mIsHoverSecondaryAction) {
                                photoSwitchToFrontCamera();
                            }
                        } else {
                            mIsHoverSecondaryAction = false;
                        }

                        if (mMode.hasSecondaryAction() && mIvPrimaryAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            if (!mIsHoverPrimaryAction) {
                                photoSwitchToBackCamera();
                            }
                        } else {
                            mIsHoverPrimaryAction = false;
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        mIvCancelActionPlaceHolder.setVisibility(View.INVISIBLE);
                        mIvCancelAction.setVisibility(View.INVISIBLE);

                        mIvPrimaryActionPlaceHolder.setVisibility(View.INVISIBLE);
                        mIvPrimaryAction.setVisibility(View.INVISIBLE);
                        mIvPrimaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);

                        mIvSecondaryActionPlaceHolder.setVisibility(View.INVISIBLE);
                        mIvSecondaryAction.setVisibility(View.INVISIBLE);
                        mIvSecondaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);

                        mIvPrimaryActionPlaceHolder.setOnTouchListener(null);
                        mTouchPivotView.setOnTouchListener(null);

                        // Check if cancel action is under control
                        if (mIvCancelAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            // Unlike video, cancelling here needs no camera call; removing the
                            // preview is enough.
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);

                            // Remove any leftovers from camera holder
                            removeCameraFragment();

                            for (IQuickShareActionEvent eventCancel : mEventList) {
                                if (eventCancel != null) {
                                    ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                                    eventCancel.onQuickShareCancel();
                                }
                            }
                        } else {
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
                            // The result arrives later in takePhoto's listener, which also removes
                            // the preview.
                            takePhoto();
                        }

                        Utils.unlockDeviceOrientation(getActivity());
                        break;
                    }
                }
                return true;
            }
        };
    }

    private void setTakePhotoTouchListener() {
        mTouchPivotView.setOnTouchListener(getTakePhotoTouchListener());
    }

    /**
     * No countdown here; capture happens only when the finger is released.
     */
    private void startTakePhoto() {
        if (vQuickShareBar != null) {
            vQuickShareBar.setVisibility(View.GONE);
        }
        if (getView() != null) {
            getView().setBackgroundColor(Color.BLACK);
        }

        initCameraPhotoFragment();
        setTakePhotoTouchListener();
    }

    /**
     * Captures and routes the result. The preview is removed first. A Uri whose file path resolves
     * non-empty is sent as CAMERA_PICTURE with MEDIUM image size and code 2. A null result, an
     * empty path or a missing photo fragment each become a cancel. This listener acts on the
     * result directly instead of posting to the UI thread as the video path does.
     */
    private void takePhoto() {
        ReportManagerAPI.debug(TAG, "request take photo");
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (f != null && f instanceof CameraPhotoFragment) {
            CameraPhotoFragment cameraPhotoFragment = (CameraPhotoFragment) f;
            ReportManagerAPI.debug(TAG, "start request take photo");
            cameraPhotoFragment.takePhoto(new CameraPhoto.Listener() {
                @Override
                public void onResult(final Object photoResult) {
                    // Remove any leftovers from camera holder
                    removeCameraFragment();
                    if (photoResult == null) {
                        ReportManagerAPI.error(TAG, "error taking photo");
                        for (IQuickShareActionEvent eventCancel : mEventList) {
                            if (eventCancel != null) {
                                ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                                eventCancel.onQuickShareCancel();
                            }
                        }
                    } else {
                        String filePath = Utils.getFilePath((Uri) photoResult);
                        ReportManagerAPI.debug(TAG, "photo file path: " + filePath);
                        if (!TextUtils.isEmpty(filePath)) {
                            Uri captureUri = (Uri) photoResult;
                            ReportManagerAPI.debug(TAG, "photo uri: " + captureUri);
                            Intent result = new Intent();
                            result.putExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE", captureUri);
                            result.putExtra("it.fastweb.tryllo.intent.extra.IMAGE_SIZE", FileTransferValues.MediaSize.MEDIUM);

                            for (IQuickShareActionEvent eventPrimary : mEventList) {
                                if (eventPrimary != null) {
                                    ReportManagerAPI.debug(TAG, "Send action up to: " + eventPrimary);
                                    eventPrimary.onQuickShareSend(result, 2);
                                }
                            }
                        } else {
                            for (IQuickShareActionEvent eventCancel : mEventList) {
                                if (eventCancel != null) {
                                    ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                                    eventCancel.onQuickShareCancel();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            ReportManagerAPI.error(TAG, "null or invalid camera fragment: " + f);
            // Remove any leftovers from camera holder
            removeCameraFragment();
            for (IQuickShareActionEvent eventCancel : mEventList) {
                if (eventCancel != null) {
                    ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                    eventCancel.onQuickShareCancel();
                }
            }
        }
    }

    /**
     * Same icon and hover swap as the video switch, with the photo icon and no countdown;
     * mCameraState is left untouched since only video reads it.
     */
    private void photoSwitchToBackCamera() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (f != null && f instanceof CameraPhotoFragment) {
            mIsHoverPrimaryAction = true;
            mIvSecondaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
            mIvPrimaryAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
            mIvSecondaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickShareChangeCameraActive));
            mIvPrimaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickSharePhotoActive));
            CameraPhotoFragment cameraPhotoFragment = (CameraPhotoFragment) f;
            cameraPhotoFragment.switchToBackCamera();
        }
    }

    /**
     * Front-camera counterpart for photos: icons swap so primary shows camera-switch, and both
     * items go to HOVER.
     */
    private void photoSwitchToFrontCamera() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (f != null && f instanceof CameraPhotoFragment) {
            mIsHoverSecondaryAction = true;
            mIvSecondaryAction.setState(QuickShareItem.QuickShareItemState.HOVER);
            mIvPrimaryAction.setState(QuickShareItem.QuickShareItemState.HOVER);
            mIvSecondaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickSharePhotoActive));
            mIvPrimaryActionPlaceHolder.setImageResource(BaseActivity.getAttributeId(R.attr.quickShareChangeCameraActive));
            CameraPhotoFragment cameraPhotoFragment = (CameraPhotoFragment) f;
            cameraPhotoFragment.switchToFrontCamera();
        }
    }

    /**
     * Records into a fresh temporary .m4a file; if no path comes back, nothing further happens.
     * Time and size limits depend on whether the tech is XMS, with the time limit read from the
     * Recent module's arguments.
     */
    private void startAudioRecorder() {
        if (vQuickShareBar != null) {
            vQuickShareBar.setVisibility(View.VISIBLE);
        }

        mAudioRecorderPath = StorageManager.getInstance().getTemporaryFilePath("audio", ".m4a");
        if (!TextUtils.isEmpty(mAudioRecorderPath)) {
            int timeLimit;
            int sizeLimit;

            if (FileTransferUtils.isFileTransferXms(mCurrentTech)) {
                timeLimit = ModuleManager.getInstance().getIntArgument("Recent",
                        "audio_time_limit_mms");
                sizeLimit = 256000;
            } else {
                timeLimit = ModuleManager.getInstance()
                        .getIntArgument("Recent", "audio_time_limit_ip");
                sizeLimit = ConfigurationCache.INSTANCE.getFileTransferMaxSize();
            }

            ReportManagerAPI.debug(TAG, "start recording, tech: " + mCurrentTech + " path: " + mAudioRecorderPath
                    + " time limit: " + timeLimit + " size limit: " + sizeLimit);

            // The listener is installed before the start call so a release during startup is
            // already handled; onAudioRecordStart installs it again.
            setRecordAudioTouchListener();
            // Subscribing before starting lets the start, stop and error callbacks reach this
            // fragment.
            MediaManager.getInstance().subscribeRecordAudioEvents(this);
            // The time limit is scaled before being passed on: 30 becomes 30000. The size limit is
            // already in bytes (the configured maximum comes scaled), so it is passed unchanged.
            MediaManager.getInstance().startAudioRecord(mAudioRecorderPath, timeLimit * 1000, sizeLimit);
        }
    }

    /**
     * Moves only toggle the cancel highlight and hint. A release over cancel tears everything down
     * locally, and any other release stops recording and leaves delivery to onAudioRecordStop.
     */
    private View.OnTouchListener getRecordAudioTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE: {
                        // Check if cancel action is under control
                        if (mIvCancelAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            mIsHoverCancelAction = true;
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.HOVER);
                            // The hint shares the message line with the elapsed timer, which skips
                            // updates while cancel is hovered so this text stays. Leaving the
                            // cancel item does not clear it; the next timer tick overwrites it.
                            showQuickShareMessage(getString(R.string.quick_share_alert_label_release_to_cancel_audio));
                        } else {
                            mIsHoverCancelAction = false;
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Check if cancel action is under control
                        if (mIvCancelAction.isTouchInside(event.getRawX(), event.getRawY())) {
                            mIvCancelAction.setState(QuickShareItem.QuickShareItemState.NORMAL);
                            // Remove callbacks and messages since audio record will be canceled
                            stopAudioRecorderTimer();
                            clearAudioRecorderViews();
                            // Stop audio record and don't wait for callback from someone else
                            MediaManager.getInstance().unsubscribeRecordAudioEvents(QuickShareFragment.this);
                            MediaManager.getInstance().stopAudioRecord();
                            for (IQuickShareActionEvent eventCancel : mEventList) {
                                if (eventCancel != null) {
                                    ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                                    eventCancel.onQuickShareCancel();
                                }
                            }
                            Utils.unlockDeviceOrientation(getActivity());
                        } else {
                            // Normal release: sending the file is left to onAudioRecordStop.
                            stopAudioRecorder();
                        }
                        break;
                    }
                }
                return true;
            }
        };
    }

    private void setRecordAudioTouchListener() {
        mTouchPivotView.setOnTouchListener(getRecordAudioTouchListener());
    }

    /**
     * Shows 0 at once, then each second shows the time since start, so the tick 3 s in shows about
     * 3000 ms. Ticks while cancel is hovered skip the update but keep the chain going.
     */
    private void startAudioRecordTimer() {
        mAudioRecorderStartTime = SystemClock.uptimeMillis();
        setAudioTimer(0L);
        mAudioRecorderHandler.removeCallbacksAndMessages(null);
        mAudioRecorderHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long start = mAudioRecorderStartTime;
                if (!mIsHoverCancelAction) {
                    long millis = SystemClock.uptimeMillis() - start;
                    setAudioTimer(millis);
                }
                mAudioRecorderHandler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /**
     * Stops the ticks and clears the shared message line.
     */
    private void stopAudioRecorderTimer() {
        mAudioRecorderHandler.removeCallbacksAndMessages(null);
        clearQuickShareMessage();
    }

    private void setAudioTimer(long millis) {
        showQuickShareMessage(MediaUtils.getPlayBackTime(millis));
    }

    /**
     * Stops the recording and then unsubscribes; used on a normal release and in onPause.
     */
    private void stopAudioRecorder() {
        ReportManagerAPI.debug(TAG, "stopAudioRecorder");
        MediaManager.getInstance().stopAudioRecord();
        MediaManager.getInstance().unsubscribeRecordAudioEvents(this);
    }

    /**
     * Hides the primary and cancel items and detaches touch handling; the secondary item is never
     * shown in audio mode.
     */
    private void clearAudioRecorderViews() {
        mIvCancelActionPlaceHolder.setVisibility(View.INVISIBLE);
        mIvCancelAction.setVisibility(View.INVISIBLE);

        mIvPrimaryActionPlaceHolder.setVisibility(View.INVISIBLE);
        mIvPrimaryAction.setVisibility(View.INVISIBLE);

        mIvPrimaryActionPlaceHolder.setOnTouchListener(null);
        mTouchPivotView.setOnTouchListener(null);
    }

    /**
     * Entry point for a long press: locks portrait, stores the mode, tech and pressed view, aligns
     * the primary placeholder with that view and starts the session. Example: screen width 1080
     * px, pivot left at 900 px and width 120 px give a rightMargin of 1080 - (900 + 120) = 60 px,
     * so the placeholder's right edge meets the pivot's when its parent spans the screen.
     */
    public void show(View touchPivotView, QuickShareFragmentMode mode, ChatMessage.Tech tech) {
        Utils.lockDeviceOrientationInPortrait(getActivity());
        mMode = mode;
        mCurrentTech = tech;
        mTouchPivotView = touchPivotView;
        int[] locationOnScreen = new int[2];
        mTouchPivotView.getLocationOnScreen(locationOnScreen);
        int screenWidth = Utils.getDisplayDimensions(getActivity()).x;
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) mIvPrimaryActionPlaceHolder.getLayoutParams());
        lp.rightMargin = screenWidth - (locationOnScreen[0] + mTouchPivotView.getWidth());
        mIvPrimaryActionPlaceHolder.setLayoutParams(lp);

        startQuickShare();
    }

    /**
     * Tap variant: shows the mode's disabled icon and a how-to hint, then after 2000 ms sends a
     * cancel to every listener and unlocks orientation. It leaves mMode, mTouchPivotView and all
     * touch listeners alone, so no capture starts.
     */
    public void showSingleTap(View touchPivotView, QuickShareFragmentMode mode) {
        Utils.lockDeviceOrientationInPortrait(getActivity());
        int[] locationOnScreen = new int[2];
        touchPivotView.getLocationOnScreen(locationOnScreen);
        int screenWidth = Utils.getDisplayDimensions(getActivity()).x;
        ViewGroup.MarginLayoutParams lp = ((ViewGroup.MarginLayoutParams) mIvPrimaryActionPlaceHolder.getLayoutParams());
        lp.rightMargin = screenWidth - (locationOnScreen[0] + touchPivotView.getWidth());
        mIvPrimaryActionPlaceHolder.setLayoutParams(lp);

        if (vQuickShareBar != null) {
            vQuickShareBar.setVisibility(View.VISIBLE);
        }

        int res = 0;
        String message = null;
        switch (mode) {
            case RECORD_AUDIO:
                res = BaseActivity.getAttributeId(R.attr.quickShareAudioDisable);
                message = getString(R.string.quick_share_alert_label_tap_info_audio);
                break;
            case RECORD_VIDEO:
                res = BaseActivity.getAttributeId(R.attr.quickShareVideoDisable);
                message = getString(R.string.quick_share_alert_label_tap_info_video);
                break;
            case TAKE_PHOTO:
                res = BaseActivity.getAttributeId(R.attr.quickSharePhotoDisable);
                message = getString(R.string.quick_share_alert_label_tap_info_photo);
                break;
        }
        if (res != 0) {
            mIvPrimaryActionPlaceHolder.setImageResource(res);
            mIvPrimaryActionPlaceHolder.setVisibility(View.VISIBLE);
        }
        // For NONE no case matches, so the icon stays unchanged and the message passed here is
        // null.
        showQuickShareMessage(message);

        if (getView() != null) {
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed run does nothing if the fragment was detached or lost its view
                    // in the meantime.
                    if (getActivity() == null || getView() == null || !isAdded()) {
                        return;
                    }
                    for (IQuickShareActionEvent eventCancel : mEventList) {
                        if (eventCancel != null) {
                            ReportManagerAPI.debug(TAG, "Send cancel action to: " + eventCancel);
                            eventCancel.onQuickShareCancel();
                        }
                    }
                    Utils.unlockDeviceOrientation(getActivity());
                }
            }, 2000);
        }
    }

    /**
     * Ignored before onActivityCreated creates the list; a listener already present is not added
     * again, so it gets each event once.
     */
    public void addQuickShareActionEvent(IQuickShareActionEvent event) {
        if (mEventList != null && !mEventList.contains(event)) {
            mEventList.add(event);
        }
    }

    /**
     * Removes the camera preview and makes the background transparent again after a camera mode
     * painted it black. It commits only while this fragment is added.
     */
    private void removeCameraFragment() {
        // Remove any leftovers from camera holder
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.flQuickShareCameraContainer);
        if (fragment != null && isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        if (getView() != null) {
            getView().setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Called once recording has begun, so the elapsed timer counts from the real start rather than
     * from the start request.
     */
    @Override
    public void onAudioRecordStart() {
        setRecordAudioTouchListener();
        startAudioRecordTimer();
    }

    /**
     * Finishes the audio session. A file with nonzero size and non-empty media is sent as a path
     * string in the FILE_URI extra with code 6; otherwise each listener gets a cancel.
     */
    @Override
    public void onAudioRecordStop() {
        stopAudioRecorderTimer();
        clearAudioRecorderViews();

        Intent intent = null;
        // A zero-size file fails the first check, so the media check runs only on files with
        // content.
        FileStorePath fileStorePath = new FileStorePath(mAudioRecorderPath);
        if (FileStore.size(fileStorePath) > 0 && !MediaUtils.isMediaEmpty(mAudioRecorderPath)) {
            intent = new Intent();
            intent.putExtra("it.fastweb.tryllo.intent.extra.FILE_URI", mAudioRecorderPath);
        }

        for (IQuickShareActionEvent eventPrimary : mEventList) {
            if (eventPrimary != null) {
                ReportManagerAPI.debug(TAG, "Send action up to: " + eventPrimary);
                if (intent != null) {
                    eventPrimary.onQuickShareSend(intent, 6);
                } else {
                    eventPrimary.onQuickShareCancel();
                }
            }
        }
        // Unlocking here covers both the normal stop and the error path.
        Utils.unlockDeviceOrientation(getActivity());
    }

    /**
     * Shows a toast, then runs the normal stop path, so anything recorded before the error is
     * still sent if non-empty.
     */
    @Override
    public void onAudioRecordErrorOccur() {
        Toast.makeText(getActivity(), R.string.audio_record_error_occur, Toast.LENGTH_SHORT).show();
        onAudioRecordStop();
    }

    /**
     * Capture modes; only the camera modes have a secondary action, the item that switches between
     * front and back camera.
     */
    public enum QuickShareFragmentMode {
        RECORD_AUDIO(false),
        RECORD_VIDEO(true),
        TAKE_PHOTO(true),
        /**
         * NONE is the state before show() and selects no capture in startQuickShare.
         */
        NONE(false);

        private boolean mHasSecondaryAction;

        QuickShareFragmentMode(boolean hasSecondaryAction) {
            mHasSecondaryAction = hasSecondaryAction;
        }

        public boolean hasSecondaryAction() {
            return mHasSecondaryAction;
        }
    }
}
