package com.calmetra.wmc.welcomewizard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data class with the definition of a page in the Welcome Wizard
 */
public class WelcomeWizardPageData implements Parcelable
{
    private String mId;
    /**
     * mTitle, mText and mImage are resource ids resolved from names by the parser. They are only
     * set for pages without a custom fragment.
     */
    private int mTitle;
    private int mText;
    private int mImage;
    /**
     * A fully qualified class name. When it is non-empty, the adapter instantiates this class
     * instead of the default page.
     */
    private String mFragment;
    private boolean mIsActive;
    private boolean mIsMandatory;
    /**
     * All flags default to false here. The parser sets active and canShowAgain to true when the
     * JSON omits them.
     */
    private boolean mCanShowAgain;

    /** Empty constructor */
    public WelcomeWizardPageData()
    {
    }

    /** The Parcelable creator */
    public static final Creator<WelcomeWizardPageData> CREATOR = new Creator<WelcomeWizardPageData>()
    {
        @Override
        public WelcomeWizardPageData createFromParcel(Parcel in)
        {
            return new WelcomeWizardPageData(in);
        }

        @Override
        public WelcomeWizardPageData[] newArray(int size)
        {
            return new WelcomeWizardPageData[size];
        }
    };

    /** Create from Parcel */
    private WelcomeWizardPageData(Parcel source)
    {
        // The read order must match writeToParcel exactly: id, title, text, image, fragment, then
        // three flag bytes.
        mId = source.readString();
        mTitle = source.readInt();
        mText = source.readInt();
        mImage = source.readInt();
        mFragment = source.readString();
        // Booleans travel as a single byte, 1 for true and 0 for false.
        mIsActive = (source.readByte() == 1);
        mIsMandatory = (source.readByte() == 1);
        mCanShowAgain = (source.readByte() == 1);
    }

    /** The page's identifier */
    public String getId()
    {
        return mId;
    }

    /**
     * Set the page's identifier
     *
     * @param id Page identifier
     */
    public WelcomeWizardPageData setId(String id)
    {
        // Setters return this so that calls can be chained.
        mId = id;
        return this;
    }

    /** Page title */
    public int getTitle()
    {
        return mTitle;
    }

    /**
     * Set the page's title
     *
     * @param title Page title
     */
    public WelcomeWizardPageData setTitle(int title)
    {
        mTitle = title;
        return this;
    }

    /** Page text */
    public int getText()
    {
        return mText;
    }

    /**
     * Set the page's text
     *
     * @param text Page text
     */
    public WelcomeWizardPageData setText(int text)
    {
        mText = text;
        return this;
    }

    /** Page image */
    public int getImage()
    {
        return mImage;
    }

    /**
     * Set the page's image
     *
     * @param image Page image
     */
    public WelcomeWizardPageData setImage(int image)
    {
        mImage = image;
        return this;
    }

    /** Custom fragment name (if any) */
    public String getFragment()
    {
        return mFragment;
    }

    /**
     * Set the page's fragment
     *
     * @param fragment Custom fragment name
     */
    public WelcomeWizardPageData setFragment(String fragment)
    {
        mFragment = fragment;
        return this;
    }

    /** If this page was active in the configuration JSON file */
    public boolean isActive()
    {
        return mIsActive;
    }

    /**
     * Set if this page is mandatory in the configuration file.
     */
    public WelcomeWizardPageData setMandatory(final boolean isMandatory)
    {
        mIsMandatory = isMandatory;
        return this;
    }

    /** If the page is mandatory in the configuration JSON file */
    public boolean isMandatory()
    {
        return mIsMandatory;
    }

    /**
     * The page's active status
     *
     * @param isActive The page's active status
     */
    public WelcomeWizardPageData setActive(final boolean isActive)
    {
        mIsActive = isActive;
        return this;
    }

    /** If this page can be shown in consecutive Welcome Wizards */
    public boolean canShowAgain()
    {
        return mCanShowAgain;
    }

    /**
     * Set if this page can be shown in consecutive Welcome Wizards
     *
     * @param canShowAgain true if the page can be shown again, false otherwise
     */
    public WelcomeWizardPageData setCanShowAgain(final boolean canShowAgain)
    {
        mCanShowAgain = canShowAgain;
        return this;
    }

    @Override
    public String toString()
    {
        return "WelcomeWizardPageData{" +
                "mId=" + mId +
                ", mTitle=" + mTitle +
                ", mText=" + mText +
                ", mImage=" + mImage +
                ", mFragment='" + mFragment + '\'' +
                ", mIsActive=" + mIsActive +
                ", mIsMandatory=" + mIsMandatory +
                ", mCanShowAgain=" + mCanShowAgain +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags)
    {
        // Any change to this field order must be mirrored in the Parcel constructor.
        parcel.writeString(mId);
        parcel.writeInt(mTitle);
        parcel.writeInt(mText);
        parcel.writeInt(mImage);
        parcel.writeString(mFragment);
        parcel.writeByte(mIsActive ? (byte) 1 : 0);
        parcel.writeByte(mIsMandatory ? (byte) 1 : 0);
        parcel.writeByte(mCanShowAgain ? (byte) 1 : 0);
    }
}
