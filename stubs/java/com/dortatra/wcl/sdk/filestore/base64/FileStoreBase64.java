// Engine stand-in: contents carried inline in the path ("base64:" followed by the data).
package com.dortatra.wcl.sdk.filestore.base64;

import android.util.Base64;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Engine stand-in: contents carried inline in the path ("base64:" followed by the data).
 */
public class FileStoreBase64 implements IFileStore {

    private static final String SCHEMA = "base64:";

    private static byte[] data(FileStorePath filePath) {
        String path = filePath.getPath() == null ? "" : filePath.getPath();
        String encoded = path.startsWith(SCHEMA) ? path.substring(SCHEMA.length()) : path;
        try {
            return Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public boolean exists(FileStorePath filePath) {
        return data(filePath) != null;
    }

    @Override
    public String filename(FileStorePath filePath) {
        return "";
    }

    @Override
    public long size(FileStorePath filePath) {
        byte[] data = data(filePath);
        return data == null ? 0 : data.length;
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException {
        byte[] data = data(filePath);
        if (data == null) {
            throw new IOException("not base64 data");
        }
        return IFileStoreInputStream.of(new ByteArrayInputStream(data));
    }

    /** Writing replaces the path's data with what was written, once the stream is closed. */
    @Override
    public IFileStoreOutputStream createOutputStream(final FileStorePath filePath) throws IOException {
        return IFileStoreOutputStream.of(new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                super.close();
                filePath.setPath(SCHEMA + Base64.encodeToString(toByteArray(), Base64.NO_WRAP));
            }
        });
    }
}
