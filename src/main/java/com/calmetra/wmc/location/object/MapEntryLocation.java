/*
 * Base for the rows in the location list shown with the map. Each subclass reports its
 * MapEntryType, inflates or reuses a row view in getView, and fills it through the shared setView
 * helpers. Those helpers also write mTitle and mSubtitle back, so later getTitle or name calls see
 * what was drawn. Selection, coordinates and text are set from outside through setIsSelected and
 * the updateEntry overloads. Clicks are forwarded by row position to the owning LocationFragment.
 */
package com.calmetra.wmc.location.object;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationFragment;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

/**
 * Generic class to represent a Location Item that will be displayed on the location map
 */
public abstract class MapEntryLocation {

    // Context
    protected LocationFragment mContext;

    protected String mTitle;               // Entry title
    protected String mSubtitle;            // Entry subtitle
    protected boolean mIsEnabled;       // True when item is enabled, false otherwise
    protected boolean mIsSelected;      // True when item is selected, false otherwise

    // Location properties
    protected LatLng mLocation;            // MapEntryLocation LatLng

    /**
     * Entries start with no text or coordinates, enabled and unselected; subclasses fill
     * coordinates in their constructors or through updateEntry(LatLng).
     */
    public MapEntryLocation(LocationFragment baseLocationFragment) {
        mContext = baseLocationFragment;
        mTitle = null;
        mSubtitle = null;
        mLocation = null;
        mIsEnabled = true;
        mIsSelected = false;
    }

    public abstract LocationValues.MapEntryType getType();

    public abstract View getView(View convertView, LayoutInflater inflater, ViewGroup parent, int position, LocationFragment baseLocationFragment);

    protected void setViewIcon(View view, int icon) {
        ImageView iconImageView = ViewHolder.get(view, R.id.icon);
        iconImageView.setImageResource(icon);
    }

    protected void setViewTitle(View view, String title) {
        // The title is stored before drawing, so getTitle afterwards returns what the row last
        // showed.
        mTitle = title;
        TextView titleTextView = ViewHolder.get(view, R.id.title);
        // A null or empty title hides the TextView instead of leaving text from a reused row
        // visible.
        if (!TextUtils.isEmpty(title)) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setVisibility(View.GONE);
        }
    }

    protected void setViewSubtitle(View view, String subtitle) {
        // Same pattern as setViewTitle: the subtitle is kept in mSubtitle, which
        // getCurrentLocationName reads, and empty text hides the view.
        mSubtitle = subtitle;
        TextView subtitleTextView = ViewHolder.get(view, R.id.subtitle);
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleTextView.setText(subtitle);
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }
    }

    protected void setViewCheck(View view, boolean selected) {
        ImageView checkImageView = ViewHolder.get(view, R.id.location_item_check);
        // INVISIBLE rather than GONE keeps the check's space, so the row layout does not change
        // between selected and unselected states.
        checkImageView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The count text and the details arrow share one visibility. Callers that hide them pass -1,
     * so the text becomes "-1" but stays hidden, while the favorites row passes its real count
     * with VISIBLE.
     */
    protected void setViewNumberLocations(View view, int numberLocations, int visibility) {
        TextView tvNumberLocations = ViewHolder.get(view, R.id.location_numbers);
        tvNumberLocations.setVisibility(visibility);
        tvNumberLocations.setText(Integer.toString(numberLocations));

        ImageView ivArrowDetails = ViewHolder.get(view, R.id.location_details_arrow);
        ivArrowDetails.setVisibility(visibility);
    }

    /**
     * Empty or null values leave the existing text in place, so a title-only update keeps the
     * previous subtitle; nothing is redrawn here.
     */
    public void updateEntry(String title, String subtitle) {
        if (!TextUtils.isEmpty(title))
            mTitle = title;

        if (!TextUtils.isEmpty(subtitle))
            mSubtitle = subtitle;
    }

    /**
     * Stores coordinates only; subclasses that override getLocation may prefer their own source
     * over this value.
     */
    public void updateEntry(LatLng location) {
        mLocation = location;
    }

    public LatLng getLocation() {
        return mLocation;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIsSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setIsEnabled(boolean isEnabled) {
        mIsEnabled = isEnabled;
    }

    public View.OnClickListener onClickListener(final int position) {
        // Each call builds a new listener that captures the row position and passes it to the
        // fragment's onClickListener; subclasses may override this to route the tap elsewhere.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.onClickListener(position);
            }
        };
    }

    /**
     * Returns the current location name
     *
     * @return Current Location name
     */
    public String getCurrentLocationName() {
        // The name is simply the subtitle, so it reflects whatever setViewSubtitle or updateEntry
        // last stored.
        return mSubtitle;
    }

    /**
     * Returns the simplified current location name, i.e. the part before the first comma
     *
     * @return Simplified Current Location name
     */
    public String getCurrentLocationNameSimplified() {
        String locationName = getCurrentLocationName();
        if (!TextUtils.isEmpty(locationName)) {
            String unableToAcquireAddressStr = mContext.getString(R.string.location_unable_acquire_address);
            // Placeholder text for an address that could not be found is swapped for the default
            // address string instead of being cut at a comma.
            if (unableToAcquireAddressStr.equals(locationName)) {
                locationName = mContext.getString(R.string.location_default_address);
            } else {
                // Otherwise the name is cut at the first comma, so "Via Roma 1, Milano" becomes
                // "Via Roma 1". Text without a comma, and a null or empty name, are returned
                // unchanged.
                int indexOfComma = locationName.indexOf(",");
                if (indexOfComma > -1) {
                    locationName = locationName.substring(0, indexOfComma);
                }
            }
        }
        return locationName;
    }
}
