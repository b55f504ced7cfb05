package com.calmetra.wmc.sketch.entities;

import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Class that extends <code>Path</code> to provide access to the list of polygon points<br>
 * 
 * The <code>Path<code> object does not provide a way to save and access the polygon points, this
 * class enables this function.<br>
 *
 */
public class Path2D extends Path implements Parcelable 
{
	/**
	 * Keeps the points alongside the path commands, because Path does not expose its points.
	 */
	private ArrayList<PointF2D> mList = null;

	/**
	 *	Constructor 
	 */
	public Path2D()
	{
		// The capacity of 50 only avoids early resizing; it is not a limit.
		mList = new ArrayList<PointF2D>(50);
	}

	/**
	 * Implementation of <code>Parcelable<code> interface
	 * 
	 * @param in Parcel to turn into a Path2D object
	 * 
	 * @see Parcelable
	 */
	@SuppressWarnings("unchecked")
	private Path2D(Parcel in)
	{
		// Only the point list is restored; the Path geometry of the new object is empty.
		mList = (ArrayList<PointF2D>)in.readSerializable();
	}

	/**
	 * 
	 * Implementation of <code>Path</code> function {@link Path#reset()}
	 * 
	 * @see Path
	 * 
	 */
	@Override
	public void reset()
	{
		super.reset();
		// Clearing both keeps the path and the point list in step.
		mList.clear();
	}
	
	/**
	 * Adds a polygon point
	 * 
	 * @param rawX Absolute point X value
	 * @param rawY Absolute point Y value
	 * @param dx1
	 * @param dy1
	 * @param dx2
	 * @param dy2
	 */
	public void quadTo(float rawX, float rawY, float dx1, float dy1, float dx2, float dy2)
	{
		// The raw touch position is recorded, not the curve end point, so toArrayList returns raw
		// positions.
		super.quadTo(dx1, dy1, dx2, dy2);
		// add a point to the list of points
		mList.add(new PointF2D(rawX, rawY));
	}
	
	/**
	 * Adds a polygon point
	 * 
	 * @param x X value
	 * @param y Y value
	 */
	public void lineTo(float x, float y)
	{
		super.lineTo(x, y);
		// add a point to the list of points
		mList.add(new PointF2D(x, y));
	}

	/**
	 * Adds a polygon point
	 * 
	 * @param x X value
	 * @param y Y value
	 */
	public void moveTo(float x, float y)
	{
		super.moveTo(x, y);
		// add a point to the list of points
		mList.add(new PointF2D(x, y));

	}

	/**
	 * Converts the list of points to an <code>ArrayList<code>
	 * 
	 * @return The list of points
	 */
	public ArrayList<PointF2D> toArrayList()
	{
		// Returns a copy, so changes to it do not affect this path.
		return new ArrayList<PointF2D>(mList);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// Only the points are written; the Path geometry is not parcelled.
		dest.writeSerializable(mList);
	}

	public static final Parcelable.Creator<Path2D> CREATOR = new Parcelable.Creator<Path2D>() 
	{
		@Override
		public Path2D createFromParcel(Parcel source) 
		{
			return new Path2D(source);
		}

		@Override
		public Path2D[] newArray(int size) 
		{
			return new Path2D[size];
		}
	};
}
