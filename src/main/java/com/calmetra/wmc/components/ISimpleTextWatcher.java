package com.calmetra.wmc.components;

/**
 * Very simple text watcher interface.
 *
 */
public interface ISimpleTextWatcher {

    /**
     * Aftermath holder. Do not keep long operations here!
     * @param text new text
     */
    void afterTextChanged(final String text);

}
