package com.calmetra.wmc.notifications;

import java.util.LinkedList;

public class ClusteredNotificationList<T extends BaseNotification> extends LinkedList<T> {

    @Override
    public boolean contains(Object object) {
        // For notifications, membership runs through each stored element's equals, so the stored
        // element's subclass rules decide. Other objects fall back to LinkedList.contains.
        if(object instanceof BaseNotification) {
            BaseNotification obj = (BaseNotification) object;
            for(T baseNotification : this) {
                if (baseNotification.equals(obj)) {
                    return true;
                }
            }

            return false;
        }

        return super.contains(object);
    }
}
