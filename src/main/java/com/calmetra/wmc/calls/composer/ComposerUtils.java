/*
 * Loads the images shown in the call composer and tracks the download of a transferred image. The
 * two loaders post to the target ImageView and then run an AsyncTask: they read the view size on
 * the UI thread, decode or fetch a bitmap in the background, and set it on the UI thread,
 * optionally fading it in. The location loader reports the outcome through
 * LocationComposerCallback; the photo loader gives no callback. downloadImage calls
 * ImageComposerCallback either at once, if the transfer is already complete, or from a
 * state-change subscription that it removes after completion.
 */
package com.calmetra.wmc.calls.composer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.api.genericfiletransfer.GenericFileTransferAPI;
import com.calmetra.wmc.location.LocationUtils;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;

public final class ComposerUtils {

    /**
     * Loads the call composer location
     *
     * @param container  Location container
     * @param latitude   Location latitude
     * @param longitude  Location longitude
     * @param fadeIn     Fade in the location
     * @param onPostExec Callback triggered when the load is finished
     */
    public static void loadCallComposerLocation(
            final ImageView container, final double latitude, final double longitude,
            final boolean fadeIn, final LocationComposerCallback onPostExec) {
        // Posting to the view puts the task on the UI thread's message queue, so the view's size
        // is read on the UI thread after the work already queued there.
        container.post(new Runnable() {

            @Override
            public void run() {
                new AsyncTask<Void, Void, Bitmap>() {
                    private int mPhotoWidth = 0;
                    private int mPhotoHeight = 0;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The map is requested at half the view's size; for example, an 800×600
                        // view asks for a 400×300 image. A view that has not been measured yet
                        // gives 0×0.
                        mPhotoWidth = container.getWidth() / 2;
                        mPhotoHeight = container.getHeight() / 2;
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap;
                        if (container == null) {
                            ReportManagerAPI.error("ComposerUtils", "null view, impossible to " +
                                    "set call composer location");
                            bitmap = null;
                        } else {
                            ReportManagerAPI.debug("ComposerUtils", "request decode sample " +
                                    "location, width: " + mPhotoWidth + " height: " + mPhotoHeight);
                            Location location = new Location();
                            location.setLatitude(latitude);
                            location.setLongitude(longitude);
                            // The map image is fetched here on the background thread, so the
                            // network or decode work never blocks the UI thread.
                            bitmap = LocationUtils.getGoogleMapImage(location, mPhotoWidth,
                                    mPhotoHeight, -1);
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (container != null) {
                            if (bitmap != null) {
                                // A fade cross-fades from a transparent layer to the new bitmap
                                // over 200 ms with CENTER_CROP scaling; otherwise the bitmap is
                                // set directly with the view's current scale type.
                                if (fadeIn) {
                                    final BitmapDrawable newImage = new BitmapDrawable(container
                                            .getContext().getResources(), bitmap);
                                    TransitionDrawable td = new TransitionDrawable(
                                            new Drawable[]{
                                                    new ColorDrawable(CompatibilityUtils.getColor(android.R.color.transparent)),
                                                    newImage
                                            });
                                    container.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    container.setImageDrawable(td);
                                    td.startTransition(200);
                                } else {
                                    container.setImageBitmap(bitmap);
                                }
                                // The callback must be non-null. It is called with true only after
                                // the image is set, and with false when no bitmap came back.
                                onPostExec.onLocationLoaded(true);
                                ReportManagerAPI.debug("ComposerUtils", "finish loading call " +
                                        "composer location");
                            } else {
                                ReportManagerAPI.error("ComposerUtils", "error loading call" +
                                        " composer location");
                                onPostExec.onLocationLoaded(false);
                                // On failure the view switches to CENTER_INSIDE, so any
                                // placeholder it shows is not cropped.
                                container.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }
                        }
                    }
                }.execute();
            }
        });
    }

    /**
     * Loads the call composer photo
     *
     * @param container      Photo container
     * @param currentPhoto   Photo to be loaded
     * @param shouldRotate   Should rotate the photo
     * @param animate        Should animate the loading
     */
    public static void loadCallComposerPhoto(final ImageView container,
                                             final String currentPhoto, final boolean shouldRotate,
                                             final boolean animate) {
        ReportManagerAPI.debug("ComposerUtils", "request call composer photo upload: " +
                currentPhoto);
        container.post(new Runnable() {

            @Override
            public void run() {
                new AsyncTask<Void, Void, Bitmap>() {
                    private int mPhotoWidth = 0;
                    private int mPhotoHeight = 0;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Clearing the image first stops a previous photo from staying visible
                        // while the new one decodes.
                        container.setImageResource(0);
                        // Unlike the location loader, the photo is decoded at the view's full
                        // size, which gives the sampling target for decodeSampledBitmapFromFile.
                        mPhotoWidth = container.getWidth();
                        mPhotoHeight = container.getHeight();
                    }

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap;
                        if (container == null) {
                            ReportManagerAPI.error("ComposerUtils", "null view, impossible to " +
                                    "set call composer photo");
                            bitmap = null;
                        } else {
                            ReportManagerAPI.debug("ComposerUtils", "request decode sample " +
                                    "photo, width: " + mPhotoWidth + " height: " + mPhotoHeight);
                            bitmap = ImageResizer.decodeSampledBitmapFromFile(currentPhoto,
                                    mPhotoWidth, mPhotoHeight);
                            // Rotation runs only on a successful decode, so a failed decode stays
                            // null and reaches the error branch.
                            if (bitmap != null && shouldRotate) {
                                bitmap = BitmapUtils.handleRotation(currentPhoto, bitmap, -1);
                            }
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // No callback is reported here: a failed decode only logs an error and
                        // sets CENTER_INSIDE, leaving the view empty because its image was cleared
                        // in onPreExecute.
                        if (bitmap != null && container != null) {
                            if (animate) {
                                final BitmapDrawable newImage = new BitmapDrawable(container
                                        .getContext().getResources(), bitmap);
                                TransitionDrawable td = new TransitionDrawable(
                                        new Drawable[]{
                                                new ColorDrawable(CompatibilityUtils.getColor(android.R.color.transparent)),
                                                newImage
                                        });
                                container.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                container.setImageDrawable(td);
                                td.startTransition(200);
                            } else {
                                container.setImageBitmap(bitmap);
                            }
                        } else {
                            ReportManagerAPI.error("ComposerUtils", "error loading call" +
                                    " composer photo");
                            if (container != null) {
                                container.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            }
                        }
                    }
                }.execute();
            }
        });
    }


    /**
     * Download image from given {@code FileTransferInfo}
     *
     * @param ftInfo                    {@link FileTransferInfo}
     * @param imageComposerCallback     {@link ImageComposerCallback}
     */
    public static void downloadImage(FileTransferInfo ftInfo, final ImageComposerCallback imageComposerCallback) {
        // A null info or an id of -1 ends the call silently, and the callback is never invoked.
        if (ftInfo == null || ftInfo.getId() == -1 ) {
            return;
        }
        ReportManagerAPI.debug("ComposerUtils", "handleBackgroundUrl. FileTransferInfo: " +
                "getId=" + ftInfo.getId() + "; getState=" + ftInfo.getState());

        // An already-transferred file triggers the callback synchronously on the caller's thread,
        // with no subscription.
        if (ftInfo.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
            ReportManagerAPI.debug("ComposerUtils", "Already downloaded.");

            imageComposerCallback.onImageLoaded(ftInfo);

        } else {
            // Otherwise a listener is registered for this transfer id. States other than
            // transferred are only logged, so the callback waits for completion.
            GenericFileTransferAPI.subscribeStateChangedEventById(new GenericFileTransferAPI.StateChangedCallback() {
                @Override
                public void onFileTransferStateChanged(FileTransferInfo info) {
                    ReportManagerAPI.debug("ComposerUtils", "state changed, id: " + info.getId()
                            + " state: " + info.getState() + " metaData: " + info.getMetaData());
                    if (info.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                        // The unsubscribe is posted to the main looper, not made inside this
                        // callback, so the listener is not removed while its own event is being
                        // delivered.
                        final GenericFileTransferAPI.StateChangedCallback stateChangedCallback = this;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                GenericFileTransferAPI.unsubscribeStateChangedEventById(stateChangedCallback);
                            }
                        });
                        // The callback runs on the thread that delivers the state event, which
                        // need not be the UI thread, so callers that touch views must switch
                        // threads themselves.
                        imageComposerCallback.onImageLoaded(info);
                    }
                }
            }, ftInfo.getId());
        }

    }

    /**
     * Callback used to signal the status of location loading
     */
    public interface LocationComposerCallback {
        /**
         * Triggered after location load end
         *
         * @param success Status of location loading
         */
        void onLocationLoaded(boolean success);
    }

    /**
     * Callback used to notify the end of image loading
     */
    public interface ImageComposerCallback {

        /**
         * Notify when image load gets completed
         *
         * @param ftInfo {@link FileTransferInfo}
         */
        void onImageLoaded(FileTransferInfo ftInfo);
    }
}
