package com.calmetra.wmc.calls;

import com.calmetra.wmc.calls.cb.ICallsQualityManager;

/**
 * One CallsQualityManagerImpl is created lazily and shared, using the same double-checked locking
 * as CallsManager.
 */
public class CallsQualityManager {

    private static volatile ICallsQualityManager sInstance;

    public static ICallsQualityManager getInstance() {
        // Double-check idiom for lazy initialization
        ICallsQualityManager result = sInstance;
        if (result == null) { // First check (no locking)
            synchronized (CallsQualityManager.class) {
                result = sInstance;
                if (result == null) { // Second check (with locking)
                    sInstance = result = new CallsQualityManagerImpl();
                }
            }
        }
        return result;
    }
}
