package com.calmetra.wmc.capabilities.cb;

import com.calmetra.wmc.utils.ProgressStatus;

/**
 * The interface Capabilities polling progress listener.
 */
public interface ICapabilitiesPollingProgressListener
{
    /**
     * On polling progress update.
     *
     * @param status the status
     */
    void onPollingProgressUpdate(ProgressStatus status);
}
