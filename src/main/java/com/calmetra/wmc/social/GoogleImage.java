package com.calmetra.wmc.social;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Google image data
 */
public class GoogleImage implements Parcelable {

    /**
     * Parcelable creator
     */
    public static final Creator<GoogleImage> CREATOR = new Creator<GoogleImage>() {
        public GoogleImage createFromParcel(Parcel in) {
            return new GoogleImage(in);
        }

        public GoogleImage[] newArray(int size) {
            return new GoogleImage[size];
        }
    };

    private String mImageLink;
    private String mImageThumbnailLink;
    private boolean mIsSelected;

    /**
     * Contructor for an image
     *
     * @param imageLink holds the image url
     * @param imageThumbnail holds the thumbnail url
     */
    public GoogleImage(String imageLink, String imageThumbnail) {
        mImageLink = imageLink;
        mImageThumbnailLink = imageThumbnail;
        // New images always start unselected.
        mIsSelected = false;
    }

    /**
     * parcel constructor
     *
     * @param in parcel input
     */
    private GoogleImage(Parcel in) {
        // The read order must match writeToParcel: link, thumbnail, then the selection int.
        // Changing one side without the other shifts every field.
        mImageLink = in.readString();
        mImageThumbnailLink = in.readString();
        int isSelected = in.readInt();
        // Any stored value other than 1 reads back as unselected.
        mIsSelected = isSelected == 1;
    }

    /**
     * @return get the image url
     */
    public String getImageLink() {
        return mImageLink;
    }

    /**
     * @return get the thumbnail url
     */
    public String getImageThumbnailLink() {
        return mImageThumbnailLink;
    }

    /**
     * @return has image been selected
     */
    public boolean isSelected() {
        return mIsSelected;
    }

    /**
     * @param isSelected set if image is selected
     */
    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImageLink);
        dest.writeString(mImageThumbnailLink);
        // The flag goes into the parcel as 1 or 0 so the constructor can rebuild it from an int.
        int isSelected = mIsSelected ? 1 : 0;
        dest.writeInt(isSelected);
    }

    @Override
    public String toString() {
        return "image link: " + mImageLink + " image thumbnail link: " + mImageThumbnailLink;
    }
}
