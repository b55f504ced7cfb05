/*
 * Row for one saved place. The Place given at construction supplies the coordinates, and at each
 * draw its name and address become the title and subtitle. A long press is forwarded by position
 * to the fragment's favorite-location handler, and a plain tap goes to the shared click handler.
 */
package com.calmetra.wmc.location.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.Place;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationFragment;

import it.fastweb.tryllo.R;

public class MapEntryFavoriteLocation extends MapEntryLocation {

    private Place mStoredMyLocation;

    public MapEntryFavoriteLocation(LocationFragment baseLocationFragment, Place place) {
        super(baseLocationFragment);
        mStoredMyLocation = place;
    }

    @Override
    public LocationValues.MapEntryType getType() {
        return LocationValues.MapEntryType.FAVORITE_LOCATION;
    }

    @Override
    public LatLng getLocation() {
        // Coordinates are read from the Place on each call; the stored mLocation is used only when
        // no Place was given.
        return (mStoredMyLocation != null) ? new LatLng(mStoredMyLocation.getLatitude(), mStoredMyLocation.getLongitude()) : mLocation;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position, final LocationFragment baseLocationFragment) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.location_entry, parent, false);

        // The place's name and address overwrite any text set via updateEntry each time the row is
        // drawn; without a Place, the earlier text is shown.
        if (mStoredMyLocation != null) {
            mTitle = mStoredMyLocation.getName();
            mSubtitle = mStoredMyLocation.getAddress();
        }

        setViewTitle(view, mTitle);
        setViewSubtitle(view, mSubtitle);
        setViewIcon(view, BaseActivity.getAttributeId(R.attr.iconLocationEntryFavoriteLocation));
        setViewCheck(view, mIsSelected);
        setViewNumberLocations(view, -1, View.GONE);
        view.setOnClickListener(onClickListener(position));
        view.setOnLongClickListener(onLongClickListener(position));

        return view;
    }

    private View.OnLongClickListener onLongClickListener(final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mContext.onFavoriteLocationLongClickListener(position);
                // Returning true consumes the long press, so Android does not also deliver a click
                // to the tap listener.
                return true;
            }
        };
    }
}
