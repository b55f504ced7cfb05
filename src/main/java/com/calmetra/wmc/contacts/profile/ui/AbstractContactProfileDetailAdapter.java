package com.calmetra.wmc.contacts.profile.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list adapter for contact profile rows. Each row's view type is the ordinal of its
 * DetailType, and subclasses supply getView.
 */
public abstract class AbstractContactProfileDetailAdapter extends BaseAdapter {

    protected List<ContactProfileDetail> mContactDetails = new ArrayList<>();
    protected LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param context the context
     * @param contactDetails the contact details
     */
    public AbstractContactProfileDetailAdapter(Activity context,
                                               List<ContactProfileDetail> contactDetails) {
        mInflater = LayoutInflater.from(context);
        // The empty list set above is replaced here, so contactDetails must not be null or
        // getCount throws. The caller's list is held, not copied.
        mContactDetails = contactDetails;
    }

    /**
     * Updates the currently active actions
     */
    public void updateActions(Activity activity, final List<ContactProfileDetail> contactDetails) {
        // The list swap and adapter change notifications must reach the ListView on the main
        // thread. This method may be called from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContactDetails = contactDetails;
                notifyDataSetChanged();
            }
        });

    }

    @Override
    public int getCount() {
        return mContactDetails.size();
    }

    @Override
    public ContactProfileDetail getItem(int position) {
        return mContactDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, so IDs are not stable when the list is replaced.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is always below values().length, which keeps it inside the range that
        // getViewTypeCount declares.
        return getItem(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // This follows the enum size, so adding a DetailType needs no change here.
        return ContactProfileDetail.DetailType.values().length;
    }

}
