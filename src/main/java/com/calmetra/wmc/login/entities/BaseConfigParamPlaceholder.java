package com.calmetra.wmc.login.entities;

/**
 * Base entity class for any placeholder found on the config xml
 *
 */
public abstract class BaseConfigParamPlaceholder {

    /**
     * Enumeration with the possible placeholder types
     */
    public enum DataType {
        STRING, INTEGER, BOOLEAN, CHECKBOX;

        public static DataType fromString(String type) {
            if ("string".equalsIgnoreCase(type)) {
                return STRING;
            } else if ("integer".equalsIgnoreCase(type)) {
                return INTEGER;
            } else if ("bool".equalsIgnoreCase(type) || "boolean".equalsIgnoreCase(type)) {
                return BOOLEAN;
            } else if ("checkbox".equalsIgnoreCase(type)) {
                return CHECKBOX;
            } else {
                return null;
            }
        }
    }

    /**
     * Variable that identifies the placeholder name, used for displaying
     */
    protected String mName;

    /**
     * Variable that identifies the placeholder position
     */
    protected int mPosition;

    /**
     * Variable that identifies the placeholder type
     */
    protected DataType mType;

    /**
     * Variable that identifies the placeholder hint, used for displaying what should be written
     * on the placeholder value
     */
    protected String mHint;

    /**
     * Default constructor
     *
     * @param name the placeholder name
     * @param position the placeholder position
     * @param type the placeholder type
     * @param hint the placeholder hint
     */
    public BaseConfigParamPlaceholder(String name, int position, DataType type, String hint) {
        mName = name;
        mPosition = position;
        mType = type;
        mHint = hint;
    }

    /**
     * Gets the placeholder name
     *
     * @return String with the placeholder name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the placeholder position
     *
     * @return integer with the placeholder position
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Gets the placeholder {@link DataType}
     *
     * @return {@link DataType} variable that identifies the placeholder type
     */
    public DataType getType() {
        return mType;
    }

    /**
     * Gets the placeholder hint
     *
     * @return String with the placeholder hint
     */
    public String getHint() {
        return mHint;
    }

    @Override
    public String toString() {
        return "ConfigParamPlaceholder [name=" + mName + ", position=" + mPosition + ", type="
                + mType + ", hint=" + mHint + "]";
    }

}
