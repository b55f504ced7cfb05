package com.calmetra.wmc.location.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.location.object.MapEntryContactLocation;
import com.calmetra.wmc.location.object.MapEntryCurrentLocation;
import com.calmetra.wmc.location.object.MapEntryDroppedPin;
import com.calmetra.wmc.location.object.MapEntryFavoriteLocation;
import com.calmetra.wmc.location.object.MapEntryFavorites;
import com.calmetra.wmc.location.object.MapEntryLocation;
import com.calmetra.wmc.location.object.MapEntryNearbyPlace;
import com.calmetra.wmc.location.object.MapEntryReceivedLocation;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for the list view that contains all location entries.
 */
public class FragmentSliderLocations extends BaseFragment {

    /* Parent fragment to handle clicks */
    private LocationFragment mLocationFragment;

    /* Mode of location */
    private LocationValues.LocationMode mShareMode;

    /* List adapter */
    private MapSliderAdapter mAdapter;

    /**
     * Constructor for the fragment
     *
     * @param baseLocationFragment Fragment to be associated with the instance
     * @param type                 Type of location mode for the map UI
     * @return New FragmentSliderLocations instance
     */
    public static FragmentSliderLocations newInstance(LocationFragment baseLocationFragment,
                                                      LocationValues.LocationMode type) {
        // Fields are assigned directly on the new instance, and the adapter is built here so the
        // setters below can fill it before any view exists.
        FragmentSliderLocations fragmentSliderLocations = new FragmentSliderLocations();
        fragmentSliderLocations.mLocationFragment = baseLocationFragment;
        fragmentSliderLocations.mShareMode = type;
        fragmentSliderLocations.mAdapter = new MapSliderAdapter(baseLocationFragment);
        return fragmentSliderLocations;
    }

    /**
     * Constructor for the fragment
     *
     * @param baseLocationFragment Fragment to be associated with the instance
     * @param type                 Type of location mode for the map UI
     * @param favoriteEntries      Favorites list to load the UI
     * @return New FragmentSliderLocations instance
     */
    public static FragmentSliderLocations newInstance(LocationFragment baseLocationFragment,
                                                      LocationValues.LocationMode type,
                                                      List<Place> favoriteEntries) {
        // The list starts with only the favorite entries, because replaceEntries runs straight
        // after the adapter is created.
        FragmentSliderLocations fragmentSliderLocations = newInstance(baseLocationFragment, type);
        fragmentSliderLocations.setMyLocationsAdapter(favoriteEntries);
        return fragmentSliderLocations;
    }

    /**
     * The framework needs this public no-argument constructor to re-create the fragment, so it
     * only sets the log tag.
     */
    public FragmentSliderLocations() {
        //default constructor
        TAG = "FragmentSliderLocations";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(R.layout.location_slider_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // UI setup is skipped while the activity is finishing, since the list would never be
        // shown.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Check if there's any view added
            if (getView() != null) {
                // configure UI
                setUIComponents();
            }
        }
    }

    /**
     * Sets UI components.
     */
    private void setUIComponents() {
        View view = getView();
        if (view != null) {
            // Entries added by the setters before this point appear once the adapter is attached
            // here.
            ListView mListView = (ListView) view.findViewById(R.id.locationListview);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Gets the Share mode
     *
     * @return the location mode of this fragment.
     * see{@link LocationValues.LocationMode}
     */
    public LocationValues.LocationMode getShareMode() {
        return mShareMode;
    }

    /**
     * Adds Current Location adapter.
     *
     * @param numberFavorites number of favorites.
     */
    public void setCurrentLocationAdapter(int numberFavorites) {
        // Order is current location first, selected but disabled, then favorites only when the
        // count is above zero. With 0 favorites only one entry is added.
        ArrayList<MapEntryLocation> listEntries = new ArrayList<>();
        MapEntryCurrentLocation currentLocation = new MapEntryCurrentLocation(
                mLocationFragment);
        currentLocation.setIsSelected(true);
        currentLocation.setIsEnabled(false);
        listEntries.add(currentLocation);
        if (numberFavorites > 0) {
            listEntries.add(new MapEntryFavorites(mLocationFragment, numberFavorites));
        }
        mAdapter.addEntries(listEntries);
    }

    /**
     * Adds Show us on map adapter.
     *
     * @param showUsOnMapContacts List of contact locations.
     */
    public void setShowUsOnMapAdapter(List<Location> showUsOnMapContacts) {
        // Contact entries keep the input order, and the current location entry goes last without
        // being selected. An empty list still adds the current location entry.
        ArrayList<MapEntryLocation> listEntries = new ArrayList<>();
        for (Location locationInfo : showUsOnMapContacts) {
            listEntries.add(new MapEntryContactLocation(mLocationFragment, locationInfo));
        }

        MapEntryCurrentLocation currentLocation = new MapEntryCurrentLocation(
                mLocationFragment);
        listEntries.add(currentLocation);
        mAdapter.addEntries(listEntries);
    }

    /**
     * Adds My locations adapter.
     *
     * @param favorites List of favorites.
     */
    public void setMyLocationsAdapter(List<Place> favorites) {
        // create list of saved locations
        ArrayList<MapEntryLocation> listFavorites = new ArrayList<>();
        // An empty favorites list produces an empty list for replaceEntries.
        for (Place favorite : favorites) {
            listFavorites.add(new MapEntryFavoriteLocation(mLocationFragment, favorite));
        }
        mAdapter.replaceEntries(listFavorites);
    }

    /**
     * Adds Show location on map adapter
     *
     * @param place            Place object.
     * @param contact          Peer URI.
     * @param numberOfFavorite Number of favorites
     */
    public void setShowLocationOnMapAdapter(Place place, URI contact, int numberOfFavorite) {
        ArrayList<MapEntryLocation> listEntries = new ArrayList<>();

        // Order is the received location, selected, then current location, then favorites only
        // when the count is above zero.
        MapEntryReceivedLocation locationEntry = new MapEntryReceivedLocation(mLocationFragment, place, contact);
        locationEntry.setIsSelected(true);
        listEntries.add(locationEntry);
        MapEntryCurrentLocation currentLocation = new MapEntryCurrentLocation(
                mLocationFragment);
        listEntries.add(currentLocation);
        if (numberOfFavorite > 0) {
            listEntries.add(new MapEntryFavorites(mLocationFragment, numberOfFavorite));
        }
        mAdapter.addEntries(listEntries);
    }

    /**
     * Adds dropped pin entry in case there's not.
     */
    public void addDroppedPinEntryIfNeeded() {
        // The favorites-mode check comes before the empty check. Until a setter has filled the
        // adapter, no dropped pin can be added.
        if (mShareMode == LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS) {
            // no dropped pin for favorites share option, return immediately
            return;
        }

        if (mAdapter == null || mAdapter.getCount() == 0) {
            // adapter is missing or empty, return immediately
            return;
        }

        mAdapter.addDroppedPinIfNeeded(new MapEntryDroppedPin(
                mLocationFragment));
    }

    /**
     * Adds favorites entry into the adapter.
     *
     * @param numberFavorites number of favorites.
     */
    public void addFavorites(int numberFavorites) {
        // Same guards as the dropped pin. In favorites mode, or before the list is filled, the
        // count is ignored.
        if (mShareMode == LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS) {
            // no favorites option for favorites share option, return immediately
            return;
        }

        if (mAdapter == null || mAdapter.getCount() == 0) {
            // adapter is missing or empty, return immediately
            return;
        }

        mAdapter.addFavorites(new MapEntryFavorites(mLocationFragment, numberFavorites));
    }

    /**
     * Removes favorites entry.
     */
    public void removeFavorites() {
        if (mAdapter != null) {
            mAdapter.removeFavorites();
        }
    }

    /**
     * Adds near by location entry into the adapter.
     *
     * @param nearbyPlaces List of near by locations.
     * @return if was supposed to update the entry.
     */
    public boolean addOrUpdateNearbyPlace(List<Place> nearbyPlaces) {
        // A null list returns false, but an empty list still reaches replaceEntries and returns
        // true. The return value only says whether replaceEntries ran.
        if (nearbyPlaces == null) {
            return false;
        }

        if (mShareMode == LocationValues.LocationMode.MODE_FAVORITES_LOCATIONS) {
            // no near by menu option for favorites share option return immediately
            return false;
        }

        // create list of menu locations
        ArrayList<MapEntryLocation> listEntries = new ArrayList<>();
        for (Place nearbyPlace : nearbyPlaces) {
            listEntries.add(new MapEntryNearbyPlace(mLocationFragment, nearbyPlace));
        }

        mAdapter.replaceEntries(listEntries, LocationValues.MapEntryType.NEARBY_PLACE);
        return true;
    }

    /**
     * Selects entry given the position of it.
     *
     * @param position adapter position of selected entry.
     */
    public void selectListEntryPosition(int position) {
        if (mAdapter != null && mAdapter.getListLocationEntries() != null) {
            // Exactly the entry at the given index ends up selected. With 4 entries and position
            // 2, only index 2 is selected. A position outside 0..3 leaves none selected.
            for (int i = 0; i < mAdapter.getListLocationEntries().size(); i++) {
                MapEntryLocation location = mAdapter.getListLocationEntries().get(i);
                location.setIsSelected(i == position);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Selects a given mapEntry
     *
     * @param mapEntry MapEntyLocation to select
     */
    public void selectMapEntryLocation(MapEntryLocation mapEntry) {
        if (mAdapter != null && mAdapter.getListLocationEntries() != null && mapEntry != null) {
            for (MapEntryLocation location : mAdapter.getListLocationEntries()) {
                // Matching is by identity, not equals. An entry not held by the adapter deselects
                // every entry, and a null entry changes nothing.
                location.setIsSelected(location == mapEntry);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Selects the entries of the given type.
     *
     * @param entryType type of selected entry.
     */
    public void selectListEntryPosition(LocationValues.MapEntryType entryType) {
        if (mAdapter != null && mAdapter.getListLocationEntries() != null) {
            // With a non-null type, every entry is enabled, not only the matching ones. With null,
            // nothing is enabled and only entries whose type is null become selected.
            for (int i = 0; i < mAdapter.getListLocationEntries().size(); i++) {
                MapEntryLocation tempLocation = mAdapter.getListLocationEntries().get(i);
                tempLocation.setIsSelected(tempLocation.getType() == entryType);
                if (entryType != null) {
                    tempLocation.setIsEnabled(true);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the selected list entry.
     */
    public MapEntryLocation getCurrentItem() {
        // Returns the first selected entry, or null when none is selected or there is no adapter.
        if (mAdapter != null && mAdapter.getListLocationEntries() != null) {
            for (int i = 0; i < mAdapter.getListLocationEntries().size(); i++) {
                MapEntryLocation location = mAdapter.getListLocationEntries().get(i);
                if (location.isSelected()) {
                    return location;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Updates a list entry content by setting new title and subtitle into it.
     *
     * @param entryType The list entry type.
     * @param address   title of selected entry.
     * @param progress  subtitle of selected entry.
     */
    public void updateListEntry(LocationValues.MapEntryType entryType, String address, String progress) {
        if (mAdapter != null && mAdapter.getListLocationEntries() != null) {
            for (int i = 0; i < mAdapter.getListLocationEntries().size(); i++) {
                MapEntryLocation tempLocation = mAdapter.getListLocationEntries().get(i);
                // Every entry of the given type is updated, not only the first one.
                if (tempLocation.getType() == entryType) {
                    tempLocation.updateEntry(address, progress);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Updates a list entry content by setting new location into it.
     *
     * @param entryType The list entry type.
     * @param location  The new location.
     */
    public void updateListEntry(LocationValues.MapEntryType entryType, LatLng location) {
        if (mAdapter != null && mAdapter.getListLocationEntries() != null) {
            for (int i = 0; i < mAdapter.getListLocationEntries().size(); i++) {
                MapEntryLocation tempLocation = mAdapter.getListLocationEntries().get(i);
                if (tempLocation.getType() == entryType) {
                    tempLocation.updateEntry(location);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Updates the favorites count in the main menu
     */
    public void updateFavoritesCount(int numberOfFavorites) {
        if (mAdapter != null && mAdapter.getListLocationEntries() != null) {
            for (int i = 0; i < mAdapter.getListLocationEntries().size(); i++) {
                MapEntryLocation tempLocation = mAdapter.getListLocationEntries().get(i);
                // The cast relies on every FAVORITES entry being a MapEntryFavorites. Any other
                // class with that type would throw ClassCastException.
                if (tempLocation.getType() == LocationValues.MapEntryType.FAVORITES) {
                    ((MapEntryFavorites) tempLocation).updateEntry(numberOfFavorites);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Gets the entries from the type.
     *
     * @param entryType type to get entries from list.
     * @return entries retrieved from the list.
     */
    public List<MapEntryLocation> getEntriesFromType(LocationValues.MapEntryType entryType) {
        List<MapEntryLocation> listEntries = new ArrayList<>();
        // The returned list is new on each call, but it holds the adapter's own entry objects, so
        // changes to them need notifyDataSetChanged to show.
        for (int i = 0; i < mAdapter.getListLocationEntries().size(); i++) {
            MapEntryLocation tempLocation = mAdapter.getListLocationEntries().get(i);
            if (tempLocation.getType() == entryType) {
                listEntries.add(tempLocation);
            }
        }

        return listEntries;
    }

    /**
     * Gets the list inside slider.
     */
    public List<MapEntryLocation> getListEntries() {
        return mAdapter.getListLocationEntries();
    }

    /**
     * Notifies the Adapter that the data set has changed.
     */
    public void notifyDataSetChanged() {
        // The select and update methods call this once after their loop, not once per entry.
        mAdapter.notifyDataSetChanged();
    }
}
