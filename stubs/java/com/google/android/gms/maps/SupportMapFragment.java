package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/*
 * Outside-code stand-in: SupportMapFragment. The served play-services-maps 17.0.0 builds it on
 * AndroidX fragments, while this app's fragments are the support library's (android.support.v4),
 * so the app can't host the served one; this one has the same name and the members the app uses,
 * on the support library. The map is drawn by the Play services app, which this machine lacks:
 * the fragment's view is an empty map area that hands its touches to the map, and getMapAsync
 * delivers (posted on the main looper) the plain in-memory GoogleMap of this stand-in.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return mMap.onTouchEvent(event);
            }
        };
        mMap = new GoogleMap(view);
        for (OnMapReadyCallback callback : mWaiting) {
            getMapAsync(callback);
        }
        mWaiting.clear();
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mWaiting.add(callback);
        } else {
            final GoogleMap map = mMap;
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }
}
