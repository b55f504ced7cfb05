package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/*
 * Outside-code stand-in: makes marker icons (see GoogleMap here: the map renderer is the Play
 * services app's, which this machine lacks).
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }
}
