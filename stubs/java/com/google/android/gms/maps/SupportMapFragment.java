package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/*
 * Outside-code stand-in: SupportMapFragment. The served play-services-maps 17.0.0 builds it on
 * AndroidX fragments, while this app's fragments are the support library's (android.support.v4),
 * so the app can't host the served one; this one has the same name and the members the app uses,
 * on the support library. The map itself is drawn by the Play services host, which this machine
 * lacks: the fragment shows an empty map area and getMapAsync never delivers a map.
 */
public class SupportMapFragment extends Fragment {

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // No Play services host: no map is ever ready.
    }
}
