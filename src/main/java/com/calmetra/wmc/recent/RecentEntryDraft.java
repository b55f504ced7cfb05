package com.calmetra.wmc.recent;

import com.dortatra.wcl.DraftEntry;
import com.dortatra.wcl.Entry;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.utils.EmoticonManager;

import it.fastweb.tryllo.R;

/**
 * Represents a draft recent entry
 */
public class RecentEntryDraft extends RecentEntryChat {


    /**
     * Constructor
     * @param fragment The fragment
     * @param entry    The draft entry which information will be displayed on the row
     */
    public RecentEntryDraft(BaseFragment fragment, Entry entry) {
        // The chat constructor sets up the shared row state before TAG and the entry are assigned.
        super(fragment);
        TAG = "RecentEntryDraft";
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        super.updateEntry(entry, updateUnreadCount, true);
        // The entry must be a DraftEntry; any other type throws ClassCastException.
        String content = ((DraftEntry) entry).getContent();
        // The draft text is stored with emoticons already turned into images, so getView can show
        // it directly.
        mDraft = EmoticonManager.getInstance().replaceEmoticonsWithImages(mFragment.getActivity(), content, 2131231156);
    }

    @Override
    public boolean shouldUpdateRecentEntry(Entry latestEntry) {
        // Only a strictly later history timestamp replaces this row.
        return mRecentEntryServerTimestamp.compareTo(latestEntry.getHistoryTimestamp()) < 0;
    }

    @Override
    public int getViewType() {
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL.ordinal();
    }
}
