package com.calmetra.wmc.media.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.filetransfer.FileTransferValues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base class that provides several methods for the camera manipulation
 */
public abstract class Camera {

    /**
     * CAMERA_CLOSED is set only by releaseCamera. The open and preview methods set FRONT or BACK.
     */
    public enum CameraState {
        CAMERA_CLOSED,
        CAMERA_FRONT,
        CAMERA_BACK
    }

    public enum VideoQuality {
        HIGH,
        MEDIUM,
        LOW
    }

    protected File mOutputFile;

    /**
     * Not final, so subclasses can replace the log tag.
     */
    protected String TAG = "Camera";

    /**
     * Holds the one open camera handle. It is null whenever the state is CAMERA_CLOSED.
     */
    protected android.hardware.Camera sCamera;

    private SurfaceHolder mHolder;

    private SurfaceTexture mSurface;

    protected CameraState mCurrentCameraState = CameraState.CAMERA_CLOSED;

    protected VideoQuality mCameraQuality = VideoQuality.MEDIUM;

    protected int mPreviewContainerMode = 2;

    // 100 = back camera, 101 = front camera
    private int mCurrentCamera;

    /**
     * Start camera preview with a given SurfaceTexture
     *
     * @param cameraId 100 for the back camera, 101 for the front camera
     * @param surfaceTexture The preview SurfaceTexture
     */
    public void startCameraPreview(int cameraId, SurfaceTexture surfaceTexture) {
        // 100 and 101 are this class's own codes, matching mCurrentCamera. They are not hardware
        // camera indexes.
        switch (cameraId) {
            case 100:
                startCameraBackPreview(surfaceTexture);
                break;

            case 101:
                startCameraFrontPreview(surfaceTexture);
                break;

            default:
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Camera Id not found");
        }
    }

    /**
     * Apply the given parameters to the camera
     *
     * @param params The camera parameters
     * @param displayOrientation The display orientation, only used for logging
     */
    public void setCameraParameters(android.hardware.Camera.Parameters params, int displayOrientation) {

        if (sCamera == null || params == null) {
            // Gives up without touching the camera when either the camera or the parameters are
            // null. displayOrientation appears only in this log line.
            ReportManagerAPI.error(TAG, "Unable to set camera params. Camera=" + sCamera + " | params=" + params + " | displayOrientation=" + displayOrientation);
            return;
        }

        try {
            sCamera.setParameters(params);
        } catch (RuntimeException e) {
            ReportManagerAPI.error(TAG, "error setting camera params");
        }
    }

    /**
     * Start the camera preview
     */
    public void startCameraPreview() {
        if (sCamera == null) {
            ReportManagerAPI.error(TAG, "Unable to start camera preview. Object is null");
            return;
        }

        sCamera.startPreview();
    }

    /**
     * Refresh camera preview
     *
     * @param context The application context
     */
    public synchronized void refreshCamera(final Context context) {
        // Release the current camera
        final CameraState tempCameraState = mCurrentCameraState;
        // The state is captured before releaseCamera because release resets it to CAMERA_CLOSED.
        // Any state other than CAMERA_FRONT, including closed, reopens the back camera.
        releaseCamera();

        // Restore the previous camera
        if (tempCameraState == CameraState.CAMERA_FRONT) {
            // A stored SurfaceHolder takes priority over the SurfaceTexture. Only the holder path
            // calls startPreview, so the texture path needs a later startCameraPreview().
            if (mHolder == null) {
                startCameraFrontPreview(mSurface);
            } else {
                displayCameraFrontPreview(mHolder);
            }
        } else {
            if (mHolder == null) {
                startCameraBackPreview(mSurface);
            } else {
                displayCameraBackPreview(mHolder);
            }
        }
    }

    /**
     * Switch camera between the front and back cameras if there are two
     *
     * @param context The application context
     * @return always false
     */
    synchronized public boolean switchCamera(final Context context) {
        final CameraState tempCameraState = mCurrentCameraState;
        boolean isVideoMode = false;

        // Without a front camera, nothing is released and the current camera stays open. Any state
        // other than CAMERA_FRONT, including closed, switches to the front camera.
        if (hasFrontCamera(context)) {
            releaseCamera();

            if (tempCameraState == CameraState.CAMERA_FRONT) {
                if (mHolder == null) {
                    startCameraBackPreview(mSurface);
                } else {
                    displayCameraBackPreview(mHolder);
                }
            } else {
                if (mHolder == null) {
                    startCameraFrontPreview(mSurface);
                } else {
                    displayCameraFrontPreview(mHolder);
                }
            }
        }

        return isVideoMode;
    }

    /**
     * Switch camera to the back camera
     *
     * @return always false
     */
    public boolean switchToBackCamera() {
        boolean isVideoMode = false;
        final CameraState tempCameraState = mCurrentCameraState;

        // Acts only when the front camera is open. When the camera is closed or already on the
        // back, this does nothing.
        if (tempCameraState == CameraState.CAMERA_FRONT) {
            releaseCamera();

            if (mHolder == null) {
                startCameraBackPreview(mSurface);
            } else {
                displayCameraBackPreview(mHolder);
            }
        }

        return isVideoMode;
    }

    /**
     * Switch camera to the front camera
     *
     * @return always false
     */
    public boolean switchToFrontCamera() {
        boolean isVideoMode = false;
        final CameraState tempCameraState = mCurrentCameraState;

        if (hasFrontCamera(WmcApplication.getContext())) {
            // Acts only when the back camera is open, so a closed camera stays closed.
            if (tempCameraState == CameraState.CAMERA_BACK) {
                releaseCamera();

                if (mHolder == null) {
                    startCameraFrontPreview(mSurface);
                } else {
                    displayCameraFrontPreview(mHolder);
                }
            }
        }

        return isVideoMode;
    }

    /**
     * Start the camera when the activity is resumed
     */
    public void onResume() {
        // mCurrentCamera is not cleared by releaseCamera, so this reopens the last camera opened.
        // When no camera has been opened yet, the value is 0 and the back camera is used. This
        // only opens the camera and attaches no preview surface.
        switch (mCurrentCamera) {
            case 101:
                openFrontCamera();
                break;

            case 100:
            default:
                openBackCamera();
        }
    }

    /**
     * Release the camera
     */
    public void releaseCamera() {
        // Calling this again is harmless. It leaves mCurrentCamera untouched so onResume can
        // reopen the same camera.
        if (sCamera != null) {
            sCamera.release();
            sCamera = null;
            mCurrentCameraState = CameraState.CAMERA_CLOSED;
        }
    }

    /**
     * Get current opened camera
     *
     * @return The camera id of the opened camera
     */
    public int getOpenCameraId() {
        // Returns a hardware index (0 or 1), not the 100/101 codes used by startCameraPreview. A
        // closed camera also returns 0.
        int cameraId = 0;

        if (mCurrentCameraState == CameraState.CAMERA_FRONT) {
            cameraId = 1;
        }

        return cameraId;
    }

    /**
     * Get the camera parameters to allow the preview Surface to be configured
     * with the camera size
     */
    public android.hardware.Camera.Parameters getCameraParameters() {
        // Returns null when getParameters throws. getMaxNumFocusAreas maps that case to -1.
        android.hardware.Camera.Parameters params = null;

        try {
            params = sCamera.getParameters();
        } catch (RuntimeException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.toString());
        }

        return params;
    }

    /**
     * Set camera display orientation
     *
     * @param degrees the new camera orientation
     */
    public void setCameraDisplayOrientation(int degrees) {
        sCamera.setDisplayOrientation(degrees);
    }

    /**
     * Start a preview with the back camera
     *
     * @param holder The camera SurfaceHolder
     */
    private void displayCameraBackPreview(final SurfaceHolder holder) {
        // openBackCamera already sets CAMERA_BACK. If setPreviewDisplay throws, the camera stays
        // open in that state without a preview.
        if (openBackCamera() != null) {
            try {
                // The holder is kept so that refreshCamera and the switch methods can reattach it.
                // Once set, it is preferred over mSurface.
                mHolder = holder;
                sCamera.setDisplayOrientation(90);
                sCamera.setPreviewDisplay(holder);
                sCamera.startPreview();
                mCurrentCameraState = CameraState.CAMERA_BACK;
                setAutoFocus();

            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, e.getMessage());
            }
        }
    }

    /**
     * Set the camera preview to the SurfaceTexture
     *
     * @param surfaceTexture The preview SurfaceTexture
     */
    private void startCameraBackPreview(final SurfaceTexture surfaceTexture) {
        if (openBackCamera() != null) {
            try {
                // Unlike the holder path, this does not start the preview and does not set a
                // display orientation.
                mSurface = surfaceTexture;
                sCamera.setPreviewTexture(surfaceTexture);
                mCurrentCameraState = CameraState.CAMERA_BACK;
                setAutoFocus();
            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, "error set camera back preview: " + e.getMessage());
            }
        }
    }

    /**
     * Start a preview with the front camera
     *
     * @param holder The camera SurfaceHolder
     */
    private void displayCameraFrontPreview(final SurfaceHolder holder) {
        if (openFrontCamera() != null) {
            try {
                mHolder = holder;
                sCamera.setDisplayOrientation(90);
                sCamera.setPreviewDisplay(holder);

                sCamera.startPreview();
                mCurrentCameraState = CameraState.CAMERA_FRONT;
                setAutoFocus();
            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, "error display camera front preview: " + e.getMessage());
            }
        }
    }

    /**
     * Set the camera preview to the SurfaceTexture
     *
     * @param surfaceTexture The preview SurfaceTexture
     */
    private void startCameraFrontPreview(final SurfaceTexture surfaceTexture) {
        if (openFrontCamera() != null) {
            try {
                mSurface = surfaceTexture;
                sCamera.setPreviewTexture(surfaceTexture);
                mCurrentCameraState = CameraState.CAMERA_FRONT;
                setAutoFocus();
            } catch (IOException e) {
                ReportManagerAPI.warn(TAG, "error set camera front preview: " + e.getMessage());
            }
        }
    }

    /**
     * Start the camera with back facing direction
     *
     * @return the opened Camera object (<code>null</code> if failed)
     */
    private android.hardware.Camera openBackCamera() {
        try {
            // The held camera is released first so that reopening does not fail on a camera that
            // is still in use. If open throws, sCamera stays null, the state stays CAMERA_CLOSED
            // and null is returned.
            releaseCamera();

            if (hasBackCamera(WmcApplication.getContext())) {
                // Camera.open() with no argument opens the first back-facing camera. Devices
                // without FEATURE_CAMERA open index 0 instead.
                sCamera = android.hardware.Camera.open(); // opens the back camera
            } else {

                sCamera = android.hardware.Camera.open(0); // opens the first camera
            }
            mCurrentCamera = 100;
            mCurrentCameraState = CameraState.CAMERA_BACK;
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error opening back camera: " + e.getMessage());
        }

        return sCamera;
    }

    /**
     * Start the camera with front facing direction
     *
     * @return the opened Camera object (<code>null</code> if failed)
     */
    private android.hardware.Camera openFrontCamera() {
        try {
            releaseCamera();
            // Assumes hardware index 1 is the front camera when a back camera exists, and index 0
            // when it does not.
            int cameraId = hasBackCamera(WmcApplication.getContext()) ? 1 : 0;

            sCamera = android.hardware.Camera.open(cameraId); // opens the front camera
            mCurrentCameraState = CameraState.CAMERA_FRONT;
            mCurrentCamera = 101;

        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error opening front camera: " + e.getMessage());
        }

        return sCamera;
    }

    /**
     * Start camera auto focus
     *
     * @param afCallBack callback notified when the auto focus completes
     */
    public void autoFocus(final android.hardware.Camera.AutoFocusCallback afCallBack) {
        // Gated on the device autofocus feature. The abstract focus mode is applied before
        // focusing, and any failure is only logged.
        if (hasCameraFocus(WmcApplication.getContext())) {
            try {
                setAutoFocus();
                sCamera.autoFocus(afCallBack);

            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
            }
        }

    }

    /**
     * Get max number focus areas supported
     *
     * @return -1 in case parameters null, 0 does not have focus, otherwise the number of areas supported
     */
    public int getMaxNumFocusAreas() {
        int maxFocusAreas;

        if (!hasCameraFocus(WmcApplication.getContext())) { // does not have camera focus
            maxFocusAreas = 0;

        } else {
            android.hardware.Camera.Parameters params = getCameraParameters();
            maxFocusAreas = params != null ? params.getMaxNumFocusAreas() : -1;
        }

        return maxFocusAreas;
    }

    /**
     * Set camera focus area
     *
     * @param area the single area to focus on
     */
    public void setFocusAreas(final android.hardware.Camera.Area area) {
        // Only 0 returns early. A -1 result still tries to set the area, and any exception is
        // swallowed.
        if (getMaxNumFocusAreas() == 0) {
            return;
        }

        try {
            final List<android.hardware.Camera.Area> listArea = new ArrayList<>();
            listArea.add(area);

            android.hardware.Camera.Parameters params = sCamera.getParameters();
            params.setFocusAreas(listArea);
            sCamera.setParameters(params);
        } catch (Exception ex) {
            ex.getStackTrace();
        }
    }

    /**
     * Set camera auto focus mode
     */
    public abstract void setAutoFocus();

    /**
     * Checks if the shutter can be enabled
     *
     * @return false while a call is active, true otherwise
     */
    public boolean isShutterEnable() {
        // The shutter is disabled while any call is active.
        boolean isEnable = true;

        // If is on a call the shutter button is disabled
        if (CallsManager.getInstance().hasOneCallActive()) {
            isEnable = false;
        }

        return isEnable;
    }

    /**
     * Get the flash mode for the captured photos
     *
     * @return the current flash mode
     */
    public String getFlashMode() {
        // Returns null when no camera is open.
        String flashMode = null;

        if (sCamera != null) {
            flashMode = sCamera.getParameters().getFlashMode();
        }

        return flashMode;
    }

    /**
     * Sets camera flash mode
     *
     * @param flashMode the flash mode, applied only if supported
     */
    public void setFlashMode(final String flashMode) {
        // The device-wide flash feature is checked first, then the modes supported by the open
        // camera. A mode that is not supported is ignored silently.
        if (!hasCameraFlash(WmcApplication.getContext())) {
            return;
        }

        List<String> supportedFlash = sCamera.getParameters().getSupportedFlashModes();
        if (supportedFlash != null && !supportedFlash.isEmpty() && supportedFlash.contains(flashMode)) {
            final android.hardware.Camera.Parameters params = sCamera.getParameters();
            params.setFlashMode(flashMode);
            sCamera.setParameters(params);
        }
    }

    /**
     * Checks if zoom is supported in the camera
     *
     * @return true if zoom is supported, false otherwise or on error
     */
    public Boolean isZoomSupported() {
        // Any exception reads as false.
        try {
            return sCamera.getParameters().isZoomSupported();
        } catch (Exception ex) {
            ex.getStackTrace();
        }

        return false;
    }

    /**
     * Retrieves the maximum zoom available
     *
     * @return the maximum zoom, 0 if zoom is not supported
     */
    public int getMaxZoom() {
        // Zoom values run from 0 to this maximum. When zoom is unsupported, the maximum is 0.
        return !isZoomSupported() ? 0 : sCamera.getParameters().getMaxZoom();
    }

    /**
     * Sets camera zoom
     *
     * @param zoom the zoom value, ignored if above the maximum zoom
     */
    public void setZoomSize(final int zoom) {
        // A zoom above the maximum is ignored rather than clamped.
        if (isZoomSupported() && zoom <= getMaxZoom()) {
            final android.hardware.Camera.Parameters params = sCamera.getParameters();
            params.setZoom(zoom);
            sCamera.setParameters(params);
        }
    }

    /**
     * Checks if the device has back camera
     *
     * @param context application context
     * @return true if has back camera,false otherwise
     */
    public boolean hasBackCamera(final Context context) {
        // FEATURE_CAMERA reports a back-facing camera, which is why openBackCamera and
        // openFrontCamera use it to choose indexes.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Checks if device has a front camera
     *
     * @param context application context
     * @return true if has front camera, false otherwise
     */
    public boolean hasFrontCamera(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Check if device has a camera with focus
     *
     * @param context application context
     * @return true if has a camera with autofocus, false otherwise
     */
    public boolean hasCameraFocus(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * Checks if current camera supports face recognition
     *
     * @return true if supports face recognition, false otherwise
     */
    public boolean hasFaceRecognition() {
        // Returns false when no camera is open. Otherwise it requires at least one detectable
        // face.
        return sCamera != null && sCamera.getParameters().getMaxNumDetectedFaces() > 0;
    }

    /**
     * Checks if device has a camera flash
     *
     * @param context application context
     * @return true if has flash, false otherwise
     */
    public boolean hasCameraFlash(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Get the camera quality
     *
     * @return The current camera quality
     */
    public abstract VideoQuality getCameraQuality();

    /**
     * Get the preview container mode
     *
     * @return preview container mode
     */
    public abstract int getPreviewContainerMode();

    /**
     * Get image size that is bigger than preview size and has the same ratio as preview
     * If not found, it returns the supported size equal to the preview size, or else the biggest one
     *
     * @return Camera.Size supported bigger than preview size
     */
    public android.hardware.Camera.Size getBiggerPictureSize() {
        boolean found = false;
        // Get default capture sizes
        android.hardware.Camera.Size result = sCamera.getParameters().getPreviewSize();
        float ratioPreview = (float) result.width / result.height;

        ReportManagerAPI.debug(TAG, "preview size: " + result.width + ":" + result.height);
        List<android.hardware.Camera.Size> sizes = sCamera.getParameters().getSupportedPictureSizes();
        // First pass keeps the largest size whose ratio equals the preview ratio as an exact
        // float. Each hit must beat the area of the previous hit. For example, with a 640x480
        // preview and 4:3 sizes 1280x960 and 2560x1920, the result is 2560x1920.
        for (android.hardware.Camera.Size s : sizes) {

            ReportManagerAPI.debug(TAG, "size: " + s.width + ":" + s.height);

            int resultArea = result.width * result.height;
            int newArea = s.width * s.height;
            float ratioImage = (float) s.width / s.height;

            if (newArea > resultArea && ratioImage == ratioPreview) {
                result = s;
                found = true;
            }
        }

        // Fallback when no same-ratio size is larger than the preview. A size exactly equal to the
        // preview returns at once, even if a larger size came before it in the list. Otherwise the
        // largest-area size wins.
        if (!found) {
            android.hardware.Camera.Size cameraPreview = sCamera.getParameters().getPreviewSize();
            for (android.hardware.Camera.Size s : sizes) {
                // Same size as the camera preview
                if (s.width == cameraPreview.width && s.height == cameraPreview.height) {
                    return s;
                }
                int resultArea = result.width * result.height;
                int newArea = s.width * s.height;

                if (newArea > resultArea) {
                    result = s;
                }
            }
        }

        ReportManagerAPI.debug(TAG, "picture size: " + result.width + ":" + result.height);
        return result;
    }

    /**
     * Get capture size version
     *
     * @return Camera.Size
     */
    public android.hardware.Camera.Size getPictureSize(FileTransferValues.MediaSize mediaSize) {
        List<android.hardware.Camera.Size> sizes = sCamera.getParameters().getSupportedPictureSizes();

        // Sort list
        Collections.sort(sizes, new Comparator<android.hardware.Camera.Size>() {
            @Override
            public int compare(android.hardware.Camera.Size c1, android.hardware.Camera.Size c2) {
                int s1 = Math.max(c1.width, c1.height);
                int s2 = Math.max(c2.width, c2.height);

                return s1 - s2;
            }
        });

        // Get default capture sizes
        android.hardware.Camera.Size result = sizes.get(0);
        android.hardware.Camera.Size resultDifferentRatio = null;

        // Get current preview ratio
        float ratioPreview = (float) sCamera.getParameters().getPreviewSize().width / sCamera.getParameters().getPreviewSize().height;

        ReportManagerAPI.debug(TAG, "preview size: " + result.width + ":" + result.height);
        // Walks the sizes from smallest to largest longest side and stops at the first one over
        // mediaSize.size(). result ends as the largest fitting size with exactly the preview
        // ratio, and resultDifferentRatio as the largest fitting size with any other ratio. For
        // example, with a limit of 1280, a 4:3 preview and sizes 640x480, 1280x720, 1280x960 and
        // 1920x1080, result is 1280x960 and resultDifferentRatio is 1280x720.
        for (android.hardware.Camera.Size s : sizes) {
            float ratioImage = (float) s.width / s.height;

            ReportManagerAPI.debug(TAG, "size: " + s.width + ":" + s.height);
            int maxSize = Math.max(s.width, s.height);
            if (maxSize <= mediaSize.size() && ratioImage == ratioPreview) {
                result = s;
            } else if (maxSize <= mediaSize.size() && ratioImage != ratioPreview) {
                resultDifferentRatio = s;
            }

            if (maxSize > mediaSize.size()) {
                break;
            }
        }

        // result is returned when a fitting size has the preview ratio. Otherwise the other-ratio
        // size is returned if one fits, and result stays the smallest size if nothing fits at all.
        if (resultDifferentRatio == null || (float) result.width / result.height == ratioPreview) {
            resultDifferentRatio = result;
        }

        return resultDifferentRatio;
    }

    /**
     * Get file size
     *
     * @return the size of the output file, 0 if there is none
     */
    public long getFileSize() {
        return mOutputFile != null ? mOutputFile.length() : 0;
    }

    /**
     * Get the path of the file
     *
     * @return the path of the file or null if no output file is set
     */
    public String getFilePath() {
        return mOutputFile != null ? mOutputFile.getAbsolutePath() : null;
    }

    /**
     * Get Uri of the file
     *
     * @return the Uri of the output file, null if there is none
     */
    public Uri getFileUri() {
        return mOutputFile != null ? Uri.fromFile(mOutputFile) : null;
    }

    /**
     * Set the file uri
     *
     * @param fileUri URI pointing to the file
     */
    public void setFileUri(Uri fileUri) {
        if (fileUri != null) {
            // A null Uri keeps the current output file. Otherwise the Uri path is taken as the
            // file path.
            mOutputFile = new File(fileUri.getPath());
        }
    }

    /**
     * Set orientation to the back camera
     *
     * @param orientation the device orientation
     * @return the camera rotation in degrees
     */
    protected int setBackCameraOrientation(int orientation) {
        // Expects device orientations of 0, -90, -180 or -360. Any other value, including -270,
        // gives 0 degrees.
        int degrees;
        switch (orientation) {
            case -90:
                degrees = 180;
                break;

            case -180:
                degrees = 270;
                break;

            case -360:
            case 0:
                degrees = 90;
                break;

            default:
                degrees = 0;
        }

        return degrees;
    }

    /**
     * Set orientation to the front camera
     *
     * @param orientation the device orientation
     * @return the camera rotation in degrees
     */
    protected int setFrontCameraOrientation(int orientation) {
        // Same inputs as the back camera. For 0/-360 and -180 the result is 180 degrees from the
        // back camera's, and -90 gives 180 on both.
        int degrees;
        switch (orientation) {
            case -90:
                degrees = 180;
                break;

            case -180:
                degrees = 90;
                break;

            case -360:
            case 0:
                degrees = 270;
                break;

            default:
                degrees = 0;
        }

        return degrees;
    }

}
