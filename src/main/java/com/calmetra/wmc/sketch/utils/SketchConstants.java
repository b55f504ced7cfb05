package com.calmetra.wmc.sketch.utils;

import com.calmetra.wmc.utils.Utils;

/**
 * Sketch constants
 */
public class SketchConstants {

	/**
	 * Photo empty directory constant
	 */
	public static final String PHOTO_EMPTY_DIRECTORY = Utils.getExternalStorageDirectory() + "/.pics/sketch/";
}
