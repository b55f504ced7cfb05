package com.google.android.gms.maps;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Outside-code stand-in: the map. The served GoogleMap is a shell around a map delegate that only
 * the Play services app's renderer provides, which this machine lacks; this one is a plain
 * in-memory map with the members the app uses. It keeps what the app sets and reads (camera,
 * map type, padding, UI settings, markers, listeners, info-window adapter) and draws nothing. Its
 * view (SupportMapFragment) hands it the user's touches, which it reads as a map does in a Web
 * Mercator projection of the camera: a tap on a marker clicks it, a long press on the map is a
 * long click at that place, a long press on a draggable marker drags it, a drag moves the camera.
 * A camera animation ends at once, its callback told on the main looper.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;
    /** A marker's touchable size when its icon has none of its own, in dp. */
    private static final int MARKER_DP = 48;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private final GestureDetector mGestures;
    private CameraPosition mCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private OnMapLoadedCallback mMapLoadedCallback;
    private OnMapLongClickListener mMapLongClickListener;
    private CancelableCallback mAnimation;
    private Marker mDragged;
    private int mMarkerCount;

    private final Marker.Map mMarkerMap = new Marker.Map() {
        @Override
        public void onRemove(Marker marker) {
            mMarkers.remove(marker);
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            for (Marker other : mMarkers) {
                if (other != marker) {
                    other.hideInfoWindow();
                }
            }
            // The renderer asks the adapter for the window to draw.
            if (mInfoWindowAdapter != null && mInfoWindowAdapter.getInfoWindow(marker) == null) {
                mInfoWindowAdapter.getInfoContents(marker);
            }
        }
    };

    GoogleMap(View view) {
        mView = view;
        mGestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker == null) {
                    for (Marker other : mMarkers) {
                        other.hideInfoWindow();
                    }
                } else if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
                    if (marker.getTitle() != null && !marker.getTitle().isEmpty()) {
                        marker.showInfoWindow();
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && marker.isDraggable()) {
                    mDragged = marker;
                    if (mMarkerDragListener != null) {
                        mMarkerDragListener.onMarkerDragStart(marker);
                    }
                } else if (mMapLongClickListener != null) {
                    mMapLongClickListener.onMapLongClick(latLngAt(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mUiSettings.mGestures && mDragged == null) {
                    float[] center = center();
                    mCamera = CameraPosition.fromLatLngZoom(latLngAt(center[0] + dx, center[1] + dy), mCamera.zoom);
                }
                return true;
            }
        });
    }

    /** A touch on the map's view. */
    boolean onTouchEvent(MotionEvent event) {
        if (mDragged != null && (event.getActionMasked() == MotionEvent.ACTION_MOVE || event.getActionMasked() == MotionEvent.ACTION_UP)) {
            Marker marker = mDragged;
            marker.setPosition(latLngAt(event.getX(), event.getY()));
            boolean end = event.getActionMasked() == MotionEvent.ACTION_UP;
            mDragged = end ? null : marker;
            if (mMarkerDragListener != null && end) {
                mMarkerDragListener.onMarkerDragEnd(marker);
            } else if (mMarkerDragListener != null) {
                mMarkerDragListener.onMarkerDrag(marker);
            }
            return true;
        }
        return mGestures.onTouchEvent(event);
    }

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** Moves the camera; a running animation is cancelled, this one's callback hears it ended. */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        CameraPosition camera = update.mMove.on(this);
        if (mAnimation != null) {
            CancelableCallback cancelled = mAnimation;
            mAnimation = null;
            cancelled.onCancel();
        }
        mCamera = camera;
        mAnimation = callback;
        if (callback != null) {
            mView.post(() -> {
                if (mAnimation == callback) {
                    mAnimation = null;
                    callback.onFinish();
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mMarkerCount++, options, mMarkerMap);
        mMarkers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mMapLongClickListener = listener;
    }

    /** The map has nothing to load: the callback is told on the main looper, once. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        mMapLoadedCallback = callback;
        if (callback != null) {
            mView.post(() -> {
                if (mMapLoadedCallback == callback) {
                    mMapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            });
        }
    }

    /** The camera that shows bounds whole inside the padded view, padding pixels inside its edges. */
    CameraPosition fit(LatLngBounds bounds, int padding) {
        if (mView.getWidth() == 0 || mView.getHeight() == 0) {
            throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
        }
        double west = x(bounds.southwest.longitude);
        double east = x(bounds.northeast.longitude);
        if (east < west) {
            east += 1;
        }
        double north = y(bounds.northeast.latitude);
        double south = y(bounds.southwest.latitude);
        double scale = 256 * mView.getResources().getDisplayMetrics().density;
        double width = mView.getWidth() - mPadding[0] - mPadding[2] - 2 * padding;
        double height = mView.getHeight() - mPadding[1] - mPadding[3] - 2 * padding;
        double zoom = Math.min(Math.log(width / (scale * (east - west))), Math.log(height / (scale * (south - north)))) / Math.log(2);
        zoom = Double.isNaN(zoom) || width <= 0 || height <= 0 ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        return CameraPosition.fromLatLngZoom(latLng((west + east) / 2, (north + south) / 2), (float) zoom);
    }

    /** The centre of the padded view, where the camera's target is, in pixels. */
    private float[] center() {
        return new float[] {mPadding[0] + (mView.getWidth() - mPadding[0] - mPadding[2]) / 2f,
                mPadding[1] + (mView.getHeight() - mPadding[1] - mPadding[3]) / 2f};
    }

    /** Pixels per unit of the projected world at the camera's zoom. */
    private double scale() {
        return 256 * Math.pow(2, mCamera.zoom) * mView.getResources().getDisplayMetrics().density;
    }

    /** The place under a point of the view. */
    private LatLng latLngAt(float px, float py) {
        float[] center = center();
        return latLng(x(mCamera.target.longitude) + (px - center[0]) / scale(), y(mCamera.target.latitude) + (py - center[1]) / scale());
    }

    /** The visible marker whose icon covers a point of the view, the topmost first; or null. */
    private Marker markerAt(float px, float py) {
        float[] center = center();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            int[] size = marker.getIcon() == null ? null : marker.getIcon().size(mView.getContext());
            if (size == null) {
                int side = (int) (MARKER_DP * mView.getResources().getDisplayMetrics().density);
                size = new int[] {side, side};
            }
            double left = center[0] + (x(marker.getPosition().longitude) - x(mCamera.target.longitude)) * scale() - marker.getAnchorU() * size[0];
            double top = center[1] + (y(marker.getPosition().latitude) - y(mCamera.target.latitude)) * scale() - marker.getAnchorV() * size[1];
            if (marker.isVisible() && px >= left && px <= left + size[0] && py >= top && py <= top + size[1]) {
                return marker;
            }
        }
        return null;
    }

    /** Web Mercator: longitude to x in [0, 1]. */
    private static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Web Mercator: latitude to y in [0, 1], north at 0. */
    private static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
