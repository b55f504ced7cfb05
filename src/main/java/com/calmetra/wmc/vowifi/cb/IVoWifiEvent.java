package com.calmetra.wmc.vowifi.cb;

/**
 * This interface provides events that can be received when a VoWifi event
 * happens.
 */
public interface IVoWifiEvent {

    /**
     * Method called when the connection was established.<br>
     * This method can be called several time without any disconnection between each period of
     * connections.
     */
    void onConnectionEstablishedToKnownWifi();

    /**
     * Method called when the connection is disconnected
     */
    void onDisconnect();

    /**
     * Method called when the enabled state for the current SSID changes
     */
    void onKnownWifiStateUpdate();

}
