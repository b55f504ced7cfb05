// Engine stand-in: files on the device's file system ("file:" paths or plain paths).
package com.dortatra.wcl.sdk.filestore.filesystem;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Engine stand-in: files on the device's file system ("file:" paths or plain paths).
 */
public class FileStoreFS implements IFileStore {

    protected File file(FileStorePath filePath) {
        String path = filePath.getPath();
        if (path != null && path.startsWith("file://")) {
            path = path.substring("file://".length());
        } else if (path != null && path.startsWith("file:")) {
            path = path.substring("file:".length());
        }
        return new File(path == null ? "" : path);
    }

    @Override
    public boolean exists(FileStorePath filePath) {
        return file(filePath).exists();
    }

    @Override
    public boolean delete(FileStorePath filePath) {
        return file(filePath).delete();
    }

    @Override
    public String filename(FileStorePath filePath) {
        return file(filePath).getName();
    }

    @Override
    public String fullpath(FileStorePath filePath) {
        return file(filePath).getAbsolutePath();
    }

    /** Renames the path to the first free "name-N.ext" next to it. */
    @Override
    public void makeUnique(FileStorePath filePath) {
        File file = file(filePath);
        if (!file.exists()) {
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot);
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + "-" + i + ext);
            if (!candidate.exists()) {
                filePath.setPath(candidate.getAbsolutePath());
                return;
            }
        }
    }

    @Override
    public long size(FileStorePath filePath) {
        return file(filePath).length();
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException {
        return IFileStoreInputStream.of(new FileInputStream(file(filePath)));
    }

    @Override
    public IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws IOException {
        File file = file(filePath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return IFileStoreOutputStream.of(new FileOutputStream(file));
    }
}
