package com.calmetra.wmc.sketch.controller;

import android.graphics.Rect;
import android.graphics.Region;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.calmetra.wmc.sketch.adapters.PhotoFilterAdapter;
import com.calmetra.wmc.sketch.components.views.DrawArea;

import it.fastweb.tryllo.R;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Class that takes care of initializing the canvas.
 */
public class SketchCanvasController {

    private FragmentActivity    mActivity;
    private DrawArea            mDrawArea;
    private SketchComponents    mSketchComponents;

    private Region              mTrashContainer;

    /**
     * One effects object per controller, so its state reflects the last filter applied through
     * this controller.
     */
    private BitmapPhotoEffects mBitmapPhotoEffect;

    /**
     * Constructor
     *
     * @param activity
     */
    public SketchCanvasController(FragmentActivity activity) {

        mActivity = activity;

        mBitmapPhotoEffect = new BitmapPhotoEffects();
    }

    /**
     * Stores the SketchComponents object used by the selfie view
     *
     * @param sketchComponents
     */
    public void initSelfieView(SketchComponents sketchComponents) {
        mSketchComponents = sketchComponents;
    }

    /**
     * Stores the SketchComponents object and creates the draw area from it,
     * rebuilding all of its drawings
     *
     * @param sketchComponents
     */
    public void initCanvasView(SketchComponents sketchComponents) {

        // getOriginalCanvasDimension must already be set, for example through
        // setDrawAreaDimensions, or this throws a NullPointerException.
        mSketchComponents = sketchComponents;

        mDrawArea = new DrawArea(mActivity, mSketchComponents.getOriginalCanvasDimension().getWidth(),
                mSketchComponents.getOriginalCanvasDimension().getHeight());
        mDrawArea.setOnDrawAttributes(mSketchComponents.getDrawAttributes());
        mDrawArea.rebuildAllDraw(mSketchComponents, mActivity);
    }

    /**
     * Return the Draw Area object
     *
     * @return
     */
    public DrawArea getDrawArea() {
        return mDrawArea;
    }

    /**
     * Initialize trash container for dragging a photo
     *
     * @param deleteContainer
     */
    public void setTrashContainer(LinearLayout deleteContainer) {
        // A null container leaves the earlier region, which may still be null.
        if (deleteContainer != null) {
            // getLeft/getTop/getRight/getBottom are relative to the parent and are all 0 before
            // layout, so this must run after the container is laid out.
            this.mTrashContainer = new Region(new Rect(deleteContainer.getLeft(), deleteContainer.getTop(), deleteContainer.getRight(), deleteContainer.getBottom()));
        }
    }

    /**
     * highlight the trash container
     *
     * @param highlight = true to highlight and false to deactivate
     */
    public void highlightTrashContainer(boolean highlight) {
        if (mActivity != null) {
            View v = mActivity.findViewById(R.id.linear_layout_camera_pencil_delete_container);
            if (v != null) {
                // Highlighting is expressed by disabling the view: true becomes setEnabled(false).
                v.setEnabled(!highlight);
            }
        }
    }

    /**
     * Return the Region for the trash container
     *
     * @return
     */
    public Region getTrashContainerRegion() {
        return mTrashContainer;
    }

    /**
     * Sets the visibility of the delete palette
     *
     * @param show, the visibility value to set on the delete container
     */
    public void showDeletePalette(int show) {
        // Expects View.VISIBLE, View.INVISIBLE or View.GONE.
        if (mActivity != null) {
            View v = mActivity.findViewById(R.id.linear_layout_camera_pencil_delete_container);
            if (v != null) {
                v.setVisibility(show);
            }
        }
    }

    /**
     * set filter in the scaled image(Image from gallery or from camera)
     *
     * @param backgroundView, the gpu image view to paint the filter
     * @param selectedOption selected option to apply to the image
     */
    public void applyFilter(final GPUImageView backgroundView, final int selectedOption, final PhotoFilterAdapter photoFilter) {

        // Verify if is possible to get the filters from the list
        if (selectedOption != -1) {

            // Runs on the UI thread because it touches the GPUImageView and the adapter. An index
            // of -1 means no filter is chosen and nothing is applied.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The parameter is final, so a local copy is needed to substitute a fresh
                    // adapter when none is given.
                    PhotoFilterAdapter notNullPhotoFilter = photoFilter;
                    // re-initiate the photoFilter if is null
                    if (notNullPhotoFilter == null) {
                        notNullPhotoFilter = new PhotoFilterAdapter(mActivity);
                    }

                    notNullPhotoFilter.setSelectedPosition(selectedOption);
                    // The adapter item at selectedOption is the filter title that
                    // BitmapPhotoEffects matches against.
                    mBitmapPhotoEffect.applyPhotoEffect(backgroundView, notNullPhotoFilter.getItem(selectedOption));
                }
            });
        }
    }
}
