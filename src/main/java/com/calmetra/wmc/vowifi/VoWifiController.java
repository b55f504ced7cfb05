package com.calmetra.wmc.vowifi;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.vowifi.cb.IVoWifiEvent;

/**
 * Forwards manager events to a view, and receives them only between resume() and pause(). The
 * calls must pair up, or the manager keeps holding this controller.
 */
public class VoWifiController implements IVoWifiEvent {

    private static String TAG = "VoWifiController";

    /**
     * View receiving the forwarded VoWifi events
     */
    private IVoWifiEvent mView;

    /**
     * The view may be null; events then only log a warning.
     */
    public VoWifiController(IVoWifiEvent view) {
        this.mView = view;
    }

    /**
     * Subscribe to VoWifi events.
     */
    public void resume() {
        // Duplicate subscriptions are ignored, so repeated resume calls do not double the events.
        VoWifiManager.getInstance().subscribe(this);
    }

    /**
     * Unsubscribe from VoWifi events.
     */
    public void pause() {
        VoWifiManager.getInstance().unsubscribe(this);
    }

    /**
     * Get the VoWifi state for the current SSID
     *
     * @return true if enabled or false if disabled
     */
    public boolean getKnownWifiState() {
        return VoWifiManager.getInstance().getKnownWifiState();
    }

    /**
     * Notify all subscriber that the VoWifi state for the current SSID has
     * updated
     */
    public void updateKnownWifiState() {
        VoWifiManager.getInstance().notifyKnownWifiUpdate();
    }

    /*
     * VoWifi event callbacks
     */

    @Override
    public void onDisconnect() {
        if (mView != null) {
            mView.onDisconnect();
        } else {
            ReportManagerAPI.warn(TAG, "onConnectionChanged | View no longer visible");
        }
    }

    @Override
    public void onConnectionEstablishedToKnownWifi() {
        if (mView != null) {
            mView.onConnectionEstablishedToKnownWifi();
        } else {
            ReportManagerAPI.warn(TAG, "onConnectionChanged | View no longer visible");
        }
    }

    @Override
    public void onKnownWifiStateUpdate() {
        if (mView != null) {
            mView.onKnownWifiStateUpdate();
        } else {
            ReportManagerAPI.warn(TAG, "onKnownWifiStateUpdate | View no longer visible");
        }
    }
}
