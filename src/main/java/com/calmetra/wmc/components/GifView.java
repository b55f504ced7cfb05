/*
 * An ImageView that shows either a still bitmap or an animated GIF played through a Movie. Non-GIF
 * media is decoded at once at the requested size, while a GIF path is decoded on a background task
 * tied to the view by an AsyncDrawable, so a newer load for another path cancels it and a stale
 * result is ignored. After decoding, onDraw advances the movie 42 ms per frame and reposts
 * invalidate until the repeat limit is reached. mWidth and mHeight drive measuring, scaling and
 * decoding, so they must be set before a load.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class GifView extends ImageView {

    /**
     * Placeholder drawable through which the view finds its in-flight task; the weak reference
     * keeps the drawable from holding a finished task alive.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }
    }

    /**
     * Reads the whole file, tries to decode it as a Movie, and falls back to a sampled bitmap; the
     * decoded movie is kept on the task and read in onPostExecute on the UI thread.
     */
    private static class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private final WeakReference<GifView> mImageViewReference;
        private String mPath;
        private Movie  mMovie;
        private int    mWidth;
        private int    mHeight;

        public BitmapWorkerTask(GifView imageView, String path, int width, int height) {
            mImageViewReference = new WeakReference<GifView>(imageView);
            mPath = path;
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Integer... params) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(mPath);
                byte[] bytes = streamToBytes(input);
                Movie test = Movie.decodeByteArray(bytes, 0, bytes.length);
                mMovie = test;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                Utils.closeQuietly(input);
            }
            // Returning null when a movie was decoded lets onPostExecute tell three cases apart:
            // movie, fallback bitmap, or neither, which shows the placeholder sticker.
            if (mMovie == null)
                return ImageResizer.decodeSampledBitmapFromFile(mPath, mWidth, mHeight);
            else
                return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap.recycle();
                mMovie = null;
            } else if (mImageViewReference != null && mImageViewReference.get() != null) {
                final GifView imageView = mImageViewReference.get();
                final BitmapWorkerTask bitmapWorkerTask = imageView.getBitmapWorkerTask();
                // Results are applied only if this task is still the one held by the view's
                // current drawable; a newer load replaces that drawable, so stale results are
                // dropped.
                if (this == bitmapWorkerTask) {
                    imageView.setScaleType(ScaleType.FIT_CENTER);
                    if (mMovie != null) {
                        imageView.setImageMovie(mMovie);
                        // An animation requested through animateAfterLoading before decoding
                        // finished starts here, and the flag is cleared just below.
                        if (imageView.isPendingAnimation())
                            imageView.startAnimation();
                    } else if (bitmap == null) {
                        imageView.setImageResource(R.drawable.joyn_wit_white_sticker_placeholder);
                    } else {
                        imageView.setImageBitmap(bitmap);
                    }
                    imageView.setPendingAnimation(false);
                }
                imageView.invalidate();
            }
        }

        /**
         * Copies the stream in 1024-byte chunks until read returns -1; on IOException it returns
         * whatever was read so far.
         */
        private byte[] streamToBytes(InputStream is) {
            ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
            byte[] buffer = new byte[1024];
            int len;
            try {
                while ((len = is.read(buffer)) >= 0) {
                    os.write(buffer, 0, len);
                }
            } catch (IOException e) {
            }
            return os.toByteArray();
        }
    }

    private Movie    mMovie;
    private String   mPath;

    private int      mWidth;
    private int      mHeight;

    /**
     * Uniform scale that fits the movie inside mWidth x mHeight, capped at 1 so it is never
     * enlarged.
     */
    private float    mMovieScale;

    private int      mMovieStart;
    private int      mMovieDrawX;
    private int      mMovieDrawY;

    /**
     * Playback position in ms, kept within the movie duration by setMovieCurrentTime.
     */
    private int      mMovieCurrentTime;
    /**
     * Set to duration + 1 so a frame step past the last frame triggers the end check in onDraw.
     */
    private int      mMovieEnd;

    private boolean  isGif         = false;
    private boolean  mLoop         = true;
    private Runnable mRefreshFrameRunnable;
    private boolean  mMoviePlaying = false;
    /**
     * Number of plays before playback stops, used because setImageMovie turns looping off.
     */
    private int      mMaxRepeat    = 1;
    private int      mActualRepeat = 0;

    private boolean  mPendingAnimation;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie != null) {
            if (mMoviePlaying) {
                int start = mMovieStart;
                // Time advances by a fixed 42 ms per drawn frame, not by elapsed wall time; with
                // start 0 the new time is simply the current time plus 42.
                int now = start + mMovieCurrentTime + 42;
                int relTime = now - start;
                // The reversed direction applies only when the end precedes the start;
                // setImageMovie sets start 0 and end duration + 1.
                if (mMovieEnd < start)
                    relTime = -relTime;
                int newCurrentTime = start + relTime;
                setMovieCurrentTime(newCurrentTime);
                // Example: duration 1000, end 1001, current 980 gives 1022, stored as 22; 1022 >=
                // 1001 ends a play, the time is set to 1001 (stored as 1), and once the repeat
                // count reaches mMaxRepeat playback stops at frame 0.
                if (((newCurrentTime >= mMovieEnd) && (mMovieEnd > start))
                        || ((newCurrentTime <= mMovieEnd) && (mMovieEnd < start))) {
                    if (!mLoop) {
                        setMovieCurrentTime(mMovieEnd);
                        mActualRepeat++;

                        if (mActualRepeat >= mMaxRepeat) {
                            mMoviePlaying = false;
                            mActualRepeat = 0;
                            setMovieCurrentTime(start);
                        }
                    }
                }
                // Only one refresh is kept scheduled; once mMoviePlaying is false the next draw
                // posts none, which ends the frame loop.
                if (mRefreshFrameRunnable != null)
                    removeCallbacks(mRefreshFrameRunnable);
                mRefreshFrameRunnable = new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                };
                postDelayed(mRefreshFrameRunnable, 42);
            }
            canvas.save();
            // The draw offsets are divided by the scale so the scaled movie lands centred in
            // unscaled pixels.
            canvas.scale(mMovieScale, mMovieScale);
            mMovie.draw(canvas, mMovieDrawX * 1.0f / mMovieScale, mMovieDrawY * 1.0f / mMovieScale);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is forced to mWidth x mHeight whatever the measure spec, so it stays 0
        // x 0 until a size is set.
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * Clearing the drawable also drops any AsyncDrawable, so no task is found afterwards. Example:
     * a 200x100 box and a 400x100 movie give factors 0.5 and 1, so scale 0.5, drawn 200x50 at
     * offset (0, 25).
     */
    private void setImageMovie(Movie movie) {
        setImageDrawable(null);
        isGif = true;
        mLoop = false;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        float factorX = (float) mWidth / movie.width();
        float factorY = (float) mHeight / movie.height();
        mMovieScale = factorX < factorY ? factorX : factorY;
        if (mMovieScale > 1) {
            mMovieScale = 1;
        }
        mMovieDrawX = (int) ((mWidth - movie.width() * mMovieScale) / 2.0f);
        mMovieDrawY = (int) ((mHeight - movie.height() * mMovieScale) / 2.0f);
        mMovieStart = 0;
        mMovie = movie;
        mMovieEnd = mMovie.duration() + 1;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // stopAnimation runs before mMovie is cleared because it acts only while a movie is set.
        stopAnimation();
        mMovie = null;
        isGif = false;
        setLayerType(LAYER_TYPE_HARDWARE, null);
        super.setImageBitmap(bm);
    }

    /**
     * Sets a drawable as the content of this ImageView.
     * 
     * @param path
     *            path to define the drawable
     * @param mediaType
     *            MediaType to check if its a gif or not
     * @param width
     * @param height
     * @return boolean
     */
    public boolean setImagePath(String path, MediaType mediaType, int width, int height) {
        boolean result = true;
        mWidth = width;
        mHeight = height;

        // Non-GIF media is decoded synchronously, and only a null decode returns false; the GIF
        // branch always returns true because its decode result arrives later.
        if (!MimeTypeUtils.isGifType(mediaType)) {
            ReportManagerAPI.debug("GifView", "decode path: " + path);
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(path, width, height);
            if (bitmap == null) {
                ReportManagerAPI.error("GifView", "corrupted file, impossible to decode sticker");
                result = false;
            } else {
                setImageBitmap(bitmap);
            }
        } else {
            if (mRefreshFrameRunnable != null)
                removeCallbacks(mRefreshFrameRunnable);
            // An empty or different path clears the shown image and animation first; with the same
            // path the current content stays visible while the load runs.
            if (TextUtils.isEmpty(path) || (!TextUtils.isEmpty(path) && !path.equals(mPath))) {
                setImageBitmap(null);
                stopAnimation();
                mPath = path;
            }
            loadGifInBackground(path);
        }

        invalidate();
        return result;
    }

    /**
     * Sets a drawable asset as the content of this ImageView.
     * 
     * @param path
     *            path to define the drawable
     * @param mediaType
     *            MediaType to check if its a gif or not
     * @param width
     * @param height
     * @return boolean
     */
    public boolean setImageAssetsPath(String path, MediaType mediaType, int width, int height) {
        boolean result = true;
        mWidth = width;
        mHeight = height;

        // Same flow as setImagePath, but non-GIF media is decoded from the app assets; the GIF
        // branch goes through loadGifInBackground unchanged.
        if (!MimeTypeUtils.isGifType(mediaType)) {
            ReportManagerAPI.debug("GifView", "decode path: " + path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap bitmap = ImageResizer.decodeSampledBitmapFromAsset(path, width, height, options);

            if (bitmap == null) {
                ReportManagerAPI.error("GifView", "corrupted file, impossible to decode sticker");
                result = false;
            } else {
                setImageBitmap(bitmap);
            }
        } else {
            if (mRefreshFrameRunnable != null)
                removeCallbacks(mRefreshFrameRunnable);
            if (TextUtils.isEmpty(path) || (!TextUtils.isEmpty(path) && !path.equals(mPath))) {
                setImageBitmap(null);
                stopAnimation();
                mPath = path;
            }
            loadGifInBackground(path);
        }

        invalidate();
        return result;
    }

    private void setMovieCurrentTime(int currentTime) {
        mMovieCurrentTime = currentTime;
        // Times past the duration wrap by modulo, so 1022 with duration 1000 becomes 22; a
        // duration of 0 skips wrapping to avoid division by zero.
        if (currentTime > mMovie.duration() && mMovie.duration() > 0) {
            mMovieCurrentTime = currentTime % mMovie.duration();
        }
        mMovie.setTime(mMovieCurrentTime);
    }

    /**
     * Only stores the size; it takes effect at the next measure or load.
     */
    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public boolean isGif() {
        return isGif;
    }

    /**
     * Sets max number of repeat when gif animation ends
     * 
     * @param repeat
     *            repeat number
     */
    public void setMaxRepeat(int repeat) {
        mMaxRepeat = repeat;
    }

    /**
     * Start animation
     */
    public void startAnimation() {
        // Does nothing until a movie is decoded; animateAfterLoading covers a call made while
        // loading.
        if (mMovie != null) {
            if (mRefreshFrameRunnable != null)
                removeCallbacks(mRefreshFrameRunnable);
            setMovieCurrentTime(0);
            mActualRepeat = 0;
            mMovieStart = 0;
            mMoviePlaying = true;
            invalidate();
        }
    }

    /**
     * Stops animation
     */
    public void stopAnimation() {
        if (mMovie != null) {
            // Rewinds to frame 0, which stays drawn because onDraw still paints the movie.
            setMovieCurrentTime(0);
            mActualRepeat = 0;
            mMoviePlaying = false;
            invalidate();
        }
    }

    /**
     * Checks if is loading the gif
     */
    public boolean isGifLoading() {
        // True while the current drawable is an AsyncDrawable whose task is still reachable and
        // not cancelled.
        BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask();
        return bitmapWorkerTask == null ? false : !bitmapWorkerTask.isCancelled();
    }

    /**
     * Animates after the gif is loaded
     */
    public void animateAfterLoading() {
        setPendingAnimation(true);
    }

    /**
     * The current bitmap is wrapped as placeholder so it stays visible, and the thread pool lets
     * several views decode at once.
     */
    private void loadGifInBackground(String path) {
        if (cancelPotentialWork(path)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(this, path, mWidth, mHeight);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(this.getResources(), getPlaceHolder(),
                    task);
            this.setImageDrawable(asyncDrawable);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Bitmap of the current drawable, or null when there is none.
     */
    private Bitmap getPlaceHolder() {
        Drawable drawable = getDrawable();
        if (drawable != null)
            return ((BitmapDrawable) drawable).getBitmap();
        else
            return null;
    }

    /**
     * Defines if the animation is pending
     * 
     * @param state
     */
    public void setPendingAnimation(boolean state) {
        mPendingAnimation = state;
    }

    /**
     * Checks if is pending animation
     */
    public boolean isPendingAnimation() {
        return mPendingAnimation;
    }

    /**
     * Returns false only when a task for the same non-empty path is already attached; any other
     * attached task is cancelled with interruption and true is returned.
     */
    private boolean cancelPotentialWork(String path) {
        boolean result = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask();
        if (bitmapWorkerTask != null) {
            if (TextUtils.isEmpty(path) || (!TextUtils.isEmpty(path) && !path.equals(bitmapWorkerTask.mPath))) {
                bitmapWorkerTask.cancel(true);
            } else {
                result = false;
            }
        }
    	return result;
    }

    /**
     * The task is reached through the current drawable, so it is null when the drawable is not an
     * AsyncDrawable or the task was collected.
     */
    private BitmapWorkerTask getBitmapWorkerTask() {
        Drawable drawable = getDrawable();
        if (drawable instanceof AsyncDrawable) {
            final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
            return asyncDrawable.getBitmapWorkerTask();
        }
        return null;
    }

}
