package com.calmetra.wmc.sketch.utils;

import android.os.Build;

import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.Size2D;

public class SketchUtils {

    /**
     * @return Boolean whether device is running FroYo or newer
     */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * @return Boolean whether device is running Gingerbread or newer
     */
    public static boolean hasGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * @return Boolean whether device is running Honeycomb or newer
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * @return Boolean whether device is running Honeycomb MR1 or newer
     */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * @return Boolean whether device is running KitKat or newer
     */
    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Scales the image by {@code zoom}, limited to half of the original canvas dimension
     */
    public static Size2D getFinalDimentionsImage(SketchComponents sketchComponents, int imageWidth, int imageHeight,
            float zoom) {
        int finalWidth = 0;
        int finalHeight = 0;

        // A zero imageHeight makes this ratio Infinity, or NaN when the width is also zero, and
        // that value then flows into the size casts below.
        float sizeRatio = (float) imageWidth / (float) imageHeight;

        // Width is tested before height. When the zoomed width passes half the canvas width, the
        // longer side is pinned to half the canvas and the other side follows the aspect ratio.
        // With a 1000x800 canvas and an 800x400 image at zoom 1, 800 > 500 gives 500x250.
        if (imageWidth * zoom > sketchComponents.getOriginalCanvasDimension().getWidth() / 2.0F) {
            if (imageWidth > imageHeight) {
                finalWidth = (int) (sketchComponents.getOriginalCanvasDimension().getWidth() / 2.0F);
                finalHeight = (int) (finalWidth / sizeRatio);
            } else {
                // Square and portrait images pin the height here, even though it was the width
                // that crossed the limit.
                finalHeight = (int) (sketchComponents.getOriginalCanvasDimension().getHeight() / 2.0F);
                finalWidth = (int) (finalHeight * sizeRatio);
            }
        } else if (imageHeight * zoom > sketchComponents.getOriginalCanvasDimension().getHeight() / 2.0F) {
            if (imageHeight > imageWidth) {
                finalHeight = (int) (sketchComponents.getOriginalCanvasDimension().getHeight() / 2.0F);
                finalWidth = (int) (finalHeight * sizeRatio);
            } else {
                finalWidth = (int) (sketchComponents.getOriginalCanvasDimension().getWidth() / 2.0F);
                finalHeight = (int) (finalWidth / sizeRatio);
            }
        } else {
            // This branch applies only when both zoomed sides fit in half the canvas. The int
            // casts truncate, so 101 * 1.5 = 151.5 becomes 151.
            finalWidth = (int) (imageWidth * zoom);
            finalHeight = (int) (imageHeight * zoom);
        }

        return new Size2D(finalWidth, finalHeight);
    }
}
