package com.calmetra.wmc.sketch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class SketchActivityTest {

    /** The job: draw on a photo, add a sticker, press Done; the sketch is saved as a PNG and handed back. */
    @Test
    public void drawOnPhotoAndSave() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Bitmap blue = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class).putExtra("path", photo.getPath());
        Activity activity = Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
        settle(activity);

        View touch = activity.findViewById(R.id.sketchview);
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 60, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 90, 80, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 120, 110, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 120, 110, 0));
        settle(activity);

        // Stickers tab: the first category, then its first sticker
        activity.findViewById(R.id.sketchTabStamps).performClick();
        settle(activity);
        AdapterView<?> categories = (AdapterView<?>) activity.findViewById(R.id.toolbox_stamps).findViewById(R.id.horizontalListView);
        assertTrue(categories.getAdapter().getCount() > 0);
        categories.performItemClick(null, 0, 0);
        settle(activity);
        AdapterView<?> stickers = (AdapterView<?>) activity.findViewById(R.id.toolbox_stamp_objects).findViewById(R.id.horizontalListView);
        stickers.performItemClick(null, 0, 0);
        settle(activity);

        activity.getWindow().getDecorView().findViewWithTag("Done").performClick();
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            settle(activity);
            Thread.sleep(20);
        }

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String saved = shadow.getResultIntent().getStringExtra("it.fastweb.tryllo.intent.extra.FILE_PATH");
        assertNotNull(saved);
        Bitmap sketch = BitmapFactory.decodeStream(new FileInputStream(saved));
        assertNotNull(sketch);
        // The sticker is yellow, the photo blue
        int yellow = 0;
        for (int x = 0; x < sketch.getWidth(); x++) {
            for (int y = 0; y < sketch.getHeight(); y++) {
                int p = sketch.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) < 120) {
                    yellow++;
                }
            }
        }
        assertTrue(yellow > 0);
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

    private static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
