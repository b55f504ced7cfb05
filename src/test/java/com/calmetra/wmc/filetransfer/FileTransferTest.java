package com.calmetra.wmc.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/** File transfer in a chat: each kind is sent; an incoming file is accepted (with progress), cancelled, and a failed one resent. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private static final URI ANNA = new URI("tel:+391234567");

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
    }

    private static void settle() {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    private static Uri file(String name, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return Uri.fromFile(file);
    }

    private static List<FileTransferInfo> transfers() {
        List<FileTransferInfo> result = new ArrayList<>();
        for (Entry entry : Engine.get().history()) {
            if (entry instanceof FileTransferEntry) {
                result.add(((FileTransferEntry) entry).getData());
            }
        }
        return result;
    }

    private static SingleChatActivity chatSending(ArrayList<Uri> files) {
        Intent intent = IntentCreator.FileTransfer.startFileTransfer(RuntimeEnvironment.getApplication(), files,
                ChatMessage.Tech.TECH_IM, ANNA);
        SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The row view the chat shows for transfer id (bound by the app's own message entry). */
    private static View rowOf(SingleChatActivity activity, int id) {
        ListView list = (ListView) activity.findViewById(R.id.chat_list);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageEntry item = adapter.getItem(i);
            if (item.getMessages() != null && !item.getMessages().isEmpty() && item.getMessages().get(0).getId() == id) {
                return adapter.getView(i, null, list);
            }
        }
        return null;
    }

    /** The job: an image, a video, an audio clip, a vCard and a generic file sent from the chat are uploaded (TRANSFERRED). */
    @Test
    public void eachKindOfFileIsSent() throws IOException {
        ArrayList<Uri> files = new ArrayList<>();
        files.add(file("photo.jpg", 2048));
        files.add(file("clip.mp4", 4096));
        files.add(file("voice.amr", 1024));
        files.add(file("anna.vcf", 128));
        files.add(file("notes.pdf", 512));
        chatSending(files);

        List<FileTransferInfo> sent = transfers();
        assertEquals(5, sent.size());
        for (FileTransferInfo info : sent) {
            assertFalse(info.isIncoming());
            assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, info.getState());
            assertEquals(ANNA.getUsername(), info.getPeer().getUsername());
        }
        assertEquals("image", sent.get(0).getFileType().getMajortype());
        assertEquals("video", sent.get(1).getFileType().getMajortype());
        assertEquals("audio", sent.get(2).getFileType().getMajortype());
        assertEquals("notes.pdf", sent.get(4).getFileName());
    }

    /** The job: an incoming file is accepted from its row, its progress shows, and it is saved when complete. */
    @Test
    public void incomingFileIsAcceptedAndReceived() {
        FileTransferInfo offer = Network.incomingFile(ANNA, "beach.jpg", "image/jpeg", new byte[3000]);
        SingleChatActivity activity = chatSending(new ArrayList<Uri>());
        assertEquals(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, offer.getState());

        View row = rowOf(activity, offer.getId());
        assertNotNull(row);
        row.findViewById(R.id.chat_stub_accept_button).performClick();
        settle();
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, offer.getState());

        assertTrue(Network.fileTransferProgress(offer.getId(), 1500));
        settle();
        assertEquals(1500, offer.getTransferredSize());
        assertTrue(Network.fileTransferCompleted(offer.getId()));
        settle();
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, offer.getState());
        assertEquals(3000, new File(FileStore.fullpath(offer.getFilePath())).length());
    }

    /** The job: a transfer in progress is cancelled from its row; a failed one is resent. */
    @Test
    public void transferIsCancelledAndAFailedOneResent() throws IOException {
        FileTransferInfo offer = Network.incomingFile(ANNA, "big.mp4", "video/mp4", new byte[10000]);
        ArrayList<Uri> files = new ArrayList<>();
        files.add(file("song.mp3", 1000));
        SingleChatActivity activity = chatSending(files);

        rowOf(activity, offer.getId()).findViewById(R.id.chat_stub_accept_button).performClick();
        settle();
        View cancel = rowOf(activity, offer.getId()).findViewById(R.id.chat_stub_cancel_button);
        cancel.performClick();
        settle();
        assertEquals(FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY, offer.getState());

        FileTransferInfo song = null;
        for (FileTransferInfo info : transfers()) {
            if (!info.isIncoming()) {
                song = info;
            }
        }
        assertNotNull(song);
        assertTrue(Network.fileTransferFailed(song.getId()));
        settle();
        rowOf(activity, song.getId()).findViewById(R.id.chat_stub_resend_button).performClick();
        settle();
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, song.getState());
    }
}
