package com.calmetra.wmc.utils;

/**
 * Updates values inside using reference.
 */
public class MutableInteger {
    /**
     * Public so that a callee can set a value the caller reads back.
     */
    public int value;

    public MutableInteger(int initialValue) {
        this.value = initialValue;
    }
}
