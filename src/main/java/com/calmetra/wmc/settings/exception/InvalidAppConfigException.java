package com.calmetra.wmc.settings.exception;

/**
 * Thrown when app_config.xml cannot be read or holds an invalid settings tree; unchecked, as callers bind and look up settings without catching.
 */
public class InvalidAppConfigException extends RuntimeException {

    public InvalidAppConfigException(String message) {
        super(message);
    }
}
