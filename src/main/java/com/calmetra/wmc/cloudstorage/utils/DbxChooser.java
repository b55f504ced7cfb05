package com.calmetra.wmc.cloudstorage.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's side of the Dropbox Chooser: the actions that open the Dropbox app's chooser and the
 * reading of the file it hands back.
 */
public class DbxChooser {

    /**
     * What the chooser returns: each type is the action of the chooser intent.
     */
    public enum ResultType {
        /** A link to a preview page of the file */
        PREVIEW_LINK("com.dropbox.android.intent.action.GET_PREVIEW"),
        /** A direct link to the file's content (expires after some hours) */
        DIRECT_LINK("com.dropbox.android.intent.action.GET_DIRECT"),
        /** A local copy of the file */
        FILE_CONTENT("com.dropbox.android.intent.action.GET_CONTENT");

        public final String action;

        ResultType(String action) {
            this.action = action;
        }
    }

    /**
     * The file picked in the chooser, read from the result intent.
     */
    public static class Result {

        private final Bundle mResult;

        public Result(Intent intent) {
            Bundle result = null;
            if (intent != null) {
                Parcelable[] results = intent.getParcelableArrayExtra("EXTRA_CHOOSER_RESULTS");
                if (results != null && results.length > 0 && results[0] instanceof Bundle) {
                    result = (Bundle) results[0];
                }
            }
            mResult = result != null ? result : new Bundle();
        }

        /**
         * The link to the file, or null.
         */
        public Uri getLink() {
            return mResult.getParcelable("uri");
        }

        /**
         * The file's size in bytes, or -1 if unknown.
         */
        public long getSize() {
            return mResult.getLong("bytes", -1);
        }

        /**
         * The thumbnails of the file by size ("64x64", "200x200", "640x480"); empty if none.
         */
        public Map<String, Uri> getThumbnails() {
            Map<String, Uri> thumbnails = new HashMap<>();
            Bundle bundle = mResult.getBundle("thumbnails");
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value instanceof Uri) {
                        thumbnails.put(key, (Uri) value);
                    }
                }
            }
            return thumbnails;
        }
    }
}
