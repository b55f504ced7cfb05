package com.calmetra.wmc.utils;

import java.io.InputStream;

/**
 * Reading of the configuration files the application ships in its assets
 */
public class CipherUtils {

    /**
     * The configuration assets ship in plain form, so their stream is read as it is.
     *
     * @param in Stream of a configuration asset
     * @return Stream with the configuration's content
     */
    public static InputStream decryptStream(InputStream in) {
        return in;
    }
}
