package com.dortatra.wcl.sdk.sync;

/**
 * Engine stand-in: an MMS of the device's native store as the engine syncs it.
 */
public class NativeMMS {

    /** Transfer state of a native MMS. */
    public enum State {
        PENDING,
        TRANSFERRING,
        TRANSFERRED,
        FAILED
    }
}
