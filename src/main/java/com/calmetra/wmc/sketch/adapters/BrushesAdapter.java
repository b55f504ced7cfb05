/*
 * Shows each brush drawable from the sketch_brushes array resource tinted with one color and one
 * alpha, both fixed at construction, and marks one position as selected. getView decodes the
 * drawable for its position on every call and passes it through changeImageColor, which returns a
 * new tinted bitmap. setSelectedPosition stores the index and asks the list to redraw, so the
 * selected state takes effect on the next getView.
 */
package com.calmetra.wmc.sketch.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.fastweb.tryllo.R;

public class BrushesAdapter extends BaseAdapter {

    /**
     * -1 means no brush is selected, because no position equals it.
     */
    private int mSelectedPosition = -1;
    private Context mContext;
    private int mColor;
    private final int mAlpha;
    private TypedArray mBrushsList;

    public BrushesAdapter(Context context, int color, int alpha) {
        mContext = context;
        mColor = color;
        mAlpha = alpha;
        mBrushsList = context.getResources().obtainTypedArray(R.array.sketch_brushes);
    }

    @Override
    public int getCount() {
        return mBrushsList.length();
    }

    @Override
    public Integer getItem(int position) {
        return mBrushsList.getResourceId(position, 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedPosition(int position) {
        this.mSelectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.sketch_brush, parent, false);
            holder.brushImage = (ImageView) convertView.findViewById(R.id.sketch_toolbox_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A fresh bitmap is decoded on every call, because changeImageColor recycles the bitmap it
        // is given.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), getItem(position));
        bitmap = changeImageColor(mColor, mAlpha, bitmap);
        holder.brushImage.setImageBitmap(bitmap);

        // Reset on every bind, so a recycled view does not keep an earlier selection.
        convertView.setSelected(mSelectedPosition == position);

        return convertView;
    }

    /**
     * Method used to apply the new color and alpha to the given drawable
     *
     * @param myColor   Color
     * @param myAlpha   Alpha
     * @param bmpOriginal Bitmap
     */
    private Bitmap changeImageColor(int myColor, int myAlpha, Bitmap bmpOriginal) {
        // return null if null
        if (bmpOriginal == null) {
            // A failed decode arrives here as null, and returning null makes setImageBitmap clear
            // the image.
            return null;
        }

        // needed to paint
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(myColor);

        // add color filter
        ColorFilter filter = new PorterDuffColorFilter(myColor, PorterDuff.Mode.SRC_IN);
        mPaint.setColorFilter(filter);
        mPaint.setAlpha(myAlpha);

        Bitmap bitmap = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        // Drawn with the default SRC_OVER blending onto a copy that still holds the original
        // pixels, so with an alpha below 255 the original colors partly show through the tint.
        canvas.drawBitmap(bmpOriginal, 0, 0, mPaint);

        // free memory
        bmpOriginal.recycle();

        return bitmap;
    }

    static class ViewHolder {
        ImageView brushImage;
    }
}
