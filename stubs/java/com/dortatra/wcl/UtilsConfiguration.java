// Engine stand-in: the number and URI rules of the current configuration (country code, dial
// prefixes, default domain, URI schemas).
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: the number and URI rules of the current configuration (country code, dial
 * prefixes, default domain, URI schemas).
 */
public class UtilsConfiguration {

    private final Configuration mConfig;

    public UtilsConfiguration(Configuration config) {
        mConfig = config;
    }

    public String getCountryCode() {
        return mConfig.getString("/wcl/utils/countrycode", "39");
    }

    public List<String> getInternationalDialPrefixes() {
        List<String> prefixes = new ArrayList<>();
        for (String prefix : mConfig.getString("/wcl/utils/intdialprefixes", "00").split(",")) {
            if (!prefix.trim().isEmpty()) {
                prefixes.add(prefix.trim());
            }
        }
        return prefixes;
    }

    public boolean getInternationalReplaceByCountryCode() {
        return mConfig.getInt("/wcl/utils/intreplacebycc", 0) > 0;
    }

    public boolean getAllowCountryCodeDup() {
        return mConfig.getInt("/wcl/utils/allowccdup", 0) > 0;
    }

    public String getShortCodeRegex() {
        return mConfig.getString("/wcl/utils/shortcoderegex", "^[0-9]{3,6}$");
    }

    public String getDefaultDomain() {
        return mConfig.getString("/application/ims/homedomain", "localhost");
    }

    public URIUtils.Schema getIntNumberSchema() {
        return URIUtils.Schema.fromString(mConfig.getString("/wcl/utils/intnumberschema", "tel"));
    }

    public URIUtils.Schema getNatNumberSchema() {
        return URIUtils.Schema.fromString(mConfig.getString("/wcl/utils/natnumberschema", "tel"));
    }

    public boolean getUriEnforceInternationalFormat() {
        return mConfig.getInt("/wcl/utils/uriforceinternational", 1) > 0;
    }
}
