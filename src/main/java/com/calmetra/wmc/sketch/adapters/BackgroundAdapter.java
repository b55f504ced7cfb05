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
 * Lists the sketch backgrounds, each with its thumbnail from the assets; the selected one is
 * highlighted.
 */
public class BackgroundAdapter extends BaseAdapter {

    private int mSelectedPosition = -1;
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SketchImage> mBackgrounds;

    public BackgroundAdapter(Context context, List<SketchImage> backgrounds) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // The list is null when the backgrounds file can't be read
        mBackgrounds = backgrounds != null ? backgrounds : new ArrayList<SketchImage>();
    }

    @Override
    public int getCount() {
        return mBackgrounds.size();
    }

    @Override
    public SketchImage getItem(int position) {
        return mBackgrounds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        this.mSelectedPosition = position;
        notifyDataSetChanged();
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

        holder.image.setImageBitmap(CustomImageResizer.getBitmapFromAsset(mContext.getAssets(), getItem(position).getThumbnail()));
        holder.text.setVisibility(View.GONE);
        convertView.setSelected(mSelectedPosition == position);

        return convertView;
    }

    private static class ViewHolder {
        ImageView image;
        TextView text;
    }
}
