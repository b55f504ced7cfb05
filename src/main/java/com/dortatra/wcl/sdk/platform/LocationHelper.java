/*
 * Wraps the platform location service, fetched once from the context, so that each query or
 * request is forwarded to it and any exception it throws is logged as an error instead of
 * propagating. Callers learn of a failure only through the return value: false for the boolean
 * wrappers, null for the last known location, and nothing at all for requestLocationUpdates.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dortatra.wcl.ReportManagerAPI;

public class LocationHelper {

	private static final String TAG = "LocationHelper";
	
	private LocationManager locationManager;
	
	public LocationHelper(Context context) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * False covers both a disabled provider and a query that threw, so callers cannot tell these
	 * two cases apart.
	 */
	public boolean isProviderEnabled(String provider) {
		boolean res = false;
		try {
			res = locationManager.isProviderEnabled(provider);
		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve provider state: "+e.getMessage());
		}

		return res;
	}
	
	public Location getLastKnownLocation(String provider) {
		Location loc = null;
		try {
			// Null is returned both when the platform has no cached fix for the provider and when
			// the call threw.
			loc = locationManager.getLastKnownLocation(provider);
		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to retrieve lastKnownLocation: "+e.getMessage());
		}
			
		return loc;
	}
	
	/**
	 * True only means the request was accepted without an exception; the single fix arrives later
	 * through the listener, on the looper's thread.
	 */
	public boolean requestSingleUpdate(String provider, LocationListener listener, Looper looper) {
		boolean res = false;
		try {
			locationManager.requestSingleUpdate(provider, listener, looper);
			res = true;
		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to requestSingleUpdate: "+e.getMessage());
		}
		return res;
	}
	
	public boolean removeUpdates(LocationListener listener) {
		boolean res = false;
		try {
			locationManager.removeUpdates(listener);
			res = true;
		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to removeUpdates: "+e.getMessage());
		}
		return res;
	}
	
	/**
	 * The duration and displacement go unchanged to the platform as its minimum time in
	 * milliseconds and minimum distance in metres between updates.
	 */
	public void requestLocationUpdates(String provider, long minAcceptableDuration, float minimalDisplacement, LocationListener listener) {
		try {
			locationManager.requestLocationUpdates(provider, minAcceptableDuration, minimalDisplacement, listener);
		} catch (Exception e) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to requestLocationUpdates: "+e.getMessage());
		}
	}
	
}
