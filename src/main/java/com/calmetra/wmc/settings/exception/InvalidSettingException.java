package com.calmetra.wmc.settings.exception;

/**
 * Thrown when a setting is used in a way its type does not allow; unchecked, as callers bind and look up settings without catching.
 */
public class InvalidSettingException extends RuntimeException {

    public InvalidSettingException(String message) {
        super(message);
    }
}
