/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): the library's GL surface view
 * that renders an image through a filter. This stand-in is a plain FrameLayout that holds the
 * bitmap in an ImageView over its background colour; filters are kept but render nothing, so the
 * "filtered" bitmap is the image as it is. Only the members the app calls.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class GPUImageView extends FrameLayout {

    private final ImageView mImageView;
    private SurfaceView mSurfaceView;
    private GPUImageFilter mFilter = new GPUImageFilter();
    private Bitmap mBitmap;
    private int mColor = Color.BLACK;
    private int mRenderWidth;
    private int mRenderHeight;

    public GPUImageView(Context context) {
        this(context, null);
    }

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImageView = new ImageView(context);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(mColor);
    }

    /**
     * Sets the image to show.
     */
    public void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Removes the image; the background colour stays.
     */
    public void deleteImage() {
        mBitmap = null;
        mImageView.setImageDrawable(null);
    }

    /**
     * Sets the filter; the stand-in keeps it and shows the image as it is.
     */
    public void setFilter(GPUImageFilter filter) {
        mFilter = filter;
        requestRender();
    }

    public void requestRender() {
        invalidate();
    }

    /**
     * Sets the colour the image is drawn over.
     */
    public void setColorGPU(int color) {
        mColor = color;
        setBackgroundColor(color);
    }

    /**
     * Sets the size of the rendered (saved) bitmap.
     */
    public void setRenderDimensions(int width, int height) {
        mRenderWidth = width;
        mRenderHeight = height;
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        mImageView.setScaleType(scaleType == GPUImage.ScaleType.CENTER_CROP
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * The holder of the surface the library renders on; the stand-in's surface is never shown.
     */
    public SurfaceHolder getHolder() {
        if (mSurfaceView == null) {
            mSurfaceView = new SurfaceView(getContext());
        }
        return mSurfaceView.getHolder();
    }

    /**
     * The image over the background colour, at the render size (else the image's size, else the
     * view's size); null when there is no size.
     */
    public Bitmap getBitmapWithFilterApplied() {
        int width = mRenderWidth > 0 ? mRenderWidth : (mBitmap != null ? mBitmap.getWidth() : getWidth());
        int height = mRenderHeight > 0 ? mRenderHeight : (mBitmap != null ? mBitmap.getHeight() : getHeight());
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(mColor);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return result;
    }
}
