package com.calmetra.wmc.sketch.entities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Figure that draws a text at an origin, with a color and size
 */
public class Text extends Figure implements Parcelable
{
	private String mText; // Text to draw
	private PointF2D mOrigin; // Origin of the text
	private int mColor; // Text color
	private int mSize; // Text size

	/**
	 * Implementation of the Figure interface
	 */
	public void drawToCanvas(Canvas canvas, Context context)
	{
		if (mText == null || mOrigin == null)
		{
			return;
		}
		Paint p = new Paint();
		p.setColor(mColor);
		p.setTextSize(mSize);
		p.setAntiAlias(true);
		canvas.drawText(mText, mOrigin.getX(), mOrigin.getY(), p);
	}

	/**
	 * Implementation of the Parcelable interface
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The class name goes first for Figure.CREATOR; the order of the following fields must
		// match Text(Parcel).
		dest.writeString(this.getClass().getName());

		dest.writeString(mText);
		dest.writeParcelable(mOrigin, flags);
		dest.writeInt(mColor);
		dest.writeInt(mSize);
	}

	/**
	 * Creates a new Text from the Parcelable interface
	 */
	protected Text(Parcel in)
	{
		mText = in.readString();
		mOrigin = in.readParcelable(PointF2D.class.getClassLoader());
		mColor = in.readInt();
		mSize = in.readInt();
	}

	public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>()
	{
		@Override
		public Text createFromParcel(Parcel source)
		{
			source.readString(); // class name written for Figure.CREATOR
			return new Text(source);
		}

		@Override
		public Text[] newArray(int size)
		{
			return new Text[size];
		}
	};
}
