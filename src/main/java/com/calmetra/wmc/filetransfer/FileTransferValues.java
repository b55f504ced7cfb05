package com.calmetra.wmc.filetransfer;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * File transfer static vars
 */
public class FileTransferValues {
    // Constants related with providers
    // ============================================================================================
    public static final String[] PICASA_PROVIDERS = {
            "content://com.google.android.gallery3d",
            "content://com.sec.android.gallery3d.provider",
            "content://com.android.gallery3d.provider"
    };
    /**
     * Matched with startsWith, so any authority beginning with one of these strings matches.
     */
    public static final String[] GOOGLE_PROVIDERS = {
            "content://com.android.providers.media.documents",
            "content://com.google.android.apps"
    };
    // ============================================================================================

    /**
     * Enumerates all possible values for a media transfer size
     * <p>
     * SMALL  - equals to RESIZED_SMALL - 320px | q50
     * MEDIUM - equals to RESIZED_MEDIUM - 640px | q65
     * LARGE  - equals to RESIZED_LARGE 1280px | q75
     * ORIGINAL - equals to ORIGINAL - no limit | q100
     */
    public enum MediaSize {
        /**
         * Declaration order matters: getImageResize walks values(), so resizes come out SMALL,
         * MEDIUM, LARGE.
         */
        SMALL(320, 50, FileStorePath.View.RESIZED_SMALL),
        MEDIUM(640, 65, FileStorePath.View.RESIZED_MEDIUM),
        LARGE(1280, 75, FileStorePath.View.RESIZED_LARGE),
        /**
         * A size of -1 means no limit; size-based checks skip negative sizes.
         */
        ORIGINAL(-1, 100, FileStorePath.View.ORIGINAL),
        /**
         * ALWAYS_ASK is the only entry with a null view, so mediaSizeFromView(null) returns it.
         */
        ALWAYS_ASK(-1, -1, null);

        private int mSize;
        private int mQuality;
        private FileStorePath.View mView;

        MediaSize(int size, int quality, FileStorePath.View view) {
            mSize = size;
            mQuality = quality;
            mView = view;
        }

        public int size() {
            return mSize;
        }

        public int quality() {
            return mQuality;
        }

        public FileStorePath.View view() {
            return mView;
        }

        /**
         * Unknown views, and null, map to ALWAYS_ASK.
         */
        public static MediaSize mediaSizeFromView(FileStorePath.View view) {
            for (MediaSize size : values()) {
                if (size.mView == view) {
                    return size;
                }
            }

            return ALWAYS_ASK;
        }
    }

    public enum ResizeMode {
        VIDEO(0),
        IMAGE(1),
        MULTIPLE(2);

        private final int mMode;

        ResizeMode(int mode) {
            mMode = mode;
        }
    }
}
