package com.calmetra.wmc.contentshare;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsTestSupport;
import com.calmetra.wmc.contentshare.entities.ContentShare;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.entities.VideoShare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Content share during a call: live video and pictures, sent and received.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentShareManagerTest {

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "IPCALL", "VIDEO", "GSMAIMAGESHARE", "GSMAVIDEOSHARE");
        Network.incomingCall(ANNA, false);
        settle();
        CallsManager.getInstance().answerCall(new URI(ANNA));
        settle();
    }

    private static List<ContentShare<?>> shares(ContentShare.Type type) {
        return ContentShareManager.getInstance().getContentShares(new ContentShareFilter().setPeer(new URI(ANNA)).setType(type));
    }

    /** The job: a video share started during the call connects once the peer accepts it. */
    @Test
    public void videoShareConnectsWhenPeerAccepts() {
        ContentShareManager.getInstance().startVideoShare(new URI(ANNA));
        settle();
        assertEquals(Call.State.STATE_RINGING, ((VideoShare) shares(ContentShare.Type.VIDEO_SHARE).get(0)).getObject().getState());

        Network.peerAnswersVideoShare(ANNA, true);
        settle();
        assertEquals(Call.State.STATE_CONNECTED, ((VideoShare) shares(ContentShare.Type.VIDEO_SHARE).get(0)).getObject().getState());

        // Ending the call ends the share
        Network.peerEndsCall(ANNA);
        settle();
        assertTrue(shares(ContentShare.Type.VIDEO_SHARE).isEmpty());
    }

    /** The job: a picture the peer shares waits for the user, and is received once accepted. */
    @Test
    public void incomingImageShareAccepted() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        Network.incomingImageShare(ANNA, picture.getAbsolutePath());
        settle();
        ImageShare share = (ImageShare) shares(ContentShare.Type.IMAGE_SHARE).get(0);
        assertTrue(share.isIncoming());
        assertEquals(FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, share.getObject().getState());

        ContentShareManager.getInstance().acceptContentShare(share);
        settle();
        ImageShare received = (ImageShare) shares(ContentShare.Type.IMAGE_SHARE).get(0);
        assertEquals(FileTransferInfo.State.FT_STATE_TRANSFERRED, received.getObject().getState());
        assertEquals(picture.getAbsolutePath(), received.getObject().getFilePath().getPath());
    }

    /** A video share the peer rejects is gone. */
    @Test
    public void rejectedVideoShareIsGone() {
        ContentShareManager.getInstance().startVideoShare(new URI(ANNA));
        settle();
        Network.peerAnswersVideoShare(ANNA, false);
        settle();
        assertTrue(shares(ContentShare.Type.VIDEO_SHARE).isEmpty());
    }
}
