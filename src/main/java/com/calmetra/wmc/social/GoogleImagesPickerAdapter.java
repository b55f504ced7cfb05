package com.calmetra.wmc.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter used by {@link GoogleImagesPickerFragment} to create each grid item
 */
public class GoogleImagesPickerAdapter extends BaseAdapter {
    /** Layout Inflater */
    private LayoutInflater mInflater;
    /** List of images */
    private List<GoogleImage> mGoogleImages;
    /** Placeholder color to show until thumb download is finished */
    private int mPlaceHolderColor;
    /** Thumbnail cache */
    private LruCache<String, Bitmap> mThumbnailCache;

    /**
     * Default constructor
     *
     * @param fragment Fragment
     */
    public GoogleImagesPickerAdapter(GoogleImagesPickerFragment fragment) {
        mInflater = LayoutInflater.from(fragment.getActivity());
        mGoogleImages = new ArrayList<GoogleImage>();
        mPlaceHolderColor = CompatibilityUtils.getColor(2131558680);
        // LruCache counts entries by default, so this holds at most 32 thumbnails whatever their
        // byte size.
        mThumbnailCache = new LruCache<String, Bitmap>(32);
    }

    /**
     * Replace google images list.
     *
     * @param videos videos list
     */
    public void setGoogleImages(List<GoogleImage> videos) {
        // The adapter keeps its own list, so later adds or removes on the caller's list are not
        // seen until the next call.
        mGoogleImages = new ArrayList<GoogleImage>();
        mGoogleImages.addAll(videos);
        notifyDataSetChanged();
    }

    /**
     * Clear google images list.
     */
    public void clear() {
        mGoogleImages = new ArrayList<GoogleImage>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGoogleImages.size();
    }

    @Override
    public GoogleImage getItem(int position) {
        return mGoogleImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setGoogleImages.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.google_images_search_grid_item, parent, false);
        }

        // Image preview
        final ImageView ivImagePreview = (ImageView) ViewHolder.get(convertView, R.id.ivImagePreview);
        // Image preview selected
        final ImageView ivImagePreviewSelected = (ImageView) ViewHolder.get(convertView, R.id.ivImagePreviewSelected);

        GoogleImage image = getItem(position);

        // Set selected state
        if (ivImagePreviewSelected != null) {
            // Both branches set visibility because a recycled convertView may still show a
            // previous item's selected state.
            if (image.isSelected()) {
                ivImagePreviewSelected.setVisibility(View.VISIBLE);
            } else {
                ivImagePreviewSelected.setVisibility(View.GONE);
            }
        }

        // Set thumbnail
        fetchVideoThumbnail(image.getImageThumbnailLink(), ivImagePreview);

        return convertView;
    }

    private void fetchVideoThumbnail(final String thumbUrl, ImageView imageView) {
        // Check cache
        if (mThumbnailCache != null && mThumbnailCache.get(thumbUrl) != null) {
            ReportManagerAPI.debug("GoogleImagesAdapter", "cache hit for: " + thumbUrl);
            imageView.setImageBitmap(mThumbnailCache.get(thumbUrl));
        } else if (cancelPotentialDownload(thumbUrl, imageView)) {
            // Get thumbnail async
            final BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
            // The placeholder carries the task so later calls can find the download through the
            // view alone.
            final DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(thumbUrl);
        }
    }

    /**
     * Check if at least one item in the list is selected or not.
     * @return true if at least one item is selected
     */
    public boolean hasItemsSelected() {
        for (GoogleImage image : mGoogleImages) {
            if (image.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the current download has been canceled or if there was no download in
     * progress on this image view.
     * Returns false if the download in progress deals with the same url. The download is not
     * stopped in that case.
     */
    private boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            // url is only set once doInBackground runs, so a task still queued is always
            // cancelled, even for the same URL.
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if there is one) associated with this imageView.
     * null if there is no such task.
     */
    private BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        // The view-to-task link lives only in its DownloadedDrawable; once a bitmap or plain color
        // is set, the view has no task.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously download the bitmap.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        /**
         * Weak so a pending download does not keep a recycled or destroyed view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(ImageView target) {
            imageViewReference = new WeakReference<ImageView>(target);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Written on the worker thread and read on the main thread by cancelPotentialDownload.
            url = params[0];
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "GoogleImagesAdapter",
                    "Starting thumb download - url: " + url);
            return downloadBitmapFromUrl(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        // A failed download leaves a plain color instead of a DownloadedDrawable,
                        // so the next getView for this row starts a new download.
                        Drawable placeholder = new ColorDrawable(mPlaceHolderColor);
                        imageView.setImageDrawable(placeholder);
                    }
                }
            }
        }
    }

    /**
     * A fake Drawable that will be attached to the imageView
     */
    class DownloadedDrawable extends ColorDrawable {
        /**
         * Weak so the drawable does not keep a finished task alive. Once the task is collected,
         * the view counts as having no download.
         */
        private final WeakReference<BitmapDownloaderTask> mBitmapDownloaderTaskWeakReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(mPlaceHolderColor);
            mBitmapDownloaderTaskWeakReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return mBitmapDownloaderTaskWeakReference.get();
        }
    }

    private Bitmap downloadBitmapFromUrl(String bitmapUrl) {
        try {
            Bitmap bitmap;
            // Checked again on the worker thread because another row may have downloaded the same
            // URL meanwhile.
            if (mThumbnailCache != null && mThumbnailCache.get(bitmapUrl) != null) {
                ReportManagerAPI.debug("GoogleImagesAdapter", "cache hit for: " + bitmapUrl);
                bitmap = mThumbnailCache.get(bitmapUrl);
            } else {
                URL url = new URL(bitmapUrl);
                final InputStream in = url.openStream();
                try {
                    ReportManagerAPI.debug("GoogleImagesAdapter", "get image url to: " + bitmapUrl);
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // LruCache rejects null values
                if (bitmap != null) {
                    mThumbnailCache.put(bitmapUrl, bitmap);
                }
            }
            return bitmap;
        } catch (MalformedURLException ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "GoogleImagesAdapter",
                    "MalformedURLException loading bitmap: " + bitmapUrl);
        } catch (UnknownHostException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "GoogleImagesAdapter",
                    "UnknownHostException loading bitmap: " + bitmapUrl);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "GoogleImagesAdapter",
                    "IOException loading bitmap: " + bitmapUrl);
        }

        // Every failure returns null, which onPostExecute turns into the placeholder color.
        return null;
    }
}
