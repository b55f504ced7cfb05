package com.calmetra.wmc.notifications;

/**
 * Told by the background service when the app's event subscriptions are to be made and dropped.
 */
public interface INotificationEvents {

    void onSubscribeEvent();

    void onUnsubscribeEvent();

}
