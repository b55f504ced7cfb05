/*
 * Builds the preview bitmap for one file transfer and passes load results on to an optional
 * callback. getBitmap picks a decoder by media type, then applies EXIF-style rotation through
 * BitmapUtils and, if asked, a blur; getCacheLookupKey gives the cache key for the bitmap it
 * produces, so both must agree on the blur flag.
 */
package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;

/**
 * Loads the preview of one file: a frame for a video, the sampled image otherwise (blurred when
 * asked). Audio files give no preview.
 */
public class ImageWork extends AbstractImageWork {

    public ImageWork(Context context, int ftID) {
        super(context, ftID);
    }

    @Override
    public Bitmap getBitmap(int maxWidth, int maxHeight, ImageCache internalImageCache) {
        Bitmap bitmap;
        // A null media type skips both checks and is decoded as an image file.
        if (mMediaType != null && MimeTypeUtils.isAudioMediaType(mMediaType)) {
            ReportManagerAPI.debug("ImageWork", "audio file, no preview");
            return null;
        }
        if (mMediaType != null && MimeTypeUtils.isVideoMediaType(mMediaType)) {
            bitmap = ImageResizer.decodeSampledBitmapFromVideoFile(mFilePath, maxWidth, maxHeight);
        } else {
            bitmap = ImageResizer.decodeSampledBitmapFromFile(mFilePath, maxWidth, maxHeight);
        }
        bitmap = BitmapUtils.handleRotation(mFilePath, bitmap, -1);
        if (bitmap != null && mBlurImage) {
            // With no mask id set, ImageMaskCreator.start returns only the blurred source: scaled
            // down by 8, then back up.
            bitmap = ImageMaskCreator.start(new ImageMaskCreator.Params().setSource(bitmap).setBlurEnabled(true));
        }
        return bitmap;
    }

    @Override
    public String getCacheLookupKey() {
        if (mBlurImage) {
            // The suffix keeps blurred and sharp previews of the same file and transfer in
            // separate cache entries.
            return mFilePath + mFtID + "blurred";
        }
        return mFilePath + mFtID;
    }

    @Override
    public void onImageLoadFailed(String filePath) {
        if (mCallback != null) {
            mCallback.onImageLoadFailed(filePath);
        }
    }

    @Override
    public void onImageLoaded(String filePath, View view, int width, int height) {
        if (mCallback != null) {
            mCallback.onImageLoaded(view);
        }
    }
}
