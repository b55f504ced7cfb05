/*
 * Drives Android camera and screen capture for a native video pipeline, feeding each camera frame
 * with its orientation data to the native onPreviewFrameCallback. A single static instance holds
 * the capture state, and the static entry points (setCamera, switchToScreenCapture,
 * setSurfaceHolder) change it under mLock, which is reentrant so that nested start, stop and
 * restart calls can re-take it. Starting opens the selected camera, picks a frame-rate range and
 * preview size, registers one reusable frame buffer and starts the preview only once the surface
 * holder has reported a change. A 2000 ms timer watchdog restarts the camera if no frame arrives,
 * and the first delivered frame cancels it.
 */
package com.dortatra.wcl.sdk.platform.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjection;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.DeviceInfo;
import com.dortatra.wcl.util.ExecutorUtils;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Video capture is driven through a singleton instance managed by the WCL SDK.
 */
public class VideoCaptureAPI implements android.hardware.Camera.ErrorCallback
{
    /** TAG */
    private static final String TAG = "VideoCaptureAPI";

    /** Execution timeout */
    private static final long EXECUTOR_TIMEOUT_MILLIS = 2000;

    /** Video Executor thread */
    private static final ExecutorService sExecutor = ExecutorUtils.newThreadPoolExecutor(0, 1, "videocaptureapi");

    /** Singleton Instance */
    private static final VideoCaptureAPI sInstance = new VideoCaptureAPI();

    /**
     * Camera Rotation enumeration
     */
    public static class Rotation {
        /**
         * Rotations are stored as quarter turns (0 to 3) rather than degrees, so the bit value 4
         * below can be ORed in as a separate horizontal-flip flag without clashing.
         */
        public static final int Rotation0 = 0;
        /**
         * Evaluates to 1; likewise 2 and 3 for the next two.
         */
        public static final int Rotation90 = 90/90;
        public static final int Rotation180 = 180/90;
        public static final int Rotation270 = 270/90;
        /**
         * Flag bit, not a rotation: combined with a quarter-turn value, e.g. 4|3 = 7 means flipped
         * and turned 270 degrees.
         */
        public static final int RotationHorizontalFlip = 4;

        /**
         * Translate angle to rotation constants
         * @param angle camera angle
         * @return rotation constant
         */
        public static int rotationFromAngle(int angle) {
            // Any angle other than 90, 180 or 270 (for example 0, 45 or -90) falls through the
            // switch and yields Rotation0.
            int rotation = Rotation.Rotation0;
            switch (angle) {
                case 90: rotation = Rotation90; break;
                case 180: rotation = Rotation180; break;
                case 270: rotation = Rotation270; break;
            }
            return rotation;
        }
    }

    /**
     * Camera accessed
     */
    public enum CameraFacing {
        /**
         * Selects which of the two recorded camera IDs is opened; InvalidCamera means no camera
         * has been detected yet.
         */
        BackCamera,
        FrontCamera,
        InvalidCamera
    }

    /**
     * Camera ID and orientation data for the back camera, filled in by getCameraInfo; -1 means
     * none was found.
     */
    private static int mBackCameraId = -1;
    private static int mBackCameraRotation = Rotation.Rotation0;
    private static boolean mBackCameraHorizontalFlip = false;
    private static boolean mBackCameraPositiveRotation = false;

    /**
     * Same data for the front camera, with -1 again meaning absent.
     */
    private static int mFrontCameraId = -1;
    private static int mFrontCameraRotation = Rotation.Rotation0;
    private static boolean mFrontCameraHorizontalFlip = false;
    private static boolean mFrontCameraPositiveRotation = false;

    /**
     * Starts as InvalidCamera so getCameraInfo knows it has not yet scanned the cameras.
     */
    private static CameraFacing mCameraFacing = CameraFacing.InvalidCamera;
    /**
     * Non-null while screen capture is active; camera switching is refused during that time.
     */
    private static VideoScreenCapture mScreenCapture = null;

    /**
     * Parameters of the last startPreview call, kept so restartPreview and the return from screen
     * capture can reopen the camera with the same settings; mWidth and mHeight end up holding the
     * size chosen by chooseBestPreviewSize.
     */
    private int mImageFormat = 0;
    private int mWidth = 0;
    private int mHeight = 0;
    private int mFPS = 0;
    private int mTargetWidth = 0;
    private int mTargetHeight = 0;
    private int mHorizontalFlipMask = 0;

    /**
     * Guards all capture state below; it is reentrant, which lets switchToScreenCapture call
     * startPreview and stopPreview while already holding it.
     */
    private ReentrantLock mLock = new ReentrantLock();
    private SurfaceHolder mHolder = null;
    /**
     * Callback registered on mHolder; kept so it can be removed when the holder is replaced.
     */
    private SurfaceHolder.Callback mHolderCallback = null;
    /**
     * True once the surface has reported surfaceChanged; the camera preview is only started while
     * this is set.
     */
    private boolean mHolderReady = false;
    private android.hardware.Camera mPreviewCamera = null;
    /**
     * mPreviewStart means a preview has been requested, mPreviewReady that an open camera has been
     * configured, and mPreviewStarted that startPreview was actually called on it.
     */
    private boolean mPreviewStart = false;
    private boolean mPreviewReady = false;
    private boolean mPreviewStarted = false;
    /**
     * Watchdog timer; its pending task restarts the camera if no frame arrives within
     * EXECUTOR_TIMEOUT_MILLIS.
     */
    private Timer mRestartTimer = null;
    private TimerTask mRestartTask = null;
    private ErrorHandler mErrorHandler = null;

    /**
     * PreviewCallback implementation to process the video frames
     */
    private static class PreviewCallback implements android.hardware.Camera.PreviewCallback
    {
        /**
         * Frame size and orientation captured when the callback is built, so each restart creates
         * a fresh callback matching the newly opened camera.
         */
        private int mWidth;
        private int mHeight;
        private byte[] mBuffer;
        private boolean mPositiveRotation;
        private int mImageRotation;
        private boolean mFrontCamera;
        private Display mDisplay;

        PreviewCallback(int width, int height, boolean positiveRotation, int horizontalFlipMask, int cameraRotation, boolean frontCamera) {
            mWidth = width;
            mHeight = height;
            // Holds width*height*4 bytes, e.g. 1280x720 gives 3686400 bytes, which is more than a
            // YUV preview frame needs, so one buffer fits any preview format.
            mBuffer = new byte[mWidth * mHeight * 4];
            mPositiveRotation = positiveRotation;
            // Merges the flip bit (0 or 4) with the camera quarter turn (0 to 3) into one value
            // for the native side.
            mImageRotation = horizontalFlipMask|cameraRotation;
            mFrontCamera = frontCamera;
            mDisplay = ((WindowManager) COMLib.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }

        private int getRotation(){
            // Display rotation as a quarter-turn constant (0 to 3); negated when the camera
            // rotates in the negative direction, e.g. a display at 90 degrees gives -1 in that
            // case.
            int Rotation = mDisplay.getRotation();
            if (mPositiveRotation) {
                return Rotation;
            }
            return -Rotation;
        }

        private boolean isPortrait(){
            // Portrait is decided from the current display dimensions, so it follows device
            // orientation at the moment of each frame.
            DisplayMetrics metrics = new DisplayMetrics();
            mDisplay.getMetrics(metrics);
            return metrics.heightPixels > metrics.widthPixels;
        }

        /**
         * get video buffer to be connected to CAPI
         */
        public byte[] getBuffer() {
            return mBuffer;
        }

        @Override
        public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
            // Runs on the camera callback thread, so it takes the same lock as start and stop to
            // see consistent state.
            sInstance.mLock.lock();
            try {
                // A delivered frame proves the camera started, so the pending restart watchdog is
                // cancelled.
                if (sInstance.mRestartTask != null) {
                    sInstance.mRestartTask.cancel();
                    sInstance.mRestartTask = null;
                }

                // Frames arriving after the camera was released or the preview stopped are dropped
                // without being passed on or re-queued.
                if (sInstance.mPreviewCamera == null) return;
                if (!sInstance.mPreviewStarted) return;

                // Only one buffer is ever registered, so every frame should arrive in it.
                assert(data == mBuffer);

                // Hands the raw frame and orientation data to native code; the buffer is re-queued
                // only after this returns, so native code sees data that the camera is not writing
                // into.
                VideoCaptureAPI.onPreviewFrameCallback(
                        data, mWidth, mHeight, mImageRotation, getRotation(), isPortrait(), mFrontCamera
                );

                // Gives the single buffer back to the camera; without this no further frames would
                // be delivered.
                camera.addCallbackBuffer(data);
            } finally {
                sInstance.mLock.unlock();
            }
        }
    }

    /**
     *
     * @return current camera
     */
    public static CameraFacing getCurrentCamera() {
        return mCameraFacing;
    }

    /**
     * Check if the camera given by \b cam exists on the platform
     *
     * @param cam camera type to be checked
     */
    public static boolean hasCamera(CameraFacing cam) {
        // InvalidCamera and unrecognised values leave the result false.
        boolean result = false;
        switch (cam) {
            case FrontCamera:
                // The recorded ID must be known and still below the device's current camera count.
                result = (mFrontCameraId != -1 && android.hardware.Camera.getNumberOfCameras() > mFrontCameraId);
                break;
            case BackCamera:
                result = (mBackCameraId != -1 && android.hardware.Camera.getNumberOfCameras() > mBackCameraId);
                break;
        }
        return result;
    }

    /**
     * \brief set current camera
     *
     * @param cam camera to set
     */
    public static void setCamera(CameraFacing cam) {
        ReportManagerAPI.info(TAG, "set camera - "+cam);

        // An unchanged camera is a no-op and does not restart the preview.
        synchronized (mCameraFacing) {
            if (mCameraFacing == cam) {
                ReportManagerAPI.warn(TAG, "camera "+cam+" already set");
                return;
            }

            sInstance.mLock.lock();
            try {
                // Switching is refused while screen capture owns the video source.
                if (mScreenCapture != null) {
                    ReportManagerAPI.warn(TAG, "cannot switch camera because screen capture mode is enable");
                    return;
                }

                if (sInstance.mPreviewStart) {
                    ReportManagerAPI.info(TAG, "switching from "+mCameraFacing+" to "+cam);
                }

                // Only records the choice; restartPreview below reopens the camera if a preview is
                // running, and otherwise the new facing takes effect on the next startPreview.
                mCameraFacing = cam;
            } finally {
                sInstance.mLock.unlock();
            }
        }

        // Called after releasing mLock; restartPreview takes the lock itself and does nothing
        // unless a preview was requested.
        sInstance.restartPreview();
    }

    /**
     * Switch between screen capture mode and camera capture mode
     *
     * You should use this method any time you want to switch between screen capture mode and camera mode.
     *
     * To capture the screen you need a MediaProjection (you can obtain it from the system) and to
     * give this instance to this method.
     *
     * @param pProjection MediaProjection to capture the screen, null if we want to stop
     */
    public static void switchToScreenCapture(MediaProjection pProjection) {
        // Both branches run under mLock so camera and screen capture are never started together.
        sInstance.mLock.lock();
        try {
            // Null projection stops screen capture and returns to the camera.
            if (pProjection == null) { //Should stop
                ReportManagerAPI.info(TAG, "switchToScreenCapture: projection=null screen-capture="+mScreenCapture+" camera-preview-start="+sInstance.mPreviewStart);

                if (mScreenCapture == null) return;

                mScreenCapture.stop();
                mScreenCapture = null;

                //Continue the preview if it was running before
                if (sInstance.mPreviewStart) {
                    // Reopens the camera with the stored parameters; mPreviewStart was left true
                    // when screen capture began, which is how the request survives the switch.
                    sInstance.startPreview(
                            sInstance.mImageFormat,
                            sInstance.mWidth,
                            sInstance.mHeight,
                            sInstance.mFPS,
                            sInstance.mTargetWidth,
                            sInstance.mTargetHeight
                    );
                }
            } else { //Start screen capture
                ReportManagerAPI.info(TAG, "switchToScreenCapture: projection="+pProjection);

                // A new projection replaces any running screen capture rather than running two.
                if (mScreenCapture != null) {
                    mScreenCapture.stop();
                }

                //If we have a running camera we have to stop it
                if (sInstance.mPreviewStart) {
                    // Passing false keeps stopPreview from stopping screen capture, and it clears
                    // mPreviewStart, so the flag is set back below to remember that the camera
                    // should resume later.
                    sInstance.stopPreview(false);

                    //Tricky to do not stop the preview flag and to know if it's running.
                    //The capture is stopped but the "flag" never does, so let's try this
                    sInstance.mPreviewStart = true;
                }

                // Screen frames use the target size and frame rate from the last startPreview, so
                // all three are 0 if no preview was ever started.
                mScreenCapture = new VideoScreenCapture(
                        sInstance.mTargetWidth,
                        sInstance.mTargetHeight,
                        sInstance.mFPS,
                        pProjection
                );

                mScreenCapture.start();
            }
        } finally {
            sInstance.mLock.unlock();
        }
    }

    /**
     * Set an error handler for the video capture
     *
     * @param pErrorHandler error handler implementation
     */
    public static void setErrorHandler(ErrorHandler pErrorHandler) {
        // Not guarded by mLock; the handler is read from camera, timer and caller threads.
        sInstance.mErrorHandler = pErrorHandler;
    }

    /**
     * Set the camera preview surface holder
     *
     * @param pHolder surface holder
     */
    public static void setSurfaceHolder(final SurfaceHolder pHolder) {
        sInstance.mLock.lock();
        try {
            // Setting the same holder again changes nothing.
            if (sInstance.mHolder == pHolder) return;

            // Detaches from the previous holder first so its surface callbacks no longer reach
            // this instance, then stops the camera preview that was drawing into it.
            if (sInstance.mHolder != null) {
                if (sInstance.mHolderCallback != null) {
                    sInstance.mHolder.removeCallback(sInstance.mHolderCallback);
                    sInstance.mHolderCallback = null;
                }

                sInstance.mHolderReady = false;

                if (sInstance.mPreviewStarted) {
                    try {
                        sInstance.mPreviewStarted = false;
                        sInstance.mPreviewCamera.stopPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            sInstance.mHolder = pHolder;

            // A null holder just leaves the camera open but stopped; a later holder will restart
            // it via surfaceChanged.
            if (sInstance.mHolder == null) {
                sInstance.mHolderReady = false;

                if (sInstance.mPreviewStarted) {
                    try {
                        sInstance.mPreviewStarted = false;
                        sInstance.mPreviewCamera.stopPreview();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return;
            }

            // Push-buffer type lets the camera draw into the surface directly.
            sInstance.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            sInstance.mHolderCallback = new SurfaceHolder.Callback() {
                @Override
                public void surfaceChanged(SurfaceHolder pHolder, int format, int width, int height) {
                    sInstance.mLock.lock();
                    try {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "surfaceChanged");

                        // Marks the surface usable for the camera preview.
                        sInstance.mHolderReady = true;

                        // Nothing to do if a preview already runs or no camera has been configured
                        // yet.
                        if (sInstance.mPreviewStarted) return;
                        if (!sInstance.mPreviewReady) return;
                    } finally {
                        sInstance.mLock.unlock();
                    }

                    // A configured camera that could not start before the surface was ready is
                    // reopened and started now; called outside the lock, which restartPreview
                    // takes itself.
                    sInstance.restartPreview();
                }

                @Override
                public void surfaceCreated(SurfaceHolder pHolder) {
                    sInstance.mLock.lock();
                    try {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "surfaceCreated");

                        // Attaches an already open camera to the new surface.
                        if (sInstance.mPreviewCamera != null) {
                            try {
                                sInstance.mPreviewCamera.setPreviewDisplay(pHolder);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        sInstance.mLock.unlock();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder pHolder) {
                    sInstance.mLock.lock();
                    try {
                        // The surface can no longer be drawn into, so the preview is stopped and
                        // will only resume after the next surfaceChanged.
                        sInstance.mHolderReady = false;

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "surfaceDestroyed");

                        if (sInstance.mPreviewStarted) {
                            try {
                                sInstance.mPreviewStarted = false;
                                sInstance.mPreviewCamera.stopPreview();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        sInstance.mLock.unlock();
                    }
                }
            };

            sInstance.mHolder.addCallback(sInstance.mHolderCallback);
        } finally {
            sInstance.mLock.unlock();
        }
    }

    /**
     *
     * @return current ID for current camera in use
     */
    private static int getCurrentCameraId() {
        // Returns -1 while no camera has been selected.
        return mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraId :
           (mCameraFacing == CameraFacing.BackCamera ? mBackCameraId : -1);
    }

    /**
     * Get camera information
     */
    private static final List<DeviceInfo.CameraInfo> getCameraInfo() {
        // Runs the query on sExecutor with a 2000 ms limit, with null passed as the call's other
        // argument.
        return ExecutorUtils.call(sExecutor, new Callable<List<DeviceInfo.CameraInfo>>() {
                 @Override
                 public List<DeviceInfo.CameraInfo> call() throws Exception {
                     try {
                         List<DeviceInfo.CameraInfo> camsInfo = DeviceInfo.getCameraInfo();
                         synchronized (mCameraFacing) {
                             // Camera IDs are only scanned once; after a facing is selected the
                             // info is returned without changing the recorded IDs.
                             if (mCameraFacing != CameraFacing.InvalidCamera) {
                                 return camsInfo;
                             }

                             int maxId = camsInfo.size();
                             // List index is used as the camera ID; if two cameras share a facing,
                             // the later one overwrites the earlier.
                             for (int id=0; id < maxId; ++id) {
                                 DeviceInfo.CameraInfo ci = camsInfo.get(id);
                                 switch (ci.facing) {
                                     case android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK:
                                         mBackCameraId = id;
                                         mBackCameraRotation = Rotation.rotationFromAngle(ci.rotation);
                                         mBackCameraHorizontalFlip = ci.horizontalFlip;
                                         mBackCameraPositiveRotation = ci.positiveRotation;
                                         break;

                                     case android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT:
                                         mFrontCameraId = id;
                                         mFrontCameraRotation = Rotation.rotationFromAngle(ci.rotation);
                                         mFrontCameraHorizontalFlip = ci.horizontalFlip;
                                         mFrontCameraPositiveRotation = ci.positiveRotation;
                                         break;

                                     default:
                                         break;
                                 }
                             }

                             // Front camera is the default when present, then back; with neither,
                             // the facing stays InvalidCamera.
                             if (mFrontCameraId != -1) {
                                 mCameraFacing = CameraFacing.FrontCamera;
                             } else if (mBackCameraId != -1) {
                                 mCameraFacing = CameraFacing.BackCamera;
                             }
                         }

                         return camsInfo;
                     } catch (Exception e) {
                         ReportManagerAPI.error(TAG, "Failed to retrieve camera info", e);
                     }

                     // Reached only after an exception.
                     return null;
                 }
             },
             null,
             EXECUTOR_TIMEOUT_MILLIS
        );
    }

    /**
     *
     * @return true if the platform take control of one or more cameras
     */
    public static boolean hasCameraAvailable() {
        return getNumberOfCameras() > 0;
    }

    /**
     * Retrieve the number of cameras available
     *
     * @return Number of cameras available
     */
    private static int getNumberOfCameras() {
        return ExecutorUtils.call(sExecutor, new Callable<Integer>() {
                @Override
                public Integer call() throws Exception {
                    // Without camera permission the cached info is discarded and 0 is reported.
                    if (ContextCompat.checkSelfPermission(COMLib.getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        DeviceInfo.invalidateCameraInfo();
                        return 0;
                    }

                    int n = android.hardware.Camera.getNumberOfCameras();

                    List<DeviceInfo.CameraInfo> camsInfo = DeviceInfo.getCameraInfo();
                    int nInfo = camsInfo == null ? 0 : camsInfo.size();
                    // A mismatch between the hardware count and the cached info (e.g. a camera
                    // attached since the last query) triggers a refresh, and the refreshed list
                    // size wins.
                    if (n != nInfo) {
                        DeviceInfo.invalidateCameraInfo();
                        camsInfo = DeviceInfo.getCameraInfo();
                        n = camsInfo == null ? 0 : camsInfo.size();
                    }

                    return n;
                }
             },
             0,
             EXECUTOR_TIMEOUT_MILLIS
        );
    }

    @Override
    public void onError(int error, android.hardware.Camera camera) {
        // Registered on each opened camera via setErrorCallback; every camera error code is
        // reported to the handler as CameraUnknownError.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Camera error "+error);
        if (mErrorHandler != null) {
            mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);
        }
    }

    /**
     * \brief get a camera reference
     *
     * @param cam camera to be used
     */
    private android.hardware.Camera getCamera(CameraFacing cam) {
        // Anything other than FrontCamera, including InvalidCamera, opens the back camera ID,
        // which can be -1.
        int cameraId = cam == CameraFacing.FrontCamera ? mFrontCameraId : mBackCameraId;
        android.hardware.Camera camera;

        try {
            camera = android.hardware.Camera.open(cameraId);
        } catch (Exception e) {
            // Any exception from open yields null after reporting CameraUnknownError; callers then
            // also report CameraOpenError for the same failure.
            e.printStackTrace();
            camera = null;
            if (mErrorHandler != null) {
                mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);
            }
        }

        return camera;
    }

    /**
     *
     * @return Current camera rotation
     */
    private static int getCameraRotation() {
        // InvalidCamera falls through to the back camera values, matching getCamera.
        return mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraRotation : mBackCameraRotation;
    }

    /**
     *
     * @return Horizontal flip mask for the current camera, so that the flip can be corrected
     */
    private static int getCameraHorizontalFlipMask() {
        boolean flipMask = mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraHorizontalFlip : mBackCameraHorizontalFlip;
        // Returns 4 (the flag bit) or 0, ready to OR with a rotation.
        return flipMask ? Rotation.RotationHorizontalFlip : Rotation.Rotation0;
    }

    /**
     *
     * @return Current camera is rotating in a positive direction: 90, 180, 270 degrees
     */
    private static boolean getCameraPositiveRotation() {
        return mCameraFacing == CameraFacing.FrontCamera ? mFrontCameraPositiveRotation : mBackCameraPositiveRotation;
    }

    /**
     * \brief chose the best FPS range value for the supplied FPS value
     *
     * The camera reports pairs of values, [N , J], always in *1000. N is the min frame rate
     * that the camera ensures. J is the max frame rate that the camera can provide.
     *
     * A fixed range where N = J = target FPS is preferred. Otherwise the range with the smallest
     * difference between N and J whose max equals the target FPS is chosen.
     *
     * If none then the first supported range will be chosen.
     *
     * @param camParams camera parameters
     * @param targetFPS FPS target
     * 
     * @return the best FPS range value
     */
    private static int[] chooseBestFPSRange(android.hardware.Camera.Parameters camParams, int targetFPS) {
        // Values are frames per second times 1000, as passed in by the callers.
        List<int[]> camFPSRanges = camParams.getSupportedPreviewFpsRange();
        int[] chosen = null;

        /* first look for a fixed range equal to the target value */
        for (int[] fpsRange : camFPSRanges) {
            // Example, target 30000 with ranges [15000,30000], [30000,30000], [7500,30000]: the
            // fixed [30000,30000] is returned here.
            if (fpsRange[0] == fpsRange[1] && fpsRange[0] == targetFPS) {
                return fpsRange;
            }
        }
        /* otherwise take the narrowest matching range */
        int bestDiff = Integer.MAX_VALUE;
        for (int[] fpsRange : camFPSRanges) {
            // The last two tests together require the range max to equal the target; without the
            // fixed range in the example above, [15000,30000] (width 15000) beats [7500,30000]
            // (width 22500).
            if (fpsRange[0] <= targetFPS && fpsRange[1] >= targetFPS && fpsRange[1] <= targetFPS) {
                int d = fpsRange[1] - fpsRange[0];
                if (d < bestDiff) {
                    bestDiff = d;
                    chosen = fpsRange;
                }
            }
        }

        /* nothing matched, fall back to the first supported range */
        if (chosen == null) {
            // E.g. a 25000 target with only [15000,30000] supported gets that first range; an
            // empty list would throw here, which the callers catch.
            chosen = camFPSRanges.get(0);
        }

        return chosen;
    }

    /**
     * \brief chose the best size for the supplied width, height
     *
     * This method will scan the supported sizes by the camera and will choose the best ratio compared to the target and
     * if its necessary bigger size. If there is no bigger sizes all of them are lesser then it will be chosen the
     * bigger one. The result is stored in mWidth and mHeight.
     *
     * @param pCamParams camera parameters
     */
    private void chooseBestPreviewSize(android.hardware.Camera.Parameters pCamParams) {
        List<android.hardware.Camera.Size> sizes = pCamParams.getSupportedPreviewSizes();
        int width = 0;
        int height = 0;

        // First finds the largest size, taking each size not smaller in both dimensions than the
        // best so far; its aspect ratio becomes the reference.
        for (android.hardware.Camera.Size sz: sizes) {
            if (sz.width >= width && sz.height >= height) {
                width = sz.width;
                height = sz.height;
            }
        }

        double ratio = (double)width / (double)height;
        double rdiff = ratio;
        // Initial distance is the target area, a large bound so the first size covering the target
        // is accepted.
        double dist = mTargetWidth * mTargetHeight;

        // Example, target 640x480 with sizes 1920x1080, 1280x720 and 640x480: the reference is
        // 1920x1080 (ratio 1.78).
        for (android.hardware.Camera.Size sz: sizes) {
            int cdw = sz.width - mTargetWidth;
            int cdh = sz.height - mTargetHeight;

            // Only sizes at least as large as the target in both dimensions qualify; if none do,
            // the largest size from the first loop is kept.
            if (cdw >= 0 && cdh >= 0 ) {
                double sr = (double)sz.width / (double)sz.height;
                double rd = Math.abs(sr - ratio);
                double d = Math.sqrt(cdw * cdw + cdh * cdh);

                // A size is accepted when its ratio is no worse than the best so far or within 0.2
                // of the reference, and its distance to the target is less than the best plus 500.
                // In the example 1920x1080 is taken (distance about 1414), then 1280x720 (about
                // 684); 640x480 is skipped because its ratio 1.33 differs by 0.44.
                if (rd <= rdiff || rd <= 0.2) {
                    if (d < dist + 500) {
                        rdiff = rd;
                        dist = d;
                        width = sz.width;
                        height = sz.height;
                    }
                }
            }
        }

        // Overwrites the requested width and height with the chosen size, which the frame buffer
        // and native callback then use.
        mWidth = width;
        mHeight = height;

        ReportManagerAPI.debug(TAG, "chooseBestPreviewSize: ratio="+ratio+" capture-ratio="+((double)mWidth/(double)mHeight)+" capture-size="+mWidth+"x"+mHeight+" target-size="+mTargetWidth+"x"+mTargetHeight);
    }

    /**
     * \brief start camera preview
     *
     * @param imageFormat image format to read from camera
     * @param width image width
     * @param height image height
     * @param fps image rate
     * @param targetWidth target width, can be different from image xsize, usually smaller
     * @param targetHeight target height, can be different from image ysize, usually smaller
     *
     * @return true if the method did not find problems
     */
    private boolean startPreview(int imageFormat, int width, int height, final int fps, int targetWidth, int targetHeight) {
        boolean ret;
        mLock.lock();
        try {
            ReportManagerAPI.info(TAG, "start preview - " + width + "x" + height + "@" + fps + " started=" + this.mPreviewStart + " running=" + (mPreviewCamera != null));

            // An already open camera is left untouched and counted as success.
            if (mPreviewCamera != null) { //already started
                ReportManagerAPI.warn(TAG, "camera already started");
                return true;
            }

            // Stores the request so restarts and screen-capture switches can reuse it; mWidth and
            // mHeight are replaced below by chooseBestPreviewSize.
            mImageFormat = imageFormat;
            mWidth = width;
            mHeight = height;
            mFPS = fps;
            mTargetWidth = targetWidth;
            mTargetHeight = targetHeight;
            mPreviewStart = true;
            mPreviewCamera = getCamera(mCameraFacing);

            // A TimerTask can be scheduled only once, so a new task is created only when none is
            // pending; onPreviewFrame and stopPreview cancel and clear it.
            if (mRestartTimer == null) {
                mRestartTimer = new Timer();
            }

            if (mRestartTask == null) {
                mRestartTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread 2000 ms after scheduling: if no frame has
                        // cancelled it, the camera is reported as timed out and reopened.
                        if (mPreviewCamera != null) {
                            if (mErrorHandler != null) {
                                mErrorHandler.onError(ErrorHandler.ErrorCode.CameraStartTimeout);
                            }

                            ReportManagerAPI.info(TAG, "Start timeout. Restarting!");
                            sInstance.restartPreview();
                        }
                    }
                };

                mRestartTimer.schedule(mRestartTask, EXECUTOR_TIMEOUT_MILLIS);
            }

            if (mPreviewCamera != null) {
                android.hardware.Camera.Parameters camParams = mPreviewCamera.getParameters();

                /* this will be in *1000. it will be chosen the range closest to that value. */
                int[] bestFPSRange = chooseBestFPSRange(camParams, fps * 1000);
                chooseBestPreviewSize(camParams);
                camParams.setPreviewFormat(mImageFormat);
                camParams.setPreviewSize(mWidth, mHeight);
                camParams.setPreviewFpsRange(bestFPSRange[0], bestFPSRange[1]);

                // enforce continuous autofocus
                List<String> supportedFocusModes = camParams.getSupportedFocusModes();
                if (supportedFocusModes != null && supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    ReportManagerAPI.debug(TAG, "auto-focus enabled");
                    camParams.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                }

                PreviewCallback previewCallback = new PreviewCallback(
                    mWidth,
                    mHeight,
                    getCameraPositiveRotation(),
                    getCameraHorizontalFlipMask(),
                    getCameraRotation(),
                    mCameraFacing == CameraFacing.FrontCamera
                );

                // Callbacks and the single buffer are registered before setParameters and
                // startPreview so the first frame already has a buffer and callback.
                mPreviewCamera.setErrorCallback(sInstance);
                mPreviewCamera.addCallbackBuffer(previewCallback.getBuffer());
                mPreviewCamera.setPreviewCallbackWithBuffer(previewCallback);
                mPreviewCamera.setParameters(camParams);

                mPreviewReady = true;
                // Without a ready surface the camera stays configured but stopped; surfaceChanged
                // later sees mPreviewReady and restarts it.
                if (mHolderReady) {
                    mPreviewCamera.setPreviewDisplay(mHolder);
                    mPreviewStarted = true;
                    mPreviewCamera.startPreview();
                }

                ret = true;
            } else {
                // An open failure still returns true and leaves mPreviewStart set; the error
                // reaches the handler as CameraOpenError.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "could not adquire camera " + mCameraFacing);
                if (mErrorHandler != null) {
                    mErrorHandler.onError(ErrorHandler.ErrorCode.CameraOpenError);
                }
                ret = true;
            }
        } catch (Exception exc) {
            ReportManagerAPI.error(TAG, "could not open camera", exc);

            if (mErrorHandler != null) {
                mErrorHandler.onError(ErrorHandler.ErrorCode.CameraUnknownError);
            }
            // Any exception resets all three flags and releases the camera, with callbacks
            // detached first, so the next startPreview begins from scratch.
            mPreviewStart = false;
            mPreviewReady = false;
            mPreviewStarted = false;
            if (mPreviewCamera != null) {
                try {
                    mPreviewCamera.setErrorCallback(null);
                    mPreviewCamera.setPreviewCallbackWithBuffer(null);
                    mPreviewCamera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mPreviewCamera = null;
            ret = false;
        } finally {
            mLock.unlock();
        }
        return ret;
    }

    /**
     * \brief stop camera preview
     *
     * @param stream true if the stream is enable
     *
     * @return true if the method did not find problems
     */
    private boolean stopPreview(boolean stream) {
        mLock.lock();
        boolean ret;
        try {
            // Returned when no camera is open, so the caller learns whether a preview had been
            // requested.
            boolean lastPreviewStart = mPreviewStart;

            ReportManagerAPI.info(TAG, "stop preview - running=" + (mPreviewCamera != null) + " start=" + mPreviewStart + " started=" + mPreviewStarted + " facing=" + mCameraFacing);

            mPreviewStart = false;

            // Screen capture is stopped only when asked, which lets switchToScreenCapture stop the
            // camera without ending screen capture.
            if (stream && mScreenCapture != null) {
                mScreenCapture.stop();
                mScreenCapture = null;
            }

            // Cancels the watchdog so it cannot reopen the camera after the stop.
            if (mRestartTask != null) {
                mRestartTask.cancel();
                mRestartTask = null;
            }

            if (mPreviewCamera == null) {
                return lastPreviewStart;
            }

            mPreviewReady = false;
            if (mPreviewStarted) {
                mPreviewStarted = false;
                if (mPreviewCamera != null) {
                    mPreviewCamera.stopPreview();
                }
            }

            if (mPreviewCamera != null) {
                // Callbacks are detached before release so no frame or error callback reaches a
                // released camera.
                mPreviewCamera.setErrorCallback(null);
                mPreviewCamera.setPreviewCallbackWithBuffer(null);
                mPreviewCamera.release();
                mPreviewCamera = null;
            }

            ret = true;
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "stopPreview: stream="+stream, e);
            ret = false;
        } finally {
            mLock.unlock();
        }
        return ret;
    }

    /**
     * \brief restart preview with current parameters
     */
    private void restartPreview() {
        mLock.lock();
        try {
            ReportManagerAPI.info(TAG, "restart preview - running=" + (mPreviewCamera != null) + " started=" + mPreviewStarted + " facing=" + mCameraFacing);

            // Nothing to restart unless a preview was requested.
            if (!mPreviewStart) return;

            if (mPreviewStarted) {
                if (mPreviewCamera == null) return;

                mPreviewCamera.stopPreview();
            }

            // No open camera means there is nothing to reopen; a failed open is not retried here.
            if (mPreviewCamera == null) return;

            // The camera is released and reopened rather than reconfigured, so a changed
            // mCameraFacing takes effect and a fresh PreviewCallback gets the new camera's
            // orientation.
            mPreviewCamera.setErrorCallback(null);
            mPreviewCamera.setPreviewCallbackWithBuffer(null);
            mPreviewCamera.release();
            mPreviewCamera = getCamera(mCameraFacing);

            if (mRestartTimer == null) {
                mRestartTimer = new Timer();
            }

            // Same one-shot watchdog as in startPreview, scheduled only if none is pending.
            if (mRestartTask == null) {
                mRestartTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (mPreviewCamera != null) {
                            if (mErrorHandler != null) {
                                mErrorHandler.onError(ErrorHandler.ErrorCode.CameraStartTimeout);
                            }

                            ReportManagerAPI.info(TAG, "Start timeout. Restarting!");
                            sInstance.restartPreview();
                        }
                    }
                };

                mRestartTimer.schedule(mRestartTask, EXECUTOR_TIMEOUT_MILLIS);
            }

            // On open failure mPreviewCamera stays null, so later restarts return early until
            // startPreview is called again.
            if (mPreviewCamera == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "could not adquire camera "+mCameraFacing);
                if (mErrorHandler != null) {
                    mErrorHandler.onError(ErrorHandler.ErrorCode.CameraOpenError);
                }
                return;
            }

            android.hardware.Camera.Parameters camParams = mPreviewCamera.getParameters();

            /* this will be in *1000. it will be chosen the range closest to that value. */
            int[] bestFPSRange = chooseBestFPSRange(camParams, mFPS * 1000);
            chooseBestPreviewSize(camParams);
            camParams.setPreviewFormat(mImageFormat);
            camParams.setPreviewSize(mWidth, mHeight);
            camParams.setPreviewFpsRange(bestFPSRange[0], bestFPSRange[1]);

            // enforce continuous autofocus
            List<String> supportedFocusModes = camParams.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                ReportManagerAPI.debug(TAG, "auto-focus enabled");
                camParams.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }

            PreviewCallback previewCallback = new PreviewCallback(
                    mWidth,
                    mHeight,
                    getCameraPositiveRotation(),
                    getCameraHorizontalFlipMask(),
                    getCameraRotation(),
                    mCameraFacing == CameraFacing.FrontCamera
            );

            mPreviewCamera.setErrorCallback(sInstance);
            mPreviewCamera.addCallbackBuffer(previewCallback.getBuffer());
            mPreviewCamera.setPreviewCallbackWithBuffer(previewCallback);
            mPreviewCamera.setParameters(camParams);

            mPreviewReady = true;
            // As in startPreview, the preview only starts once the surface is ready.
            if (mHolderReady) {
                mPreviewCamera.setPreviewDisplay(mHolder);
                mPreviewStarted = true;
                mPreviewCamera.startPreview();
            }
        } catch (Exception e) {
            ReportManagerAPI.error(TAG, "stopPreview: ", e);
            // On failure only the started flag is cleared; the camera reference and mPreviewStart
            // stay as they were.
            mPreviewStarted = false;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Implemented in native code; called once per camera frame, on the camera callback thread
     * while mLock is held, with the frame size, the combined flip and rotation value, the signed
     * display rotation and the orientation flags.
     */
    protected static native void onPreviewFrameCallback(
          byte[] data,
          int xsize, int ysize,
          int imageRotation, int cameraRotation,
          boolean portrait, boolean frontCamera
    );

    /**
     * Receives capture failures; it may be called on the caller's, camera's or watchdog timer's
     * thread.
     */
    public interface ErrorHandler {
        public static enum ErrorCode {
            CameraSettingsWrong,
            CameraStartTimeout,
            CameraOpenError,
            CameraUnknownError
        }

        public void onError(ErrorCode errorCode);
    }
}
