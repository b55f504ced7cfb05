package com.calmetra.wmc.location.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.android.gms.maps.model.LatLng;

import com.dortatra.wcl.Place;
import com.calmetra.wmc.location.object.MapEntryNearbyPlace;

import java.util.ArrayList;

/**
 * Results of the place search on the location screen. Each row is drawn as a nearby place entry;
 * a tap closes the search and drops the pin on that place, under its name, ready to share.
 */
public class LocationSearchAdapter extends BaseAdapter {

    private final LocationFragment mFragment;
    private ArrayList<Place> mResults = new ArrayList<>();

    public LocationSearchAdapter(LocationFragment fragment) {
        mFragment = fragment;
    }

    public void setResultsList(ArrayList<Place> results) {
        mResults = results != null ? results : new ArrayList<Place>();
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Place getItem(int position) {
        return mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Place place = getItem(position);
        MapEntryNearbyPlace entry = new MapEntryNearbyPlace(mFragment, place);
        entry.updateEntry(place.getName(), place.getAddress());
        View view = entry.getView(convertView, LayoutInflater.from(parent.getContext()), parent, position, mFragment);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFragment.processCancelSearch();
                mFragment.processMapLongClick(new LatLng(place.getLatitude(), place.getLongitude()), place.getName());
            }
        });
        return view;
    }
}
