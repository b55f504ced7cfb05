package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.StandInApi;
import com.google.android.gms.common.api.Status;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Outside-code stand-in: the fused location provider of the Google Play services app, which this
 * machine lacks (the served client binds to that app's location service). Its client connects
 * through StandInApi, and FusedLocationApi does the provider's work from the device's own
 * location providers: the last location is the newest last-known fix of the enabled GPS and
 * network providers, and updates come from the provider the request's priority picks (GPS for
 * high accuracy when it is on, else the network), at the request's interval and displacement.
 */
public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = StandInApi.create("LocationServices.API");

    private static final Map<LocationListener, android.location.LocationListener> sListeners = new ConcurrentHashMap<>();

    public static final FusedLocationProviderApi FusedLocationApi = (FusedLocationProviderApi) Proxy.newProxyInstance(
            FusedLocationProviderApi.class.getClassLoader(), new Class<?>[] {FusedLocationProviderApi.class}, (proxy, method, args) -> {
                LocationManager manager = args == null || !(args[0] instanceof GoogleApiClient) ? null
                        : (LocationManager) ((GoogleApiClient) args[0]).getContext().getSystemService(Context.LOCATION_SERVICE);
                switch (method.getName() + (args == null ? 0 : args.length)) {
                    case "getLastLocation1":
                        Location last = null;
                        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                            Location fix = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
                            last = fix != null && (last == null || fix.getTime() > last.getTime()) ? fix : last;
                        }
                        return last;
                    case "requestLocationUpdates3":
                        if (args[2] instanceof LocationListener) {
                            LocationRequest request = (LocationRequest) args[1];
                            boolean gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                    && (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                                    || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
                            LocationListener listener = (LocationListener) args[2];
                            android.location.LocationListener updates = listener::onLocationChanged;
                            sListeners.put(listener, updates);
                            manager.requestLocationUpdates(gps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
                                    request.getInterval(), request.getSmallestDisplacement(), updates, Looper.getMainLooper());
                            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
                        }
                        break;
                    case "removeLocationUpdates2":
                        android.location.LocationListener updates = sListeners.remove(args[1]);
                        if (updates != null) {
                            manager.removeUpdates(updates);
                        }
                        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
                    default:
                        break;
                }
                throw new UnsupportedOperationException(method.getName());
            });

    private LocationServices() {
    }
}
