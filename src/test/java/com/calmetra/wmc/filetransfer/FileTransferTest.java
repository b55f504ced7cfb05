package com.calmetra.wmc.filetransfer;

import static com.calmetra.wmc.chats.ChatSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.stub.Network;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import it.fastweb.tryllo.R;

/** File transfer in Anna's chat from the start: files sent from the share menu, received, accepted, with progress, cancelled, resent. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

    private URI anna;

    @Before
    public void openAnnasChat() {
        anna = ChatSteps.rcsContact("Anna Rossi", "+391234567");
        ChatSteps.rcsContact("Ben Bianchi", "+397654321");
        ChatSteps.pictureOnDevice("beach.png");
        ChatSteps.fileOnDevice("Movies", "clip.mp4", new byte[4096]);
        ChatSteps.fileOnDevice("Download", "notes.pdf", new byte[512]);
        ChatSteps.fileOnDevice("Music", "voice.amr", new byte[1024]);
        ChatSteps.start();
        Network.incomingChatMessage(anna, "send me things");
        ChatSteps.settle();
        tap("Anna Rossi");
    }

    private static FileTransferInfo last() {
        List<FileTransferEntry> transfers = ChatSteps.history(FileTransferEntry.class);
        return transfers.get(transfers.size() - 1).getData();
    }

    /** The row of the chat that shows transfer id's view viewId. */
    private static View inRow(int viewId) {
        ViewGroup list = (ViewGroup) Host.top().findViewById(R.id.chat_list);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View view = list.getChildAt(i).findViewById(viewId);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                return view;
            }
        }
        throw new AssertionError("no row shows " + Host.top().getResources().getResourceEntryName(viewId));
    }

    /** The file's progress wheel as the app left it: shown, its circle of a positive size; its sweep in degrees. */
    private static int wheel() {
        View wheel = inRow(R.id.chat_stub_file_transfer_progress);
        RectF circle = ReflectionHelpers.getField(wheel, "mCircleBounds");
        assertTrue(wheel.isShown() && circle.width() > 0 && circle.width() == circle.height());
        return ReflectionHelpers.getField(wheel, "mProgress");
    }

    private static void share(String item) {
        ChatSteps.tapAction("Share");
        tap(item);
    }

    /** An image, a video, a generic file, an audio clip and a contact card are sent from the share menu. */
    @Test
    public void eachKindOfFileIsSentFromTheShareMenu() {
        share("Image file");
        tap("Pictures");
        ChatSteps.tap(((ViewGroup) Host.top().findViewById(R.id.grid_view)).getChildAt(0));
        ChatSteps.tap(Host.top().findViewById(R.id.btn_path_select));
        assertEquals("image", last().getFileType().getMajortype());

        share("Video file");
        tap("Movies");
        ChatSteps.tap(((ViewGroup) Host.top().findViewById(R.id.grid_view)).getChildAt(0));
        assertEquals("video", last().getFileType().getMajortype());

        share("File");
        tap("Download");
        tap("notes.pdf");
        assertEquals("notes.pdf", last().getFileName());

        share("Audio");
        tap("Pick a sound");
        tap("Music");
        tap("voice.amr");
        assertEquals("audio", last().getFileType().getMajortype());

        share("Contact card");
        tap("Ben");
        // the fields to share: the name and the number
        ChatSteps.tap(((View) ChatSteps.shown("Ben Bianchi").getParent().getParent()).findViewById(R.id.checkbox));
        ChatSteps.tap(((View) ChatSteps.shown("+397654321").getParent().getParent()).findViewById(R.id.checkbox));
        tap("Share");
        assertEquals("BenBianchi.vcard", last().getFileName());
        for (FileTransferEntry entry : ChatSteps.history(FileTransferEntry.class)) {
            assertEquals(anna.getUsername(), entry.getData().getPeer().getUsername());
        }
    }

    /** An outgoing file shows the network's progress, then is transferred. */
    @Test
    public void outgoingFileShowsItsProgress() {
        share("File");
        tap("Download");
        tap("notes.pdf");
        FileTransferInfo sent = last();
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, sent.getState());
        assertTrue(Network.fileTransferProgress(sent.getId(), 128));
        ChatSteps.settle();
        assertEquals(90, wheel());
        assertTrue(Network.fileTransferProgress(sent.getId(), 256));
        ChatSteps.settle();
        assertEquals(180, wheel());
        assertTrue(Network.fileTransferCompleted(sent.getId()));
        ChatSteps.settle();
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, sent.getState());
    }

    /** An incoming file is accepted from its row, shows its progress and is saved when complete, under its own name. */
    @Test
    public void incomingFileIsAcceptedAndReceived() {
        FileTransferInfo offer = Network.incomingFile(anna, "beach.jpg", "image/jpeg", new byte[3000]);
        ChatSteps.settle();
        // the offer says what Accept takes: the file's name and size
        assertEquals("beach.jpg", ((TextView) inRow(R.id.ft_filename)).getText().toString());
        assertEquals("2.9 KB", ((TextView) inRow(R.id.chat_stub_file_info_message)).getText().toString());
        ChatSteps.tap(inRow(R.id.chat_stub_accept_button));
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, offer.getState());
        assertTrue(Network.fileTransferProgress(offer.getId(), 750));
        ChatSteps.settle();
        assertEquals(90, wheel());
        assertTrue(Network.fileTransferProgress(offer.getId(), 1500));
        ChatSteps.settle();
        assertEquals(180, wheel());
        assertTrue(Network.fileTransferCompleted(offer.getId()));
        ChatSteps.settle();
        assertEquals(3000, new File(FileStore.fullpath(offer.getFilePath())).length());
        assertEquals("beach.jpg", ((TextView) inRow(R.id.ft_filename)).getText().toString());
    }

    /** A contact card offered in a group chat the phone holds no details of yet is notified, under the default group title. */
    @Test
    public void contactCardFromAGroupIsNotified() {
        Network.incomingGroupFile(new URI("sip:gc-77@groupchat.localhost"), anna, "anna.vcf", "text/x-vcard",
                "BEGIN:VCARD\nVERSION:3.0\nFN:Anna Rossi\nTEL:+391234567\nEND:VCARD\n".getBytes());
        ChatSteps.settle();
        assertEquals("Contact card from Anna Rossi", ChatSteps.latestNotification().tickerText.toString());
    }

    /** A transfer in progress is cancelled from its row; a failed one is resent from its row. */
    @Test
    public void transferIsCancelledAndAFailedOneResent() {
        FileTransferInfo offer = Network.incomingFile(anna, "big.mp4", "video/mp4", new byte[10000]);
        ChatSteps.settle();
        ChatSteps.tap(inRow(R.id.chat_stub_accept_button));
        tap("No"); // files are not to be accepted automatically from now on
        ChatSteps.tap(inRow(R.id.chat_stub_cancel_button));
        assertEquals(FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY, offer.getState());

        share("File");
        tap("Download");
        tap("notes.pdf");
        FileTransferInfo sent = last();
        assertTrue(Network.fileTransferFailed(sent.getId()));
        ChatSteps.settle();
        ChatSteps.tap(inRow(R.id.chat_stub_resend_button));
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRING, last().getState());
    }
}
