/*
 * Applies a GPU filter, chosen by its display name, to a GPUImageView and later reads back the
 * filtered bitmap. applyPhotoEffect stores the view, lets setFilter match the name against
 * localized string resources and install the filter, then asks for a redraw. getBitmapWithFilters
 * reads from that stored view, so it returns null until applyPhotoEffect has run at least once.
 * The filter position is kept only for callers; it never takes part in choosing a filter.
 */
package com.calmetra.wmc.sketch.controller;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;

import it.fastweb.tryllo.R;

import jp.co.cyberagent.android.gpuimage.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageCrosshatchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFalseColorFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSphereRefractionFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class BitmapPhotoEffects {

    /**
     * Set by each applyPhotoEffect call; getBitmapWithFilters always reads from the most recently
     * passed view.
     */
    private GPUImageView    mGpuImageView;

    /**
     * False only after the "none" title was applied; true for any other name, even one that
     * matches no filter.
     */
    private boolean         mHasPhotoEffect;

    /**
     * Plain storage for callers' list position; setFilter never reads it.
     */
    private int             mFilterPosition;

    /**
     * The view is stored before setFilter runs because setFilter and the rendering both act on the
     * field, not on the parameter.
     */
    public void applyPhotoEffect(GPUImageView gpuImageView, String filterName) {

        mGpuImageView = gpuImageView;

        setFilter(filterName);
        // Forces a redraw so the newly set filter shows on screen.
        mGpuImageView.requestRender();
    }

    public boolean hasPhotoEffect() {
        return mHasPhotoEffect;
    }

    /**
     * Set filter to imageView
     *
     * @param filterName
     */
    private void setFilter(String filterName) {

        // Each name is compared with strings fetched from the application context on every call,
        // so the match follows the current locale's resources. The "none" case installs a plain
        // GPUImageFilter instead of clearing the filter, which draws the image unchanged.
        if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_default_filter_title_none))) {
            mHasPhotoEffect = false;

            // remove photo effects
            mGpuImageView.setFilter(new GPUImageFilter());
            mGpuImageView.setVisibility(View.VISIBLE);

        } else {

            // The flag is set before any name is matched, so a name that matches none of the
            // branches below leaves the view's previous filter in place while still reporting an
            // effect.
            mHasPhotoEffect = true;

            mGpuImageView.setVisibility(View.VISIBLE);

            if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_grayscale))) {
                mGpuImageView.setFilter(new GPUImageGrayscaleFilter());


            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_sepia))) {
                mGpuImageView.setFilter(new GPUImageSepiaFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_default_filter_title_pixellate))) {
                // 10F is passed as the pixel block size for the pixelation effect.
                mGpuImageView.setFilter(new GPUImagePixelationFilter(10F));

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_toon))) {
                mGpuImageView.setFilter(new GPUImageToonFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_distortion))) {
                mGpuImageView.setFilter(new GPUImageBulgeDistortionFilter());
            }

            // The hue and monochrome checks stand as separate ifs outside the chains above and
            // below. Each is tested whatever matched earlier, and when one matches it replaces any
            // filter already set.
            if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_hue))) {
                mGpuImageView.setFilter(new GPUImageHueFilter());
            }

            if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_monochrome))) {
                mGpuImageView.setFilter(new GPUImageMonochromeFilter());
            }

            if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_false_color))) {
                mGpuImageView.setFilter(new GPUImageFalseColorFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_invert))) {
                mGpuImageView.setFilter(new GPUImageColorInvertFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_hatch))) {
                mGpuImageView.setFilter(new GPUImageCrosshatchFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_emboss))) {
                mGpuImageView.setFilter(new GPUImageEmbossFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_posterize))) {
                mGpuImageView.setFilter(new GPUImagePosterizeFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_swirl))) {
                mGpuImageView.setFilter(new GPUImageSwirlFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_refraction))) {
                mGpuImageView.setFilter(new GPUImageSphereRefractionFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_kuwahara))) {
                mGpuImageView.setFilter(new GPUImageKuwaharaFilter());

            } else if (filterName.equals(WmcApplication.getContext().getString(R.string.camera_effect_vignette))) {
                // The vignette is centred at (0.5, 0.5) in normalized image coordinates with a
                // black colour. It starts at 0.3 and ends at 0.75 of the distance from that
                // centre.
                PointF centerPoint = new PointF();
                centerPoint.x = 0.5f;
                centerPoint.y = 0.5f;
                mGpuImageView.setFilter(new GPUImageVignetteFilter(centerPoint,
                        new float[] {0f, 0f, 0f},
                        0.3f,
                        0.75f));
            }
        }
    }

    /**
     * Get bitmap already with filters applied.
     */
    public Bitmap getBitmapWithFilters() {
        Bitmap bmp = null;

        // No view has been stored yet, so the method logs and returns null.
        if (mGpuImageView == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, BitmapPhotoEffects.class.getSimpleName(), "mGpuImageView is null");
        } else {
            try {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, BitmapPhotoEffects.class.getSimpleName(), "Get image with filter");
                // An OutOfMemoryError while building the filtered bitmap is caught and logged, and
                // the method returns null.
                bmp = mGpuImageView.getBitmapWithFilterApplied();
            } catch (OutOfMemoryError e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, BitmapPhotoEffects.class.getSimpleName(),
                        "Can't apply filter to image | Out of memory " + e.getMessage());
            }
        }

        // Callers must handle null, which is returned both before any effect was applied and after
        // an out-of-memory failure.
        return bmp;
    }

    /**
     * Get filter position
     */
    public int getFilterPosition() {
        return mFilterPosition;
    }

    /**
     * Set filter position
     */
    public void setFilterPosition(int filterPosition) {
        this.mFilterPosition = filterPosition;
    }
}
