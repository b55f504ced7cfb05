package com.calmetra.wmc.utils;

/**
 * This class is used to handle the font size customization
 */
public class FontSize {

    /** Font size */
    private String mName;
    private float mRatio;

    /**
     * Constructor
     *
     * @param name The font size name
     * @param ratio The font size ratio
     */
    public FontSize(String name, float ratio) {
        // Both values are kept exactly as passed. The ratio is not range-checked, and the name may
        // be null.
        mName = name;
        mRatio = ratio;
    }

    /**
     * Gets the name
     *
     * @return String with the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the ratio
     *
     * @return float value with the ratio
     */
    public float getRatio() {
        return mRatio;
    }
}
