package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;

/**
 * Call Composer new delivery update data event listener
 */
public interface ICallComposerDeliveryUpdateData {

    /**
     * Method called when a Call Composer data delivery is updated
     *
     * @param sender sender
     * @param data   Call Composer data
     */
    void onDeliveryUpdate(URI sender, CallComposerData data);
}
