package com.calmetra.wmc;

/**
 * Notifies about memory state has changed
 *
 */
public interface IMemoryStateListener {

    void onLowMemory();
}
