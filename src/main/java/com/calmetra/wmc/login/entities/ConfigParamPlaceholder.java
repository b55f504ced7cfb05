package com.calmetra.wmc.login.entities;

/**
 * Entity class for the placeholder found on the config xml
 *
 */
public class ConfigParamPlaceholder extends BaseConfigParamPlaceholder {

    /**
     * Variable that identifies the default value of the placeholder
     */
    private String mDefaultValue;

    /**
     * Default constructor
     *
     * @param name the placeholder name
     * @param position the placeholder position
     * @param type the placeholder type
     * @param hint the placeholder hint
     * @param defaultValue the placeholder default value
     */
    public ConfigParamPlaceholder(String name, int position, DataType type, String hint, String defaultValue) {
        super(name, position, type, hint);
        mDefaultValue = defaultValue;
    }

    /**
     * Gets the placeholder default value
     *
     * @return String with the placeholder default value
     */
    public String getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public String toString() {
        return "ConfigParamPlaceholder [name=" + mName + ", position=" + mPosition + ", type="
                + mType + ", hint=" + mHint + ", defaultValue=" + mDefaultValue+ "]";
    }

}
