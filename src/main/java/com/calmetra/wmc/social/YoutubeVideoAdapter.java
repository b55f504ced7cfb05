package com.calmetra.wmc.social;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.social.entities.YouTubeVideo;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for YoutubeVideo
 */
public class YoutubeVideoAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    private List<YouTubeVideo> mYoutubeVideos;

    private LruCache<String, Bitmap> mThumbnailCache;

    private Bitmap mPlaceholder;

    private Resources mResources;

    static class YoutubeVideoViewHolder {
        ImageView ivVideoPreview;
        TextView tvVideoTitle;
    }

    public YoutubeVideoAdapter(YoutubePickerFragment frag) {
        mInflater = LayoutInflater.from(frag.getActivity());
        mYoutubeVideos = new ArrayList<>();
        // With the default sizeOf each entry counts as 1, so this holds at most 25 bitmaps,
        // whatever their byte size.
        mThumbnailCache = new LruCache<>(25);
        mResources = frag.getResources();
        mPlaceholder = BitmapFactory.decodeResource(mResources,
                BaseActivity.getAttributeId(R.attr.youtubeListPlaceholder));
    }

    public void setYoutubeVideos(List<YouTubeVideo> youtubeVideos) {
        // The items are copied into a new list, so later changes to the caller's list don't reach
        // the adapter.
        mYoutubeVideos = new ArrayList<>();
        mYoutubeVideos.addAll(youtubeVideos);
        notifyDataSetChanged();
    }

    public void clear() {
        mYoutubeVideos = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mYoutubeVideos.size();
    }

    @Override
    public YouTubeVideo getItem(int position) {
        return mYoutubeVideos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setYoutubeVideos or clear.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        YoutubeVideoViewHolder holder;
        if (convertView == null) {
            holder = new YoutubeVideoViewHolder();
            convertView = mInflater.inflate(R.layout.youtube_search_list_item, parent, false);
            holder.ivVideoPreview = (ImageView) convertView.findViewById(R.id.iv_preview_video);
            holder.tvVideoTitle = (TextView) convertView.findViewById(R.id.tv_result_video_title);
            convertView.setTag(R.id.tag_holder, holder);
        } else {
            holder = (YoutubeVideoViewHolder) convertView.getTag(R.id.tag_holder);
        }

        final YouTubeVideo video = getItem(position);

        holder.tvVideoTitle.setText(video.getTitle());
        holder.ivVideoPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        fetchVideoThumbnail(video.getThumbUrl(), holder.ivVideoPreview);

        return convertView;
    }

    private void fetchVideoThumbnail(String thumbUrl, ImageView iv) {
        // A cache hit replaces the DownloadedDrawable. A pending task for this recycled view then
        // no longer matches it and won't overwrite the image.
        if (mThumbnailCache != null && mThumbnailCache.get(thumbUrl) != null) {
            ReportManagerAPI.debug("YoutubeVideoAdapter", "cache hit for: " + thumbUrl);
            iv.setImageBitmap(mThumbnailCache.get(thumbUrl));
        } else {
            // False means the same URL is already loading into this view. That download is kept,
            // and the placeholder stays.
            if (cancelPotentialDownload(thumbUrl, iv)) {
                //start new download task and associate it to the image view
                BitmapDownloaderTask task = new BitmapDownloaderTask(iv);
                DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                // The task is tied to the view through its drawable. A recycled view can then find
                // and cancel the download it started for an earlier row.
                iv.setImageDrawable(downloadedDrawable);
                task.execute(thumbUrl);
            }
        }
    }

    /**
     * Returns true if the current download has been canceled or if there
     * was no download in progress on this image view.
     * Returns false if the download in progress deals with the same url. The
     * download is not stopped in that case.
     */
    private boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            // url is assigned only in doInBackground. A task that hasn't started yet has a null
            // url and is always cancelled.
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

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if any) associated
     * with this imageView. null if there is no such task.
     */
    private BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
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
     * Returns the image for the specified URL, taken from the cache if present,
     * otherwise downloaded and stored in the cache. Returns null if an error occurs.
     *
     * @param url The URL of the image to download.
     * @return mBitmap decoded
     */
    private Bitmap downloadBitmapFromUrl(String url) {
        InputStream in = null;
        Bitmap mBitmap = null;
        try {
            // The cache is checked again on the worker thread. Another task may have stored this
            // URL since the bind-time check.
            if (mThumbnailCache != null && mThumbnailCache.get(url) != null) {
                ReportManagerAPI.debug("YoutubeVideoAdapter", "cache hit for: " + url);
                mBitmap = mThumbnailCache.get(url);
            } else {
                in = new URL(url).openStream();
                ReportManagerAPI.debug("YoutubeVideoAdapter", "get image url to: " + url);
                mBitmap = BitmapFactory.decodeStream(in);
                // A failed decode is not cached, so the next bind tries the download again.
                if (mBitmap != null) {
                    mThumbnailCache.put(url, mBitmap);
                }
            }
        } catch (MalformedURLException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "YoutubeVideoAdapter", "MalformedURLException", e);
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "YoutubeVideoAdapter", "IOException", e);
        } finally {
            Utils.closeQuietly(in);
        }
        // Null on any failure. onPostExecute then sets a null bitmap, which clears the placeholder
        // from the view.
        return mBitmap;
    }

    /**
     * The actual ASyncTask that will asynchronously download the image.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        /**
         * Weak, so a slow download doesn't keep a scrolled-away view, or its activity, alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        /**
         * Actual download method.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "YoutubeVideoAdapter", "Starting thumb download - url: " + url);
            return downloadBitmapFromUrl(url);
        }

        /**
         * Once the image is downloaded, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = imageViewReference.get();
            BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
            // Change bitmap only if this process is still associated with it
            if (this == bitmapDownloaderTask) {
                imageView.setImageBitmap(bitmap);
                // Downloaded thumbnails are cropped to fill the view. getView resets recycled rows
                // to CENTER_INSIDE.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
        }
    }

    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     */
    class DownloadedDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable doesn't keep a finished or cancelled task alive.
         */
        private final WeakReference<BitmapDownloaderTask> mBitmapDownloaderTaskWeakReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(mResources, mPlaceholder);
            mBitmapDownloaderTaskWeakReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return mBitmapDownloaderTaskWeakReference.get();
        }
    }
}
