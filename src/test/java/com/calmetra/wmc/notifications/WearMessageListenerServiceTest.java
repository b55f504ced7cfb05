package com.calmetra.wmc.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.calmetra.wmc.storage.StorageManager;
import com.google.android.gms.wearable.Wearable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WearMessageListenerServiceTest {

    private String mTemporaryPath;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reading the audio folder sets the storage folders up now that storage is mounted.
        StorageManager.getInstance().getAudioFilesPath();
        mTemporaryPath = StorageManager.getInstance().getTemporaryFilesPath();
        WearMessageListenerService service = Robolectric.buildService(WearMessageListenerService.class).create().get();
        // What the Play services host does once the watch's client connects.
        service.onConnected(null);
    }

    /** The job: a voice reply recorded on the watch arrives in chunks and is stored as one recording. */
    @Test
    public void watchRecordingIsReassembled() throws Exception {
        Wearable.deliverMessage("watch", "MESSAGE.AUDIO.FILE|tel:+393471234567|Reply.WAV|1/2", new byte[] {1, 2, 3});
        Wearable.deliverMessage("watch", "MESSAGE.AUDIO.FILE|tel:+393471234567|Reply.WAV|2/2", new byte[] {4, 5});
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(new File(mTemporaryPath, "reply.wav").toPath()));
    }

    /** A file name that climbs out of the app's folders is refused. */
    @Test
    public void fileNameOutsideTheAppFoldersIsRefused() {
        Wearable.deliverMessage("watch", "MESSAGE.AUDIO.FILE|tel:+393471234567|../../evil.wav|1/1", new byte[] {1});
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(new File(mTemporaryPath).getParentFile().getParentFile(), "evil.wav").exists());
    }
}
