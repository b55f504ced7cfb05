/*
 * Gets the device's current position from the Google Play Services fused location provider and
 * posts each result to a caller-supplied Handler as a Message. The constructor only builds the API
 * client and the platform location manager. connect() registers this object for connection
 * callbacks and starts the connection. onConnected then delivers any cached fix and requests
 * updates that expire after a few seconds. A GNSS stop that arrives before that expiry makes the
 * finder disconnect and reconnect. disconnect() sets a flag so that a connection completing late
 * discards its request.
 */
package com.calmetra.wmc.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;

public class CurrentLocationFinder implements GpsStatus.Listener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Receives every result message. When it is null, sendMessage drops all results.
     */
    private Handler mHandler;
    private GoogleApiClient mLocationClient;
    private android.location.LocationManager mLocationManager;
    /**
     * Set by disconnect() and cleared by connect(). It lets onConnected ignore a connection that
     * completes after the caller has already cancelled.
     */
    private boolean mWasDisconnected = false;
    /** Time since boot, in ms, at which the current update request expires. */
    private long mUpdatesExpireAt = 0L;
    /** GPS status on the platform the app targets (GpsStatus listeners are refused there). */
    private final GnssStatus.Callback mGnssStatus = new GnssStatus.Callback() {
        @Override
        public void onStopped() {
            // Maps the GNSS stop callback onto the GpsStatus stop event, so onGpsStatusChanged
            // handles both sources the same way.
            onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        }
    };

    /**
     * Nothing connects here; connect() must be called to start. The Activity serves as the
     * client's context and is used to look up the platform location service.
     */
    public CurrentLocationFinder(final Activity activity, Handler handler) {
        this.mHandler = handler;
        mLocationClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API).build();
        mLocationManager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onConnected(final Bundle bundle) {
        if (mWasDisconnected) {
            ReportManagerAPI.warn("CurrentLocationFinder", "onConnected. Listener already disconnected. Discarding request.");
        } else {
            LocationRequest request;

            // If GPS is enabled, the high-accuracy request is used; if only the network provider
            // is, the balanced request is used. If neither is enabled, the method posts message
            // what=5 and returns without requesting anything, leaving the client connected.
            if (mLocationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                request = createHighAccuracyLocationRequest();
            } else if (mLocationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                request = createBalancePowerLocationRequest();
            } else {
                ReportManagerAPI.debug("CurrentLocationFinder", "cannot make a connection request");
                sendMessage(5, 0, 0, null);
                return;
            }

            // A cached fix is delivered at once through onLocationChanged, so the caller gets a
            // position before the first update. A null cached fix is skipped rather than reported
            // as a failure.
            Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

            if (location != null) {
                onLocationChanged(location);
            }

            // Updates and the GNSS callback are registered only with fine-location permission;
            // without it the caller gets at most the cached fix. The expiry is stored first
            // because onGpsStatusChanged compares it with SystemClock.elapsedRealtime().
            if (PermissionUtils.hasSelfPermission(WmcApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                mUpdatesExpireAt = request.getExpirationTime();
                mLocationManager.registerGnssStatusCallback(mGnssStatus);
                LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, request, this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Suspensions are only logged, and no reconnect is attempted here.
        switch (i) {
            case CAUSE_SERVICE_DISCONNECTED:
                ReportManagerAPI.debug("CurrentLocationFinder", "onConnectionSuspended. CAUSE_SERVICE_DISCONNECTED");
                break;
            case CAUSE_NETWORK_LOST:
                ReportManagerAPI.debug("CurrentLocationFinder", "onConnectionSuspended. CAUSE_NETWORK_LOST");
                break;
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        ReportManagerAPI.debug("CurrentLocationFinder", "onConnectionFailed. connectionResult: " + connectionResult);
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Each fix is saved to preferences as float coordinates and posted as what=2, arg1=4,
        // obj=location. A null location posts what=0 with no data.
        if (location != null) {
            ReportManagerAPI.debug("CurrentLocationFinder", "onLocationChanged. update location: " + ObjectPrinter.toString(location));
            Preferences.setLastLocation((float) location.getLatitude(), (float) location.getLongitude());
            sendMessage(2, 4, 0, location);
        } else {
            ReportManagerAPI.debug("CurrentLocationFinder", "onLocationChanged. acquire location failed");
            sendMessage(0, 0, 0, null);
        }
    }

    @Override
    public void onGpsStatusChanged(final int event) {
        ReportManagerAPI.debug("CurrentLocationFinder", "onGpsStatusChanged");
        // A GPS_EVENT_STOPPED while connected forces a full reconnect, so a new request is picked
        // from the providers enabled at that moment. A stop after the request has expired is
        // expected and is ignored.
        if (mLocationClient != null && mLocationClient.isConnected() && SystemClock.elapsedRealtime() < mUpdatesExpireAt) {
            if (event == GpsStatus.GPS_EVENT_STOPPED) {
                disconnect();
                connect();
            }
        }
    }

    /**
     * Packs event, mode and errorCode into what, arg1 and arg2, and data into obj.
     */
    private void sendMessage(int event, int mode, int errorCode, Object data) {
        if (mHandler != null) {
            Message.obtain(mHandler, event, mode, errorCode, data).sendToTarget();
        }
    }

    /**
     * Requests updates every 2 s (no faster than 0.5 s), only after 10 m of movement, batched at
     * most 4 s, and expiring 4 s after creation, so the request gives one short burst of fixes.
     */
    private LocationRequest createHighAccuracyLocationRequest() {
        ReportManagerAPI.debug("CurrentLocationFinder", "createHighAccuracyLocationRequest");
        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(500L);
        locationRequest.setSmallestDisplacement(10.0F);
        locationRequest.setMaxWaitTime(4000L);
        locationRequest.setExpirationDuration(4000L);

        return locationRequest;
    }

    /**
     * Same shape as the high-accuracy request but slower: updates every 10 s, batched up to 20 s,
     * and expiring after 20 s.
     */
    private LocationRequest createBalancePowerLocationRequest() {
        ReportManagerAPI.debug("CurrentLocationFinder", "createBalancePowerLocationRequest");
        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(10000L);
        locationRequest.setSmallestDisplacement(10.0F);
        locationRequest.setMaxWaitTime(20000L);
        locationRequest.setExpirationDuration(20000L);

        return locationRequest;
    }

    /* Public method*/

    /**
     * Connects to Google Play Services and requests the current location.
     */
    public void connect() {
        // Callbacks are registered again on every call because disconnect() unregisters them. The
        // flag is cleared so that the resulting onConnected goes ahead.
        ReportManagerAPI.debug("CurrentLocationFinder", "connect");
        mLocationClient.registerConnectionCallbacks(this);
        mLocationClient.registerConnectionFailedListener(this);
        mLocationClient.connect();
        mWasDisconnected = false;
    }

    /**
     * Cancels the ongoing request to gather the current location.
     */
    public void disconnect() {
        ReportManagerAPI
                .debug("CurrentLocationFinder", "disconnect. isConnected: " + mLocationClient.isConnected() + " | isConnecting: " + mLocationClient.isConnecting());
        // The flag is set before teardown, so an onConnected that is already queued discards its
        // request.
        mWasDisconnected = true;
        // Updates can only be removed from a connected client. While the client is still
        // connecting, the flag set above is what stops a request from being made.
        if (mLocationClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
        }
        mLocationClient.unregisterConnectionCallbacks(this);
        mLocationClient.unregisterConnectionFailedListener(this);
        mLocationManager.unregisterGnssStatusCallback(mGnssStatus);
        mLocationClient.disconnect();
    }
}
