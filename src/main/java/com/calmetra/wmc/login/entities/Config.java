/*
 * Root of a parsed configuration: a version string plus an ordered list of top-level
 * characteristics, appended through addCharacteristic.
 */
package com.calmetra.wmc.login.entities;

import java.util.LinkedList;
import java.util.List;

public class Config {

    private List<ConfigCharacteristic> mCharacteristics;
    private String mVersion;

    /**
     * Starts with an empty list so addCharacteristic works at once; setCharacteristics replaces
     * the list, and later adds go into whatever list was set.
     */
    public Config() {
        setCharacteristics(new LinkedList<ConfigCharacteristic>());
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public List<ConfigCharacteristic> getCharacteristics() {
        return mCharacteristics;
    }

    public void setCharacteristics(List<ConfigCharacteristic> characteristics) {
        this.mCharacteristics = characteristics;
    }

    public void addCharacteristic(ConfigCharacteristic characteristic) {
        this.mCharacteristics.add(characteristic);
    }
}
