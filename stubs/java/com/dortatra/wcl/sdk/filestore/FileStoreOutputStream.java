// Engine stand-in: writes a file to whichever store its path names.
package com.dortatra.wcl.sdk.filestore;

import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Engine stand-in: writes a file to whichever store its path names.
 */
public class FileStoreOutputStream extends FilterOutputStream {

    public FileStoreOutputStream(FileStorePath filePath) throws IOException {
        super(FileStore.createOutputStream(filePath).getOutputStream());
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }
}
