package com.calmetra.wmc.components;

/**
 * Message input delete listener.
 *
 */
public interface IInputMessageDeleteListener {

    /**
     * Called when delete button is pressed.
     */
    void onDelete();

    /**
     * Called when delete all button is pressed.
     */
    void onDeleteAll();

}
