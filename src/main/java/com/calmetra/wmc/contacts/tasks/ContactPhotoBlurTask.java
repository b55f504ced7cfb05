package com.calmetra.wmc.contacts.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;

/**
 * Asynchronous task that blurs a photo and sets it in a given ImageView
 */
public class ContactPhotoBlurTask extends AsyncTask<Void, Void, Bitmap> {

    private Context mContext;
    private Bitmap mBitmap;
    private ImageView mView;
    private boolean mHasFadeIn;
    private short mBlurLevel = 0;
    private Drawable mViewBackground;

    /**
     * @param context  the application context
     * @param view     the view where to set the blurred photo
     * @param photo    the photo to blur
     * @param fadeIn   true if the photo should be previously hidden and then shown with an fade in
     *                 animation, false otherwise
     */
    public ContactPhotoBlurTask(Context context, ImageView view, Bitmap photo, boolean fadeIn) {
        mContext = context;
        mBitmap = photo;
        mHasFadeIn = fadeIn;
        mView = view;
        // The original background is captured before a fade-in clears it, so onPostExecute can
        // fade it back in together with the photo.
        mViewBackground = view.getBackground();
        mBlurLevel = 2;

        // With fade-in, the background is removed now so nothing shows until the transition runs.
        // If the result is null, onPostExecute never restores it.
        if (fadeIn) {
            CompatibilityUtils.setBackgroundDrawable(mView, null);
        }
    }

    /**
     * @param context  the application context
     * @param view     the view where to set the blurred photo
     * @param photo    the photo to blur
     * @param fadeIn   true if the photo should be previously hidden and then shown with an fade in
     *                 animation, false otherwise
     * @param hasBlur will add blur to photo
     */
    public ContactPhotoBlurTask(Context context, ImageView view, ContactPhotoBitmap photo,
                                boolean fadeIn, boolean hasBlur) {
        mContext = context;
        mBitmap = photo.getAvatar();
        mHasFadeIn = fadeIn;
        mView = view;
        mViewBackground = view.getBackground();
        // A level of 0 means no blur. Photo avatars get a light blur of 2, and any other avatar
        // type gets 15.
        mBlurLevel = hasBlur ?
                (photo.getAvatarType() == ContactPhotoBitmap.AVATAR_TYPE.PHOTO ? (short) 2 : (short) 15) : 0;

        if (fadeIn) {
            CompatibilityUtils.setBackgroundDrawable(mView, null);
        }
    }

    @Override
    protected Bitmap doInBackground(Void... param) {
        // With a level of 0 the original bitmap is passed through as is, with no copy and no blur
        // work.
        return hasBlur() ? blurBitmap() : mBitmap;
    }

    /**
     * Blurs a bitmap
     *
     * @return blurred bitmap
     */
    private Bitmap blurBitmap() {
        Bitmap bitmap;
        // If blurring fails with OutOfMemoryError or ArrayIndexOutOfBoundsException, the unblurred
        // original is used, so the view still gets a picture.
        try {
            bitmap = BitmapUtils.blurBitmap(mBitmap, mBlurLevel);
        } catch (OutOfMemoryError e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "ContactPhotoBlurTask", "" +
                    "OutOfMemoryError bluring Bitmap");
            bitmap = mBitmap;
        } catch (ArrayIndexOutOfBoundsException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "ContactPhotoBlurTask", "" +
                    "An error occurred bluring Bitmap: " + e.getMessage());
            bitmap = mBitmap;
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result leaves the view untouched. With fade-in, its background then stays
        // cleared.
        if (result != null) {
            if (mView == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "ContactPhotoBlurTask", "" +
                        "Failed to set contact photo: ImageView cannot be null");
            } else {
                if (mHasFadeIn) {
                    // The same transparent drawable is the first layer of both transitions. Both
                    // run for 200 ms, so the image and the background appear together.
                    final Drawable emptyDrawable = new ColorDrawable(CompatibilityUtils.getColor(android.R.color.transparent));

                    TransitionDrawable td = getTransitionDrawable(emptyDrawable,
                            new BitmapDrawable(mContext.getResources(), result));
                    mView.setImageDrawable(td);
                    td.startTransition(200);

                    if (mViewBackground != null) {
                        td = getTransitionDrawable(emptyDrawable, mViewBackground);
                        CompatibilityUtils.setBackgroundDrawable(mView, td);
                        td.startTransition(200);
                    }
                } else {
                    mView.setImageBitmap(result);
                }
            }
        }
    }

    /**
     * Checks if the bitmap is to be blurred or not when placing
     *
     * @return true to blur bitmap else false
     */
    private boolean hasBlur() {
        // Any level of 0 or below skips blurring.
        return mBlurLevel > 0;
    }

    /**
     * Creates the transition drawable to use
     *
     * @param firstDrawable drawable to use in the start
     * @param last          drawable to use in the end
     */
    private TransitionDrawable getTransitionDrawable(Drawable firstDrawable, Drawable last) {
        Drawable[] layers = new Drawable[]{firstDrawable, last};
        return new TransitionDrawable(layers);
    }
}
