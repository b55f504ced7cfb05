package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/*
 * Outside-code stand-in: a marker's icon (see GoogleMap here: the map renderer is the Play
 * services app's). Holds the bitmap or the drawable resource it was made from; the map reads its
 * size to know where a marker can be touched.
 */
public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResId;

    BitmapDescriptor(Bitmap bitmap, int resId) {
        mBitmap = bitmap;
        mResId = resId;
    }

    /** Width and height in pixels, or null when the icon has no size of its own. */
    public int[] size(Context context) {
        if (mBitmap != null) {
            return new int[] {mBitmap.getWidth(), mBitmap.getHeight()};
        }
        Drawable drawable = context.getDrawable(mResId);
        return drawable == null || drawable.getIntrinsicWidth() <= 0 ? null
                : new int[] {drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()};
    }
}
