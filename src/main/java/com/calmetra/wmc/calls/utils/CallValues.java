package com.calmetra.wmc.calls.utils;

/**
 * Enumerators with values related to calls.
 */
public class CallValues {

    /**
     * Status of the fade-in/fade-out.
     */
    public enum CurrentFadeStatus {

        /** State value indicating that fade-in is running */
        FADE_IN,

        /** State value indicating that fade-out is running */
        FADE_OUT,

        /** State value indicating that fade-in/fade-out has stopped */
        STOPPED
    }

    /**
     * Image sharpening.
     */
    public enum ImageSharpen {

        /** Low image sharpening level. */
        LOW(0),

        /** Medium image sharpening level. */
        MEDIUM(85),

        /** High image sharpening level. */
        HIGH(170),

        /** Highest image sharpening level. */
        HIGHEST(255);

        /**
         * The four levels step by 85 across 0 to 255: LOW is 0, MEDIUM 85, HIGH 170 and HIGHEST
         * 255.
         */
        private int mValue;

        ImageSharpen(int value) {
            mValue = value;
        }

        /**
         * Get associated value for the image sharpening.
         *
         * @return The image sharpening value.
         */
        public int value() {
            // Returns the number fixed in the constant's declaration; it is never changed after
            // construction.
            return mValue;
        }
    }

    /**
     * Type of transfer used in call transfer feature.
     */
    public enum CallTransferMode {

        /** No call transfer mode */
        NONE,

        /** Supervised call transfer. */
        SUPERVISED,

        /** Blind call transfer. */
        BLIND
    }
}
