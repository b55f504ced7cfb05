package com.calmetra.wmc.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;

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

        FileBrowserActivity activity = Robolectric.buildActivity(FileBrowserActivity.class,
                IntentCreator.FileSystem.openFileBrowser(RuntimeEnvironment.getApplication(),
                        FileBrowserActivity.FileBrowserChoiceMode.SINGLE_FILE, true, false, false)).setup().get();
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
}
