package com.calmetra.wmc.contentshare.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Surface;
import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.entities.VideoShare;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;

/**
 * Static helpers for image and video share, grouped by share type.
 */
public class ContentShareUtils {

    private static final String TAG = "ContentShareUtils";

    /**
     * Image share Utils
     */
    public static class ImageShareUtils {

        /**
         * Divisor used in case of OutOfMemoryError
         */
        private static final int DIVISOR_TO_AVOID_OOO_ERROR = 2;

        /**
         * Maximum number of resize attempts
         */
        private static final int IMAGE_RESIZE_MAX_CALLS = 32;

        /**
         * Decodes the thumbnail at the given path, or returns null if the file does not exist
         */
        public static Bitmap getThumbnailBitmap(String path) {
            Bitmap bitmap = null;
            final File thumb = new File(path);
            if (thumb.exists())
                bitmap = BitmapFactory.decodeFile(path);
            return bitmap;
        }

        /**
         * Resize bitmap to fit the current screen, if it is bigger.
         * If the screen dimensions are bigger than the image, the bitmap is returned as is.
         * On OutOfMemoryError the resize is retried with reduced dimensions.
         *
         * @param bitmap used to resize
         * @return resized bitmap, or null if the maximum number of attempts was reached
         */
        public static Bitmap resizeToFit(Bitmap bitmap, Activity activity) {
            // The bitmap must be non-null, because its width and height are read before any
            // attempt.
            boolean recall = true;
            int count = 0;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            Bitmap resizedImageBitmap = null;

            while (recall && count < IMAGE_RESIZE_MAX_CALLS) {
                try {
                    resizedImageBitmap = resizeToFit(bitmap, activity, bitmapWidth, bitmapHeight);
                    recall = false;
                } catch (OutOfMemoryError e) {
                    // Memory is reclaimed before the next attempt, which then tries again with
                    // smaller working dimensions.
                    System.gc();
                    recall = true;
                    count++;
                    // The divisor grows with count and always applies to the original size. For a
                    // 4000x3000 source, the attempts use 2000x1500, then 1000x750, then 666x500.
                    // Only the comparison and aspect ratio in the helper change; the source bitmap
                    // itself is not touched.
                    bitmapWidth = bitmap.getWidth() / (DIVISOR_TO_AVOID_OOO_ERROR * count);
                    bitmapHeight = bitmap.getHeight() / (DIVISOR_TO_AVOID_OOO_ERROR * count);
                    ReportManagerAPI.error(TAG, " resizeToFit | OutOfMemoryError occurred, new resizedWidth = " + bitmapWidth + ", new resizedHeight = " + bitmapHeight);
                    // After 32 failed attempts the method gives up and returns null, not the
                    // original bitmap.
                    if (count == IMAGE_RESIZE_MAX_CALLS) {
                        resizedImageBitmap = null;
                        recall = false;
                        ReportManagerAPI.error(TAG, " resizeToFit | Image resize maximum reached, return null");
                    }
                }
            }
            return resizedImageBitmap;
        }

        /**
         * Resize using the bitmap dimension
         *
         * @param bitmap       bitmap to resize
         * @param bitmapWidth  bitmap width
         * @param bitmapHeight bitmap height
         * @return resized bitmap
         */
        private static Bitmap resizeToFit(Bitmap bitmap, Activity activity, int bitmapWidth, int bitmapHeight) {

            Point dimensions = null;
            Bitmap imageBitmap = null;
            // With a null activity there are no display dimensions, so the helper returns null.
            if (activity != null) {
                dimensions = Utils.getDisplayDimensions(activity);
                // Both display sides must be strictly larger. If either side is equal or smaller,
                // the image is scaled.
                if (dimensions.x > bitmapWidth && dimensions.y > bitmapHeight) {
                    ReportManagerAPI.info(TAG, " resizeToFit | Display Dimensions bigger than image, no need to resize");
                    return bitmap;
                }
                // Resize square images
                else if (bitmapWidth == bitmapHeight) {
                    // The shorter display side is used so that the square fits in both directions.
                    if (dimensions.x > dimensions.y) { // use display height as square side
                        imageBitmap = Bitmap.createScaledBitmap(bitmap, dimensions.y, dimensions.y, true);
                    } else { // use display width as square side
                        imageBitmap = Bitmap.createScaledBitmap(bitmap, dimensions.x, dimensions.x, true);
                    }
                } else {
                    int newImageWidth;
                    int newImageHeight;
                    // In portrait rotations the image fills the display width; in landscape it
                    // fills the display height. The other side keeps the aspect ratio: a 1080-wide
                    // display and a 4000x3000 image give a height of 810. Any other rotation value
                    // leaves the result null.
                    switch (Utils.getDisplayRotation()) {
                        case Surface.ROTATION_0:
                        case Surface.ROTATION_180:
                            newImageHeight = (int) ((dimensions.x * bitmapHeight) / ((double) bitmapWidth));
                            imageBitmap = Bitmap.createScaledBitmap(bitmap, dimensions.x, newImageHeight, true);
                            break;
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            newImageWidth = (int) ((dimensions.y * bitmapWidth) / ((double) bitmapHeight));
                            imageBitmap = Bitmap.createScaledBitmap(bitmap, newImageWidth, dimensions.y, true);
                            break;
                    }
                }
            }
            return imageBitmap;
        }
        /**
         * Check file size according to the config values
         *
         * @param fileSize File size to check
         * @return File size type
         */
        public static FileSize checkFileSize(long fileSize) {
            FileSize size = FileSize.ALLOWED;
            // A zero size is reported as EMPTY before any configured limit is read.
            if (fileSize == 0) {
                size = FileSize.EMPTY;
            } else {
                int maxSizeImageShare = ConfigurationCache.INSTANCE.getImageShareMaxSize();
                int warnSize = ConfigurationCache.INSTANCE.getFileTransferWarnSize();
                // A limit of zero or less disables that check. TOO_BIG wins over BIG when both
                // limits are exceeded.
                if (maxSizeImageShare > 0 && fileSize > maxSizeImageShare)
                    size = FileSize.TOO_BIG;
                else if (warnSize > 0 && fileSize > warnSize)
                    size = FileSize.BIG;
            }
            return size;
        }

        /**
         * Dismiss all image share related popups
         *
         * @param callEnded Whether a call ended or not
         */
        public static void dismissAllPopups(boolean callEnded) {
            // The options popup is only closed when the call has ended. The progress and prompt
            // popups below are closed every time.
            if (callEnded) {
                // Dismiss image share options popup
                DialogManager.dismissDialog("Image Share options");
            }

            // Dismiss image share popups
            DialogManager.dismissDialog("Image share in progress");
            DialogManager.dismissDialog("Accept incoming image share");
            DialogManager.dismissDialog("Cancel current image share");
            DialogManager.dismissDialog("Save received image");
            DialogManager.dismissDialog("Image share progress");
            DialogManager.dismissDialog("File size allowed");
        }

        public enum FileSize {
            EMPTY,
            ALLOWED,
            BIG,
            TOO_BIG
        }
    }

    /**
     * Video share Utils
     */
    public static class VideoShareUtils {

        /**
         * Set a specific camera, if it exists
         *
         * @param camera Camera to switch to
         */
        public static void setCamera(VideoCaptureAPI.CameraFacing camera) {
            // Asking for a camera the device lacks does nothing.
            if (VideoCaptureAPI.hasCamera(camera)) {
                VideoCaptureAPI.setCamera(camera);
            }
        }

        /**
         * Toggle between back and front camera
         */
        public static void toggleCamera() {
            // If the other camera is missing, the current camera stays selected. InvalidCamera
            // only logs a warning.
            switch (VideoCaptureAPI.getCurrentCamera()) {
                case BackCamera:
                    if (VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.FrontCamera)) {
                        VideoCaptureAPI.setCamera(VideoCaptureAPI.CameraFacing.FrontCamera);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Switched to Front Camera...");
                    }
                    break;
                case FrontCamera:
                    if (VideoCaptureAPI.hasCamera(VideoCaptureAPI.CameraFacing.BackCamera)) {
                        VideoCaptureAPI.setCamera(VideoCaptureAPI.CameraFacing.BackCamera);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Switched to Back Camera...");
                    }
                    break;
                case InvalidCamera:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Invalid Camera!");
                    break;
            }
        }

        /**
         * Dismiss all video share related popups
         */
        public static void dismissAllPopups() {
            // Dismiss video share popups
            DialogManager.dismissDialog("Accept incoming video share");
            DialogManager.dismissDialog("Cancel current video share");
            DialogManager.dismissDialog("Camera already open");
        }
    }

    /**
     * General share utils
     */
    public static class GeneralUtils {

        /**
         * Dismiss all image and video share related popups
         *
         * @param callEnded Whether a call ended or not
         */
        public static void dismissAllPopups(boolean callEnded) {
            // Image popups are closed first, then video popups. Only the image side depends on
            // callEnded.
            ImageShareUtils.dismissAllPopups(callEnded);
            VideoShareUtils.dismissAllPopups();
        }

        /**
         * Opens the chat given a call uri. If single chat is disabled, will try to open a native sms
         *
         * @param context current activity
         * @param uri     uri participating in the call
         */
        public static void openChatFromCall(Context context, URI uri) {
            // When the single chat module flag is off, the native SMS app is used instead of chat.
            final boolean singleEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "single_chat_enabled");
            Intent intent = null;
            if (singleEnabled) { // Try to open single chat
                intent = IntentCreator.Chat.openChatFromCall(context, uri, Call.Tech.TECH_CS);
            } else {
                // If the SMS intent cannot be built, a short toast is shown and no activity is
                // started.
                try {
                    // Try to open native sms
                    intent = IntentCreator.EmailAndSMS.openNativeSms(uri.getUsername());
                } catch (ActivityNotFoundException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Device has no application able to handle current action");
                    CallUtils.GeneralUtils.showMessage(COMLib.getContext().getString(R.string.contacts_action_cannot_be_started), Toast.LENGTH_SHORT);
                    intent = null;
                }
            }

            if (intent != null) {
                // NEW_TASK lets this start an activity from a context that is not an Activity.
                // NO_HISTORY keeps the opened screen off the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Device has no application able to handle current action");
                    CallUtils.GeneralUtils.showMessage(COMLib.getContext().getString(R.string.contacts_action_cannot_be_started), Toast.LENGTH_SHORT);
                }
            }
        }

        /**
         * Checks is a given content share is considered to be active
         *
         * @param contentShare Content share
         */
        public static boolean isActive(ContentShare<?> contentShare) {
            // The cast for each case relies on getType() matching the subclass. An image share is
            // active from transferring through displayed. A video share is active only while
            // connected. Any other state or type counts as inactive.
            boolean active = true;
            switch (contentShare.getType()) {
                case IMAGE_SHARE:
                    ImageShare imageShare = (ImageShare) contentShare;
                    switch (imageShare.getObject().getState()) {
                        case FT_STATE_TRANSFERRING:
                        case FT_STATE_TRANSFERRED:
                        case FT_STATE_DELIVERED:
                        case FT_STATE_DISPLAYED:
                            active = true;
                            break;
                        default:
                            active = false;
                            break;
                    }
                    break;
                case VIDEO_SHARE:
                    VideoShare videoShare = (VideoShare) contentShare;
                    switch (videoShare.getObject().getState()) {
                        case STATE_CONNECTED:
                            active = true;
                            break;
                        default:
                            active = false;
                            break;
                    }
                    break;
                default:
                    ReportManagerAPI.warn(TAG, "Unexpected type: " + contentShare.getType());
                    active = false;
                    break;
            }
            return active;
        }
    }
}
