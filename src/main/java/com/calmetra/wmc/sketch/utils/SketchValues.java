package com.calmetra.wmc.sketch.utils;

import java.io.File;

/**
 * Sketch values
 */
public class SketchValues {

	/**
	 * Available sketch tabs
	 */
	public enum SketchTabs {
		FILTERS,
		BRUSH,
		BACKGROUNDS,
		STICKERS,
		TEXT,
		HIDE // Hides all the items
	}

	/**
	 * Available photo actions
	 */
	public enum SketchPhotoAction {
		DONE,
		EDIT
	}

	/**
	 * Available touch actions
	 */
	public enum TouchAction {
		NONE,
		MOVE,
		SELECT,
		ROTATE,
		SCALE
	}

	/**
	 * Constant relative to backgrounds path info json file
	 */
	public static final String SKETCH_BACKGROUNDS_PATH = "sketch" + File.separator + "backgrounds";
	/**
	 * Built with File.separator, so on Android this is "sketch/backgrounds/backgrounds_info.json",
	 * a relative path.
	 */
	public static final String SKETCH_BACKGROUNDS_FILENAME = SKETCH_BACKGROUNDS_PATH
	        + File.separator
	        + "backgrounds_info.json";

	/**
	 * Constant relative to stickers categories path info json file
	 */
	public static final String STICKERS_CATEGORIES_PATH = "sketch" + File.separator + "stickers";
	/**
	 * On Android this resolves to "sketch/stickers/sketch_stickers.json", also relative.
	 */
	public static final String STICKERS_CATEGORIES_FILENAME = STICKERS_CATEGORIES_PATH
	        + File.separator
	        + "sketch_stickers.json";
}
