/*
 * A Contact that marks itself as the user's profile in every constructor and adds a profile photo
 * bitmap.
 */
package com.calmetra.wmc.contacts.entities;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;

/**
 * The user's own contact (my profile).
 */
public class MyContact extends Contact {

    /**
     * Profile photo.
     */
    private Bitmap mPhoto;

    public MyContact() {
        super();
        // Inherited flag; each constructor sets it after super, so every instance counts as the
        // profile.
        mIsMyProfile = true;
    }

    public MyContact(long id, String lookupKey, String displayName) {
        super(id, lookupKey, displayName);
        mIsMyProfile = true;
    }

    public MyContact(long id, String lookupKey, String displayName, boolean starred, Uri customRingtone,
                     List<PhoneNumber> numbers, List<Email> emails, List<String> organizations, Bitmap photo) {
        super(id, lookupKey, displayName, starred, customRingtone, numbers, emails, organizations);
        mIsMyProfile = true;
        // Only this constructor takes a photo; the others leave it null until setPhoto is called.
        mPhoto = photo;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
    }
}
