package com.calmetra.wmc.components;

/**
 * Listener that will notify that scroll got to the end.
 */
public interface ICustomScrollViewListener {

    /**
     * Listener that will notify that scroll got to the end.
     */
    void scrollViewOnBottom();

}
