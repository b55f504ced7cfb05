package com.calmetra.wmc.stickers.entities;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.components.Emoticon;

/**
 * Entity that represents a Sticker
 */
public class Sticker extends Emoticon {
    // ID of the sticker package where the sticker belongs
    private String mPackageId;
    // Name of the sticker
    protected String mName;
    // Indicates if the sticker is protected
    protected boolean mIsProtected;
    // URL of the sticker
    protected FileStorePath mUrl;
    // URL of the preview
    protected FileStorePath mPreviewUrl;

    /**
     * Constructor
     *
     * @param packageId ID of the package where the sticker belongs
     */
    public Sticker(String packageId) {
        mPackageId = packageId;
    }

    /**
     * Defines the sticker name
     *
     * @param name Sticker name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * Defines if the sticker is protected
     *
     * @param isProtected True if the sticker is protected
     */
    public void setProtected(boolean isProtected) {
        mIsProtected = isProtected;
    }

    /**
     * Defines the sticker preview path
     *
     * @param previewUrl Sticker preview path
     */
    public void setPreviewUrl(FileStorePath previewUrl) {
        mPreviewUrl = previewUrl;
    }

    /**
     * Gets the package ID where the sticker belongs
     *
     * @return Package ID
     */
    public String getPackageId() {
        return mPackageId;
    }

    /**
     * Defines the URL
     *
     * @param url Sticker URL
     */
    public void setUrl(FileStorePath url) {
        mUrl = url;
    }

    /**
     * Gets the URL of the sticker
     *
     * @return Sticker URL
     */
    public FileStorePath getUrl() {
        return mUrl;
    }

    /**
     * Gets the sticker name
     *
     * @return Sticker name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the sticker preview path
     *
     * @return Sticker preview path
     */
    public FileStorePath getPreviewUrl() {
        return mPreviewUrl;
    }

    /**
     * Hashes the Emoticon hash combined with mUrl only, which matches the fields equals compares,
     * so equal stickers hash alike. A null URL contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
        return result;
    }

    /**
     * Equal only when Emoticon equality holds, the runtime classes are identical and the URLs
     * match, with two null URLs counting as a match. Name, package id, protected flag and preview
     * are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // This is an exact class check, so a subclass instance never equals a plain Sticker, even
        // with the same URL.
        if (getClass() != obj.getClass())
            return false;
        Sticker other = (Sticker) obj;
        if (mUrl == null) {
            if (other.mUrl != null)
                return false;
        } else if (!mUrl.equals(other.mUrl))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "Sticker [mName=" + mName + ", mIsProtected=" + mIsProtected
                + ", mUrl=" + mUrl + ", mPreviewUrl=" + mPreviewUrl + "]";
    }

}
