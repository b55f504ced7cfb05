package com.calmetra.wmc.sketch.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.sketch.entities.SketchImage;

import java.util.List;

/**
 * Lists the sketch backgrounds, each with its thumbnail from the assets; the selected one is
 * highlighted.
 */
public class BackgroundAdapter extends SketchImageAdapter {

    private int mSelectedPosition = -1;

    public BackgroundAdapter(Context context, List<SketchImage> backgrounds) {
        // The list is null when the backgrounds file can't be read
        super(context, backgrounds);
    }

    public void setSelectedPosition(int position) {
        this.mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        view.setSelected(mSelectedPosition == position);
        return view;
    }
}
