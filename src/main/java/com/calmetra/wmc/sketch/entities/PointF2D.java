package com.calmetra.wmc.sketch.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Class that defines a point in a 2D space with float coordinates <br></br>to support
 * the <code>Parcelable<code> and <code>Serializable<code> interfaces
 */
public class PointF2D implements Parcelable, Serializable
{
	private static final long serialVersionUID = 1L;

	private float mX; // Point x value

	private float mY; // Point y value

	/**
	 * Constructor
	 * 
	 * @param x point value
	 * @param y point value
	 */
	public PointF2D(float x, float y)
	{
		this.mX = x;
		this.mY = y;
	}

	/**
	 * Returns the x value of the point
	 * 
	 * @return x value
	 */
	public float getX()
	{
		return mX;
	}

	/**
	 * Returns the y value of the point
	 * 
	 * @return y value
	 */
	public float getY()
	{
		return mY;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeFloat(mX);
		dest.writeFloat(mY);
	}

	protected PointF2D(Parcel in)
	{
		mX = in.readFloat();
		mY = in.readFloat();
	}

	public static final Parcelable.Creator<PointF2D> CREATOR = new Parcelable.Creator<PointF2D>()
	{
		@Override
		public PointF2D createFromParcel(Parcel source)
		{
			return new PointF2D(source);
		}

		@Override
		public PointF2D[] newArray(int size)
		{
			return new PointF2D[size];
		}
	};
}
