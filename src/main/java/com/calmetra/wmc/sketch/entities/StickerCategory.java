package com.calmetra.wmc.sketch.entities;

import java.util.ArrayList;

public class StickerCategory 
{
	private String mFolder;
	private String mCoverImage;
	private ArrayList<SketchImage> mSketchImages;
		
	/**
	 * Constructor
	 * @param folder pack folder
	 * @param coverImage name of the cover image for each folder
	 * @param imagesPaths arrayList with all the images paths
	 */
	public StickerCategory(String folder, String coverImage, ArrayList<SketchImage> imagesPaths)
	{
		mFolder = folder;
		mCoverImage = coverImage;
		// The list is stored by reference and returned as is by getSketchImages, so outside
		// changes show up here.
		mSketchImages = imagesPaths;
	}

	/**
	 * Gets the path the cover images
	 * @return a String with the path of the cover images
	 */
	public String getCoverImage() {
		return mCoverImage;
	}

	/**
	 * Gets all the paths of the images inside the folder
	 * @return array with list of images paths
	 */
	public ArrayList<SketchImage> getSketchImages() 
	{
		return mSketchImages;
	}
}
