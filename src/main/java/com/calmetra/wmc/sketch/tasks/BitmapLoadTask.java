/*
 * Loads the sketch's background photo off the UI thread, fits it to the canvas size and shows it
 * in a GPUImageView behind a persistent progress dialog. Static fields serialize runs.
 * startNewTask executes a task at once when idle; otherwise it stores the task as the single
 * pending one, replacing any earlier pending task. handleTaskEnd starts that pending task when the
 * current run finishes or is cancelled. doInBackground reads the photo's bounds and EXIF rotation,
 * picks a decode size that keeps the aspect ratio, center-crops to the canvas and applies the
 * rotation. onPostExecute installs the result, notifies the listener and dismisses the dialog.
 */
package com.calmetra.wmc.sketch.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.RelativeLayout;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.sketch.components.IOnTaskBitmapTaskLoad;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.utils.BitmapUtils;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

    // ------------------------------------------ ATTRIBUTES ------------------------------------------

    private static boolean sRunning = false;
    /**
     * Latest task requested while another runs; only one is kept, so requests made in between are
     * dropped.
     */
    private static BitmapLoadTask sNextTask = null;

    private final String mLoadingString;

    private GPUImageView mBackgroundImage = null;
    private String mPhotoPath = null;

    private SketchComponents mSketchController;

    private IOnTaskBitmapTaskLoad mListener;

    // ------------------------------------------ METHODS ------------------------------------------

    public BitmapLoadTask(String loadingString, SketchComponents sketchController, GPUImageView backgroundImage, IOnTaskBitmapTaskLoad listener) {
        mBackgroundImage = backgroundImage;
        // The path is captured here, so a path change after construction does not affect this
        // task.
        mPhotoPath = sketchController.getBackgroundPhotoPath();
        mSketchController = sketchController;
        mLoadingString = loadingString;
        mListener = listener;
    }

    public static void startNewTask(BitmapLoadTask task) {
        ReportManagerAPI.debug("BitmapTaskLoad", "startNewTask running: " + sRunning + "| next task is null:" + (sNextTask == null) );
        if (sRunning) {
            sNextTask = task;
        } else {
            task.execute();
        }
    }

    @Override
    protected void onPreExecute() {
        // Set on the UI thread before the background work starts, so startNewTask calls made in
        // the meantime queue instead of executing.
        sRunning = true;
        DialogParams.Builder loadingDialogBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW);
        DialogParams params = loadingDialogBuilder.dialogId("Sketch image loading")
                .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                .componentMessage(mLoadingString).persistent(true).build();
        // This dialog id is the one onPostExecute dismisses, and BitmapReloadCacheTask uses the
        // same id.
        DialogManager.createDialog(params);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap result = null;
        // With no photo path the task returns null, which leaves the background untouched but
        // still notifies the listener.
        if (mPhotoPath != null) {
            if (mSketchController.getColorBackground()) {

                Size2D originalPhotoSize = BitmapUtils.decodeImageSizeFromFile(mPhotoPath).get(0);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BitmapTaskLoad", "originalPhotoSize: " + originalPhotoSize);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
                // allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mPhotoPath, options);
                int width = options.outWidth;
                int height = options.outHeight;
                Bitmap photoBM;
                Bitmap decodedPhoto;
                if (width > mSketchController.getOriginalCanvasDimension().getWidth() && height> mSketchController.getOriginalCanvasDimension().getHeight() ) {
                    int newWidth, newHeight;
                    if (width > height) {
                        newHeight = mSketchController.getOriginalCanvasDimension().getHeight();
                        newWidth = (newHeight * width) / height;
                    } else {
                        newWidth = mSketchController.getOriginalCanvasDimension().getWidth();
                        newHeight = (newWidth * height) / width;
                    }
                    decodedPhoto = BitmapUtils.decodeSampledBitmapFromFile(mPhotoPath, newWidth, newHeight);
                    photoBM = BitmapUtils.scaleCenterCrop(decodedPhoto,newHeight, newWidth);
                } else {
                    decodedPhoto = BitmapUtils.decodeSampledBitmapFromFile(mPhotoPath, width, height);
                    photoBM = BitmapUtils.scaleCenterCrop(decodedPhoto, mSketchController.getOriginalCanvasDimension().getHeight(), mSketchController.getOriginalCanvasDimension().getWidth());
                }
                Bitmap decodedPhotoFix = BitmapUtils.handleRotation(mPhotoPath, photoBM, -1);
                // If rotation handling yields null, the task stops here with a null result.
                if (decodedPhotoFix == null){
                    return null;
                }
                decodedPhotoFix.recycle();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPhotoPath, options);

            // These are the raw file dimensions, before any EXIF rotation is applied.
            Size2D originalPhotoSize = new Size2D(options.outWidth, options.outHeight);

            // A 90 or 270 degree EXIF rotation means the displayed photo has its width and height
            // swapped relative to the file dimensions.
            boolean rotated = BitmapUtils.getExifImageRotation(mPhotoPath) == 90 || BitmapUtils.getExifImageRotation(mPhotoPath) == 270;

            final Bitmap decodedPhoto;
            // A downscaled decode happens only when the photo exceeds the canvas on both axes;
            // otherwise it is decoded at full size and the crop step alone fits it.
            if (originalPhotoSize.getWidth() > mSketchController.getOriginalCanvasDimension().getWidth() && originalPhotoSize.getHeight() > mSketchController.getOriginalCanvasDimension().getHeight()) {
                int newWidth, newHeight;
                // Worked example with a canvas 1080 wide and 1920 high. A 4000x3000 photo that is
                // not rotated gets height 1920 and width 1920*4000/3000 = 2560; if it is rotated,
                // the width is 1920*3000/4000 = 1440. A 3000x4000 portrait that is not rotated
                // gets width 1080 and height 1080*4000/3000 = 1440. Integer division truncates.
                if (originalPhotoSize.getWidth() > originalPhotoSize.getHeight()) {
                    if (rotated) {
                        newHeight = mSketchController.getOriginalCanvasDimension().getHeight();
                        newWidth = (newHeight * originalPhotoSize.getHeight()) / originalPhotoSize.getWidth();
                    } else {
                        newHeight = mSketchController.getOriginalCanvasDimension().getHeight();
                        newWidth = (newHeight * originalPhotoSize.getWidth()) / originalPhotoSize.getHeight();
                    }
                } else {
                    if (rotated) {
                        newHeight = mSketchController.getOriginalCanvasDimension().getHeight();
                        newWidth = (newHeight * originalPhotoSize.getWidth()) / originalPhotoSize.getHeight();
                    } else {
                        newWidth = mSketchController.getOriginalCanvasDimension().getWidth();
                        newHeight = (newWidth * originalPhotoSize.getHeight()) / originalPhotoSize.getWidth();
                    }
                }
                decodedPhoto = BitmapUtils.decodeSampledBitmapFromFile(mPhotoPath, newWidth, newHeight);
                // The crop arguments differ only between rotated and unrotated photos; the
                // landscape and portrait branches repeat the same choice.
                if (originalPhotoSize.getWidth() > originalPhotoSize.getHeight()) {
                    if (rotated) {
                        result = BitmapUtils.scaleCenterCrop(decodedPhoto, mSketchController.getOriginalCanvasDimension().getWidth(), mSketchController.getOriginalCanvasDimension().getHeight());
                    } else {
                        result = BitmapUtils.scaleCenterCrop(decodedPhoto, mSketchController.getOriginalCanvasDimension().getHeight(), mSketchController.getOriginalCanvasDimension().getWidth());
                    }
                } else {
                    if (rotated) {
                        result = BitmapUtils.scaleCenterCrop(decodedPhoto, mSketchController.getOriginalCanvasDimension().getWidth(), mSketchController.getOriginalCanvasDimension().getHeight());
                    } else {
                        result = BitmapUtils.scaleCenterCrop(decodedPhoto, mSketchController.getOriginalCanvasDimension().getHeight(), mSketchController.getOriginalCanvasDimension().getWidth());
                    }
                }
            } else {
                decodedPhoto = BitmapUtils.decodeSampledBitmapFromFile(mPhotoPath, originalPhotoSize.getWidth(), originalPhotoSize.getHeight());
                if (rotated) {
                    result = BitmapUtils.scaleCenterCrop(decodedPhoto, mSketchController.getOriginalCanvasDimension().getWidth(), mSketchController.getOriginalCanvasDimension().getHeight());
                } else {
                    result = BitmapUtils.scaleCenterCrop(decodedPhoto, mSketchController.getOriginalCanvasDimension().getHeight(), mSketchController.getOriginalCanvasDimension().getWidth());
                }
            }

            // The EXIF rotation is applied last, to the already cropped bitmap.
            result = BitmapUtils.handleRotation(mPhotoPath, result, -1);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap success) {
        // A null result skips the view update, but the listener call, the dialog dismissal and the
        // queue hand-off below still run.
        if (success != null) {
            if (mBackgroundImage != null) {
                // The view is sized to the canvas and centered in its RelativeLayout parent, with
                // render dimensions matching that size.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mSketchController.getOriginalCanvasDimension().getWidth(), mSketchController.getOriginalCanvasDimension().getHeight());
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);

                mBackgroundImage.setLayoutParams(lp);
                mBackgroundImage.setRenderDimensions(mSketchController.getOriginalCanvasDimension().getWidth(), mSketchController.getOriginalCanvasDimension().getHeight());
                mBackgroundImage.setImage(success);
            }
        }
        if(mListener != null){
            mListener.onTaskCompleted();
        }
        DialogManager.dismissDialog("Sketch image loading");
        // Called after the dismissal because execute runs the next task's onPreExecute
        // immediately, and that creates a dialog with the same id.
        handleTaskEnd();
    }

    @Override
    protected void onCancelled() {
        // Cancellation also releases the queue, so a pending task still runs.
        handleTaskEnd();
    }

    @Override
    protected void onCancelled(Bitmap result) {
        handleTaskEnd();
    }

    /**
     * Runs on the UI thread from the AsyncTask callbacks. It clears the running flag first, so the
     * pending task's onPreExecute can set it again, and then drops the pending reference.
     */
    private void handleTaskEnd() {
        ReportManagerAPI.debug("BitmapTaskLoad", "handleTaskEnd next task is null:" + (sNextTask == null) );
        sRunning = false;
        if (sNextTask != null) {
            sNextTask.execute();
            sNextTask = null;
        }
    }

}
