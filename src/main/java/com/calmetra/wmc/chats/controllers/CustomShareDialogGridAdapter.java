/*
 * Adapts a list of CustomDialogMenuItem entries to grid cells, each showing the item's icon and
 * main text. Cells are inflated once and reused through convertView, and their child views are
 * looked up with ViewHolder.get. An item without an action is drawn disabled. A null list is
 * treated as empty, so the grid shows no cells.
 */
package com.calmetra.wmc.chats.controllers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.List;

public class CustomShareDialogGridAdapter extends BaseAdapter {

    private List<CustomDialogMenuItem> mItems;
    private LayoutInflater mInflater;

    public CustomShareDialogGridAdapter(List<CustomDialogMenuItem> items, LayoutInflater inflater) {
        mItems = items;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public CustomDialogMenuItem getItem(int position) {
        return mItems != null ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CustomDialogMenuItem menuItem = getItem(position);
        // A recycled cell keeps its layout, so inflation happens only for new cells; every field
        // is rebound below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.custom_dialog_share_grid_item, parent, false);
        }

        ImageView ivIcon = ViewHolder.get(convertView, R.id.ivShareGalleryIcon);
        TextView tvName = ViewHolder.get(convertView, R.id.tvShareGalleryName);
        if (ivIcon != null) {
            ivIcon.setImageResource(menuItem.getIconId());
            // The enabled state is set on every bind because a recycled cell may still carry the
            // state of a previous item.
            ivIcon.setEnabled(menuItem.getAction() != null);
        }
        if (tvName != null) {
            tvName.setText(menuItem.getMainText());
            tvName.setEnabled(menuItem.getAction() != null);
        }
        return convertView;
    }
}
