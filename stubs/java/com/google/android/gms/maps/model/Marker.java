package com.google.android.gms.maps.model;

/*
 * Outside-code stand-in: a marker on the map (see GoogleMap here: the map renderer is the Play
 * services app's, which this machine lacks). Keeps what the app sets and reads; the map it is on
 * is told when it is removed or opens its info window.
 */
public final class Marker {

    /** The marker's map. */
    public interface Map {
        void onRemove(Marker marker);

        void onShowInfoWindow(Marker marker);
    }

    private final Map mMap;
    private final String mId;
    private final MarkerOptions mOptions;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private boolean mVisible;
    private boolean mInfoWindowShown;

    public Marker(String id, MarkerOptions options, Map map) {
        mId = id;
        mOptions = options;
        mMap = map;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mSnippet = options.getSnippet();
        mVisible = options.isVisible();
    }

    public void remove() {
        mInfoWindowShown = false;
        mMap.onRemove(this);
    }

    public String getId() {
        return mId;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public boolean isDraggable() {
        return mOptions.isDraggable();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public float getAnchorU() {
        return mOptions.getAnchorU();
    }

    public float getAnchorV() {
        return mOptions.getAnchorV();
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mInfoWindowShown &= visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void showInfoWindow() {
        if (mVisible) {
            mMap.onShowInfoWindow(this);
            mInfoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
