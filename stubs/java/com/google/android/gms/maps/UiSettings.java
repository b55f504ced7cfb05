package com.google.android.gms.maps;

/*
 * Outside-code stand-in: the map's UI settings (see GoogleMap here). The map draws no controls;
 * the gestures setting decides whether a drag moves the camera.
 */
public final class UiSettings {

    boolean mGestures = true;
    private boolean mMyLocationButton = true;
    private boolean mZoomControls = true;
    private boolean mCompass = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        mCompass = enabled;
    }
}
