package com.calmetra.wmc.calls.cb;

import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.entities.WmcCall;

/**
 * Calls CS interface to define the possible calls CS actions
 */

public interface ICallsCSManager {

    /**
     * Subscribe to fetch the Calls CS state changes
     *
     * @param callback callback
     */
    void subscribeCallCSStateChangedEvent(CallsCSManager.ICallCSStateChanged callback);

    /**
     * Unsubscribe from the Calls CS state changes
     *
     * @param callback callback
     */
    void unsubscribeCallCSStateChangedEvent(CallsCSManager.ICallCSStateChanged callback);

    /**
     * Method used to check if there is any CS call in progress
     *
     * @return if is on CS call
     */
    boolean isOnCsCall();

    /**
     * Method used to get the CS call in progress data
     *
     * @return current CS call
     */
    WmcCall getCurrentCSCall();

    /**
     * Method used to show the calls CS dialog
     */
    void showCallsCsDialog();

    /**
     * Method used to hide the calls CS dialog
     */
    void hideCallsCsDialog();

}
