package com.calmetra.wmc.storage.cache;

import android.view.View;

/**
 * Load outcome listener. Successes report the view, failures report the url.
 */
public interface IImageWorkerOperationsCallback {

    /**
     * Called when image load is complete
     */
    void onImageLoaded(View view);

    /**
     * Called when image load failed
     */
    void onImageLoadFailed(String url);

    /**
     * Called when the mask image load is complete
     */
    void onImageMaskLoaded(View view);

    /**
     * Called when the mask image load failed
     */
    void onImageMaskLoadFailed(String url);
}
