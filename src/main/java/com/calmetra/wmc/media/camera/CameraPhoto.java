package com.calmetra.wmc.media.camera;

import android.graphics.ImageFormat;
import android.os.AsyncTask;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.utils.BitmapUtils;

import java.util.List;

/**
 * Captures JPEG photos through sCamera, optionally downscales them, stores them through
 * ImageCapture, and reports the resulting uri.
 */
public class CameraPhoto extends Camera {

	// Result listener
	private final Listener                 mListener;
	// Handle captures
	private ImageCapture                   mImageCapture;

	// Current media size
	private FileTransferValues.MediaSize   mMediaSize;
	// Current camera mode
	private CameraValues.CameraMode        mCameraMode             = CameraValues.CameraMode.NONE;
	// Camera orientation
	private int                            mOrientation;

	private final RawPictureCallback       mRawPictureCallback     = new RawPictureCallback();
	private final PostViewPictureCallback  mPostViewPictureCallback = new PostViewPictureCallback();

	/**
	 * Listener notified with the result of a capture
	 */
	public interface Listener {
		/**
		 * Returns the result
		 * 
		 */
		void onResult(Object object);
	}

	public CameraPhoto(Listener listener) {
		super();
		TAG = "CameraPhoto";
		mListener = listener;
		mImageCapture = new ImageCapture();
	}

	/**
	 * Takes a picture and notifies the listener when the operation is done.
	 * 
	 * @param orientation Current orientation rotation of the camera
	 */
	public void takePicture(int orientation) {
		takePicture(orientation, null);
	}

	/**
	 * Takes a picture and notifies the listener when the operation is done.
	 * 
	 * @param orientation Current orientation rotation of the camera
	 * @param listener Temporary listener for the specific request.
	 */
	public void takePicture(int orientation, Listener listener) {
		// Without a camera, only the per-request listener is told, with null. mListener gets
		// nothing.
		if (sCamera == null) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG,
					"Unable to take picture. Camera was not correctly initialized.");
			if (listener != null) {
				listener.onResult(null);
			}
			return;
		}
		boolean isShutterEnable = isShutterEnable();
		ReportManagerAPI.debug(TAG, "is shutter enable: " + isShutterEnable);
		try {
			// Shutter callback only when the shutter is enabled
			ShutterCallback shutterCallback = null;
			if (isShutterEnable) {
				shutterCallback = new ShutterCallback();
			}
			// Calculate camera photo related orientation
			mOrientation = CameraUtils.getCameraPictureRotation((mCurrentCameraState == CameraState.CAMERA_FRONT ? 1 : 0),
					orientation);
			android.hardware.Camera.Parameters params = sCamera.getParameters();
			// If the media quality is ORIGINAL use the biggest picture size
			android.hardware.Camera.Size size = (mMediaSize != FileTransferValues.MediaSize.ORIGINAL)
					? getPictureSize(mMediaSize) : getBiggerPictureSize();
			ReportManagerAPI.debug(TAG, "Picture size | width=" + size.width + " | height=" + size.height);
			// Set picture size
			params.setPictureSize(size.width, size.height);
			// Set picture format
			params.setPictureFormat(ImageFormat.JPEG);
			// In selfie mode, picture is already correctly oriented
			params.setRotation((mCameraMode != CameraValues.CameraMode.SELFIE_STICKER) ? mOrientation : 0);
			// A per-request listener gets its own callback, so it fires only for this capture.
			JpegPictureCallback jpegPictureCallback = (listener == null) ? new JpegPictureCallback() : new JpegPictureCallback(listener);
			// Apply parameters
			sCamera.setParameters(params);
			// Take picture
			ReportManagerAPI.debug(TAG, "request system take picture");
			sCamera.takePicture(shutterCallback, mRawPictureCallback, mPostViewPictureCallback, jpegPictureCallback);
		}
		catch (Exception e) {
			ReportManagerAPI.warn(TAG, "Unable to takePicture | " + e.getMessage());
			if (listener != null) {
				listener.onResult(null);
			}
		}
	}

	/**
	 * Set autofocus
	 * 
	 */
	@Override
	public void setAutoFocus() {
		if (hasCameraFocus(WmcApplication.getContext())) {
			List<String> focusModes = sCamera.getParameters().getSupportedFocusModes();
			if (focusModes != null && !focusModes.isEmpty()) {
				// Switches to continuous picture focus only when it is supported and not already
				// active, which avoids a redundant setParameters call.
				if (focusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
						&& !sCamera.getParameters().getFocusMode()
								.equalsIgnoreCase(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					android.hardware.Camera.Parameters params = sCamera.getParameters();
					params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					sCamera.setParameters(params);
				}
			}
		}
	}

	@Override
	public VideoQuality getCameraQuality() {
		return null;
	}

	/**
	 * Set the camera's currentCameraMode
	 * 
	 */
	public void setCameraMode(CameraValues.CameraMode cameraMode) {
		mCameraMode = cameraMode;
	}

	// Preview container mode used for photos
	@Override
	public int getPreviewContainerMode() {
		return 2;
	}

	/* ----------- MEDIA SIZE ------------ */

	/**
	 * Set the final media size. On finish the bitmap will be scaled to fit the given size
	 */
	public void setMediaSize(FileTransferValues.MediaSize size) {
		mMediaSize = size;
	}

	/* -------- CALLBACKS ------------- */

	/*
	 * Handles data for raw picture
	 */
	private final class RawPictureCallback implements android.hardware.Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] rawData, android.hardware.Camera camera) {
		}
	}

	/*
	 * Handles data for jpeg picture
	 */
	private final class JpegPictureCallback implements android.hardware.Camera.PictureCallback {

		private Listener mCallback;

		public JpegPictureCallback(Listener observer) {
			mCallback = observer;
		}

		public JpegPictureCallback() {

		}

		@Override
		public void onPictureTaken(final byte[] jpegData, android.hardware.Camera camera) {
			ReportManagerAPI.debug(TAG, "onJpegPictureCallback triggered");
			if (jpegData != null) {
				ReportManagerAPI.debug(TAG, "onPictureTaken | length: " + jpegData.length);
			}

			// Uses the size actually applied to the camera when deciding whether to downscale.
			final android.hardware.Camera.Size pictureSize = sCamera.getParameters().getPictureSize();
			// Check if the bitmap should be scaled
			if (mMediaSize != FileTransferValues.MediaSize.ORIGINAL
					&& Math.max(pictureSize.width, pictureSize.height) > mMediaSize.size()) {
				// Resizing runs off the main thread. storeImage runs afterwards in onPostExecute.
				new AsyncTask<Void, Void, byte[]>() {
					@Override
					protected byte[] doInBackground(Void... params) {
						// Get the scale factor
						int scaleFactor = (int) Math.ceil(Math.max(pictureSize.width, pictureSize.height) / (double) mMediaSize
								.size());
						// Get bitmap scaled
						return BitmapUtils.resizePictureByteData(jpegData, scaleFactor, mMediaSize.quality(),
								mCameraMode == CameraValues.CameraMode.SELFIE_STICKER ? 0 : mOrientation);
					}

					@Override
					protected void onPostExecute(byte[] result) {
						super.onPostExecute(result);
						// Store image
						storeImage(result);
					};

				}.execute();
			}
			else {
				storeImage(jpegData);
			}
		}

		private void storeImage(byte[] jpegData) {

			if (mCameraMode == CameraValues.CameraMode.SELFIE_STICKER) {
				// Selfie images are decoded with the capture orientation before being stored.
				mImageCapture.storeImage(CameraUtils.decodeByteArray(jpegData, 1, mOrientation));
			}
			else {
				mImageCapture.storeImage(jpegData);
			}

			// Dispatch result
			if (mListener != null) {
				// The persistent listener is notified on every capture.
				mListener.onResult(mImageCapture.getLastCaptureUri());
			}
			// Treat one-time callback
			if (mCallback != null) {
				mCallback.onResult(mImageCapture.getLastCaptureUri());
				// Cleared so the one-time listener fires at most once.
				mCallback = null;
			}
		}
	}

	/*
	 * Handles data for post-view picture
	 */
	private final class PostViewPictureCallback implements android.hardware.Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] postviewData, android.hardware.Camera camera) {
		}
	}

	/*
	 * Handles shutter callback
	 */
	private final class ShutterCallback implements android.hardware.Camera.ShutterCallback {

		@Override
		public void onShutter() {
			ReportManagerAPI.debug(TAG, "onShutterCallback triggered");
		}
	}
}
