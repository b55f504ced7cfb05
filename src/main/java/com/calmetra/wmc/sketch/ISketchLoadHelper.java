package com.calmetra.wmc.sketch;

import com.calmetra.wmc.sketch.entities.StickerCategory;

import java.util.List;

/**
 * Public interface for sketch load helper class.
 */
public interface ISketchLoadHelper {

    /**
     * Load the categories list of stickers.
     *
     * @return List<StickerCategory>
     */
    List<StickerCategory> getStickersCategories();
}
