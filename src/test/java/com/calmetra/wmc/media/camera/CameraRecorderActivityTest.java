package com.calmetra.wmc.media.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class CameraRecorderActivityTest {

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        CameraInfo back = new CameraInfo();
        back.facing = CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraInfo front = new CameraInfo();
        front.facing = CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
    }

    /** The job, photo side: the photo screen opens the camera and offers the shutter. */
    @Test
    public void photoModeOpensTheCamera() {
        CameraRecorderActivity activity = start("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraPhotoFragment);
        View shutter = activity.findViewById(R.id.camera_take_picture_button);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        assertTrue(shutter.isEnabled());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    /** The job, video side: the video mode opens the video screen. */
    @Test
    public void videoModeOpensTheVideoScreen() {
        CameraRecorderActivity activity = start("it.fastweb.tryllo.intent.extra.CAMERA_VIDEO");

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraVideoFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mContainerTakeVideo).getVisibility());
    }

    /** A taken picture is written to the camera folder and handed back as a file the app can read. */
    @Test
    public void takenPictureIsStored() throws Exception {
        Bitmap picture = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        ImageCapture capture = new ImageCapture();
        assertEquals(0, capture.storeImage(jpeg.toByteArray()));

        Uri uri = capture.getLastCaptureUri();
        assertNotNull(uri);
        File file = new File(uri.getPath());
        assertTrue(file.exists());
        Bitmap stored = BitmapFactory.decodeStream(new FileInputStream(file));
        assertEquals(32, stored.getWidth());
        assertEquals(24, stored.getHeight());
    }

    private static CameraRecorderActivity start(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraRecorderActivity.class)
                .putExtra("it.fastweb.tryllo.intent.extra.CAMERA_MODE", mode);
        CameraRecorderActivity activity = Robolectric.buildActivity(CameraRecorderActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }
}
