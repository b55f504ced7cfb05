// Engine stand-in: a snapshot of the engine's configuration, read by path
// ("/application/im/maxsize1to1": the characteristic types, then the parameter's name).
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: a snapshot of the engine's configuration, read by path
 * ("/application/im/maxsize1to1": the characteristic types, then the parameter's name).
 */
public class Configuration {

    /** The configuration has no value at the asked path. */
    public static class ConfigNotFound extends Exception {
        public ConfigNotFound(String key) {
            super(key);
        }
    }

    /** The service profile the configuration describes. */
    public enum Profile {
        PROFILE_JOYN,
        PROFILE_BLACKBIRD
    }

    private final Map<String, String> mValues;

    public Configuration(Map<String, String> values) {
        mValues = new HashMap<>(values);
    }

    public String getString(String key) throws ConfigNotFound {
        String value = mValues.get(key);
        if (value == null) {
            throw new ConfigNotFound(key);
        }
        return value;
    }

    public int getInt(String key) throws ConfigNotFound {
        try {
            return Integer.parseInt(getString(key).trim());
        } catch (NumberFormatException e) {
            throw new ConfigNotFound(key);
        }
    }

    public boolean getBoolean(String key) throws ConfigNotFound {
        String value = getString(key).trim();
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /** The values at format with index 1, 2, 3... until the first missing one. */
    public List<String> getIndexedStringList(String format) throws ConfigNotFound {
        List<String> values = new ArrayList<>();
        for (int i = 1; mValues.containsKey(String.format(format, i)); i++) {
            values.add(mValues.get(String.format(format, i)));
        }
        if (values.isEmpty()) {
            throw new ConfigNotFound(format);
        }
        return values;
    }

    /** The user's own identity, as provisioned. */
    public URI getPreferredUserIdentity() throws ConfigNotFound {
        return new URI(getString("/application/public_user_identity_list/public_user_identity"));
    }

    public Profile getProfile() {
        return "blackbird".equalsIgnoreCase(mValues.get("/application/serviceproviderext/profile"))
                ? Profile.PROFILE_BLACKBIRD : Profile.PROFILE_JOYN;
    }

    /** The value at key, or defaultValue. */
    public String getString(String key, String defaultValue) {
        String value = mValues.get(key);
        return value == null ? defaultValue : value;
    }

    /** The value at key, or defaultValue. */
    public int getInt(String key, int defaultValue) {
        try {
            return getInt(key);
        } catch (ConfigNotFound e) {
            return defaultValue;
        }
    }
}
