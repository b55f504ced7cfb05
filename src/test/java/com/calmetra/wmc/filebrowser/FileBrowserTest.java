package com.calmetra.wmc.filebrowser;

import static com.calmetra.wmc.media.MediaSteps.ANNA;
import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.pictureOnThePhone;
import static com.calmetra.wmc.media.MediaSteps.rowsOf;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.tapItem;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.ShellSteps;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.storage.StorageManager;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import it.fastweb.tryllo.R;

/** The file browser from a chat's Share menu: the phone's files, and its pictures by folder. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

    /** Share, File: the phone's storage is listed; the file tapped is sent. */
    @Test
    public void fileFromThePhoneIsSent() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        notes.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("hello".getBytes());
        }
        openChat();
        share("File");
        tap("notes.txt");

        assertEquals(notes.getPath(), sentFiles().get(0).getFilePath().getPath());
        assertEquals("text/plain", sentFiles().get(0).getFileType().toString());
    }

    /** Share, Image file: only the folders holding pictures show; a picture selected there is sent. */
    @Test
    public void pictureFromItsFolderIsSent() throws Exception {
        File sea = pictureOnThePhone("Pictures/sea.png", Color.BLUE);
        new File(Environment.getExternalStorageDirectory(), "Empty").mkdirs();
        openChat();
        share("Image file");
        waitFor(() -> rowsOf(Host.top()) == 1);
        assertNull(Host.find("Empty"));
        tap("Pictures");
        tapItem(R.id.grid_view, 0);
        tap("Select");

        assertEquals(sea.getPath(), sentFiles().get(0).getFilePath().getPath());
    }

    /**
     * Share, Image file: a picture long-pressed is selected (the finger's lift taps it too) and
     * offers Rename; renamed, it stays selected under its new name and Select sends it by that name.
     */
    @Test
    public void pictureRenamedStaysSelectedUnderItsNewName() throws Exception {
        File sea = pictureOnThePhone("Pictures/sea.png", Color.BLUE);
        openChat();
        share("Image file");
        waitFor(() -> rowsOf(Host.top()) == 1);
        tap("Pictures");
        AdapterView<?> grid = (AdapterView<?>) Host.top().findViewById(R.id.grid_view);
        Host.touch(grid.getChildAt(0), ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 200);
        Host.settle();
        tap("Rename");
        ShellSteps.typeInDialog("beach");
        tap("Rename");

        // the selected cell's mark: its border colour behind the picture
        assertNotNull(grid.getChildAt(0).findViewById(R.id.file_browser_row_ll).getBackground());
        tap("Select");
        assertEquals(1, sentFiles().size());
        assertEquals(new File(sea.getParentFile(), "beach.png").getPath(), sentFiles().get(0).getFilePath().getPath());
    }

    /** Settings > Service > Folder for files: the folder opened in the browser and selected keeps the files received next. */
    @Test
    public void folderForFilesIsPicked() {
        URI anna = ChatSteps.rcsContact("Anna Rossi", ANNA);
        Host.start();
        File shared = new File(Environment.getExternalStorageDirectory(), "Shared");
        shared.mkdirs();
        ShellSteps.openSettings("Service", "Folder for files");
        tap("Shared");
        tap("Select");
        assertTrue(StorageManager.getInstance().getReceivedFilesPath().startsWith(shared.getPath() + "/"));

        FileTransferInfo notes = Network.incomingFile(anna, "notes.pdf", "application/pdf", new byte[300]);
        tap("Recent");
        ChatSteps.tap("Anna Rossi");
        ChatSteps.tap(Host.top().findViewById(R.id.chat_stub_accept_button));
        Network.fileTransferCompleted(notes.getId());
        File received = new File(FileStore.fullpath(notes.getFilePath()));
        assertTrue(received.getPath(), received.getPath().startsWith(shared.getPath() + "/") && received.length() == 300);
    }
}
