package com.dortatra.wcl.api.msrpextension;

/**
 * Engine stand-in: definitions of the engine's MSRP extension sessions (the call composer's data
 * channel).
 */
public class MSRPExtensionDefinitions {

    /** State of an MSRP extension session with a peer. */
    public enum MSRPSessionState {
        IDLE,
        CONNECTING,
        CONNECTED,
        CLOSED,
        FAILED,
        CANCELED
    }
}
