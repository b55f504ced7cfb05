// Engine stand-in: the history's definitions.
package com.dortatra.wcl;

/**
 * Engine stand-in: the history's definitions.
 */
public class HistoryDefinitions {

    /** Which unread entries a count includes. */
    public enum UnreadCountType {
        ALL,
        INCOMING
    }

    /** Call log filters. */
    public enum CallsFilter {
        NONE,
        TERMINATED,
        MISSED,
        INCOMING,
        OUTGOING
    }

    /** Messaging technology filters. */
    public enum TechFilter {
        NONE,
        RCS,
        XMS
    }
}
