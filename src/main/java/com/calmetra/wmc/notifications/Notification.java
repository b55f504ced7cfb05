/*
 * A concrete notification whose constructors forward straight to BaseNotification and whose
 * clustered text is the title and text joined into one styled line.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

public class Notification extends BaseNotification {

    public Notification(int uniqueID, StatusNotificationID type) {
        super(uniqueID, type);
    }

    public Notification(int uniqueID, StatusNotificationID type, int smallIconID, String ticker, String title,
                        String text, int number, Intent notificationIntent, int progress) {

        super(uniqueID, type, smallIconID, ticker, title, text, number, notificationIntent, progress);
    }

    public Notification(int uniqueID, StatusNotificationID type, int smallIconID,
                        String ticker, String title, String text, Intent notificationIntent) {

        super(uniqueID, type, smallIconID, ticker, title, text, notificationIntent);
    }

    /**
     * Adds ": " only when both title and text are non-empty, and bolds the title's characters;
     * e.g. title "Team" and text "Hi" give "Team: Hi" with characters 0 to 4 bold, while title
     * "Team" alone gives "Team" and text alone gives unbolded text.
     */
    @Override
    public CharSequence getClusteredString() {
        StringBuilder sb = new StringBuilder("");
        if (!TextUtils.isEmpty(getTitle())) {
            sb.append(getTitle());
        }

        if (!TextUtils.isEmpty(getText())) {
            if (!TextUtils.isEmpty(sb)) {
                sb.append(": ");
            }

            sb.append(getText());
        }

        SpannableString mSpannableString = new SpannableString(sb.toString());
        if (!TextUtils.isEmpty(getTitle())) {
            mSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, getTitle().length(), 0);
        }

        return TextUtils.concat(mSpannableString);
    }
}
