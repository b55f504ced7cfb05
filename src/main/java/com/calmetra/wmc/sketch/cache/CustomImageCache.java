package com.calmetra.wmc.sketch.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;

import com.calmetra.wmc.storage.cache.ImageCache;

/**
 * The sketch's image cache: an {@link ImageCache} (memory cache backed by a disk cache, PNG so the
 * bitmaps keep their transparency) on a folder of its own per sketch, so a recreated sketch finds
 * its bitmaps again, read from either cache in one call.
 */
public class CustomImageCache extends ImageCache {

    private CustomImageCache(ImageCacheParams cacheParams) {
        super(cacheParams);
    }

    /**
     * Gets a cache for the given parameters; the disk cache is opened by {@link #initDiskCache()}.
     *
     * @param fragmentManager Fragment manager of the sketch
     * @param cacheParams     Cache parameters
     * @return The cache
     */
    public static CustomImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        return new CustomImageCache(cacheParams);
    }

    /**
     * Gets a bitmap from the memory cache, or else from the disk cache.
     *
     * @param context Context
     * @param data    Key of the bitmap
     * @return The bitmap, or null when it isn't cached
     */
    public Bitmap getBitmapFromMemCacheDisk(Context context, String data) {
        if (data == null) {
            return null;
        }
        BitmapDrawable drawable = getBitmapFromMemCache(data);
        if (drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled()) {
            return drawable.getBitmap();
        }
        Bitmap bitmap = getBitmapFromDiskCache(data);
        if (bitmap != null) {
            // Kept in memory for the next draw; the disk already holds it
            addBitmapToCache(data, new BitmapDrawable(context.getResources(), bitmap));
        }
        return bitmap;
    }
}
