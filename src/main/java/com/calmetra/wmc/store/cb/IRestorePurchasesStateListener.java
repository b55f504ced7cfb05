package com.calmetra.wmc.store.cb;

/**
 * Callback to be used when the state of restoring past purchases changes.
 */
public interface IRestorePurchasesStateListener
{
    /**
     * Called with the new restore state. It is true while past purchases are being restored.
     */
    void onRestoreStateChanged(boolean restoring);
}
