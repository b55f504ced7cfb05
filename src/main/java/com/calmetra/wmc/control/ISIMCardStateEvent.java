package com.calmetra.wmc.control;

/**
 * SIM card event interface
 */
public interface ISIMCardStateEvent {

    /**
     * Notify that the sim card state has been changed
     *
     * @param state    Sim card state
     * @param iccid    Sim card id
     * @param imsi     Sim card imsi
     */
    void onSimCardStateChanged(int state, String iccid, String imsi);

}
