package com.calmetra.wmc.calls.cb;

/**
 * Call state result event listener
 */
public interface ICallStateResult {

    /**
     * Method called with the result of a new call
     *
     * @param isSuccess is the call result success?
     */
    void onMakeCallResult(boolean isSuccess);
}
