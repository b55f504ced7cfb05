package com.dortatra.wcl.api.filemanager;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;

import java.util.List;

/**
 * Engine stand-in: the files the engine may read to send them. The app registers each file before
 * a transfer; the engine keeps the list.
 */
public class FileManagerAPI {

    /** Lets the engine read path (to send it). */
    public static void registerFile(FileStorePath path) {
        if (path != null) {
            List<String> files = Engine.get().list("filemanager.registered");
            if (!files.contains(path.getPath())) {
                files.add(path.getPath());
            }
        }
    }
}
