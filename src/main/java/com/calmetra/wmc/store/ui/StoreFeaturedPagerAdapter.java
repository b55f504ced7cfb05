/*
 * Pager adapter that shows one page per featured package, each with its featured image and an
 * optional click callback. Items and listener are set from the main thread and followed by
 * notifyDataSetChanged; since getItemPosition reports every page as gone, the pager then rebuilds
 * all pages. Each page is built in instantiateItem and reads its image from the file store when
 * created.
 */
package com.calmetra.wmc.store.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.store.StoreUtils;
import com.calmetra.wmc.store.entities.BasePackage;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

public class StoreFeaturedPagerAdapter extends PagerAdapter {

    private List<BasePackage> mItems = new ArrayList<>();
    private LayoutInflater mInflater;
    private IOnItemClickListener mOnItemClickListener;

    /**
     * Must be implemented by who uses this adapter
     */
    public interface IOnItemClickListener {
        void onItemClick(BasePackage basePackage);
    }

    /**
     * Constructor.
     */
    public StoreFeaturedPagerAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Sets the items
     *
     * @param items items to set
     * @throws NetworkOnMainThreadException
     */
    public void setItems(List<BasePackage> items) {
        // Called from any thread other than the main one, this throws NetworkOnMainThreadException
        // and the items stay unchanged.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
        // Keeps the caller's list itself, so later changes to that list change what getCount
        // reports.
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Sets the callback to notify when the user clicks in a card
     *
     * @param onItemClickListener callback to set
     */
    public void setOnItemClickListener(IOnItemClickListener onItemClickListener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
        mOnItemClickListener = onItemClickListener;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager destroy and recreate every page on each
        // notifyDataSetChanged, which is how a new listener reaches pages built earlier.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final BasePackage item = mItems.get(position);

        View itemView = mInflater.inflate(R.layout.store_featured_page, container, false);
        // The listener is read once, when the page is built; pages built while it was null stay
        // unclickable until they are recreated.
        if (mOnItemClickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemClick(item);
                }
            });
        }
        ImageView ivPic = (ImageView) itemView.findViewById(R.id.sfp_iv_pic);

        FileStorePath path = StoreUtils.getFilePathForUrl(item.getId(), item.getFeaturedImage(), false);
        // Decodes the full-size file on the calling thread; if the file is missing or unreadable
        // the result is null and the image view is left empty.
        final Bitmap featuredImage = BitmapFactory.decodeFile(FileStore.fullpath(path));
        ivPic.setImageBitmap(featuredImage);

        container.addView(itemView);

        // The inflated view is itself the page key, matching the identity check in
        // isViewFromObject and the cast in destroyItem.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
