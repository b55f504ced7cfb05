package com.calmetra.wmc.sketch.androidcomponents;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes the sketch images: the ones shipped in the assets and the ones the sketch writes to
 * the internal storage.
 */
public class CustomImageResizer {

    private static final String TAG = "CustomImageResizer";

    private CustomImageResizer() {
    }

    /**
     * Decodes an image of the assets.
     *
     * @param assetManager Asset manager
     * @param path         Path of the image in the assets
     * @return The bitmap, or null when the asset is missing or can't be decoded
     */
    public static Bitmap getBitmapFromAsset(AssetManager assetManager, String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = assetManager.open(path);
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Decodes an image of the internal storage (written through
     * {@link Context#openFileOutput(String, int)}); when there is none by that name, the asset
     * of that path is decoded.
     *
     * @param context      Context
     * @param assetManager Asset manager
     * @param name         Name of the file in the internal storage
     * @return The bitmap, or null when none can be decoded
     */
    public static Bitmap getInternalBitmapFromAsset(Context context, AssetManager assetManager, String name) {
        if (name == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.openFileInput(name);
            return BitmapFactory.decodeStream(in);
        } catch (IOException | IllegalArgumentException e) {
            ReportManagerAPI.debug(TAG, "No internal image " + name + "; trying the assets");
            return getBitmapFromAsset(assetManager, name);
        } finally {
            close(in);
        }
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
