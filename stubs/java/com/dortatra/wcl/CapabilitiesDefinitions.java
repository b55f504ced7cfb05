package com.dortatra.wcl;

/** Engine stand-in: the capabilities definitions. */
public class CapabilitiesDefinitions {

    /** How capabilities are discovered: OPTIONS requests or fast contacts discovery. */
    public enum CapabilitiesTech {
        TECH_OPTIONS,
        TECH_FCD
    }

    /** Why capabilities are requested. */
    public enum CapabilitiesReason {
        CAPABILITIES_REASON_UNKNOWN
    }
}
