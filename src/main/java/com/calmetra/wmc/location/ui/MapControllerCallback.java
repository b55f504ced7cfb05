package com.calmetra.wmc.location.ui;

import com.google.android.gms.maps.GoogleMap;
import com.dortatra.wcl.Place;

import java.util.List;

/**
 * Implemented by the view side. The controller stops calling it once destroy() clears its
 * reference.
 */
public interface MapControllerCallback {

    /**
     * Returns current GoogleMap instance
     *
     * @return map instance
     */
	public GoogleMap getMap();

	/**
	 * Called when nearby places are loaded
	 * 
	 * @param nearbyPlacesList List with the places
	 */
	public void onNearbyPlacesListChanged(List<Place> nearbyPlacesList);

    /**
     * Returns the fragment holding the view of this controller.
     *
     * @return The parent fragment
     */
    LocationFragment getFragment();

}
