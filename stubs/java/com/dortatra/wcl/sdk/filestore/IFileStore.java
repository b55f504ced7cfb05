// Engine stand-in: one kind of file storage (file system, assets, HTTP, inline base64), chosen by
// the path's schema.
package com.dortatra.wcl.sdk.filestore;

import java.io.IOException;

/**
 * Engine stand-in: one kind of file storage (file system, assets, HTTP, inline base64), chosen by
 * the path's schema.
 */
public interface IFileStore {

    boolean exists(FileStorePath filePath);

    String extension(FileStorePath filePath);

    boolean delete(FileStorePath filePath);

    String filename(FileStorePath filePath);

    String fullpath(FileStorePath filePath);

    void makeUnique(FileStorePath filePath);

    long size(FileStorePath filePath);

    IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException;

    IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws IOException;
}
