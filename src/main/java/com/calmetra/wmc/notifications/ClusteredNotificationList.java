/*
 * A LinkedList whose contains tests notifications with each stored element's equals, so subclass
 * rules like peer or group URI matching decide membership.
 */
package com.calmetra.wmc.notifications;

import java.util.LinkedList;

public class ClusteredNotificationList<T extends BaseNotification> extends LinkedList<T> {

    @Override
    public boolean contains(Object object) {
        if(object instanceof BaseNotification) {
            for(T baseNotification : this) {
                if (baseNotification.equals(object)) {
                    return true;
                }
            }

            return false;
        }

        return super.contains(object);
    }
}
