package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/*
 * Outside-code stand-in: a camera move (see GoogleMap here), worked out against the map it is
 * applied to.
 */
public final class CameraUpdate {

    interface Move {
        CameraPosition on(GoogleMap map);
    }

    final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }
}
