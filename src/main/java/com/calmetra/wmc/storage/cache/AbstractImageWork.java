package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dortatra.wcl.MediaType;

/**
 * Base work
 */
public abstract class AbstractImageWork {

    /**
     * Builder-style state for one image load; every setter returns this so calls can be chained.
     */
    protected Context mContext;
    protected IImageWorkerOperationsCallback mCallback;
    /**
     * A resource id of 0 means no placeholder resource is set; Android never assigns 0 as a
     * resource id.
     */
    private int mPlaceholder;
    private int mErrorPlaceHolder;
    private String mPlaceholderpath;
    private String mErrorPlaceHolderPath;
    private ImageView mView;
    private ImageView.ScaleType mScaleType;
    /**
     * Private with no setter, so isFadeIn always returns false.
     */
    private boolean mFadeIn;
    protected String mFilePath;
    protected MediaType mMediaType;
    /**
     * Private with no setter, so getPlaceHolderPadding always returns 0.
     */
    private int mPlaceHolderPadding;
    protected int mFtID;
    protected boolean mBlurImage;

    /**
     * Only the context and ftID are taken here. The scale type defaults to CENTER_CROP and
     * everything else starts empty, 0 or false.
     */
    public AbstractImageWork(Context context, int ftID) {
        mContext = context;
        mCallback = null;
        mPlaceholder = 0;
        mErrorPlaceHolder = 0;
        mPlaceholderpath = null;
        mErrorPlaceHolderPath = null;
        mView = null;
        mScaleType = ImageView.ScaleType.CENTER_CROP;
        mFadeIn = false;
        mFilePath = null;
        mMediaType = null;
        mPlaceHolderPadding = 0;
        mFtID = ftID;
        mBlurImage = false;
    }

    /**
     * Set callback
     */
    public AbstractImageWork callback(IImageWorkerOperationsCallback callback) {
        // Passing null removes the callback; it is kept until replaced.
        mCallback = callback;
        return this;
    }

    /**
     * Set a placeholder
     */
    public AbstractImageWork placeHolder(int res) {
        mPlaceholder = res;
        return this;
    }

    /**
     * Set a placeholder
     */
    public AbstractImageWork placeHolderPath(String path) {
        // Stored apart from the resource id placeholder, so both can be set at once.
        mPlaceholderpath = path;
        return this;
    }

    /**
     * Set the error placeholder
     */
    public AbstractImageWork errorPlaceHolder(int res) {
        mErrorPlaceHolder = res;
        return this;
    }

    /**
     * Set the error placeholder
     */
    public AbstractImageWork errorPlaceHolderPath(String path) {
        mErrorPlaceHolderPath = path;
        return this;
    }

    /**
     * Set image view
     */
    public AbstractImageWork view(ImageView view) {
        this.mView = view;
        return this;
    }

    /**
     * Set image view scale type
     */
    public AbstractImageWork scaleType(ImageView.ScaleType scaleType) {
        this.mScaleType = scaleType;
        return this;
    }

    /**
     * Set the file path
     */
    public AbstractImageWork filePath(String filePath) {
        this.mFilePath = filePath;
        return this;
    }

    /**
     * Set the media type
     */
    public AbstractImageWork mediaType(MediaType mediaType) {
        this.mMediaType = mediaType;
        return this;
    }

    /**
     * Set blur enabled, if its a default image
     */
    public AbstractImageWork blurImage(boolean blurEnabled) {
        // This only stores the flag; subclasses read it through mBlurImage or isBlurEnabled.
        this.mBlurImage = blurEnabled;
        return this;
    }

    /**
     * Returns a Bitmap task
     */
    public abstract Bitmap getBitmap(int width, int height, ImageCache imageCache);

    /**
     * Called on image load completion
     */
    public abstract void onImageLoaded(String cacheKey, View list, int ftID, int mediaID);

    /**
     * Called on image load failed
     */
    public abstract void onImageLoadFailed(String cacheKey);

    /**
     * Get image cache lookup key
     */
    public abstract String getCacheLookupKey();

    /**
     * Gets the place holder resource id
     */
    public int getPlaceholder() {
        // Returns 0 when placeHolder was never called.
        return mPlaceholder;
    }

    /**
     * Gets the error place holder resource id
     */
    public int getErrorPlaceHolder() {
        return mErrorPlaceHolder;
    }

    /**
     * Gets the image view
     */
    public ImageView getView() {
        // Returns null until view is called.
        return mView;
    }

    /**
     * Gets the scale type
     */
    public ImageView.ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * Returns true if fade in was activated
     */
    public boolean isFadeIn() {
        return mFadeIn;
    }

    /**
     * Gets the file path
     */
    public String getFilePath() {
        // Returns null until filePath is called.
        return mFilePath;
    }

    /**
     * Gets the place holder padding
     */
    public int getPlaceHolderPadding() {
        return mPlaceHolderPadding;
    }

    /**
     * Gets the media type
     */
    public MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * Gets the place holder path
     */
    public String getPlaceHolderPath() {
        return mPlaceholderpath;
    }

    /**
     * Gets the error place holder path
     */
    public String getErrorPlaceHolderPath() {
        return mErrorPlaceHolderPath;
    }

    /**
     * Returns the blur enabled
     */
    public boolean isBlurEnabled() {
        return mBlurImage;
    }
}
