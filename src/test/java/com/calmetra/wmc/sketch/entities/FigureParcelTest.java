/*
 * Each test writes a figure to a Parcel, rewinds it and reads it back through a CREATOR, as
 * recreating a screen would. Lines are then drawn into a fresh transparent bitmap and checked by
 * single pixels. Paths are checked by their point list instead.
 */
package com.calmetra.wmc.sketch.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A sketch survives its screen being recreated: each drawn figure comes back from a parcel as the
 * figure it was, with its points, and draws the same.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FigureParcelTest {

    @Test
    public void lineComesBackFromParcelAndDraws() {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(6);
        // Five points on the diagonal y = x from 2 to 38, drawn 6 px wide.
        ArrayList<PointF2D> points = new ArrayList<>(Arrays.asList(new PointF2D(2, 2), new PointF2D(10, 10),
                new PointF2D(20, 20), new PointF2D(30, 30), new PointF2D(38, 38)));
        Line line = new Line(points, paint);

        Parcel parcel = Parcel.obtain();
        line.writeToParcel(parcel, 0);
        // Reading starts from the current position, so without this rewind the reader would start
        // past the written data.
        parcel.setDataPosition(0);
        // The base type's CREATOR reads the parcel, so the instanceof check proves that the
        // subtype is restored.
        Figure back = Figure.CREATOR.createFromParcel(parcel);
        // recycle returns the parcel to Android's pool once it has been read.
        parcel.recycle();

        assertTrue(back instanceof Line);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        back.drawToCanvas(new Canvas(bitmap), RuntimeEnvironment.getApplication());
        // (10, 10) lies on the diagonal, so it is red.
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
        // (35, 5) is about 21 px from y = x, far beyond the 3 px half-stroke, so it keeps the new
        // bitmap's all-zero transparent value.
        assertEquals(0, bitmap.getPixel(35, 5));
    }

    @Test
    public void lineFromParcelDrawsToItsLastPoint() {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(6);
        // A single horizontal segment at y = 20 from x = 5 to x = 35.
        Line line = new Line(new ArrayList<>(Arrays.asList(new PointF2D(5, 20), new PointF2D(35, 20))), paint);

        Parcel parcel = Parcel.obtain();
        line.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Figure back = Figure.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        back.drawToCanvas(new Canvas(bitmap), RuntimeEnvironment.getApplication());
        // (30, 20) lies near the segment's far end, so it is red only if drawing carries on
        // towards the last point.
        assertEquals(Color.RED, bitmap.getPixel(30, 20));
    }

    @Test
    public void pathKeepsItsPointsThroughParcel() {
        // moveTo then lineTo record two points, (1, 2) and (3, 4).
        Path2D path = new Path2D();
        path.moveTo(1, 2);
        path.lineTo(3, 4);

        Parcel parcel = Parcel.obtain();
        path.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Path2D back = Path2D.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, back.toArrayList().size());
        // A delta of 0 requires exact float values after the round trip.
        assertEquals(3f, back.toArrayList().get(1).getX(), 0f);
        assertEquals(4f, back.toArrayList().get(1).getY(), 0f);
    }
}
