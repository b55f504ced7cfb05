package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;

/**
 * Holds the data for one status bar notification. Subclasses decide how it reads when grouped by
 * implementing getClusteredString.
 */
public abstract class BaseNotification {

    private StatusNotificationID mType;
    private int mUniqueID, mSmallIconID;
    private String title, text, subtext, mTicker;
    private Bitmap mBigIcon, mBigPicureStyle;
    private SpannableStringBuilder mHistory;
    private int number, progress;
    private long timeStamp;
    private Intent intent;

    /**
     * Enumerate with all status bar notification identifications.
     * <strong>All needed notificationIDs need to be added here.</strong>
     */
    public enum StatusNotificationID {
        /**
         * Register Android notification identification.
         */
        NOTIFICATION_REGISTER_ID,
        /**
         * Call Android notification identification.
         */
        NOTIFICATION_CALL_ID,
        /**
         * Call CS_LEG Android notification identification.
         */
        NOTIFICATION_CS_CALL_ID,
        /**
         * Call in conference notification identification.
         */
        NOTIFICATION_CONFERENCE_ID,
        /**
         * IM Android notification identification.
         */
        NOTIFICATION_IM,
        /**
         * Flash IM notification identification.
         */
        NOTIFICATION_FLASH_IM,
        /**
         * Undelivered messages notification identification.
         */
        NOTIFICATION_UNDELIVERED_MESSAGES,
        /**
         * File transfer notification identification.
         */
        NOTIFICATION_FT,
        /**
         * Content sharing notification identification.
         */
        NOTIFICATION_CONTENT_SHARE,
        /**
         * Fcd new rcs contacts android notification identification.
         */
        NOTIFICATION_FCD_NEW_RCS_CONTACTS,
        /**
         * VoWiFi notification identification.
         */
        NOTIFICATION_VOWIFI,
        /**
         * Audio record notification identification.
         */
        NOTIFICATION_AUDIO_RECORD,
        /**
         * Application upgrade identification.
         */
        NOTIFICATION_APP_UPGRADE,
        /**
         * Application permission needed android notification identification.
         */
        NOTIFICATION_PERMISSION_NEEDED
    }

    public BaseNotification(int uniqueID, StatusNotificationID type) {
        // Icon, number and progress default to -1 here, and ticker, title, text and intent stay
        // null.
        this(uniqueID, type, -1, null, null, null, -1, null, -1);
    }

    public BaseNotification(int uniqueID, StatusNotificationID type, int smallIconID, String ticker, String title,
                            String text, int number, Intent notificationIntent, int progress) {
        this(uniqueID, type, smallIconID, ticker, title, text, null, number, notificationIntent, progress);
    }

    public BaseNotification(int uniqueID, StatusNotificationID type, int smallIconID,
                            String ticker, String title, String text, Intent notificationIntent) {
        // Unlike the other short overload, this one sets number to 0 while progress stays -1.
        this(uniqueID, type, smallIconID, ticker, title, text, null, 0, notificationIntent, -1);
    }

    public BaseNotification(int uniqueID, StatusNotificationID type, int smallIconID,
                            String ticker, String title, String text, String subtext,
                            int number, Intent notificationIntent, int progress) {
        this.mUniqueID = uniqueID;
        this.mType = type;
        this.mSmallIconID = smallIconID;
        this.mTicker = ticker;
        this.title = title;
        this.text = text;
        this.subtext = subtext;
        this.number = number;
        this.intent = notificationIntent;
        this.progress = progress;
        // The creation time is taken once, here. The setters never refresh it.
        timeStamp = System.currentTimeMillis();
    }

    public int getUniqueID() {
        // The stored id is offset by 2001, so id 0 maps to 2001 and id 5 to 2006. An id above
        // Integer.MAX_VALUE - 2001 wraps to a negative value.
        return mUniqueID + 2001;
    }

    public StatusNotificationID getStatusNotificationID() {
        return mType;
    }

    public int getSmallIcon() {
        return mSmallIconID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public int getNumber() {
        return number;
    }

    public Intent getIntent() {
        return intent;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Text used when several notifications are shown together. Each subclass sets its own format
     * and bold span.
     */
    public abstract CharSequence getClusteredString();

    public String getTicker() {
        return mTicker;
    }

    public Bitmap getBigIcon() {
        return mBigIcon;
    }

    public void setBigIcon(Bitmap bigIcon) {
        this.mBigIcon = bigIcon;
    }

    public Bitmap getBigPicureStyle() {
        return mBigPicureStyle;
    }

    public void setBigPicureStyle(Bitmap bigpicurestyle) {
        this.mBigPicureStyle = bigpicurestyle;
    }

    /**
     * Checks if two BaseNotification objects are equal. Two objects of this type are
     * considered equal if they have the same id and same status notification id.
     *
     * @param o the other BaseNotification object
     * @return true if equals, false otherwise
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        // Only the offset id and the enum ordinal are compared. Title, text, intent and the other
        // fields are ignored. A null type on either side throws NullPointerException.
        if (o instanceof BaseNotification) {
            if (getUniqueID() == ((BaseNotification) o).getUniqueID()) {
                return getStatusNotificationID().ordinal() == (((BaseNotification) o).getStatusNotificationID().ordinal());
            }
        }

        return false;
    }

    public void setHistory(SpannableStringBuilder ssb) {
        mHistory = ssb;
    }

    @Override
    public String toString() {
        return "BaseNotification{" +
                "mType=" + mType +
                ", mUniqueID=" + mUniqueID +
                ", mSmallIconID=" + mSmallIconID +
                ", mBigIcon=" + mBigIcon +
                ", mBigPicureStyle=" + mBigPicureStyle +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", subtext='" + subtext + '\'' +
                ", mHistory=" + mHistory +
                ", mTicker='" + mTicker + '\'' +
                ", number=" + number +
                ", progress=" + progress +
                ", timeStamp=" + timeStamp +
                ", intent=" + intent +
                '}';
    }
}
