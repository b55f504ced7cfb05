// Stand-in for the device's camera hardware: Robolectric's camera delivers no picture for the
// four-callback Camera.takePicture the app calls. Registered in robolectric.properties; the host's
// part (Host.prepare) gives the device a back and a front camera.
package com.calmetra.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the device's camera: a picture is taken at the picture size set in the camera's
 * parameters, encoded as JPEG (a plain grey frame: nothing stands in front of the lens) and handed to
 * the callbacks on the looper, as the camera service does: shutter, raw and postview (no buffers
 * given, so no data), then the JPEG bytes. A one-shot preview callback gets the next preview frame.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {

    @RealObject
    private Camera mCamera;
    private Camera.PreviewCallback mOneShot;

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        mOneShot = callback;
        deliverPreviewFrame();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        deliverPreviewFrame();
    }

    /** The next preview frame (NV21, plain grey) goes to the one-shot callback, once the preview runs. */
    private void deliverPreviewFrame() {
        if (mOneShot == null || !isPreviewing()) {
            return;
        }
        final Camera.PreviewCallback callback = mOneShot;
        mOneShot = null;
        Camera.Size size = getParameters().getPreviewSize();
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPreviewFrame(frame, mCamera);
            }
        });
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        takePicture(shutter, raw, null, jpeg);
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
        Camera.Size size = getParameters().getPictureSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] data = out.toByteArray();
        post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (raw != null) {
                    raw.onPictureTaken(null, mCamera);
                }
                if (postview != null) {
                    postview.onPictureTaken(null, mCamera);
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(data, mCamera);
                }
            }
        });
    }

    /** Camera events reach the looper of the thread that uses the camera (else the main one). */
    private static void post(Runnable event) {
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).post(event);
    }
}
