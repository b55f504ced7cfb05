package com.calmetra.wmc.stickers.entities;

/**
 * Entity that represents a Selfie Sticker: a sticker whose content is a folder with the
 * silhouette and masks the camera overlays; once taken, the photo's path is kept as its path.
 */
public class SelfieSticker extends Sticker {

    /**
     * Constructor for a sticker taken from a selfie photo: only its path is known.
     */
    public SelfieSticker() {
        super(null);
    }

    /**
     * Constructor
     *
     * @param packageId ID of the package where the sticker belongs
     */
    public SelfieSticker(String packageId) {
        super(packageId);
    }
}
