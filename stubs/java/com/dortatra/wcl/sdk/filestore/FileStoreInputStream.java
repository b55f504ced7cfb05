// Engine stand-in: reads a file from whichever store its path names.
package com.dortatra.wcl.sdk.filestore;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Engine stand-in: reads a file from whichever store its path names.
 */
public class FileStoreInputStream extends FilterInputStream {

    public FileStoreInputStream(FileStorePath filePath) throws IOException {
        super(FileStore.createInputStream(filePath).getInputStream());
    }
}
