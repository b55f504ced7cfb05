/*
 * Routes file operations to a provider chosen by the path's schema, meaning the text before the
 * first ':'. The static map from schema to IFileStore is filled once when the class loads and is
 * shared by every call. schema() picks the provider key, instance() turns it into a store, and
 * most public methods pass the FileStorePath straight to that store. rename() instead resolves
 * both paths with fullpath() and works on local java.io.File objects, and tempPath() builds a
 * cache location from the schema, a hash of the path and its filename.
 */
package com.dortatra.wcl.sdk.filestore;

import android.text.TextUtils;

import com.dortatra.wcl.AppSettingsHandler;
import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.sdk.filestore.filesystem.FileStoreFS;
import com.dortatra.wcl.sdk.filestore.http.FileStoreHTTP;
import com.dortatra.wcl.sdk.utils.MD5;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class FileStore
{
    private static final String SCHEMA_FILE = "file";

    /**
     * Keys are lowercase schemas. "http" and "https" are bound to two separate FileStoreHTTP
     * instances, and "file" is the fallback key that schema() returns.
     */
    private static HashMap<String, IFileStore> FILESTORE_MAP = new HashMap<String, IFileStore>();

    static
    {
        FILESTORE_MAP.put(SCHEMA_FILE, new FileStoreFS());
        FILESTORE_MAP.put(new String("asset"), new FileStoreAsset());
        FILESTORE_MAP.put(new String("http"), new FileStoreHTTP());
        FILESTORE_MAP.put(new String("https"), new FileStoreHTTP());
        FILESTORE_MAP.put(new String("base64"), new FileStoreBase64());
    }

    public static boolean exists(FileStorePath filePath)
    {
        return instance(filePath).exists(filePath);
    }

    public static String extension(FileStorePath filePath)
    {
        return instance(filePath).extension(filePath);
    }

    public static boolean delete(FileStorePath filePath)
    {
        return instance(filePath).delete(filePath);
    }

    public static String filename(FileStorePath filePath)
    {
        return instance(filePath).filename(filePath);
    }

    public static String fullpath(FileStorePath filePath)
    {
        return instance(filePath).fullpath(filePath);
    }

    public static boolean isBase64(FileStorePath filePath)
    {
        String schema = schema(filePath);
        return "base64".equals(schema);
    }

    public static boolean isHTTP(FileStorePath filePath)
    {
        String schema = schema(filePath);
        return "http".equals(schema) || "https".equals(schema);
    }

    public static void makeUnique(FileStorePath filePath)
    {
        instance(filePath).makeUnique(filePath);
    }

    public static boolean rename(FileStorePath src, FileStorePath dst){
        return rename(src, dst, false);
    }

    /**
     * Returns false without touching disk when either full path is empty.
     */
    public static boolean rename(FileStorePath src, FileStorePath dst, boolean removeDst){

        boolean retVal = false;
        String srcPath = fullpath(src);
        String dstPath = fullpath(dst);

        if(!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(dstPath)){
            File fileSrc = new File(srcPath);
            File fileDst = new File(dstPath);

            // With removeDst set, an existing destination is deleted first; if that delete fails,
            // the rename is not attempted and false is returned.
            if(removeDst && fileDst.exists()){
                if(fileDst.delete()) {
                    retVal = fileSrc.renameTo(fileDst);
                }
            }
            else{
                retVal = fileSrc.renameTo(fileDst);
            }

        }

        return  retVal;
    }

    public static long size(FileStorePath filePath)
    {
        return instance(filePath).size(filePath);
    }

    static IFileStoreInputStream createInputStream(FileStorePath filePath) throws IOException
    {
        IFileStore store = FILESTORE_MAP.get(schema(filePath));

        if (store == null)
            throw new UnsupportedOperationException("Not implemented");

        return store.createInputStream(filePath);
    }

    static IFileStoreOutputStream createOutputStream(FileStorePath filePath) throws IOException
    {
        IFileStore store = FILESTORE_MAP.get(schema(filePath));

        if (store == null)
            throw new UnsupportedOperationException("Not implemented");

        return store.createOutputStream(filePath);
    }

    private static IFileStore instance(FileStorePath filePath)
    {
        // schema() maps unknown or missing prefixes to "file", so a lookup here is keyed by what
        // schema() returns rather than by the raw prefix.
        IFileStore store = FILESTORE_MAP.get(schema(filePath));

        if (store == null)
            throw new UnsupportedOperationException("Not implemented");

        return store;
    }

    public static String schema(FileStorePath filePath)
    {
        String path = filePath.getPath();

        if (path != null)
        {
            // Requiring pos > 0 ignores a leading colon. For ":abc" pos is 0, so the result is
            // "file".
            int pos = path.indexOf(':');
            if (pos > 0)
            {
                String schema = path.substring(0, pos).toLowerCase();
                // An unregistered prefix, such as "c" in "c:\x", falls through to "file" instead
                // of failing.
                if (FILESTORE_MAP.containsKey(schema))
                    return schema;
            }
        }

        return SCHEMA_FILE;
    }

    /**
     * Returns the file path of a temporary file corresponding to the given path.
     *
     * @param filePath The source path
     * @return The local file path
     */
    public static String tempPath(FileStorePath filePath)
    {
        // Files land under a per-schema subfolder, for example <temp>/http. Hashing str() rather
        // than getPath() folds the view, temp filename and metadata into the name, so two views of
        // the same path get different temp files.
        File parent = new File(AppSettingsHandler.getTemporaryFilesPath(), schema(filePath));
        File file = new File(parent, MD5.hash(filePath.str()) + "-" + filename(filePath));

        return file.getAbsolutePath();
    }
}
