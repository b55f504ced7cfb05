// Engine stand-in: the service manager's data types.
package com.dortatra.wcl;

/**
 * Engine stand-in: the service manager's data types.
 */
public class ServiceManagerData {

    /** The service manager's state. The order matters: callers compare ordinals. */
    public enum State {
        STATE_NOT_INITIALIZED,
        STATE_PENDING_INITIALIZATION,
        STATE_PENDING_RELOAD,
        STATE_INITIALIZING,
        STATE_CONFIGURING,
        STATE_ENABLED,
        STATE_DEINITIALIZING,
        STATE_DISABLED_TEMPORARILY,
        STATE_DISABLED_PERMANENTLY,
        STATE_DISABLED_DORMANT,
        STATE_DISABLED_USER_ACTION,
        STATE_DISABLED_ERROR,
        STATE_DISABLED_NETWORK,
        STATE_DISABLED_IPC,
        STATE_DISABLED_MASTER_SWITCH,
        STATE_NOT_WHITE_LISTED
    }

    /** Why the state changed, passed to state subscribers as its ordinal. */
    public enum Reason {
        SM_REASON_NONE,
        SM_REASON_DB_KEY
    }

    /** The result of an init request. */
    public enum InitResult {
        INIT_SUCCESS,
        INIT_ERROR_UNKNOWN,
        INIT_ERROR_LOCAL_CONFIG,
        INIT_ERROR_DB,
        INIT_ERROR_INVALID_REQUEST,
        INIT_ERROR_IPC
    }

    /** The startup steps reported to progress subscribers. */
    public enum InitProgress {
        INIT_PROGRESS_STARTED,
        INIT_PROGRESS_CONFIGURATION,
        INIT_PROGRESS_DONE
    }

    /** The SIM card swap procedure's state. */
    public enum SIMCardSwapState {
        NONE,
        PENDING,
        IN_PROGRESS
    }
}
