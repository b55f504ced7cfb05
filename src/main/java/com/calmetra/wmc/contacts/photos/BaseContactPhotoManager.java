/*
 * Keeps the state shared by contact photo managers: an LRU memory cache of photos sized from the
 * app's memory class, a set of contacts known to have no photo, and a default placeholder photo.
 * The constructor builds the cache, registers for low-memory and theme events, and decodes the
 * placeholder. Low memory empties the cache and starts discarding low-priority loads, and a theme
 * change decodes the placeholder again. Subclasses write through add, whose return value says
 * whether the cache still had room.
 */
package com.calmetra.wmc.contacts.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.IMemoryStateListener;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.themes.ThemesManagerImpl;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseContactPhotoManager implements IMemoryStateListener, ThemesManagerImpl.IAppThemeListener {

    // responsible to keep the contacts list which have the default photo
    protected Set<Long> mDefaultPhotoContacts = new HashSet<>();

    /**
     * Decoded from the current theme's placeholder attribute and replaced on every theme change.
     */
    protected ContactPhotoBitmap mDefaultPhoto;

    // Flag to make sure that only high priority avatar bitmaps are loaded into the cache
    protected boolean mDiscardLowPriorityRequests = false;

    /**
     * Initialised before the constructor body runs, so refreshDefaultPhoto can already use it to
     * decode resources.
     */
    private Context mContext = WmcApplication.getContext();

    protected CustomLruCache mMemoryCache;

    protected AvatarGridBuilder.Shape mAvatarShape = AvatarGridBuilder.Shape.fromConfig(R.attr.contact_avatar_style);

    protected AvatarGridBuilder.PlaceholderStyle mAvatarPlaceholderStyle = AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.contact_avatar_style);

    public BaseContactPhotoManager() {

        // Create memory cache
        // Use 60% of 1/8th of the available memory for this memory cache
        int cacheSize = (int) ((Utils.getMemClass() * 1024 * 1024) / 8 * 0.6);
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "BaseContactPhotoManager",
                "Initializing photo cache. Max size: " + cacheSize + " bytes");
        // Example: a memory class of 64 gives 64 * 1024 * 1024 / 8 * 0.6 = 5033164 after
        // truncation. The limit is measured in the units returned by getBitmapSize.
        mMemoryCache = new CustomLruCache(cacheSize);

        // Register for memory state changes
        WmcApplication.getInstance().subscribeMemoryStateListener(this);

        // Load the default photo
        refreshDefaultPhoto();

        // Subscribe for theme changes
        ThemesManager.getInstance().subscribeThemeChanges(this);

    }

    protected boolean add(long contactId, String entityName, Bitmap avatar) {
        return add(contactId, entityName, avatar, ContactPhotoBitmap.AVATAR_TYPE.PHOTO);
    }

    /**
     * A null avatar marks the contact as having no photo, drops any cached entry and returns true.
     * Otherwise the contact leaves the no-photo set, and a ROUND shape clips the bitmap to a
     * circle sized by its shorter side. Free space is checked before put, so the result describes
     * the cache before insertion, and put still runs when it is false. Example: limit 1000, used
     * 800, photo 300 gives 200 > 300, which is false.
     */
    protected boolean add(long contactId, String entityName, Bitmap avatar, ContactPhotoBitmap.AVATAR_TYPE type) {
        boolean hasFreeSpace = true;

        if (avatar == null) {
            mDefaultPhotoContacts.add(contactId);
            ContactPhotoBitmap cachedPhoto = mMemoryCache.get(contactId);
            if (cachedPhoto != null) {
                mMemoryCache.remove(contactId);
            }
        } else {
            if (mDefaultPhotoContacts.contains(contactId)) {
                mDefaultPhotoContacts.remove(contactId);
            }

            if (mAvatarShape == AvatarGridBuilder.Shape.ROUND) {
                //used to perform square cropping of the image (1:1 ratio)
                int cropSize = Math.min(avatar.getWidth(), avatar.getHeight());
                Bitmap circleBitmap = BitmapUtils.getBitmapClippedCircle(avatar, cropSize, cropSize);
                avatar = circleBitmap;
            }

            ContactPhotoBitmap photo = new ContactPhotoBitmap(avatar, type, entityName);
            hasFreeSpace = mMemoryCache.hasFreeSpace(photo);
            mMemoryCache.put(contactId, photo);
        }

        return hasFreeSpace;
    }

    /**
     * Counts contacts in the no-photo set as cached.
     */
    public boolean isCached(long contactId) {
        return (mDefaultPhotoContacts.contains(contactId) || mMemoryCache
                .get(contactId) != null);
    }

    /**
     * Reloads the default contact photo
     */
    public void refreshDefaultPhoto() {
        int photoId = BaseActivity.getAttributeId(R.attr.avatarDefaultPlaceholder);
        try {
            mDefaultPhoto = decodeDefaultPhoto(photoId, new BitmapFactory.Options());
        } catch (OutOfMemoryError e) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            mDefaultPhoto = decodeDefaultPhoto(photoId, options);
        }
    }

    private ContactPhotoBitmap decodeDefaultPhoto(int resId, BitmapFactory.Options options) {
        return new ContactPhotoBitmap(BitmapFactory.decodeResource(mContext.getResources(), resId, options),
                ContactPhotoBitmap.AVATAR_TYPE.DEFAULT_PLACEHOLDER);
    }

    //------------------------------------------------------------------------------
    // Memory handling
    //------------------------------------------------------------------------------

    @Override
    public void onLowMemory() {
        // The logged size is read before eviction. After this the discard flag stays set until an
        // add finds free space.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "BaseContactPhotoManager",
                "Cleaning contact photos cache: " + mMemoryCache.size() + " bytes will be released");
        // Drop complete contact photos cache from memory
        mMemoryCache.evictAll();
        // Avoid low priority requests to photo provider
        mDiscardLowPriorityRequests = true;

        ReportManagerAPI
                .log(ReportManagerAPI.LogLevel.LL_DEBUG, "BaseContactPhotoManager", "onLowMemory: " +
                        mMemoryCache.toString());
    }

    //------------------------------------------------------------------------------
    // Theme handling
    //------------------------------------------------------------------------------

    @Override
    public void onThemeChanged() {
        refreshDefaultPhoto();
    }

    //------------------------------------------------------------------------------
    // Utils
    //------------------------------------------------------------------------------

    /**
     * Convenience method to get the display name of a contact
     */
    protected String getContactDisplayName(long contactId) {
        // Returns null when the contact is not in ContactManager's cache, and that null name is
        // stored with the photo.
        Contact contact = ContactManager.getInstance().getCachedContactById(contactId);
        return contact == null ? null : contact.getDisplayName();
    }

    /**
     * Extension of the LruCache.
     */
    protected static class CustomLruCache extends LruCache<Long, ContactPhotoBitmap> {
        public CustomLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(Long key, ContactPhotoBitmap value) {
            // Weights each entry by its bitmap size, so maxSize is a budget of bitmap size rather
            // than an entry count.
            return value.getBitmapSize();
        }

        private int getFreeSpace() {
            return maxSize() - size();
        }

        public boolean hasFreeSpace(ContactPhotoBitmap photo) {
            // sizeOf ignores the key, so any value works here. The test is strictly greater, so a
            // photo exactly filling the remaining space reports no room.
            return getFreeSpace() > sizeOf(-1l, photo);
        }

    }

}
