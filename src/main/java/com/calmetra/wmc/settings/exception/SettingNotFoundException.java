package com.calmetra.wmc.settings.exception;

/**
 * Thrown when no setting has the requested id; unchecked, as callers bind and look up settings without catching.
 */
public class SettingNotFoundException extends RuntimeException {

    public SettingNotFoundException(String message) {
        super(message);
    }
}
