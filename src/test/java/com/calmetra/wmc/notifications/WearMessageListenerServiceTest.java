package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.UserSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WearMessageListenerServiceTest {

    private static final URI ANNA = new URI("tel:+393471234567");

    /**
     * A voice reply recorded on the paired watch arrives in chunks; the app puts it
     * together, has the engine convert it, and sends it in the chat with that contact. A file name
     * that climbs out of the app's folders is refused.
     */
    @Test
    public void watchReplyIsSentInTheChat() throws Exception {
        Host.start();
        Network.peerCapabilities(ANNA.toString(), "RCSEENABLED", "RCSIM", "RCSIM-FT");
        UserSteps.watchSends("MESSAGE.AUDIO.FILE|" + ANNA + "|Reply.WAV|1/2", new byte[] {'R', 'I', 'F', 'F'});
        UserSteps.watchSends("MESSAGE.AUDIO.FILE|" + ANNA + "|Reply.WAV|2/2", new byte[] {4, 5});

        assertTrue(Host.top() instanceof SingleChatActivity);
        List<FileTransferInfo> sent = Network.filesSentTo(ANNA);
        assertEquals(1, sent.size());
        assertEquals("reply.ogg", sent.get(0).getFileName());
        assertArrayEquals(new byte[] {'R', 'I', 'F', 'F', 4, 5}, Files.readAllBytes(new File(FileStore.fullpath(sent.get(0).getFilePath())).toPath()));

        UserSteps.watchSends("MESSAGE.AUDIO.FILE|" + ANNA + "|../../evil.wav|1/1", new byte[] {1});
        assertEquals(1, Network.filesSentTo(ANNA).size());
    }
}
