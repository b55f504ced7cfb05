/*
 * Shows an image share as a row of the recents list, with text saying whether the image was
 * received or sent. updateEntry sets that text from the entry's direction and then loads any
 * draft; getView shows the draft with its icon when there are no unread messages, and the image
 * share text otherwise. Updates are accepted only for entries with a later history timestamp.
 */
package com.calmetra.wmc.recent;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Represents an image share recent entry
 */
public class RecentEntryImageShare extends RecentEntry {


    /**
     * Constructor
     * @param fragment The fragment
     * @param entry    The image share entry which information will be displayed on the row
     */
    public RecentEntryImageShare(BaseFragment fragment, Entry entry) {
        super(fragment);
        TAG = "RecentEntryImageShare";
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        super.updateEntry(entry, updateUnreadCount,true);

        // Image shares arrive as FileTransferEntry objects; the cast throws ClassCastException for
        // any other entry type, and the text comes from the fragment's resources.
        final FileTransferEntry imageShareEntry = (FileTransferEntry)entry;
        if(imageShareEntry.isIncoming()) {
            mRecentEntryTextSpanned = new SpannableString(mFragment.getString(R.string.content_share_incoming_image_share));
        } else {
            mRecentEntryTextSpanned = new SpannableString(mFragment.getString(R.string.content_share_outgoing_image_share));
        }

        // Runs after the text is set, so both the draft and the image share text are ready before
        // getView chooses between them.
        loadDraft(entry);
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup, false);
        }

        // Set recent entry text status
        TextView recentEntryText = ViewHolder.get(convertView, R.id.tv_recent_entry_text);
        // A non-empty draft replaces the image share text only when the unread count is 0, and the
        // draft icon is drawn as the background; a 0 icon just logs a warning.
        if (!TextUtils.isEmpty(mDraft) && mUnreadMessagesCount == 0) {
            recentEntryText.setText(mDraft);
            int drafIcon = getDraftIcon();
            if (drafIcon != 0) {
                recentEntryText.setBackgroundResource(drafIcon);
            } else {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        } else {
            recentEntryText.setText(mRecentEntryTextSpanned);
            // Only a FileTransferEntry is asked for an icon; since getEntryTypeIndicator yields 0
            // here, this branch logs the warning and leaves the background unchanged.
            if( mEntry != null && mEntry instanceof FileTransferEntry) {
                FileTransferEntry ftEntry = (FileTransferEntry) mEntry;
                int entryTypeIndicator = getEntryTypeIndicator(ftEntry);
                if (entryTypeIndicator != 0) {
                    recentEntryText.setBackgroundResource(entryTypeIndicator);
                } else {
                    ReportManagerAPI.warn(TAG, "invalid resource");
                }
            }
        }

        return super.getView(convertView, inflater, parentViewGroup);
    }

    @Override
    public boolean shouldUpdateRecentEntry(Entry latestEntry) {
        // Only a history timestamp strictly later than the stored one triggers an update.
        return mRecentEntryServerTimestamp.compareTo(latestEntry.getHistoryTimestamp()) < 0;
    }

    /**
     * Gets the entry type indicator for the current entry; no indicator is used, so this returns 0
     *
     * @param ftEntry The image share entry
     * @return The entry type indicator resource id
     */
    private int getEntryTypeIndicator(FileTransferEntry ftEntry) {
        int resId = 0;
        if (ftEntry == null) {
            ReportManagerAPI.warn(TAG, "invalid entry, returning resource 0");
        } else {
            if (ftEntry.isIncoming()) {
                BaseActivity.getAttributeId(R.attr.iconCallIncoming);
            } else {
                BaseActivity.getAttributeId(R.attr.iconCallOutgoing);
            }
            resId = 0;
        }
        return resId;
    }

    @Override
    public int getViewType() {
        // Shares the general row type, matching the layout inflated in getView.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL.ordinal();
    }
}
