package com.calmetra.wmc.media.camera;

/**
 * Callback receiving the array of faces from face detection.
 */
public interface IFaceDetector 
{

	/**
	 * Event triggered when registered a face detection
	 * @param faces - {@link android.hardware.Camera.Face} that was detected
	 */
	public void onFaceDetection(android.hardware.Camera.Face[] faces);

}
