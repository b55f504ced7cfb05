package com.calmetra.wmc.location.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import it.fastweb.tryllo.R;

public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

	/** Layout inflater of this adapter */
	private LayoutInflater mInflater = null;
	
	/**
	 * Constructor
	 * 
	 * @param inflater Inflater object that will be used to create the views
	 */
	public PopupAdapter(LayoutInflater inflater) {
		mInflater = inflater;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoContents(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public View getInfoContents(Marker marker) {
		// Not used while getInfoWindow returns a view, because the map calls this only when
		// getInfoWindow returns null.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.google.android.gms.maps.GoogleMap.InfoWindowAdapter#getInfoWindow(com.google.android.gms.maps.model.Marker)
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		// A new view is inflated for every marker, without a parent, and shows only the marker
		// title.
		View popup = mInflater.inflate(R.layout.location_popup, null);
		
		TextView tv = (TextView) popup.findViewById(R.id.location_pin_location);
		tv.setText(marker.getTitle());
		
		return popup;
	}
}
