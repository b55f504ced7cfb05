package com.dortatra.wcl;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in: the capabilities of one peer as the engine knows them. A peer the network
 * side never described has no features and the status UA_SC_NOT_FOUND (unknown).
 */
public class Capabilities implements Serializable {

    private static final long serialVersionUID = 1L;

    private final URI mUri;
    private final HashMap<Feature, Boolean> mFeatures;
    private final UserAgentDefines.UAStatusCode mStatus;
    private final Date mLastUpdated;
    private final Date mLastActiveDate;

    public Capabilities(URI uri, Map<Feature, Boolean> features, UserAgentDefines.UAStatusCode status,
                        Date lastUpdated, Date lastActiveDate) {
        mUri = uri;
        mFeatures = new HashMap<>(features);
        mStatus = status;
        mLastUpdated = lastUpdated;
        mLastActiveDate = lastActiveDate;
    }

    public URI getUri() {
        return mUri;
    }

    public Map<Feature, Boolean> getFeaturesF() {
        return mFeatures;
    }

    /**
     * @return UA_SC_OK for an RCS user, UA_SC_OFFLINE for a peer the network knows without RCS,
     *         UA_SC_NOT_FOUND for a peer the network never described.
     */
    public UserAgentDefines.UAStatusCode getStatus() {
        return mStatus;
    }

    public Date getLastupdated() {
        return mLastUpdated;
    }

    public Date getLastActiveDate() {
        return mLastActiveDate;
    }
}
