package com.dortatra.wcl;

/**
 * Engine stand-in: file transfer definitions (progress steps, additional status codes).
 */
public class FileTransferDefinitions {

    /** The step a transfer's progress is in. */
    public enum FileTransferProgressStep {
        FT_PROGRESS_STEP_NONE,
        FT_PROGRESS_STEP_THUMBNAIL,
        FT_PROGRESS_STEP_FILE
    }

    /** Extra codes a failed transfer may carry (in its state reason). */
    public enum FileTransferAdditionalStatusCode {
        FT_NONE(0),
        FT_NOT_ENOUGH_SPACE_AVAILABLE(1);

        private final int mValue;

        FileTransferAdditionalStatusCode(int value) {
            mValue = value;
        }

        public int value() {
            return mValue;
        }
    }
}
