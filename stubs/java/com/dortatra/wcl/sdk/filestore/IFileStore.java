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

    /** What follows the file name's last dot ("" for none). */
    default String extension(FileStorePath filePath) {
        String name = filename(filePath);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** A read-only store deletes nothing. */
    default boolean delete(FileStorePath filePath) {
        return false;
    }

    String filename(FileStorePath filePath);

    default String fullpath(FileStorePath filePath) {
        return filePath.getPath();
    }

    /** A read-only store makes no new paths. */
    default void makeUnique(FileStorePath filePath) {
    }

    long size(FileStorePath filePath);

    IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException;

    IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws IOException;
}
