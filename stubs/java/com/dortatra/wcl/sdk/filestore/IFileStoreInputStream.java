// Engine stand-in: the readable contents a file store opened.
package com.dortatra.wcl.sdk.filestore;

import java.io.InputStream;

/**
 * Engine stand-in: the readable contents a file store opened.
 */
public interface IFileStoreInputStream {

    InputStream getInputStream();

    static IFileStoreInputStream of(final InputStream in) {
        return new IFileStoreInputStream() {
            @Override
            public InputStream getInputStream() {
                return in;
            }
        };
    }
}
