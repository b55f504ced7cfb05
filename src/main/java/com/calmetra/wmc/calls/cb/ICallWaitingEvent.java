package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.Call;

/**
 * Call waiting event listener
 */
public interface ICallWaitingEvent {

    /**
     * Method called when a multi call event is notified
     *
     * @param call call object
     */
    void onMultiCallEvent(Call call);

    /**
     * Method called when a multi call event is successful
     *
     * @param call call object
     */
    void onMultiCallEventSuccess(Call call);

    /**
     * Method called when a multi call event fails
     */
    void onMultiCallEventFailed();
}
