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
 * Decodes an asset bitmap on a background thread. The ImageView holds an AsyncDrawable that points
 * back to its task, so a reused view only shows the bitmap from its latest request.
 */
public class StoreAssetBitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
	
    private final WeakReference<ImageView> imageViewReference;
    private int mWidth;
	private int mHeight;
	private String mAsset;
	private boolean mFill;
    
    public StoreAssetBitmapWorkerTask(ImageView imageView, String asset, int width, int height,
            boolean fill) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        mWidth = width;
        mHeight = height;
        mAsset = asset;
        mFill = fill;
    }
    
    @Override
    protected void onPreExecute() {
        if(imageViewReference.get()!=null){
            if(mFill){
                imageViewReference.get().setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                imageViewReference.get().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "StoreAssetBitmapWorkerTask", "imageViewReference is null");
        }
        super.onPreExecute();
    }
    
	@Override
    protected Bitmap doInBackground(Integer... params) {
        // decode bitmap with inSampleSize set
	    Bitmap bit = ImageResizer.decodeSampledBitmapFromAsset(mAsset, mWidth, mHeight, new BitmapFactory.Options());
	    
	    if (bit != null) {
	        bit = BitmapUtils.scaleToFitWidth(bit, mWidth);
        }
	    
	    return bit;
    }
	
    @Override
    protected void onPostExecute(Bitmap bitmap) {
    	
    	if (isCancelled()) {
    		ReportManagerAPI.info("StoreAssetBitmapWorkerTask", "work canceled");
            return;
        }
    	if (imageViewReference != null) {
    	final ImageView imageView = imageViewReference.get();
        final StoreAssetBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        // The bitmap is applied only if the view's current AsyncDrawable still points to this
        // task. If the view was reused for another asset, the result is dropped.
        if (this == bitmapWorkerTask && imageView != null) {
			imageView.setImageBitmap(bitmap);
		}
    	} else {
            ReportManagerAPI.warn("StoreAssetBitmapWorkerTask", "null image reference");
        }
    }
    
    /**
     * Load the assets image into the view.
     *
     */
    public static void loadBitmap(ImageView imageView, String assetPath, final int reqWidth, final int reqHeight, Boolean fill) {
        // The spinner placeholder carries the task reference, so a later call for the same view
        // can find the task and cancel it.
        if (cancelPotentialWork(assetPath, imageView)) {
        	ReportManagerAPI.debug("StoreAssetBitmapWorkerTask", "loadBitmap. launch task to load: " + assetPath);
            final StoreAssetBitmapWorkerTask task = new StoreAssetBitmapWorkerTask(imageView, assetPath, reqWidth, reqHeight,
                    fill);
            final AsyncDrawable asyncDrawable =
                    new AsyncDrawable(WmcApplication.getContext().getResources(), BitmapFactory.decodeResource(
                            WmcApplication.getContext().getResources(), R.drawable.joyn_black_ic_spinner), task);
            imageView.setImageDrawable(asyncDrawable);
            // The thread pool executor lets several images load in parallel instead of one after
            // another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
    
    /**
     * Returns true if the current download has been canceled or if there was no
     * download in progress on this image view. Returns false if the download in
     * progress deals with the same asset. The download is not stopped in that
     * case.
     */
	private static boolean cancelPotentialWork(String asset, ImageView imageView) {
		final StoreAssetBitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			// Asset paths compare case-insensitively, so "A.png" and "a.png" count as the same
			// work.
			final String bitmapData = bitmapWorkerTask.mAsset;
			// If it differs from the new data
			if (!bitmapData.equalsIgnoreCase(asset)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}
    
    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView.
     * null if there is no such task.
     */
    private static StoreAssetBitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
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
    	 * Held weakly so the drawable does not keep the task alive. get() can then return null,
    	 * which callers treat as no task.
    	 */
    	private WeakReference<StoreAssetBitmapWorkerTask> bitmapWorkerTaskReference;
    	public AsyncDrawable(Resources res, Bitmap bitmap, StoreAssetBitmapWorkerTask bitmapWorkerTask) {
    	    super(res, bitmap);
    	    bitmapWorkerTaskReference = new WeakReference<StoreAssetBitmapWorkerTask>(bitmapWorkerTask);
    	}
    	
    	public StoreAssetBitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
