/*
 * Stand-in for GPUImage 1.x (jp.co.cyberagent.android.gpuimage): a plain filter class with no
 * shader. Only the members the app calls.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSepiaFilter extends GPUImageFilter {

    public GPUImageSepiaFilter() {
    }
}
