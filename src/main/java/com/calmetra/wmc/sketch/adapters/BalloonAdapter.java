/*
 * Supplies grid cells that show the balloon drawables listed in the sketch_balloons array
 * resource. The array is loaded once in the constructor, and each position maps straight to an
 * entry in it, both for the resource ID returned by getItem and getResourceID and for the image
 * that getView shows.
 */
package com.calmetra.wmc.sketch.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.fastweb.tryllo.R;

public class BalloonAdapter extends BaseAdapter {

    private Context mContext;
    private TypedArray mBalloonsList;

    public BalloonAdapter(Context context) {
        mContext = context;
        mBalloonsList = context.getResources().obtainTypedArray(R.array.sketch_balloons);
    }

    @Override
    public int getCount() {
        return mBalloonsList.length();
    }

    @Override
    public Object getItem(int position) {
        // getResourceId falls back to 0 when the entry is not a resource reference, so callers get
        // 0 rather than an exception for such an entry.
        return mBalloonsList.getResourceId(position, 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getResourceID(int position) {
        return mBalloonsList.getResourceId(position, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder;
        // Inflate a new item view when there is none to reuse
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.sketch_toolbox_image, parent, false);
            mHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.sketch_toolbox_image);
            convertView.setTag(mHolder);
        } else {
            // A recycled view already carries the holder set in its tag when it was first
            // inflated, which saves a findViewById call on each bind.
            mHolder = (ViewHolder) convertView.getTag();
        }

        mHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mHolder.imageView.setImageResource(mBalloonsList.getResourceId(position, 0));
        return convertView;
    }

    private static class ViewHolder {
        private ImageView imageView;
    }
}
