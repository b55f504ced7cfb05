package com.calmetra.wmc.capabilities.cb;

import com.calmetra.wmc.utils.ProgressStatus;

/**
 * The interface Capabilities fcd polling progress listener.
 */
public interface ICapabilitiesFCDPollingProgressListener
{
    /**
     * On fcd polling progress update.
     *
     * @param status the status
     */
    void onFCDPollingProgressUpdate(ProgressStatus status);
}
