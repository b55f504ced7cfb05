package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.storage.StorageManager;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class WearMessageListenerServiceTest {

    /** The job: a voice reply recorded on the watch arrives in chunks and is stored as one recording. */
    @Test
    public void watchRecordingIsReassembled() {
        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();
        service.onConnected(null);

        Wearable.deliverMessage("watch", "MESSAGE.AUDIO.FILE|tel:+393471234567|Reply.WAV|1/2", new byte[] {1, 2, 3});
        Wearable.deliverMessage("watch", "MESSAGE.AUDIO.FILE|tel:+393471234567|Reply.WAV|2/2", new byte[] {4, 5});

        File wav = new File(StorageManager.getInstance().getTemporaryFilesPath(), "reply.wav");
        assertTrue(wav.exists() || new File(StorageManager.getInstance().getAudioFilesPath(), "reply.ogg").exists());
    }

    /** A file name that climbs out of the app's folders is refused. */
    @Test
    public void fileNameOutsideTheAppFoldersIsRefused() {
        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();
        service.onConnected(null);

        Wearable.deliverMessage("watch", "MESSAGE.AUDIO.FILE|tel:+393471234567|../../evil.wav|1/1", new byte[] {1});

        assertFalse(new File(new File(StorageManager.getInstance().getTemporaryFilesPath()).getParentFile().getParentFile(), "evil.wav").exists());
    }
}
