package com.calmetra.wmc.contacts.editor;

import com.calmetra.wmc.utils.Preferences;

public class ContactEditorUtils {

    /**
     * The codes appear in the order given; each data source has its own list.
     */
    private static class PhoneType {

        // Phone types order
        public static int ANDROID[] = new int[]{
                1, 2, 3, 6, 7, 4, 5, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
        };

        /**
         * NAB offers fewer types than Android, all of which appear in the Android list.
         */
        public static int NAB[] = new int[]{
                1, 2, 3, 7, 4
        };
    }

    private static class EmailType {

        // Emails types order
        public static int ANDROID[] = new int[]{
                1, 4, 2, 3
        };

        public static int NAB[] = new int[]{
                1, 4, 2, 3
        };
    }

    /**
     * Returns a phone type array which depends on preferences
     *
     * @return Phone type int array
     */
    public static int[] getPhoneTypes() {
        // Returns the shared static array, not a copy, so callers must not modify it. Any other
        // data source gets an empty array.
        switch (Preferences.getContactsDataSource()) {
            case ANDROID:
                return PhoneType.ANDROID;
            case NAB:
                return PhoneType.NAB;
            default:
                return new int[]{};

        }
    }

    /**
     * Returns a email type array which depends on preferences
     *
     * @return Email type int array
     */
    public static int[] getEmailTypes() {
        // Same rules as getPhoneTypes: the shared array is returned, and any other data source
        // gets an empty one.
        switch (Preferences.getContactsDataSource()) {
            case ANDROID:
                return EmailType.ANDROID;
            case NAB:
                return EmailType.NAB;
            default:
                return new int[]{};
        }
    }
}
