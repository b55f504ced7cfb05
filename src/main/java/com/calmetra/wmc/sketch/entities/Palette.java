package com.calmetra.wmc.sketch.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class that defines the values of the features selected in the "sketch
 * menu"<br> 
 * 
 * The values are: color, stroke width, &#64;Brush and &#64;Text <br>
 */
public class Palette implements Parcelable
{
	
	private boolean mText = false; // Defines if the figure selected is the text 
	/**
	 * Boxed and written with writeValue, so a null survives parcelling.
	 */
	private Boolean mIsPainting = true; // define if a brush is painting like a brush or a sticker
	private PointF2D mTextOrigin = null; // Defines the origin of the text
	private Bitmap mStampImage = null; // Stores the image that is going to be used as a stickers
			
	// the different features available
	private int mStrokeWidth = 2;
	private int mTextSize = 20;
	private int mBrush = -1;
	/**
	 * Equal to 0x00FFFFFF: read as an ARGB int, the colour channels are all 0xFF and alpha is 0.
	 * It is not equal to Color.TRANSPARENT, which is 0.
	 */
	private int mColorSelected = 16777215;
	private int mFigureType = 0;
	private int mStampId = 0;
	private int mStampWidth = 2;
	private int mStampOpacity = 10;
	
	/**
	 * Constructor 
	 */
	public Palette()
	{
	}
	
	/**
	 * Get the color represented by a number
	 * @return color selected in the palette
	 */
	public int getColorSelected() 
	{
		return mColorSelected;
	}
	

	/**
	 * Set the color selected in the palette
	 * @param colorSelected
	 */
	public void setColorSelected(int colorSelected)
	{
		this.mColorSelected = colorSelected;
	}


	/**
	 * Get the brush value
	 * @return brush value
	 */
	public int getBrushType()
	{
		return mBrush;
	}

	
	/**
	 * Set the brush value
	 * @param brush value
	 */
	public void setBrushType(int brush) 
	{
		this.mBrush = brush;
	}

	
	/**
	 * Get the stroke width to be applied in a figure
	 * @return stroke width value
	 */
	public int getStrokeWidth() 
	{
		return mStrokeWidth;
	}

	
	/**
	 * Set the stroke width value
	 * @param strokeWidth
	 */
	public void setStrokeWidth(int strokeWidth) 
	{
		// Negative widths become 1, but zero is kept as 0.
		if (strokeWidth < 0) 
		{
			this.mStrokeWidth = 1;
		} 
		else 
		{
			this.mStrokeWidth = strokeWidth;
		}
	}

	/**
	 * Set the type of the figure selected in the palette
	 * @param figureType Type of the figure
	 */
	public void setFigureType(int figureType)
	{
		this.mFigureType = figureType;
	}

	/**
	 * Get the stamp selected in the palette
	 * @return stamp selected value
	 */
	public int getStampId() {
		return mStampId;
	}

	
	/**
	 * Set the stamp Id selected in the palette
	 * @param stamp selected value
	 */
	public void setStampId(int stampId) {
		this.mStampId = stampId;
	}
	
	/**
	 * Get the stamp width selected in the palette
	 * @return stamp width selected value
	 */
	public int getStampWidth() {
		return mStampWidth;
	}

	/**
	 * Set the stamp width selected in the palette
	 * @param stamp width selected value
	 */
	public void setStampWidth(int stampWidth) {
		this.mStampWidth = stampWidth;
	}
	
	/**
	 * Get the stamp opacity selected in the palette
	 * @return stamp opacity selected value
	 */
	public int getStampOpacity() {
		return mStampOpacity;
	}

	/**
	 * Set the stamp opacity selected in the palette
	 * @param stamp opacity selected value
	 */
	public void setStampOpacity(int stampOpacity) {
		this.mStampOpacity = stampOpacity;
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
		// The boolean is stored as a single byte, 1 or 0.
		dest.writeByte((byte) (this.mText ? 1 : 0));
		dest.writeValue(this.mIsPainting);
		// A null origin or image is written as null and read back as null.
		dest.writeParcelable(this.mTextOrigin, flags);
		dest.writeParcelable(this.mStampImage, flags);
		// The text size is written before the stroke width, unlike the field order; the
		// constructor must follow this write order.
		dest.writeInt(this.mTextSize);
		dest.writeInt(this.mStrokeWidth);
		dest.writeInt(this.mBrush);
		dest.writeInt(this.mFigureType);
		dest.writeInt(this.mColorSelected);
		dest.writeInt(this.mStampId);
		dest.writeInt(this.mStampWidth);
		dest.writeInt(this.mStampOpacity);
	}

	/**
	 * Create a new Palette from  the Parcelable interface
	 * @param Parcel with the features selected
	 */
	protected Palette(Parcel in)
	{
		// Must read in exactly the order writeToParcel writes: text flag, painting, origin, image,
		// text size, stroke width, brush, figure type, colour, stamp id, stamp width, stamp
		// opacity.
		this.mText = in.readByte() != 0;
		this.mIsPainting = (Boolean) in.readValue(Boolean.class.getClassLoader());
		this.mTextOrigin = in.readParcelable(PointF2D.class.getClassLoader());
		this.mStampImage = in.readParcelable(Bitmap.class.getClassLoader());
		this.mTextSize = in.readInt();
		this.mStrokeWidth = in.readInt();
		this.mBrush = in.readInt();
		this.mFigureType = in.readInt();
		this.mColorSelected = in.readInt();
		this.mStampId = in.readInt();
		this.mStampWidth = in.readInt();
		this.mStampOpacity = in.readInt();
	}

	public static final Parcelable.Creator<Palette> CREATOR = new Parcelable.Creator<Palette>()
	{
		@Override
		public Palette createFromParcel(Parcel source) 
		{
			return new Palette(source);
		}

		@Override
		public Palette[] newArray(int size) 
		{
			return new Palette[size];
		}
	};

	/**
	 * Get if the brush is painting like a brush or a sticker
	 * @return true if painting like a brush
	 */
	public Boolean getIsPainting() 
	{
		// Starts as true and has no setter, so a null can only come from a parcel; callers that
		// unbox must allow for it.
		return mIsPainting;
	}
		
}
