package com.calmetra.wmc.contacts.photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.contacts.cb.IContactCleanPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides contact photos of the network address book: each contact's picture is a file whose
 * path the NAB gives.
 */
public class NABContactPhotoManager extends BaseContactPhotoManager {

    /**
     * Picture path of each contact that has one.
     */
    private Map<Long, String> mPaths = new ConcurrentHashMap<>();

    /**
     * Never blocks. Contacts without a cached photo get the default photo; a load is queued when
     * the contact has a picture and cb is non-null.
     */
    public ContactPhotoBitmap get(long contactId, boolean prioritize, IContactPhotoLoadedCallback cb) {
        ContactPhotoBitmap photo = contactId < 0 ? null : mMemoryCache.get(contactId);
        if (photo != null) {
            return photo;
        }
        if (contactId >= 0 && cb != null && mPaths.containsKey(contactId)) {
            ContactPhotoExecutor.getInstance().execute(getLoadPhotoTask(contactId, prioritize, cb));
        }
        return mDefaultPhoto;
    }

    /**
     * The photo read from its file, bypassing the cache, delivered through cb.
     */
    public void getCleanPhoto(final long contactId, boolean prioritize, IContactCleanPhotoLoadedCallback cb) {
        ContactPhotoExecutor.getInstance().execute(new AndroidContactCleanPhotoTask(cb, contactId, prioritize) {
            @Override
            protected void runTask() {
                Bitmap bitmap = decode(mPaths.get(contactId));
                if (getCallback() != null) {
                    getCallback().onPhotoLoaded(bitmap == null ? mDefaultPhoto
                            : new ContactPhotoBitmap(bitmap, ContactPhotoBitmap.AVATAR_TYPE.PHOTO,
                            getContactDisplayName(contactId)), contactId);
                }
            }
        });
    }

    /**
     * @return The picture path of the contact, or null.
     */
    public String getPath(long contactId) {
        return mPaths.get(contactId);
    }

    /**
     * Records the picture of a contact and loads it into the cache; cb is told once it is there.
     * A contact without picture gets the default photo.
     */
    public void scheduleAdd(long contactId, boolean prioritize, FileStorePath picturePath, IContactPhotoLoadedCallback cb) {
        String path = picturePath == null ? null : picturePath.getPath();
        if (TextUtils.isEmpty(path)) {
            mPaths.remove(contactId);
            add(contactId, getContactDisplayName(contactId), null);
            if (cb != null) {
                cb.onPhotoLoaded(contactId);
            }
            return;
        }
        mPaths.put(contactId, path);
        ContactPhotoExecutor.getInstance().execute(getLoadPhotoTask(contactId, prioritize, cb));
    }

    private AndroidContactPhotoTask getLoadPhotoTask(final long contactId, boolean prioritize,
                                                     IContactPhotoLoadedCallback cb) {
        return new AndroidContactPhotoTask(cb, contactId, prioritize) {
            @Override
            protected void runTask() {
                Bitmap bitmap = decode(mPaths.get(contactId));
                mDiscardLowPriorityRequests = !add(contactId, getContactDisplayName(contactId), bitmap);
                if (getCallback() != null) {
                    getCallback().onPhotoLoaded(contactId);
                }
            }
        };
    }

    private static Bitmap decode(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            ReportManagerAPI.warn("NABContactPhotoManager", "Unreadable contact picture: " + path);
        }
        return bitmap;
    }
}
