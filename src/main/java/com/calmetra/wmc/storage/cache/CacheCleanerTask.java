/*
 * Clears the image caches in the background, then shows a toast when clearing is done.
 */
package com.calmetra.wmc.storage.cache;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import it.fastweb.tryllo.R;

public class CacheCleanerTask extends AsyncTask<Void, Void, Void> {

    private Activity mActivity;

    public CacheCleanerTask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The thumbs disk cache must be initialized before clearCache can clear it; deInit
        // follows.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mActivity, "thumbs");
        ImageCache mediaCache = new ImageCache(cacheParams);
        mediaCache.initDiskCache();
        mediaCache.clearCache();
        mediaCache.deInit();
        // initDiskCacheInternal opens the fetcher's HTTP cache so clearCache can reach it, and
        // deInit drops the storage subscription the constructor added.
        ImageFetcher imageFetcher = new ImageFetcher(mActivity, 250);
        imageFetcher.initDiskCacheInternal();
        imageFetcher.clearCache();
        imageFetcher.deInit();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs on the main thread, which Toast needs.
        if (mActivity != null) {
            Toast.makeText(mActivity, R.string.setting_clear_cache_complete_toast, Toast.LENGTH_SHORT).show();
        }
    }
}
