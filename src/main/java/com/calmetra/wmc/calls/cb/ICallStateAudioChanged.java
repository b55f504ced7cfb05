package com.calmetra.wmc.calls.cb;

/**
 * Call state audio changed event listener
 */
public interface ICallStateAudioChanged {

    /**
     * Called when a call's audio state changes; no data is passed, so listeners must read the
     * current state themselves.
     */
    void onCallAudioStateChanged();
}
