/*
 * Shows a live camera preview on a TextureView and configures the camera to match it. The camera
 * is started once at construction without a surface, and again when the surface texture becomes
 * available. Each start runs initCameraParams, which opens the chosen camera, applies preview size
 * and rotation, starts the preview and, when allowed, starts face detection.
 * configureCameraParameters picks the preview size and pushes it to the CameraPreviewContainer,
 * which lays this view out. onPause and onResume on the host must be called in pairs, because
 * onPause releases the camera and onResume reopens it.
 */
package com.calmetra.wmc.media.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.view.TextureView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.PermissionUtils;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Preview displayed on camera screen
 */
public class CameraPreview extends TextureView implements TextureView.SurfaceTextureListener {

    private final String TAG = "CameraPreview";

    /**
     * Container used to correctly display the preview size.
     */
    private CameraPreviewContainer mCameraContainer;

    /**
     * Listener that receives the faces detected by the front camera
     */
    private IFaceDetector mFaceDetectorCallback;

    /**
     * Listener that receives events when the camera is ready
     */
    private IOnCameraReady mCameraReadyCallback;

    /**
     * Open the camera front camera if true, otherwise open the back one
     */
    private boolean mOpenFrontCamera;

    /**
     * Set once the camera is ready, so the ready callback is only notified once
     */
    private boolean isCameraReady = false;

    /**
     * Holds the camera id recorded by updatePreviewFrame; initCamera compares it with 1 to decide
     * whether mOpenFrontCamera must become true.
     */
    private int mCurrentCamera;

    /**
     * Stays -1 until configureCameraParameters has chosen a size, so the getters return -1 before
     * the first successful start.
     */
    private int mCameraPreviewWidth = -1;

    private int mCameraPreviewHeight = -1;

    private Camera mCamera;

    /**
     * The listener is registered and the view added to the container before initCamera, so a
     * surface created by the add still reaches onSurfaceTextureAvailable. initCamera(null) starts
     * the camera with no texture, and the real texture arrives later through that callback.
     */
    public CameraPreview(Context context, Camera camera, CameraPreviewContainer cameraContainer, boolean openFrontCamera) {
        super(context);

        mCamera = camera;
        mCameraContainer = cameraContainer;
        mOpenFrontCamera = openFrontCamera;

        setSurfaceTextureListener(this);
        cameraContainer.addView(this);

        initCamera(null);
    }

    /**
     * Set the Face Detection Listener
     */
    public void setFaceDetectorListener(IFaceDetector faceDetector) {
        mFaceDetectorCallback = faceDetector;
    }

    public void setCameraReadyCallback(IOnCameraReady cameraPhotoFragment) {
        mCameraReadyCallback = cameraPhotoFragment;
    }

    public int getPreviewWidth() {
        return getWidth();
    }

    public int getPreviewHeight() {
        return getHeight();
    }

    public int getPreviewLeft() {
        return getLeft();
    }

    public int getPreviewTop() {
        return getTop();
    }

    /**
     * Start camera preview face recognition
     */
    public void startFaceRecognition() {
        // Any exception from the camera is only logged, so a failure to start detection never
        // stops the preview.
        try {
            //Start the face recognition after the initialization of the preview
            if (mCamera.sCamera != null && mOpenFrontCamera && mCamera.hasFaceRecognition()) {
                mCamera.sCamera.startFaceDetection();
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unable to start camera preview " + e);
        }

    }

    public void getPreviewGlobalVisibleRect(Rect rect) {
        getGlobalVisibleRect(rect);
    }

    /**
     * Reconfigures the preview for the currently open camera.
     */
    public void updatePreviewFrame() {
        // Reconfigures with the camera that is open now, passing 101 when its id is 1 and 100
        // otherwise, then records the id so a later initCamera keeps mOpenFrontCamera set when
        // that id is 1.
        initCameraParams(getSurfaceTexture(), mCamera.getOpenCameraId() == 1 ? 101 : 100);
        mCurrentCamera = mCamera.getOpenCameraId();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Restarts the camera on the real texture. setCameraReady then notifies the callback only
        // on the first call.
        initCamera(surface);
        setCameraReady();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Detection is stopped before the camera is released, while sCamera can still be used.
        // Returning true lets TextureView release the SurfaceTexture itself.
        stopFaceRecognition();
        mCamera.releaseCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    void onPause() {
        // Reuses the destroy path with the current texture, so pausing stops detection and
        // releases the camera.
        onSurfaceTextureDestroyed(getSurfaceTexture());
    }

    void onResume() {
        // Lets the Camera wrapper resume first, then rebuilds parameters with the same id mapping
        // as updatePreviewFrame.
        mCamera.onResume();
        initCameraParams(getSurfaceTexture(), mCamera.getOpenCameraId() == 1 ? 101 : 100);
    }

    /**
     * Chooses the id passed to initCameraParams. It starts at 101 and becomes 100 in three cases:
     * no front but a back camera, front preferred but missing, or front not preferred and a back
     * camera present. Example: with front preferred and both cameras present, the id stays 101.
     */
    private void initCamera(SurfaceTexture surfaceTexture) {
        //Check if preference open front camera
        int openCameraID = 101;
        // Once true this flag never goes back to false, and a recorded camera id of 1 also forces
        // it on.
        mOpenFrontCamera = mOpenFrontCamera || mCurrentCamera == 1;
        if (!mCamera.hasFrontCamera(getContext()) && mCamera.hasBackCamera(getContext())) {
            openCameraID = 100;
        } else if (mOpenFrontCamera) {
            if (!mCamera.hasFrontCamera(getContext())) {
                openCameraID = 100;
            }
        } else if (mCamera.hasBackCamera(getContext())) {
            openCameraID = 100;
        }
        initCameraParams(surfaceTexture, openCameraID);
    }

    /**
     * The order matters: the preview is started with the id and texture, sCamera is checked, then
     * parameters, orientation and a second preview start follow. The face listener is set before
     * detection starts. When sCamera is null, the user sees a toast if the CAMERA permission is
     * granted, or the permission failure message if it is not.
     */
    private void initCameraParams(SurfaceTexture surfaceTexture, int cameraId) {
        mCamera.startCameraPreview(cameraId, surfaceTexture);

        if (mCamera.sCamera == null) {
            ReportManagerAPI.error(TAG, "invalid camera object, impossile to use camera service");
            boolean permissionGranted = PermissionUtils.hasSelfPermission(getContext(), android.Manifest.permission.CAMERA);
            if (permissionGranted) {
                Toast.makeText(getContext(), getContext().getString(R.string.camera_service_not_available), Toast.LENGTH_SHORT).show();
            } else {
                PermissionUtils.displayPermissionFailed(getContext(), android.Manifest.permission.CAMERA);
            }
        } else {
            // configureCameraParameters also updates the container layout and the stored preview
            // width and height as side effects.
            mCamera.setCameraParameters(configureCameraParameters(mCamera.getCameraParameters()), 0);
            mCamera.setCameraDisplayOrientation(CameraUtils.getCameraRotationDegrees(mCamera.getOpenCameraId(), true));
            mCamera.startCameraPreview();
            setFaceRecognition();
            startFaceRecognition();
        }
    }

    /**
     * The desired size starts as this view's current size, which is 0 before layout, and is
     * replaced by the camcorder profile frame size when a quality and profile exist.
     */
    private android.hardware.Camera.Parameters configureCameraParameters(android.hardware.Camera.Parameters parameters) {
        int cameraRotationDegrees = CameraUtils.getCameraRotationDegrees(mCamera.getOpenCameraId(), false);

        Camera.VideoQuality videoQuality = mCamera.getCameraQuality();
        int desiredWidth = getWidth();
        int desiredHeight = getHeight();

        //Use the video profile frame size as the desired size when a profile is available
        if (videoQuality != null) {
            CamcorderProfile profile = CameraUtils.getCamcorderProfile(videoQuality, mCamera.getOpenCameraId());
            if (profile != null) {
                ReportManagerAPI.debug(TAG, "profile: " + videoQuality + " profile width: " + profile.videoFrameWidth + " height: " + profile.videoFrameHeight);
                desiredWidth = profile.videoFrameWidth;
                desiredHeight = profile.videoFrameHeight;
            }
        }

        // Both lists are read from the camera's current parameters, not from the parameters object
        // passed in.
        List<android.hardware.Camera.Size> previewSizes = mCamera.getCameraParameters().getSupportedPreviewSizes();
        List<android.hardware.Camera.Size> videoSizes = mCamera.getCameraParameters().getSupportedVideoSizes();

        //If supported video sizes are returned, make sure, preview sizes supporting both
        if (videoSizes != null && !videoSizes.isEmpty()) {
            // retainAll changes previewSizes in place, keeping only sizes that also appear as
            // video sizes. An empty or null video list leaves every preview size.
            previewSizes.retainAll(videoSizes);
        }

        android.hardware.Camera.Size optimalPreviewSize = CameraUtils.getOptimalPreviewSize(previewSizes, desiredWidth, desiredHeight, true);
        ReportManagerAPI.debug(TAG, "use preview size, width " + optimalPreviewSize.width + " height: " + optimalPreviewSize.height);

        //Set preview image with the size nearest to the desired size
        parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
        parameters.setRotation(cameraRotationDegrees);

        //Update the preview container with the camera mode
        int displayMode = mCamera.getPreviewContainerMode();
        ReportManagerAPI.debug(TAG, "use preview container mode: " + displayMode);
        // The container receives the unrotated size plus the rotation and swaps width and height
        // itself for 90 or 270.
        mCameraContainer.updatePreviewSize(optimalPreviewSize, cameraRotationDegrees, displayMode);

        //store the new camera preview width/height
        mCameraPreviewWidth = optimalPreviewSize.width;
        mCameraPreviewHeight = optimalPreviewSize.height;

        return parameters;
    }

    private void setCameraReady(){
        if(!isCameraReady) {
            isCameraReady = true;
            if(mCameraReadyCallback != null) {
                mCameraReadyCallback.onCameraReady();
            }
        }

    }

    private void setFaceRecognition() {
        //Set Listener for face recognition if front camera
        if (mOpenFrontCamera && mCamera.hasFaceRecognition()) {
            // The callback is read on each detection, so a listener set after the camera starts
            // still receives faces.
            mCamera.sCamera.setFaceDetectionListener(new android.hardware.Camera.FaceDetectionListener() {
                @Override
                public void onFaceDetection(android.hardware.Camera.Face[] faces, android.hardware.Camera camera) {
                    if (mFaceDetectorCallback != null) {
                        mFaceDetectorCallback.onFaceDetection(faces);
                    }
                }
            });
        }
    }

    private void stopFaceRecognition() {
        //Stop the face recognition when surface is destroyed
        if (mCamera.sCamera != null && mOpenFrontCamera && mCamera.hasFaceRecognition()) {
            mCamera.sCamera.stopFaceDetection();
        }
    }

    public int getCameraPreviewWidth() {
        ReportManagerAPI.debug(TAG, "current camera preview width: " + mCameraPreviewWidth);
        return mCameraPreviewWidth;
    }

    public int getCameraPreviewHeight() {
        ReportManagerAPI.debug(TAG, "current camera preview height: " + mCameraPreviewHeight);
        return mCameraPreviewHeight;
    }
}
