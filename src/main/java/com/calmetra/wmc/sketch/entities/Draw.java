package com.calmetra.wmc.sketch.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Holds all the figures <br></br> in the sketch and applies all modifications
 * <br>
 * 
 * This modifications include adding a new figure to the list.
 */
public class Draw implements Parcelable 
{	
	private ArrayList<Figure> mFigureList = null; // All Figures existing in the canvas
	private Size2D mOriginalPhotoSize = null; // the size of the canvas when creating the sketch 
	private Size2D mDrawSize = null; // the size of the canvas

	/**
	 * Constructor
	 */
	public Draw() 
	{
		mFigureList = new ArrayList<Figure>();
	}

	/**
	 * Adds a new figure to the list if the figure exists
	 */
	public void addFigure(Figure figure)
	{
		// Null figures are dropped silently.
		if (figure != null) 
		{
			mFigureList.add(figure);
		}
	}
	
	/**
	 * Gets the figures list
	 */	
	public ArrayList<Figure> getFigureList()
	{
		// Returns the live list, so changes made by the caller change this Draw.
		return mFigureList;
	}

	/**
	 * Implementation of the Parcelable interface
	 */
	@Override
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Implementation of the Parcelable interface
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// All Figures
		dest.writeTypedList(mFigureList);
		// A 0x0 size is stored in the field so the parcel always holds a Size2D; this changes the
		// object being written.
		if (mOriginalPhotoSize == null)
		{
			mOriginalPhotoSize = new Size2D(0, 0);
		}
		dest.writeParcelable(mOriginalPhotoSize, flags);
		if (mDrawSize == null)
		{
			mDrawSize = new Size2D(0, 0);
		}
		dest.writeParcelable(mDrawSize, flags);

	}

	/**
	 *	Creates a new Draw from the Parcelable interface
	 */
	protected Draw(Parcel in) 
	{
		mFigureList = new ArrayList<Figure>();

		// All figures
		in.readTypedList(this.mFigureList, Figure.CREATOR);
		// Read order must match writeToParcel: figures, original photo size, then draw size.
		mOriginalPhotoSize = in.readParcelable(Size2D.class.getClassLoader());

		mDrawSize = in.readParcelable(Size2D.class.getClassLoader());
	}

	public static final Parcelable.Creator<Draw> CREATOR = new Parcelable.Creator<Draw>() 
	{
		@Override
		public Draw createFromParcel(Parcel source) 
		{
			return new Draw(source);
		}

		@Override
		public Draw[] newArray(int size) 
		{
			return new Draw[size];
		}
	};

	/**
	 * Clears the list
	 */
	public void clearFigureList() 
	{
		// A new list is assigned instead of clearing, so a list returned earlier by getFigureList
		// keeps its old figures.
		mFigureList = new ArrayList<Figure>();
	}
}
