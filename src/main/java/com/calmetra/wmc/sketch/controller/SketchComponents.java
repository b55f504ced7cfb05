package com.calmetra.wmc.sketch.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.calmetra.wmc.sketch.components.DrawAttributes;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.entities.Draw;
import com.calmetra.wmc.sketch.entities.Palette;
import com.calmetra.wmc.sketch.entities.Size2D;

import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/**
 * Parcelable holder of one sketch session's state: components, canvas sizes, drawing objects and
 * editing flags.
 */
public class SketchComponents implements Parcelable {

    private List<ImageComponent>    mImageComponents;

    private Size2D                  mOriginalCanvasDimension;

    private Size2D                  mBalloonCanvasDimension;

    private boolean                 mAllowSelectImage;

    private boolean                 mPhotoSet;

    private boolean                 mPhotoAdded;

    private boolean                 mColorBackground;

    private boolean                 mEditing;

    private String                  mBackgroundPhotoPath;

    private String                  mPhotoPath;

    /**
     * This default is replaced by the parceled value on restore.
     */
    private String                  mDirectoryName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/images";

    private String                  mSelectedFrame;

    private String                  mTextEditing;

    private int                     mBalloonCount;

    private int                     mSelectedPickerColor;

    /**
     * -1 means no filter selected, matching the -1 check in SketchCanvasController.applyFilter.
     */
    private int                     mFilter = -1;

    private int                     mFaceColor = -1;

    private int                     mEditViewId;

    private int                     mEditViewPosition;

    private Draw                    mDraw;

    private Palette                 mPalette;

    private DrawAttributes          mDrawAttributes;

    private Size2D                  mCanvasMargin;

    private PointF                  mDrawAreaStartingPoints;

    /**
     * Draw, Palette and DrawAttributes stay null until one of the init methods runs.
     */
    public SketchComponents() {
        mImageComponents = new ArrayList<>();
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. Adding a field means
     * adding it to both methods at the same position. mBalloonCanvasDimension is not written, so
     * it is null after a restore.
     */
    private SketchComponents(Parcel in) {
        mImageComponents = new ArrayList<>();
        // If the written list was null, this yields null. The add methods recreate the list in
        // that case, but the remove and replace methods do not.
        mImageComponents = in.createTypedArrayList(ImageComponent.CREATOR);
        mOriginalCanvasDimension = in.readParcelable(Size2D.class.getClassLoader());
        mAllowSelectImage = in.readByte() != 0;
        mPhotoSet = in.readByte() != 0;
        mColorBackground = in.readByte() != 0;
        mBackgroundPhotoPath = in.readString();
        mDirectoryName = in.readString();
        mSelectedFrame = in.readString();
        mBalloonCount = in.readInt();
        mSelectedPickerColor = in.readInt();
        mFilter = in.readInt();
        mEditing = in.readByte() != 0;
        mPhotoAdded = in.readByte() != 0;
        mEditViewId = in.readInt();
        mPhotoPath = in.readString();
        mFaceColor = in.readInt();
        mCanvasMargin = in.readParcelable(Size2D.class.getClassLoader());
        mDrawAreaStartingPoints = in.readParcelable(PointF.class.getClassLoader());
        mDraw = in.readParcelable(Draw.class.getClassLoader());
        mPalette = in.readParcelable(Palette.class.getClassLoader());
        mDrawAttributes = in.readParcelable(DrawAttributes.class.getClassLoader());
        mEditViewPosition = in.readInt();
        mTextEditing = in.readString();
    }

    /**
     * This function init the Draw Canvas by creating a Palette, Draw and DrawAttributes
     * objects
     */
    public void initDrawCanvas(Context context) {

        mDraw = new Draw();
        mPalette = new Palette();
        // The sketch_pencil_colors array needs at least 6 entries. Palette and picker color both
        // start at index 5 so that they agree.
        int[] colorPallete = context.getResources().getIntArray(R.array.sketch_pencil_colors);
        mPalette.setColorSelected(colorPallete[5]);
        mSelectedPickerColor = colorPallete[5];
        mDrawAttributes = new DrawAttributes(mDraw, mPalette);

        mCanvasMargin = new Size2D(0, 0);
    }

    /**
     * This will create a Draw, Palette and DrawAttributes object to be used in the
     * Selfie Camera
     */
    public void initSelfieCanvas() {
        // Unlike initDrawCanvas, this leaves mCanvasMargin unchanged.
        mDraw = new Draw();
        mPalette = new Palette();
        mPalette.setColorSelected(Color.BLACK);
        mSelectedPickerColor = Color.BLACK;
        mDrawAttributes = new DrawAttributes(mDraw, mPalette);
    }

    /**
     * This will create a new DrawAttributes object from the current Draw and Palette
     */
    public void initAttributes() {
        // Rebuilds the attributes from the current mDraw and mPalette, for example after a restore
        // where the three were read separately.
        mDrawAttributes = new DrawAttributes(mDraw, mPalette);
    }

    /**
     * Set the canvas margins
     *
     * @param canvasMargin
     */
    public void setCanvasMargin(Size2D canvasMargin) {
        this.mCanvasMargin = canvasMargin;
    }

    /**
     * Return stored Directory name
     *
     * @return
     */
    public String getDirectoryName() {
        return mDirectoryName;
    }

    /**
     * get list of image components
     *
     */
    public List<ImageComponent> getImageComponents() {
        return mImageComponents;
    }

    /**
     * add an image component into the image components list.
     *
     * @param imageComponent, image component to be added to the balloon
     */
    public void addImageComponent(ImageComponent imageComponent) {
        if (mImageComponents == null) {
            mImageComponents = new ArrayList<>();
        }
        // New components go to the front, so index 0 is always the most recently added.
        mImageComponents.add(0, imageComponent);
    }

    /**
     * add an image component into the image components list in a defined position
     *
     * @param index          the position index to be set in
     * @param imageComponent, image component to be added to the balloon
     */
    public void addImageComponent(Integer index, ImageComponent imageComponent) {
        if (mImageComponents == null) {
            mImageComponents = new ArrayList<>();
        }
        // index must be between 0 and size or this throws. A null Integer throws when unboxed.
        mImageComponents.add(index, imageComponent);
    }

    /**
     * remove an image component from the image components list
     *
     * @param imageComponent image component to be removed
     */
    public void removeImageComponent(ImageComponent imageComponent) {
        // Unlike the add methods, there is no null guard, so a null list throws here.
        mImageComponents.remove(imageComponent);
    }

    /**
     * Remove an image component located in the provided index
     *
     * @param index position to be removed
     */
    public void removeImageComponent(int index) {
        // The int overload removes by position and shifts later items down; the ImageComponent
        // overload removes the first equal element.
        mImageComponents.remove(index);
    }

    /**
     * replace image component
     */
    public void replaceImageComponent(int activeIndex, ImageComponent imageComponent) {
        mImageComponents.set(activeIndex, imageComponent);
    }

    /**
     * get canvas dimension
     *
     * @return x - width, y - height
     */
    public Size2D getOriginalCanvasDimension() {
        return mOriginalCanvasDimension;
    }

    /**
     * set canvas dimension
     *
     * @param originalCanvasDimension (x, y) - (width, height)
     */
    public void setOriginalCanvasDimension(Size2D originalCanvasDimension) {
        this.mOriginalCanvasDimension = originalCanvasDimension;
    }

    /**
     * get balloon canvas dimension
     *
     * @return x - width, y - height
     */
    public Size2D getBalloonCanvasDimension() {
        return mBalloonCanvasDimension;
    }

    /**
     * set canvas dimension
     *
     * @param balloonCanvasDimension (x, y) - (width, height)
     */
    public void setBalloonCanvasDimension(Size2D balloonCanvasDimension) {
        this.mBalloonCanvasDimension = balloonCanvasDimension;
    }

    /**
     * Return Draw object
     *
     * @return
     */
    public Draw getDraw() {
        return mDraw;
    }

    /**
     * Retunr the Palette Object
     *
     * @return
     */
    public Palette getPalette() {
        return mPalette;
    }

    /**
     * Return Draw Attributes Object
     *
     * @return
     */
    public DrawAttributes getDrawAttributes() {
        return mDrawAttributes;
    }

    /**
     * get is allow select a image
     *
     * @return boolean value
     */
    public boolean isAllowSelectImage() {
        return mAllowSelectImage;
    }

    /**
     * set if allow select a image
     *
     * @param allowSelectImage boolean
     */
    public void setIsAllowSelectImage(boolean allowSelectImage) {
        this.mAllowSelectImage = allowSelectImage;
    }

    /**
     * set background photo path
     *
     * @param backgroundPhotoPath path of the photo to be displayed on background
     */
    public void setBackgroundPhotoPath(String backgroundPhotoPath) {
        this.mBackgroundPhotoPath = backgroundPhotoPath;
    }

    /**
     * return photo path
     *
     * @return photo path
     */
    public String getBackgroundPhotoPath() {
        return mBackgroundPhotoPath;
    }

    /**
     * set if a photo is set
     *
     * @param photoSet is photo set, true if photo is set false otherwise
     */
    public void setPhotoSet(boolean photoSet) {
        this.mPhotoSet = photoSet;
    }

    /**
     * get photo set boolean
     *
     * @return isPhotoSet
     */
    public boolean isPhotoSet() {
        return mPhotoSet;
    }


    /**
     * Increments the balloon count and returns it as a string
     */
    public String addBalloon() {
        // Starts from 0, so the first call returns "1". The count survives parceling.
        mBalloonCount += 1;
        return String.valueOf(mBalloonCount);
    }

    /**
     * return selected color
     *
     * @return selected color
     */
    public int getSelectedColor() {
        return mSelectedPickerColor;
    }

    /**
     * return filter selected
     */
    public int getFilter() {
        return this.mFilter;
    }

    /**
     * Set the selected filter
     *
     * @param filter the selected filter
     */
    public void setFilter(int filter) {
        this.mFilter = filter;
    }

    /**
     * Set the selected frame
     *
     * @param selectedFrame, selected frame to draw
     */
    public void setSelectedFrame(String selectedFrame) {
        mSelectedFrame = selectedFrame;
    }

    /**
     * Return the selected frame
     */
    public String getSelectedFrame() {
        return mSelectedFrame;
    }

    /**
     * Set the background to be colored
     *
     * @param colorBackground, boolean to verify if have to color background
     */
    public void setColorBackground(boolean colorBackground) {
        this.mColorBackground = colorBackground;
    }

    /**
     * Return if background could be colored or not
     *
     * @return
     */
    public boolean getColorBackground() {
        return mColorBackground;
    }

    /**
     * if is editing
     *
     * @return
     */
    public boolean isEditing() {
        return mEditing;
    }

    /**
     * set is editing
     *
     * @param editing
     */
    public void setIsEditing(boolean editing) {
        this.mEditing = editing;
    }

    /**
     * set the original canvas dimension from the draw layout size
     *
     * @param drawLayout
     */
    public void setDrawAreaDimensions(View drawLayout) {
        // Width and height are 0 if the layout has not been measured yet.
        setOriginalCanvasDimension(new Size2D(drawLayout.getWidth(), drawLayout.getHeight()));
    }

    /**
     * return the status bar height
     *
     * @return int, the height of the status bar.
     */
    public int getStatusBarHeight(FragmentActivity activity) {
        Rect rectangle = new Rect();
        Rect rectangle2 = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getGlobalVisibleRect(rectangle);
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle2);
        // Takes the larger gap between the decor view and the visible frame, at the top or at the
        // bottom. For example, decor 0..1920 with visible 63..1920 gives 63 versus 0, so the
        // result is 63.
        int statusBarHeight1 = rectangle2.top - rectangle.top;
        int statusBarHeight2 = rectangle.bottom - rectangle2.bottom;
        return statusBarHeight1 > statusBarHeight2 ? statusBarHeight1 : statusBarHeight2;
    }

    /**
     * Set the id of the view to be edited
     *
     * @param editViewId
     */
    public void setEditViewId(int editViewId) {
        mEditViewId = editViewId;
    }

    /**
     * Return the id of the view to be edited
     */
    public int getEditViewId() {
        return mEditViewId;
    }

    /**
     * Sets the photo path
     *
     * @param photoPath
     */
    public void setPhotoPath(String photoPath) {
        mPhotoPath = photoPath;
    }

    /**
     * Returns the photo path
     */
    public String getPhotoPath() {
        return mPhotoPath;
    }

    /**
     * Set the face color attribute
     *
     * @param faceColor
     */
    public void setFaceColor(int faceColor) {
        this.mFaceColor = faceColor;
    }

    /**
     * Returns the face color
     *
     * @return
     */
    public int getFaceColor() {
        return mFaceColor;
    }

    /**
     * Return the Canvas margins selected
     *
     * @return
     */
    public Size2D getCanvasMargin() {
        return mCanvasMargin;
    }

    /**
     * return the draw area starting points
     *
     * @return
     */
    public PointF getDrawAreaStartingPoints() {
        return mDrawAreaStartingPoints;
    }

    /**
     * set draw are starting points
     *
     * @param relativeLayout, the new canvas relative layout to get the points
     */
    public void setDrawAreaStartingPoints(RelativeLayout relativeLayout) {
        // Left and top are relative to the parent layout.
        this.mDrawAreaStartingPoints = new PointF(relativeLayout.getLeft(), relativeLayout.getTop());
    }

    /**
     * set draw are starting points
     *
     * @param startX
     * @param startY
     */
    public void setDrawAreaStartingPoints(int startX, int startY) {
        this.mDrawAreaStartingPoints = new PointF(startX, startY);
    }

    public static final Creator<SketchComponents> CREATOR = new Creator<SketchComponents>() {
        @Override
        public SketchComponents createFromParcel(Parcel in) {
            return new SketchComponents(in);
        }

        @Override
        public SketchComponents[] newArray(int size) {
            return new SketchComponents[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the wire format read back by the Parcel constructor; keep the two in
        // step.
        dest.writeTypedList(mImageComponents);
        dest.writeParcelable(mOriginalCanvasDimension, flags);
        dest.writeByte(mAllowSelectImage ? (byte) 1 : (byte) 0);
        dest.writeByte(mPhotoSet ? (byte) 1 : (byte) 0);
        dest.writeByte(mColorBackground ? (byte) 1 : (byte) 0);
        dest.writeString(mBackgroundPhotoPath);
        dest.writeString(mDirectoryName);
        dest.writeString(mSelectedFrame);
        dest.writeInt(mBalloonCount);
        dest.writeInt(mSelectedPickerColor);
        dest.writeInt(this.mFilter);
        dest.writeByte(mEditing ? (byte) 1 : (byte) 0);
        dest.writeByte(mPhotoAdded ? (byte) 1 : (byte) 0);
        dest.writeInt(mEditViewId);
        dest.writeString(mPhotoPath);
        dest.writeInt(mFaceColor);
        dest.writeParcelable(mCanvasMargin, flags);
        dest.writeParcelable(mDrawAreaStartingPoints, flags);
        dest.writeParcelable(mDraw, flags);
        dest.writeParcelable(mPalette, flags);
        dest.writeParcelable(mDrawAttributes, flags);
        dest.writeInt(mEditViewPosition);
        dest.writeString(mTextEditing);
    }

    public int getEditViewPosition() {
        return mEditViewPosition;
    }

    public void setEditViewPosition(int editViewPosition) {
        this.mEditViewPosition = editViewPosition;
    }

    public void setTextEditing(String text) {
        mTextEditing = text;
    }

    public String getTextEditing() {
        return mTextEditing;
    }

    /**
     * Requires mDraw to have been created by an init method or restored from a parcel.
     */
    public void clearFigures() {
        mDraw.clearFigureList();
    }
}
