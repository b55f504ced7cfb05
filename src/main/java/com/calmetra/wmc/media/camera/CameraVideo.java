package com.calmetra.wmc.media.camera;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.utils.CallUtils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.util.List;

/**
 * Class that aims to manage the camera video operations
 * 
 */
public class CameraVideo extends Camera {

	//*** Attributes ****************************************************************************

    protected MediaRecorder sRecorder;

	private CameraPreview mCameraPreview;

	//// Constructor *****************************************************************************

	/**
	 * Constructor which enables camera operations to recorder videos.
	 */
	public CameraVideo() {
		// Replaces the inherited log tag for messages from this class.
		TAG = "CameraVideo";
	}

	//*** Methods *******************************************************************************

	/**
	 * Starts the video recorder and creates the resources to be used. You can define the limit of
	 * record size by passing videoSizeLimit as parameter. The limit is in bytes, so 10 * 1000000 is
	 * about ten megabytes.
	 * Note that when videoSizeLimit parameter has a value =< 0, it "disables" the max file size limit.
	 * 
	 * @param siCameraPreview	The camera preview instance, which can be used to obtain the width and height size of
	 * 							preview container.
	 * @param orientation Device orientation
     * @param videoSizeLimit	The recording video max file size in bytes
     * @return true, if the recording started
	 */
	public boolean startVideoRecorder(CameraPreview siCameraPreview, int orientation, long videoSizeLimit) {
		boolean result = false;

		// Without a camera, false is returned and no recorder is created.
		if (sCamera == null) {
			ReportManagerAPI.warn(TAG, "Unable to get a compatible camera profile");
		} else {
			mCameraPreview = siCameraPreview;

			sRecorder = new MediaRecorder();
			// The camera must be unlocked before setCamera so the recorder can use it.
			// releaseMediaRecorder reconnects it, and it stays unlocked on every false return
			// after this point.
			sCamera.unlock();

			sRecorder.setCamera(sCamera);
			
			// Setup the media properties
			int cameraId = (mCurrentCameraState == CameraState.CAMERA_FRONT) ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
			if (setupMedia(mCameraQuality, cameraId, orientation))
			{
				// Setup the output file
				mOutputFile = CameraUtils.getOutputMediaFile(2);
				if (mOutputFile == null) {
					CallUtils.GeneralUtils.showMessage(WmcApplication.getContext().getString(R.string.camera_record_failed), Toast.LENGTH_SHORT);
				} else {
					// Set the output file
					sRecorder.setOutputFile(mOutputFile.getPath());

					// A limit of 0 or less leaves the recorder without a size cap.
					if (videoSizeLimit > 0) {
						sRecorder.setMaxFileSize(videoSizeLimit);
					}

					// Prepare and start the recorder
					try {
						// prepare must come before start. Any exception leaves result false with
						// the recorder still allocated, so releaseMediaRecorder is still needed.
						sRecorder.prepare();
						sRecorder.start();
						result = true;
					} catch (Exception e) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed starting the record: " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		} 

		return result;
	}

	/**
	 * Configures the media recorder using the camcorder profile of the given camera quality.
	 * 
	 * @param cameraQuality		Camera quality to be used
	 * @param cameraId			The cameraid to use while recording
	 * @return true, if the camera could be set up; false while on a video call.
	 * 
	 */
	private boolean setupMedia(VideoQuality cameraQuality, int cameraId, int orientation) {

		boolean ret = true;
		CamcorderProfile profile = CameraUtils.getCamcorderProfile(cameraQuality, cameraId);

		// During a video call the recorder is left unconfigured and false is returned.
		if (CallsManager.getInstance().getCurrentCall() != null && CallsManager.getInstance().getCurrentCall().isVideoCall()) {
			ret = false;
		} else {
			// for VoIP call only the video is recorded
			if (CallsManager.getInstance().isOnVoipCall()) {
				// The sources must be set before setOutputFormat, and the format before the
				// encoders, size and frame rate.
				sRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				sRecorder.setOutputFormat(profile.fileFormat);
				sRecorder.setVideoEncoder(profile.videoCodec);
				sRecorder.setVideoEncodingBitRate(profile.videoBitRate);
				sRecorder.setVideoFrameRate(profile.videoFrameRate);
				sRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
			} else {
				sRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				sRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

				try {
					sRecorder.setOutputFormat(profile.fileFormat);
					sRecorder.setVideoFrameRate(profile.videoFrameRate);

					// The preview size takes precedence over the profile size only when both
					// dimensions are positive.
					int previewWidth = mCameraPreview.getCameraPreviewWidth();
					int previewHeight = mCameraPreview.getCameraPreviewHeight();

					// set the size
					if (previewWidth > 0 && previewHeight > 0) {
						sRecorder.setVideoSize(previewWidth, previewHeight);
					} else {
						sRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
					}

					sRecorder.setVideoEncodingBitRate(profile.videoBitRate);
					sRecorder.setVideoEncoder(profile.videoCodec);
					sRecorder.setAudioEncodingBitRate(profile.audioBitRate);
					sRecorder.setAudioChannels(profile.audioChannels);
					sRecorder.setAudioSamplingRate(profile.audioSampleRate);
					// AAC is forced here instead of the profile's audio codec.
					sRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

				} catch (Exception e) {
					ReportManagerAPI.error(TAG, "unable to force AAC audio codec");
					// Return the recorder to its initial state so the sources can be set again.
					sRecorder.reset();
					sRecorder.setCamera(sCamera);
					sRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
					sRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

					// Fallback: the whole profile is applied, including its own audio codec.
					sRecorder.setProfile(profile);
				}
			}

			try {
				// Reuses the picture rotation as a playback hint. It must be set before prepare,
				// and failures leave the video unrotated.
				int degrees = CameraUtils.getCameraPictureRotation(cameraId, orientation);
				sRecorder.setOrientationHint(degrees);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Auto focus while in recording mode.
	 */
	@Override
	public void setAutoFocus() {
        if (hasCameraFocus(WmcApplication.getContext())) {
            List<String> mFocusModes = sCamera.getParameters().getSupportedFocusModes();
            // Continuous video focus is set only if supported, and isFocusMode is true only when
            // the current mode differs, so setParameters is skipped when it is already active.
            boolean isAutoFocusSupported = (mFocusModes != null && !mFocusModes.isEmpty()) && mFocusModes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (isAutoFocusSupported) {
                boolean isFocusMode = !sCamera.getParameters().getFocusMode().equalsIgnoreCase(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                if (isFocusMode) {
                    android.hardware.Camera.Parameters params = sCamera.getParameters();
                    params.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    sCamera.setParameters(params);
                }
            }
        }
    }

	/**
	 * Get camera quality
	 * @see {@link Camera#getCameraQuality()}
	 */
	@Override
	public VideoQuality getCameraQuality() {
		return mCameraQuality;
	}

	/**
	 * Set camera quality
	 * @see {@link Camera}
	 */
	public void setCameraQuality(final VideoQuality cameraQuality) {
		mCameraQuality = cameraQuality;
	}

	/**
	 * Set the field@Camera preview container field mode size
	 * @see {@link Camera}
	 * @param cameraPreviewMode The desired preview container mode
	 */
	public void setPreviewContainerMode(int cameraPreviewMode){
		mPreviewContainerMode = cameraPreviewMode;
	}

	/**
	 * Get the field@Camera preview container field mode size
	 * @see {@link Camera}
	 * @return The preview container mode.
	 */
	@Override
	public int getPreviewContainerMode() {
		return mPreviewContainerMode;
	}

	/**
	 * Release the resource for {@link MediaRecorder}
	 */
	public void releaseMediaRecorder() {
		if (sRecorder != null) {
			// The recorder is released before reconnect so that it no longer holds the camera.
			sRecorder.reset();
			sRecorder.release();
			sRecorder = null; 
			if (sCamera != null) {
				try {
					sCamera.reconnect();
				} catch (IOException e) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Unable to reconnect " + e);
				}
			}
		}
		// Runs even when no recorder existed.
		releaseCamera();
	}
}
