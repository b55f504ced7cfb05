package com.calmetra.wmc.contacts.entities;

import android.graphics.Bitmap;

/**
 * A contact photo with the kind of image it holds.
 */
public class ContactPhotoBitmap {

    /**
     * Kind of image: the contact's own photo, a placeholder generated from the name or the
     * default placeholder.
     */
    public enum AVATAR_TYPE {
        PHOTO,
        GENERATED_PLACEHOLDER,
        DEFAULT_PLACEHOLDER
    }

    private Bitmap mAvatar;

    private AVATAR_TYPE mAvatarType;

    /**
     * Name of the contact (or entity) the photo belongs to.
     */
    private String mEntityName;

    public ContactPhotoBitmap(Bitmap avatar, AVATAR_TYPE avatarType, String entityName) {
        mAvatar = avatar;
        mAvatarType = avatarType;
        mEntityName = entityName;
    }

    public ContactPhotoBitmap(Bitmap avatar, AVATAR_TYPE avatarType) {
        this(avatar, avatarType, null);
    }

    public Bitmap getAvatar() {
        return mAvatar;
    }

    public AVATAR_TYPE getAvatarType() {
        return mAvatarType;
    }

    /**
     * @return the name of the contact (or entity) the photo belongs to.
     */
    public String getDisplayName() {
        return mEntityName;
    }

    /**
     * Take the content of another photo.
     *
     * @param other The photo to copy; null leaves this one unchanged.
     */
    public void update(ContactPhotoBitmap other) {
        if (other != null) {
            mAvatar = other.mAvatar;
            mAvatarType = other.mAvatarType;
            mEntityName = other.mEntityName;
        }
    }

    /**
     * Get the size of the bitmap in bytes.
     *
     * @return Size in bytes, 0 without a bitmap.
     */
    public int getBitmapSize() {
        return mAvatar == null ? 0 : mAvatar.getByteCount();
    }
}
