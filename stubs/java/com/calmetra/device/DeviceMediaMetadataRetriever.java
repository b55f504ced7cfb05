// Stand-in for the device's media metadata retriever: Robolectric's answers a scaled frame only for
// the call without bitmap parameters, which ThumbnailUtils does not use. Registered in
// robolectric.properties.
package com.calmetra.device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Stand-in for the device's metadata retriever: a scaled frame is the file's frame, scaled to fit the size asked. */
@Implements(MediaMetadataRetriever.class)
public class DeviceMediaMetadataRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) {
            return null;
        }
        float scale = Math.min(dstWidth / (float) frame.getWidth(), dstHeight / (float) frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }
}
