package com.calmetra.wmc.capabilities.cb;

import com.calmetra.wmc.capabilities.Capabilities;

import java.util.List;

/**
 * Listener of the capabilities of every number.
 */
public interface IGeneralCapabilitiesListener extends IBaseCapabilitiesListener
{
    /**
     * On capabilities update.
     *
     * @param capabilities the capabilities
     */
    void onCapabilitiesUpdate(Capabilities capabilities);

    /**
     * On capabilities list update.
     *
     * @param listCapabilities the capabilities
     */
    void onCapabilitiesListUpdate(List<Capabilities> listCapabilities);
}
