/*
 * Describes one image load for ImageWorker, reading vCard entries by an index, image pixels from a
 * byte array and video frames from the file, and produces the bitmap on demand. The fluent setters
 * configure the work before it is handed to ImageWorker.execute, which uses getCacheLookupKey for
 * both memory and disk cache lookups and reports the outcome through onImageLoaded or
 * onImageLoadFailed. When a mask resource is set, the decoded bitmap is passed through
 * ImageMaskCreator and results go to the mask variants of the callback.
 */
package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;

public class IndexedImageWork extends AbstractImageWork {

    private int index;
    private int mMaskResource = 0;
    private int mMaskWidth = 0;
    private int mMaskHeight = 0;
    private byte[] dataByte;

    public IndexedImageWork(Context context, int ftId) {
        super(context, ftId);
    }

    /**
     * Each inherited setter is overridden only to narrow the return type, so a chain started on
     * this class keeps access to index, dataByte, mask and maskSize.
     */
    @Override
    public IndexedImageWork callback(IImageWorkerOperationsCallback callback) {
        super.callback(callback);
        return this;
    }

    @Override
    public IndexedImageWork placeHolder(int placeholder) {
        super.placeHolder(placeholder);
        return this;
    }

    @Override
    public IndexedImageWork placeHolderPath(String placeholderpath) {
        super.placeHolderPath(placeholderpath);
        return this;
    }


    @Override
    public IndexedImageWork errorPlaceHolder(int errorPlaceHolder) {
        super.errorPlaceHolder(errorPlaceHolder);
        return this;
    }

    @Override
    public IndexedImageWork errorPlaceHolderPath(String errorPlaceHolderPath) {
        super.errorPlaceHolderPath(errorPlaceHolderPath);
        return this;
    }

    @Override
    public IndexedImageWork view(ImageView view) {
        super.view(view);
        return this;
    }

    @Override
    public IndexedImageWork scaleType(ImageView.ScaleType scaleType) {
        super.scaleType(scaleType);
        return this;
    }

    @Override
    public IndexedImageWork filePath(String filePath) {
        super.filePath(filePath);
        return this;
    }

    @Override
    public IndexedImageWork mediaType(MediaType mediaType) {
        super.mediaType(mediaType);
        return this;
    }

    /**
     * Passed with the file path to the vCard decoder, and also part of the cache key.
     */
    public IndexedImageWork index(int index) {
        this.index = index;
        return this;
    }

    /**
     * Source of pixels for image media types; for those, the file path is used only for the
     * rotation lookup and the cache key.
     */
    public IndexedImageWork dataByte(byte[] dataByte) {
        this.dataByte = dataByte;
        return this;
    }

    public IndexedImageWork mask(int maskRes) {
        mMaskResource = maskRes;
        return this;
    }

    /**
     * Zero or negative values make setupMask fall back to the conversation image dimensions.
     */
    public IndexedImageWork maskSize(int width, int height) {
        mMaskWidth = width;
        mMaskHeight = height;
        return this;
    }

    @Override
    public Bitmap getBitmap(int maxWidth, int maxHeight, ImageCache internalImageCache) {
        // Only logs; execution continues into the media type checks.
        if (mMediaType == null) {
            ReportManagerAPI.error("IndexedImageWork",
                    "unknown media type, returning");
        }

        Bitmap bitmap = null;
        if (MimeTypeUtils.isVCardType(mMediaType)) {
            bitmap = ImageFetcher
                    .decodeSampledVcardFromFile(mFilePath, index);
            if (mMaskResource != 0) {
                bitmap = setupMask(bitmap);
            }
        } else if (MimeTypeUtils.isImageMediaType(mMediaType)) {
            bitmap = ImageFetcher.decodeSampledBitmapFromMMS(dataByte, maxWidth, maxHeight);
            bitmap = BitmapUtils.handleRotation(mFilePath, bitmap, -1);
            if (mMaskResource != 0) {
                bitmap = setupMask(bitmap);
            }
        } else if (MimeTypeUtils.isVideoMediaType(mMediaType)) {

            bitmap = ImageFetcher.decodeSampledBitmapFromVideoFile(mFilePath, maxWidth, maxHeight);
            bitmap = BitmapUtils.handleRotation(mFilePath, bitmap, -1);
            if (mMaskResource != 0) {
                bitmap = setupMask(bitmap);
            }
        }

        // Media types that are not vCard, image or video leave bitmap null, which ImageWorker
        // treats as a failed load and answers with the error placeholder.
        return bitmap;
    }

    private Bitmap setupMask(Bitmap bitmap) {
        // The fallback sizes are written back into the fields, so later calls on this work reuse
        // them; the float pixel dimension is truncated by the cast, so 120.7 becomes 120.
        if (mMaskWidth <= 0 || mMaskHeight <= 0) {
            mMaskWidth = (int) (mContext.getResources()
                    .getDimension(R.dimen.conversation_image_width));
            mMaskHeight = (int) mContext.getResources()
                    .getDimension(R.dimen.conversation_image_height);
        }

        ImageMaskCreator.Params params = new ImageMaskCreator.Params()
                .setMaskHeight(mMaskHeight).setMaskWidth(mMaskWidth)
                .setMaskId(mMaskResource).setSource(bitmap);

        return ImageMaskCreator.start(params);
    }

    private String getHashKey() {
        return mFilePath + "_" + index;
    }

    /**
     * The key repeats the path and depends only on path and index: for path /a.vcf and index 2 it
     * is /a.vcf/a.vcf_2.
     */
    @Override
    public String getCacheLookupKey() {
       return mFilePath + getHashKey();
    }

    /**
     * A nonzero mask resource routes the failure to the mask-specific callback; without a callback
     * nothing happens.
     */
    @Override
    public void onImageLoadFailed(String filePath) {
        if (mCallback != null) {
            if (mMaskResource == 0) {
                mCallback.onImageLoadFailed(filePath);
            } else {
                mCallback.onImageMaskLoadFailed(filePath);
            }
        }
    }

    /**
     * Width, height and file path are not forwarded; only the view reaches the callback.
     */
    @Override
    public void onImageLoaded(String filePath, View view, int width, int height) {
        if (mCallback != null) {
            if (mMaskResource == 0) {
                mCallback.onImageLoaded(view);
            } else {
                mCallback.onImageMaskLoaded(view);
            }
        }
    }
}
