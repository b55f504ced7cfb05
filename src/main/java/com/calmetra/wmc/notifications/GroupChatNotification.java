/*
 * Ties a notification to a group chat through its URI and info, and builds the clustered line from
 * the group subject followed by the text. Equality needs both sides to hold a non-null group URI
 * that URIUtils.compare accepts, plus the same unique id and type, so a notification with a null
 * group URI matches no notification, itself included.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.WmcApplication;

import it.fastweb.tryllo.R;

public class GroupChatNotification extends Notification {

    private URI mGcURI;
    private GroupChatInfo mGcInfo;

    public GroupChatNotification(GroupChatInfo gcInfo,
                                 URI gcURI,
                                 int uniqueID,
                                 StatusNotificationID type,
                                 int smallIconID,
                                 String ticker,
                                 String title,
                                 String text,
                                 int number,
                                 Intent notificationIntent,
                                 int progress) {

        super(uniqueID, type, smallIconID, ticker, title, text, number, notificationIntent, progress);
        mGcURI = gcURI;
        mGcInfo = gcInfo;
    }

    public CharSequence getClusteredString() {
        // The fallback is a string resource read through the application context; it is used when
        // the info is null or its subject is empty.
        final String gc_fallback_subject = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
        String gc_subject = gc_fallback_subject;
        if (mGcInfo != null && !TextUtils.isEmpty(mGcInfo.getSubject())) {
            gc_subject = mGcInfo.getSubject();
        }

        // A space, not ": ", separates the parts; e.g. subject "Trip" and text "3 new" give "Trip
        // 3 new" with the first 4 characters bold. The title plays no part in this line.
        String mString = gc_subject + " " + getText();

        SpannableString mSpannableString = new SpannableString(mString);
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, gc_subject.length(), 0);

        return TextUtils.concat(mSpannableString);
    }

    /**
     * Checks if two Group Chat Notification objects are equal. Two objects of this type are
     * considered equal if they have the same id, same URI and same status notification id.
     *
     * @param o the other BaseNotification object
     * @return true if equals, false otherwise
     */
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (o instanceof GroupChatNotification) {
            GroupChatNotification notif = (GroupChatNotification) o;
            if (getUniqueID() == notif.getUniqueID() && mGcURI != null &&
                    notif.getGcURI() != null && URIUtils.compare(mGcURI, notif.getGcURI())) {
                return getStatusNotificationID().ordinal() == (notif.getStatusNotificationID().ordinal());
            }
        }

        return false;
    }

    public URI getGcURI() {
        return mGcURI;
    }
}
