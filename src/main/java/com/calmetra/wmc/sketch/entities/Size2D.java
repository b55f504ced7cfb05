package com.calmetra.wmc.sketch.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that represents a 2D size in pixels <br></br> defined by a
 * width and a height <br>
 */
public class Size2D implements Parcelable
{
	private int mWidth; // Width value

	private int mHeight; // Height value

	/**
	 * Constructor
	 * 
	 * @param width Value of the Width
	 * @param height Value of the Height
	 * @throws IllegalStateException
	 */
	public Size2D(int width, int height) throws IllegalStateException 
	{

		// A negative dimension throws, so no Size2D with a negative size is built here. Zero is
		// allowed.
		if (width < 0 || height < 0) 
		{
			this.mWidth = -1;
			this.mHeight = -1;
			throw new IllegalStateException();
		} 
		else 
		{
			this.mWidth = width;
			this.mHeight = height;
		}
	}


	/**
	 * Returns the Width value from the size
	 * 
	 * @return {@link Size2D#mWidth}
	 */
	public int getWidth() 
	{
		return mWidth;
	}


	/**
	 * Set a new value for the Width
	 * 
	 * @param width
	 *            New Width Value
	 * 
	 * @see Size2D
	 */
	public void setWidth(int width) 
	{
		// Zero or negative values are ignored silently, so a size created as 0 cannot be set back
		// to 0.
		if (width > 0) 
		{
			this.mWidth = width;
		}
	}


	/**
	 * Returns the Height value from the size
	 * 
	 * @return <code>mHeight</code>
	 */
	public int getHeight() 
	{
		return mHeight;
	}


	/**
	 * Set a new value for the Height
	 * 
	 * @param height
	 *            New value
	 */
	public void setHeight(int height) 
	{

		if (height > 0) 
		{
			this.mHeight = height;
		}
	}


	/**
	 * Method that returns a String with the object values
	 */
	@Override
	public String toString() 
	{
		return "with: " + this.mWidth + " height: " + this.mHeight;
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
		// Size values
		dest.writeInt(this.mWidth);
		dest.writeInt(this.mHeight);
	}


	/**
	 * Creates a new Size from the Parcelable interface
	 */
	protected Size2D(Parcel in) 
	{
		// No range check here: negative values in the parcel come through unchanged.
		this.mWidth = in.readInt();
		this.mHeight = in.readInt();
	}

	public static final Parcelable.Creator<Size2D> CREATOR = new Parcelable.Creator<Size2D>() 
	{
		@Override
		public Size2D createFromParcel(Parcel source) 
		{
			return new Size2D(source);
		}


		@Override
		public Size2D[] newArray(int size) 
		{
			return new Size2D[size];
		}
	};
}
