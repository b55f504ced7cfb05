package com.calmetra.wmc.calls.cb;

/**
 * Calls quality manager interface
 */
public interface ICallsQualityManager {
    /**
     * Method called to receive ICallsQuality callbacks
     *
     * @param callback ICallsQuality callback
     */
    void subscribeCallQualityEvent(ICallsQuality callback);

    /**
     * Method called to unsubscribe ICallsQuality callbacks
     *
     * @param callback ICallsQuality callback
     */
    void unsubscribeCallQualityEvent(ICallsQuality callback);
}
