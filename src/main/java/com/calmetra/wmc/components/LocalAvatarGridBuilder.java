package com.calmetra.wmc.components;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Class to handle the build of a group avatar made of a grid by a list of Bitmaps already available
 * 
 */
public class LocalAvatarGridBuilder extends AvatarGridBuilder {

    private static String TAG = "AvatarGridBuilder";

    /**
     * Public method to start generating the avatar according to the avatar params
     * 
     * @param params
     *            AvatarParams used for build the group avatar
     */
    public static void start(AvatarGridBuilder.Params params, AvatarBuilderCallback callback) {
        // No builder is created here, so the callback is never notified for null params.
        if (params == null) {
            ReportManagerAPI.warn(TAG, "Invalid params: " + params);
            return;
        }

        AvatarGridBuilder builder = new LocalAvatarGridBuilder(callback);
        builder.applyParams(params);
    }

    /**
     * Default constructor
     * 
     * @param callback
     *            AvatarBuilderCallback to notify the Bitmap creation callback or error
     */
    private LocalAvatarGridBuilder(AvatarBuilderCallback callback) {
        super(callback);
    }

    /**
     * Bitmaps are already local, so there is nothing to fetch and the callback runs at once on the
     * calling thread.
     */
    @Override
    protected void ensurePhotosExist(Runnable callback) {
        callback.run();
    }
}
