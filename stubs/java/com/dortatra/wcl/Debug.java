// Engine stand-in: the engine's debug tools.
package com.dortatra.wcl;

/**
 * Engine stand-in: the engine's debug tools. The in-process engine has no native core to dump.
 */
public class Debug {

    /** Asks the engine for a core dump of its native core; the stand-in has none and only logs. */
    public static void coredump() {
        ReportManagerAPI.warn("Debug", "coredump: no native core in the in-process engine");
    }
}
