package com.calmetra.wmc.contacts.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.calmetra.wmc.components.AvatarGridBuilder;

/**
 * Image view that shows a contact avatar built by {@link AvatarGridBuilder}.
 */
public class ContactPhotoView extends ImageView {

    /**
     * Duration of the fade between the old and the new image, in milliseconds.
     */
    private static final int FADE_DURATION = 200;

    /**
     * The params of the avatar shown.
     */
    private AvatarGridBuilder.Params mParams;

    public ContactPhotoView(Context context) {
        super(context);
    }

    public ContactPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AvatarGridBuilder.Params getParams() {
        return mParams;
    }

    public void setParams(AvatarGridBuilder.Params params) {
        mParams = params;
    }

    /**
     * Show a bitmap.
     *
     * @param bitmap The bitmap.
     * @param fade   True to fade the new image in.
     */
    public void setImageBitmap(Bitmap bitmap, boolean fade) {
        setImageBitmap(bitmap);
        if (fade && bitmap != null) {
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(FADE_DURATION);
            startAnimation(animation);
        }
    }

    /**
     * Show a bitmap built for the given params.
     *
     * @param bitmap The bitmap.
     * @param params The params the bitmap was built for.
     * @param fade   True to fade the new image in.
     */
    public void setImageBitmap(Bitmap bitmap, AvatarGridBuilder.Params params, boolean fade) {
        mParams = params;
        setImageBitmap(bitmap, fade);
    }
}
