package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;

/**
 * Call Composer new data event listener
 */
public interface ICallComposerNewData {

    /**
     * Method called when new Call Composer arrives
     *
     * @param sender sender
     * @param data   Call Composer data
     */
    void onNewCallComposer(URI sender, CallComposerData data);
}
