/*
 * Represents the device's own position as a list row. Its coordinates come live from the owning
 * fragment on each getLocation call. The row always shows a fixed title and icon, with the
 * subtitle supplied through updateEntry.
 */
package com.calmetra.wmc.location.object;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationFragment;

import it.fastweb.tryllo.R;

/**
 * Current location entry that will be displayed on Location Map
 */
public class MapEntryCurrentLocation extends MapEntryLocation {

    public MapEntryCurrentLocation(LocationFragment baseLocationFragment) {
        super(baseLocationFragment);
    }

    @Override
    public LocationValues.MapEntryType getType() {
        return LocationValues.MapEntryType.CURRENT_LOCATION;
    }

    @Override
    public LatLng getLocation() {
        // The fragment's current fix wins when present; otherwise the last value stored by
        // updateEntry(LatLng) is returned, which is null if none was ever set.
        Location location = mContext.getCurrentLocation();
        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : mLocation;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position, final LocationFragment locationFragment) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.location_entry, parent, false);

        // The fixed title goes through setViewTitle, so after the first draw mTitle and getTitle
        // hold that string, not any title set by updateEntry.
        setViewTitle(view, mContext.getString(R.string.location_current_location_title));
        setViewSubtitle(view, mSubtitle);
        setViewIcon(view, BaseActivity.getAttributeId(R.attr.iconLocationEntryCurrentLocation));
        setViewCheck(view, mIsSelected);
        setViewNumberLocations(view, -1, View.GONE);
        view.setOnClickListener(onClickListener(position));
        view.setOnLongClickListener(null);

        return view;
    }
}
