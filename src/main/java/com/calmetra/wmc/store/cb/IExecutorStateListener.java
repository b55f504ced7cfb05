package com.calmetra.wmc.store.cb;

/**
 * Callback to be used when the state of the executor changes. The "state" modifies when the queue
 * for tasks becomes full or its size is reduced.
 */
public interface IExecutorStateListener
{
    /**
     * Called when the state of the executor changes.
     */
    void onExecutorStateChanged();
}
