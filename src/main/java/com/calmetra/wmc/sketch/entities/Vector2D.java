package com.calmetra.wmc.sketch.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that defines a 2D vector with a x and y component <br></br>to support
 * the <code>Parcelable<code> interface
 */
public class Vector2D implements Parcelable 
{
	private float mX; // Vector x value

	private float mY; // Vector y value

	/**
	 * Constructor
	 */
	public Vector2D() 
	{		
	}

	/**
	 * Constructor
	 * 
	 * @param Vector2D
	 *            value
	 */
	public Vector2D(Vector2D v) 
	{
		// aceder ao x e y
		this.mX = v.mX;
		// A null v throws NullPointerException.
		this.mY = v.mY;
	}

	/**
	 * Constructor
	 * 
	 * @param x
	 *            vector value
	 * @param y
	 *            vector value
	 */
	public Vector2D(float x, float y) 
	{
		this.mX = x;
		this.mY = y;
	}

	/**
	 * Returns the x component of the vector
	 * 
	 * @return x value
	 */
	public float getX() 
	{
		return mX;
	}

	/**
	 * Returns the y component of the vector
	 * 
	 * @return y value
	 */
	public float getY() 
	{
		return mY;
	}

	/**
	 * Returns the vector's length
	 * 
	 * @return the vector length
	 */
	public float getLength() 
	{
		// Euclidean length, e.g. (3, 4) gives 5. The squares are computed in float before sqrt.
		return (float) Math.sqrt(mX * mX + mY * mY);
	}

	/**
	 * Set this vector equal to other vector
	 * 
	 * @param other
	 *            vector
	 * @return this vector with the new values
	 */
	public Vector2D set(Vector2D other) 
	{
		this.mX = other.getX();
		this.mY = other.getY();

		// Changes this vector in place and returns it so calls can be chained.
		return this;
	}

	/**
	 * Subtract two vectors <code>lhs</code> and <code>rhs</code>
	 * 
	 * @param lhs
	 * @param rhs
	 * @return A new <code>Vector2D</code> containing the subtraction of
	 *         <code>lhs</code> and <code>rhs</code>
	 */
	public static Vector2D subtract(Vector2D lhs, Vector2D rhs) 
	{
		// Computes lhs minus rhs as a new vector and leaves both inputs unchanged, e.g. (5,7) -
		// (2,3) = (3,4).
		return new Vector2D(lhs.mX - rhs.mX, lhs.mY - rhs.mY);
	}

	@Override
	public String toString() 
	{
		// Uses four decimals and the default locale, so the decimal separator may be a comma.
		return String.format("(%.4f, %.4f)", mX, mY);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The order x then y must match Vector2D(Parcel).
		dest.writeFloat(this.mX);
		dest.writeFloat(this.mY);
	}

	/**
	 * Creates a new Vector from the Parcelable interface
	 */
	private Vector2D(Parcel in) 
	{
		this.mX = in.readFloat();
		this.mY = in.readFloat();
	}

	public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() 
	{
		@Override
		public Vector2D createFromParcel(Parcel source)
		{
			return new Vector2D(source);
		}

		@Override
		public Vector2D[] newArray(int size) 
		{
			return new Vector2D[size];
		}
	};
}
