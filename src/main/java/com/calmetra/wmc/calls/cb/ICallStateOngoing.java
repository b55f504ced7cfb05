package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.Call;

/**
 * Call state ongoing event listener
 */
public interface ICallStateOngoing {

    /**
     * Method called when a call is established
     *
     * @param audioState audio state of the call (on hold, activated, paused)
     */
    void onCallEstablished(Call.State audioState);

    /**
     * Method called when a call is terminated
     *
     * @param call call object
     */
    void onCallTerminated(Call call);
}
