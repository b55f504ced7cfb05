package com.calmetra.wmc.sketch.components;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.sketch.entities.ParcelableMatrix;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.sketch.entities.Vector2D;

/**
 * A placed image on the sketch canvas. When parcelled, its class name is written first so that
 * CREATOR can rebuild a FaceComponent instead of a plain ImageComponent.
 */
public class ImageComponent implements Parcelable {
    // Flag that indicates if image may be deleted
    private boolean mDisposable;

    // Image photo top margin
    private float mImagePhotoTopMargin;

    // Image photo left margin
    private float mImagePhotoLeftMargin;

    // Image highlighted
    private boolean mIsHighlighted;

    // Image highlight level
    private int mHighlightedLevel = 2;

    // Image name
    private String mName;

    // Image highlighted name
    private String mHighlightedName;

    // Image size
    private Size2D mImagePhotoSize;

    // Image scale
    private float mScale;

    // Image angle
    private float mAngle;

    // Image position's matrix
    private ParcelableMatrix mMatrix;

    // Origin image bounds
    private RectF mOriginBounds;

    // Image position
    private Vector2D mPosition;

    // Image movable rectangle
    private RectF mUpdatedBoundRect;

    private boolean mMovable;

    private String mTag;

    private float mMaxScale;

    private float mMinScale;

    /**
     * ImageComponent constructor.
     *
     * @param imageName           image name
     * @param name highlighted image name
     * @param imageSize           size of image
     * @param imageLeftMargin     left margin relative to the image bitmap on a canvas
     * @param imageTopMargin      top margin relative to the image bitmap on a canvas
     * @param isHighlighted       true if image is contained by a rect (the rect is visible or not)
     * @param highlightedLevel    the highlight level of the image
     * @param movable             flag to indicate if image is movable
     * @param disposable          flag to indicate if image may be deleted
     */
    public ImageComponent(String imageName, String name, Size2D imageSize,  float imageLeftMargin, float imageTopMargin, boolean isHighlighted, int highlightedLevel,
                          boolean movable, boolean disposable, String tag) {
        // Image bitmap
        mName = imageName;
        mHighlightedName = name;
        mImagePhotoSize = imageSize;

        // Highlight level
        mHighlightedLevel = highlightedLevel;

        // Flag to know if image is highlighted
        mIsHighlighted = isHighlighted;

        // Flag to know if image may be moved
        mMovable = movable;

        // Flag to know if image may be deleted
        mDisposable = disposable;

        mTag = tag;

        // Image scale
        mScale = 1;

        // Image angle
        mAngle = 0;

        // Coordinate left and top margin of movable square
        mUpdatedBoundRect = new RectF(0, 0, imageSize.getWidth(), imageSize.getHeight());

        mMatrix = new ParcelableMatrix();
        // The margins mark the image centre, so the translation is the top-left corner. For
        // example, margins (300,200) and size 100x60 give a translation of (250,170).
        mMatrix.setTranslate(imageLeftMargin - (mImagePhotoSize.getWidth() * 0.5f), imageTopMargin - (mImagePhotoSize.getHeight() * 0.5f));
        // This maps the rect in place into canvas coordinates, so it must run after setTranslate.
        // In the example above it becomes (250,170,350,230).
        mMatrix.mapRect(mUpdatedBoundRect);
        // This starts at the same top-left offset as the matrix translation. Later moves change
        // only the matrix.
        mPosition = new Vector2D(imageLeftMargin - (mImagePhotoSize.getWidth() * 0.5f), imageTopMargin - (mImagePhotoSize.getHeight() * 0.5f));

        // Draw boundaries based on the origin image left and top margin
        mOriginBounds = new RectF((int) imageLeftMargin, (int) imageTopMargin, imageSize.getWidth(), imageSize.getHeight());

        mImagePhotoLeftMargin = imageLeftMargin;
        mImagePhotoTopMargin = imageTopMargin;

        // These are the default scale limits. setMaxScale can change the maximum. The minimum has
        // no setter and is not parcelled.
        mMaxScale = 2.0f;
        mMinScale = 0.05f;
    }

    /**
     * Translates the image matrix by the given offsets.
     *
     * @return this image component
     */
    public ImageComponent moveImageComponent(float scaleX, float scaleY){
        // postTranslate applies after any existing scale or rotation, so the two arguments shift
        // the image in canvas units.
        mMatrix.postTranslate(scaleX, scaleY);
        return this;
    }

    /**
     * setScale
     *
     * @param scale the scale for the image width
     *
     */
    public boolean setScale(float scale) {
        // Only the field is stored and the matrix is left unchanged. The method always returns
        // true.
        boolean result = false;
        mScale = scale;
        result = true;
        return result;
    }

    /**
     * getImageWidth
     *
     * @return image width
     */
    public int getImageWidth() {
        return mImagePhotoSize.getWidth();
    }

    /**
     * getImageHeight
     *
     * @return image height
     */
    public int getImageHeight() {
        return mImagePhotoSize.getHeight();
    }

    /**
     * Maps the image bounds through the given matrix.
     *
     * @return the mapped bounds, or an empty rect if the matrix is null
     */
    public RectF setTransformationMatrix(Matrix trsMatrix) {
        // A null matrix yields the empty rect (0,0,0,0).
        RectF rect = new RectF();

        if (trsMatrix != null) {
            rect.top = 0;
            rect.bottom = getImageHeight();
            rect.left = 0;
            rect.right = getImageWidth();

            // The result is the axis-aligned box around the transformed image, so rotation
            // enlarges it. For example, 100x100 rotated 45 degrees gives about 141x141.
            trsMatrix.mapRect(rect);
        }

        return rect;
    }

    /**
     * This method checks if a click event happened over an image
     * that is in the sketch canvas. It receives the x and y where the
     * click happened and the ImageComponent that was touched.
     * <p><p/>
     * Two tests are performed:
     * 1. See if the x,y pair that represents the click is inside the image bounds
     * 2. If it is inside, get the color that is in that point and verify if it is transparent
     * <p></P>
     * This test is performed to know if all sort of shapes can work as well.
     *
     * @param cachedBitmap image cached bitmap
     * @param img image component
     * @return true if a click happened over a point that is neither transparent nor black, false otherwise
     */
    public boolean pointInsideV2(float x, float y, Bitmap cachedBitmap, ImageComponent img){
        boolean pointInsideShape = false;

        // Check if it's a face component
        if(img instanceof FaceComponent){
            // Face components use their own hit test, with the coordinates truncated to int.
            pointInsideShape = ((FaceComponent) img).checkIfClickIsWithinBounds((int)x, (int)y);
        } else{
           // This will return a new RectF object with the coordinates the Rect contains
           RectF rect = setTransformationMatrix(mMatrix);

           // A RectF touch area is set based on the origin image left and top margin
           mOriginBounds.set(rect);

           // If the RectF contains the point of the touch
           if(mOriginBounds.contains(x, y)){
               // createBitmap with a matrix returns a bitmap sized to the mapped bounds, with its
               // top-left at (0,0). This offset of the touch inside the box therefore indexes that
               // bitmap.
               float rotatedImageX = x - mOriginBounds.left;
               float rotatedImageY = y - mOriginBounds.top;

               // getPixel throws IllegalArgumentException for coordinates outside the bitmap. Any
               // such exception counts as a miss.
               try {
                   // At level 1, any point inside the box is a hit. Other levels also require a
                   // suitable pixel.
                   if( (img.getHighlightedLevel()!= 1)){
                       // A new transformed bitmap is built on every pixel-level test.
                       Bitmap b = Bitmap.createBitmap(cachedBitmap, 0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight(), getMatrix(), true);
                       int colorPixel = b.getPixel((int) rotatedImageX, (int) rotatedImageY);
                       // The comparison is exact, so only fully transparent and opaque black
                       // pixels miss. Semi-transparent pixels count as hits.
                       pointInsideShape = ((colorPixel != Color.TRANSPARENT) && (colorPixel != Color.BLACK));
                     }
                   else {
                           pointInsideShape = true;
                       }
               } catch (IllegalArgumentException e){
                   e.printStackTrace();
                   pointInsideShape = false;
                }
            }
        }

        return pointInsideShape;
    }

    /**
     * getAngle
     *
     * @return image angle
     */
    public float getAngle() {
        return mAngle;
    }

    /**
     * setAngle
     *
     * @param angle image angle
     */
    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    /**
     * getScale
     *
     * @return image scale
     */
    public float getScale() {
        return mScale;
    }

    /**
     * getName
     *
     * @return image name
     */
    public String getName() {
        return mName;
    }

    /**
     * getMatrix
     *
     * @return image matrix
     */
    public ParcelableMatrix getMatrix() {
        return mMatrix;
    }

    /**
     * getHighlightedLevel
     *
     * @return highlight level of the image
     */
    public int getHighlightedLevel() {
        return mHighlightedLevel;
    }

    /**
     * isHighlighted
     *
     * @return true if image is highlighted and false otherwise
     */
    public boolean isHighlighted() {
        return mIsHighlighted;
    }

    /**
     * setIsHighlighted
     *
     * @param isHighlighted defines if the image component is highlighted
     */
    public void setIsHighlighted(boolean isHighlighted) {
        mIsHighlighted = isHighlighted;
    }

    /**
     * isDisposable
     *
     * @return true if image list may be deleted and false otherwise
     */
    public boolean isDisposable() {
        return mDisposable;
    }

    /**
     * isMovable
     *
     * @return true if image may be moved and false otherwise
     */
    public boolean isMovable(){
        return mMovable;
    }


    public String getTag() {
        return mTag;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    public float getMaxScale() {
        return mMaxScale;
    }

    public float getMinScale(){return mMinScale;}

    /**
     * Returns the field itself, so changes made by the caller alter this component's bounds.
     */
    public RectF getUpdatedBoundRect() {
        return mUpdatedBoundRect;
    }

    /**
     * Stores the given reference without copying it.
     */
    public void setUpdatedBoundRect(RectF updatedBoundRect) {
        mUpdatedBoundRect = updatedBoundRect;
    }

    public String getHighlightedName() {
        return mHighlightedName;
    }

    /**
     * setRectFToRect
     *
     * @param r the coordinates of an area of the image within the parent view (canvas)
     * @return a rect filled with the coordinates of the area of the image.
     */
    public Rect setRectFToRect(RectF r) {
        // Each edge is truncated toward zero: 10.7 becomes 10 and -0.5 becomes 0.
        return new Rect((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name must stay first because CREATOR reads it before anything else. The
        // remaining writes must keep the same order as the reads in the Parcel constructor.
        dest.writeString(this.getClass().getName());
        dest.writeByte(mDisposable ? (byte) 1 : (byte) 0);
        dest.writeFloat(mImagePhotoTopMargin);
        dest.writeFloat(mImagePhotoLeftMargin);
        dest.writeByte(mIsHighlighted ? (byte) 1 : (byte) 0);
        dest.writeInt(mHighlightedLevel);
        dest.writeString(mName);
        dest.writeString(mHighlightedName);
        dest.writeFloat(mScale);
        dest.writeFloat(mAngle);
        dest.writeParcelable(mImagePhotoSize, flags);
        dest.writeParcelable(mMatrix, flags);
        dest.writeParcelable(mOriginBounds, flags);
        dest.writeParcelable(mUpdatedBoundRect, flags);
        dest.writeParcelable(mPosition, flags);
        dest.writeByte(mMovable ? (byte) 1 : (byte) 0);
        dest.writeString(mTag);
        // mMinScale is not written; the Parcel constructor restores it.
        dest.writeFloat(mMaxScale);
    }

   /**
     * This method reconstructs the image component received as a parcelable.
     */
    protected ImageComponent(Parcel in) {
        // The class-name string has already been consumed by CREATOR. Reads must follow
        // writeToParcel field for field.
        mDisposable = in.readByte() != 0;
        mImagePhotoTopMargin = in.readFloat();
        mImagePhotoLeftMargin = in.readFloat();
        mIsHighlighted = in.readByte() != 0;
        mHighlightedLevel = in.readInt();
        mName = in.readString();
        mHighlightedName = in.readString();
        mScale = in.readFloat();
        mAngle = in.readFloat();
        mImagePhotoSize = in.readParcelable(Size2D.class.getClassLoader());
        mMatrix = in.readParcelable(ParcelableMatrix.class.getClassLoader());
        mOriginBounds = in.readParcelable(RectF.class.getClassLoader());
        mUpdatedBoundRect = in.readParcelable(RectF.class.getClassLoader());
        mPosition = in.readParcelable(Vector2D.class.getClassLoader());
        mMovable = in.readByte() != 0;
        mTag = in.readString();
        mMaxScale = in.readFloat();
        // Minimum scale is not parcelled; restore its fixed value
        mMinScale = 0.05f;
    }

    /**
     * This method is used when we want to create a class from a parcelable. In
     * this case the class will be a ImageComponent.
     */
    public static final Creator<ImageComponent> CREATOR = new Creator<ImageComponent>() {
        @Override
        public ImageComponent createFromParcel(Parcel in) {
            // This consumes the leading class-name string. Any name other than FaceComponent's,
            // including ImageComponent's own, yields a plain ImageComponent.
            if( in.readString().equals(FaceComponent.class.getName())){
                return new FaceComponent(in);
            }
            return new ImageComponent(in);
        }

        @Override
        public ImageComponent[] newArray(int size) {
            return new ImageComponent[size];
        }
    };

}
