package com.calmetra.wmc.calls.cb;

/**
 * Call speaker state update event listener
 */
public interface ICallSpeakerUpdate {

    /**
     * Method called when the call speaker state changed
     */
    void onSpeakerStateChanged();
}
