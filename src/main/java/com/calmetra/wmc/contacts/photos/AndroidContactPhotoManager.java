/*
 * Serves contact photos from the shared memory cache and loads missing ones in the background from
 * the device's contacts. get always returns a photo at once, either the cached one or the default
 * placeholder. On a miss it queues a task on ContactPhotoExecutor, which reads the contact's
 * bitmap or builds an avatar, stores it with add, and calls back with only the contact id, leaving
 * the photo to be read through get. Clean photos are never written to the cache and go straight to
 * their callback. Both cache writes in loadPhoto reassign mDiscardLowPriorityRequests, which later
 * low-priority loads check before doing any work.
 */
package com.calmetra.wmc.contacts.photos;

import android.content.Context;
import android.graphics.Bitmap;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.LocalAvatarGridBuilder;
import com.calmetra.wmc.contacts.AndroidContactsDataSource;
import com.calmetra.wmc.contacts.cb.IContactCleanPhotoLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;

import it.fastweb.tryllo.R;

import java.util.Set;

/**
 * Creates and provides contact photos based on local data available on Android OS.
 */
public class AndroidContactPhotoManager extends BaseContactPhotoManager {

    private AndroidContactsDataSource mContactsDataSource = new AndroidContactsDataSource();

    /**
     * Each id is evicted first and then reloaded at low priority with no callback. While
     * low-priority requests are being discarded, the photo stays uncached until another request
     * loads it.
     */
    public void reloadPhotosCache(Set<Long> contactIds) {
        ReportManagerAPI
                .log(ReportManagerAPI.LogLevel.LL_INFO, "AndroidContactPhotoManager", "loadContactPhotos: Loading contact photos...");

        for (long contactId : contactIds) {
            mMemoryCache.remove(contactId);
            refreshPhoto(contactId);
        }
    }

    /**
     * Never waits for a load. A negative id or a contact known to have no photo gets the default
     * photo, and a cache hit gets the cached entry. A miss also gets the default photo, and a load
     * is queued only when cb is non-null.
     */
    public ContactPhotoBitmap get(long contactId, boolean prioritize, IContactPhotoLoadedCallback cb) {
        ContactPhotoBitmap photo;
        if (contactId < 0) {
            photo = mDefaultPhoto;
        } else if (mDefaultPhotoContacts.contains(contactId)) {
            photo = mDefaultPhoto;
        } else if (mMemoryCache.get(contactId) != null) {
            photo = mMemoryCache.get(contactId);
        } else {
            if (cb != null) {
                ContactPhotoExecutor.getInstance().execute(getLoadPhotoTask(contactId, prioritize, cb));
            }
            photo = mDefaultPhoto;
        }
        return photo;
    }

    /**
     * Always queues a task; the result arrives only through cb and is not cached.
     */
    public void getCleanPhoto(long contactId, boolean prioritize, IContactCleanPhotoLoadedCallback cb) {
        ContactPhotoExecutor.getInstance().execute(getLoadCleanPhotoTask(contactId, prioritize, cb));
    }

    /**
     * Reloads the photo from the contact data source
     *
     * @param contactId the contact id of the photo to reload
     */
    private void refreshPhoto(long contactId) {
        ContactPhotoExecutor.getInstance().execute(getLoadPhotoTask(contactId, false, null));
    }

    /**
     * Reloads the photo from the contact data source
     *
     * @param contactId the contact id of the photo to reload
     */
    public void refreshPhoto(long contactId, boolean prioritize, IContactPhotoLoadedCallback cb) {
        ContactPhotoExecutor.getInstance().execute(getLoadPhotoTask(contactId, prioritize, cb));
    }

    private AndroidContactPhotoTask getLoadPhotoTask(final long contactId,
                                                     boolean prioritize, final IContactPhotoLoadedCallback cb) {
        return new AndroidContactPhotoTask(cb, contactId, prioritize) {
            @Override
            protected void runTask() {
                loadPhoto(getContactId(), isPriority(), getCallback());
            }
        };
    }

    private AndroidContactCleanPhotoTask getLoadCleanPhotoTask(final long contactId,
                                                               boolean prioritize, final IContactCleanPhotoLoadedCallback cb) {
        return new AndroidContactCleanPhotoTask(cb, contactId, prioritize) {
            @Override
            protected void runTask() {
                loadCleanPhoto(getContactId(), getCallback());
            }
        };
    }

    /**
     * Negative ids do nothing and the callback is never called. A missing photo with a callback
     * becomes a generated avatar in the notification avatar shape. Otherwise the bitmap is wrapped
     * as PHOTO, or as DEFAULT_PLACEHOLDER with a null bitmap when none was found.
     */
    private void loadCleanPhoto(final long contactId, final IContactCleanPhotoLoadedCallback cb) {
        if (contactId >= 0) {
            final Bitmap contactPhoto = mContactsDataSource.getContactPhoto(contactId);
            // if a photo was not loaded, generate an avatar
            if (contactPhoto == null && cb != null) {

                AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                        .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_notifications_style))
                        .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.contact_avatar_style))
                        .addContact(contactId);

                AvatarGridBuilder.start(params, new AvatarGridBuilder.AvatarBuilderCallback() {
                    @Override
                    public void onAvatarCreated(Bitmap avatar, ContactPhotoBitmap.AVATAR_TYPE avatarType) {
                        ContactPhotoBitmap photo = new ContactPhotoBitmap(avatar, avatarType, getContactDisplayName(contactId));
                        cb.onPhotoLoaded(photo, contactId);
                    }
                });
            } else {
                ContactPhotoBitmap photo = new ContactPhotoBitmap(contactPhoto, (contactPhoto == null)
                        ? ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER
                        : ContactPhotoBitmap.AVATAR_TYPE.PHOTO, getContactDisplayName(contactId));
                if (cb != null) {
                    cb.onPhotoLoaded(photo, contactId);
                }
            }
        }

    }

    private void loadPhoto(final long contactId, boolean priority, final IContactPhotoLoadedCallback cb) {

        // Runs before any loading, so while the flag is set, low-priority tasks (including those
        // queued by refreshPhoto and reloadPhotosCache) finish without touching the cache or
        // calling back.
        if (mDiscardLowPriorityRequests && !priority) {
            ReportManagerAPI
                    .log(ReportManagerAPI.LogLevel.LL_DEBUG, "AndroidContactPhotoManager",
                            "The cache is full. Discarding low priority requests.");
            return;
        }

        if (contactId >= 0) {
            final Bitmap photo = mContactsDataSource.getContactPhoto(contactId);
            // if a photo was not loaded, generate an avatar
            if (photo != null) {
                // add reports whether there was room before the insert. A full cache therefore
                // turns discarding on, and a write with room to spare turns it off again.
                mDiscardLowPriorityRequests = !add(contactId, getContactDisplayName(contactId), photo);
                if (cb != null) {
                    cb.onPhotoLoaded(contactId);
                }
            } else {
                // Building an avatar needs a current activity. Without one the method only logs:
                // nothing is cached and the callback is never invoked.
                Context context = BaseActivity.getCurrentActivity();
                if (context != null) {
                    AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                            .setShape(mAvatarShape)
                            .setPlaceholderStyle(mAvatarPlaceholderStyle)
                            .addContact(contactId);

                    LocalAvatarGridBuilder.start(params, new AvatarGridBuilder.AvatarBuilderCallback() {
                        @Override
                        public void onAvatarCreated(Bitmap avatar, ContactPhotoBitmap.AVATAR_TYPE avatarType) {
                            mDiscardLowPriorityRequests = !add(contactId, getContactDisplayName(contactId), avatar, avatarType);
                            if (cb != null) {
                                cb.onPhotoLoaded(contactId);
                            }
                        }
                    });
                } else {
                    ReportManagerAPI
                            .log(ReportManagerAPI.LogLevel.LL_WARN, "AndroidContactPhotoManager",
                                    "NULL context, impossible to create avatar");
                }
            }
        }
    }

    /**
     * Leaves mDefaultPhotoContacts unchanged, so a contact marked as having no photo still gets
     * the default from get.
     */
    public void removePhotoFromCache(long contactId) {
        if (mMemoryCache != null) {
            mMemoryCache.remove(contactId);
        }

    }
}
