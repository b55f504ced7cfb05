/*
 * Rebuilds the image cache for every image component of the sketch in the background. For each
 * component it stores a normal drawable and a green-highlighted one, under the component's name
 * and its highlighted name. Runs are serialized by the same pattern as the photo load task: a
 * static running flag and a single pending slot. A persistent progress dialog, using the same
 * dialog id as the photo load task, is shown from onPreExecute until onPostExecute. Bitmaps found
 * through getBitmapFromAsset are rescaled with a resource-defined factor; the rest come from the
 * internal loader and are cached at the size it returns.
 */
package com.calmetra.wmc.sketch.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.sketch.androidcomponents.CustomImageResizer;
import com.calmetra.wmc.sketch.cache.CustomImageCache;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.sketch.utils.SketchUtils;
import com.calmetra.wmc.utils.BitmapUtils;

import it.fastweb.tryllo.R;

import java.util.List;

public class BitmapReloadCacheTask extends AsyncTask<Void, Void, Void> {

    // ------------------------------------------ ATTRIBUTES ------------------------------------------

    private final Context mContext;
    private final CustomImageCache mImageCache;

    private final SketchComponents mSketchComponents;

    private static boolean sRunning;
    /**
     * Only the most recent task requested during a run is kept; an earlier pending task is
     * replaced.
     */
    private static BitmapReloadCacheTask sNextTask = null;

    // ------------------------------------------ METHODS ------------------------------------------

    public BitmapReloadCacheTask(Context context, SketchComponents sketchComponents, CustomImageCache imageCache) {
        super();

        this.mSketchComponents = sketchComponents;
        this.mContext = context;
        this.mImageCache = imageCache;
    }

    public static void startNewTask(BitmapReloadCacheTask newTask) {
        ReportManagerAPI.debug("BitmapReloadCacheTask", "startNewTask running: " + sRunning + "| next task is null:" + (sNextTask == null) );
        if (sRunning) {
            sNextTask = newTask;
        } else {
            newTask.execute();
        }
    }

    @Override
    protected void onPreExecute() {
        sRunning = true;
        // The message is resolved on the UI thread before the background work starts.
        String loadingString = mContext.getString(R.string.loading);

        DialogParams.Builder loadingDialogBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW);
        DialogParams params = loadingDialogBuilder.dialogId("Sketch image loading")
                .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                .componentMessage(loadingString).persistent(true).build();
        DialogManager.createDialog(params);
    }

    @Override
    protected Void doInBackground(Void... params) {

        TypedValue typedVal = new TypedValue();
        // The factor is a float resource read through TypedValue; passing true follows resource
        // references to the final value.
        mContext.getResources().getValue(R.dimen.bitmap_loading_cache_factor, typedVal, true);
        float dimenMultiplier = typedVal.getFloat();

        List<ImageComponent> imageComponentList = mSketchComponents.getImageComponents();

        for (ImageComponent imgComponent : imageComponentList) {

            Bitmap oldBitmapRes = CustomImageResizer.getBitmapFromAsset(mContext.getAssets(), imgComponent.getName());

            // Fallback path: the bitmap from the internal loader is cached without rescaling and
            // is not recycled, since the normal drawable wraps it.
            if (oldBitmapRes == null) {
                oldBitmapRes = CustomImageResizer.getInternalBitmapFromAsset(mContext, mContext.getAssets(), imgComponent.getName());

                // Add the bitmap to cache
                mImageCache.addBitmapToCache(imgComponent.getName(), new BitmapDrawable(mContext.getResources(), oldBitmapRes));

                // Create the highlighted bitmap and add it to the cache
                mImageCache.addBitmapToCache(imgComponent.getHighlightedName(),
                        new BitmapDrawable(mContext.getResources(), BitmapUtils.createHighlightedBitmap(oldBitmapRes, Color.GREEN)));
            } else {

                // The target size is derived from the sketch components, the bitmap's own size and
                // the resource factor.
                Size2D newDimen = SketchUtils.getFinalDimentionsImage(mSketchComponents, oldBitmapRes.getWidth(), oldBitmapRes.getHeight(), dimenMultiplier);
                Bitmap newBitmap = BitmapUtils.createScaledBitmap(oldBitmapRes, newDimen.getWidth(), newDimen.getHeight(), true);

                // Add the bitmap to cache
                mImageCache.addBitmapToCache(imgComponent.getName(), new BitmapDrawable(mContext.getResources(), newBitmap));

                // Create the highlighted bitmap and add it to the cache
                mImageCache.addBitmapToCache(imgComponent.getHighlightedName(),
                        new BitmapDrawable(mContext.getResources(),
                                BitmapUtils.createHighlightedBitmap(newBitmap, Color.GREEN)));

                // The original is recycled only after the scaled copy and its highlighted version
                // have been built and cached.
                oldBitmapRes.recycle();
            }

        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        DialogManager.dismissDialog("Sketch image loading");
        // Dismissal comes before the hand-off, so a queued task's new dialog with the same id is
        // not closed by this call.
        handleTaskEnd();
    }

    @Override
    protected void onCancelled() {
        // Cancellation also clears the running flag and starts any pending task.
        handleTaskEnd();
    }

    /**
     * Runs on the UI thread. It clears the running flag before executing the pending task, so that
     * task's onPreExecute sets the flag again, and then drops the pending reference.
     */
    private void handleTaskEnd() {
        ReportManagerAPI.debug("BitmapReloadCacheTask", "handleTaskEnd next task is null:" + (sNextTask == null) );
        sRunning = false;
        if (sNextTask != null) {
            sNextTask.execute();
            sNextTask = null;
        }
    }

}
