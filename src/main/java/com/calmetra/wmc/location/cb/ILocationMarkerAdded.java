/*
 * Single-method callback that receives a Google Maps Marker.
 */
package com.calmetra.wmc.location.cb;

import com.google.android.gms.maps.model.Marker;

public interface ILocationMarkerAdded {
    void onMarkerAdded(Marker marker);
}
