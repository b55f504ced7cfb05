/*
 * Row for a pin placed on the map, drawn with a fixed label and the dropped-pin icon. The title it
 * reports to callers is derived from the address held in the subtitle.
 */
package com.calmetra.wmc.location.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.ui.LocationFragment;

import it.fastweb.tryllo.R;

/**
 * Dropped Pin entry that will be displayed on Location Map
 */
public class MapEntryDroppedPin extends MapEntryLocation {

    public MapEntryDroppedPin(LocationFragment baseLocationFragment) {
        super(baseLocationFragment);
    }

    @Override
    public LocationValues.MapEntryType getType() {
        return LocationValues.MapEntryType.DROPPED_PIN;
    }

    @Override
    public String getTitle() {
        // Unlike the row label, the title is the simplified subtitle address. For example, "Via
        // Roma 1, Milano" gives "Via Roma 1", and a failed lookup gives the default address
        // string.
        return getCurrentLocationNameSimplified();
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position, final LocationFragment baseLocationFragment) {

        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.location_entry, parent, false);

        // The row always shows the custom-location label; mTitle is set to it, but getTitle above
        // ignores mTitle.
        setViewTitle(view, mContext.getString(R.string.location_custom));
        setViewSubtitle(view, mSubtitle);
        setViewIcon(view, BaseActivity.getAttributeId(R.attr.iconLocationEntryDroppedPin));
        setViewCheck(view, mIsSelected);
        setViewNumberLocations(view, -1, View.GONE);
        view.setOnClickListener(onClickListener(position));
        view.setOnLongClickListener(null);

        return view;
    }
}
