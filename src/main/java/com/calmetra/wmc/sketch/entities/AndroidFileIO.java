package com.calmetra.wmc.sketch.entities;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Class responsible to open files for reading and writing. The operations take place in internal memory
 *  and also asset folder.
 */
public class AndroidFileIO 
{
	
	private AssetManager mAssetManager; // stores the asset manager
	private String mExternalStoragePath; // stores the external storage path

	/**
	 * Constructor
	 * @param assets manager for the asset
	 */
	public AndroidFileIO(AssetManager assets)
	{
		mAssetManager = assets;
		// Computed once here with a trailing separator, so a file name can be appended directly.
		mExternalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}
	
	/***************************************************************************************************************************/
	/*
	 *	Reading operations for the Asset Folder
	 */
	
	// Reads a file and returns a InputStream
	public InputStream readAsset(String file) throws IOException 
	{
		// The name is relative to the assets folder; a missing asset throws IOException, and the
		// caller must close the stream.
		return mAssetManager.open(file);
	}
	
	
	/***************************************************************************************************************************/
	/*
	 *	Reading and writing operations for the Internal Memory
	 */
	
	/**
	 * Reads a file from inside the Internal Memory of the device
	 * @param file required file
	 * @return InputStream of the file 
	 * @throws IOException
	 */
	public FileInputStream readFileInternalStorage(Context context, String file) throws IOException 
	{
		// A missing file throws FileNotFoundException, a subclass of IOException; the caller must
		// close the stream.
		return context.openFileInput(file);
	}
	
	/**
	 * Opens a private file inside the Internal Memory of the device for writing
	 * @param fileToWriteName name of the file to write
	 * @return FileOutputStream of the created writing file 
	 * @throws IOException
	 */
	public FileOutputStream writeFileInternalStorage(Context context, String fileToWriteName) throws IOException 
	{
		// MODE_PRIVATE replaces an existing file of the same name instead of appending; the caller
		// must close the stream.
		return context.openFileOutput(fileToWriteName, Context.MODE_PRIVATE);
	}
}
