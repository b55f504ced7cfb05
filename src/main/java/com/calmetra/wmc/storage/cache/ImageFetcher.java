/*
 * Loads bitmaps for image work items: link data is downloaded into a 10 MB DiskLruCache of raw
 * HTTP responses and decoded from there, while other data goes to the ImageResizer parent. Each
 * init, clear, flush and close override calls the parent first and then acts on the HTTP cache
 * under mHttpDiskCacheLock. mHttpDiskCacheStarting makes processBitmap wait until
 * initHttpDiskCache has run, so initDiskCacheInternal must be called, off the main thread, before
 * fetching. The constructor subscribes to storage mount events, closing the caches on unmount and
 * reopening the HTTP cache on mount, and deInit must be called to unsubscribe.
 */
package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import it.fastweb.tryllo.R;

/**
 * Responsible for downloading images.
 */
public class ImageFetcher extends ImageResizer implements IStorageManagerOperationsCallback {

    // Cache
    private File mHttpCacheDir;
    /**
     * Null before the first init, when the directory has 10 MB or less usable space, when opening
     * failed, and after a successful close.
     */
    private DiskLruCache mHttpDiskCache;
    /**
     * Starts true so processBitmap blocks until the cache has been opened or found unavailable;
     * clearCacheInternal sets it back to true before reopening.
     */
    private boolean mHttpDiskCacheStarting = true;
    /**
     * Guards mHttpDiskCache and mHttpDiskCacheStarting and is the monitor processBitmap waits on.
     */
    private final Object mHttpDiskCacheLock = new Object();
    /**
     * Kept so onActionMediaMounted can rerun init and applyMask can read dimension resources.
     */
    private Context mContext;

    /**
     * @param context Application context used for operations
     */
    public ImageFetcher(Context context, int maxImageSize) {
        super(context, maxImageSize);
        mContext = context;
        init(context);
    }

    /**
     * Inits image fetcher
     *
     * @param context The application context
     */
    private void init(Context context) {
        // Only logs when there is no network; construction goes on either way.
        checkConnection(context);
        // Only the directory File is computed here; the directory is created in initHttpDiskCache.
        mHttpCacheDir = ImageCache.getDiskCacheDir(context, "http");
        StorageManager.getInstance().subscribeStorageOperations(this);
    }

    /**
     * De-inits class resources
     */
    public void deInit() {
        // Only unsubscribes; the caches are not closed here.
        StorageManager.getInstance().unsubscribeStorageOperations(this);
    }

    // -------------------------------------------------------------------------------------- //
    // --------------------------- IMAGE CACHE HANDLING STARTS HERE ------------------------- //
    // -------------------------------------------------------------------------------------- //

    /**
     * Initializes the disk cache. Note that this includes disk access so this should not be
     * executed on the main/UI thread. By default an ImageCache does not initialize the disk cache
     * when it is created, instead you should call initDiskCache() to initialize it on a background
     * thread.
     */
    @Override
    public void initDiskCacheInternal() {
        // Parent caches first, then the HTTP cache; this call is what releases any processBitmap
        // waiting on the lock.
        super.initDiskCacheInternal();
        initHttpDiskCache();
    }

    /**
     * Initializes the http disk cache. Note that this includes disk access so this should not be
     * executed on the main/UI thread.
     */
    private void initHttpDiskCache() {
        // mkdirs runs outside the lock and its result is not checked.
        if (!mHttpCacheDir.exists()) {
            mHttpCacheDir.mkdirs();
        }
        synchronized (mHttpDiskCacheLock) {
            // 10 MB
            if (ImageCache.getUsableSpace(mHttpCacheDir) > 10485760L) {
                try {
                    // App version 1 and one value per entry; index 0 holds the downloaded bytes.
                    mHttpDiskCache = DiskLruCache.open(mHttpCacheDir, 1, 1, 10485760L);
                    ReportManagerAPI.debug("ImageFetcher", "HTTP cache initialized");
                } catch (IOException e) {
                    mHttpDiskCache = null;
                }
            }
            // Set and notified whether or not opening succeeded, so waiting fetchers wake up and
            // see a null cache instead of waiting on.
            mHttpDiskCacheStarting = false;
            mHttpDiskCacheLock.notifyAll();
        }
    }

    /**
     * Clear cache
     */
    @Override
    protected void clearCacheInternal() {
        // Only an open HTTP cache is deleted and recreated; a null or closed one is left alone.
        super.clearCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null && !mHttpDiskCache.isClosed()) {
                try {
                    mHttpDiskCache.delete();
                    ReportManagerAPI.debug("ImageFetcher", "HTTP cache cleared");
                } catch (Exception e) {
                    ReportManagerAPI.error("ImageFetcher", "clearCacheInternal - " + e);
                }
                // Reset and reopen while still holding the lock; the monitor is reentrant, so
                // initHttpDiskCache can lock again, and the cache ends up empty but usable.
                mHttpDiskCache = null;
                mHttpDiskCacheStarting = true;
                initHttpDiskCache();
            }
        }
    }

    /**
     * Flushes the disk cache associated with this ImageCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    @Override
    protected void flushCacheInternal() {
        // Errors from either flush are only logged, never rethrown.
        super.flushCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null) {
                try {
                    mHttpDiskCache.flush();
                    ReportManagerAPI.debug("ImageFetcher", "HTTP cache flushed");
                } catch (Exception e) {
                    ReportManagerAPI.error("ImageFetcher", "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache associated with this ImageCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    @Override
    protected void closeCacheInternal() {
        super.closeCacheInternal();
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache != null) {
                try {
                    // The field is nulled only after a successful close, which is what lets
                    // onActionMediaMounted reopen the cache.
                    if (!mHttpDiskCache.isClosed()) {
                        mHttpDiskCache.close();
                        mHttpDiskCache = null;
                        ReportManagerAPI.debug("ImageFetcher", "HTTP cache closed");
                    }
                } catch (Exception e) {
                    ReportManagerAPI.error("ImageFetcher", "closeCacheInternal - " + e);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------- //
    // --------------------------- IMAGE CACHE HANDLING ENDS HERE --------------------------- //
    // -------------------------------------------------------------------------------------- //


    // -------------------------------------------------------------------------------------- //
    // ------------------------ ACTUAL IMAGE PROCESSING STARTS HERE ------------------------- //
    // -------------------------------------------------------------------------------------- //

    /**
     * Checks if there is data connection
     */
    private void checkConnection(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            ReportManagerAPI.error("ImageFetcher", "checkConnection - no connection found");
        }
    }

    /**
     * Fetches the bitmap from the http disk cache, downloading it into the cache first
     * if it is not there yet.
     */
    private Bitmap processBitmap(String url) {
        ReportManagerAPI.debug("ImageFetcher", "processBitmap - " + url);
        // Entries are keyed by ImageCache.hashKeyForDisk of the URL rather than the URL itself.
        final String key = ImageCache.hashKeyForDisk(url);
        FileDescriptor fileDescriptor = null;
        FileInputStream fileInputStream = null;
        DiskLruCache.Snapshot httpSnapShot;
        // Lookup and download both run while holding the lock, so fetches through this HTTP cache
        // happen one at a time, network time included.
        synchronized (mHttpDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mHttpDiskCacheStarting) {
                try {
                    mHttpDiskCacheLock.wait();
                } catch (InterruptedException e) {
                }
            }
            // With no HTTP cache nothing is downloaded and null is returned.
            if (mHttpDiskCache != null) {
                try {
                    httpSnapShot = mHttpDiskCache.get(key);
                    // On a miss the URL is streamed straight into value 0 through an editor;
                    // commit publishes the entry, abort drops a failed download.
                    if (httpSnapShot == null) {
                        ReportManagerAPI.debug("ImageFetcher", "processBitmap, not found in http cache, downloading...");
                        DiskLruCache.Editor editor = mHttpDiskCache.edit(key);
                        // A null editor skips the download; the re-read below then finds nothing
                        // and null is returned.
                        if (editor != null) {
                            if (downloadUrlToStream(url, editor.newOutputStream(0))) {
                                editor.commit();
                            } else {
                                editor.abort();
                            }
                        }
                        httpSnapShot = mHttpDiskCache.get(key);
                    }
                    if (httpSnapShot != null) {
                        // The descriptor lets decoding read the cached file directly after the
                        // lock is released.
                        fileInputStream = (FileInputStream) httpSnapShot.getInputStream(0);
                        fileDescriptor = fileInputStream.getFD();
                    }
                } catch (IOException e) {
                    ReportManagerAPI.error("ImageFetcher", "processBitmap - " + e);
                } catch (IllegalStateException e) {
                    ReportManagerAPI.error("ImageFetcher", "processBitmap - " + e);
                } finally {
                    // The stream is closed here only when no descriptor was obtained; otherwise it
                    // must stay open until decoding below.
                    if (fileDescriptor == null && fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        Bitmap bitmap = null;
        // Decoding happens outside the lock, sized to the parent's mImageWidth and mImageHeight.
        if (fileDescriptor != null) {
            bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor, mImageWidth, mImageHeight);
        }
        // Closing the stream ends use of its descriptor, so this comes after decoding.
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap processBitmap(Object data, AbstractImageWork imageWork, MediaType mediaType) {
        ReportManagerAPI.debug("ImageFetcher", "process bitmap: " + data);
        // The data object is turned into its string form; only a non-empty string is processed,
        // otherwise null is returned.
        final String dataString = String.valueOf(data);
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(dataString)) {
            // Only link results get a mask; any other string is handed to the parent's
            // processBitmap.
            if (Utils.isLink(dataString)) {
                bitmap = processBitmap(dataString);
                if (imageWork instanceof MaskImageWork) {
                    // applyMask returns null when the download produced no bitmap.
                    bitmap = applyMask(bitmap, imageWork);
                }
            } else {
                bitmap = super.processBitmap(dataString, imageWork, mediaType);
            }
        }
        return bitmap;
    }

    /**
     * Apply mask to a bitmap
     *
     * @param bitmap the bitmap
     * @param work   the image work
     */
    private Bitmap applyMask(Bitmap bitmap, AbstractImageWork work) {
        Bitmap refBitmap = null;
        if (work != null && bitmap != null && work instanceof MaskImageWork) {
            MaskImageWork mWork = (MaskImageWork) work;
            // A mask id of 0 means no mask, so the downloaded bitmap is returned unchanged.
            if (mWork.getMaskImageWork() == 0) {
                refBitmap = bitmap;
            } else {
                // The mask is built at the inline image maximum width and height, read from
                // dimension resources as float pixels and cast to int.
                int width = (int) mContext.getResources().getDimension(R.dimen.inline_image_max_width);
                int height = (int) mContext.getResources().getDimension(R.dimen.inline_image_max_height);
                ImageMaskCreator.Params params = new ImageMaskCreator.Params()
                        .setMaskHeight(height)
                        .setMaskWidth(width)
                        .setMaskId(mWork.getMaskImageWork())
                        .setSource(bitmap);
                refBitmap = ImageMaskCreator.start(params);
            }
        }

        return refBitmap;
    }

    /**
     * Downloads a file pointed by the <b>urlString</b> to the
     * <b>outputStream</b>
     */
    public boolean downloadUrlToStream(String urlString, OutputStream outputStream) {

        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {
            final URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // 500 ms to connect and 1000 ms per read; a timeout makes this return false, and
            // processBitmap then aborts the entry.
            urlConnection.setConnectTimeout(500);
            urlConnection.setReadTimeout(1000);
            ReportManagerAPI.debug("ImageFetcher", "start url connection to: " + url);
            urlConnection.connect();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new BufferedOutputStream(outputStream, 8192);
            int b;
            ReportManagerAPI.debug("ImageFetcher", "start url stream reading");
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            ReportManagerAPI.debug("ImageFetcher", "finish url stream reading");
            // Returned once the read loop reaches end of stream; any IOException, timeouts
            // included, leads to false.
            return true;
        } catch (final SocketTimeoutException e) {
            ReportManagerAPI.error("ImageFetcher", "Timeout error in downloadBitmap - " + e);
        } catch (final IOException e) {
            ReportManagerAPI.error("ImageFetcher", "Error in downloadBitmap - " + e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                // The caller's stream is closed here as well, before processBitmap commits or
                // aborts the entry.
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (final IOException e) {
            }
        }
        return false;
    }

    /**
     * Called to close the cache when the media is unmounted
     */
    @Override
    public void onActionMediaUnmounted() {
        // Releases the parent caches and then the HTTP cache when storage goes away.
        closeCacheInternal();
    }

    @Override
    public void onActionMediaMounted() {
        // init recomputes the cache directory and subscribes again; the HTTP cache is then
        // reopened if it is not open.
        init(mContext);
        // initHttpDiskCache is reached with the lock already held, which the reentrant monitor
        // allows; mHttpDiskCacheStarting is not set first, so fetchers are not made to wait.
        synchronized (mHttpDiskCacheLock) {
            if (mHttpDiskCache == null) {
                initHttpDiskCache();
            }
        }
    }
}
