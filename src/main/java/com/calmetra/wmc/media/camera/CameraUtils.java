package com.calmetra.wmc.media.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helper methods for camera operations
 */
public class CameraUtils {

    /**
     * Closes an {@link Closeable} silently
     */
    public static void closeSilently(Closeable c) {
        // A null argument is ignored, so callers can pass a stream that was never opened.
        if (c == null) {
            return;
        }
        // Any Throwable from close, including errors, is only logged and never reaches the caller.
        try {
            c.close();
        } catch (Throwable t) {
            ReportManagerAPI.warn("CameraUtils", "Unable to close silently camera. Reason: " + t.getLocalizedMessage());
        }
    }

    /**
     * Method aimed to return Camera.Size with the desired preview size. If no preview is found with the desired size, try get
     * something which is closest possible
     * from the SDK doc: the Camera.Size object may have a different size than what's specified in the Camera.Parameters due to hardware limitations
     *
     * @param fullPreview if true, square sizes are skipped unless no other size is found
     */
    public static android.hardware.Camera.Size getOptimalPreviewSize(List<android.hardware.Camera.Size> sizes, int w, int h,
            boolean fullPreview) {
        // The ratio is computed in double, so h of 0 does not throw; with w above 0 it makes every
        // size fail the aspect check and the fallback pass decides.
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        if (sizes == null) {
            return null;
        }
        android.hardware.Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (android.hardware.Camera.Size size : sizes) {
            ReportManagerAPI.debug("CameraUtils", "PreviewSize: " + size.width + " x " + size.height);
            double ratio = (double) size.width / size.height;
            if (fullPreview && size.width == size.height) {
                continue;
            }
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }
            // A strict comparison keeps the first size listed when two are equally close in
            // height.
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            ReportManagerAPI.debug("CameraUtils", "Camera does not support the desired resolution.");
            minDiff = Double.MAX_VALUE;
            // Second pass: only the height distance counts, but square sizes are still skipped
            // when fullPreview is set.
            for (android.hardware.Camera.Size size : sizes) {
                if (fullPreview && size.width == size.height) {
                    continue;
                }
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        // This is reached only when every size is square or the list is empty. The recursive call
        // passes false, so it cannot recurse again, and it returns null only for an empty list.
        if (fullPreview && optimalSize == null) {
            ReportManagerAPI.warn("CameraUtils", "no preview found, try square ones");
            optimalSize = getOptimalPreviewSize(sizes, w, h, false);
        }

        return optimalSize;
    }

    /**
     * Returns the rotation to apply to a picture taken with the given camera, rounding the device orientation to
     * the nearest multiple of 90 degrees
     */
    public static int getCameraPictureRotation(int cameraId, int orientation) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        // Integer division rounds to the nearest 90: 44 gives 0, 46 gives 90, 359 gives 360 (taken
        // mod 360 below), and -1 gives 0.
        orientation = (orientation + 45) / 90 * 90;
        int rotation;
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front sensor is mirrored, so the device angle is subtracted. Adding 360 keeps
            // the value non-negative, because Java's % keeps the sign. Example: sensor 270, device
            // 90 gives 180 here and 0 for a back camera.
            rotation = (info.orientation - orientation + 360) % 360;
        } else {
            rotation = (info.orientation + orientation) % 360;
        }

        return rotation;
    }

    /**
     * Returns the camera rotation in degrees relative to the current display rotation
     */
    public static int getCameraRotationDegrees(int cameraId, boolean isMirrored) {
        ReportManagerAPI.debug("CameraUtils", "camera id: " + cameraId + " mirror: " + isMirrored);

        int rotation;

        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);

        WindowManager wm = (WindowManager) WmcApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int degrees = 0;
        // Any other rotation value leaves degrees at 0.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Example: sensor 270 at display 0 gives 270, mirrored to 90, then (0 + 90) % 360 = 90.
        // Sensor 90 at display 90 gives 180 with no adjustment.
        if (isMirrored && info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + degrees) % 360;
            rotation = (360 - rotation) % 360; // compensate the mirror
            if (info.orientation != 90) {
                rotation = ((info.orientation + 90) % 360 + rotation) % 360; // 90 is the default
            }

            // On tablets a mirrored front result of 180 is returned as 90; other results pass
            // through.
            if (DeviceUtils.isTablet() && rotation == 180) {
                return rotation - 90;
            }
        } else {
            // Example: sensor 90 at display 270 gives (90 - 270 + 360) % 360 = 180.
            rotation = (info.orientation - degrees + 360) % 360;
        }

        return rotation;
    }

    /**
     * Returns the file to write the recording
     *
     * @param type 1 for an image, 2 for a video
     * @return the file, or null if it could not be created
     */
    public static File getOutputMediaFile(int type) {
        // Any non-empty storage state lets the method continue.
        if (TextUtils.isEmpty(Environment.getExternalStorageState())) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "CameraUtils", "SDCard not mounted");
            return null;
        }

        final String CTE_TAG = "CameraUtils";

        String sentFolderPath = StorageManager.getInstance().getSentFilesPath();
        File mediaStorageDir = new File(sentFolderPath);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, CTE_TAG, "Failed to create directory.");
            return null;
        }

        // Create a media file name
        final String timeStamp = new SimpleDateFormat("yyyyMdd_HHmmss", Locale.getDefault()).format(new Date());
        File mediaFile = null;
        switch (type) {
            case 1:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "img_" + timeStamp + ".jpg");
                break;
            case 2:
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "vid_" + timeStamp + ".mp4");
                break;
            // Types other than 1 and 2 return null, the same as a storage failure.
            default:
                break;
        }

        return mediaFile;
    }

    /**
     * Mirrors and rotates the given JPEG data; on low memory the original data is returned
     */
    public static byte[] decodeByteArray(byte[] curData, int cameraId, int displayOrientation) {
        // Only OutOfMemoryError is caught; then the input array is returned unchanged.
        try {
            Bitmap bm = BitmapFactory.decodeByteArray(curData, 0, curData.length);
            // The mirror is applied first and the rotation after it. Swapping them mirrors along a
            // different axis for 90 and 270 degrees.
            Matrix matrix = mirror(new Matrix());

            // Example: a camera rotation of 90 with displayOrientation 0 gives 90 + (-90) = 0.
            // postRotate also accepts negative angles and angles above 360.
            int rotation = CameraUtils.getCameraRotationDegrees(cameraId, true) + transformAngle(displayOrientation);
            matrix.postRotate(rotation);

            Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
            // A mirror is always part of the matrix, so it is never the identity, and createBitmap
            // returns a new bitmap; the source can be recycled.
            bm.recycle();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is re-encoded as JPEG at quality 100; curData is replaced only after every
            // step succeeds.
            rotated.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            rotated.recycle();
            curData = baos.toByteArray();

        } catch (OutOfMemoryError e) {
            ReportManagerAPI.warn("CameraUtils", "Unable to rotate camera image. Low memory.");
        }
        return curData;
    }

    /**
     * Appends a horizontal mirror to the given matrix
     */
    private static Matrix mirror(Matrix input) {
        Matrix matrixMirrorY = new Matrix();
        // A row-major 3x3 with an x scale of -1, so x becomes -x: a horizontal flip.
        float[] values = {-1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f};
        matrixMirrorY.setValues(values);
        input.postConcat(matrixMirrorY);
        return input;
    }

    /**
     * Maps 180 to 90 and 0 to -90; every other angle, such as 90 or 270, adds nothing.
     */
    private static int transformAngle(final int degrees) {
        switch (degrees) {
            case 180:
                return 90;
            case 0:
                return -90;
            default:
                return 0;
        }
    }

    /**
     * Returns a compatible profile if exists based on the desired video quality and using the selected camcorderID.
     * When the desired quality has no profile, the lower qualities are tried.
     */
    @SuppressLint("NewApi")
    public static CamcorderProfile getCamcorderProfile(Camera.VideoQuality quality, int camcorderID) {
        CamcorderProfile profile = null;
        // A null quality throws NullPointerException in the switch. Example: HIGH tries 720P,
        // HIGH, 480P, QVGA, TIME_LAPSE_480P, then LOW.
        switch (quality) {
            case HIGH:
                if (checkHasProfile(camcorderID, CamcorderProfile.QUALITY_720P)) {
                    profile = CamcorderProfile.get(camcorderID, CamcorderProfile.QUALITY_720P);
                    break;
                }
                if (checkHasProfile(camcorderID, CamcorderProfile.QUALITY_HIGH)) {
                    profile = CamcorderProfile.get(camcorderID, CamcorderProfile.QUALITY_HIGH);
                    break;
                }
                // falls through to the lower qualities
            case MEDIUM:
                if (checkHasProfile(camcorderID, CamcorderProfile.QUALITY_480P)) {
                    profile = CamcorderProfile.get(camcorderID, CamcorderProfile.QUALITY_480P);
                    break;
                }
                if (checkHasProfile(camcorderID, CamcorderProfile.QUALITY_QVGA)) {
                    profile = CamcorderProfile.get(camcorderID, CamcorderProfile.QUALITY_QVGA);
                    break;
                }
                if (checkHasProfile(camcorderID, CamcorderProfile.QUALITY_TIME_LAPSE_480P)) {
                    profile = CamcorderProfile.get(camcorderID, CamcorderProfile.QUALITY_TIME_LAPSE_480P);
                    break;
                }
                // falls through to the lowest quality
            case LOW:
                if (checkHasProfile(camcorderID, CamcorderProfile.QUALITY_LOW)) {
                    profile = CamcorderProfile.get(camcorderID, CamcorderProfile.QUALITY_LOW);
                    break;
                }
            // When LOW has no profile, control falls into default and null is returned.
            default:
                profile = null;
                break;
        }

        return profile;
    }

    /**
     * Checks if a profile exists on the selected cameraID
     *
     * @return true if a profile exists, false otherwise
     */
    private static boolean checkHasProfile(int cameraId, int profile) {
        return CamcorderProfile.hasProfile(cameraId, profile);
    }

    /**
     * Check if a quality of video recording is supported
     *
     * @return true, if this quality of recording is supported,else return false
     */
    public static boolean isVideoQualityAvailable(Camera.VideoQuality quality, int camcorderID) {
        // A null profile means no fallback level exists, so the quality is unavailable.
        CamcorderProfile askedProfile = getCamcorderProfile(quality, camcorderID);
        if (askedProfile == null) {
            return false;
        }
        // A level counts only if its resolved frame size differs from the next lower level's.
        // Example: HIGH at 1280x720 and MEDIUM at 720x480 gives true; both resolving to 640x480
        // gives false.
        switch (quality) {
            case HIGH: {
                CamcorderProfile mprofile = getCamcorderProfile(Camera.VideoQuality.MEDIUM, camcorderID);
                if (mprofile == null) mprofile = getCamcorderProfile(Camera.VideoQuality.LOW, camcorderID);
                if ((askedProfile.videoFrameWidth != mprofile.videoFrameWidth)
                        || (askedProfile.videoFrameHeight != mprofile.videoFrameHeight)) {
                    return true;
                }
            }
            break;
            case MEDIUM: {
                CamcorderProfile lprofile = getCamcorderProfile(Camera.VideoQuality.LOW, camcorderID);
                if ((askedProfile.videoFrameWidth != lprofile.videoFrameWidth)
                        || (askedProfile.videoFrameHeight != lprofile.videoFrameHeight)) {
                    return true;
                }
            }
            break;
            // LOW needs only a non-null profile.
            case LOW:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Checks if a quality of recording is available, if not checks the lowest that's available
     *
     * @return the highest video quality available starting from (requestedQuality parameter)
     */
    public static Camera.VideoQuality getVideoQualityAvailable(Camera.VideoQuality requestedQuality, int camcorderID) {
        // Steps down HIGH, MEDIUM, LOW. LOW is returned even when no LOW profile exists, and a
        // null request also yields LOW.
        if (requestedQuality == Camera.VideoQuality.HIGH) {
            if (isVideoQualityAvailable(Camera.VideoQuality.HIGH, camcorderID)) {
                return Camera.VideoQuality.HIGH;
            }
            requestedQuality = Camera.VideoQuality.MEDIUM;
        }

        if (requestedQuality == Camera.VideoQuality.MEDIUM) {
            if (isVideoQualityAvailable(Camera.VideoQuality.MEDIUM, camcorderID)) {
                return Camera.VideoQuality.MEDIUM;
            }
        }

        return Camera.VideoQuality.LOW;
    }
}
