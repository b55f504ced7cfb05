// Engine stand-in: a capability feature, compared by its name.
package com.dortatra.wcl;

/**
 * Engine stand-in: a capability feature, compared by its name.
 */
public class Feature {

    private final String mName;

    public Feature(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /** The feature's descriptor (its name), as the app lists a peer's features. */
    public String getDescriptor() {
        return mName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Feature && String.valueOf(mName).equals(String.valueOf(((Feature) other).mName));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mName).hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
