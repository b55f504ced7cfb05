/*
 * Feeds a list or grid with one cell per SketchImage, inflating the toolbox object layout only
 * when no recycled view is offered and keeping its image and text views in a ViewHolder tag. Each
 * bind decodes the item's thumbnail from the assets on the calling thread, while getImagePath
 * hands out the item's file instead.
 */
package com.calmetra.wmc.sketch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.sketch.androidcomponents.CustomImageResizer;
import com.calmetra.wmc.sketch.entities.SketchImage;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stickers of a category (or, as BackgroundAdapter, the backgrounds), each with its
 * thumbnail from the assets.
 */
public class SketchImageAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<SketchImage> mImages;

    public SketchImageAdapter(Context context, List<SketchImage> images) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // A null list becomes an empty one, so getCount returns 0 rather than throwing.
        mImages = images != null ? images : new ArrayList<SketchImage>();
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public SketchImage getItem(int position) {
        return mImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }

    /**
     * Gets the asset path of the sticker's image
     *
     * @param position Sticker position
     * @return Asset path
     */
    public String getImagePath(int position) {
        return mImages.get(position).getFile();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.sketch_toolbox_object, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.sketch_toolbox_image);
            holder.text = (TextView) convertView.findViewById(R.id.sketch_toolbox_object_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null thumbnail or a missing asset yields a null bitmap, which clears a recycled cell
        // instead of leaving the previous item's picture.
        holder.image.setImageBitmap(CustomImageResizer.getBitmapFromAsset(mContext.getAssets(), getItem(position).getThumbnail()));
        // The shared layout's label is hidden on every bind, recycled cells included.
        holder.text.setVisibility(View.GONE);

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView text;
    }
}
