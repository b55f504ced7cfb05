/*
 * Drives the camera screen from a chat's Share menu through MediaSteps: openChat brings up Anna's
 * chat, share picks Photo or Video, the capture buttons are tapped, and Done returns to the chat.
 * Each test then checks the engine's first outgoing transfer for the right MIME type and a file
 * with real content. waitFor must run before sentFiles, because the send finishes only after the
 * app's background work has settled.
 */
package com.calmetra.wmc.media.camera;

import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.FileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import it.fastweb.tryllo.R;

/** The camera from a chat's Share menu: a photo or a video is taken and sent. */
@RunWith(RobolectricTestRunner.class)
public class CameraRecorderActivityTest {

    /** Share, Photo: the back camera takes a picture; Done sends the JPEG. */
    @Test
    public void photoIsTakenAndSent() throws Exception {
        openChat();
        share("Photo");
        // Robolectric's camera shadow records which camera id was last opened, so 0 means the
        // Photo path opened camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        ChatSteps.tap(Host.top().findViewById(R.id.camera_take_picture_button));
        ChatSteps.tapAction("Done");
        // Polls up to 100 times, 50 ms apart, settling the app each time, then fails with "timed
        // out".
        waitFor(() -> Host.top() instanceof SingleChatActivity);

        FileTransferInfo sent = sentFiles().get(0);
        assertEquals("image/jpeg", sent.getFileType().toString());
        // decodeFile returns null unless the saved file decodes as an image.
        assertNotNull(BitmapFactory.decodeFile(sent.getFilePath().getPath()));
    }

    /** Share, Video: recording starts and stops with the record button; Done sends the video. */
    @Test
    public void videoIsRecordedAndSent() throws Exception {
        openChat();
        share("Video");
        ChatSteps.tap(Host.top().findViewById(R.id.mContainerTakeVideo));
        // The timer leaving "00:00" shows that the first tap started recording.
        assertNotEquals("00:00", ((TextView) Host.top().findViewById(R.id.camera_timer)).getText().toString());
        // A second tap on the same container stops the recording.
        ChatSteps.tap(Host.top().findViewById(R.id.mContainerTakeVideo));
        ChatSteps.tapAction("Done");
        waitFor(() -> Host.top() instanceof SingleChatActivity);

        FileTransferInfo sent = sentFiles().get(0);
        assertEquals("video/mp4", sent.getFileType().toString());
        assertTrue(new File(sent.getFilePath().getPath()).length() > 0);
    }
}
