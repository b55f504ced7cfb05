/*
 * Places a selfie face image onto the sketch as an ImageComponent, clipping it to a mask and
 * keeping it near an anchor point. draw() renders the face through the component matrix into an
 * image-sized bitmap and cuts it with the mask. When highlighted, draw() also drives an overlay
 * ImageView and saves that view's matrix, which checkIfClickIsWithinBounds later hit-tests
 * against. checkIfImageCanBeMovable trims drags so the face centre stays within a tenth of the
 * image size of mBounds. getMaskMatrix and getMatrixOfFace scale image coordinates up to the
 * original canvas size held by SketchComponents, so that object must be set first.
 */
package com.calmetra.wmc.sketch.components;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.components.SelfieSticker;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.ParcelableMatrix;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.utils.BitmapUtils;

public class FaceComponent extends ImageComponent {

    public static final Parcelable.Creator<FaceComponent> CREATOR = new Parcelable.Creator<FaceComponent>() {
        @Override
        public FaceComponent createFromParcel(Parcel in) {
            return new FaceComponent(in);
        }

        @Override
        public FaceComponent[] newArray(int size) {
            return new FaceComponent[size];
        }
    };
    /**
     * Static, so every init() on any instance replaces the single highlight paint that all faces
     * share.
     */
    private static Paint mHighlightedBitmapPaint;
    private static String TAG = "FaceComponent";

    private int mFaceMaxWidth = 250;
    private int mFaceMaxHeight = 250;
    private final Size2D mFaceSize;
    private PointF mBounds;

    // mask stuff
    private Paint mPaint;
    private Paint mMaskPaint;
    private Matrix mMaskMatrix;

    private SelfieSticker mSelfieSticker;

    /**
     * Not written to the parcel, so after unparcelling it stays null until setSketchComponents
     * runs.
     */
    private SketchComponents mSketchComponents;
    private ParcelableMatrix mImageMatrix;

    /**
     * Reads fields in exactly the order writeToParcel writes them, after the superclass data. It
     * does not call init(), so the paints and the mask matrix stay null until setSketchComponents
     * is called.
     */
    protected FaceComponent(Parcel in) {
        super(in);

        this.mFaceMaxWidth = in.readInt();
        this.mFaceMaxHeight = in.readInt();
        this.mFaceSize = in.readParcelable(Size2D.class.getClassLoader());
        this.mBounds = in.readParcelable(PointF.class.getClassLoader());
        this.mSelfieSticker = in.readParcelable(SelfieSticker.class.getClassLoader());
        this.mImageMatrix = in.readParcelable(ParcelableMatrix.class.getClassLoader());
    }

    public FaceComponent(String path, String thumbnotailPath, Size2D imagePhotoSize, float imagePhotoLeftMargin, float imagePhotoTopMargin,
                         boolean isSelected, int zOrder, boolean bIsMoveable, boolean isRemoveable, final SelfieSticker selfieSticker,
                         SketchComponents sketchComponents, String id, PointF bounds, Size2D faceSize) {
        super(path, thumbnotailPath, imagePhotoSize, imagePhotoLeftMargin, imagePhotoTopMargin, isSelected, zOrder, bIsMoveable, isRemoveable, id);
        this.mSketchComponents = sketchComponents;
        this.mBounds = bounds;
        this.mFaceSize = faceSize;

        this.mSelfieSticker = selfieSticker;
        // Scales the 250 default by the sticker's face scale; for example, a scale of 2 gives 500.
        // selfieSticker must not be null.
        this.mFaceMaxWidth *= mSelfieSticker.getFaceScale();
        this.mFaceMaxHeight *= mSelfieSticker.getFaceScale();

        init();
    }

    /**
     * Also re-runs init(), which is how a component restored from a parcel gets its paints and
     * mask matrix.
     */
    public void setSketchComponents(SketchComponents sketchComponents) {
        mSketchComponents = sketchComponents;

        init();
    }

    /**
     * Maps the face rectangle through the current matrix and trims dx and dy so the face centre
     * ends up no more than 10% of the image width or height from mBounds; the method always
     * returns true. Example: an image width of 1000 gives a limit of 100. A centre 80 right of the
     * anchor, dragged by dx 50, would reach 130, so dx becomes -(80 - 100) = 20 and the centre
     * stops at 100. The int casts truncate any fraction.
     */
    public boolean checkIfImageCanBeMovable(int dx, int dy) {
        RectF rect = new RectF(0, 0, mFaceSize.getWidth(), mFaceSize.getHeight());

        Matrix trsMatrix = new Matrix(getMatrix());

        trsMatrix.mapRect(rect);

        ReportManagerAPI.debug(TAG, "TOUCHED initial x=" + dx + " y=" + dy);

        if (rect.centerX() - mBounds.x + dx > getImageWidth() * 0.1f || rect.centerX() - mBounds.x + dx < -(getImageWidth() * 0.1f)) {
            if (dx < 0 && rect.centerX() - mBounds.x <= 0)
                dx = (int) -(rect.centerX() - mBounds.x + getImageWidth() * 0.1f);
            else if (dx < 0 && rect.centerX() - mBounds.x >= 0)
                dx = (int) -(rect.centerX() - mBounds.x - getImageWidth() * 0.1f);
            else if (dx > 0 && rect.centerX() - mBounds.x >= 0)
                dx = (int) -(rect.centerX() - mBounds.x - getImageWidth() * 0.1f);
            else
                dx = (int) -(rect.centerX() - mBounds.x + getImageWidth() * 0.1f);
        }

        if (rect.centerY() - mBounds.y + dy > getImageHeight() * 0.1f || rect.centerY() - mBounds.y + dy < -(getImageHeight() * 0.1f)) {
            if (dy < 0 && rect.centerY() - mBounds.y <= 0)
                dy = (int) -(rect.centerY() - mBounds.y + getImageHeight() * 0.1f);
            else if (dy < 0 && rect.centerY() - mBounds.y >= 0)
                dy = (int) -(rect.centerY() - mBounds.y - getImageHeight() * 0.1f);
            else if (dy > 0 && rect.centerY() - mBounds.y >= 0)
                dy = (int) -(rect.centerY() - mBounds.y - getImageHeight() * 0.1f);
            else
                dy = (int) -(rect.centerY() - mBounds.y + getImageHeight() * 0.1f);
        }

        getMatrix().postTranslate(dx, dy);

        return true;
    }

    private void init() {
        mPaint = new Paint();

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the face pixels already drawn only where the mask is opaque, so draw() must
        // paint the face before the mask.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mMaskPaint.setFilterBitmap(false);

        mHighlightedBitmapPaint = new Paint();
        mHighlightedBitmapPaint.setStyle(Paint.Style.STROKE);
        mHighlightedBitmapPaint.setAntiAlias(true);

        mMaskMatrix = new Matrix();
    }

    /**
     * Returns a new image-sized bitmap on each call. The face is placed by the component matrix
     * and clipped by a mask drawn at the origin, so the mask is expected in image coordinates.
     */
    public Bitmap draw(final Bitmap bitmap, final Bitmap maskBitmap, final ImageView fakeImageview) {
        Bitmap face = Bitmap.createBitmap(getImageWidth(), getImageHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(face);

        canvas.drawBitmap(bitmap, getMatrix(), mPaint);
        canvas.drawBitmap(maskBitmap, 0f, 0f, mMaskPaint);

        // When the overlay view is null or the face is not highlighted, the overlay is cleared
        // instead. The highlighted path shows the unmasked bitmap with a green frame at canvas
        // scale, then copies the view's resulting matrix into mImageMatrix for hit-testing.
        if (isHighlighted() && fakeImageview != null) {
            fakeImageview.setScaleType(ImageView.ScaleType.MATRIX);
            fakeImageview.setImageMatrix(getMatrixOfFace());

            fakeImageview.setImageBitmap(BitmapUtils.createRectHighlightedBitmap(bitmap, 1f, Color.GREEN, 5,
                    mHighlightedBitmapPaint));

            setImageMatrix(new ParcelableMatrix(fakeImageview.getImageMatrix()));
        } else {
            if (fakeImageview != null) {
                fakeImageview.setImageBitmap(null);
            }
        }

        return face;
    }

    public Matrix getMaskMatrix() {
        // The one mask matrix is reset and rebuilt on each call, so a caller holding the returned
        // object sees it change on the next call. Example: a canvas width of 1080 over an image
        // width of 540 scales x by 2.
        mMaskMatrix.reset();

        mMaskMatrix.postScale((float) mSketchComponents.getOriginalCanvasDimension().getWidth() / (float) getImageWidth(),
                (float) mSketchComponents.getOriginalCanvasDimension().getHeight() / (float) getImageHeight());

        return mMaskMatrix;
    }

    /**
     * Stores nothing. It returns the face rectangle mapped through trsMatrix, or an empty
     * rectangle at the origin when trsMatrix is null.
     */
    public RectF setTransformationMatrix(Matrix trsMatrix) {
        RectF rect = new RectF();

        if (trsMatrix != null) {
            rect.top = 0;
            rect.bottom = mFaceSize.getHeight();
            rect.left = 0;
            rect.right = mFaceSize.getWidth();

            trsMatrix.mapRect(rect);
        }

        return rect;
    }

    public Matrix getMatrixOfFace() {
        // Works on a copy, so the component matrix is untouched. The scale is applied after the
        // existing transform, carrying it from image coordinates to original canvas coordinates.
        Matrix trsMatrix = new Matrix(getMatrix());
        trsMatrix.postScale((float) mSketchComponents.getOriginalCanvasDimension().getWidth() / (float) getImageWidth(),
                (float) mSketchComponents.getOriginalCanvasDimension().getHeight() / (float) getImageHeight());

        return trsMatrix;
    }

    public void setImageMatrix(ParcelableMatrix matrix) {
        mImageMatrix = matrix;
    }

    /**
     * Hit-tests against mImageMatrix, which is set only through setImageMatrix (called from draw's
     * highlighted path) or from a parcel. x and y must be in that matrix's coordinate space.
     */
    public boolean checkIfClickIsWithinBounds(int x, int y) {
        RectF rect = new RectF(0, 0, mFaceSize.getWidth(), mFaceSize.getHeight());

        mImageMatrix.mapRect(rect);

        return rect.contains(x, y);
    }

    public SelfieSticker getSelfieSticker() {
        return mSelfieSticker;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the superclass data first, then these fields in the order the parcel constructor
        // reads them. mSketchComponents, the paints and mMaskMatrix are not written.
        super.writeToParcel(dest, flags);

        dest.writeInt(mFaceMaxWidth);
        dest.writeInt(mFaceMaxHeight);
        dest.writeParcelable(mFaceSize, flags);
        dest.writeParcelable(mBounds, flags);
        dest.writeParcelable(mSelfieSticker, flags);
        dest.writeParcelable(mImageMatrix, flags);
    }
}
