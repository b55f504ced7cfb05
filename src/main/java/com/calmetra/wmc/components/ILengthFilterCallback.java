package com.calmetra.wmc.components;

/**
 * Told when typed text is cut because it exceeds the field's maximum length.
 */
public interface ILengthFilterCallback {

    void onLengthExceeded();

}
