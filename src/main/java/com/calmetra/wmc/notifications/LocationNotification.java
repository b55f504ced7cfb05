/*
 * Stores a latitude and longitude with a one-to-one chat notification. Equality comes from
 * ChatNotification, comparing unique id, peer URI and type only, so two locations from the same
 * peer with the same id and type match whatever their coordinates.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;

import com.dortatra.wcl.URI;

public class LocationNotification extends ChatNotification {

    private double mLatitude, mLongitude;

    public LocationNotification(URI peerUri,
                                int uniqueID,
                                StatusNotificationID type,
                                int smallIconID,
                                String ticker,
                                String title,
                                String text,
                                int number,
                                Intent notificationIntent,
                                int progress,
                                double latitude,
                                double longitude) {

        super(peerUri, uniqueID, type, smallIconID, ticker, title, text, number, notificationIntent, progress);
        mLatitude = latitude;
        mLongitude = longitude;
    }
}
