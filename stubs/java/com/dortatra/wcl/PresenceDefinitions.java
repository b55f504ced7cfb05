package com.dortatra.wcl;

/** Engine stand-in: the presence definitions. */
public class PresenceDefinitions {

    /** Result of a presence operation. */
    public enum PresenceDataResult {
        RESULT_SUCCESS,
        RESULT_FAILURE
    }
}
