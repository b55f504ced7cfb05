/*
 * Shows each GoogleImage of a list as a ViewPager page and downloads its full image link on a
 * background task. Each page's ImageView gets a transparent DownloadedDrawable that weakly holds
 * the BitmapDownloaderTask feeding it. cancelPotentialDownload reads that task back to either
 * cancel an older download of another URL or skip starting a duplicate. A finished task sets its
 * bitmap only if the view's drawable still points to it, then hides the page's progress bar. Each
 * download fetches the URL twice: once to read the image bounds, once to decode a subsampled
 * bitmap.
 */
package com.calmetra.wmc.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.BitmapUtils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Adapter to present the details of the found images
 */
public class GoogleImagesPagerAdapter extends PagerAdapter {

    /**
     * The list of images found
     */
    private List<GoogleImage> mImages;

    /**
     * Inflater to instantiate the view for each image
     */
    private LayoutInflater mInflater;

    /**
     * Contructor for the image pager adapter
     *
     * @param images     the list of images
     * @param inflater   the inflater
     */
    public GoogleImagesPagerAdapter(List<GoogleImage> images,
                                    LayoutInflater inflater) {
        this.mImages = images;
        this.mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page view itself as the page key, so an identity
        // comparison is enough.
        return view == (View) object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        // Remove view
        ((ViewPager) container).removeView((View) object);
    }

    /**
     * The view is inflated with attachToRoot false and then added by hand, so the returned object
     * is the page view rather than the container.
     */
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Initialize current layout
        ViewGroup mView = (ViewGroup) mInflater.inflate(
            R.layout.google_images_detail_view,
            container,
            false);

        // Initialize fields
        ImageView mImageView = (ImageView) mView.findViewById(R.id.google_image_detail);
        ProgressBar mProgressLoading = (ProgressBar) mView.findViewById(R.id.progress_loading);

        // Retrieve current google image
        GoogleImage image = mImages.get(position);

        // A null list entry leaves the page without a download, and its progress bar keeps the
        // layout's own visibility.
        if (image != null) {
            // Enable loading progress bar
            mProgressLoading.setVisibility(View.VISIBLE);

            fetchVideoThumbnail(image.getImageLink(), mImageView, mProgressLoading);
        }

        // Add view to container
        container.addView(mView);
        return mView;
    }

    /**
     * Load the image to be shown in the pager
     *
     * @param thumbUrl     the image url
     * @param imageView    the target image view
     * @param progressBar  the progress bar hidden once the download ends
     */
    private void fetchVideoThumbnail(String thumbUrl, ImageView imageView,
                                     ProgressBar progressBar) {
        // Returns false only when this view already has a started task for the same URL.
        if (cancelPotentialDownload(thumbUrl, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, progressBar);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            // The placeholder must be set before execute so that onPostExecute's identity check
            // finds this task; the drawable is the only link from the view back to its task.
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(thumbUrl);
        }
    }

    private boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            // url is assigned only in doInBackground, so a task that has not started yet has a
            // null url and is cancelled even when it targets the same address.
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    private BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Any other drawable, such as a finished bitmap, means no download is tied to this
            // view.
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Retrieve image with given {@code url}
     *
     * @param bitmapUrl image source address
     */
    private Bitmap downloadBitmapFromUrl(String bitmapUrl) {
        try {
            URL url = new URL(bitmapUrl);
            InputStream inputStream = url.openStream();

            ReportManagerAPI.debug("GoogleImagesPagerAdapter", "get image url to: " + bitmapUrl);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only outWidth and outHeight and consumes the stream, which is
            // why the URL is opened again below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            inputStream = url.openStream();
            // The sample size comes from the measured size against a 250 by 250 target, keeping
            // the decoded bitmap small.
            options.inSampleSize = BitmapUtils.calculateInSampleSize(options.outWidth,
                options.outHeight,
                250,
                250);
            options.inJustDecodeBounds = false;
            options.inDither = true;
            // RGB_565 stores 2 bytes per pixel with no alpha, half of the default ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // Get bitmap from input stream
            Bitmap bmp = BitmapFactory.decodeStream(inputStream, null, options);

            // Close input stream
            inputStream.close();

            return bmp;

        } catch (MalformedURLException e) {
            ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_ERROR,
                "GoogleImagesPagerAdapter",
                "MalformedURLException",
                e);
        } catch (IOException e) {
            ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_ERROR,
                "GoogleImagesPagerAdapter",
                "IOException",
                e);
        }
        // On a bad URL or I/O failure the task gets null, and onPostExecute then clears the view's
        // image.
        return null;
    }

    /**
     * Holds its views weakly so a pending download does not keep a destroyed page's views in
     * memory.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private final WeakReference<ProgressBar> progressReference;
        private String url;

        public BitmapDownloaderTask(ImageView target, ProgressBar progressBar) {
            imageViewReference = new WeakReference<ImageView>(target);
            progressReference = new WeakReference<ProgressBar>(progressBar);
        }

        /**
         * Actual download method.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            // Recorded here so cancelPotentialDownload can compare URLs once the task is running.
            url = params[0];
            ReportManagerAPI.log(
                ReportManagerAPI.LogLevel.LL_DEBUG,
                "GoogleImagesPagerAdapter",
                "Starting thumb download - url: " + url);

            return downloadBitmapFromUrl(url);
        }

        /**
         * Once the image is downloaded, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's bitmap is dropped, so a late result never replaces a newer one.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // If the view was collected, getBitmapDownloaderTask returns null, the identity
                // check fails, and setImageBitmap is never reached on a null view.
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                    imageView.setImageBitmap(bitmap);
                }

                // Hidden even for cancelled or replaced tasks, so the spinner does not stay on.
                if (progressReference != null) {
                    ProgressBar progressBar = progressReference.get();
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Transparent placeholder whose only job is to carry a weak link to the running download task.
     */
    class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> mBitmapDownloaderTaskWeakReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.TRANSPARENT);
            mBitmapDownloaderTaskWeakReference =
                new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            // Returns null once the task has been collected, which getBitmapDownloaderTask treats
            // as no download.
            return mBitmapDownloaderTaskWeakReference.get();
        }
    }
}
