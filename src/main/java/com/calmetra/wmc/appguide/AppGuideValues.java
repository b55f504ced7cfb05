package com.calmetra.wmc.appguide;

/**
 * Class that holds all the available enumerations and values regarding app guide functionality.
 */
public class AppGuideValues {

    /**
     * Enumeration that contains all the available app guide types in the application.
     */
    public enum AppGuideType {

        /** App guide type: Chats - Switch Tech */
        CHAT_SWITCH_TECH,
        /** App guide type: Chats - Add participants */
        CHAT_ADD_PARTICIPANTS,
        /** App guide type: Chats - Share */
        CHAT_SHARE,
        /** App guide type: Chats - Quick share */
        CHAT_QUICK_SHARE,

        /** App guide type: Dialer/Call Composer - Call Log  */
        CALL_LOG_DIALER_CALL_COMPOSER,

        /** App guide type: Message composer - Add Participants */
        MESSAGE_COMPOSER_ADD_PARTICIPANTS,

        /** App guide type: Basic Home Screen - Contacts */
        BASIC_HOME_SCREEN_CONTACT;

        /**
         * Method to be used to retrieve the app guide corresponding preference id
         * @return {@code String} preference id.
         */
        public String getPreferenceId() {

            // The reset dialog walks values(), so every new constant needs a case here. Each
            // string is a preference key, and renaming one leaves any value stored under the old
            // key behind.
            String preferenceId;

            switch (this) {

                case CHAT_SWITCH_TECH:
                    preferenceId = "preferences_app_guide_chat_switch_tech";
                    break;
                case CHAT_ADD_PARTICIPANTS:
                    preferenceId = "preferences_app_guide_chat_add_participants";
                    break;
                case CHAT_SHARE:
                    preferenceId = "preferences_app_guide_chat_share";
                    break;
                case CHAT_QUICK_SHARE:
                    preferenceId = "preferences_app_guide_chat_quick_share";
                    break;

                case CALL_LOG_DIALER_CALL_COMPOSER:
                    preferenceId = "preferences_app_guide_call_log_dialer_call_composer";
                    break;

                case MESSAGE_COMPOSER_ADD_PARTICIPANTS:
                    preferenceId = "preferences_app_guide_message_composer_add_participants";
                    break;

                case BASIC_HOME_SCREEN_CONTACT:
                    preferenceId = "preferences_app_guide_basic_home_screen_contact";
                    break;

                default:
                    // This is reached only by a constant with no case above, and the caller then
                    // receives a null key.
                    preferenceId = null;
            }

            return preferenceId;
        }

    }

    /**
     * Enumeration that contains all the available app guide locations in the application.
     */
    public enum AppGuideLocation {

        /** App guide position: Top Left */
        TOP_LEFT,
        /** App guide position: Top Right */
        TOP_RIGHT,
        /** App guide position: Bottom Left */
        BOTTOM_LEFT,
        /** App guide position: Bottom Right */
        BOTTOM_RIGHT
    }

    /**
     * Enumeration that contains all the available app guide layouts in the application.
     */
    public enum AppGuideLayout {

        /** App guide layout: Image on top of the label */
        IMAGE_ON_TOP,
        /** App guide layout: Image on bottom of the label */
        IMAGE_ON_BOTTOM
    }

}
