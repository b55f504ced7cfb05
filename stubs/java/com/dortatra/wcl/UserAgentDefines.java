// Engine stand-in: user agent definitions.
package com.dortatra.wcl;

/**
 * Engine stand-in: user agent definitions.
 */
public class UserAgentDefines {

    /** The status a peer's user agent answered with. */
    public enum UAStatusCode {
        UA_SC_OK,
        UA_SC_NOT_FOUND,
        UA_SC_TIMEOUT,
        UA_SC_OFFLINE,
        UA_SC_ERROR
    }
}
