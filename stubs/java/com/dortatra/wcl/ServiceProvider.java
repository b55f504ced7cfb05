// Engine stand-in: a service provider the user may pick as primary identity.
package com.dortatra.wcl;

/**
 * Engine stand-in: a service provider the user may pick as primary identity.
 */
public class ServiceProvider {

    private final String mNetworkName;
    private final String mCountryName;
    private final String mInternationalPrefix;

    public ServiceProvider(String networkName, String countryName, String internationalPrefix) {
        mNetworkName = networkName;
        mCountryName = countryName;
        mInternationalPrefix = internationalPrefix;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public String getInternationalPrefix() {
        return mInternationalPrefix;
    }
}
