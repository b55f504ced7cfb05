/*
 * A notification built with number 0 and progress -1 through the seven-argument base constructor,
 * plus a flag callers read through isUpdateNotification; equality and the clustered text come
 * unchanged from Notification.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;

public class CallNotification extends Notification {

    private boolean mUpdateNotification;

    public CallNotification(int uniqueID,
                            boolean isUpdateNotification,
                            StatusNotificationID type,
                            int smallIconID,
                            String ticker,
                            String title,
                            String text,
                            Intent notificationIntent) {
        super(uniqueID, type, smallIconID, ticker, title, text, notificationIntent);
        mUpdateNotification = isUpdateNotification;
    }

    public boolean isUpdateNotification() {
        return mUpdateNotification;
    }
}
