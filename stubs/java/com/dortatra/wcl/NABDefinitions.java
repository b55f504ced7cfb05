package com.dortatra.wcl;

/** Engine stand-in: the network address book definitions. */
public class NABDefinitions {

    public enum NABError {
        ERROR_NONE,
        ERROR_NOT_FOUND
    }

    /** The network address book technology. */
    public enum NABTech {
        TECH_OMACAB
    }

    public enum NABSyncState {
        STATE_ONGOING,
        STATE_DONE,
        STATE_FAILED
    }

    public enum NABSyncStateReason {
        REASON_NONE,
        REASON_NOT_REGISTERED
    }
}
