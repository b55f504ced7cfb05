/*
 * Shows a shared contact card file transfer as one row of the recent list. updateEntry reads the
 * transfer info, records its state, loads the draft and last-message status, and picks a sent or
 * received description. getView shows either the draft or that description, each with its icon.
 * shouldUpdateRecentEntry replaces the row when the same transfer changes state or a newer history
 * timestamp arrives.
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
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * RecentEntry model class with operations for managing entries for vCards.
 */
public class RecentEntryVCard extends RecentEntry
{
    /**
     * Transfer state at the last update, used to detect a state change of the same transfer.
     */
    private FileTransferInfo.State mEntryState;

    /**
     * Constructor. Update the recent entry dispatch event.
     *
     * @param entry entry to be updated
     */
    public RecentEntryVCard(BaseFragment fragment, Entry entry)
    {
        super(fragment);

        TAG = "RecentEntryVCard";
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCounter)
    {
        super.updateEntry(entry, updateUnreadCounter, true);
        // The cast assumes a FileTransferEntry; any other entry type throws ClassCastException.
        FileTransferEntry ftEntry = (FileTransferEntry)entry;
        FileTransferInfo ftInfo = ftEntry.getData();
        mEntryState = ftInfo.getState();

        loadDraft(entry);
        loadLastMessageStatusFileTransfer(ftInfo);
        // Direction comes from the entry, so an incoming card gets the received description and an
        // outgoing one the sent description.
        mRecentEntryTextSpanned = new SpannableString(WmcApplication.getContext()
            .getString(entry.isIncoming()
                ? R.string.feature_vcard_received_network_description
                : R.string.feature_vcard_sent_network_description));
    }

    @Override
    public int getViewType()
    {
        // Uses the shared general row type so these rows can be recycled with other general
        // entries.
        return RECENT_ENTRY_TYPE.RECENT_ENTRY_GENERAL.ordinal();
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.recent.RecentEntry#getView(android.view.View,
     * android.view.LayoutInflater, android.view.ViewGroup)
     */
    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parentViewGroup)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup, false);
        }

        // The same view id is looked up on new and recycled rows alike.
        TextView recentEntryText = (TextView) ViewHolder.get(convertView, (R.id.recent_entry_text));

        // The draft is shown only when non-empty and no messages are unread; otherwise the vCard
        // description is shown.
        if (!TextUtils.isEmpty(mDraft) && mUnreadMessagesCount == 0)
        {
            recentEntryText.setText(mDraft);
            int resource = getDraftIcon();
            // Zero means the icon attribute did not resolve; the background is then left as it was
            // and a warning is logged.
            if (resource != 0)
            {
                recentEntryText.setBackgroundResource(resource);
            }
            else
            {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        }
        else
        {
            recentEntryText.setText(mRecentEntryTextSpanned);
            int resourceId = getEntryTypeIndicator();
            if (resourceId != 0)
            {
                recentEntryText.setBackgroundResource(resourceId);
            }
            else
            {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        }

        return super.getView(convertView, inflater, parentViewGroup);
    }

    @Override
    public boolean shouldUpdateRecentEntry(Entry entry)
    {
        if(entry instanceof FileTransferEntry)
        {
            FileTransferInfo info = ((FileTransferEntry) entry).getData();
            // A state change counts only for the transfer with the same id as the stored entry.
            if(info.getState() != mEntryState && info.getId() == mEntry.getId())
            {
                return true;
            }
        }
        // Otherwise only a strictly later history timestamp triggers an update.
        return mRecentEntryServerTimestamp.compareTo(entry.getHistoryTimestamp()) < 0;
    }

    /**
     * Get the icon of the event.
     *
     * @return resource icon
     */
    private int getEntryTypeIndicator()
    {
        return BaseActivity.getAttributeId(R.attr.iconVcardShare);
    }
}
