/*
 * Lists the photo filter effects as cells with a preview image and a title, and marks one position
 * as selected. The effects are created once in the constructor in a fixed order, and a position is
 * just the index into that list. So getItemId returns the position, and getItem returns that
 * effect's display name rather than the PhotoEffect itself. setSelectedPosition stores the index
 * and redraws, so getView applies the selected state.
 */
package com.calmetra.wmc.sketch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.sketch.entities.PhotoEffect;

import it.fastweb.tryllo.R;

import java.util.LinkedList;
import java.util.List;

public class PhotoFilterAdapter extends BaseAdapter {

    /**
     * -1 selects nothing, because no position equals it.
     */
    private int mSelectedPosition = -1;
    private LayoutInflater mInflater;
    /**
     * Seventeen effects, each pairing a title from string resources with a preview drawable; the
     * list is only filled in the constructor and never changed afterwards.
     */
    private List<PhotoEffect> mFilterEffects;

    public PhotoFilterAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mFilterEffects = new LinkedList<>();
        // add effects
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_default_filter_title_none), R.drawable.camera_effect_normal));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_grayscale), R.drawable.camera_effect_bw));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_sepia), R.drawable.camera_effect_sepia));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_default_filter_title_pixellate), R.drawable.camera_effect_pixels));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_toon), R.drawable.camera_effect_toon));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_distortion), R.drawable.camera_effect_distortion));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_hue), R.drawable.camera_effect_hue));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_monochrome), R.drawable.camera_effect_monochrome));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_false_color), R.drawable.camera_effect_false_color));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_invert), R.drawable.camera_effect_invert));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_hatch), R.drawable.camera_effect_hatch));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_emboss), R.drawable.camera_effect_emboss));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_posterize), R.drawable.camera_effect_posterize));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_swirl), R.drawable.camera_effect_swirl));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_refraction), R.drawable.camera_effect_refraction));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_kuwahara), R.drawable.camera_effect_kuwahara));
        mFilterEffects.add(new PhotoEffect(context.getResources().getString(R.string.camera_effect_vignette), R.drawable.camera_effect_vignette));
    }

    @Override
    public int getCount() {
        return mFilterEffects.size();
    }

    @Override
    public String getItem(int pos) {
        // Returns the title read from string resources, which can differ by locale, so the
        // position rather than this text identifies an effect.
        return mFilterEffects.get(pos).getEffectName();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * notifyDataSetChanged rebinds every visible cell, which is needed because the cell that was
     * selected before must also be cleared.
     */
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
            holder.photoFilterImage = (ImageView) convertView.findViewById(R.id.sketch_toolbox_image);
            holder.photoFilterText = (TextView) convertView.findViewById(R.id.sketch_toolbox_object_text);
            convertView.setTag(holder);

        } else {
            // A recycled view already holds the holder set in its tag when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.photoFilterImage.setImageResource(mFilterEffects.get(position).getEffectReference());
        holder.photoFilterText.setText(mFilterEffects.get(position).getEffectName());
        // Reset on every bind, so a recycled cell drops any earlier selection.
        convertView.setSelected(mSelectedPosition == position);

        return convertView;
    }

    private static class ViewHolder {
        ImageView photoFilterImage;
        TextView photoFilterText;
    }

}
