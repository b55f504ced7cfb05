// Engine stand-in: the writable contents a file store opened.
package com.dortatra.wcl.sdk.filestore;

import java.io.OutputStream;

/**
 * Engine stand-in: the writable contents a file store opened.
 */
public interface IFileStoreOutputStream {

    OutputStream getOutputStream();

    static IFileStoreOutputStream of(final OutputStream out) {
        return new IFileStoreOutputStream() {
            @Override
            public OutputStream getOutputStream() {
                return out;
            }
        };
    }
}
