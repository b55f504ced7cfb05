package com.calmetra.wmc.media.camera;

/**
 * Class that aims to keep camera values
 *
 */
public final class CameraValues {

	//*** Constants *****************************************************************************

	public static enum CameraMode {
		/**
		 * Constant order fixes ordinal() values; reordering changes them.
		 */
		NONE,
		SELFIE_STICKER,
		SKETCH_IMAGE;
	}
}
