package com.calmetra.wmc.chats.controllers;

/**
 * Interface used to notify when a success action occurs.
 */
public interface IActionSuccess {
    /**
     * Called when an operation is successfully completed.
     */
    void onSuccess();
}
