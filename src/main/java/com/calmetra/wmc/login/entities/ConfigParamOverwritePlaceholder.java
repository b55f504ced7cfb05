package com.calmetra.wmc.login.entities;

/**
 * Entity class for the Overwrite placeholder found on the config xml
 *
 */
public class ConfigParamOverwritePlaceholder extends BaseConfigParamPlaceholder {

    /**
     * Variable that identifies if this placeholder value should be overwritten
     */
    private boolean mOverwrite;

    /**
     * Default constructor
     *
     * @param name the placeholder name
     * @param position the placeholder position
     * @param type the placeholder type
     * @param hint the placeholder hint
     * @param overwrite boolean that verifies if the placeholder value should be overwrite
     */
    public ConfigParamOverwritePlaceholder(String name, int position, DataType type, String hint, boolean overwrite) {
        super(name, position, type, hint);
        mOverwrite = overwrite;
    }

    /**
     * Gets the placeholder overwrite value
     *
     * @return boolean value that will be used as an overwrite for the current value
     */
    public boolean overwrite() {
        return mOverwrite;
    }

    @Override
    public String toString() {
        return "ConfigParamOverwritePlaceholder [name=" + mName + ", position=" + mPosition + ", type="
                + mType + ", hint=" + mHint + ", mOverwrite=" + mOverwrite + "]";
    }
}
