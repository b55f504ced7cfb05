/*
 * Turns the user's Palette selection into the stroke settings a DrawArea asks for, and records
 * each finished line or brush stroke into a Draw. Every setting is derived on demand from the
 * palette's brush type, so a palette change shows up on the next query. The Palette and the Draw
 * are the only state, and they are parcelled in that order.
 */
package com.calmetra.wmc.sketch.components;

import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmetra.wmc.sketch.components.views.DrawArea;
import com.calmetra.wmc.sketch.entities.Brush;
import com.calmetra.wmc.sketch.entities.Draw;
import com.calmetra.wmc.sketch.entities.Line;
import com.calmetra.wmc.sketch.entities.Palette;
import com.calmetra.wmc.sketch.entities.PointF2D;
import com.calmetra.wmc.sketch.entities.Size2D;

import java.util.ArrayList;

public class DrawAttributes implements Parcelable, DrawArea.onDrawAttributes {

	public static final Creator<DrawAttributes> CREATOR = new Creator<DrawAttributes>() {
		@Override
		public DrawAttributes createFromParcel(Parcel in) {
			return new DrawAttributes(in);
		}

		@Override
		public DrawAttributes[] newArray(int size) {
			return new DrawAttributes[size];
		}
	};
	private Palette mPalette = null;
	/**
	 * Both fields must be set before any DrawArea call, because the brush-type checks dereference
	 * mPalette and the stroke callbacks dereference mDraw.
	 */
	private Draw mDraw = null;

	/**
	 * Reads the palette and then the draw, the same order writeToParcel writes them; changing the
	 * order on either side breaks restoring.
	 */
	protected DrawAttributes(Parcel in) {
		mPalette = in.readParcelable(Palette.class.getClassLoader());
		mDraw = in.readParcelable(Draw.class.getClassLoader());
	}

	public DrawAttributes(Draw scrDraw, Palette drawPalette) {
		this.mDraw = scrDraw;
		this.mPalette = drawPalette;
	}

	@Override
	public boolean isRubber() {
		// brush type 1: eraser
		if (mPalette.getBrushType() == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isCustomBrush() {
		// brush type 5: custom stamp brush
		if (mPalette.getBrushType() == 5) {
			return true;
		}
		return false;
	}

	@Override
	public int getStampId() {
		if (mPalette.getBrushType() == 5) {
			return mPalette.getStampId();
		}
		return 0;
	}

	@Override
	public int color() {
		// The eraser reports color 0, and getAlpha also gives it 0.
		if (mPalette.getBrushType() == 1) {
			return 0;
		} else {
			return mPalette.getColorSelected();
		}
	}

	@Override
	public float strokeWidth() {
		// The eraser is wider than the pen: a palette stroke width of 8 yields 20.
		if (mPalette.getBrushType() == 1) {
			return 2.5f * mPalette.getStrokeWidth();
		} else {
			return mPalette.getStrokeWidth();
		}
	}

	@Override
	public Paint.Style getStrokeStyle() {
		return Paint.Style.STROKE;
	}

	@Override
	public Paint.Join getJoinStyle() {
		return Paint.Join.ROUND;
	}

	@Override
	public int getAlpha() {
		// Type 3 always gets a fixed 127 whatever the palette opacity, and every type other than 3
		// and 1 uses the stamp opacity.
		if (mPalette.getBrushType() == 3) {
			return 127;
		} else if (mPalette.getBrushType() == 1) {
			return 0;
		} else if (mPalette.getBrushType() == 5 || mPalette.getBrushType() == 2) {
			return mPalette.getStampOpacity();
		} else {
			return mPalette.getStampOpacity();
		}
	}

	@Override
	public Size2D referenceSize() {
		return null;
	}

	@Override
	public void onLineDrawn(ArrayList<PointF2D> points, Paint paint) {
		// Each finished stroke is appended to mDraw as a new figure together with its paint.
		mDraw.addFigure(new Line(points, paint));
	}

	@Override
	public void onBrushDrawn(ArrayList<PointF2D> path, int color, int alpha, int stampRes, int stampWidth, Boolean isPainting) {
		mDraw.addFigure(new Brush(path, color, alpha, stampRes, stampWidth, isPainting));
	}

	@Override
	public int stampWidth() {
		// Only the custom stamp brush has a stamp width: a palette width of 10 gives (10 + 5) * 2
		// = 30. Every other type reports 0.
		if (mPalette.getBrushType() == 5) {
			return (mPalette.getStampWidth() + 5) * 2;
		}
		return 0;
	}

	@Override
	public Boolean isPainting() {
		// Brushes other than type 5 always report true; only the stamp brush takes the palette's
		// flag.
		if (mPalette.getBrushType() == 5) {
			return mPalette.getIsPainting();
		} else {
			return true;
		}

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mPalette, flags);
		dest.writeParcelable(mDraw, flags);
	}
}
