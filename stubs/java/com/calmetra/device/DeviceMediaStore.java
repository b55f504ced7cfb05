// Stand-in for the device's media store: Robolectric hosts none. Registered by the host's part (the
// start and the tests), which puts the device's sounds in it.
package com.calmetra.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Stand-in for the device's media store (Robolectric hosts none): the audio, images and video of
 * each volume ({@code content://media/VOLUME/KIND/media[/ID]}) in one in-memory SQLite table, with
 * the columns the app and the platform's ringtones read and write. Every change is notified on its
 * URI.
 */
public class DeviceMediaStore extends ContentProvider {

    private static final int MEDIA = 1, MEDIA_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(MediaStore.AUTHORITY, "*/*/media", MEDIA);
        MATCHER.addURI(MediaStore.AUTHORITY, "*/*/media/#", MEDIA_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // With a null name the helper opens an in-memory database, so rows last only as long as
        // this provider object, unlike the device's media store, which keeps them on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, kind TEXT, "
                        + "title TEXT, _display_name TEXT, mime_type TEXT, _data TEXT, _size INTEGER, duration INTEGER, "
                        + "datetaken INTEGER, orientation INTEGER, latitude REAL, longitude REAL, "
                        + "is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query("files", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A collection URI gives null in this stub, where the platform's media store answers a
        // directory type such as vnd.android.cursor.dir/audio.
        if (MATCHER.match(uri) != MEDIA_ID) {
            return null;
        }
        return DatabaseUtils.stringForQuery(mHelper.getReadableDatabase(), "SELECT mime_type FROM files WHERE "
                + where(uri, null), args(uri, null));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != MEDIA) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The row holds only the caller's values plus volume and kind; the platform's store also
        // fills in columns such as date_added itself.
        ContentValues row = new ContentValues(values);
        row.put("volume", uri.getPathSegments().get(0));
        row.put("kind", uri.getPathSegments().get(1));
        Uri added = ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insertOrThrow("files", null, row));
        getContext().getContentResolver().notifyChange(added, null);
        return added;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("files", values, where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("files", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** The rows of the URI's volume and kind (and id), that also meet selection. */
    private static String where(Uri uri, String selection) {
        int match = MATCHER.match(uri);
        if (match != MEDIA && match != MEDIA_ID) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return "volume = ? AND kind = ?" + (match == MEDIA_ID ? " AND _id = ?" : "")
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        String[] args = MATCHER.match(uri) == MEDIA_ID
                ? new String[] {uri.getPathSegments().get(0), uri.getPathSegments().get(1), uri.getLastPathSegment()}
                : new String[] {uri.getPathSegments().get(0), uri.getPathSegments().get(1)};
        return selectionArgs == null ? args : DatabaseUtils.appendSelectionArgs(args, selectionArgs);
    }
}
