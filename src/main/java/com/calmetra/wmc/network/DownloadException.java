/*
 * A checked IOException subtype that carries only a message string.
 */
package com.calmetra.wmc.network;

import java.io.IOException;

public class DownloadException extends IOException {

    public DownloadException(String desc) {
        super(desc);
    }
}
