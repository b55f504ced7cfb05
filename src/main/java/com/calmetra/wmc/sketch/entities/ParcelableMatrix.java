package com.calmetra.wmc.sketch.entities;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that extends <code>Matrix</code> to support the <code>Parcelable<code> interface:
 * the nine matrix values are parcelled.
 */
public class ParcelableMatrix extends Matrix implements Parcelable
{
	/**
	 * Constructor: an identity matrix
	 */
	public ParcelableMatrix()
	{
		super();
	}

	/**
	 * Constructor
	 * 
	 * @param src Matrix to copy
	 */
	public ParcelableMatrix(Matrix src)
	{
		super(src);
	}

	protected ParcelableMatrix(Parcel in)
	{
		super();
		float[] values = new float[9];
		in.readFloatArray(values);
		setValues(values);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		float[] values = new float[9];
		getValues(values);
		dest.writeFloatArray(values);
	}

	public static final Parcelable.Creator<ParcelableMatrix> CREATOR = new Parcelable.Creator<ParcelableMatrix>()
	{
		@Override
		public ParcelableMatrix createFromParcel(Parcel source)
		{
			return new ParcelableMatrix(source);
		}

		@Override
		public ParcelableMatrix[] newArray(int size)
		{
			return new ParcelableMatrix[size];
		}
	};
}
