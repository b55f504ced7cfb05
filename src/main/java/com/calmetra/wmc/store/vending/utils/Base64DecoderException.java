package com.calmetra.wmc.store.vending.utils;

/**
 * Exception thrown when Base64 decoding fails.
 */
public class Base64DecoderException extends Exception {
    /**
     * This is a checked exception, so callers must handle malformed input.
     */
    public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
