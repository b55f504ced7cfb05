package com.calmetra.wmc.stickers.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.stickers.entities.SelfieSticker;
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.ui.StoreAssetBitmapWorkerTask;
import com.calmetra.wmc.store.ui.StoreBitmapWorkerTask;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Adapter class that handles the recent stickers preview images
 */
public class StickersRecentAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private int mSize;
    /**
     * Null until setItems is first called. getCount reports 0 in the meantime.
     */
    private List<? extends Sticker> mItems;

    /**
     * Constructor of class
     *
     * @param activity Activity that uses this class
     */
    public StickersRecentAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
        // Same dimension as the picker grid, so recent previews match the picker previews in size.
        mSize = activity.getResources().getDimensionPixelSize(2131231034);
    }

    /**
     * Replaces the list of items on the adapter
     *
     * @param items List of items
     */
    public synchronized void setItems(List<? extends Sticker> items) {
        // The list is kept as given, not copied, so later changes to it show up on the next
        // redraw.
        mItems = items;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Sticker getItem(int position) {
        // Only valid for positions below getCount. The list must already be set.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay the same for an item after setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Sticker sticker = getItem(position);
        if (sticker == null) {
            ReportManagerAPI.warn("SimpleStickerAdapter", "invalid sticker");
        }
        ImageView imageView = null;
        // The fixed layout's root must be an ImageView for the cast below. Recycled views are
        // reused as they are.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.recent_sticker_view, parent,
                    false);
        }
        imageView = (ImageView) convertView;
        if (sticker != null) {
            loadBitmap(imageView, sticker);
        } else {
            imageView.setImageDrawable(null);
        }
        return imageView;
    }

    /**
     * Loads the bitmap of the sticker into a {@link ImageView}.
     * If the sticker is a selfie sticker, it will read the bitmap from the selfie's path.
     * If the sticker preview is an asset, it is loaded from the assets,
     * otherwise it is loaded from the installed package's file path.
     *
     * @param imageView The {@link ImageView} that will display the sticker preview
     * @param sticker   The sticker
     */
    private void loadBitmap(ImageView imageView, Sticker sticker) {
        // Checked first because selfie stickers made from a camera photo carry only a file path
        // and no preview URL.
        if (sticker instanceof SelfieSticker) {
            String path = ((SelfieSticker) sticker).getPath();
            StoreBitmapWorkerTask.loadBitmap(imageView, path, mSize,
                    mSize, false);
        } else if (StoreUtils.isAsset(sticker.getPreviewUrl())) {
            // from assets
            String asset = sticker.getPreviewUrl().getPath().replace("asset://", "");
            StoreAssetBitmapWorkerTask.loadBitmap(imageView, asset, mSize,
                    mSize, false);
        } else {
            // from store
            FileStorePath filePath = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getPreviewUrl(), false);
            String path = FileStore.fullpath(filePath);
            // Downloaded previews are loaded from the package's file store path as squares of
            // mSize by mSize.
            StoreBitmapWorkerTask.loadBitmap(imageView, path, mSize,
                    mSize, false);
        }
    }
}
