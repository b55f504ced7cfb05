/*
 * Shows a file transfer, either a sticker or another file, as a row of the recents list.
 * updateEntry loads any draft, records the transfer state and sets a fixed description text;
 * getView shows the draft when one exists and nothing is unread, and otherwise the description
 * with a sticker or file icon. The recorded state lets shouldUpdateRecentEntry accept a state
 * change of the same transfer even without a newer timestamp.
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
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Represents a file transfer recent entry
 */
public class RecentEntryFileTransfer extends RecentEntry{

    /**
     * The transfer state seen at the last updateEntry, compared against incoming entries in
     * shouldUpdateRecentEntry.
     */
    private FileTransferInfo.State mEntryState;

    /**
     * Constructor
     *
     * @param fragment The fragment
     * @param entry    The file transfer entry which information will be displayed on the row
     */
    public RecentEntryFileTransfer(BaseFragment fragment, Entry entry) {
        super(fragment);
        TAG = "RecentEntryFileTransfer";
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCount) {
        super.updateEntry(entry, updateUnreadCount, true);

        loadDraft(entry);

        // The cast throws ClassCastException for any entry that is not a FileTransferEntry.
        FileTransferEntry ft = (FileTransferEntry)entry;
        FileTransferInfo info = ft.getData();
        mEntryState = info.getState();

        loadLastMessageStatusFileTransfer(info);

        // Stickers get a direction-specific text, received when incoming and sent otherwise; every
        // other file type gets one default description whatever its direction.
        if (MimeTypeUtils.isStickerType(ft.getData().getFileType())) {
            if (ft.isIncoming()) {
                mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.feature_filetransfer_sticker_received_network_description));
            } else {
                mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.feature_filetransfer_sticker_sent_network_description));
            }
        } else {
            mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext().getString(R.string.feature_filetransfer_default_network_description));
        }
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup, false);
        }

        // Set recent entry text status
        TextView recentEntryText = ViewHolder.get(convertView, R.id.tv_recent_entry_text);
        // A non-empty draft is shown only when the unread count is 0; with any unread messages the
        // description and type icon are shown instead.
        if (!TextUtils.isEmpty(mDraft) && mUnreadMessagesCount == 0) {
            recentEntryText.setText(mDraft);
            int draftIcon = getDraftIcon();
            if (draftIcon != 0) {
                recentEntryText.setBackgroundResource(draftIcon);
            } else {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        } else {
            recentEntryText.setText(mRecentEntryTextSpanned);
            // The type icon is only looked up when the stored entry is a FileTransferEntry; for
            // any other entry the text is set without touching the background.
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
        // A state change of the same file transfer also requires an update
        if (latestEntry instanceof FileTransferEntry) {
            final FileTransferInfo info = ((FileTransferEntry) latestEntry).getData();
            // The same id with a different state means this transfer has moved on, so the row is
            // refreshed even when its timestamp has not changed; another id or an unchanged state
            // falls through to the timestamp check.
            if (info.getState() != mEntryState && info.getId() == mEntry.getId() ) {
                return true;
            }
        }

        // Otherwise only a history timestamp strictly later than the stored one triggers an
        // update.
        return mRecentEntryServerTimestamp.compareTo(latestEntry.getHistoryTimestamp()) < 0;
    }

    /**
     * Gets the right entry type indicator, based on the current entry and it's content
     *
     * @param ftEntry The file transfer entry
     * @return The entry type indicator resource id
     */
    private int getEntryTypeIndicator(FileTransferEntry ftEntry) {
        // Returns 0 for a null entry, which getView treats as no icon; otherwise it uses the same
        // sticker check as updateEntry, so the icon and the text always agree.
        int resId = 0;
        if (ftEntry == null) {
            ReportManagerAPI.warn(TAG, "invalid entry, returning 0");
        } else if( MimeTypeUtils.isStickerType(ftEntry.getData().getFileType())) {
            resId = BaseActivity.getAttributeId(R.attr.iconSticker);
        } else {
            resId = BaseActivity.getAttributeId(R.attr.iconFileTransfer);
        }
        return resId;
    }


    @Override
    public int getViewType() {
        // Shares the general row type with the other general entries, matching the layout inflated
        // in getView.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL.ordinal();
    }
}
