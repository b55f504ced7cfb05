package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.Location;
import com.calmetra.wmc.chats.object.MessageEntry;

/**
 * Interface to return results from the {@link LocationController}
 */
public interface LocationControllerCallback {

    /**
     * Return an {@link FragmentActivity}
     * 
     * @return {@link FragmentActivity}
     */
    FragmentActivity getActivity();

    /**
     * Request the update location's state
     * 
     * @param location The location object from the Geolocation API
     */
    void updateLocationState(Location location);

    /**
     * Request to send message
     * 
     * @param message Text message
     */
    boolean sendMessage(String message);

    /**
     * Request to update the forward message
     * 
     * @param message Message selected by the user
     */
    void setMessageForward(MessageEntry message);
}
