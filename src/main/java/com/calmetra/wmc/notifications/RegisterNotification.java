/*
 * A Notification subclass that only passes its constructor arguments to Notification and adds no
 * behaviour of its own.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;

public class RegisterNotification extends Notification {

	public RegisterNotification(int notificationId, BaseNotification.StatusNotificationID notificationType, int refId,
	                               String ticker, String title, String text, Intent i) {
		super(notificationId, notificationType, refId, ticker, title, text, i);
	}
}
