/*
 * Flattens the sketch screen's layers into one bitmap and saves it as a PNG in external storage,
 * registering it with the media store. onPreExecute runs on the UI thread: it captures the
 * filtered background and the drawing caches of the sticker layer, draw area and image view, and
 * shows a persistent progress dialog. doInBackground composites these captures, writes a JPEG to
 * the internal file "imagesInfo", then savePhotoToGallery reads that file back and re-encodes it
 * as PNG. onPostExecute closes the dialog and, when a path came back, finishes the activity with
 * that path as a result extra.
 */
package com.calmetra.wmc.sketch.tasks;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.sketch.components.views.SketchStickerLayer;
import com.calmetra.wmc.sketch.controller.SketchCanvasController;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.AndroidFileIO;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class PrepareImageToSaveTask extends AsyncTask<Void, Void, String> {
    private final FragmentActivity mActivity;
    private final SketchComponents mSketchComponents;
    private final SketchCanvasController mSketchCanvasController;
    private final GPUImageView mBackground;
    private final SketchStickerLayer mSketchStickerLayer;
    private final ImageView mImageViewBackground;

    /**
     * These four bitmaps are set in onPreExecute and only read in doInBackground; any of them may
     * be null, and a null layer is simply skipped when compositing.
     */
    private Bitmap mBackgroundBitmap;
    private Bitmap mSketchStickerLayerDrawingCache;
    private Bitmap mSketchCanvasDrawingCache;
    private Bitmap mImageViewBackgroundDrawingCache;

    public PrepareImageToSaveTask(FragmentActivity activity, SketchComponents sketchComponents, SketchCanvasController sketchCanvasController,
                                  SketchStickerLayer sketchStickerLayer, GPUImageView background, ImageView imageViewBackground) {
        this.mActivity = activity;
        this.mSketchComponents = sketchComponents;
        this.mSketchCanvasController = sketchCanvasController;
        this.mSketchStickerLayer = sketchStickerLayer;
        this.mBackground = background;
        this.mImageViewBackground = imageViewBackground;
    }

    @Override
    protected void onPreExecute() {
        // The views are captured here, on the UI thread before the background work starts, so
        // doInBackground never touches the views themselves.
        mBackgroundBitmap = mBackground.getBitmapWithFilterApplied();
        mSketchStickerLayerDrawingCache = mSketchStickerLayer.getDrawingCache(true);
        mSketchCanvasDrawingCache = mSketchCanvasController.getDrawArea().getDrawingCache(true);
        mImageViewBackgroundDrawingCache = mImageViewBackground.getDrawingCache(true);

        // The id "Processing image" must match the string passed to dismissDialog in
        // onPostExecute, or the persistent dialog stays on screen.
        DialogParams dialogParams =
                new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Processing image")
                        .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                        .componentMessage(mActivity.getString(R.string.processing_image)).persistent(true).build();
        DialogManager.createDialog(dialogParams);
    }

    @Override
    protected String doInBackground(final Void... pParams) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The output size comes from the original canvas dimension, not from the captured views.
        // Every layer is drawn at 0,0, so a larger layer is cropped and a smaller one leaves the
        // rest of the new bitmap unpainted.
        Bitmap bitmap =
            Bitmap.createBitmap(
                mSketchComponents.getOriginalCanvasDimension().getWidth(),
                mSketchComponents.getOriginalCanvasDimension().getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The drawing order sets the stacking: each later draw paints over the earlier ones, so
        // the image view cache ends up on top.
        if (mBackgroundBitmap != null){
            canvas.drawBitmap(mBackgroundBitmap, 0, 0, paint);
        }
        if (mSketchStickerLayerDrawingCache != null) {
            canvas.drawBitmap(mSketchStickerLayerDrawingCache, 0, 0, paint);
        }
        if (mSketchCanvasDrawingCache != null) {
            canvas.drawBitmap(mSketchCanvasDrawingCache, 0, 0, paint);
        }
        if (mImageViewBackgroundDrawingCache != null) {
            canvas.drawBitmap(mImageViewBackgroundDrawingCache, 0, 0, paint);
        }

        FileOutputStream outputStream = null;
        AndroidFileIO androidFileIO = null;
        try {
            androidFileIO = new AndroidFileIO(mActivity.getApplicationContext().getAssets());
            outputStream = androidFileIO.writeFileInternalStorage(mActivity.getApplicationContext(), "imagesInfo");
            // The image is written as a JPEG at quality 100, and the bitmap is recycled to free
            // its pixels once it has been encoded. If opening the file throws, the error is only
            // printed, the bitmap is left unrecycled, and the gallery step still runs on whatever
            // the file holds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(outputStream);
        }
        // If the AndroidFileIO constructor threw, androidFileIO is null here. The read inside
        // savePhotoToGallery then fails, its catch logs the error, the bitmap stays null and the
        // method returns null.
        return savePhotoToGallery(androidFileIO);
    }

    @Override
    protected void onPostExecute(String result) {
        // Close the dialog
        DialogManager.dismissDialog("Processing image");

        // A null result means nothing was saved; only the dialog is dismissed, and the activity
        // stays open.
        if (result != null) {
            Intent intent = new Intent();
            intent.putExtra("it.fastweb.tryllo.intent.extra.FILE_PATH", result);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }
    }

    /**
     * Returns the absolute path of the saved PNG, or null when decoding or writing fails before
     * the path is set.
     */
    private String savePhotoToGallery(AndroidFileIO androidFileIO) {
        FileStoreOutputStream out = null;
        String filepath = null;
        try {
            // Get the current time to apply on image name
            long dateTaken = new Date().getTime();
            // The dashes keep the formatted time usable as a file name, which becomes
            // "<name>.png".
            CharSequence nameFormat = DateFormat.format("MM-dd-yy hh-mm-ss", dateTaken);
            String name = nameFormat.toString();

            Bitmap bitmap = null;
            FileInputStream inputStreamImagesInfo = null;
            try {
                inputStreamImagesInfo = androidFileIO.readFileInternalStorage(mActivity.getApplicationContext(), "imagesInfo");
                bitmap = BitmapFactory.decodeStream(inputStreamImagesInfo);
            } catch (Exception ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "PrepareImageToSaveTask", " " + ex.getMessage());
            } finally {
                Utils.closeQuietly(inputStreamImagesInfo);
            }

            // Don't try to write false data.
            if (null == bitmap || bitmap.isRecycled()) {
                return filepath;
            }

            // The target is <external storage>/Sketch/Sketch/; the result of mkdirs is ignored, so
            // a failure only shows up when the stream is opened.
            File dir = new File(Environment.getExternalStorageDirectory() + "/Sketch" + File.separator + "Sketch" + File.separator);
            dir.mkdirs();
            File file = new File(dir, String.format("%s.png", name));

            FileStorePath filePath = new FileStorePath(file.toString(), FileStorePath.View.ORIGINAL);

            try {
                out = new FileStoreOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch(Exception ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "PrepareImageToSaveTask",
                        "Unable to write the image to gallery", ex);
                // The exception is rethrown so the outer catch also handles it, which skips the
                // media store insert and leaves filepath null.
                throw ex;
            } finally {
                // The stream is flushed and closed even after a failed compress; an exception from
                // close also reaches the outer catch.
                if(null !=out) {
                    out.flush();
                    out.close();
                }
            }

            // The DATA column carries the absolute path, so the media store entry points at the
            // file just written.
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.ImageColumns.TITLE, name);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
            values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
            // filepath is set before the insert, so if the insert throws, the outer catch logs the
            // error and the path is still returned.
            filepath = file.getAbsolutePath();
            mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            // This recycle only happens on the success path; an exception thrown before it leaves
            // the decoded bitmap unrecycled.
            bitmap.recycle();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "PrepareImageToSaveTask", "Unable to write the image", ex);
        }

        return filepath;
    }
}
