package com.calmetra.wmc.media.camera;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class ImageCapture is responsible for saving the byte array of the image in
 * media database.
 */
public class ImageCapture {

	//*** Attributes ****************************************************************************

	// Last content uri of the image captured
	private Uri mLastContentUri;
	private ContentResolver mContentResolver;

	//// Constructor *****************************************************************************

	/**
	 * Constructor which enables camera image capture operations.
	 */
	public ImageCapture() {
		// The resolver is taken once, from the application context.
		mContentResolver = WmcApplication.getContext().getContentResolver();
	}

	//*** Getters *******************************************************************************

	public Uri getLastCaptureUri() {
		return mLastContentUri;
	}

	//*** Methods *******************************************************************************

	/**
	 * Stores the image in the media database and broadcasts an intent to indicate
	 * that a new picture was added
	 * 
	 * @param data
	 *            Image Byte array
	 * @return rotation angle of the image
	 */
	public int storeImage(byte[] data) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "ImageCapture", "Saving image");

		int degreeRotation = 0;

		final long dateTaken = System.currentTimeMillis();
		final String title = createName(dateTaken);
		final String fileName = title + ".jpg";

		// A one-element array serves as an out-parameter for the rotation addImage reports.
		int[] degree = new int[1];
		try {
			mLastContentUri = ImageManager.addImage(mContentResolver, title, dateTaken, null, ImageManager.CAMERA_IMAGE_BUCKET_NAME,
					fileName, null, data, degree);
			// If addImage throws, the rotation stays 0 and mLastContentUri keeps the previous
			// capture's value.
			degreeRotation = degree[0];
		} catch (final Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "ImageCapture", "Unable to compress image: " + e.getMessage());
		}
		// The broadcast is sent even after a failure, carrying the previous URI or null if nothing
		// was stored yet.
		WmcApplication.getContext().sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", mLastContentUri));

		return degreeRotation;
	}

	/**
	 * Create a media name used to store in database
	 * 
	 * @param dateTaken
	 *            Date in long
	 * @return formatted media name
	 */
	private String createName(long dateTaken) {
		Date date = new Date(dateTaken);
		// 'IMG' is quoted as a literal; two captures in the same second get the same title.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
		return dateFormat.format(date);
	}
}
