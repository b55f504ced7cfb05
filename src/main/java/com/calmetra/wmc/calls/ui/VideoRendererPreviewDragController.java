/*
 * Lets the user drag the local camera preview box around a video holder view by touch, turning
 * finger positions into vertical and horizontal padding values sent to VideoRendererAPI.
 * ACTION_DOWN records where the finger sits inside the box, ACTION_MOVE recomputes padding kept at
 * least PREVIEW_PADDING from every edge, and ACTION_UP stores the quadrant and horizontal margin
 * share so onConfigurationChanged can re-place the box after the next layout. Renderer callbacks
 * restore a saved padding once and pull an escaped box back inside the holder. Boxes from the
 * renderer are flipped against the view height before every hit test, so their y values count up
 * from the bottom.
 */
package com.calmetra.wmc.calls.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI;
import com.dortatra.wcl.sdk.platform.video.VideoRendererAPI.PreviewFramePosition;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Utils;

public class VideoRendererPreviewDragController
        implements View.OnTouchListener, VideoRendererAPI.VideoBoxesChangedCallback {

    /**
     * Five dp in pixels: the minimum gap between the preview and the holder edges, and extra slack
     * added when an escaped box is pulled back in.
     */
    public static final int PREVIEW_PADDING = (int) (Utils.convertDpToPixel(5));

    private static final String TAG = "VideoRendererPreviewDragController";

    private ICallback mCallback;

    /**
     * Corner the renderer anchors the padding to; it picks which edges onTouch measures from on
     * down and move.
     */
    private PreviewFramePosition mPreviewFramePosition = PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT;

    /**
     * mPreviewIsReady turns true on the first onPreviewUpdate that gets past the guard, so saved
     * padding is reapplied at most once.
     */
    private boolean mIsDragging = false, mPreviewIsReady = false;

    /**
     * Distances from the finger to the box's anchored edges at ACTION_DOWN; subtracting them on
     * move keeps the box from jumping so its corner sits under the finger.
     */
    private int mStartEventHorizontalPadding = 0, mStartEventVerticalPadding = 0;

    /**
     * Last padding sent to the renderer during a drag or correction; it and the vertical value are
     * what onSaveInstanceState stores.
     */
    private int mEventHorizontalPadding = 0;

    private int mEventVerticalPadding = 0;

    /**
     * Base paddings from setPreviewPaddingVH, index 0 horizontal and index 1 vertical; they stay
     * -1 until that method is called.
     */
    private int[] mDefaultPositions = new int[] {-1, -1};

    /**
     * Both set on ACTION_UP and read by the one-shot layout listener in
     * updatePreviewBoxQuadrantLocation.
     */
    private PreviewQuadrantPosition mFinalPreviewQuadrantPosition = PreviewQuadrantPosition.RIGHT_TOP;

    private double mFinalHorizontalPaddingPercentage = 0f;

    /**
     * Reads the padding saved by onSaveInstanceState (0 when absent), turns on main zoom and hides
     * the attached view until a drag ends.
     */
    public VideoRendererPreviewDragController(ICallback callback, Bundle savedBundle) {
        mCallback = callback;
        if (savedBundle != null) {
            mEventHorizontalPadding = savedBundle.getInt("horizontal_padding", 0);
            mEventVerticalPadding = savedBundle.getInt("vertical_padding", 0);
        }
        VideoRendererAPI.setMainZoom(true);
        mCallback.setAttachedViewVisibility(false);
    }

    /**
     * Must be paired with pause so the renderer stops calling onPreviewUpdate on this instance.
     */
    public void resume() {
        VideoRendererAPI.subscribeBoxesChanged(this);
    }

    public void pause() {
        VideoRendererAPI.unsubscribeBoxesChanged(this);
    }

    public void onDestroy() {
        mCallback = null;
    }

    /**
     * Re-anchors the preview after the new layout, since the holder size changes and the stored
     * pixel padding would no longer fit.
     */
    public void onConfigurationChanged() {
        updatePreviewBoxQuadrantLocation();
    }

    /**
     * Keys must match the ones the constructor reads.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("horizontal_padding", mEventHorizontalPadding);
        outState.putInt("vertical_padding", mEventVerticalPadding);
    }

    /**
     * Called by the renderer when the preview box moves; corrects boxes that left the holder and
     * then asks the host to move the attached view.
     */
    @Override
    public void onPreviewUpdate(int left, int right, int top, int bottom) {

        if (mCallback == null || !mCallback.isDragAllowed()
                || mCallback.getVideoHolder() == null) {
            return;
        }

        if (!mPreviewIsReady) {
            mPreviewIsReady = true;

            // Restores only when both saved values are positive; a zero in either falls through to
            // the bounds check. The return skips the bounds check and the attached-view update for
            // this call.
            if (mEventVerticalPadding > 0 && mEventHorizontalPadding > 0) {
                ReportManagerAPI.debug(TAG, "set a preset position. vertical padding: "
                        + mEventVerticalPadding + " horizontal padding: "
                        + mEventHorizontalPadding);
                VideoRendererAPI.setPreviewPaddingVH(mEventVerticalPadding, mEventHorizontalPadding);
                return;
            }
        }

        final View viewHolder = mCallback.getVideoHolder();

        // Runs only once the holder is laid out (non-zero size) and some edge of the box is
        // outside it.
        if (viewHolder.getWidth() > 0 && viewHolder.getHeight() > 0
                && (left < 0 || bottom < 0 || top > viewHolder.getHeight()
                || right > viewHolder.getWidth())) {
            ReportManagerAPI.warn(TAG, "on preview update invalid preview location, left " + left
                    + " right: " + right + " top: " + top + " bottom: " + bottom);
            ReportManagerAPI.debug(TAG, "video holder width: " + viewHolder.getWidth());
            ReportManagerAPI.debug(TAG, "video holder height: " + viewHolder.getHeight());
            int diffErrorVertical = 0;
            int diffErrorHorizontal = 0;

            if (left < 0) {
                diffErrorHorizontal = Math.abs(left) + PREVIEW_PADDING;
            }

            if (bottom < 0) {
                diffErrorVertical = Math.abs(bottom) + PREVIEW_PADDING;
            }

            // A right-side overflow overwrites a left-side one, and a top overflow a bottom one.
            // Example: width 1080, right 1100 gives 20 + PREVIEW_PADDING, taken off the horizontal
            // padding.
            if (right > viewHolder.getWidth()) {
                diffErrorHorizontal = Math.abs(right - viewHolder.getWidth()) + PREVIEW_PADDING;
            }

            if (top > viewHolder.getHeight()) {
                diffErrorVertical = Math.abs(top - viewHolder.getHeight()) + PREVIEW_PADDING;
            }
            ReportManagerAPI.debug(TAG, "diff correction vertical: " + diffErrorVertical);
            ReportManagerAPI.debug(TAG, "diff correction horizontal: " + diffErrorHorizontal);
            ReportManagerAPI.debug(TAG,
                    "current vertical padding: " + mEventVerticalPadding + " current horizontal padding: " + mEventHorizontalPadding);
            mEventVerticalPadding = mEventVerticalPadding - diffErrorVertical;
            mEventHorizontalPadding = mEventHorizontalPadding - diffErrorHorizontal;

            // If the correction drives a padding below zero, nothing is sent and the attached view
            // is not updated.
            if (mEventVerticalPadding < 0 || mEventHorizontalPadding < 0) {
                ReportManagerAPI.warn(TAG, "invalid preview padding dimensions, vertical padding: "
                        + mEventVerticalPadding + " horizontal padding: "
                        + mEventHorizontalPadding);
                return;
            }
            ReportManagerAPI.debug(TAG, "updated vertical padding: " + mEventVerticalPadding
                    + " updated horizontal padding: " + mEventHorizontalPadding);
            VideoRendererAPI.setPreviewPaddingVH(mEventVerticalPadding, mEventHorizontalPadding);
        }
        // Renderer callbacks may arrive off the main thread, so the view update is routed through
        // runOnUiThread; the null check covers onDestroy running before the post executes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.updateAttachedViewPosition();
                }
            }
        });
    }

    public void setPreviewPosition(PreviewFramePosition newPosition) {
        mPreviewFramePosition = newPosition;
        VideoRendererAPI.setPreviewPosition(mPreviewFramePosition);
    }

    /**
     * Clamps negative coordinates to 0 and tests them against the flipped box; Rect.contains
     * includes the left and top edges but not the right and bottom ones.
     */
    public boolean isTouchInsidePreviewRect(int x, int y) {
        View viewHolder = mCallback.getVideoHolder();

        if (viewHolder == null) {
            return false;
        }

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }
        Rect previewRect = VideoRendererAPI.getPreviewViewBox();
        Rect flippedRect = new Rect(previewRect.left, viewHolder.getHeight() - previewRect.top,
                previewRect.right, viewHolder.getHeight() - previewRect.bottom);
        return flippedRect.contains(x, y);
    }

    /**
     * Runs inline on the main thread, otherwise posts to a Handler on the main looper, so the
     * runnable may run later.
     */
    private void runOnUiThread(Runnable runnable) {

        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Remote video box changes don't affect the preview position.
     */
    @Override
    public void onRemoteUpdate(int left, int right, int top, int bottom) {
        //no-op

    }

    /**
     * Registers a one-shot global layout listener so the new holder width is known, then
     * re-anchors to the corner of the stored quadrant. Horizontal padding is the base value plus
     * the stored share of the new width. Example: share 0.1 and width 1920 add 192 pixels.
     * Vertical padding is the base value as is.
     */
    private void updatePreviewBoxQuadrantLocation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ReportManagerAPI.debug(TAG, "start updating preview box quadrant location");
                final View viewHolder = mCallback.getVideoHolder();

                if (viewHolder != null) {
                    ViewTreeObserver vto = viewHolder.getViewTreeObserver();

                    if (vto != null) {
                        vto.addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {

                                    @Override
                                    public void onGlobalLayout() {
                                        // Removed first so it runs once per
                                        // onConfigurationChanged, not on every later layout pass.
                                        CompatibilityUtils.removeOnGlobalLayoutListener(
                                                viewHolder.getViewTreeObserver(), this);
                                        switch (mFinalPreviewQuadrantPosition) {
                                            case LEFT_BOTTOM:
                                                setPreviewPosition(
                                                        PreviewFramePosition.PREVIEW_FRAME_POS_BOTTOM_LEFT);
                                                break;
                                            case LEFT_TOP:
                                                setPreviewPosition(
                                                        PreviewFramePosition.PREVIEW_FRAME_POS_TOP_LEFT);
                                                break;
                                            case RIGHT_BOTTOM:
                                                setPreviewPosition(
                                                        PreviewFramePosition.PREVIEW_FRAME_POS_BOTTOM_RIGHT);
                                                break;
                                            case RIGHT_TOP:
                                                setPreviewPosition(
                                                        PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT);
                                                break;
                                            default:
                                                ReportManagerAPI.warn(TAG,
                                                        "invalid preview quadrant position");
                                                setPreviewPosition(
                                                        PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT);
                                                break;
                                        }
                                        int paddingHorizontalPreview =
                                                (int) (mFinalHorizontalPaddingPercentage
                                                        * viewHolder.getWidth());
                                        VideoRendererAPI.setPreviewPaddingVH(
                                                mDefaultPositions[1],
                                                mDefaultPositions[0] + paddingHorizontalPreview);
                                    }
                                });
                    }
                }
            }
        });
    }

    /**
     * Applies the padding and keeps it as the base that updatePreviewBoxQuadrantLocation adds the
     * horizontal share to.
     */
    public void setPreviewPaddingVH(int vp, int hp) {
        VideoRendererAPI.setPreviewPaddingVH(vp, hp);
        mDefaultPositions[0] = hp;
        mDefaultPositions[1] = vp;
    }

    /**
     * Returning false while drag is disallowed, or for a down outside the box, lets the event
     * reach other listeners; once a down is consumed, later events of the gesture return true.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (!mCallback.isDragAllowed()) {
            return false;
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }
        // Flipped on every event so the box matches the view's top-down coordinates, with top
        // above bottom.
        Rect previewRect = VideoRendererAPI.getPreviewViewBox();
        Rect flippedRect = new Rect(previewRect.left, v.getHeight() - previewRect.top,
                previewRect.right, v.getHeight() - previewRect.bottom);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches outside the preview box are not consumed
                if (!flippedRect.contains(x, y)) {
                    return false;
                }
                final int rectRight = flippedRect.right;
                final int rectTop = flippedRect.top;
                final int rectLeft = flippedRect.left;
                final int rectBottom = flippedRect.bottom;

                // Example for top-right: box top 40 and right 1000, touch at (900, 60), gives a
                // vertical offset of 20 and a horizontal offset of 100.
                switch (mPreviewFramePosition) {
                    case PREVIEW_FRAME_POS_TOP_RIGHT:
                        mStartEventVerticalPadding = y - rectTop;
                        mStartEventHorizontalPadding = rectRight - x;
                        break;
                    case PREVIEW_FRAME_POS_TOP_LEFT:
                        mStartEventVerticalPadding = y - rectTop;
                        mStartEventHorizontalPadding = x - rectLeft;
                        break;
                    case PREVIEW_FRAME_POS_BOTTOM_RIGHT:
                        mStartEventVerticalPadding = rectBottom - y;
                        mStartEventHorizontalPadding = rectRight - x;
                        break;
                    case PREVIEW_FRAME_POS_BOTTOM_LEFT:
                        mStartEventVerticalPadding = rectBottom - y;
                        mStartEventHorizontalPadding = x - rectLeft;
                        break;
                    default:
                        ReportManagerAPI.warn(TAG, "invalid preview frame position");
                        mStartEventVerticalPadding = y - rectTop;
                        mStartEventHorizontalPadding = rectRight - x;
                        break;
                }
                mIsDragging = true;
                return true;
            // Up and cancel both end the drag, show the attached view again and record where the
            // box settled for later relayouts.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ends dragging event
                mIsDragging = false;
                mCallback.updateAttachedViewPosition();
                mCallback.setAttachedViewVisibility(true);
                mFinalPreviewQuadrantPosition = getPreviewQuadrantPosition(v);
                updatePreviewPaddingPercentage(v);
                return true;
            // Move events after a down outside the box keep mIsDragging false and change nothing,
            // yet still return true.
            case MotionEvent.ACTION_MOVE:
                if (mIsDragging) {
                    int paddingVertical, paddingHorizontal;

                    // Distance from the finger to the anchored edges of the view. Example for
                    // top-right: width 1080 and x 700 give 380; with a start offset of 100 the box
                    // edge sits 280 from the right.
                    switch (mPreviewFramePosition) {
                        case PREVIEW_FRAME_POS_TOP_RIGHT:
                            paddingVertical = y;
                            paddingHorizontal = v.getWidth() - x;
                            break;
                        case PREVIEW_FRAME_POS_TOP_LEFT:
                            paddingVertical = y;
                            paddingHorizontal = x;
                            break;
                        case PREVIEW_FRAME_POS_BOTTOM_RIGHT:
                            paddingVertical = v.getHeight() - y;
                            paddingHorizontal = v.getWidth() - x;
                            break;
                        case PREVIEW_FRAME_POS_BOTTOM_LEFT:
                            paddingVertical = v.getHeight() - y;
                            paddingHorizontal = x;
                            break;
                        default:
                            ReportManagerAPI.warn(TAG, "invalid preview frame position");
                            paddingVertical = y;
                            paddingHorizontal = v.getWidth() - x;
                            break;
                    }
                    // Keep at least PREVIEW_PADDING between the preview and the edges
                    if ((paddingVertical - mStartEventVerticalPadding) < PREVIEW_PADDING) {
                        paddingVertical = mStartEventVerticalPadding + PREVIEW_PADDING;
                    }
                    if ((paddingHorizontal - mStartEventHorizontalPadding) < PREVIEW_PADDING) {
                        paddingHorizontal = mStartEventHorizontalPadding + PREVIEW_PADDING;
                    }
                    mEventVerticalPadding = paddingVertical - mStartEventVerticalPadding;
                    mEventHorizontalPadding = paddingHorizontal - mStartEventHorizontalPadding;
                    // Upper clamp keeps the far edge of the box at least PREVIEW_PADDING inside.
                    // Example: height 1000 and box height 300 cap vertical padding at 700 -
                    // PREVIEW_PADDING.
                    if ((paddingVertical - mStartEventVerticalPadding + flippedRect.height()) >= (
                            v.getHeight() - PREVIEW_PADDING)) {
                        mEventVerticalPadding =
                                v.getHeight() - flippedRect.height() - PREVIEW_PADDING;
                    }
                    if ((paddingHorizontal - mStartEventHorizontalPadding + flippedRect.width())
                            >= (v.getWidth() - PREVIEW_PADDING)) {
                        mEventHorizontalPadding = v.getWidth() - flippedRect.width()
                                - PREVIEW_PADDING;
                    }
                    VideoRendererAPI.setPreviewPaddingVH(mEventVerticalPadding, mEventHorizontalPadding);

                    // The attached view stays hidden while the box moves and reappears on
                    // ACTION_UP.
                    mCallback.setAttachedViewVisibility(false);
                }
                // continues dragging event
                return true;
        }
        return false;
    }

    /**
     * Picks the quadrant by comparing the box centre to the holder centre; any tie on either axis
     * falls through to LEFT_TOP, because every other branch needs strict inequalities.
     */
    private PreviewQuadrantPosition getPreviewQuadrantPosition(View container) {
        Rect previewRect = VideoRendererAPI.getPreviewViewBox();
        Rect flippedRect = new Rect(previewRect.left, container.getHeight() - previewRect.top,
                previewRect.right, container.getHeight() - previewRect.bottom);
        Rect containerRect = new Rect(0, 0, container.getWidth(), container.getHeight());
        int centerPreviewX = flippedRect.centerX();
        int centerPreviewY = flippedRect.centerY();
        int centerContainerX = containerRect.centerX();
        int centerContainerY = containerRect.centerY();

        return centerPreviewX > centerContainerX && centerPreviewY > centerContainerY
                ? PreviewQuadrantPosition.RIGHT_BOTTOM
                : centerPreviewX > centerContainerX && centerPreviewY < centerContainerY
                        ? PreviewQuadrantPosition.RIGHT_TOP
                        : centerPreviewX < centerContainerX && centerPreviewY > centerContainerY
                                ? PreviewQuadrantPosition.LEFT_BOTTOM
                                : PreviewQuadrantPosition.LEFT_TOP;
    }

    /**
     * Stores the smaller of the left and right margins as a share of the width. Example: width
     * 1080, box left 60 and right 360 gives margins 60 and 720, so 60 / 1080, about 0.056.
     */
    private void updatePreviewPaddingPercentage(View view) {
        Rect previewBox = VideoRendererAPI.getPreviewViewBox();
        int leftMargin = previewBox.left;
        int righMargin = view.getWidth() - previewBox.right;
        mFinalHorizontalPaddingPercentage =
                ((float) Math.min(leftMargin, righMargin) / (float) view.getWidth());
    }

    /**
     * True after the first onPreviewUpdate that passed the callback checks.
     */
    public boolean isPreviewReady() {
        return mPreviewIsReady;
    }

    /**
     * Quadrant of the holder holding the preview centre, recorded when a drag ends.
     */
    private enum PreviewQuadrantPosition {
        LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
    }

    /**
     * Supplied by the host: it gives the video holder view, gates dragging and shows, hides and
     * moves the view attached to the preview.
     */
    public interface ICallback {

        void updateAttachedViewPosition();

        View getVideoHolder();

        boolean isDragAllowed();

        void setAttachedViewVisibility(boolean show);
    }
}
