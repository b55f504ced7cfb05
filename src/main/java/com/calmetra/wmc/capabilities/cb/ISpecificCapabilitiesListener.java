package com.calmetra.wmc.capabilities.cb;

import com.calmetra.wmc.capabilities.Capabilities;

/**
 * Listener of the capabilities of one number.
 */
public interface ISpecificCapabilitiesListener extends IBaseCapabilitiesListener
{
    /**
     * On capabilities update.
     *
     * @param capabilities the capabilities
     */
    void onCapabilitiesUpdate(Capabilities capabilities);
}
