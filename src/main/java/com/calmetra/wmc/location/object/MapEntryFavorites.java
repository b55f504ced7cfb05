/*
 * Summary row that leads to the list of saved places, showing how many there are next to a details
 * arrow. The count is set at construction and by updateEntry(int). A tap goes to the fragment's
 * favorites handler rather than the generic row click.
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
 * Favorites location entry that will be displayed on Location Map
 */
public class MapEntryFavorites extends MapEntryLocation {

    private int mNumberFavoriteLocations = 0;

    public MapEntryFavorites(LocationFragment baseLocationFragment, int numberFavoriteLocations) {
        super(baseLocationFragment);
        mNumberFavoriteLocations = numberFavoriteLocations;
    }

    @Override
    public LocationValues.MapEntryType getType() {
        return LocationValues.MapEntryType.FAVORITES;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent, final int position, final LocationFragment baseLocationFragment) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.location_entry, parent, false);

        setViewTitle(view, mContext.getString(R.string.location_favorites_locations));
        setViewSubtitle(view, mSubtitle);
        setViewIcon(view, BaseActivity.getAttributeId(R.attr.iconLocationEntryFavorites));
        // This row never shows the selection check, whatever setIsSelected stored.
        setViewCheck(view, false);
        // The only row that shows a count; for example, 3 favorites displays "3" beside the arrow.
        setViewNumberLocations(view, mNumberFavoriteLocations, View.VISIBLE);
        view.setOnClickListener(onClickListener(position));
        view.setOnLongClickListener(null);

        return view;
    }

    /**
     * Only stores the count; the view shows it the next time getView runs.
     */
    public void updateEntry(int numberFavoriteLocations) {
        mNumberFavoriteLocations = numberFavoriteLocations;
    }

    @Override
    public View.OnClickListener onClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.onFavoritesClickListener(position);
            }
        };
    }
}
