/*
 * Draws and edits stickers on a sketch canvas: a View that renders the image components whose tag
 * matches its own and turns touches into selecting, dragging, pinch scaling, rotating and dropping
 * onto a trash area. onTouchEvent passes each event to the scale and rotate detectors, then
 * hit-tests through lookForIntersection and getIntersectionRectIndex. lookForIntersection moves
 * the hit component to index 0, so it is drawn last and tested first. Dragging goes through
 * moveRect, while the static ScaleListener and RotateListener change the active component's matrix
 * directly. The component list and active index are static, so every instance and both listeners
 * share them.
 */
package com.calmetra.wmc.sketch.components.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.calmetra.wmc.sketch.cache.CustomImageCache;
import com.calmetra.wmc.sketch.components.FaceComponent;
import com.calmetra.wmc.sketch.components.ImageComponent;
import com.calmetra.wmc.sketch.components.TouchManager;
import com.calmetra.wmc.sketch.controller.SketchCanvasController;
import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.calmetra.wmc.sketch.libcomponents.BaseGestureDetector;
import com.calmetra.wmc.sketch.libcomponents.RotateGestureDetector;
import com.calmetra.wmc.sketch.utils.MatrixUtils;
import com.calmetra.wmc.sketch.utils.SketchValues;
import com.calmetra.wmc.utils.BitmapUtils;

import java.util.ArrayList;

public class SketchStickerLayer extends View {

    //#################### Properties ####################

    private static SketchComponents mSketchComponents = null;
    /**
     * Static so the static listener classes can reach it. Every constructor overwrites the static
     * component list, so all instances work on the list passed most recently and share one active
     * index, with -1 meaning nothing is active.
     */
    private static int mActiveIndex = -1;
    /**
     * Created once by the first init() with stroke style and reused by every instance for the
     * rect-style highlight in onDraw.
     */
    private static Paint sHighlightedBitmapPaint;

    private Paint mPaint;
    private boolean mDrawEnable;
    /**
     * Name of the highlighted component. removeHighlightedImage clears the flag on every component
     * with this name, so it must match what getName() returns.
     */
    private String mHighlightedItem;
    /**
     * Index of the component being dragged. lookForIntersection sets it to 0 together with
     * mActiveIndex, and it is reset to -1 when nothing is hit or on deselect.
     */
    private int mSelectedIndex;
    /**
     * Last position that passed the 4 px move threshold. It is not updated by smaller moves, so
     * those add up until one passes.
     */
    private PointF mLastPoint;
    /**
     * Set while a disposable component is dragged over the trash region. On finger release the
     * component is removed.
     */
    private boolean mTrashContainerActivated;
    private boolean mIsMoving;
    /**
     * Set by getIntersectionRectIndex when a touch hits none of this layer's components. ACTION_UP
     * then clears the selection and resets the flag.
     */
    private boolean mShouldDeselect;
    /**
     * Drag anchors. moveRect replaces the entry it moved from with the new point, so each move is
     * measured from the previous one. It is cleared on every finger release.
     */
    private ArrayList<Point> mActiveDragPoints;
    private ScaleGestureDetector mScaleDetector;
    private BaseGestureDetector mRotateDetector;
    private TouchManager mTouchManager;
    private SketchCanvasController mSketchCanvasController;
    private CustomImageCache mImageCache;
    private ImageView mImageViewCache; //image view passed to face components when drawing

    /**
     * Only components whose getTag() equals this value are drawn, hit-tested or unhighlighted by
     * this layer.
     */
    private String mTag;

    /**
     * The gesture in progress. SCALE blocks one-finger moves until a release sets SELECT or NONE.
     */
    private SketchValues.TouchAction mAction = SketchValues.TouchAction.NONE;

    //#################### Constructors ####################

    /**
     * Default constructor
     *
     * @param sketchComponents SketchComponents
     */
    public SketchStickerLayer(Context context, SketchComponents sketchComponents,
                              SketchCanvasController sketchCanvasController,
                              CustomImageCache imageCache,
                              String tag) {
        super(context);
        mSketchComponents = sketchComponents;
        mSketchCanvasController = sketchCanvasController;
        mImageCache = imageCache;
        mTag = tag;
        // Without an image view, null is what reaches FaceComponent.draw in onDraw.
        mImageViewCache = null;
        mDrawEnable = true;
        // Must come after the component list is assigned, because init() reads its canvas margin
        // for the rotate detector.
        init();
    }


    /**
     * Same as the first constructor, but drawEnable decides whether onDraw paints anything.
     */
    public SketchStickerLayer(Context context, SketchComponents sketchComponents,
                              SketchCanvasController sketchCanvasController,
                              CustomImageCache imageCache,
                              String tag,
                              boolean drawEnable) {
        super(context);
        mSketchComponents = sketchComponents;
        mSketchCanvasController = sketchCanvasController;
        mImageCache = imageCache;
        mTag = tag;
        mImageViewCache = null;
        mDrawEnable = drawEnable;
        init();
    }

    /**
     * Also takes the image view that onDraw passes to FaceComponent.draw.
     */
    public SketchStickerLayer(Context context, SketchComponents sketchComponents,
                              SketchCanvasController sketchCanvasController,
                              CustomImageCache imageCache,
                              String tag,
                              ImageView imageViewCache,
                              boolean drawEnable) {
        super(context);
        mSketchComponents = sketchComponents;
        mSketchCanvasController = sketchCanvasController;
        mImageCache = imageCache;
        mTag = tag;
        mImageViewCache = imageViewCache;
        mDrawEnable = drawEnable;
        init();
    }


    //################## Private Methods ##################

    /**
     * Determine if the scaling of a sticker should be done or not, to avoid going outside min/max values defined
     *
     * @param tempScale scale factor of the current gesture
     */
    private static boolean isScalable(float tempScale, ImageComponent baseComponent) {
        float maxWidth, maxHeight, minHeight, minWidth, scaleWidth, scaleHeight;

        // The limits are the unscaled image size multiplied by the component's max and min scale.
        // With width 100 and scales 0.5 to 3, the allowed width is strictly between 50 and 300.
        maxWidth = baseComponent.getImageWidth() * baseComponent.getMaxScale();
        maxHeight = baseComponent.getImageHeight() * baseComponent.getMaxScale();
        minHeight = baseComponent.getImageHeight() * baseComponent.getMinScale();
        minWidth = baseComponent.getImageWidth() * baseComponent.getMinScale();

        // This predicts the size after the step, because the scale is kept multiplicatively. With width
        // 100, scale 1.0 and a factor of 1.1, the result is 100 * 1.1 = 110. Reaching either limit
        // exactly also rejects the step.
        scaleWidth = baseComponent.getImageWidth() * (baseComponent.getScale() * tempScale);
        scaleHeight = baseComponent.getImageHeight() * (baseComponent.getScale() * tempScale);

        if (scaleWidth >= maxWidth || scaleHeight >= maxHeight ||
                scaleHeight <= minHeight || scaleWidth <= minWidth) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Accepts the point when it lies inside the left and right bounds and at or below the top
     * edge. The bottom edge is not tested, so with bounds left 0, right 100, top 500, the point
     * (50, 900) counts as inside.
     */
    private boolean insideTrash(Region trashContainer, int xPos, int yPos) {
        Rect trashRect = new Rect();
        trashContainer.getBounds(trashRect);
        return (xPos >= trashRect.left && xPos <= trashRect.right && yPos >= trashRect.top);
    }

    /**
     * The draw method
     * @param canvas Canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mDrawEnable) {
            return;
        }

        canvas.save();

        // Walks from the last index to index 0 so that index 0, where lookForIntersection puts the
        // touched component, is painted on top.
        int totalImages = mSketchComponents.getImageComponents().size();
        for (int i = totalImages-1; i>=0; i--){
            if (TextUtils.equals(mSketchComponents.getImageComponents().get(i).getTag(),mTag)) {
                //Use the balloon canvas size if there is one, otherwise the original canvas size
                Size2D sizeUsed;
                // A balloon canvas size, when present, replaces the original canvas size as the
                // height limit for the clamp below.
                if (mSketchComponents.getBalloonCanvasDimension() != null) {
                    sizeUsed = mSketchComponents.getBalloonCanvasDimension();
                } else {
                    sizeUsed = mSketchComponents.getOriginalCanvasDimension();
                }
                //If it's a FaceComponent
                if (mSketchComponents.getImageComponents().get(i) instanceof FaceComponent) {
                    FaceComponent temp = (FaceComponent) mSketchComponents.getImageComponents().get(i);

                    // The face bitmap always comes from the fixed cache key, and the mask from
                    // each component's own mask path. The result is placed with the mask matrix,
                    // not the component matrix.
                    Bitmap faceCache = mImageCache.getBitmapFromMemCacheDisk(getContext(), "sketch_selfie_face");
                    Bitmap maskCache = mImageCache.getBitmapFromMemCacheDisk(getContext(), temp.getSelfieSticker().getMaskPath());

                    canvas.drawBitmap(temp.draw(faceCache, maskCache, mImageViewCache), temp.getMaskMatrix(), mPaint);
                } else {
                    ImageComponent temp = mSketchComponents.getImageComponents().get(i);
                    if (!temp.isHighlighted()) {
                        //Clamp the bottom of the bound rect to the canvas height
                        RectF rectFArea = temp.getUpdatedBoundRect();
                        rectFArea.bottom = Math.min(rectFArea.bottom, sizeUsed.getHeight());
                        // Draws normal image component
                        canvas.drawBitmap(mImageCache.getBitmapFromMemCacheDisk(getContext(), temp.getName()), temp.getMatrix(), mPaint);
                    } else { //draws the highlighted image
                        //Clamp the bottom of the bound rect to the canvas height
                        RectF rectFArea = temp.getUpdatedBoundRect();
                        rectFArea.bottom = Math.min(rectFArea.bottom, sizeUsed.getHeight());

                        // level 0 draws the cached highlighted version of the image
                        if (temp.getHighlightedLevel() == 0) {
                            canvas.drawBitmap(mImageCache.getBitmapFromMemCacheDisk(getContext(), temp.getHighlightedName()), temp.getMatrix(), mPaint);
                        } else if (temp.getHighlightedLevel() == 1) {
                            // draws the image with a rect around it
                            canvas.drawBitmap(BitmapUtils.createRectHighlightedBitmapv2(mImageCache.getBitmapFromMemCacheDisk(getContext(), temp.getName()), 1f, Color.GREEN, 5, sHighlightedBitmapPaint), temp.getMatrix(), mPaint);
                        }
                    }
                }
            }
        }

        canvas.restore();
    }

    private void init() {
        //Set caching enabled
        this.setDrawingCacheEnabled(true);

        // Starts with room for 30 drag points.
        mActiveDragPoints = new ArrayList<>(30);

        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mLastPoint = new PointF();
        // The count 2 is passed as it stands to the TouchManager, which is updated with every
        // event.
        mTouchManager = new TouchManager(2);
        mScaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        // The rotate detector gets the canvas margin of the list assigned at construction time.
        mRotateDetector = new RotateGestureDetector(this.getContext(), new RotateListener(), mSketchComponents.getCanvasMargin());

        if (sHighlightedBitmapPaint == null) {
            sHighlightedBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            sHighlightedBitmapPaint.setStyle(Paint.Style.STROKE);
        }
    }

    //#################### Public Methods ####################

    public void initSelfieSticker() {
        // Rebuilds both detectors so they use new listeners and the canvas margin of the current
        // shared component list.
        mScaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
        mRotateDetector = new RotateGestureDetector(this.getContext(), new RotateListener(), mSketchComponents.getCanvasMargin());
    }

    /**
     * Removes the highlight from the currently highlighted image
     */
    public void removeHighlightedImage() {
        // When no name is recorded, nothing is highlighted by name, so there is nothing to clear.
        if (mHighlightedItem == null) return;

        int totalImages = mSketchComponents.getImageComponents().size();
        // Clears every matching component of this layer, so duplicate names all lose the
        // highlight. The name is reset afterwards, so a second call returns at once.
        for (int i = totalImages-1; i>=0; i--) {
            if (TextUtils.equals(mSketchComponents.getImageComponents().get(i).getTag(),mTag)) {
                ImageComponent temp = mSketchComponents.getImageComponents().get(i);
                if (temp.getName().equals(mHighlightedItem)) {
                    mSketchComponents.getImageComponents().get(i).setIsHighlighted(false);
                }
            }
        }

        mHighlightedItem = null;
        invalidate();
    }


    /**
     * This function will check if an intersection exist.
     *
     * @param x float
     * @param y float
     */
    public boolean checkIntersection(float x, float y) {
        // Coordinates are truncated to whole pixels. The test can still return true for a miss,
        // because getIntersectionRectIndex falls back to the active index and also sets
        // mShouldDeselect as a side effect.
        Point touchPoint = new Point((int) x, (int) y);
        boolean result = false;
        int intersection = getIntersectionRectIndex(touchPoint);
        if (intersection != -1) {
            result = true;
        }
        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detectors see every event before the switch below, so scaling and rotating
        // run alongside the move handling.
        mTouchManager.update(event);

        mScaleDetector.onTouchEvent(event);
        mRotateDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();

        switch (action) {
            //First finger
            case MotionEvent.ACTION_DOWN:
                mLastPoint.x = event.getX();
                mLastPoint.y = event.getY();
                Point currentDownPoint = new Point((int) event.getX(), (int) event.getY());
                // This may reorder the component list and sets mActiveIndex to 0 on a hit. Only
                // the active image's transformed bounds are redrawn, and the whole view is redrawn
                // when nothing is active.
                lookForIntersection(currentDownPoint);
                if (mActiveIndex != -1) {
                    //invalidate on the image we selected
                    ImageComponent temp = mSketchComponents.getImageComponents().get(mActiveIndex);
                    final RectF validationRectangle = temp.setTransformationMatrix(temp.getMatrix());
                    invalidate(temp.setRectFToRect(validationRectangle));
                } else {
                    invalidate();
                }
                break;

            //Second and later fingers
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into scaling, which stops one-finger moves and
                // cancels any pending trash drop. It also hit-tests at that finger, so it can
                // change the active component.
                mIsMoving = true;
                mAction = SketchValues.TouchAction.SCALE;
                mTrashContainerActivated = false;
                mSketchCanvasController.highlightTrashContainer(false);
                Point currentSecondPoint = new Point((int) event.getX(actionIndex), (int) event.getY(actionIndex));
                lookForIntersection(currentSecondPoint);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE: {
                //only allow when the move is bigger than 4 px.
                float dx = Math.abs(event.getX() - mLastPoint.x);
                float dy = Math.abs(event.getY() - mLastPoint.y);
                // Measured against the last accepted point rather than the last event. Moves of 3
                // px and then 2 px give 3 and then 5, so the second move is handled.
                if (dx >= 4 || dy >= 4) {
                    mIsMoving = true;
                    //one finger touch, to move
                    RectF previewRectFArea = null;
                    // Needs a selected component, an anchor from ACTION_DOWN and no scaling in
                    // progress. A second finger therefore stops moves until all fingers lift and a
                    // new ACTION_DOWN adds an anchor.
                    if (mSelectedIndex != -1 && !mActiveDragPoints.isEmpty() && mAction != SketchValues.TouchAction.SCALE) {

                        if (mActiveIndex != -1) {
                            if (mSketchComponents.getImageComponents().get(mActiveIndex).isDisposable()) {
                                mSketchCanvasController.showDeletePalette(0);  //show delete palette
                            }
                        }

                        //keep the previous RectF used before moving
                        Matrix newMatrix_temp = new Matrix(mSketchComponents.getImageComponents().get(mActiveIndex).getMatrix());
                        // The image's on-screen bounds before the move, taken from a copy of its
                        // matrix, so the area it leaves is redrawn.
                        previewRectFArea = new RectF(0, 0,
                                mSketchComponents.getImageComponents().get(mActiveIndex).getImageWidth(),
                                mSketchComponents.getImageComponents().get(mActiveIndex).getImageHeight());
                        newMatrix_temp.mapRect(previewRectFArea);

                        mAction = SketchValues.TouchAction.MOVE;
                        Point currentDragPoint = new Point((int) event.getX(0), (int) event.getY(0));
                        moveRect(currentDragPoint, mActiveDragPoints.get(0), mSketchComponents.getImageComponents().get(mSelectedIndex));
                        //Disposable items can be dropped on the trash container
                        if (mSketchComponents.getImageComponents().get(mActiveIndex).isDisposable()) {
                            // The touch is shifted by the canvas margin before it is tested
                            // against the trash region.
                            if (insideTrash(mSketchCanvasController.getTrashContainerRegion(),
                                    (int) event.getX(0) + mSketchComponents.getCanvasMargin().getWidth(),
                                    (int) event.getY(0) + mSketchComponents.getCanvasMargin().getHeight())) {
                                mSketchCanvasController.highlightTrashContainer(true);
                                mTrashContainerActivated = true;
                            } else {
                                mSketchCanvasController.highlightTrashContainer(false);
                                mTrashContainerActivated = false;
                            }
                        }
                    }

                    if (mActiveIndex != -1 && previewRectFArea != null) {
                        //keep the current RectF
                        Matrix newMatrix = new Matrix(mSketchComponents.getImageComponents().get(mActiveIndex).getMatrix());
                        RectF currentRectArea = new RectF(0, 0,
                                mSketchComponents.getImageComponents().get(mActiveIndex).getImageWidth(),
                                mSketchComponents.getImageComponents().get(mActiveIndex).getImageHeight());
                        newMatrix.mapRect(currentRectArea);

                        //join both rects
                        RectF rectToInvalidate = new RectF(Math.min(previewRectFArea.left, currentRectArea.left),
                                Math.min(previewRectFArea.top, currentRectArea.top),
                                Math.max(previewRectFArea.right, currentRectArea.right),
                                Math.max(previewRectFArea.bottom, currentRectArea.bottom));

                        //invalidate rects
                        Rect finalRectToInvalidate = new Rect((int) rectToInvalidate.left,
                                (int) rectToInvalidate.top,
                                (int) rectToInvalidate.right,
                                (int) rectToInvalidate.bottom);
                        invalidate(finalRectToInvalidate);
                    } else {
                        invalidate();
                    }

                    mLastPoint.x = event.getX();
                    mLastPoint.y = event.getY();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                //release all drag points
                mActiveDragPoints.clear();
                // Dropping on the trash removes the active component from the shared list as soon
                // as any finger lifts.
                if (mActiveIndex != -1) {
                    if (mTrashContainerActivated) {
                        mSketchComponents.removeImageComponent(mActiveIndex); // removes the image from the array of objects
                        mTrashContainerActivated = false;
                    }
                }

                // Passes 4 on release, rather than the 0 used while dragging.
                mSketchCanvasController.showDeletePalette(4);

                // Keeps the component selected when a selection exists. Otherwise it clears the
                // active component's highlight and deactivates it.
                if (mSelectedIndex != -1 && mActiveIndex != -1) {
                    mAction = SketchValues.TouchAction.SELECT;
                } else {
                    mAction = SketchValues.TouchAction.NONE;
                    if (mActiveIndex != -1) {
                        mSketchComponents.getImageComponents().get(mActiveIndex).setIsHighlighted(false);
                    }
                    mActiveIndex = -1;
                }

                invalidate();
                break;
            // release all touch-points
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mActiveDragPoints.clear();

                // Same trash handling as POINTER_UP, for the last finger or a cancelled gesture.
                if (mActiveIndex != -1) {
                    if (mTrashContainerActivated) {
                        mSketchComponents.removeImageComponent(mActiveIndex); // removes the image from the array of objects
                        mTrashContainerActivated = false;
                    }
                }

                mSketchCanvasController.showDeletePalette(4);

                if (mSelectedIndex != -1 && mActiveIndex != -1) {
                    mAction = SketchValues.TouchAction.SELECT;
                } else {
                    mAction = SketchValues.TouchAction.NONE;
                    if (mActiveIndex != -1) {
                        mSketchComponents.getImageComponents().get(mActiveIndex).setIsHighlighted(false);
                    }
                    mActiveIndex = -1;
                }

                // A drag, a pinch or a touch that hit nothing clears the selection on release. A
                // still tap on an image keeps it selected and highlighted.
                if (mIsMoving || mShouldDeselect) {
                    mActiveIndex = -1; //reset the active index
                    removeHighlightedImage();
                    mSelectedIndex = -1;
                    mShouldDeselect = false;
                }

                mIsMoving = false;
                invalidate();
                break;
            default:
        }

        // Consumes every event so that this view keeps getting the rest of the gesture.
        return true;
    }

    /**
     * Method to check the index of the intersected image.
     *
     * @param currentPoint Point
     */
    private void lookForIntersection(Point currentPoint) {
        int activeIndex = getIntersectionRectIndex(currentPoint);
        // A miss clears the selection. When something was active, the action becomes MOVE.
        if (activeIndex == -1) {
            //No intersection: if an image was active, the action becomes a move
            if (mActiveIndex != -1) {
                mAction = SketchValues.TouchAction.MOVE;
            }
            mActiveIndex = -1;
            removeHighlightedImage();
            mSelectedIndex = -1;
        } else {
            //remove the image and add again on the beginning of the list (makes the image foreground always!)
            ImageComponent tempImage = mSketchComponents.getImageComponents().get(activeIndex);
            mSketchComponents.removeImageComponent(tempImage);
            mSketchComponents.addImageComponent(0, tempImage);
            activeIndex = 0;

            mActiveIndex = activeIndex;
            // Clears the previous highlight before setting the new one, so only one name is
            // recorded at a time.
            removeHighlightedImage();
            tempImage.setIsHighlighted(true);
            mHighlightedItem = tempImage.getName();
            mSelectedIndex = activeIndex;
            // This anchor is what the first move in ACTION_MOVE is measured from.
            mActiveDragPoints.add(currentPoint);
        }
    }

    /**
     * Method to check the index of the intersected image
     *
     * @param point selected Point
     * @return Index of the image selected
     */
    private int getIntersectionRectIndex(Point point) {
        int intersectedIndex = -1;
        boolean isSelfieSticker = false; // set when a component with another tag exists
        // Tests from index 0 upward and stops at the first hit, so the frontmost movable component
        // of this layer wins. Non-movable components are never hit.
        for (ImageComponent imageComponent : mSketchComponents.getImageComponents()) {
            if (!TextUtils.equals(imageComponent.getTag(), mTag)) {
                // Any component with a different tag disables the fallback below for this touch.
                isSelfieSticker = true;
                continue;
            } else {
                if(imageComponent.isMovable()){
                    Bitmap bitmapFromMemCacheDisk = mImageCache.getBitmapFromMemCacheDisk(getContext(), imageComponent.getName());
                    if (imageComponent.pointInsideV2(point.x, point.y, bitmapFromMemCacheDisk, imageComponent)) {
                        intersectedIndex = mSketchComponents.getImageComponents().indexOf(imageComponent);
                        break;
                    }
                }
            }
        }

        // Touching empty space while an image is active returns that image as the hit, so a drag
        // started outside it still moves it. The flag then clears the selection on release. When
        // nothing is active, -1 is returned.
        if (intersectedIndex == -1 && !isSelfieSticker) {
            mShouldDeselect = true;
            intersectedIndex = mActiveIndex;
        }
        return intersectedIndex;
    }

    /**
     * Method to move any Stickers selected.
     *
     * @param currentPoint   active point
     * @param prevPoint      last point
     * @param imageComponent image being moved
     */
    private void moveRect(Point currentPoint, Point prevPoint, ImageComponent imageComponent) {
        // offset since the previous drag point
        int dx = currentPoint.x - prevPoint.x;
        int dy = currentPoint.y - prevPoint.y;

        if (imageComponent instanceof FaceComponent) {
            FaceComponent temp = (FaceComponent) imageComponent;
            // Face components move only when they agree to the offset. Otherwise the matrix,
            // bounds and anchor stay unchanged, so the next move is measured from the old anchor.
            if (temp.checkIfImageCanBeMovable(dx, dy)) {
                RectF validationRectangle = imageComponent.setTransformationMatrix(imageComponent.getMatrix());
                imageComponent.setUpdatedBoundRect(validationRectangle);
                // lookForIntersection sets mActiveIndex and mSelectedIndex to the same 0, so this
                // replaces the component being moved.
                mSketchComponents.replaceImageComponent(mActiveIndex, imageComponent);
                mActiveDragPoints.set(mActiveDragPoints.indexOf(prevPoint), currentPoint);
                // The action becomes SELECT when the offset differs from the matrix's translation
                // values.
                if (dx != MatrixUtils.getXValueFromMatrix(imageComponent.getMatrix()) || dy != MatrixUtils.getYValueFromMatrix(imageComponent.getMatrix())) {
                    mAction = SketchValues.TouchAction.SELECT;
                }
            }
        } else {
            // Other components always move. The moved result is stored in the list and its bounds
            // are taken from the component's matrix.
            ImageComponent temp = imageComponent.moveImageComponent(dx, dy);
            RectF validationRectangle = imageComponent.setTransformationMatrix(imageComponent.getMatrix());
            imageComponent.setUpdatedBoundRect(validationRectangle);
            mSketchComponents.replaceImageComponent(mActiveIndex, temp);
            mActiveDragPoints.set(mActiveDragPoints.indexOf(prevPoint), currentPoint);
            if (dx != MatrixUtils.getXValueFromMatrix(temp.getMatrix()) || dy != MatrixUtils.getYValueFromMatrix(temp.getMatrix())) {
                mAction = SketchValues.TouchAction.SELECT;
            }
        }
    }

    //################## Getters and Setters ##################

    public void setHighlightedItem(String highlightedItem) {
        // Only records the name. No component's highlight flag changes until
        // removeHighlightedImage uses it.
        this.mHighlightedItem = highlightedItem;
    }

    public void setDrawEnable(boolean mDrawEnable) {
        this.mDrawEnable = mDrawEnable;
        // Redraws so the change shows at once. When drawing is disabled, onDraw returns before
        // painting anything.
        invalidate();
    }

    //################## Internal Listeners ##################

    private static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is relative to the previous scale event, for example 1.05 for a small
            // spread.
            float tempScale = detector.getScaleFactor();
            if (mActiveIndex != -1) {
                ImageComponent temp = mSketchComponents.getImageComponents().get(mActiveIndex);
                // gets the RectF of the image after the transformation
                final RectF validationRectangle = temp.setTransformationMatrix(temp.getMatrix());
                // A rejected step leaves the matrix and stored scale unchanged, so a pinch past a
                // limit simply stops.
                if (isScalable(tempScale, temp)) {
                    temp.getMatrix().postScale(tempScale, tempScale, validationRectangle.centerX(), validationRectangle.centerY());
                    // The scale is accumulated multiplicatively. For example, 1.0 with a factor of 1.1
                    // gives 1.1, and a further 0.9 gives 0.99.
                    float newScale = temp.getScale() * tempScale;
                    temp.setScale(newScale);

                    temp.setUpdatedBoundRect(validationRectangle);
                }
            }
            return true;
        }
    }

    private static class RotateListener extends RotateGestureDetector.SimpleOnRotateGestureListener {

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // The detector's delta is negated before it is applied.
            float totalRotationDegree = -detector.getRotationDegreesDelta();
            if (mActiveIndex != -1) {
                ImageComponent temp = mSketchComponents.getImageComponents().get(mActiveIndex);
                RectF validationRectangle;
                if (temp instanceof FaceComponent) {
                    validationRectangle = temp.setTransformationMatrix(temp.getMatrix());
                } else {
                    validationRectangle = temp.setTransformationMatrix(temp.getMatrix());
                }
                // Rotates around the centre of the current transformed bounds and adds the step to
                // the stored angle. Steps of 30 and then -10 leave the angle at 20.
                temp.getMatrix().postRotate(totalRotationDegree, validationRectangle.centerX(), validationRectangle.centerY());
                temp.setAngle(temp.getAngle() + totalRotationDegree);

                temp.setUpdatedBoundRect(validationRectangle);
            }

            return true;
        }
    }

    //############# Other Getters ##############

    public boolean isMoving() {
        // Set by a move over the threshold or by a second finger, and reset on ACTION_UP or
        // ACTION_CANCEL.
        return mIsMoving;
    }
}
