package com.calmetra.wmc.location.ui;

import com.dortatra.wcl.Place;

import java.util.List;

/**
 * MapController implements this itself to cache the results and forward them to its view.
 */
public interface SearchNearbyPlacesCallback {

	/**
	 * Called when search nearby places task finishes its execution
	 * 
	 * @param places The nearby places found
	 */
	public void onSearchNearbyPlacesFinish(List<Place> places);

}
