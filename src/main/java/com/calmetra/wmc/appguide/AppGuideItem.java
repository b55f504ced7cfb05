package com.calmetra.wmc.appguide;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.calmetra.wmc.appguide.AppGuideValues.AppGuideLayout;
import com.calmetra.wmc.appguide.AppGuideValues.AppGuideLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Display settings for one app guide entry, passed to AppGuideScreenDialog through a Parcel. The
 * getters return the stored list and arrays themselves, so changing them changes the item.
 */
public class AppGuideItem implements Parcelable {

    /** The id of the preference associated to the item displayed. */
    private List<String> mPreferencesId = new ArrayList<>();
    /** The location where the iem will be displayed */
    private AppGuideLocation mLocation;
    /** Margins assigned to the item layout: [Left, Top, Right, Bottom]. */
    private int[] mLayoutMargins = new int[]{0, 0, 0, 0};

    /** The layout which should be used */
    private AppGuideLayout mLayout;
    /** The width to be assigned to the layout. Values can be any of {@link android.view.ViewGroup.LayoutParams} */
    private int mLayoutWidth;

    /** Margins assigned to the image view: [Left, Top, Right, Bottom]. */
    private int[] mImageMargins = new int[]{0, 0, 0, 0};
    /** The gravity to be applied to the image layout */
    private int mImageGravity;
    /** The resource image displayed in the item layout. */
    private int mImageResource;

    /** Margins assigned to the label view: [Left, Top, Right, Bottom]. */
    private int[] mLabelMargins = new int[]{0, 0, 0, 0};
    /** The gravity to be applied to the label layout */
    private int mLabelGravity;
    /** The text displayed in the item layout. */
    private CharSequence mLabelText;
    /** Size of the text to be set. */
    private float mLabelTextSize;

    /**
     * Parcelable requires this creator to rebuild items from the fragment arguments.
     */
    public static final Parcelable.Creator<AppGuideItem> CREATOR = new Parcelable.Creator<AppGuideItem>() {
        public AppGuideItem createFromParcel(Parcel in) {
            return new AppGuideItem(in);
        }

        public AppGuideItem[] newArray(int size) {
            return new AppGuideItem[size];
        }
    };

    /**
     * Constructor used by the Android parcelable functionality.
     */
    private AppGuideItem(Parcel in) {
        // Reads must follow the exact order of writeToParcel: list, location, layout margins,
        // layout, width, image margins, resource, gravity, label margins, text, gravity, size. Any
        // reordering shifts every later field.
        in.readList(mPreferencesId, String.class.getClassLoader());
        mLocation = (AppGuideLocation) in.readSerializable();
        // readIntArray fills the existing four-element array and throws if the parcel holds an
        // array of another length. Margins must therefore always have four values, as every
        // builder setter makes them.
        in.readIntArray(mLayoutMargins);

        mLayout = (AppGuideLayout) in.readSerializable();
        mLayoutWidth = in.readInt();

        in.readIntArray(mImageMargins);
        mImageResource = in.readInt();
        mImageGravity = in.readInt();

        in.readIntArray(mLabelMargins);
        // The text is read with TextUtils so that spans written by TextUtils.writeToParcel are
        // kept.
        mLabelText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        mLabelGravity = in.readInt();
        mLabelTextSize = in.readFloat();
    }

    /**
     * Private constructor that takes a builder and assigns the fields.
     */
    private AppGuideItem(Builder builder) {
        // The builder's list and arrays are taken by reference, not copied.
        mPreferencesId = builder.mPreferencesId;
        mLocation = builder.mLocation;
        mLayoutMargins = builder.mLayoutMargins;

        mLayout = builder.mLayout;
        mLayoutWidth = builder.mLayoutWidth;

        mImageMargins = builder.mImageMargins;
        mImageResource = builder.mImageResource;
        mImageGravity = builder.mImageGravity;

        mLabelMargins = builder.mLabelMargins;
        mLabelText = builder.mLabelText;
        mLabelGravity = builder.mLabelGravity;
        mLabelTextSize = builder.mLabelTextSize;
    }

    /**
     * Method used to get the preference ids associated to the app guide.
     *
     * @return Preference ids.
     */
    public List<String> getPreferencesId() {
        return mPreferencesId;
    }

    /**
     * Method used to get the location of the app guide.
     *
     * @return Resource position.
     */
    public AppGuideLocation getLocation() {
        return mLocation;
    }

    /**
     * Method used to get the layout of the app guide.
     *
     * @return Resource layout.
     */
    public AppGuideLayout getLayout() {
        return mLayout;
    }

    /**
     * Method used to get the margins assigned to the app guide layout.
     *
     * @return Resource layout {@code integer[]} margins - [Left, Top, Right, Bottom].
     */
    public int[] getLayoutMargins() {
        return mLayoutMargins;
    }

    /**
     * Method used to get the width to be assigned to the app guide layout.
     *
     * @return Resource layout width.
     */
    public int getLayoutWidth() {
        return mLayoutWidth;
    }

    /**
     * Method used to get the margins assigned to the app guide image.
     *
     * @return Resource image {@code integer[]} margins - [Left, Top, Right, Bottom].
     */
    public int[] getImageMargins() {
        return mImageMargins;
    }

    /**
     * Method used to get the image resource associated to the app guide image.
     *
     * @return Resource image.
     */
    public int getImageResource() {
        return mImageResource;
    }

    /**
     * Method used to get the image gravity value to be assigned to the app guide image.
     *
     * @return Resource image gravity.
     */
    public int getImageGravity() {
        return mImageGravity;
    }

    /**
     * Method used to get the margins assigned to the app guide label.
     *
     * @return Resource label {@code integer[]} margins - [Left, Top, Right, Bottom].
     */
    public int[] getLabelMargins() {
        return mLabelMargins;
    }

    /**
     * Method used to get the text associated to the app guide label.
     *
     * @return Resource label text.
     */
    public CharSequence getLabelText() {
        return mLabelText;
    }

    /**
     * Method used to get the text gravity value to be assigned to the app guide label.
     *
     * @return Resource label gravity.
     */
    public int getLabelGravity() {
        return mLabelGravity;
    }

    /**
     * Method used to get the text size to be assigned to the app guide label.
     *
     * @return Resource label text size.
     */
    public float getLabelTextSize() {
        return mLabelTextSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor above.
        dest.writeList(mPreferencesId);
        dest.writeSerializable(mLocation);
        dest.writeIntArray(mLayoutMargins);

        dest.writeSerializable(mLayout);
        dest.writeInt(mLayoutWidth);

        dest.writeIntArray(mImageMargins);
        dest.writeInt(mImageResource);
        dest.writeInt(mImageGravity);

        dest.writeIntArray(mLabelMargins);
        // Styled text keeps its spans this way. The constructor reads it back with
        // CHAR_SEQUENCE_CREATOR.
        TextUtils.writeToParcel(mLabelText, dest, flags);
        dest.writeInt(mLabelGravity);
        dest.writeFloat(mLabelTextSize);
    }

    /**
     * Builder class to be used whenever a {@link AppGuideItem} must be instantiated.
     */
    public static class Builder {

        private List<String> mPreferencesId = new ArrayList<>();
        /**
         * Location and layout have no default. The dialog switches on both, and a switch on a null
         * enum throws NullPointerException, so both must be set.
         */
        private AppGuideLocation mLocation;
        private int[] mLayoutMargins = new int[]{0, 0, 0, 0};

        private AppGuideLayout mLayout;
        /**
         * -1 means "not set" for width, gravities and text size. The dialog then keeps the
         * inflated layout's value, or uses MATCH_PARENT for width. Because MATCH_PARENT is also
         * -1, passing it gives the same result, while WRAP_CONTENT (-2) is applied as given.
         */
        private int mLayoutWidth = -1;

        private int[] mImageMargins = new int[]{0, 0, 0, 0};
        private int mImageGravity = -1;
        /**
         * This stays 0 when never set and is passed straight to setImageResource.
         */
        private int mImageResource;

        private int[] mLabelMargins = new int[]{0, 0, 0, 0};
        private int mLabelGravity = -1;
        private CharSequence mLabelText;
        /**
         * Applied in pixels (COMPLEX_UNIT_PX), not scaled pixels, so 24 means 24 px on every
         * density.
         */
        private float mLabelTextSize = -1;

        /**
         * Sets a preference id associated to the app guide item.
         *
         * @param id requires the id to be set.
         * @return Builder instance.
         */
        public Builder preferencesId(List<String> id) {
            // The list is stored, not copied. Its entries are the preference keys set to true once
            // the guide is dismissed or cancelled.
            mPreferencesId = id;
            return this;
        }

        /**
         * Sets a location where the app guide will be displayed.
         *
         * @param location requires the location value to be set.
         * @return Builder instance.
         */
        public Builder location(AppGuideLocation location) {
            mLocation = location;
            return this;
        }

        /**
         * Sets a layout margins to the assigned to the app guide item.
         *
         * @param left:   requires the margin left to be set.
         * @param top:    requires the margin top to be set.
         * @param right:  requires the margin right to be set.
         * @param bottom: requires the margin bottom to be set.
         * @return Builder instance.
         */
        public Builder layoutMargins(int left, int top, int right, int bottom) {
            // The order is left, top, right, bottom, matching indexes 0 to 3 as read by the
            // dialog.
            mLayoutMargins = new int[]{left, top, right, bottom};
            return this;
        }

        /**
         * Sets the layout to be assigned to the app guide item.
         *
         * @param layout requires the app guide item layout to be set.
         * @return Builder instance.
         */
        public Builder layout(AppGuideLayout layout) {
            mLayout = layout;
            return this;
        }

        /**
         * Sets the width of the app guide item's layout.
         *
         * @param width requires the width to be set.
         *              Values can be any of {@link android.view.ViewGroup.LayoutParams}.
         * @return Builder instance.
         */
        public Builder layoutWidth(int width) {
            mLayoutWidth = width;
            return this;
        }

        /**
         * Sets a image margins to the assigned to the app guide item.
         *
         * @param left:   requires the margin left to be set.
         * @param top:    requires the margin top to be set.
         * @param right:  requires the margin right to be set.
         * @param bottom: requires the margin bottom to be set.
         * @return Builder instance.
         */
        public Builder imageMargins(int left, int top, int right, int bottom) {
            // The dialog applies left and right as image padding and top and bottom as layout
            // margins.
            mImageMargins = new int[]{left, top, right, bottom};
            return this;
        }

        /**
         * Sets the image resource to be set to the app guide item.
         *
         * @param imageResource requires the image resource to be set.
         * @return Builder instance.
         */
        public Builder imageResource(int imageResource) {
            mImageResource = imageResource;
            return this;
        }

        /**
         * Sets the image gravity value.
         *
         * @param imageGravity requires the gravity parameter to be set.
         * @return Builder instance.
         */
        public Builder imageGravity(int imageGravity) {
            mImageGravity = imageGravity;
            return this;
        }

        /**
         * Sets a label margins to the assigned to the app guide item.
         *
         * @param left:   requires the margin left to be set.
         * @param top:    requires the margin top to be set.
         * @param right:  requires the margin right to be set.
         * @param bottom: requires the margin bottom to be set.
         * @return Builder instance.
         */
        public Builder labelMargins(int left, int top, int right, int bottom) {
            mLabelMargins = new int[]{left, top, right, bottom};
            return this;
        }

        /**
         * Sets the label text to be set to the app guide item.
         *
         * @param labelText requires the text to be set.
         * @return Builder instance.
         */
        public Builder labelText(CharSequence labelText) {
            mLabelText = labelText;
            return this;
        }

        /**
         * Sets the label text gravity value.
         *
         * @param labelGravity requires the gravity parameter to be set.
         * @return Builder instance.
         */
        public Builder labelGravity(int labelGravity) {
            mLabelGravity = labelGravity;
            return this;
        }

        /**
         * Sets the label text size value.
         *
         * @param labelTextSize requires the text size parameter to be set.
         * @return Builder instance.
         */
        public Builder labelTextSize(float labelTextSize) {
            mLabelTextSize = labelTextSize;
            return this;
        }

        /**
         * Constructs a {@link AppGuideItem} with the parameters supplied to this
         * builder.
         *
         * @return {@link AppGuideItem}.
         */
        public AppGuideItem build() {
            // No validation is done here. Unset fields keep the defaults above.
            return new AppGuideItem(this);
        }

    }

}
