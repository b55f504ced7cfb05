package com.calmetra.wmc.media.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calmetra.wmc.media.MediaManager;
import com.calmetra.wmc.utils.PermissionUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import it.fastweb.tryllo.R;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtils.REQUIRED_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
    }

    /** The job: tap the microphone to record, tap the wheel to stop; the player then shows. */
    @Test
    public void recordThenStopShowsThePlayer() {
        Activity activity = Robolectric.buildActivity(AudioRecorderActivity.class, new Intent()).setup().get();
        idle();

        activity.findViewById(R.id.audio_recorder_microphone).performClick();
        idle();
        assertTrue(MediaManager.getInstance().isAudioRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_recorder_progress).getVisibility());

        activity.findViewById(R.id.audio_recorder_progress).performClick();
        idle();
        assertFalse(MediaManager.getInstance().isAudioRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_recorder_player_controllers).getVisibility());
    }

    /** Done hands the recorded file back to the screen that asked for it. */
    @Test
    public void doneReturnsTheRecording() {
        Activity activity = Robolectric.buildActivity(AudioRecorderActivity.class, new Intent()).setup().get();
        idle();
        activity.findViewById(R.id.audio_recorder_microphone).performClick();
        idle();
        activity.findViewById(R.id.audio_recorder_progress).performClick();
        idle();

        activity.getWindow().getDecorView().findViewWithTag("Done").performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("it.fastweb.tryllo.intent.extra.FILE_URI");
        assertTrue(path.endsWith(".m4a"));
    }

    /** The job: the player screen plays the file it is given. */
    @Test
    public void playerPlaysTheFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.m4a");
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = new Intent().putExtra("it.fastweb.tryllo.intent.extra.FILE_PATH", file.getAbsolutePath());

        Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        idle();

        assertTrue(MediaManager.getInstance().isAudioFilePlaying());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
