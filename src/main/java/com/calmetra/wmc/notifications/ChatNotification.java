package com.calmetra.wmc.notifications;

import android.content.Intent;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;

/**
 * A notification bound to one peer URI. Subclasses inherit its peer-aware equality.
 */
public class ChatNotification extends Notification {

    private URI mPeer;

    public ChatNotification(URI peerUri,
                            int uniqueID,
                            StatusNotificationID type,
                            int smallIconID,
                            String ticker,
                            String title,
                            String text,
                            int number,
                            Intent notificationIntent,
                            int progress) {

        super(uniqueID, type, smallIconID, ticker, title,
                text, number, notificationIntent, progress);
        mPeer = peerUri;
    }

    /**
     * Checks if two Chat Notification objects are equal. Two objects of this type are
     * considered equal if they have the same id, same URI and same status notification id.
     *
     * @param o the other BaseNotification object
     * @return true if equals, false otherwise
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        // Matches only another ChatNotification with the same offset id, the same type, and a peer
        // URI that URIUtils.compare accepts. A null peer on either side never matches, so a
        // notification without a peer is not even equal to itself.
        if (o instanceof ChatNotification) {
            ChatNotification notif = (ChatNotification) o;
            if (getUniqueID() == notif.getUniqueID() && mPeer != null &&
                    notif.getPeer() != null && URIUtils.compare(mPeer, notif.getPeer())) {
                return getStatusNotificationID().ordinal() == (notif.getStatusNotificationID().ordinal());
            }
        }

        return false;
    }

    public URI getPeer() {
        return mPeer;
    }
}
