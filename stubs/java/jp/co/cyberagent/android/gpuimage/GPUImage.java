/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage), an OpenGL image filter
 * renderer that no registry serves in this package: a plain stand-in with only the members the
 * app calls. It renders nothing.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * The renderer's entry point; the app uses only its scale types.
 */
public class GPUImage {

    /**
     * How the image fits the view.
     */
    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP
    }
}
