package com.calmetra.wmc.filebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.calmetra.wmc.storage.cache.ImageResizer;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Loads image files as thumbnails into image views, off the UI thread, keeping them in a memory
 * cache. The default image shows until (or unless) the thumbnail is ready.
 */
public class ImageLoader {

    /**
     * Thumbnail size in pixels.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private final LruCache<String, Bitmap> mMemoryCache;
    private int mDefaultImageResourceId;

    public ImageLoader(Context context) {
        // an eighth of the heap, in kilobytes
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void setDefaultImageResourceId(int resourceId) {
        mDefaultImageResourceId = resourceId;
    }

    /**
     * Shows the thumbnail of file in imageView.
     */
    public void displayImage(File file, ImageView imageView) {
        String path = file.getAbsolutePath();
        imageView.setTag(path);
        Bitmap bitmap = mMemoryCache.get(path);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        if (mDefaultImageResourceId != 0) {
            imageView.setImageResource(mDefaultImageResourceId);
        }
        new LoadTask(path, imageView).execute();
    }

    /**
     * Drops the cached thumbnails.
     */
    public void clearCache() {
        mMemoryCache.evictAll();
    }

    private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mPath;
        private final WeakReference<ImageView> mImageViewReference;

        LoadTask(String path, ImageView imageView) {
            mPath = path;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(mPath, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            if (bitmap != null) {
                mMemoryCache.put(mPath, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            // the view may have been reused for another file meanwhile
            if (bitmap != null && imageView != null && mPath.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
