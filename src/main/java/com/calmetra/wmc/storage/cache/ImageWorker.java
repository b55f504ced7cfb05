package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.CompatibilityUtils;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading
 * a bitmap to an ImageView. It handles things like using a memory and disk
 * cache, running the work in a background thread and setting a placeholder
 * image.
 */
public abstract class ImageWorker {

    /**
     * Cache operations handled by {@link CacheAsyncTask}
     */
    private static final int MESSAGE_CLEAR = 0;
    private static final int MESSAGE_INIT_DISK_CACHE = 1;
    private static final int MESSAGE_FLUSH = 2;
    private static final int MESSAGE_CLOSE = 3;

    /**
     * Boolean that dictates if the tasks shall exit early
     */
    private boolean mExitTasksEarly = false;

    /**
     * Resources
     */
    protected Resources mResources;

    protected ImageCache mImageCache;

    private ImageCache.ImageCacheParams mImageCacheParams;

    private LruCache<Integer, Bitmap> mPlaceHoldersMemoryCache;

    protected boolean mPauseWork = false;

    private final Object mPauseWorkLock = new Object();

    /**
     * Creates a new image worker to do work in the background.
     */
    protected ImageWorker(Context context) {
        mResources = context.getResources();
        // 5% of the maximum memory, in kilobytes
        int cacheSize = Math.round(0.05F * Runtime.getRuntime().maxMemory() / 1024.0F);
        // For example, a 256 MB heap gives round(0.05 * 268435456 / 1024) = 13107.
        mPlaceHoldersMemoryCache = new LruCache<Integer, Bitmap>(cacheSize);
    }

    /**
     * Validates the work, resolves its placeholder and starts the load. Null work, an empty file
     * path or a missing view are logged and ignored.
     */
    public void execute(AbstractImageWork work) {
        if (work == null) {
            ReportManagerAPI.error("ImageWorker", "impossible to execute invalid work, returning");
            return;
        }

        if (TextUtils.isEmpty(work.getFilePath())) {
            ReportManagerAPI.error(
                    "ImageWorker",
                    "empty file path, impossible to execute work, returning");
            return;
        }

        if (work.getView() == null) {
            ReportManagerAPI.error(
                    "ImageWorker",
                    "invalid view, impossible to execute work, returning");
            return;
        }

        // Resolve the placeholder: the provided placeholder resource or the
        // cached drawable for the placeholder path.
        Bitmap placeHolder = null;
        // A placeholder resource id wins over a placeholder path. A path placeholder is only
        // looked up in the memory cache and never decoded, so without a cache hit the load starts
        // with no placeholder.
        if (work.getPlaceholder() != 0) {
            placeHolder = getCachedPlaceHolder(work.getPlaceholder());
            if (placeHolder == null) {
                placeHolder = BitmapFactory.decodeResource(mResources, work.getPlaceholder());
                // A null decode is not stored (putCachedPlaceHolder skips nulls), so the next
                // execute with this id tries to decode again.
                putCachedPlaceHolder(work.getPlaceholder(), placeHolder);
            }
        } else if (!TextUtils.isEmpty(work.getPlaceHolderPath()) && mImageCache != null) {
            String placeHolderpath = work.getPlaceHolderPath();
            BitmapDrawable placeHolderDrawable = mImageCache.getBitmapFromMemCache(placeHolderpath);
            if (placeHolderDrawable != null) {
                placeHolder = placeHolderDrawable.getBitmap();
            }
        }

        loadImage(work.getFilePath(), placeHolder, work.getView(), work);
    }

    private void putCachedPlaceHolder(int key, Bitmap placeHolder) {
        if (mPlaceHoldersMemoryCache != null && placeHolder != null) {
            mPlaceHoldersMemoryCache.put(key, placeHolder);
        }
    }

    private Bitmap getCachedPlaceHolder(int placeholder) {
        return mPlaceHoldersMemoryCache.get(placeholder);
    }

    /**
     * Load an image specified by the data parameter into an ImageView (override {@link
     * ImageWorker#processBitmap(Object, AbstractImageWork, MediaType)} to define the processing
     * logic). Work is done on a background thread. If the work is interrupted (when
     * application is paused for example) the 'work' is not guaranteed to
     * complete.
     *
     * @param data The data to identify which image to load.
     * @param placeHolder A bitmap containing the placeholder for this asynchronous operation.
     * @param imageView The ImageView to bind the output to.
     */
    private void loadImage(Object data, Bitmap placeHolder, ImageView imageView, AbstractImageWork work) {
        if (data == null) {
            ReportManagerAPI.error("ImageWorker", "null data, returning...");
            return;
        }

        BitmapDrawable value = null;

        // The lookup uses the work's cache key, not the file path, so one file can be cached under
        // several keys.
        if (mImageCache != null) {
            String cacheLookupKey = work.getCacheLookupKey();
            value = mImageCache.getBitmapFromMemCache(cacheLookupKey);
        }

        if (value != null) {
            // Bitmap found in memory cache
            work.onImageLoaded(work.getFilePath(), imageView, value.getBitmap().getWidth(),
                    value.getBitmap().getHeight());
            // Clears padding that a placeholder from an earlier load may have left on this view.
            imageView.setPadding(0, 0, 0, 0);
            ReportManagerAPI.debug("ImageWorker", "set image from cache: " + value);
            imageView.setImageDrawable(value);
            imageView.setScaleType(work.getScaleType());
        } else if (cancelPotentialWork(data, imageView)) {
            // The AsyncDrawable must be on the view before task.execute(). The task checks
            // getAttachedImageView() before its disk and processing steps, and a view whose
            // drawable does not point back to this task makes it skip both and return null.
            final BitmapWorkerTask task = new BitmapWorkerTask(data, placeHolder, imageView, work);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, placeHolder, task);
            imageView.setImageDrawable(asyncDrawable);
            // The placeholder is shown padded and centred. setImageDrawable resets the padding and
            // applies the work's scale type once the image arrives.
            int padding = work.getPlaceHolderPadding();
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ReportManagerAPI.debug("ImageWorker", "start executing task" + data.toString());
            task.execute();
        }
    }

    /**
     * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory bitmap
     * caching.
     *
     * @param fragmentManager
     * @param cacheParams The cache parameters to use for the image cache.
     */
    public void addImageCache(FragmentManager fragmentManager,
            ImageCache.ImageCacheParams cacheParams) {
        mImageCacheParams = cacheParams;
        mImageCache = ImageCache.getInstance(fragmentManager, mImageCacheParams);
        // The disk cache is initialised on a background thread, so this call returns before that
        // work is done.
        new CacheAsyncTask().execute(MESSAGE_INIT_DISK_CACHE);
    }

    /**
     * If set to true, running tasks stop early and do not set the loaded image. Also resumes any
     * paused work.
     *
     * @param exitTasksEarly
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        setPauseWork(false);
    }

    /**
     * Subclasses should override this to define any processing work that must happen to produce the
     * final bitmap. This will be executed in a background thread and be long running. For example,
     * you could resize a large bitmap here.
     *
     * @param data The data to identify which image to process, as provided by {@link
     * ImageWorker#loadImage(Object, Bitmap, ImageView, AbstractImageWork)}
     * @param work
     * @param mediaType
     * @return The processed bitmap
     */
    protected abstract Bitmap processBitmap(Object data, AbstractImageWork work, MediaType mediaType);

    /**
     * Returns true if the current work has been canceled or if there was no work in progress on
     * this image view. Returns false if the work in progress deals with the same data. The work is
     * not stopped in that case.
     *
     * @param data
     * @param imageView
     * @return
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        // Only data, the file path passed by execute, is compared with equals. A new work for the
        // same path keeps the running task even if its cache lookup key differs. A different or
        // null path cancels the running task with interruption.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.mData;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
                ReportManagerAPI.debug("ImageWorker",
                        "cancelPotentialWork - cancelled work for " + data);
            } else {
                ReportManagerAPI.debug("ImageWorker",
                        "same work already in progress for " + data);
                return false;
            }
        }
        return true;
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the view's drawable does not keep a finished or cancelled task alive. Once the
         * task is collected, getBitmapWorkerTask returns null and the view counts as idle.
         */
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        /**
         * @return The task currently active.
         */
        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private Object mData;
        /**
         * Weak references keep a pending task from holding the view or the placeholder in memory.
         * Either may be null by the time the task finishes.
         */
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<Bitmap> placeHolderReference;
        private final AbstractImageWork mWork;

        public BitmapWorkerTask(Object data, Bitmap placeHolder,
                ImageView imageView, AbstractImageWork work) {
            mData = data;
            mWork = work;
            imageViewReference = new WeakReference<>(imageView);
            placeHolderReference = new WeakReference<>(placeHolder);
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            ReportManagerAPI.debug("ImageWorker", "doInBackground - starting work");

            final String dataString = mWork.getCacheLookupKey();
            Bitmap bitmap = null;
            BitmapDrawable drawable = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                // cancel(true) interrupts this thread, so wait() throws, the exception is dropped
                // and the loop ends because isCancelled() is now true. Without a cancel, only a
                // notify after setPauseWork(false) ends the wait.
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (final InterruptedException e) {

                    }
                }
            }

            // Try the disk cache first
            if (mImageCache != null && !isCancelled() && getAttachedImageView() != null
                    && !mExitTasksEarly) {
                // Each expensive step rechecks cancellation, the exit-early flag and that the view
                // still points to this task, so a rebound view stops the work between steps.
                bitmap = mImageCache.getBitmapFromDiskCache(dataString);
            }

            // If the bitmap was not found in the disk cache, process it
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null
                    && !mExitTasksEarly) {
                bitmap = processBitmap(mData, mWork, mWork.getMediaType());
            }

            // If a bitmap was obtained, add it to the cache for future use,
            // even if the task was cancelled meanwhile
            if (bitmap != null) {
                drawable = new BitmapDrawable(mResources, bitmap);
                if (mImageCache != null) {
                    mImageCache.addBitmapToCache(dataString, drawable);
                }
            }

            ReportManagerAPI.debug("ImageWorker", "doInBackground - finished work");

            return drawable;
        }

        /**
         * Sets the loaded image, or the error placeholder when loading failed.
         */
        @Override
        protected void onPostExecute(BitmapDrawable value) {
            // If cancel was called on this task or the "exit early" flag is
            // set then we're done
            if (isCancelled() || mExitTasksEarly) {
                // Nulling the value routes exit-early into the failure branch below, so
                // onImageLoadFailed runs and the error placeholder is shown.
                value = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                // onImageLoaded runs before the drawable is set further down, so the callback sees
                // the view still showing the placeholder.
                mWork.onImageLoaded(mWork.getFilePath(), imageView,
                        value.getBitmap().getWidth(),
                        value.getBitmap().getHeight());
            } else if (value == null && imageView != null) {
                mWork.onImageLoadFailed(mWork.getFilePath());

                if (mWork.getErrorPlaceHolder() != 0) {
                    imageView.setImageResource(mWork.getErrorPlaceHolder());
                } else if (!TextUtils.isEmpty(mWork.getErrorPlaceHolderPath())) {
                    String errorPlaceHolderPath = mWork.getErrorPlaceHolderPath();
                    BitmapDrawable errorDrawable = mImageCache != null
                            ? mImageCache.getBitmapFromMemCache(errorPlaceHolderPath) : null;
                    Bitmap errorBitmap = null;
                    if (errorDrawable != null) {
                        errorBitmap = errorDrawable.getBitmap();
                    } else {
                        // Decoded on the main thread when the error image is not in the memory
                        // cache. The result is not cached, so each failure decodes it again.
                        errorBitmap = BitmapFactory.decodeFile(mWork.getErrorPlaceHolderPath());
                    }
                    if (errorBitmap != null) {
                        imageView.setImageBitmap(errorBitmap);
                    }
                }
            }

            if (value != null && imageView != null) {
                ReportManagerAPI.debug("ImageWorker", "onPostExecute - setting bitmap");
                Bitmap placeHolder = null;

                if (placeHolderReference != null) {
                    // The placeholder is only weakly held and may already be gone. A null
                    // placeholder then gives an empty background behind the fade.
                    placeHolder = placeHolderReference.get();
                }

                setImageDrawable(imageView, placeHolder, mWork.isFadeIn(), value, mWork.getScaleType());
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable value) {
            super.onCancelled(value);
            synchronized (mPauseWorkLock) {
                // Wakes every task blocked on the pause lock so each can re-check its own state.
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            // Null for a collected view, or for one whose drawable is no longer an AsyncDrawable
            // for this task, for example after a cache hit or a newer task.
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * Called when the processing is complete and the final bitmap should be set on the ImageView.
     *
     * @param imageView
     * @param fadeIn
     * @param value
     * @param scaleType
     */
    private void setImageDrawable(ImageView imageView, Bitmap placeHolder, boolean fadeIn,
            Drawable value, ImageView.ScaleType scaleType) {
        imageView.setPadding(0, 0, 0, 0);

        if (fadeIn) {
            // Transition drawable with a transparent drawable and the final
            // drawable
            final TransitionDrawable td =
                    new TransitionDrawable(
                            new Drawable[] {
                                    new ColorDrawable(CompatibilityUtils
                                            .getColor(android.R.color.transparent)),
                                    value
                            });

            // Show the placeholder behind the transition
            imageView.setBackgroundDrawable(new BitmapDrawable(mResources, placeHolder));
            imageView.setImageDrawable(td);
            imageView.setScaleType(scaleType);
            // The image fades in from transparent over 200 ms while the placeholder background
            // shows through.
            td.startTransition(200);
        } else {
            imageView.setImageDrawable(value);
            imageView.setScaleType(scaleType);
        }
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary measure to improve
     * performance. For example background work could be paused when a ListView or GridView is being
     * scrolled using a {@link android.widget.AbsListView.OnScrollListener} to keep scrolling
     * smooth.
     * <p/>
     * If work is paused, be sure setPauseWork(false) is called again before your fragment onDestroy
     * to ensure that the task can finish and complete normally
     *
     * @param pauseWork True if work should be paused.
     */
    public void setPauseWork(boolean pauseWork) {
        // Only resuming needs a notify. notifyAll wakes every task waiting in doInBackground, and
        // each one re-checks the flag.
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Initializes the disk cache; runs in background
     */
    protected void initDiskCacheInternal() {
        if (mImageCache != null) {
            mImageCache.initDiskCache();
        }
    }

    /**
     * Clears the caches; runs in background
     */
    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }

        if (mPlaceHoldersMemoryCache != null) {
            mPlaceHoldersMemoryCache.evictAll();
        }
    }

    /**
     * Flushes the caches; runs in background
     */
    protected void flushCacheInternal() {
        if (mImageCache != null) {
            mImageCache.flush();
        }

        if (mPlaceHoldersMemoryCache != null) {
            // Flushing also drops all cached placeholders, so they are decoded again on next use.
            mPlaceHoldersMemoryCache.evictAll();
        }
    }

    /**
     * Closes the image cache and evicts the placeholders; runs in background
     */
    protected void closeCacheInternal() {
        if (mImageCache != null) {
            mImageCache.close();
            // After closing, every load runs without an image cache until addImageCache is called
            // again.
            mImageCache = null;
        }

        if (mPlaceHoldersMemoryCache != null) {
            mPlaceHoldersMemoryCache.evictAll();
        }
    }

    /**
     * Clear the image cache used internally to improve performance.
     */
    public void clearCache() {
        new CacheAsyncTask().execute(MESSAGE_CLEAR);
    }

    /**
     * Flush the image cache used internally to improve performance.
     */
    public void flushCache() {
        new CacheAsyncTask().execute(MESSAGE_FLUSH);
    }

    /**
     * Close image cache used internally to improve performance.
     */
    public void closeCache() {
        new CacheAsyncTask().execute(MESSAGE_CLOSE);
    }

    /**
     * Async Task to run cache operations in background
     */
    protected class CacheAsyncTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be one of the MESSAGE_ constants as an Integer. Other values do
            // nothing, and a null value throws on unboxing.
            switch ((Integer) params[0]) {
                case MESSAGE_CLEAR:
                    clearCacheInternal();
                    break;
                case MESSAGE_INIT_DISK_CACHE:
                    initDiskCacheInternal();
                    break;
                case MESSAGE_FLUSH:
                    flushCacheInternal();
                    break;
                case MESSAGE_CLOSE:
                    closeCacheInternal();
                    break;
            }
            return null;
        }
    }

    /**
     * Null for a null view or for a view not showing an AsyncDrawable.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

}
