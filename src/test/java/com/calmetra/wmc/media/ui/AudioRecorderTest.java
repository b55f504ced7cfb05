/*
 * Drives the audio recorder opened from a chat's Share menu, using the microphone, progress wheel
 * and player views by their ids. One test stops the recording by hand and checks that an .m4a file
 * of type audio/mp4 is sent. The other lets the main looper's clock run for three minutes so the
 * recorder stops by itself at its limit, then checks the chat for a 3:00 recording. Both must wait
 * for the chat to return before reading the engine's history.
 */
package com.calmetra.wmc.media.ui;

import static com.calmetra.wmc.media.MediaSteps.openChat;
import static com.calmetra.wmc.media.MediaSteps.sentFiles;
import static com.calmetra.wmc.media.MediaSteps.share;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static com.calmetra.wmc.media.MediaSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.FileTransferInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import it.fastweb.tryllo.R;

/**
 * Runs on Robolectric, so looper time and views are simulated in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    /** Share, Audio, record: the microphone starts, the wheel stops and shows the player; Done sends it. */
    @Test
    public void recordedAudioIsSent() throws Exception {
        openChat();
        share("Audio");
        tap("Record a sound");
        // Before recording starts, the screen shows this prompt.
        assertNotNull(Host.find("Tap to record"));
        ChatSteps.tap(Host.top().findViewById(R.id.audio_recorder_microphone));
        // While recording, the progress wheel is visible, and it is also the control that stops
        // it.
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.audio_recorder_progress).getVisibility());
        ChatSteps.tap(Host.top().findViewById(R.id.audio_recorder_progress));
        // The player controls appear only once the recording has stopped.
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.audio_recorder_player_controllers).getVisibility());
        ChatSteps.tapAction("Done");
        waitFor(() -> Host.top() instanceof SingleChatActivity);

        FileTransferInfo sent = sentFiles().get(0);
        // The file's extension and its MIME type are checked separately, since each comes from a
        // different place in the transfer info.
        assertTrue(sent.getFilePath().getPath().endsWith(".m4a"));
        assertEquals("audio/mp4", sent.getFileType().toString());
    }

    /** At the limit: in an RCS chat (3 minutes) the recording stops by itself, offers the player, and Done sends it at that length. */
    @Test
    public void recordingStopsAtItsLimit() throws Exception {
        openChat();
        share("Audio");
        tap("Record a sound");
        ChatSteps.tap(Host.top().findViewById(R.id.audio_recorder_microphone));
        // Advances the paused main looper by three minutes and runs every task due in that span,
        // so the recorder's own limit stops the recording without any tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Host.settle();
        assertEquals(View.VISIBLE, Host.top().findViewById(R.id.audio_recorder_player_controllers).getVisibility());
        ChatSteps.tapAction("Done");
        waitFor(() -> Host.top() instanceof SingleChatActivity);
        // The chat shows the sent recording's length, which proves it was cut at exactly the
        // three-minute limit.
        assertNotNull(Host.find("3:00"));
    }
}
