package com.calmetra.wmc.chats.controllers;

/**
 * Callback to get the address
 */
public interface LocationReverseGeocodingLocationCallback {

    /**
     * Called with the resolved address
     * 
     * @param address Resolved address, or {@code null} if none was found
     */
    public void onReverseGeocodingLocation(String address);
}
