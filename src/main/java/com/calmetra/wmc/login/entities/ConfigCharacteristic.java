/*
 * A typed node of the configuration tree that holds its own parameters and nested child
 * characteristics, with a depth-first name lookup across the subtree.
 */
package com.calmetra.wmc.login.entities;

import java.util.ArrayList;
import java.util.List;

public class ConfigCharacteristic {

    private String mType;
    private List<ConfigParam> mParams = new ArrayList<ConfigParam>();
    private List<ConfigCharacteristic> mCharacteristics = new ArrayList<ConfigCharacteristic>();

    public ConfigCharacteristic(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    public List<ConfigParam> getParams() {
        return mParams;
    }

    public void addParam(ConfigParam param) {
        mParams.add(param);
    }

    public boolean hasCharacteristics() {
        return !mCharacteristics.isEmpty();
    }

    public List<ConfigCharacteristic> getCharacteristics() {
        return mCharacteristics;
    }

    public void addCharacteristic(ConfigCharacteristic entry) {
        mCharacteristics.add(entry);
    }

    /**
     * Depth-first search: parameters of this node win over any child, and children are tried in
     * insertion order, so with duplicate names the first one met is returned; null if none match.
     * Each parameter name must be non-null, since equals is called on it.
     */
    public ConfigParam getParam(String paramName) {
        // Search into the parameter list first
        for (ConfigParam pInfo : mParams) {
            if (pInfo.getName().equals(paramName))
                return pInfo;
        }

        // Search recursively into child characteristics
        for (ConfigCharacteristic ci : mCharacteristics) {
            ConfigParam pInfo = ci.getParam(paramName);
            if (pInfo != null)
                return pInfo;
        }

        // Nothing was found
        return null;
    }

    @Override
    public String toString() {
        return "ConfigCharacteristic [mType=" + mType + "]";
    }

}
