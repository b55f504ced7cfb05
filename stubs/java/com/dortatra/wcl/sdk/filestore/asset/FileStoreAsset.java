// Engine stand-in: files among the application's assets ("asset:" paths), read only.
package com.dortatra.wcl.sdk.filestore.asset;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Engine stand-in: files among the application's assets ("asset:" paths), read only.
 */
public class FileStoreAsset implements IFileStore {

    private static final String SCHEMA = "asset:";

    /** The path of an asset. */
    public static FileStorePath create(String assetPath) {
        return new FileStorePath(SCHEMA + assetPath, FileStorePath.View.ORIGINAL);
    }

    private static String asset(FileStorePath filePath) {
        String path = filePath.getPath() == null ? "" : filePath.getPath();
        path = path.startsWith(SCHEMA) ? path.substring(SCHEMA.length()) : path;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    @Override
    public boolean exists(FileStorePath filePath) {
        try (InputStream in = COMLib.getContext().getAssets().open(asset(filePath))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String filename(FileStorePath filePath) {
        String path = asset(filePath);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public long size(FileStorePath filePath) {
        long size = 0;
        try (InputStream in = COMLib.getContext().getAssets().open(asset(filePath))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                size += n;
            }
        } catch (IOException e) {
            return 0;
        }
        return size;
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException {
        return IFileStoreInputStream.of(COMLib.getContext().getAssets().open(asset(filePath)));
    }

    @Override
    public IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws IOException {
        throw new IOException("assets are read only");
    }
}
