package com.calmetra.wmc.vowifi.cb;

/**
 * VoWifi Manager interface
 */
public interface IVoWifiManager {

    /**
     * Get the VoWifi state for the current SSID
     *
     * @return true if enabled or false if disabled
     */
    boolean getKnownWifiState();

    /**
     * Check whether the device is connected to a known Wifi with VoWifi enabled
     *
     * @return true if the current Wifi is known and enabled or false otherwise
     */
    boolean isDeviceConnectedToKnownEnabledWifi();

    /**
     * Check whether the device is connected to a Wifi network with a valid SSID
     *
     * @return true if device is connected to Wifi
     */
    boolean isDeviceConnectedToWifi();

    /**
     * Notify all subscriber that the VoWifi state for the current SSID has
     * updated
     */
    void notifyKnownWifiUpdate();

    /**
     * Main entry method when there is a new network available
     */
    void onNewConnectionAvailable();

    /**
     * Display the VoWifi confirmation dialog
     *
     * @param ssid SSID for the VoWifi confirmation dialog
     */
    void showConfirmationDialog(String ssid);

    /**
     * Register for events about VoWifi
     *
     * @param cb Callback requesting to be registered
     */
    void subscribe(IVoWifiEvent cb);

    /**
     * Unregister for events about VoWifi
     *
     * @param cb Callback requesting to be unregistered
     */
    void unsubscribe(IVoWifiEvent cb);

}
