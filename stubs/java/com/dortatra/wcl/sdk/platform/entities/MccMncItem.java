// Engine stand-in: one operator's specific settings, by property name.
package com.dortatra.wcl.sdk.platform.entities;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in: one operator's specific settings, by property name.
 */
public class MccMncItem {

    private final Map<String, String> mProperties = new HashMap<>();

    public String getProperty(String name) {
        return mProperties.get(name);
    }

    public void setProperty(String name, String value) {
        mProperties.put(name, value);
    }
}
