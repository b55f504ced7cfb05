package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.Call;

/**
 * Call state changed event listener
 */
public interface ICallStateChanged {

    /**
     * Method called when a call state is updated
     *
     * @param stateString state string
     */
    void onCallStateUpdate(String stateString);

    /**
     * Method called when the call is cancelled
     */
    void onCallCancelled();

    /**
     * Method called with the call fails
     */
    void onCallFailed();

    /**
     * Method called when the call is answered
     *
     * @param call call object
     */
    void onCallAnswered(Call call);
}
