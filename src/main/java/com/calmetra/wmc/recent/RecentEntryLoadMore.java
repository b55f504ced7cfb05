/*
 * Acts as the last row of a recents list and asks its fragment for more entries. The mode, read
 * once from the Recent module's load_more_mode argument, decides the trigger: in AUTO mode drawing
 * the row requests more, in BUTTON mode tapping it does, and both then show a loading text and
 * spinner. The row holds no entry, never asks for an update and compares equal to every other
 * entry.
 */
package com.calmetra.wmc.recent;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.ui.CallsLogFragment;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.Date;

public class RecentEntryLoadMore extends RecentEntry {

    /**
     * Enum that tells which way to load more recents. Either by a click to a
     * load more button, or automatically when the item is shown.
     */
    private enum LoadMoreMode {
        BUTTON,
        AUTO
    }

    /**
     * Read once when the class is initialised; Enum.valueOf throws if the argument does not
     * exactly match BUTTON or AUTO.
     */
    private static final LoadMoreMode LOAD_MORE_MODE = LoadMoreMode.valueOf(ModuleManager.getInstance().getStringArgument("Recent", "load_more_mode"));

    /**
     * Kept from the last getView so onItemAction can switch the same row to its loading state;
     * both stay null until the row has been drawn once.
     */
    private TextView mLoadMoreText;
    private ProgressBar mSpinner;

    /**
     * Constructor
     *
     * @param fragment The fragment
     */
    public RecentEntryLoadMore(BaseFragment fragment) {
        super(fragment);
        TAG = "RecentEntryLoadMore";
        // The stored server timestamp is set to the epoch, since this row has no entry to take one
        // from.
        mRecentEntryServerTimestamp = new Date(0);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        // Unused
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_load_more_item, parentViewGroup, false);
        }

        mLoadMoreText = ViewHolder.get(convertView, R.id.tv_recent_load_more_text);
        mSpinner = ViewHolder.get(convertView, R.id.pg_recent_load_more_spinner);

        // No delay in automatic mode
        if (LOAD_MORE_MODE == LoadMoreMode.AUTO) {
            loadMoreRecents();
            mLoadMoreText.setText(R.string.recent_loading_more);
            if (mSpinner.getVisibility() != View.VISIBLE) {
                mSpinner.setVisibility(View.VISIBLE);
            }
        } else {
            // In BUTTON mode the row waits for a tap, showing the load more prompt with the
            // spinner hidden.
            mLoadMoreText.setText(R.string.recent_load_more);
            if (mSpinner.getVisibility() != View.GONE) {
                mSpinner.setVisibility(View.GONE);
            }
        }

        // The row is returned directly and does not pass through the base getView.
        return convertView;
    }

    @Override
    public void onItemAction(FragmentActivity actionBarActivity, Fragment fromFragment, boolean isSpamFolder) {
        // Only BUTTON mode reacts to a tap, because AUTO mode already requested more when the row
        // was drawn; a null activity makes the tap do nothing.
        if (LOAD_MORE_MODE == LoadMoreMode.BUTTON) {
            if (actionBarActivity != null) {
                // Show the loading state before requesting more recents
                mLoadMoreText.setText(R.string.recent_loading_more);
                if (mSpinner.getVisibility() != View.VISIBLE) {
                    mSpinner.setVisibility(View.VISIBLE);
                }

                loadMoreRecents();
            }
        }
    }

    private void loadMoreRecents() {
        // Only a chat list or a call log fragment is asked for more; with any other fragment, or
        // none, nothing is loaded.
        if (mFragment != null) {
            if (mFragment instanceof ChatListFragment) {
                ((ChatListFragment) mFragment).loadMoreRecents();

            } else if (mFragment instanceof CallsLogFragment) {
                ((CallsLogFragment) mFragment).loadMoreRecents();
            }
        }
    }

    @Override
    public boolean shouldUpdateRecentEntry(Entry latestEntry) {
        // The row has no entry of its own, so no later entry can replace it.
        return false;
    }

    @Override
    public int compareTo(RecentEntry another) {
        // Compares equal to every entry, so its own comparison never places it before or after
        // another.
        return 0;
    }

    @Override
    public int getViewType() {
        // Uses its own view type, matching the separate load more layout, so an adapter never
        // recycles this row for a general entry.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_LOAD_MORE.ordinal();
    }

}
