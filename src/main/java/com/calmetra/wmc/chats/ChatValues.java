package com.calmetra.wmc.chats;

/**
 * General chat values
 */
public class ChatValues {

    /**
     * Current chat smsInputType
     */
    public enum SmsInputMode {
        /**
         * GSM makes EmoticonsCharCount normalize input through GsmCharset before counting.
         * AUTOMATIC counts the raw text.
         */
        GSM,
        AUTOMATIC
    }

    /**
     * SMS XMS preference values
     */
    public enum SendAsXMS {
        ALWAYS_ASK,
        SEND_AS_XMS,
        DO_NOT_SEND_AS_XMS,
    }

    /**
     * Condition when to scroll chat to top/bottom
     */
    public enum ScrollTo {
        /**
         * The index is a list position: 0 targets the first item, and Integer.MAX_VALUE lies past
         * any real position to mean the end.
         */
        SCROLL_CONVERSATION_TO_BOTTOM(Integer.MAX_VALUE),
        SCROLL_CONVERSATION_TO_TOP(0);

        private int mIndex;

        ScrollTo(int index) {
            mIndex = index;
        }

        public int getIndex() {
            return mIndex;
        }
    }

    /**
     * Display modes for the last active status
     */
    public enum LastActive {
        HIDDEN,
        SHOW_ROLLOUT_TEMP,
        SHOW_ROLLOUT_ALWAYS,
        SHOW_ACTIONBAR_ALWAYS
    }

    /**
     * Used to filter what options should be available on share menu
     */
    public enum ShareFilter {
        SINGLE_CHAT,
        SINGLE_SMS,
        GROUP_CHAT,
        GROUP_SMS,
        NONE
    }

    /**
     * Share actions possible
     */
    public enum ShareAction {
        PHOTO,
        VIDEO,
        GALLERY,
        VCARD,
        AUDIO,
        LOCATION,
        IMAGE_FILE,
        VIDEO_FILE,
        AUDIO_FILE,
        FILE,
        FILE_DROPBOX,
        YOUTUBE_VIDEO,
        GOOGLE_IMAGES,
        SKETCH,
        STICKER,
        NONE,
    }
}
