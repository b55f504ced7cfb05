// Engine stand-in: the video renderer of the engine SDK. The native renderer draws the remote
// video and the local preview into a GL surface; this stand-in draws nothing and keeps the layout
// (boxes, preview position, paddings) the app sets, reporting the boxes it computes.
package com.dortatra.wcl.sdk.platform.video;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import com.dortatra.wcl.stub.Engine;

public class VideoRendererAPI {

    public enum LayoutType {
        LAYOUT_MAIN,
        LAYOUT_PREVIEW,
        LAYOUT_BOTH_ALWAYS_PRESENT
    }

    public enum PreviewFramePosition {
        PREVIEW_FRAME_POS_TOP_LEFT,
        PREVIEW_FRAME_POS_TOP_RIGHT,
        PREVIEW_FRAME_POS_BOTTOM_LEFT,
        PREVIEW_FRAME_POS_BOTTOM_RIGHT
    }

    public interface VideoBoxesChangedCallback {
        void onPreviewUpdate(int left, int right, int top, int bottom);

        void onRemoteUpdate(int left, int right, int top, int bottom);
    }

    private static final Engine.Listeners<VideoBoxesChangedCallback> sListeners = new Engine.Listeners<>();

    private static GLSurfaceView sView;
    private static LayoutType sLayoutType = LayoutType.LAYOUT_BOTH_ALWAYS_PRESENT;
    private static PreviewFramePosition sPreviewPosition = PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT;
    private static int sPaddingVertical;
    private static int sPaddingHorizontal;
    private static boolean sMainBlur;
    private static boolean sMainZoom;
    private static int sRemoteImageSharp;
    private static final Rect sPreviewBox = new Rect();
    private static final Rect sRemoteBox = new Rect();

    /** Renders into view (null: stop rendering); the boxes follow the view's size, as the GL surface's. */
    public static synchronized void init(GLSurfaceView view) {
        sView = view;
        if (view != null) {
            view.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
                synchronized (VideoRendererAPI.class) {
                    if (v == sView && (r - l != oldR - oldL || b - t != oldB - oldT)) {
                        updateBoxes();
                    }
                }
            });
        }
        updateBoxes();
    }

    public static synchronized void resetGL(boolean full) {
        updateBoxes();
    }

    public static synchronized void setLayoutType(LayoutType type) {
        sLayoutType = type;
        updateBoxes();
    }

    public static synchronized void setPreviewPosition(PreviewFramePosition position) {
        sPreviewPosition = position;
        updateBoxes();
    }

    public static synchronized void setPreviewPaddingVH(int vertical, int horizontal) {
        sPaddingVertical = vertical;
        sPaddingHorizontal = horizontal;
        updateBoxes();
    }

    public static synchronized void setMainBlur(boolean blur) {
        sMainBlur = blur;
    }

    public static synchronized void setMainZoom(boolean zoom) {
        sMainZoom = zoom;
    }

    public static synchronized void setRemoteImageSharp(int value) {
        sRemoteImageSharp = value;
    }

    /** The preview's box, in GL coordinates (origin bottom left). */
    public static synchronized Rect getPreviewViewBox() {
        return new Rect(sPreviewBox);
    }

    /** The remote video's box, in GL coordinates (origin bottom left). */
    public static synchronized Rect getRemoteViewBox() {
        return new Rect(sRemoteBox);
    }

    public static void subscribeBoxesChanged(VideoBoxesChangedCallback cb) {
        sListeners.add(cb);
    }

    public static void unsubscribeBoxesChanged(VideoBoxesChangedCallback cb) {
        sListeners.remove(cb);
    }

    /** Lays out the remote video (the whole view) and the preview (a quarter-size corner box). */
    private static void updateBoxes() {
        int width = sView == null ? 0 : sView.getWidth();
        int height = sView == null ? 0 : sView.getHeight();
        if (sLayoutType == LayoutType.LAYOUT_PREVIEW) {
            sRemoteBox.set(0, 0, 0, 0);
            sPreviewBox.set(0, 0, width, height);
        } else {
            sRemoteBox.set(0, 0, width, height);
            if (sLayoutType == LayoutType.LAYOUT_MAIN) {
                sPreviewBox.set(0, 0, 0, 0);
            } else {
                int w = width / 4;
                int h = height / 4;
                boolean left = sPreviewPosition == PreviewFramePosition.PREVIEW_FRAME_POS_TOP_LEFT
                        || sPreviewPosition == PreviewFramePosition.PREVIEW_FRAME_POS_BOTTOM_LEFT;
                boolean top = sPreviewPosition == PreviewFramePosition.PREVIEW_FRAME_POS_TOP_LEFT
                        || sPreviewPosition == PreviewFramePosition.PREVIEW_FRAME_POS_TOP_RIGHT;
                int x = left ? sPaddingHorizontal : width - w - sPaddingHorizontal;
                // GL coordinates grow upwards: a top box sits near height.
                int y = top ? height - h - sPaddingVertical : sPaddingVertical;
                sPreviewBox.set(x, y + h, x + w, y);
            }
        }
        final Rect preview = new Rect(sPreviewBox);
        final Rect remote = new Rect(sRemoteBox);
        sListeners.fire(new Engine.Event<VideoBoxesChangedCallback>() {
            @Override
            public void on(VideoBoxesChangedCallback listener) {
                listener.onPreviewUpdate(preview.left, preview.right, preview.top, preview.bottom);
                listener.onRemoteUpdate(remote.left, remote.right, remote.top, remote.bottom);
            }
        });
    }
}
