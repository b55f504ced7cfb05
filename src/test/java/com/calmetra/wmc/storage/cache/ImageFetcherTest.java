package com.calmetra.wmc.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

    /** The job: a picture is loaded sampled down into a view, kept in memory and on disk, and cleared. */
    @Test
    public void pictureIsLoadedCachedAndCleared() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File picture = new File(activity.getCacheDir(), "picture.png");
        Bitmap source = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "thumbs");
        ImageFetcher fetcher = new ImageFetcher(activity, 250);
        fetcher.addImageCache(activity.getSupportFragmentManager(), params);

        final Loaded loaded = new Loaded();
        final ImageView view = new ImageView(activity);
        AbstractImageWork work = new ImageWork(activity, 7).callback(loaded).view(view).filePath(picture.getPath());
        fetcher.execute(work);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded.view == view;
            }
        });
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // sampled by a power of two, still at least the asked 250 pixels on each side
        assertEquals(500, shown.getWidth());
        assertEquals(400, shown.getHeight());

        // a second view for the same file is served from memory at once
        ImageView second = new ImageView(activity);
        fetcher.execute(new ImageWork(activity, 7).view(second).filePath(picture.getPath()));
        assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());

        ImageCache disk = new ImageCache(new ImageCache.ImageCacheParams(activity, "thumbs"));
        disk.initDiskCache();
        assertNotNull(disk.getBitmapFromDiskCache(work.getCacheLookupKey()));
        disk.close();

        final FragmentActivity context = activity;
        final String key = work.getCacheLookupKey();
        new CacheCleanerTask(activity).execute();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ImageCache check = new ImageCache(new ImageCache.ImageCacheParams(context, "thumbs"));
                check.initDiskCache();
                boolean gone = check.getBitmapFromDiskCache(key) == null;
                check.close();
                return gone;
            }
        });
        fetcher.deInit();
    }

    /** A file that is not a picture ends in the error placeholder and the failure callback. */
    @Test
    public void unreadableFileShowsTheErrorPlaceholder() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        File notAPicture = new File(activity.getCacheDir(), "notes.png");
        try (FileOutputStream out = new FileOutputStream(notAPicture)) {
            out.write("not a picture".getBytes());
        }
        ImageFetcher fetcher = new ImageFetcher(activity, 250);
        final Loaded loaded = new Loaded();
        ImageView view = new ImageView(activity);
        fetcher.execute(new ImageWork(activity, 3).callback(loaded).view(view).filePath(notAPicture.getPath())
                .errorPlaceHolder(android.R.drawable.ic_delete));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded.failed != null;
            }
        });
        assertEquals(notAPicture.getPath(), loaded.failed);
        assertNull(loaded.view);
        assertNotEquals("AsyncDrawable", view.getDrawable().getClass().getSimpleName());
        fetcher.deInit();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    private static class Loaded implements IImageWorkerOperationsCallback {
        volatile View view;
        volatile String failed;

        @Override
        public void onImageLoaded(View v) {
            view = v;
        }

        @Override
        public void onImageLoadFailed(String url) {
            failed = url;
        }

        @Override
        public void onImageMaskLoaded(View v) {
        }

        @Override
        public void onImageMaskLoadFailed(String url) {
        }
    }
}
