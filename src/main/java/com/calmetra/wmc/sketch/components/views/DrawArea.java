/*
 * Turns touch input into freehand strokes or bitmap stamps on an offscreen ARGB bitmap that this
 * image view displays. onTouch passes down, move and up to startTouch, moveTouch and upTouch.
 * While the finger is down, onDraw paints the live path or the pending stamp positions over the
 * bitmap. On lift, upTouch commits them to the bitmap canvas and reports the stroke through the
 * onDrawAttributes callback. That callback supplies colour, alpha, width, styles, brush mode and
 * reference size, and must be set before the first touch, because startTouch and createPaint read
 * it without a check. Eraser strokes are drawn onto the bitmap with a CLEAR transfer mode, which
 * removes pixels.
 */
package com.calmetra.wmc.sketch.components.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calmetra.wmc.sketch.controller.SketchComponents;
import com.calmetra.wmc.sketch.entities.Figure;
import com.calmetra.wmc.sketch.entities.Path2D;
import com.calmetra.wmc.sketch.entities.PointF2D;
import com.calmetra.wmc.sketch.entities.Size2D;

import java.util.ArrayList;

public class DrawArea extends ImageView {

    // region ====================================== ATTRIBUTES ===========================================================

    private Paint pathPaint; // Paint of the path
    /**
     * This is the end of the last accepted segment; moveTouch updates it only when a move passes
     * the 6px threshold.
     */
    private PointF lastPoint; // most recent touched point
    private int mWidth;
    private int mHeight;
    /**
     * Draws into the bitmap shown by this view; committed strokes land here, and clearDraw
     * replaces it.
     */
    private Canvas mCanvas;
    private Path2D mPath;
    private onDrawAttributes onDrawAttributes;
    /**
     * Limits stamping in non-painting brush mode: moveTouch sets it, and a background thread
     * clears it 100 ms later.
     */
    private boolean mIsPaintingCustomBrush = false;
    /**
     * Top-left corners of the stamps for the current stroke, cleared after each commit.
     */
    private ArrayList<PointF2D> mPositions = new ArrayList<PointF2D>(); //Add all Positions of Draw
    /**
     * True from touch down until the first move event; a tap with no move is committed as a single
     * point.
     */
    private boolean mDrawPoint;

    /**
     * Holds the scale from the reference size to the view size; only the X scale is ever read from
     * it.
     */
    private Matrix matrix;
    private float[] matrixTransformedValues;

    private Paint mBitMapColorMask = new Paint();

    private Bitmap mBitmapBrush;
    private Paint rubberCirclePaint = null;
    private float circleX;
    private float circleY;
    /**
     * Zero means no eraser cursor: startTouch sets it to half the stroke width, and upTouch sets
     * it back to zero.
     */
    private float circleRadius;
    private PorterDuffXfermode porterDuffXfermodeClear = null;

    private boolean drawEnable = true;

    // endregion

    public DrawArea(Context context, int width, int height) {
        super(context);
        mWidth = width;
        mHeight = height;
        // The bitmap size is fixed here and reused by clearDraw, not taken from the view's layout
        // size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        mCanvas = new Canvas(bitmap);
        setImageBitmap(bitmap);

        mPath = new Path2D();
        pathPaint = new Paint();
        lastPoint = new PointF();
        rubberCirclePaint = new Paint();
        rubberCirclePaint.setStrokeWidth(5);
        rubberCirclePaint.setStyle(Style.FILL_AND_STROKE);
        rubberCirclePaint.setColor(Color.GRAY);
        porterDuffXfermodeClear = new PorterDuffXfermode(Mode.CLEAR);

        matrix = new Matrix();
        matrixTransformedValues = new float[9];
        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        try {
            // The live stroke is drawn over the committed bitmap: the path in line mode, or each
            // pending stamp in brush mode.
            if (!onDrawAttributes.isCustomBrush()) {
                canvas.drawPath(mPath, pathPaint);
                // The eraser cursor shows only during a stroke, because upTouch zeroes the radius.
                if (onDrawAttributes.isRubber() && circleRadius != 0) {
                    canvas.drawCircle(circleX, circleY, circleRadius, rubberCirclePaint);
                }
            } else {
                for (PointF2D pos : mPositions)
                    canvas.drawBitmap(mBitmapBrush, pos.getX(), pos.getY(), mBitMapColorMask);
            }
        } catch (NullPointerException e) {
            e.getStackTrace();
        }
        canvas.restore();
    }


    /**
     * Method to handle the touch events
     *
     * @param event_action the event action
     * @param event_x      x position of the touch in the draw area
     * @param event_y      y position of the touch in the draw area
     * @return true if the draw area accepts touches
     */
    public boolean onTouch(int event_action, float event_x, float event_y) {

        // While drawing is disabled, returning false leaves the touch for the caller to handle.
        if (!drawEnable) return false;
        // Any other action, cancel included, changes nothing but is still reported as accepted.
        switch (event_action) {
            case MotionEvent.ACTION_DOWN:
                startTouch(event_x, event_y);
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                moveTouch(event_x, event_y);
                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                upTouch();
                invalidate();
                break;
        }
        return true;
    }

    private void startTouch(float event_x, float event_y) {
        mDrawPoint = true;
        // The paint is rebuilt from the current attributes on each touch down, so attribute
        // changes apply from the next stroke.
        createPaint();
        mPath.moveTo(event_x, event_y);
        lastPoint.x = event_x;
        lastPoint.y = event_y;
        // The cursor radius is half the stroke width; for example, a 20px stroke gives a 10px
        // circle.
        circleRadius = pathPaint.getStrokeWidth() / 2;
        circleX = event_x;
        circleY = event_y;

        if (onDrawAttributes.isCustomBrush()) {
            mBitMapColorMask.setAlpha(onDrawAttributes.getAlpha());
            if (onDrawAttributes.isPainting()) {
                // SRC_IN keeps the stamp's shape but fills its opaque pixels with the chosen
                // colour; otherwise the stamp keeps its own colours.
                mBitMapColorMask.setColorFilter(new PorterDuffColorFilter(onDrawAttributes.color(), Mode.SRC_IN));
            } else {
                mBitMapColorMask.setColorFilter(null);
            }
            // The stamp is decoded and scaled to a square of stampWidth on every touch down, and
            // then the unscaled source is recycled.
            Bitmap localBitmap = BitmapFactory.decodeResource(getResources(), onDrawAttributes.getStampId());
            mBitmapBrush = Bitmap.createScaledBitmap(localBitmap, onDrawAttributes.stampWidth(),
                    onDrawAttributes.stampWidth(), false);
            localBitmap.recycle();
            // Subtracting half the stamp width centres the stamp on the touch: a touch at (100,
            // 100) with width 40 gives a top-left of (80, 80).
            mPositions.add(new PointF2D(lastPoint.x - onDrawAttributes.stampWidth() / 2, lastPoint.y - onDrawAttributes.stampWidth() / 2));
        }
        pathPaint.setAlpha(onDrawAttributes.getAlpha());
    }

    private void moveTouch(float event_x, float event_y) {
        // Any move, even one below the threshold, stops the stroke from being committed as a
        // point.
        mDrawPoint = false;
        circleX = event_x;
        circleY = event_y;
        float dx = Math.abs(event_x - lastPoint.x);
        float dy = Math.abs(event_y - lastPoint.y);
        // Moves under 6px on both axes are dropped without updating lastPoint, so small steps add
        // up. For example, moving from x=100 to 104 is ignored, but 107 is accepted (dx 7).
        if (dx >= 6 || dy >= 6) {
            // Path2D receives the new point, the previous point and their midpoint; for example, x
            // values 100 and 110 give 105.
            mPath.quadTo(event_x, event_y, lastPoint.x, lastPoint.y, ((lastPoint.x + event_x) / 2),
                    ((lastPoint.y + event_y) / 2));
            if (onDrawAttributes.isCustomBrush()) {
                // In non-painting brush mode, at most one stamp is added per 100 ms window;
                // painting mode adds a stamp on every accepted move.
                if (!onDrawAttributes.isPainting() && !mIsPaintingCustomBrush) {
                    mIsPaintingCustomBrush = true;
                    mPositions.add(new PointF2D(event_x - onDrawAttributes.stampWidth() / 2, event_y - onDrawAttributes.stampWidth() / 2));
                    new Thread() {
                        public void run() {
                            try {
                                Thread.sleep(100);
                                mIsPaintingCustomBrush = false;
                            } catch (InterruptedException e) {
                                // Do nothing
                            }
                            super.run();
                        }
                    }.start();

                } else if (onDrawAttributes.isPainting()) {
                    mPositions.add(new PointF2D(event_x - onDrawAttributes.stampWidth() / 2, event_y - onDrawAttributes.stampWidth() / 2));
                }
            }
            lastPoint.x = event_x;
            lastPoint.y = event_y;
            // Erasing is applied straight to the bitmap during the move, so pixels disappear at
            // once. Because the path grows with each move, the whole path is cleared again each
            // time.
            if (onDrawAttributes.isRubber()) {
                pathPaint.setXfermode(porterDuffXfermodeClear);
                mCanvas.drawPath(mPath, pathPaint);
                pathPaint.setXfermode(null);
            }
        }
    }

    private void upTouch() {
        try {
            mPath.lineTo(lastPoint.x, lastPoint.y);
            circleRadius = 0;
            // The X scale last stored by createPaint is reapplied (identity until a reference size
            // has been seen). For example, a width of 10 at scale 2 draws at 20px.
            matrix.getValues(matrixTransformedValues);
            float scaleX = matrixTransformedValues[Matrix.MSCALE_X];
            pathPaint.setStrokeWidth(onDrawAttributes.strokeWidth() * scaleX);

            if (onDrawAttributes.isCustomBrush()) {
                // A final stamp is placed at the lift point, and then all pending stamps are drawn
                // onto the bitmap with the same mask paint as the preview.
                mPositions.add(new PointF2D(lastPoint.x - onDrawAttributes.stampWidth() / 2, lastPoint.y - onDrawAttributes.stampWidth() / 2));
                for (PointF2D pos : mPositions) {
                    mCanvas.drawBitmap(mBitmapBrush, pos.getX(), pos.getY(), mBitMapColorMask);
                }
            } else if (mDrawPoint) {
                if (onDrawAttributes.isRubber()) {
                    pathPaint.setXfermode(porterDuffXfermodeClear);
                    mCanvas.drawPoint(lastPoint.x, lastPoint.y, pathPaint);
                    pathPaint.setXfermode(null);
                } else {
                    mCanvas.drawPoint(lastPoint.x, lastPoint.y, pathPaint);
                }
            } else {
                if (onDrawAttributes.isRubber()) pathPaint.setXfermode(porterDuffXfermodeClear);
                mCanvas.drawPath(mPath, pathPaint);
                pathPaint.setXfermode(null);
            }

            //Create new Draw
            if (onDrawAttributes.isCustomBrush()) {
                ArrayList<PointF2D> listPoints = new ArrayList<PointF2D>(mPositions);
                int color = onDrawAttributes.color();
                int alpha = onDrawAttributes.getAlpha();
                int resourceID = onDrawAttributes.getStampId();
                int size = onDrawAttributes.stampWidth();
                Boolean isPainitng = onDrawAttributes.isPainting();
                onDrawAttributes.onBrushDrawn(listPoints, color, alpha, resourceID, size, isPainitng);
            } else {
                onDrawAttributes.onLineDrawn(mPath.toArrayList(), new Paint(pathPaint));
            }

            //clean all data
            pathPaint.setXfermode(null);
            // The path is reset so the next touch down starts an empty stroke instead of adding to
            // this one.
            mPath.reset();
            mPositions.clear();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public void createPaint() {

        // With a reference size, the stroke width scales by view width over reference width. For
        // example, a reference width of 500 on a 1000px view turns a width of 5 into 10.
        Size2D size = onDrawAttributes.referenceSize();
        float strokeWidth = onDrawAttributes.strokeWidth();
        if (size != null) {
            float mBitmapWidth = size.getWidth();
            float mBitmapHeight = size.getHeight();

            float width = getWidth();
            float height = getHeight();
            float scaleRatioX = width / mBitmapWidth;
            float scaleRatioY = height / mBitmapHeight;

            matrix.setScale(scaleRatioX, scaleRatioY);
            matrix.getValues(matrixTransformedValues);
            float scaleX = matrixTransformedValues[Matrix.MSCALE_X];
            strokeWidth *= scaleX;
        }
        // Round caps make drawPoint show a round dot for a tap.
        pathPaint.setStrokeCap(Cap.ROUND);
        pathPaint.setColor(onDrawAttributes.color());
        pathPaint.setStrokeWidth(strokeWidth);
        pathPaint.setStyle(onDrawAttributes.getStrokeStyle());
        pathPaint.setStrokeJoin(onDrawAttributes.getJoinStyle());
        pathPaint.setAntiAlias(true);
        pathPaint.setAlpha(onDrawAttributes.getAlpha());
    }

    public void clearDraw() {
        pathPaint.setXfermode(null);
        mPath.reset();
        mPositions.clear();
        // The old bitmap is cleared first, and then a fresh one of the constructor size replaces
        // it.
        mCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
        Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(bitmap);
        setImageBitmap(bitmap);
    }


    /**
     * Supplies the stroke settings read at each touch down, move and up, and receives each
     * finished stroke. startTouch and moveTouch unbox isPainting in conditions, so it has to
     * return a non-null value.
     */
    public interface onDrawAttributes {
        int color();

        int getAlpha();

        int getStampId();

        int stampWidth();

        Join getJoinStyle();

        Boolean isPainting();

        boolean isCustomBrush();

        boolean isRubber();

        float strokeWidth();

        Style getStrokeStyle();

        Size2D referenceSize();


        /**
         * pathPaint is a copy taken at commit time, including the scaled width and the eraser
         * transfer mode being cleared.
         */
        void onLineDrawn(ArrayList<PointF2D> pointList, Paint pathPaint);

        void onBrushDrawn(ArrayList<PointF2D> pointsList, int color, int alpha, int resourceID, int size, Boolean isPainitng);
    }

    /**
     * Figures are drawn on top of whatever the bitmap already holds; nothing is cleared first.
     */
    public void rebuildAllDraw(SketchComponents sketchComponents, Context context) {
        for (Figure fig : sketchComponents.getDraw().getFigureList()) {
            fig.drawToCanvas(mCanvas, context);
        }
    }

    public synchronized void setOnDrawAttributes(onDrawAttributes onDrawAttributes) {
        this.onDrawAttributes = onDrawAttributes;
    }


    /**
     * When this is false, onTouch returns false before passing on any action.
     */
    public void setDrawEnable(boolean enable) {
        drawEnable = enable;
    }
}
