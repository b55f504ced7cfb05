package com.calmetra.wmc.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.GridView;

import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /** The job: the browser lists the storage's files and returns the one picked. */
    @Test
    public void pickedFileIsReturned() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File home = Environment.getExternalStorageDirectory();
        home.mkdirs();
        File notes = new File(home, "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("hello".getBytes());
        }
        new File(home, "photos").mkdirs();

        // what a chat's "share a file" opens
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                IntentCreator.FileSystem.openFileBrowser(chat, ChatValues.ShareAction.FILE)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        FileBrowserAdapter adapter = (FileBrowserAdapter) grid.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("notes.txt".equals(adapter.getData(i))) {
                position = i;
            }
        }
        assertTrue("notes.txt listed", position >= 0);

        grid.performItemClick(adapter.getView(position, null, grid), position, position);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<String> paths = shadowOf(activity).getResultIntent()
                .getStringArrayListExtra(FileBrowserActivity.EXTRA_FILE_BROWSER_FILE_PATHS);
        assertEquals(notes.getAbsolutePath(), paths.get(0));
    }

    /** Sharing pictures opens the gallery: the storage is scanned and each folder with pictures shows its first one. */
    @Test
    public void galleryShowsTheFoldersWithPictures() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "sea.png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();

        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                IntentCreator.FileSystem.openFileBrowser(chat, ChatValues.ShareAction.IMAGE_FILE)).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        for (int i = 0; i < 2000 && grid.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        FileBrowserAdapter adapter = (FileBrowserAdapter) grid.getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Pictures", adapter.getData(0));

        ImageView icon = (ImageView) adapter.getView(0, null, grid).findViewById(R.id.file_browser_row_iv);
        for (int i = 0; i < 2000 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(40, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }
}
