/*
 * Shows a shared-location event as one row of the recent list, using the general row layout.
 * updateEntry takes the location and its transfer state from the entry, loads the draft and
 * last-message status, and builds a fallback description. getView then shows the draft, a resolved
 * place name, or that description. When the "coordinates_to_location" module argument is enabled
 * and no place name is cached yet, each bind starts a reverse-geocoding request. Its callback
 * caches the name and writes it into the row only if the row still belongs to this entry.
 * shouldUpdateRecentEntry decides whether an incoming entry should replace this one.
 */
package com.calmetra.wmc.recent;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationReverseGeocodingLocationCallback;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

public class RecentEntryLocation extends RecentEntry
{
    /**
     * Data of the current location entry, replaced on every updateEntry and read again by getView
     * and the geocoding request.
     */
    private Location mLocation = null;

    /**
     * Text view from the most recent bind, tagged with this entry so an asynchronous result can
     * check that the row was not recycled for another entry.
     */
    private TextView mRecentEntryTextTextView;
    /**
     * Transfer state seen at the last update, compared in shouldUpdateRecentEntry to detect a
     * state change of the same location.
     */
    private FileTransferInfo.State mEntryState;
    /**
     * Place name from reverse geocoding, null until a non-empty result arrives; it is cleared on
     * each update so a changed location gets resolved again.
     */
    private String mReversedGeolocation;

    /**
     * Read once when the class loads, so a later change of the module argument has no effect on
     * entries in this process.
     */
    private static final boolean GEO_REVERSE = ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
            "coordinates_to_location");

    /**
     * Constructor. Update the recent entry dispatch event.
     * 
     * @param entry to be updated
     */
    public RecentEntryLocation(BaseFragment fragment, Entry entry)
    {
        super(fragment);

        TAG = "RecentEntryLocation";
        // Runs the full update here so every field getView reads is set before the first bind.
        updateEntry(entry, true);
    }

    @Override
    public void updateEntry(Entry entry, boolean updateUnreadCounter)
    {
        super.updateEntry(entry, updateUnreadCounter , true);

        // The cast assumes the entry is a LocationEntry; any other entry type throws
        // ClassCastException.
        LocationEntry locationEntry = (LocationEntry) entry;
        mLocation = locationEntry.getData();
        mReversedGeolocation = null;
        mEntryState = mLocation.getState();
        loadLastMessageStatusFileTransfer(mLocation);
        loadDraft(entry);
        // The description is either the location label or a fixed sent or received text; any
        // resolved place name is applied later in getView, not stored here.
        mRecentEntryTextSpanned = new SpannableString(getLocationDescription(mLocation));
    }

    @Override
    public int getViewType()
    {
        // Every entry kind shown here reports the general type, so rows of different kinds can be
        // recycled for each other.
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
            convertView = inflater.inflate(R.layout.recent_entry_general_item, parentViewGroup, false);

        mRecentEntryTextTextView = (TextView) ViewHolder.get(convertView, R.id.recent_entry_text);
        // The tag is what the geocoding callback compares against to know the row still shows this
        // entry.
        mRecentEntryTextTextView.setTag(R.id.recent_entry_text, this);

        // A draft is shown only when it is non-empty and there are no unread messages; with any
        // unread count the event text wins.
        if (!TextUtils.isEmpty(mDraft) && mUnreadMessagesCount == 0)
        {
            mRecentEntryTextTextView.setText(mDraft);
            int drawbleId = getDraftIcon();
            if (drawbleId != 0)
            {
                mRecentEntryTextTextView.setBackgroundResource(drawbleId);
            }
            else
            {
                ReportManagerAPI.warn(TAG, "invalid resource");
            }
        }
        else
        {
            if (GEO_REVERSE)
            {
                // For geolocation to location translation
                if (!TextUtils.isEmpty(mReversedGeolocation))
                {
                    mRecentEntryTextTextView.setText(mReversedGeolocation);
                }
                else
                {
                    mRecentEntryTextTextView.setText(mRecentEntryTextSpanned);
                    mRecentEntryTextTextView.setBackgroundResource(getEntryTypeIndicator());
                    // Each bind while no name is cached starts a new request; the description
                    // stays visible until a non-empty result arrives.
                    translateCoordinatesToLocation(mLocation);
                }
            }
            else
            {
                // For geolocation type
                mRecentEntryTextTextView.setText(mRecentEntryTextSpanned);
                int drawbleId = getEntryTypeIndicator();
                if (drawbleId != 0)
                {
                    mRecentEntryTextTextView.setBackgroundResource(drawbleId);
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
        if (entry instanceof LocationEntry)
        {
            // The same location id with a different transfer state forces an update even if the
            // timestamp is not newer.
            if (((LocationEntry) entry).getData().getState() != mEntryState
                    && ((LocationEntry) entry).getData().getId() == mEntry.getId())
                return true;
        }

        // Otherwise the row is updated only when the incoming history timestamp is strictly later
        // than the stored one; equal timestamps keep the current row.
        return mRecentEntryServerTimestamp.compareTo(entry.getHistoryTimestamp()) < 0;
    }

    /**
     * Get the icon of the event.
     * 
     * @return resource icon
     */
    private int getEntryTypeIndicator()
    {
        return BaseActivity.getAttributeId(R.attr.iconLocationShare);
    }

    /**
     * Gets the description of the location entry
     * 
     * @param location specified location
     * @return the location description
     */
    private String getLocationDescription(Location location)
    {
        // A non-empty label is used as is; otherwise direction picks the text, so an incoming
        // location with no label gets the received description.
        if (!TextUtils.isEmpty(location.getLocationLabel()))
        {
            return location.getLocationLabel();
        }
        return location.isIncoming() ? WmcApplication.getContext().getString(
                R.string.feature_locationshare_received_network_description)
                : WmcApplication.getContext().getString(R.string.feature_locationshare_sent_network_description);
    }

    /**
     * Translate location coordinates to real geolocation name
     * 
     * @param location to set geolocation
     */
    private void translateCoordinatesToLocation(Location location)
    {
        android.location.Location coordinates = new android.location.Location("");
        // Only latitude and longitude are copied into the platform location object passed to the
        // geocoding controller.
        coordinates.setLatitude(location.getLatitude());
        coordinates.setLongitude(location.getLongitude());

        // Captured now because mRecentEntryTextTextView is reassigned by later binds, possibly to
        // a different row.
        final TextView textView = mRecentEntryTextTextView;
        LocationController controller = new LocationController();
        controller.reverseGeocodingLocation(mFragment.getActivity(), coordinates,
                new LocationReverseGeocodingLocationCallback()
                {
                    @Override
                    public void onReverseGeocodingLocation(String geolocation)
                    {
                        // Empty results are ignored, which leaves mReversedGeolocation empty so
                        // the next bind retries. The text view is written only while it is still
                        // bound to this entry.
                        if (textView != null && !TextUtils.isEmpty(geolocation))
                        {
                            mReversedGeolocation = geolocation;
                            if (textView.getTag(R.id.recent_entry_text) == RecentEntryLocation.this)
                                textView.setText(mReversedGeolocation);
                        }
                    }
                });
    }
}
