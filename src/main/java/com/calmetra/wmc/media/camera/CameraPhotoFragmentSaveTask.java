/*
 * Saves a filtered camera photo in the background, then opens the sketch screen. onPreExecute
 * shows a persistent progress dialog only when there is a photo effect and the fragment is valid.
 * doInBackground, for DONE with an effect, overwrites the file behind the URI with the filtered
 * bitmap. onPostExecute starts the sketch activity that matches the action and dismisses the
 * dialog by its id. The Boolean result is null on every path.
 */
package com.calmetra.wmc.media.camera;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.sketch.controller.BitmapPhotoEffects;
import com.calmetra.wmc.sketch.utils.SketchValues;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPhotoFragmentSaveTask extends AsyncTask<Void, Void, Boolean> {

	private Fragment              mFragment;

	private Uri                   mUri;

	private BitmapPhotoEffects    mBitmapPhotoEffect;

	private SketchValues.SketchPhotoAction mAction;

	public CameraPhotoFragmentSaveTask(Fragment fragment, Uri uri, BitmapPhotoEffects bitmapPhotoEffects,
			SketchValues.SketchPhotoAction action) {
		mFragment = fragment;
		mBitmapPhotoEffect = bitmapPhotoEffects;
		mUri = uri;
		mAction = action;
	}

	@Override
	protected void onPreExecute() {
		ReportManagerAPI.debug("CameraPhotoFragmentSaveTask", "Processing image. Action: " + mAction);
		// The dialog id "Processing image" must match the id dismissed in onPostExecute, and that
		// dismissal runs even when no dialog was created here.
		if (mBitmapPhotoEffect != null && mBitmapPhotoEffect.hasPhotoEffect() && Utils.isFragmentValid(mFragment)) {
			DialogParams dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
					DialogParams.PriorityLevel.PRIORITY_LOW)
					.dialogId("Processing image").viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
					.componentMessage(mFragment.getString(R.string.processing_image)).persistent(true).build();
			DialogManager.createDialog(dialogParams);
		}
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		switch (mAction) {
		case DONE:
			// Without an effect the captured file is left untouched.
			if (mBitmapPhotoEffect.hasPhotoEffect()) {
				FileOutputStream fos = null;
				try {
					// Get the bitmap
					Bitmap bitmapWithFilters = mBitmapPhotoEffect.getBitmapWithFilters();
					if (bitmapWithFilters == null) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "CameraPhotoFragmentSaveTask",
								"Processing image | Unable to apply filter");
						return null;
					}
					else {
						// Save bitmap with filter
						String filepath = Utils.getFilePath(mUri);
						File file = new File(filepath);
						fos = new FileOutputStream(file);
						// PNG is lossless, so the quality value 100 is ignored, and the file at
						// the URI's path now holds PNG data.
						bitmapWithFilters.compress(Bitmap.CompressFormat.PNG, 100, fos);
						// Recycled once written to free its memory, so the bitmap must not be used
						// after this line.
						bitmapWithFilters.recycle();
					}
				}
				catch (IOException e) {
					ReportManagerAPI.error("CameraPhotoFragmentSaveTask", "Processing image. exception: " + e.toString());
				}
				finally {
					// Closes the stream on success, on IOException and on the early return alike.
					Utils.closeQuietly(fos);
				}
			}
			break;
		default:
			break;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Navigation is skipped if the task was cancelled or the fragment is no longer valid, but
		// the dialog below is still dismissed.
		if (!isCancelled() && Utils.isFragmentValid(mFragment)) {
			switch (mAction) {
			case DONE:
				ReportManagerAPI.debug("CameraPhotoFragmentSaveTask", "Image processed. Finishing activity");
				IntentCreator.Multimedia.startSketchFromCamera(mFragment, mUri);
				break;
			case EDIT:
				// EDIT writes nothing in the background, so the sketch screen receives the effects
				// object along with the URI of the unchanged file.
				IntentCreator.Multimedia.startSketch(mFragment, mUri, mBitmapPhotoEffect);
				break;
			default:
				break;
			}
		}
		DialogManager.dismissDialog("Processing image");
		super.onPostExecute(result);
	}
}
