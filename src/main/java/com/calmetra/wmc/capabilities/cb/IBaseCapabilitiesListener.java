package com.calmetra.wmc.capabilities.cb;

/**
 * Base type of the capabilities listeners, so one unsubscribe call detaches either kind.
 */
public interface IBaseCapabilitiesListener
{
}
