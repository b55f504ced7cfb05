// Engine stand-in: files behind an HTTP(S) URL, read only.
package com.dortatra.wcl.sdk.filestore.http;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.IFileStore;
import com.dortatra.wcl.sdk.filestore.IFileStoreInputStream;
import com.dortatra.wcl.sdk.filestore.IFileStoreOutputStream;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Engine stand-in: files behind an HTTP(S) URL, read only.
 */
public class FileStoreHTTP implements IFileStore {

    private static HttpURLConnection open(FileStorePath filePath, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(filePath.getPath()).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    @Override
    public boolean exists(FileStorePath filePath) {
        try {
            HttpURLConnection connection = open(filePath, "HEAD");
            try {
                return connection.getResponseCode() / 100 == 2;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public String filename(FileStorePath filePath) {
        try {
            String path = new URL(filePath.getPath()).getPath();
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (IOException e) {
            return "";
        }
    }

    @Override
    public long size(FileStorePath filePath) {
        try {
            HttpURLConnection connection = open(filePath, "HEAD");
            try {
                return connection.getContentLength();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException {
        return IFileStoreInputStream.of(open(filePath, "GET").getInputStream());
    }

    @Override
    public IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws IOException {
        throw new IOException("HTTP files are read only");
    }
}
