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
import com.calmetra.wmc.stickers.entities.Sticker;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.ui.StoreAssetBitmapWorkerTask;
import com.calmetra.wmc.store.ui.StoreBitmapWorkerTask;

import java.util.List;

/**
 * Adapter class that handles the stickers preview images
 */
public class StickersPreviewAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private int mLayout;
    private int mSize;
    /**
     * Null until setItems is first called. getCount reports 0 in the meantime.
     */
    private List<? extends Sticker> mItems;

    /**
     * Constructor of class
     *
     * @param activity Activity that uses this class
     * @param layout   Layout preview to use
     * @param size     Size used when loading the bitmap
     */
    public StickersPreviewAdapter(Activity activity, int layout, int size) {
        mInflater = LayoutInflater.from(activity);
        mLayout = layout;
        mSize = size;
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
        // Recycled views are reused as they are. The layout's root must be an ImageView for the
        // cast below.
        if (convertView == null) {
            convertView = mInflater.inflate(mLayout, parent, false);
        }
        imageView = (ImageView) convertView;
        // A recycled view gets a new load for the sticker now at this position, if there is one.
        if (sticker != null) {
            loadBitmap(imageView, sticker);
        }
        return imageView;
    }

    /**
     * Loads the bitmap of the sticker into a {@link ImageView}.
     * If the sticker preview is an asset, it is loaded from the assets,
     * otherwise it is loaded from the installed package's file path.
     *
     * @param imageView The {@link ImageView} that will display the sticker preview
     * @param sticker   The sticker
     */
    private void loadBitmap(ImageView imageView, Sticker sticker) {
        if (StoreUtils.isAsset(sticker.getPreviewUrl())) {
            // from assets
            String asset = sticker.getPreviewUrl().getPath().replace("asset://", "");
            // Previews are loaded as squares of mSize by mSize.
            StoreAssetBitmapWorkerTask.loadBitmap(imageView, asset, mSize,
                    mSize, false);
        } else {
            // from store
            FileStorePath filePath = StoreUtils.getFilePathForUrl(sticker.getPackageId(), sticker.getPreviewUrl(), false);
            String path = FileStore.fullpath(filePath);
            StoreBitmapWorkerTask.loadBitmap(imageView, path, mSize,
                    mSize, false);
        }
    }
}
