package com.calmetra.wmc.calls;

import com.calmetra.wmc.calls.cb.ICallsCSManager;
import com.calmetra.wmc.calls.entities.WmcCall;

/**
 * Calls CS manager.
 */
public class CallsCSManager {

    /**
     * Interface used to notify the UI of a call of the CS call state.
     */
    public interface ICallCSStateChanged {
        /**
         * Notify the UI of a call of the CS call state.
         *
         * @param call CS call
         */
        void onCallStateUpdate(WmcCall call);
    }

    /**
     * Volatile so that a thread skipping the lock still sees a fully constructed instance.
     */
    private static volatile ICallsCSManager sInstance;

    /**
     * Get Instance
     *
     * @return Instance of current interface
     */
    public static ICallsCSManager getInstance() {
        if (sInstance == null) {
            synchronized (CallsCSManager.class) {
                // Checked again under the lock so two racing threads cannot both create an
                // instance.
                if (sInstance == null) {
                    sInstance = new CallsCSManagerImpl();
                }
            }
        }
        return sInstance;
    }

}
