// Engine stand-in: the connection to an engine running in another application's process.
package com.dortatra.wcl.ipc;

import android.content.Context;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Engine stand-in: the connection to an engine running in another application's process. The
 * stand-in engine only runs in process, so a connection attempt fails.
 */
public class IPCClientHelper {

    /** Hears how the connection went. */
    public interface Callback {
        void onIPCConnectionChanged(boolean success);

        void onIPCConnectionTerminated();
    }

    private final Callback mCallback;

    public IPCClientHelper(Context context, Callback callback) {
        mCallback = callback;
    }

    public void connect(String packageName) {
        ReportManagerAPI.warn("IPCClientHelper", "no engine process to connect to: " + packageName);
        mCallback.onIPCConnectionChanged(false);
    }

    /** Whether the remote engine kept state to recover. */
    public boolean hasRecoveryData() {
        return false;
    }
}
