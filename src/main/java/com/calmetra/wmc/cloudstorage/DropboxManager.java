package com.calmetra.wmc.cloudstorage;

import android.net.Uri;

import com.calmetra.wmc.cloudstorage.utils.DbxChooser;
import com.calmetra.wmc.config.ConfigurationCache;

import java.util.Map;

/**
 * Dropbox access through the Dropbox app (chooser and sharing): the app key to present, the app's
 * package and the thumbnail of a picked file.
 */
public class DropboxManager {

    private static final String DROPBOX_PACKAGE_NAME = "com.dropbox.android";

    /**
     * Thumbnail size preferred for the chat preview.
     */
    private static final String THUMBNAIL_SIZE = "200x200";

    private static volatile DropboxManager sInstance;

    private DropboxManager() {
    }

    public static DropboxManager getInstance() {
        if (sInstance == null) {
            synchronized (DropboxManager.class) {
                if (sInstance == null) {
                    sInstance = new DropboxManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * The app key registered with Dropbox, from the configuration.
     */
    public String getDropboxAppKey() {
        return ConfigurationCache.INSTANCE.getDropboxAPIKey();
    }

    /**
     * The package of the Dropbox app.
     */
    public String getDropboxPackageName() {
        return DROPBOX_PACKAGE_NAME;
    }

    /**
     * The link of the picked file's thumbnail (200x200 if there, else any), or null if it has none.
     */
    public Uri getThumbnailLink(DbxChooser.Result result) {
        Map<String, Uri> thumbnails = result.getThumbnails();
        if (thumbnails.containsKey(THUMBNAIL_SIZE)) {
            return thumbnails.get(THUMBNAIL_SIZE);
        }
        return thumbnails.isEmpty() ? null : thumbnails.values().iterator().next();
    }
}
