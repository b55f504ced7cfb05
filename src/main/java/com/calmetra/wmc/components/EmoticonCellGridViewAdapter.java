/*
 * Shows a list of emoticons as grid cells, each an inflated ImageView whose picture is loaded off
 * the UI thread. getView sets a placeholder AsyncDrawable that holds a weak reference to the
 * EmoticonWorkerTask started for that cell. When the task finishes, it applies its drawable only
 * if the ImageView's current drawable still points back to that same task. A recycled cell
 * therefore never shows an icon loaded for the position it held before.
 */
package com.calmetra.wmc.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.CompatibilityUtils;

import it.fastweb.tryllo.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class EmoticonCellGridViewAdapter extends BaseAdapter
{
    /**
     * May be null; getCount then reports zero items, while getView and getItem read it directly.
     */
    private List<Emoticon> mEmoticons;
    private LayoutInflater mInflater;

    public EmoticonCellGridViewAdapter(List<Emoticon> emoticons)
    {
        mEmoticons = emoticons;
        mInflater = LayoutInflater.from(WmcApplication.getContext());
    }

    @Override
    public synchronized int getCount()
    {
        return mEmoticons == null ? 0 : mEmoticons.size();
    }

    /**
     * Ids are just positions, so they are not stable across data changes.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Returns null for any position at or past the end of the list instead of throwing.
     */
    @Override
    public synchronized Emoticon getItem(int position)
    {
        return (mEmoticons.size() > position) ? mEmoticons.get(position) : null;
    }

    /**
     * Reuses convertView when the grid offers one. Every call starts a fresh load, even for a cell
     * already showing the same resource.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ImageView imageView;
        if (convertView == null)
        {
            imageView =
                (ImageView) mInflater.inflate(R.layout.emoticons_table_cell, parent, false);
        }
        else
        {
            imageView = (ImageView) convertView;
        }

        Emoticon emoticon = mEmoticons.get(position);
        loadEmoticonDrawable(imageView, emoticon.getResourceId());

        return imageView;
    }

    /**
     * The placeholder must be installed before execute(), so that onPostExecute can find this task
     * through the view's drawable.
     */
    private void loadEmoticonDrawable(ImageView imageView, int resourceID)
    {
        EmoticonWorkerTask emoticonWorkerTask = new EmoticonWorkerTask(imageView, resourceID);
        AsyncDrawable asyncDrawable =
            new AsyncDrawable(WmcApplication.getContext().getResources(), null,
                emoticonWorkerTask);
        imageView.setImageDrawable(asyncDrawable);
        emoticonWorkerTask.execute();
    }

    /**
     * Returns null when the view is null, when its drawable has already been replaced by a loaded
     * icon, or when the weak reference to the task has been cleared.
     */
    private static EmoticonWorkerTask getEmoticonWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getEmoticonWorkerTask();
            }
        }
        return null;
    }

    /**
     * Loads one drawable by resource id in the background; the execute() parameters are ignored.
     */
    private class EmoticonWorkerTask extends AsyncTask<Integer, Void, Drawable>
    {
        private int mResourceID;

        /**
         * Held weakly, so a pending load does not keep a discarded cell view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public EmoticonWorkerTask(ImageView imageView, int resourceID)
        {
            imageViewReference = new WeakReference<ImageView>(imageView);
            mResourceID = resourceID;
        }

        @Override
        protected Drawable doInBackground(Integer... params)
        {
            return CompatibilityUtils.getDrawable(mResourceID);
        }

        @Override
        protected void onPostExecute(Drawable drawable)
        {
            if (isCancelled())
            {
                return;
            }

            // If the cell was rebound meanwhile (for example from position 3 to 10), its
            // placeholder refers to the newer task, the identity check fails and this result is
            // dropped.
            final ImageView imageView = imageViewReference.get();
            final EmoticonWorkerTask bitmapWorkerTask =
                EmoticonCellGridViewAdapter.getEmoticonWorkerTask(imageView);
            if (this == bitmapWorkerTask && imageView != null && drawable != null)
            {
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /**
     * Placeholder with no bitmap that links an ImageView to its pending load task.
     */
    private static class AsyncDrawable extends BitmapDrawable
    {
        private WeakReference<EmoticonWorkerTask> emoticonWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             EmoticonWorkerTask emoticonWorkerTask)
        {
            super(res, bitmap);
            emoticonWorkerTaskReference =
                new WeakReference<EmoticonWorkerTask>(emoticonWorkerTask);
        }

        public EmoticonWorkerTask getEmoticonWorkerTask()
        {
            return emoticonWorkerTaskReference.get();
        }
    }
}
