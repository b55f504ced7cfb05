/*
 * Holds the settings of one what's new page as parsed from the JSON config: an id, resource ids
 * for title, text and background image, a fragment class name and a mandatory flag. It is
 * Parcelable so it can sit in a fragment argument Bundle, as WhatsNewDefaultPageFragment does. The
 * setters are called while parsing; the getters by the fragments that show the page and run the
 * tour.
 */
package com.calmetra.wmc.whatsnew;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represents a page of the what's new.
 *
 */
public class WhatsNewPage implements Parcelable {

    /**
     * Android looks up this static CREATOR field by name when unparceling, and it rebuilds each
     * page through the private Parcel constructor.
     */
    public static final Creator<WhatsNewPage> CREATOR = new Creator<WhatsNewPage>() {
        @Override
        public WhatsNewPage createFromParcel(Parcel in) {
            return new WhatsNewPage(in);
        }

        @Override
        public WhatsNewPage[] newArray(int size) {
            return new WhatsNewPage[size];
        }
    };
    /**
     * The page id name
     */
    private String mId;
    /**
     * The page title resource id
     */
    private int mTitleResource = 0;
    /**
     * The page description resource id
     */
    private int mTextResource = 0;
    /**
     * The page background image resource id
     */
    private int mImageResource = 0;
    /**
     * The page fragment classpath
     */
    private String mFragment;

    /**
     * Defines if this page is mandatory.
     */
    private boolean mIsMandatory;

    public WhatsNewPage() {
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; Parcel values carry no
     * names, so reordering either side shifts every later value into the wrong field.
     */
    private WhatsNewPage(Parcel source) {
        mId = source.readString();
        mTitleResource = source.readInt();
        mTextResource = source.readInt();
        mImageResource = source.readInt();
        mFragment = source.readString();
        // The flag travels as one byte, 1 for true and 0 for false, matching writeToParcel.
        mIsMandatory = source.readByte() == 1;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setTitleResource(int titleResource) {
        this.mTitleResource = titleResource;
    }

    public void setTextResource(int textResource) {
        this.mTextResource = textResource;
    }

    public void setImageResource(int imageResource) {
        this.mImageResource = imageResource;
    }

    public void setIsMandatory(boolean isMandatory) {
        this.mIsMandatory = isMandatory;
    }

    public void setFragment(String fragment) {
        this.mFragment = fragment;
    }

    public String getId() {
        return mId;
    }

    public int getTitleResource() {
        return this.mTitleResource;
    }

    public int getTextResource() {
        return this.mTextResource;
    }

    public int getImageResource() {
        return this.mImageResource;
    }

    public boolean isMandatory() {
        return this.mIsMandatory;
    }

    public String getFragment() {
        return this.mFragment;
    }

    @Override
    public String toString() {
        return "WelcomeWizardPageData{" +
                "mId=" + mId +
                "mTitle=" + mTitleResource +
                ", mText=" + mTextResource +
                ", mImage=" + mImageResource +
                ", mFragment='" + mFragment + '\'' +
                ", mIsMandatory=" + mIsMandatory +
                '}';
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeInt(mTitleResource);
        dest.writeInt(mTextResource);
        dest.writeInt(mImageResource);
        dest.writeString(mFragment);
        dest.writeByte(mIsMandatory ? (byte) 1 : (byte) 0);
    }
}
