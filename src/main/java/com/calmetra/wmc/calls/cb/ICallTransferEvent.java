package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.URI;

/**
 * Call transfer event listener
 */
public interface ICallTransferEvent {

    /**
     * Method called when a call is transferred
     *
     * @param calleePrimaryUri calleePrimaryUri
     * @param success          the call was transferred successfully?
     */
    void onCallTransferred(URI calleePrimaryUri, boolean success);
}
