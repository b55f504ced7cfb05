package com.calmetra.wmc.capabilities;

/**
 * View callback for the controller.
 */
public interface CapabilitiesControllerCallback {

    /**
     * Refreshes the capabilities of the peers that the controller is handling.
     *
     * @param capabilities Refreshes the capabilities
     */
    void refreshedCapabilities(Capabilities... capabilities);

    /**
     * Notifies when the polling progress is updated.
     *
     * @param total     total of peers to update
     * @param remaining number of peers remaining to update
     */
    void onCapabilitiesPollingProgress(long total, long remaining);

    /**
     * Notifies when the FCD polling progress is updated.
     *
     * @param total     total available FCD capabilities to update
     * @param remaining number of FCD capabilities left to update
     */
    void onCapabilitiesFCDPollingProgress(long total, long remaining);
}
