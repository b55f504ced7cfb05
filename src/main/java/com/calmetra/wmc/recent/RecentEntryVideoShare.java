/*
 * Shows a video share event as one row of the recent list. updateEntry builds an incoming or
 * outgoing text from the fragment's resources and loads the draft. getView shows the draft or that
 * text, with an incoming or outgoing call icon chosen from the stored entry. Unlike the location
 * and vCard rows, this row is replaced only by a newer history timestamp, not by a state change.
 */
package com.calmetra.wmc.recent;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.VideoShareEntry;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * RecentEntry model class with operations for managing entries for video shares.
 */
public class RecentEntryVideoShare extends RecentEntry
{
    /**
     * Video Share Recent Entry
     */
    public RecentEntryVideoShare(BaseFragment fragment, Entry entry)
    {
        super(fragment);
        TAG = "RecentEntryVideoShare";
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry , boolean updateUnreadCounter)
    {
        super.updateEntry(entry, updateUnreadCounter, true);

        // The cast assumes a VideoShareEntry; any other entry type throws ClassCastException.
        VideoShareEntry vsEntry = (VideoShareEntry) entry;
        //perpare recent entry text
        if (vsEntry.isIncoming())
        {
            // Fragment.getString needs the fragment to be attached to a context, so this update
            // must run while it is attached.
            mRecentEntryTextSpanned = new SpannableString(mFragment.getString(R.string.content_share_incoming_video_share));
        }
        else
        {
            mRecentEntryTextSpanned = new SpannableString(mFragment.getString(R.string.content_share_outgoing_video_share));
        }
        loadDraft(entry);
    }

    @Override
    public int getViewType()
    {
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

        TextView recentEntryText = (TextView) ViewHolder.get(convertView, (R.id.recent_entry_text));
        // Draft rule as in the other rows: non-empty and no unread messages.
        if (!TextUtils.isEmpty(mDraft) && mUnreadMessagesCount == 0)
        {
            recentEntryText.setText(mDraft);
            int drawbleId = getDraftIcon();
            if (drawbleId != 0)
            {
                recentEntryText.setBackgroundResource(drawbleId);
            }
            else
            {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        }
        else
        {
            recentEntryText.setText(mRecentEntryTextSpanned);
            // When the stored entry is not a video share, no icon is set and the recycled
            // background stays as it was.
            if (mEntry != null && mEntry instanceof VideoShareEntry)
            {
                VideoShareEntry entry = (VideoShareEntry) mEntry;
                int drawbleId = getEntryTypeIndicator(entry);
                if (drawbleId != 0)
                {
                    recentEntryText.setBackgroundResource(drawbleId);
                }
                else
                {
                    ReportManagerAPI.warn(TAG, "invalid resource");
                }
            }
        }

        return super.getView(convertView, inflater, parentViewGroup);
    }

    @Override
    public boolean shouldUpdateRecentEntry(Entry entry)
    {
        // No state comparison here, so only a strictly later timestamp causes an update.
        return mRecentEntryServerTimestamp.compareTo(entry.getHistoryTimestamp()) < 0;
    }

    /**
     * Get the icon of the event.
     *
     * @return resource icon
     */
    private int getEntryTypeIndicator(VideoShareEntry entry)
    {
        // Zero signals no icon; the caller checks for it and logs a warning.
        int result = 0;
        if(entry == null)
        {
            ReportManagerAPI.warn(TAG, "invalid entry, returning 0 resource");
        }
        else if (entry.isIncoming())
        {
            result = BaseActivity.getAttributeId(R.attr.iconCallIncomingMessage);
        }
        else
        {
            result = BaseActivity.getAttributeId(R.attr.iconCallOutgoingMessage);
        }
        return result;
    }
}
