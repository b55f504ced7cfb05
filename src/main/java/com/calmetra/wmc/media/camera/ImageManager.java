package com.calmetra.wmc.media.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the camera's pictures to the camera folder and adds them to the media database.
 */
public class ImageManager {

	private static final String TAG = "ImageManager";

	/**
	 * Folder of the camera's pictures
	 */
	public static final String CAMERA_IMAGE_BUCKET_NAME =
			Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

	private ImageManager() {
	}

	/**
	 * Writes a picture (the JPEG data, or else the bitmap as JPEG) to directory/filename and adds
	 * it to the media database.
	 *
	 * @param cr        Content resolver
	 * @param title     Title of the picture
	 * @param dateTaken Date the picture was taken
	 * @param location  Where it was taken, or null
	 * @param directory Folder to write to
	 * @param filename  File name
	 * @param source    Bitmap to write when there is no JPEG data
	 * @param jpegData  JPEG data, or null
	 * @param degree    Out: degree[0] is the picture's rotation from its EXIF data
	 * @return The file's Uri, or null when it could not be written
	 */
	public static Uri addImage(ContentResolver cr, String title, long dateTaken, Location location,
			String directory, String filename, Bitmap source, byte[] jpegData, int[] degree) throws IOException {
		File dir = new File(directory);
		if (!dir.exists() && !dir.mkdirs()) {
			ReportManagerAPI.warn(TAG, "addImage. can't create " + directory);
			return null;
		}
		File file = new File(dir, filename);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (jpegData != null) {
				out.write(jpegData);
			} else if (source != null) {
				source.compress(Bitmap.CompressFormat.JPEG, 75, out);
			} else {
				return null;
			}
		} finally {
			if (out != null) {
				out.close();
			}
		}
		if (degree != null && degree.length > 0) {
			degree[0] = BitmapUtils.exifToDegrees(BitmapUtils.getExifImageRotation(file.getAbsolutePath()));
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
		values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.ORIENTATION, degree != null && degree.length > 0 ? degree[0] : 0);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.SIZE, file.length());
		if (location != null) {
			values.put(MediaStore.Images.Media.LATITUDE, location.getLatitude());
			values.put(MediaStore.Images.Media.LONGITUDE, location.getLongitude());
		}
		try {
			cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			// The gallery may not list it; the file is written all the same
			ReportManagerAPI.warn(TAG, "addImage. not added to the media database: " + e.getMessage());
		}
		return Uri.fromFile(file);
	}
}
