package com.calmetra.wmc.sketch.entities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Line extends Figure implements Parcelable 
{

	private ArrayList<PointF2D> mPointList = null; // Vector with the points of the lines
	private int mColor; // Line color
	private int mRubber; //	Defines if the line is drawn with its color (0) or erases to transparent (1) 
	private int mAlpha; // Line Opacity
	private float mSize; // Line weight

	/**
	 * Constructor
	 */
	public Line()
	{
		mPointList = new ArrayList<PointF2D>();
	}

	/**
	 * Constructor
	 * 
	 * @param pointList List of points that will create the Line
	 * @param paint Paint values that will be applied to the Line 
	 */
	public Line(ArrayList<PointF2D> pointList, Paint paint)
	{
		if (pointList != null) 
		{			
			mPointList = pointList;
			mColor = paint.getColor();
			mSize = paint.getStrokeWidth();
			// A fully transparent colour marks the line as an eraser.
			if (mColor == Color.TRANSPARENT) 
			{
				mRubber = 1;
			} 
			else 
			{
				mRubber = 0;
			}
			mAlpha = paint.getAlpha();
		}
	}

	/**
	 * Implementation of the Figure interface
	 */
	public void drawToCanvas(Canvas canvas, Context context)
	{		
		Paint p = new Paint();
		p.setStrokeWidth(mSize);
		p.setColor(mColor);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setAntiAlias(true);
		// Set after setColor, so mAlpha replaces the alpha carried in mColor.
		p.setAlpha(mAlpha);

		// if it is the rubber, the line clears the canvas instead of painting
		if (mRubber == 1)
		{
			p.setColor(Color.TRANSPARENT);
			// CLEAR turns every covered pixel transparent, whatever the paint colour.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}

		Path mPath;
		mPath = new Path();

		// Needs at least one point; an empty list throws IndexOutOfBoundsException.
		PointF2D firstPoint = mPointList.get(0);
		mPath.moveTo(firstPoint.getX(), firstPoint.getY());
		PointF2D lastPoint = firstPoint;

		// Visits every point after the first, so the last point is always reached.
		for (int i = 1; i < mPointList.size(); i++) 
		{
			PointF2D point = mPointList.get(i);
			// The previous point is the control and the midpoint is the end, which rounds corners.
			// Last (0,0) and point (10,4) give control (0,0) and end (5,2).
			mPath.quadTo(lastPoint.getX(), lastPoint.getY(), (point.getX() + lastPoint.getX()) / 2, (point.getY() + lastPoint.getY()) / 2);
			lastPoint = point;
		}

		// Ends with a straight segment to the last point used.
		mPath.lineTo(lastPoint.getX(), lastPoint.getY());
		canvas.drawPath(mPath, p);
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
		// The class name goes first for Figure.CREATOR; the order of the following fields must
		// match Line(Parcel).
		dest.writeString(this.getClass().getName());

		dest.writeTypedList(mPointList);
		dest.writeInt(mColor);
		dest.writeFloat(mSize);
		dest.writeInt(mRubber);
		dest.writeInt(mAlpha);
	}

	/**
	 * Creates a new Line from the Parcelable interface
	 */
	protected Line(Parcel in) 
	{
		mPointList = new ArrayList<PointF2D>();

		// Reads points, colour, size, rubber and alpha in the same order they were written.
		mPointList = in.createTypedArrayList(PointF2D.CREATOR);
		mColor = in.readInt();
		mSize = in.readFloat();
		mRubber = in.readInt();
		mAlpha = in.readInt(); 
	}

	public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() 
	{
		@Override
		public Line createFromParcel(Parcel source) 
		{
			source.readString(); // class name written for Figure.CREATOR
			return new Line(source);
		}

		@Override
		public Line[] newArray(int size) 
		{
			return new Line[size];
		}
	};
}
