/*
 * Row for a place found near the map position. The Place given at construction supplies the
 * coordinates and the title drawn in the row, while the subtitle comes from updateEntry. The
 * simplified name prefers that title over the address.
 */
package com.calmetra.wmc.location.object;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.Place;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationFragment;

import it.fastweb.tryllo.R;

/**
 * Nearby Place entry that will be displayed on Location Map
 */
public class MapEntryNearbyPlace extends MapEntryLocation {

    private Place mPlace;

    public MapEntryNearbyPlace(LocationFragment baseLocationFragment, Place place) {
        super(baseLocationFragment);
        mPlace = place;
    }

    @Override
    public LocationValues.MapEntryType getType() {
        return LocationValues.MapEntryType.NEARBY_PLACE;
    }

    @Override
    public LatLng getLocation() {
        // Place coordinates take precedence; mLocation is returned only when the entry was built
        // without a Place.
        return (mPlace != null) ? new LatLng(mPlace.getLatitude(), mPlace.getLongitude()) : mLocation;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position, final LocationFragment baseLocationFragment) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.location_entry, parent, false);

        // The place name shown here becomes mTitle through setViewTitle, which the simplified-name
        // override below relies on.
        setViewTitle(view, mPlace.getName());
        setViewSubtitle(view, mSubtitle);
        setViewIcon(view, BaseActivity.getAttributeId(R.attr.iconLocationEntryNearbyPlace));
        setViewCheck(view, mIsSelected);
        setViewNumberLocations(view, -1, View.GONE);
        view.setOnClickListener(onClickListener(position));
        view.setOnLongClickListener(null);

        return view;
    }

    @Override
    public String getCurrentLocationNameSimplified() {
        // When a title is known, after a draw or an updateEntry, it is returned whole without
        // cutting at a comma; otherwise the base logic simplifies the subtitle address.
        return (!TextUtils.isEmpty(mTitle)) ? mTitle : super.getCurrentLocationNameSimplified();
    }
}
