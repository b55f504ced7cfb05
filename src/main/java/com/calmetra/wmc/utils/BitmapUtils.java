/*
 * Static helpers that turn image files, asset or input streams, JPEG byte arrays, drawables and
 * views into bitmaps, then rotate, scale, crop, decorate, compare or store them. Sized decodes run
 * in two passes: a bounds-only decode reads the stored dimensions, calculateInSampleSize picks a
 * power-of-two subsampling factor, then the real decode uses it. EXIF orientation read by
 * getExifImageRotation is turned into degrees by exifToDegrees and applied by rotateBitmap, which
 * handleRotation, getScaledBitmapWithRotation and createThumbnail build on. Thumbnails are written
 * as JPEG files into the application's cache folder, and their locations are returned as
 * FileStorePath values.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;

import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.sketch.entities.Size2D;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decoding, scaling, rotating, cropping and storing of bitmaps.
 */
public final class BitmapUtils {

    /**
     * Tag for the warnings sent to ReportManagerAPI when a decode runs out of memory or storing a
     * bitmap fails.
     */
    private static final String TAG = "BitmapUtils";

    /**
     * Private so the class cannot be instantiated; every method here is static.
     */
    private BitmapUtils() {
    }

    /* ---------------------------------------------------------------- decoding */

    /** The largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
    public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested side means there is no target, so the image is decoded at full
        // size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // When the image is no larger than requested on either side, the loop is skipped and 1 is
        // kept.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Working from the halved sides, the loop doubles only while the next factor still
            // leaves both sides at or above the request. For example, 4000x3000 with 1000x750
            // requested has halves of 2000x1500, which pass for 1 and for 2 (1000x750) but fail
            // for 4, so the result is 4 and the decode is exactly 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** The image decoded at about reqWidth x reqHeight (never smaller), or null. */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        // The flag must be cleared before the second pass, because a bounds-only decode returns no
        // bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(FileStorePath path, int reqWidth, int reqHeight) {
        // The store path is resolved to an absolute file path with FileStore.fullpath, and then
        // the string overload is used.
        return path == null ? null : decodeSampledBitmapFromFile(FileStore.fullpath(path), reqWidth, reqHeight);
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            ReportManagerAPI.warn(TAG, "decodeFile out of memory: " + path);
            return null;
        }
    }

    /** The image of the file decoded to fit within size x size (or its own size with -1), or null. */
    public static Bitmap decodeFile(File file, int size, int unused) {
        if (file == null || !file.exists()) {
            return null;
        }
        // A positive size goes through the two-pass sampled decode with a size x size target, so
        // the image is subsampled by powers of two while both sides stay at or above size. Any
        // other value decodes the whole file at full resolution.
        return size > 0 ? decodeSampledBitmapFromFile(file.getAbsolutePath(), size, size)
                : BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static Bitmap decodeStream(InputStream stream, BitmapFactory.Options options) {
        try {
            // The null second argument means no padding rectangle is reported back.
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (OutOfMemoryError e) {
            ReportManagerAPI.warn(TAG, "decodeStream out of memory");
            return null;
        }
    }

    /** The bounds of the image file (outWidth/outHeight), without decoding its pixels. */
    public static BitmapFactory.Options getBitMapFactoryOptions(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        // The options object itself is returned so that callers can read outWidth and outHeight
        // from it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /** The image's size as stored, then as shown once its EXIF rotation is applied. */
    public static List<Size2D> decodeImageSizeFromFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // If the file cannot be decoded, the sizes below are built from whatever outWidth and
        // outHeight the decoder leaves.
        BitmapFactory.decodeFile(path, options);
        List<Size2D> sizes = new ArrayList<Size2D>();
        sizes.add(new Size2D(options.outWidth, options.outHeight));
        int rotation = getExifImageRotation(path);
        // The first entry is the raw stored size. The second swaps the sides only for the two
        // quarter-turn orientations, so a 4000x3000 file tagged ROTATE_90 gives [4000x3000,
        // 3000x4000].
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90 || rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            sizes.add(new Size2D(options.outHeight, options.outWidth));
        } else {
            sizes.add(new Size2D(options.outWidth, options.outHeight));
        }
        return sizes;
    }

    public static List<Size2D> decodeImageSizeFromFilev2(String path) {
        return decodeImageSizeFromFile(path);
    }

    /** The picture stored at the path, or null. */
    public static Bitmap getBitmap(FileStorePath path) {
        // A null or empty path is rejected before it is resolved through FileStore.
        if (path == null || path.getPath() == null || path.getPath().length() == 0) {
            return null;
        }
        String fullPath = FileStore.fullpath(path);
        // A store path that cannot be resolved gives null instead of an attempt to decode.
        return fullPath != null ? BitmapFactory.decodeFile(fullPath) : null;
    }

    /** The image at the path, read from the assets when it is an asset, else from the file system. */
    public static Bitmap getBitmapFromAsset(Context context, String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // The string is first tried as an asset name inside the APK.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // When the asset manager cannot open it, the same string is decoded as a file system
            // path instead.
            return BitmapFactory.decodeFile(path);
        } finally {
            // The stream is closed in the finally block whichever branch returns.
            Utils.closeQuietly(in);
        }
    }

    /* ---------------------------------------------------------------- sizes */

    public static int getBitmapSize(Bitmap bitmap) {
        // This is the memory taken by the pixel buffer, for example 4 bytes per pixel with
        // ARGB_8888.
        return bitmap.getByteCount();
    }

    /** Width and height of a notification's large icon. */
    public static int[] getLargeIconNotificationSize() {
        Context context = WmcApplication.getContext();
        // The sizes come from the platform's notification large-icon dimensions, in pixels,
        // resolved against the application context.
        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        return new int[]{width, height};
    }

    /* ---------------------------------------------------------------- rotation */

    /** The EXIF orientation of the image (ExifInterface.ORIENTATION_*), ORIENTATION_NORMAL when unknown. */
    public static int getExifImageRotation(String path) {
        if (path == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        // Any I/O failure while opening or reading the EXIF block is treated as an upright image.
        try {
            ExifInterface exif = new ExifInterface(path);
            // An image without an orientation tag also reads as ORIENTATION_NORMAL.
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /** The clockwise rotation in degrees (0, 90, 180 or 270) of an EXIF orientation. */
    public static int exifToDegrees(int orientation) {
        // Flipped and transposed orientations fall through to the default case, so only the three
        // pure rotations produce a non-zero angle.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The matrix with the image's EXIF rotation added. */
    public static Matrix getExifMatrix(String path, Matrix matrix) {
        // A null matrix is replaced by a new identity matrix, so the method never returns null.
        if (matrix == null) {
            matrix = new Matrix();
        }
        int degrees = exifToDegrees(getExifImageRotation(path));
        if (degrees != 0) {
            // postRotate applies the rotation after any transform already in the matrix, so a
            // scale set earlier is applied first.
            matrix.postRotate(degrees);
        }
        return matrix;
    }

    /**
     * The bitmap turned upright as the EXIF data of its file says; with maxSize above 0 it is also
     * scaled down to fit within maxSize.
     */
    public static Bitmap handleRotation(String path, Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        // rotateBitmap returns the same object when the angle is 0, so an upright image is not
        // copied.
        Bitmap result = rotateBitmap(bitmap, exifToDegrees(getExifImageRotation(path)));
        if (maxSize > 0 && Math.max(result.getWidth(), result.getHeight()) > maxSize) {
            // The longer side sets the scale. For example, a 4000x3000 result with maxSize 1000
            // gives 0.25 and a 1000x750 bitmap, while an image already within maxSize is left as
            // it is.
            float scale = maxSize / (float) Math.max(result.getWidth(), result.getHeight());
            result = Bitmap.createScaledBitmap(result, Math.round(result.getWidth() * scale),
                    Math.round(result.getHeight() * scale), true);
        }
        return result;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        // Null, 0 and any multiple of 360 (including negative ones such as -360) return the input
        // unchanged.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With filter set to true, the turned pixels are smoothly sampled. The output bounds come
        // from the transformed rectangle, so a turn of 90 or 270 swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap rotateAndMirror(Bitmap bitmap, int degrees, boolean mirror) {
        // Only a zero rotation without mirroring skips the copy.
        if (bitmap == null || (degrees % 360 == 0 && !mirror)) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        if (mirror) {
            // The horizontal flip is added before the rotation, so the image is mirrored about its
            // vertical axis and then turned.
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The image decoded to about width x height and turned as the EXIF orientation says. */
    public static Bitmap getScaledBitmapWithRotation(String path, int width, int height, int exifOrientation) {
        Bitmap bitmap = decodeSampledBitmapFromFile(path, width, height);
        // A null result from the sampled decode passes through rotateBitmap as null.
        return rotateBitmap(bitmap, exifToDegrees(exifOrientation));
    }

    /* ---------------------------------------------------------------- scaling and cropping */

    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height, boolean filter) {
        // A null bitmap or a non-positive target side returns the input unscaled.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    public static Bitmap scaleToFitWidth(Bitmap bitmap, int width) {
        // The same factor is applied to the other side, truncated, and kept at least 1. For
        // example, 800x600 scaled to width 400 gives a factor of 0.5 and a 400x300 bitmap.
        float factor = width / (float) bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, (int) (bitmap.getHeight() * factor)), true);
    }

    public static Bitmap scaleToFitHeight(Bitmap bitmap, int height) {
        float factor = height / (float) bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * factor)), height, true);
    }

    /** The bitmap scaled to cover newHeight x newWidth, centred and cropped to that size. */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        if (source == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        // The larger of the two ratios makes the scaled image cover the target on both sides, and
        // the overflow is split evenly off the canvas. For example, 400x200 into 100x100 gives a
        // scale of 0.5, a 200x100 image, left -50 and top 0.
        float scale = Math.max((float) newWidth / sourceWidth, (float) newHeight / sourceHeight);
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight,
                source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(source, null, targetRect, null);
        return dest;
    }

    /** The largest centred square of the bitmap. */
    public static Bitmap cropCenterBitmap(Bitmap bitmap) {
        return cropCenterBitmap(bitmap, null, false);
    }

    /** The largest centred square of the bitmap, transformed by the matrix. */
    public static Bitmap cropCenterBitmap(Bitmap bitmap, Matrix matrix, boolean filter) {
        if (bitmap == null) {
            return null;
        }
        // The offsets split the excess of the longer side evenly, so 300x200 gives a 200x200
        // square at x 50, y 0. A null matrix means no transform.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - size) / 2;
        int y = (bitmap.getHeight() - size) / 2;
        return Bitmap.createBitmap(bitmap, x, y, size, size, matrix, filter);
    }

    /** The image decoded so its longer side is at most maxSize. */
    public static Bitmap scalePhotoToMaximumSize(String path, int width, int height, float maxSize) {
        // The scale is capped at 1, so the target never exceeds width x height. For example,
        // 4000x3000 with maxSize 1000 gives 0.25 and a 1000x750 target. The sampled decode reaches
        // at least that size, and createScaledBitmap then makes it exact.
        float scale = Math.min(1f, maxSize / Math.max(width, height));
        int reqWidth = Math.max(1, Math.round(width * scale));
        int reqHeight = Math.max(1, Math.round(height * scale));
        Bitmap decoded = decodeSampledBitmapFromFile(path, reqWidth, reqHeight);
        if (decoded == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(decoded, reqWidth, reqHeight, true);
    }

    /** The drawable scaled to the width, keeping its aspect ratio. */
    public static Drawable resizeDrawable(Drawable drawable, int width, Context context) {
        // Drawables without an intrinsic size, such as plain colours, are returned as they are.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return drawable;
        }
        // Integer arithmetic keeps the ratio, so a 200x100 drawable resized to width 50 gets
        // height 25. The height is at least 1.
        int height = Math.max(1, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the bounds of the caller's drawable as a side effect.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The JPEG data decoded at 1/scaleFactor, turned by rotation degrees and encoded again. */
    public static byte[] resizePictureByteData(byte[] data, int scaleFactor, int quality, int rotation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Values below 1 are raised to 1. The decoder works in powers of two, so a factor of 3 may
        // act as 2.
        options.inSampleSize = Math.max(1, scaleFactor);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            // Data that cannot be decoded is returned untouched rather than as null.
            return data;
        }
        bitmap = rotateBitmap(bitmap, rotation);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /* ---------------------------------------------------------------- effects */

    /** The bitmap clipped to the circle inscribed in width x height. */
    public static Bitmap getBitmapClippedCircle(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = Math.min(width, height) / 2f;
        // The circle is painted first and becomes the destination mask.
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle is opaque, and anti-aliasing
        // softens the edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The whole source is stretched to width x height, so a different aspect ratio distorts
        // it.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), paint);
        return output;
    }

    /** The nine-patch (or plain) drawable resource drawn at width x height. */
    public static Bitmap getNinePatchBitmap(int resId, int width, int height, Context context) {
        // Both sides are kept at least 1 because createBitmap rejects zero sizes, while the
        // drawable bounds still use the raw values.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = context.getResources().getDrawable(resId, context.getTheme());
        // Setting the bounds makes a nine-patch stretch by its own patches, while a plain bitmap
        // drawable is simply scaled.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The view drawn into a bitmap, scaled by scaleX and scaleY. */
    public static Bitmap getBitmapFromView(View view, float scaleX, float scaleY) {
        // The sizes are truncated, and a view that has not been laid out (size 0) yields null.
        int width = (int) (view.getWidth() * scaleX);
        int height = (int) (view.getHeight() * scaleY);
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas before view.draw lets the view render at its normal layout size into
        // the scaled bitmap.
        canvas.scale(scaleX, scaleY);
        view.draw(canvas);
        return bitmap;
    }

    /** The bitmap with a glow of the colour around its opaque pixels. */
    public static Bitmap createHighlightedBitmap(Bitmap src, int color) {
        // The 12 pixel margin leaves 6 pixels on each side for the outer blur, whose radius is
        // also 6.
        int margin = 12;
        Bitmap dest = Bitmap.createBitmap(src.getWidth() + margin, src.getHeight() + margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        // extractAlpha gives a mask of the source's shape. The paint colours this mask, and
        // BlurMaskFilter.OUTER blurs it only outside the shape. The source is then drawn over it
        // at the same offset.
        Bitmap alpha = src.extractAlpha();
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setMaskFilter(new BlurMaskFilter(margin / 2f, BlurMaskFilter.Blur.OUTER));
        canvas.drawBitmap(alpha, margin / 2f, margin / 2f, paint);
        canvas.drawBitmap(src, margin / 2f, margin / 2f, null);
        return dest;
    }

    /** The bitmap scaled by scale with a rectangle of the colour and stroke width drawn round it. */
    public static Bitmap createRectHighlightedBitmap(Bitmap src, float scale, int color, int strokeWidth, Paint paint) {
        // Both sides are truncated and kept at least 1.
        int width = Math.max(1, (int) (src.getWidth() * scale));
        int height = Math.max(1, (int) (src.getHeight() * scale));
        Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, width, height), null);
        // A paint passed in by the caller is reused and changed, because its style, colour and
        // stroke width are overwritten.
        Paint stroke = paint != null ? paint : new Paint();
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(color);
        stroke.setStrokeWidth(strokeWidth);
        // A stroke is centred on its path, so the rectangle is inset by half the stroke width to
        // keep the whole stroke inside the bitmap.
        canvas.drawRect(strokeWidth / 2f, strokeWidth / 2f, width - strokeWidth / 2f, height - strokeWidth / 2f, stroke);
        return dest;
    }

    public static Bitmap createRectHighlightedBitmapv2(Bitmap src, float scale, int color, int strokeWidth, Paint paint) {
        return createRectHighlightedBitmap(src, scale, color, strokeWidth, paint);
    }

    /** The bitmap blurred (box blur of the radius). */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        if (bitmap == null || radius < 1) {
            return bitmap;
        }
        // The work is done on a mutable ARGB_8888 copy, so the input bitmap is left unchanged.
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = copy.getWidth();
        int h = copy.getHeight();
        int[] pix = new int[w * h];
        copy.getPixels(pix, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // Each output pixel is the plain mean of every channel over a (2r+1) x (2r+1)
                // square. The square is clipped at the edges, so a corner pixel with radius 1
                // averages only 4 pixels. The cost grows with width x height x (2r+1)^2.
                for (int dy = -radius; dy <= radius; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) {
                        continue;
                    }
                    for (int dx = -radius; dx <= radius; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) {
                            continue;
                        }
                        int c = pix[yy * w + xx];
                        a += Color.alpha(c);
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                }
                // n is at least 1 because the centre pixel itself is always in range.
                out[y * w + x] = Color.argb(a / n, r / n, g / n, b / n);
            }
        }
        copy.setPixels(out, 0, w, 0, 0, w, h);
        return copy;
    }

    public static Bitmap blurBitmap(Bitmap bitmap) {
        // With the default radius of 4, each pixel is averaged over a 9x9 square.
        return blurBitmap(bitmap, 4);
    }

    public static boolean compareBitmaps(Bitmap first, Bitmap second) {
        // The same reference, including two nulls, counts as equal. Otherwise sameAs compares
        // dimensions, config and pixel data.
        if (first == second) {
            return true;
        }
        return first != null && second != null && first.sameAs(second);
    }

    /* ---------------------------------------------------------------- storing */

    /** Writes the bitmap as a JPEG file at the path; true when written. */
    public static boolean storeBitmapToFolder(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // The bitmap is encoded at JPEG quality 90. compress returns false when encoding
            // fails, and that false is passed back.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            ReportManagerAPI.warn(TAG, "storeBitmapToFolder failed: " + e.getMessage());
            return false;
        } finally {
            Utils.closeQuietly(out);
        }
    }

    /** A thumbnail of the image or video file, at most maxSize wide or high, stored beside the cache; null when none. */
    public static FileStorePath createThumbnail(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        Bitmap thumbnail = null;
        // For a video, the platform's ThumbnailUtils extracts a frame at MINI_KIND size, without
        // using maxSize. For an image, the file is sampled and then rotated and capped to maxSize
        // by handleRotation.
        if (MimeTypeUtils.isVideoMediaType(path)) {
            thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            thumbnail = decodeSampledBitmapFromFile(path, maxSize, maxSize);
            thumbnail = handleRotation(path, thumbnail, maxSize);
        }
        if (thumbnail == null) {
            return null;
        }
        // The thumbnail goes into the cache folder under a name stamped with the current time in
        // milliseconds.
        File file = new File(WmcApplication.getContext().getCacheDir(),
                "thumb_" + System.currentTimeMillis() + ".jpg");
        // A failed write returns null rather than a path to a file that was not written.
        if (!storeBitmapToFolder(thumbnail, file.getAbsolutePath())) {
            return null;
        }
        return new FileStorePath(file.getAbsolutePath());
    }

    /** The thumbnail re-encoded as a small JPEG for a file transfer. */
    public static FileStorePath prepareFileTransferThumbnail(FileStorePath thumbnailPath) {
        if (thumbnailPath == null) {
            return null;
        }
        String path = FileStore.fullpath(thumbnailPath);
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            // A thumbnail that cannot be decoded is handed back under its original path.
            return thumbnailPath;
        }
        File file = new File(WmcApplication.getContext().getCacheDir(),
                "ft_thumb_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The thumbnail is re-encoded at JPEG quality 70.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            return new FileStorePath(file.getAbsolutePath());
        } catch (IOException e) {
            // If the new file cannot be opened, the original path is returned instead.
            return thumbnailPath;
        } finally {
            Utils.closeQuietly(out);
        }
    }
}
