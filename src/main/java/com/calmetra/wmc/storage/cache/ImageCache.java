package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds decoded images in a memory cache (sized in kilobytes) and a disk cache, both keyed by the
 * work's cache lookup key.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private static final String RETAIN_FRAGMENT_TAG = "ImageCache_";

    private DiskLruCache mDiskLruCache;
    private LruCache<String, BitmapDrawable> mMemoryCache;
    private ImageCacheParams mCacheParams;
    private final Object mDiskCacheLock = new Object();
    private boolean mDiskCacheStarting = true;

    /**
     * Creates a new cache with the given parameters. The disk cache is opened by
     * {@link #initDiskCache()}, off the UI thread.
     */
    public ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;
        if (mCacheParams.memoryCacheEnabled) {
            mMemoryCache = new LruCache<String, BitmapDrawable>(mCacheParams.memCacheSize) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    final int size = value.getBitmap().getByteCount() / 1024;
                    return size == 0 ? 1 : size;
                }
            };
        }
    }

    /**
     * Returns the cache kept in a retained fragment of fragmentManager for these parameters,
     * creating it the first time.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        final String tag = RETAIN_FRAGMENT_TAG + cacheParams.uniqueName;
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        ImageCache imageCache = retainFragment.mImageCache;
        if (imageCache == null) {
            imageCache = new ImageCache(cacheParams);
            retainFragment.mImageCache = imageCache;
        }
        return imageCache;
    }

    /**
     * Opens the disk cache. Includes disk access: run it off the UI thread.
     */
    public void initDiskCache() {
        synchronized (mDiskCacheLock) {
            if (mCacheParams.diskCacheEnabled && (mDiskLruCache == null || mDiskLruCache.isClosed())) {
                File diskCacheDir = mCacheParams.diskCacheDir;
                if (diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    if (getUsableSpace(diskCacheDir) > mCacheParams.diskCacheSize) {
                        try {
                            mDiskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, mCacheParams.diskCacheSize);
                        } catch (IOException e) {
                            mDiskLruCache = null;
                            ReportManagerAPI.error(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            mDiskCacheStarting = false;
            mDiskCacheLock.notifyAll();
        }
    }

    /**
     * Adds a bitmap to the memory and disk caches.
     */
    public void addBitmapToCache(String data, BitmapDrawable value) {
        if (data == null || value == null) {
            return;
        }
        if (mMemoryCache != null) {
            mMemoryCache.put(data, value);
        }
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                final String key = hashKeyForDisk(data);
                OutputStream out = null;
                try {
                    DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot == null) {
                        final DiskLruCache.Editor editor = mDiskLruCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(0);
                            value.getBitmap().compress(mCacheParams.compressFormat, mCacheParams.compressQuality, out);
                            out.close();
                            out = null;
                            editor.commit();
                        }
                    } else {
                        snapshot.close();
                    }
                } catch (Exception e) {
                    ReportManagerAPI.error(TAG, "addBitmapToCache - " + e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Gets an image from the memory cache, or null.
     */
    public BitmapDrawable getBitmapFromMemCache(String data) {
        if (mMemoryCache != null && data != null) {
            return mMemoryCache.get(data);
        }
        return null;
    }

    /**
     * Gets an image from the disk cache, or null. Waits while the disk cache is being opened.
     */
    public Bitmap getBitmapFromDiskCache(String data) {
        final String key = hashKeyForDisk(data);
        Bitmap bitmap = null;
        synchronized (mDiskCacheLock) {
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {
                    return null;
                }
            }
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = mDiskLruCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(0);
                        if (inputStream != null) {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                    }
                } catch (IOException e) {
                    ReportManagerAPI.error(TAG, "getBitmapFromDiskCache - " + e);
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Empties the memory cache; the disk cache keeps its images.
     */
    public void clearMemoryCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Clears the memory and disk caches.
     */
    public void clearCache() {
        clearMemoryCache();
        synchronized (mDiskCacheLock) {
            mDiskCacheStarting = true;
            if (mDiskLruCache != null && !mDiskLruCache.isClosed()) {
                try {
                    mDiskLruCache.delete();
                } catch (IOException e) {
                    ReportManagerAPI.error(TAG, "clearCache - " + e);
                }
                mDiskLruCache = null;
            }
        }
        initDiskCache();
    }

    /**
     * Flushes the disk cache.
     */
    public void flush() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    mDiskLruCache.flush();
                } catch (IOException e) {
                    ReportManagerAPI.error(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache.
     */
    public void close() {
        synchronized (mDiskCacheLock) {
            if (mDiskLruCache != null) {
                try {
                    if (!mDiskLruCache.isClosed()) {
                        mDiskLruCache.close();
                    }
                } catch (IOException e) {
                    ReportManagerAPI.error(TAG, "close - " + e);
                }
                mDiskLruCache = null;
            }
        }
    }

    /**
     * Releases the cache: the memory cache is emptied and the disk cache closed.
     */
    public void deInit() {
        clearMemoryCache();
        close();
    }

    /**
     * Returns a cache directory: on external storage if mounted, otherwise the internal one.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File cacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            cacheDir = context.getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        return new File(cacheDir, uniqueName);
    }

    /**
     * Hashes a string (MD5) into a key usable as a file name.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(String.valueOf(key).getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            cacheKey = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(String.valueOf(key).hashCode());
        }
        return cacheKey;
    }

    /**
     * Returns the usable space in bytes on the given path.
     */
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * The parameters of an image cache.
     */
    public static class ImageCacheParams {

        /**
         * Default disk cache size: 10 MiB.
         */
        private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10;

        /**
         * Largest disk cache size a user may choose: 64 MiB.
         */
        private static final int MAX_DISK_CACHE_SIZE = 1024 * 1024 * 64;

        /**
         * Default memory cache size, in kilobytes.
         */
        private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5;

        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public int diskCacheSize = DEFAULT_DISK_CACHE_SIZE;
        public File diskCacheDir;
        public String uniqueName;
        public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        public int compressQuality = 100;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            uniqueName = diskCacheDirectoryName;
            diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * Sets the memory cache to a share (0.01 to 0.8) of the maximum heap.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }

        /**
         * Sets the disk cache size in bytes.
         */
        public void setDiskCacheSize(int size) {
            diskCacheSize = size;
        }

        public static int getDiskCacheDefaultSize() {
            return DEFAULT_DISK_CACHE_SIZE;
        }

        public static int getMaxCacheSize() {
            return MAX_DISK_CACHE_SIZE;
        }
    }

    /**
     * A fragment kept across configuration changes that holds the cache.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
