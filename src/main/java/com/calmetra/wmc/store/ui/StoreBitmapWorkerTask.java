/*
 * Loads an image file into an ImageView off the UI thread, showing a spinner until the bitmap is
 * ready. loadBitmap is the entry point: cancelPotentialWork decides whether to start, an
 * AsyncDrawable placed in the view links that view to its current task, and the task runs
 * onPreExecute, doInBackground and onPostExecute in turn. The drawable is the only shared state,
 * and onPostExecute reads it back to drop results for a view that has since been given another
 * path.
 */
package com.calmetra.wmc.store.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;

import it.fastweb.tryllo.R;

import java.lang.ref.WeakReference;

/**
 * Helper class to load bitmaps asynchronously from a file path while showing
 * a spinner placeholder in the target image view.
 */
public class StoreBitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {

    /**
     * Held weakly so a pending decode does not keep a discarded view alive; every use must handle
     * get() returning null.
     */
    private final WeakReference<ImageView> imageViewReference;
    private String mPath;
    private boolean mFill;
    private int mHeight;
    private int mWidth;

    public StoreBitmapWorkerTask(ImageView imageView, String path, int width, int height, boolean fill) {
        imageViewReference = new WeakReference<>(imageView);
        mWidth = width;
        mHeight = height;
        mPath = path;
        mFill = fill;
    }

    @Override
    protected void onPreExecute() {
        if (imageViewReference.get() != null) {
            // Scale type is chosen before decoding: FIT_XY stretches the bitmap to the view
            // bounds, CENTER_INSIDE keeps its aspect ratio.
            if (mFill) {
                imageViewReference.get().setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                imageViewReference.get().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "StoreBitmapWorkerTask", "imageViewReference is null");
        }
        super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Runs on a worker thread; returns null if decoding fails, and that null is passed on to
        // the view unchanged.
        Bitmap bit = ImageResizer.decodeSampledBitmapFromFile(mPath, mWidth, mHeight);
        if (bit != null) {
            // scale image horizontally to occupy all the width available,
            // even if that makes the image exceed the image height
            bit = BitmapUtils.scaleToFitWidth(bit, mWidth);
        }
        return bit;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            ReportManagerAPI.info("StoreBitmapWorkerTask", "work canceled");
        } else if (imageViewReference != null) {
            final ImageView imageView = imageViewReference.get();
            // The view may have been reused for another path since this task started; its drawable
            // then points to the newer task, so this result is dropped and cannot overwrite the
            // newer image.
            final StoreBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        } else {
            ReportManagerAPI.warn("StoreBitmapWorkerTask", "null image reference");
        }
    }

    /**
     * Simple wrapper method to simplify code on the image view side.
     *
     * @param imageView The target image view
     * @param path      The image path
     */
    public static void loadBitmap(ImageView imageView, String path, int width, int height, Boolean fill) {
        // Returns false when the same path is already loading into this view, so repeated calls
        // start no duplicate task.
        if (cancelPotentialWork(path, imageView)) {
            ReportManagerAPI.debug("StoreBitmapWorkerTask", "launch task to load: " + path);
            final StoreBitmapWorkerTask task = new StoreBitmapWorkerTask(imageView, path, width, height, fill);
            // The spinner drawable carries a reference to the new task, which is how later calls
            // and onPostExecute find the task tied to this view.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(WmcApplication.getContext().getResources(), BitmapFactory.decodeResource(WmcApplication.getContext().getResources(),
                R.drawable.joyn_black_ic_spinner), task);
            imageView.setImageDrawable(asyncDrawable);
            // Runs on the shared thread pool, so tasks for several views decode in parallel
            // instead of queuing one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static boolean cancelPotentialWork(String path, ImageView imageView) {
        boolean result = true;

        final StoreBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.mPath;
            // Paths are compared ignoring case, so "A.png" and "a.png" count as the same work and
            // the running task is kept.
            if (!bitmapData.equalsIgnoreCase(path)) {
                // cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                result = false;
            }
        }
        return result;
    }

    private static StoreBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so getBitmapWorkerTask can return null once the task is gone; cancelPotentialWork
         * then treats the view as idle and starts a new load.
         */
        private WeakReference<StoreBitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, StoreBitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public StoreBitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
