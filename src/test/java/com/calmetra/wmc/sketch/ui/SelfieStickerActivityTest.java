package com.calmetra.wmc.sketch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.calmetra.wmc.components.SelfieSticker;

import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class SelfieStickerActivityTest {

    /** The job: a selfie is put in a sticker; the sticker's body lies over the photo and balloons are offered. */
    @Test
    public void selfieIsPutInTheSticker() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        File dir = new File(app.getFilesDir(), "stickers/hero");
        dir.mkdirs();
        png(new File(dir, "hero_body.png"), 40, 40, Color.RED);
        png(new File(dir, "hero_mask.png"), 20, 20, Color.WHITE);
        png(new File(dir, "hero_skin.png"), 40, 40, Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "hero.json"))) {
            out.write("{\"stickerId\":\"hero\",\"faceAngle\":0,\"faceScale\":1,\"faceCenter\":{\"x\":20,\"y\":20},\"colors\":[\"#FFCC99\"]}".getBytes());
        }
        File photo = new File(app.getCacheDir(), "selfie.png");
        png(photo, 120, 160, Color.GRAY);
        png(new File(dir, "hero_preview.png"), 10, 10, Color.RED);

        SelfieSticker sticker = new SelfieSticker("hero", dir.getPath(), new File(dir, "hero_preview.png").getPath());
        Intent intent = new Intent(app, SelfieStickerActivity.class)
                .putExtra("path", photo.getPath())
                .putExtra("it.fastweb.tryllo.intent.extra.FILE_STICKER", sticker);
        ActivityController<SelfieStickerActivity> controller = Robolectric.buildActivity(SelfieStickerActivity.class, intent).setup();
        SelfieStickerActivity activity = controller.get();
        settle();
        controller.windowFocusChanged(true);

        ImageView body = (ImageView) activity.findViewById(R.id.sticker_selfie_view_body);
        for (int i = 0; i < 1000 && body.getDrawable() == null; i++) {
            settle();
            Thread.sleep(20);
        }
        assertNotNull(body.getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.balloon_scroll_view_linear).getVisibility());
    }

    private static void png(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Lets the sketch's background tasks finish, so none outlives the test. */
    @After
    public void finishBackgroundTasks() throws Exception {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
