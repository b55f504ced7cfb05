/*
 * Holds one brush stroke as a list of points plus its color, opacity, drawable resource ID, size
 * and painting flag, and stamps the resource bitmap at each point when drawn. The parcel form
 * writes the class name before the fields, so Figure.CREATOR can pick the subclass, and the
 * Brush(Parcel) constructor reads the fields back in the same order.
 */
package com.calmetra.wmc.sketch.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Brush extends Figure implements Parcelable 
{

	private ArrayList<PointF2D> mPoints = null;
	private int mColor;
	private int mResourceID;
	private int mOpacity;
	private int mBrushSize;
	private Boolean mIsPainting = false;

	public Brush() 
	{
		mPoints = new ArrayList<PointF2D>();
	}

	/**
	 * When positions is null every field keeps its default, so mResourceID stays 0 and
	 * drawToCanvas draws nothing.
	 */
	public Brush(ArrayList<PointF2D> positions, int color, int opacity, int resourceID, int brushSize, Boolean isPainting)
	{
		if (positions != null)
		{	
			this.mPoints = positions;
			this.mColor = color;
			this.mOpacity = opacity;		
			this.mResourceID = resourceID;
			this.mBrushSize = brushSize;
			this.mIsPainting = isPainting;
		}
	}

	public void drawToCanvas(Canvas canvas, Context context)
	{
		// A resource ID of 0 means no bitmap, so the stroke is skipped.
		if(mResourceID != 0)
		{
			Paint mBitMapColorMask = new Paint();
			mBitMapColorMask.setAlpha(mOpacity);

			if(this.mIsPainting)
			{
				// SRC_IN keeps the bitmap's alpha shape and fills it with mColor; without the
				// filter the bitmap is drawn in its own colors, as a sticker.
				mBitMapColorMask.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_IN));
			}
			else
			{
				mBitMapColorMask.setColorFilter(null);
			}

			Bitmap mBitmapBrush = BitmapFactory.decodeResource(context.getResources(), mResourceID);
			mBitmapBrush = Bitmap.createScaledBitmap(mBitmapBrush, mBrushSize, mBrushSize, false);

			for (PointF2D pos : mPoints) 
			{
				// Each point is the bitmap's top-left corner, not its center.
				canvas.drawBitmap(mBitmapBrush, pos.getX(), pos.getY(), mBitMapColorMask);
			}
		}
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// All Figures

		dest.writeString(this.getClass().getName());

		// Brush

		dest.writeTypedList(mPoints);
		dest.writeInt(mColor);
		dest.writeInt(mOpacity);
		dest.writeInt(mResourceID);
		dest.writeInt(mBrushSize);
		dest.writeValue(this.mIsPainting);
	}

	/**
	 * The class name has already been consumed by the caller, so reading starts at the points
	 * list.
	 */
	protected Brush(Parcel in) 
	{

		mPoints = new ArrayList<PointF2D>();

		// Brush Points
		mPoints = in.createTypedArrayList(PointF2D.CREATOR);
		mColor = in.readInt();
		mOpacity = in.readInt();
		mResourceID = in.readInt();
		mBrushSize = in.readInt();
		mIsPainting = (Boolean) in.readValue(Boolean.class.getClassLoader()); 
	}

	public static final Parcelable.Creator<Brush> CREATOR = new Parcelable.Creator<Brush>() 
	{
		@Override
		public Brush createFromParcel(Parcel source) 
		{
			source.readString(); // class name written for Figure.CREATOR
			return new Brush(source);
		}

		@Override
		public Brush[] newArray(int size) 
		{
			return new Brush[size];
		}
	};
}
