/*
 * Supplies ListView rows for sticker packages, each showing the package title, a type label and a
 * normal-size thumbnail, all taken from StoreUtils. The whole list is replaced through setItems,
 * which must be called on the main thread and triggers a redraw.
 */
package com.calmetra.wmc.stickers.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the sticker packages
 */
public class StickerPackagesListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private List<BasePackage> mItems;

    public StickerPackagesListAdapter(Context context) {
        mItems = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public BasePackage getItem(int position) {
        // Positions past the end give null instead of an exception; a negative position still
        // reaches get and throws.
        return mItems.size() > position ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BasePackage basePackage = mItems.get(position);
        // Only sticker and selfie-sticker packages can be drawn; any other type in the list makes
        // rendering throw IllegalArgumentException.
        if (basePackage.getType() != BasePackage.Type.STICKERS && basePackage.getType() != BasePackage.Type.SELFIE_STICKERS) {
            throw new IllegalArgumentException("Invalid sticker type: " + basePackage.getType());
        }

        // A recycled row is reused as is, and every field is rewritten below so no content from
        // its previous package remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.stickers_list_entry_item, parent, false);
        }

        TextView packageName = ViewHolder.get(convertView, R.id.tv_item_name);
        if (packageName != null) {
            packageName.setText(StoreUtils.getTitle(basePackage));
        }

        TextView itemsCount = ViewHolder.get(convertView, R.id.tv_item_count);
        if (itemsCount != null) {
            itemsCount.setText(StoreUtils.getLabel(basePackage.getType()));
        }

        Bitmap bitmap = StoreUtils.getThumbnailNormal(basePackage);

        ImageView ivPreview = ViewHolder.get(convertView, R.id.iv_item_preview);
        // Unlike the text views this is not null-checked, so the row layout must contain
        // iv_item_preview.
        ivPreview.setImageBitmap(bitmap);

        return convertView;
    }

    /**
     * Defines the items to be shown
     *
     * @param items List of items to be shown
     */
    public synchronized void setItems(List<BasePackage> items) {
        // Any thread other than the main one gets an exception here, because notifyDataSetChanged
        // drives view updates.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }

        // The caller's list is kept by reference, not copied, so later changes the caller makes to
        // it show up in the adapter.
        mItems = items;
        notifyDataSetChanged();
    }
}
