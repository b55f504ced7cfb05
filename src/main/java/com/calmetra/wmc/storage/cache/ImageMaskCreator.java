package com.calmetra.wmc.storage.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;

/**
 * Cuts an image into the shape of a mask drawable (for example a chat balloon): the source is
 * scaled to cover the mask size, centred, and only its pixels under the mask are kept.
 */
public class ImageMaskCreator {

    /**
     * Down scale used to blur an image.
     */
    private static final int BLUR_FACTOR = 8;

    private ImageMaskCreator() {
    }

    /**
     * Applies the mask described by params. Returns null without a source; returns the source
     * (blurred if asked) when no mask id is set.
     */
    public static Bitmap start(Params params) {
        if (params == null || params.mSource == null) {
            ReportManagerAPI.error("ImageMaskCreator", "no source, returning");
            return null;
        }
        Bitmap source = params.mBlurEnabled ? blur(params.mSource) : params.mSource;
        if (params.mMaskId == 0) {
            return source;
        }
        int width = params.mMaskWidth > 0 ? params.mMaskWidth : source.getWidth();
        int height = params.mMaskHeight > 0 ? params.mMaskHeight : source.getHeight();
        Drawable mask = ContextCompat.getDrawable(WmcApplication.getContext(), params.mMaskId);
        if (mask == null) {
            return source;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);

        // centre crop of the source over the mask
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        int srcWidth = Math.min(source.getWidth(), Math.round(width / scale));
        int srcHeight = Math.min(source.getHeight(), Math.round(height / scale));
        int left = (source.getWidth() - srcWidth) / 2;
        int top = (source.getHeight() - srcHeight) / 2;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, new Rect(left, top, left + srcWidth, top + srcHeight),
                new Rect(0, 0, width, height), paint);
        return result;
    }

    private static Bitmap blur(Bitmap source) {
        int smallWidth = Math.max(1, source.getWidth() / BLUR_FACTOR);
        int smallHeight = Math.max(1, source.getHeight() / BLUR_FACTOR);
        Bitmap small = Bitmap.createScaledBitmap(source, smallWidth, smallHeight, true);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    /**
     * What to mask and how.
     */
    public static class Params {
        private Bitmap mSource;
        private int mMaskId;
        private int mMaskWidth;
        private int mMaskHeight;
        private boolean mBlurEnabled;

        public Params setSource(Bitmap source) {
            mSource = source;
            return this;
        }

        public Params setMaskId(int maskId) {
            mMaskId = maskId;
            return this;
        }

        public Params setMaskWidth(int maskWidth) {
            mMaskWidth = maskWidth;
            return this;
        }

        public Params setMaskHeight(int maskHeight) {
            mMaskHeight = maskHeight;
            return this;
        }

        public Params setBlurEnabled(boolean blurEnabled) {
            mBlurEnabled = blurEnabled;
            return this;
        }
    }
}
