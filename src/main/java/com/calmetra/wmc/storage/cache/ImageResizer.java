package com.calmetra.wmc.storage.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Base64;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An image worker that decodes images sampled down to a requested size.
 */
public class ImageResizer extends ImageWorker {

    protected int mImageWidth;
    protected int mImageHeight;

    /**
     * @param imageSize the target width and height of the images
     */
    public ImageResizer(Context context, int imageSize) {
        super(context);
        mImageWidth = imageSize;
        mImageHeight = imageSize;
    }

    /**
     * The work decodes its own bitmap at this worker's size.
     */
    @Override
    protected Bitmap processBitmap(Object data, AbstractImageWork work, MediaType mediaType) {
        ReportManagerAPI.debug("ImageResizer", "processBitmap - " + data);
        if (work == null) {
            return null;
        }
        return work.getBitmap(mImageWidth, mImageHeight, mImageCache);
    }

    /**
     * The worker's caches are cleared when its screen goes (BaseChatFragment.onDestroy): the memory
     * cache is emptied, and the processed images stay in the disk cache for the screen's next
     * opening; Settings' Clear image cache (CacheCleanerTask) empties the disk.
     */
    @Override
    protected void clearCacheInternal() {
        if (mImageCache != null) {
            mImageCache.clearMemoryCache();
        }
    }

    /**
     * Decodes a file sampled down to about the requested size; null if it is not an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromFile(filename, reqWidth, reqHeight, new BitmapFactory.Options());
    }

    /**
     * Decodes a file sampled down to about the requested size, with the caller's options (their
     * config is kept).
     */
    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight,
            BitmapFactory.Options options) {
        if (filename == null) {
            return null;
        }
        options.inJustDecodeBounds = true;
        decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return decodeFile(filename, options);
    }

    /**
     * Decodes a file through a stream of its own; null if it cannot be read.
     */
    private static Bitmap decodeFile(String filename, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(filename));
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            ReportManagerAPI.warn("ImageResizer", "decodeFile - " + e);
            return null;
        } finally {
            Utils.closeQuietly(in);
        }
    }

    /**
     * Decodes an asset of the application sampled down to about the requested size.
     */
    public static Bitmap decodeSampledBitmapFromAsset(String assetPath, int reqWidth, int reqHeight,
            BitmapFactory.Options options) {
        if (assetPath == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = WmcApplication.getContext().getAssets().open(assetPath);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in = WmcApplication.getContext().getAssets().open(assetPath);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            ReportManagerAPI.error("ImageResizer", "decodeSampledBitmapFromAsset - " + e);
            return null;
        } finally {
            Utils.closeQuietly(in);
        }
    }

    /**
     * Decodes an open file sampled down to about the requested size.
     */
    public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth,
            int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // read through a stream on the descriptor, which stays the caller's to close
        FileInputStream in = new FileInputStream(fileDescriptor);
        try {
            in.getChannel().position(0);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            in.getChannel().position(0);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            ReportManagerAPI.warn("ImageResizer", "decodeSampledBitmapFromDescriptor - " + e);
            return null;
        }
    }

    /**
     * Decodes image bytes (an MMS part) sampled down to about the requested size.
     */
    public static Bitmap decodeSampledBitmapFromMMS(byte[] data, int reqWidth, int reqHeight) {
        if (data == null) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Returns a frame of a video file, fitted within the requested size.
     */
    public static Bitmap decodeSampledBitmapFromVideoFile(String filename, int reqWidth, int reqHeight) {
        if (filename == null) {
            return null;
        }
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filename, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null && reqWidth > 0 && reqHeight > 0
                && (bitmap.getWidth() > reqWidth || bitmap.getHeight() > reqHeight)) {
            float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    /**
     * Decodes the photo of the index-th vCard (0 based) of a vCard file; null if it has none.
     */
    public static Bitmap decodeSampledVcardFromFile(String filename, int index) {
        if (filename == null) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "UTF-8"));
            int card = -1;
            StringBuilder photo = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.regionMatches(true, 0, "BEGIN:VCARD", 0, 11)) {
                    card++;
                } else if (card == index) {
                    if (photo != null) {
                        // folded lines of the photo start with a space or a tab
                        if (line.startsWith(" ") || line.startsWith("\t")) {
                            photo.append(line.trim());
                            continue;
                        }
                        break;
                    }
                    if (line.regionMatches(true, 0, "PHOTO", 0, 5) && line.indexOf(':') > 0) {
                        String value = line.substring(line.indexOf(':') + 1).trim();
                        int comma = value.indexOf(',');
                        if (value.startsWith("data:") && comma > 0) {
                            value = value.substring(comma + 1);
                        }
                        photo = new StringBuilder(value);
                    } else if (line.regionMatches(true, 0, "END:VCARD", 0, 9)) {
                        break;
                    }
                } else if (card > index) {
                    break;
                }
            }
            if (photo == null || photo.length() == 0) {
                return null;
            }
            byte[] bytes = Base64.decode(photo.toString(), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException | IllegalArgumentException e) {
            ReportManagerAPI.error("ImageResizer", "decodeSampledVcardFromFile - " + e);
            return null;
        } finally {
            Utils.closeQuietly(reader);
        }
    }

    /**
     * The largest power of two that keeps both sides at least as big as requested.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0 && (height > reqHeight || width > reqWidth)) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
