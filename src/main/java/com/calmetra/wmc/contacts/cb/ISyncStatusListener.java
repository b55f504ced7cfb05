package com.calmetra.wmc.contacts.cb;

import com.calmetra.wmc.utils.ProgressStatus;

/**
 * Interface receive the native sync status.
 *
 */
public interface ISyncStatusListener {

    /**
     * Called with each new native sync progress status.
     */
    void onSyncStatusChanged(final ProgressStatus status);
}
