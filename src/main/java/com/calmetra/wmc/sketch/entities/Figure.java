package com.calmetra.wmc.sketch.entities;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines a figure in a two-dimensional space
 * <br>
 * 
 * This class is a base class for all drawings created.
 * <br>
 * <br>
 * The class extends <code>Parcelable</code> to allow the transfer of data over
 * Intents or positioning/grouping fragments.
 * 
 * 
 * @see Line Brush Text
 * 
 */
public abstract class Figure implements Parcelable
{

	/**
	 * Each subclass renders itself; context is passed for subclasses that need resources.
	 */
	public abstract void drawToCanvas(Canvas canvas, Context context);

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
	}

	/**
	 * Creates a new Figure from the Parcelable interface
	 */
	public static final Parcelable.Creator<Figure> CREATOR = new Parcelable.Creator<Figure>() 
	{
		@Override
		public Figure createFromParcel(Parcel source)
		{
			// Every subclass writes its class name first, and dispatch here depends on that string
			// matching exactly.
			String derivedClassName = source.readString();
			if(derivedClassName.equals(Line.class.getName()))
			{
				return new Line(source);
			}
			else if(derivedClassName.equals(Brush.class.getName()))
			{
				return new Brush(source);
			}
			else if(derivedClassName.equals(Text.class.getName()))
			{
				return new Text(source);
			}
			else
			{
				// An unknown name gives a null figure, and that figure's remaining data is not
				// read from the parcel.
				return null;
			}
		}

		@Override
		public Figure[] newArray(int size) 
		{
			return new Figure[size];
		}
	};
}
