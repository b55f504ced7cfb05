package com.dortatra.wcl.sdk.media.utils;

/**
 * Image rotation enum.
 * <p>
 * <ul>
 * <li>IMAGE_ROTATE_0: No image rotation</li>
 * <li>IMAGE_ROTATE_90: 90 degress image rotation</li>
 * <li>IMAGE_ROTATE_180: 180 degress image rotation</li>
 * <li>IMAGE_ROTATE_270: 270 degress image rotation</li>
 * </ul>
 */
public enum ImageRotation {
    IMAGE_ROTATE_0,
    IMAGE_ROTATE_90,
    IMAGE_ROTATE_180,
    IMAGE_ROTATE_270;

    /**
     * Maps 0..3 to the constants in declaration order; any other value gives null.
     */
    private static ImageRotation fromInt(int value) {
        ImageRotation imageRotation = null;
        switch (value) {
            case 0:
                imageRotation = IMAGE_ROTATE_0;
                break;
            case 1:
                imageRotation = IMAGE_ROTATE_90;
                break;
            case 2:
                imageRotation = IMAGE_ROTATE_180;
                break;
            case 3:
                imageRotation = IMAGE_ROTATE_270;
                break;
        }

        return imageRotation;
    }
}
