package com.calmetra.wmc.store.entities;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base class that represents a package.
 */
public class BasePackage
{
    /**
     * Enum that hold all possible package states
     *
     */
    public enum State
    {
        /** When the package is not installed */
        IDLE,
        /** When the package is being bought */
        BUYING,
        /** When the package is already bought and is waiting to be installed */
        PENDING_INSTALL,
        /** When the package is being installed */
        INSTALLING,
        /** When the package is already installed */
        INSTALLED,
        /** When the package is being updated */
        UPDATING,
        /** When the package is already installed and is waiting to be uninstalled */
        PENDING_UNINSTALL,
        /** When the package is being uninstalled */
        UNINSTALLING
    }
    
    /** The package id */
    private String mId;
    
    /** The URL where the package is located */
    private String mUrl;
    
    private String mInAppProductId;

    /** The package type */
    private Type mType;

    /** The paths for each thumbnail image */
    private FileStorePath mThumbnailNormal;
    /**
     * A null thumbnail path is skipped by BasePackageInstaller.load and counts as a successful
     * download.
     */
    private FileStorePath mThumbnailActive;
    private FileStorePath mThumbnailStore;

    /** If this is a featured package */
    private boolean mFeatured;

    /** The featured image path */
    private FileStorePath mFeaturedImage;

    /** The package version */
    private int mVersion;

    /** The date formatter used to represent the package expiry */
    public static DateFormat EXPIRY_FORMAT = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()); //$NON-NLS-1$

    /** The package expiry date */
    private long mExpiry;

    /** If the package has mandatory update */
    private boolean mMandatoryUpdate;

    /** The price of the package */
    private String mPrice;
    
    /** If this package is free or not */
    private boolean mIsFree;

    /** Indicates if the package was blocked by the store */
    private boolean mBlock;

    /** If this package is available in the store */
    private boolean mAvailability;

    /** If this package comes as default on installation */
    private boolean mPreloaded;

    /** If this package is only used locally. No need to be displayed in the store. */
    private boolean mIsLocalOnly;
    
    /** The titles list */
    private LocalizedStringSet mTitles;

    /** The category to which it belongs */
    private String mSubcategory;

    /** The descriptions list */
    private LocalizedStringSet mDescriptions;

    /** The vendor ID */
    private String mVendorId;

    /** The vendor name */
    private String mVendorName;

    /** The vendor URL */
    private String mVendorUrl;

    /**
     * Default constructor
     */
    public BasePackage()
    {
        // Both sets are created here and never replaced, so getTitles and getDescriptions never
        // return null.
        mTitles = new LocalizedStringSet();
        mDescriptions = new LocalizedStringSet();
    }

    /**
     * Special constructor to be called from derived classes
     * @param type The package type
     */
    protected BasePackage(Type type)
    {
        // Chains to the default constructor so the localized sets exist before the type is fixed.
        // The public default constructor alone leaves the type null, and PackageInstallerFactory
        // cannot switch on a null type.
        this();
        mType = type;
    }

    /**
     * Gets the package ID.
     * @return the ID
     */
    public String getId() {
        return mId;
    }

    /**
     * Sets the package ID
     * @param id The package ID
     */
    public void setId(String id) {
        mId = id;
    }

    /**
     * Gets the URL where the package is located
     * @return URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Sets the URL where the package is located
     * @param url The URL string
     */
    public void setUrl(String url) {
        mUrl = url;
    }
    
    /**
     * Sets the package own unique in-app product id
     * @param inAppProductId The in-app product id
     */
    public void setInAppProductId(String inAppProductId)
    {
        mInAppProductId = inAppProductId;
    }

    /**
     * Gets the package type
     * @return Type
     */
    public Type getType() {
        return mType;
    }

    /**
     * Sets the package type
     * @param type The type
     */
    public void setType(Type type) {
        // Changing the type does not change the concrete class. A StickerPackage set to
        // SELFIE_STICKERS would still get a SelfieStickerPackageInstaller from
        // PackageInstallerFactory.
        this.mType = type;
    }

    /**
     * Gets the 'normal' thumbnail.
     * @return Filestore path
     */
    public FileStorePath getThumbnailNormal() {
        return mThumbnailNormal;
    }

    /**
     * Sets the 'normal' thumbnail.
     * @param thumbnailNormal Filestore path
     */
    public void setThumbnailNormal(FileStorePath thumbnailNormal) {
        mThumbnailNormal = thumbnailNormal;
    }

    /**
     * Gets the 'active' thumbnail.
     * @return Filestore path
     */
    public FileStorePath getThumbnailActive() {
        return mThumbnailActive;
    }

    /**
     * Sets the 'active' thumbnail.
     * @param thumbnailActive Filestore path
     */
    public void setThumbnailActive(FileStorePath thumbnailActive) {
        mThumbnailActive = thumbnailActive;
    }

    /**
     * Gets the 'store' thumbnail.
     * @return Filestore path
     */
    public FileStorePath getThumbnailStore() {
        return mThumbnailStore;
    }

    /**
     * Sets the 'store' thumbnail.
     * @param thumbnailStore Filestore path
     */
    public void setThumbnailStore(FileStorePath thumbnailStore) {
        mThumbnailStore = thumbnailStore;
    }

    /**
     * Checks if the package is featured or not
     * @return true if it is featured, false otherwise
     */
    public boolean isFeatured() {
        return mFeatured;
    }

    /**
     * Sets if the package is featured or not
     * @param featured true if it features, false otherwise
     */
    public void setFeatured(boolean featured) {
        // BasePackageInstaller.load clears this flag when the featured image fails to download.
        mFeatured = featured;
    }

    /**
     * Gets the featured image.
     * @return Filestore path
     */
    public FileStorePath getFeaturedImage() {
        return mFeaturedImage;
    }

    /**
     * Sets the featured image.
     * @param featuredImage Filestore path
     */
    public void setFeaturedImage(FileStorePath featuredImage) {
        mFeaturedImage = featuredImage;
    }

    /**
     * Gets the package version.
     * @return Version
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Sets the package version
     * @param version The version
     */
    public void setVersion(int version) {
        mVersion = version;
    }

    /**
     * Gets the package expiry date
     * @return Timestamp
     */
    public long getExpiry() {
        // This is a raw timestamp. EXPIRY_FORMAT renders it as two-digit day, two-digit month and
        // four-digit year.
        return mExpiry;
    }

    /**
     * Sets the package expiry date
     * @param expiry Timestamp
     */
    public void setExpiry(long expiry) {
        mExpiry = expiry;
    }

    /**
     * Checks if the package is waiting for a mandatory update.
     * @return true if the package is waiting for a mandatory update, false otherwise
     */
    public boolean getMandatoryUpdate() {
        return mMandatoryUpdate;
    }

    /**
     * Sets if the package is waiting for a mandatory update
     * @param mandatoryUpdate true or false
     */
    public void setMandatoryUpdate(boolean mandatoryUpdate) {
        mMandatoryUpdate = mandatoryUpdate;
    }

    /**
     * Sets if the package were blocked by the store or not.
     */
    public void setBlock(boolean block)
    {
        mBlock = block;
    }

    /**
     * Checks if the package were blocked by the store or not.
     * @return true if it were blocked, false otherwise
     */
    public boolean getBlock()
    {
        return mBlock;
    }

    /**
     * Sets if the package is available in the store or not.
     */
    public void setAvailability(boolean available)
    {
        mAvailability = available;
    }

    /**
     * Checks if the package is available in the store.
     */
    public boolean getAvailability()
    {
        return mAvailability;
    }

    /**
     * Checks if the package comes as default on installation.
     * @return true if it comes or false otherwise
     */
    public boolean isPreloaded()
    {
        return mPreloaded;
    }

    /**
     * Sets if the package comes as default on installation or not.
     * @param preloaded true if it comes or false otherwise
     */
    public void setPreloaded(boolean preloaded)
    {
        mPreloaded = preloaded;
    }

    /**
     * Gets the titles in different languages.
     * @return The titles
     */
    public LocalizedStringSet getTitles() {
        // Returns the live set. With no setter, titles are filled by adding to this set.
        return mTitles;
    }

    /**
     * Gets the subcategory to which the package belongs.
     * @return The subcategory code
     */
    public String getSubcategory() {
        return mSubcategory;
    }

    /**
     * Sets the category to which the package belongs to.
     * @param subcategory The category code
     */
    public void setSubcategory(String subcategory) {
        this.mSubcategory = subcategory;
    }

    /**
     * Gets the descriptions in different languages.
     * @return The descriptions
     */
    public LocalizedStringSet getDescriptions() {
        // Returns the live set. Descriptions are filled by adding to it, since there is no setter.
        return mDescriptions;
    }

    /**
     * Sets the vendor ID.
     * @param vendorId The vendor ID
     */
    public void setVendorId(String vendorId) {
        mVendorId = vendorId;
    }

    /**
     * Gets the vendor name.
     * @return The vendor name
     */
    public String getVendorName() {
        return mVendorName;
    }

    /**
     * Sets the vendor name.
     * @param vendorName The vendor name
     */
    public void setVendorName(String vendorName) {
        this.mVendorName = vendorName;
    }

    /**
     * Sets the vendor url.
     * @param vendorUrl The vendor url
     */
    public void setVendorUrl(String vendorUrl) {
        mVendorUrl = vendorUrl;
    }
    
    /**
     * Checks if the package is free or not
     * @return true if is free, false otherwise
     */
    public boolean isFree()
    {
        return mIsFree;
    }
    
    /**
     * Sets if the package is free or not
     * @param isFree true if it is free, false otherwise
     */
    public void setIsFree(boolean isFree)
    {
        mIsFree = isFree;
    }

    /**
     * Gets the price
     * @return The price formatted
     */
    public String getPrice()
    {
        return mPrice;
    }

    /**
     * Sets the price
     * @param price The price formatted. E.g: 1.50€
     */
    public void setPrice(String price)
    {
        mPrice = price;
    }

    /**
     * Checks if the package is only used locally. No need to be displayed in the store.
     * @return true if is local only, false otherwise.
     */
    public boolean isLocalOnly()
    {
        return mIsLocalOnly;
    }

    /**
     * Sets if the package is only used locally or not. No need to be displayed in the store.
     * @param isLocalOnly The boolean
     */
    public void setLocalOnly(boolean isLocalOnly)
    {
        this.mIsLocalOnly = isLocalOnly;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only the id, matching equals. A null id hashes to 31 (31 * 1 + 0).
        result = prime * result + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Runtime classes are compared, so a StickerPackage and a SelfieStickersPackage with the
        // same id are never equal.
        if (getClass() != obj.getClass()) return false;

        BasePackage other = (BasePackage) obj;
        // Identity is the id alone, so version, price and every other field are ignored. Two
        // packages with null ids are equal.
        if (mId == null)
        {
            if (other.mId != null) return false;
        }
        else if (!mId.equals(other.mId)) return false;

        return true;
    }

    @Override
    public String toString()
    {
        // Only the id, URL, type, version, availability and preloaded flag are printed.
        return "BasePackage [mId=" + mId + ", mUrl=" + mUrl + ", mType=" + mType + ", mVersion=" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                mVersion + ", mAvailability=" + mAvailability + ", mPreloaded=" + mPreloaded + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The possible types a package can represent.
     */
    public enum Type
    {
        STICKERS,
        SELFIE_STICKERS,
        UNKNOWN;

        /***
         * Converts a type expression to enum value
         *
         * @param pExpression The type expression
         * @return The matching type, or UNKNOWN
         */
        public static Type fromExpression(final String pExpression) {
            // Matching ignores case, so "STICKERS" and "stickers" both map to STICKERS. Null or
            // any other text gives UNKNOWN.
            if ("Stickers".equalsIgnoreCase(pExpression)) return STICKERS; //$NON-NLS-1$
            // Only the phrase with a single space matches, so "SelfieStickers" gives UNKNOWN.
            return "Selfie Stickers".equalsIgnoreCase(pExpression) ? SELFIE_STICKERS : UNKNOWN; //$NON-NLS-1$
        }
    }
}
