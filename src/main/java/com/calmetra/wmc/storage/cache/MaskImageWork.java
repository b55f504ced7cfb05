/*
 * Describes an image load for ImageWorker whose decoded bitmap is optionally cut by a mask
 * resource at the conversation image size, with optional blurring. Setters are chained, each
 * returning this object typed as MaskImageWork, before ImageWorker.execute uses getCacheLookupKey
 * for cache lookups and reports results to onImageLoaded or onImageLoadFailed. Both outcomes are
 * always sent to the mask variants of the callback, whether or not a mask was set.
 */
package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;

public class MaskImageWork extends AbstractImageWork {

    /**
     * Zero means no mask; getBitmap then returns the bitmap unmasked after logging a warning.
     */
    private int mMaskResource;

    /**
     * The context gives the mask size; the id is part of the cache key.
     */
    public MaskImageWork(Context context, int ftID) {
        super(context, ftID);
    }

    @Override
    public MaskImageWork callback(IImageWorkerOperationsCallback callback) {
        super.callback(callback);
        return this;
    }

    @Override
    public MaskImageWork placeHolder(int placeholder) {
        super.placeHolder(placeholder);
        return this;
    }

    @Override
    public MaskImageWork placeHolderPath(String placeholderpath) {
        super.placeHolderPath(placeholderpath);
        return this;
    }

    @Override
    public MaskImageWork errorPlaceHolder(int errorPlaceHolder) {
        super.errorPlaceHolder(errorPlaceHolder);
        return this;
    }

    @Override
    public MaskImageWork errorPlaceHolderPath(String errorPlaceHolderPath) {
        super.errorPlaceHolderPath(errorPlaceHolderPath);
        return this;
    }

    @Override
    public MaskImageWork view(ImageView view) {
        super.view(view);
        return this;
    }

    @Override
    public MaskImageWork scaleType(ImageView.ScaleType scaleType) {
        super.scaleType(scaleType);
        return this;
    }

    @Override
    public MaskImageWork filePath(String filePath) {
        super.filePath(filePath);
        return this;
    }

    @Override
    public MaskImageWork mediaType(MediaType mediaType) {
        super.mediaType(mediaType);
        return this;

    }

    @Override
    public MaskImageWork blurImage(boolean blurImage) {
        super.blurImage(blurImage);
        return this;
    }

    public MaskImageWork mask(int maskRes) {
        mMaskResource = maskRes;
        return this;
    }

    /**
     * Returns the mask resource id set through mask, or zero if none was set.
     */
    public int getMaskImageWork() {
        return mMaskResource;
    }

    @Override
    public Bitmap getBitmap(int maxWidth, int maxHeight, ImageCache internalImageCache) {

        Bitmap bitmap = null;

        if (mMediaType == null) {
            ReportManagerAPI.error("ImageWork",
                    "unknown media type, returning");
            return bitmap;
        }

        // Audio yields no bitmap, which ImageWorker reports as a failed load.
        boolean isAudio = MimeTypeUtils.isAudioMediaType(mMediaType);

        if (isAudio) {
            return bitmap;
        }

        boolean isVideo = MimeTypeUtils.isVideoMediaType(mMediaType);

        if (isVideo) {
            bitmap = ImageFetcher.decodeSampledBitmapFromVideoFile(mFilePath, maxWidth, maxHeight);
        } else if (MimeTypeUtils.isImageMediaType(mMediaType)
                && !TextUtils.isEmpty(mMediaType.getSubtype())
                && mMediaType.getSubtype().equals("video")) {
            // An image type whose subtype is video is decoded from the file and then scaled and
            // cropped to a square whose side is the smaller bound, so bounds of 400 by 300 give
            // 300 by 300.
            bitmap = ImageFetcher.decodeSampledBitmapFromFile(mFilePath, maxWidth, maxHeight);
            if (bitmap != null) {
                int size = Math.min(maxWidth, maxHeight);
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, size, size);
            }
        } else {
            // Every other type, including ones that are neither image nor video, is decoded as an
            // image file.
            bitmap = ImageFetcher.decodeSampledBitmapFromFile(mFilePath, maxWidth, maxHeight);
        }
        // Runs on each branch's result, even a null one, before masking.
        bitmap = BitmapUtils.handleRotation(mFilePath, bitmap, -1);


        if (mMaskResource != 0 && bitmap != null) {
            // The mask size always comes from the conversation dimensions here, unlike
            // IndexedImageWork, which accepts a custom size.
            int maskWidth = (int) mContext.getResources()
                    .getDimension(R.dimen.conversation_image_width);
            int maskHeight = (int) mContext.getResources().getDimension(
                    R.dimen.conversation_image_height);

            ImageMaskCreator.Params params = new ImageMaskCreator.Params()
                    .setMaskHeight(maskHeight).setMaskWidth(maskWidth)
                    .setMaskId(mMaskResource).setSource(bitmap).setBlurEnabled(mBlurImage);
            bitmap = ImageMaskCreator.start(params);
        } else {
            // Reached when there is no mask or the decode returned null; the bitmap is still
            // returned as it is.
            ReportManagerAPI.warn("ImageWork",
                    "invalid mask, returning");
        }

        return bitmap;
    }

    @Override
    public String getCacheLookupKey() {
        // The key joins path, mask id and ftID with no separator, plus a suffix when blurred, so
        // blurred and plain versions are cached apart; path /p.jpg, mask 7 and id 3 give /p.jpg73.
        if (mBlurImage) {
            return mFilePath + mMaskResource + mFtID + "blurred";
        } else {
            return mFilePath + mMaskResource + mFtID;
        }

    }

    /**
     * Failures always go to the mask callback, even when no mask was set.
     */
    @Override
    public void onImageLoadFailed(String filePath) {
        if (mCallback != null) {
            mCallback.onImageMaskLoadFailed(filePath);
        }
    }

    @Override
    public void onImageLoaded(String filePath, View view, int width, int height) {
        if (mCallback != null) {
            mCallback.onImageMaskLoaded(view);
        }
    }
}
