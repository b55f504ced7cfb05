/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): a plain filter class with no
 * shader; the stand-in's view shows the image as it is. Only the members the app calls.
 */
package jp.co.cyberagent.android.gpuimage;

/**
 * The pass-through filter, base of every filter.
 */
public class GPUImageFilter {

    public GPUImageFilter() {
    }
}
