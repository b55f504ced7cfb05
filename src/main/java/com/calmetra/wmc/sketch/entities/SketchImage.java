package com.calmetra.wmc.sketch.entities;

public class SketchImage 
{
	/**
	 * Both paths are stored as given, without checks, and there are no setters.
	 */
	private String mFile; // file's path
	private String mThumbnail; // thumbnail's path
	
	/**
	 * Constructor
	 * @param file
	 * @param thumbnail
	 */
	public SketchImage(String file, String thumbnail)
	{
		mFile = file;
		mThumbnail = thumbnail;
	}

	/**
	 * Gets the file path
	 * @return file path String
	 */
	public String getFile() {
		return mFile;
	}

	/**
	 * Gets the thumbnail path
	 * @return thumbnail path String
	 */
	public String getThumbnail() {
		return mThumbnail;
	}
	
}
