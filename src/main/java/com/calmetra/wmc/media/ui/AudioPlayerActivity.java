/*
 * Shows the audio player screen for a file path taken from the launching intent. On first creation
 * it places a controls fragment, set to start playback, into a container. It then builds a top bar
 * with a back action and a bottom bar with a single play/pause toggle. The toggle works through
 * the MediaManager singleton. While the activity is resumed it listens to audio events and
 * rebuilds the bottom bar on each start, pause and finish, so the toggle's icon follows the
 * player.
 */
package com.calmetra.wmc.media.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.media.IAudioEventsListener;
import com.calmetra.wmc.media.MediaManager;

import it.fastweb.tryllo.R;

/**
 * This activity shows the content for Audio player component.
 * Implements {@link IAudioEventsListener} to be capable of listening to Audio Events in order to control play state actions.
 */
public class AudioPlayerActivity extends BaseActivity implements IAudioEventsListener {

    // File path variable
    private String mFilePath = null;

    public AudioPlayerActivity() {
        // TAG is inherited from BaseActivity and labels this screen's log output.
        TAG = "AudioPlayerActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate view
        setContentView(R.layout.audio_player_screen);

        // Set play file
        mFilePath = getIntent().getExtras().getString("it.fastweb.tryllo.intent.extra.FILE_PATH");
        // On recreation the fragment manager restores the existing controls fragment. Adding one
        // only on first creation avoids replacing it and starting playback again.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.audio_player_controls_container, AudioPlayerControlsFragment.newInstance(mFilePath, true)).commit();
        }

        setUIComponents();
    }

    @Override
    public void onResume() {
        // Subscribing here and unsubscribing in onPause means audio events reach the activity only
        // while it is in the foreground, so it is not left registered after it is gone.
        MediaManager.getInstance().subscribeAudioEvents(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        MediaManager.getInstance().unsubscribeAudioEvents(this);
        super.onPause();
    }

    private void setUIComponents() {
        addActionBarTop();
        addActionBarBottom();
    }

    /**
     * Set Top Action Bar
     */
    private void addActionBarTop() {
        ActionBar actionBarTop = (ActionBar) findViewById(R.id.audio_player_actionbar);
        actionBarTop.setDisplayOptions(35);
        // Back action
        actionBarTop.setBackAction(createBackAction().setTitle(getString(R.string.audio_player_title)));
    }

    /**
     * Set Bottom Action Bar
     */
    private void addActionBarBottom() {
        // Runs again on every play-state event. Each rebuild of the center action makes
        // createPlayAction read isAudioFilePlaying afresh and pick the pause or play icon.
        ActionBar actionBarBottom = (ActionBar) findViewById(R.id.audio_player_actionbar_bottom);
        actionBarBottom.setDisplayOptions(16);
        // Play/Pause action
        actionBarBottom.newActionsCenterTransaction().addAction(createPlayAction()).commit();
    }

    /**
     * Create Back action
     *
     * @return {@link Action}
     */
    private Action createBackAction() {
        return new Action("Back").setAction(new Action.IAction() {

            @Override
            public void execute() {
                finish();
            }
        });
    }

    /**
     * Create Play action
     *
     * @return {@link Action}
     */
    private Action createPlayAction() {
        // The icon is fixed when the action is built, so it changes only when addActionBarBottom
        // runs again on the next audio event.
        return new Action("Play").setIcon(getAttributeId(MediaManager.getInstance().isAudioFilePlaying() ? R.attr.iconPause : R.attr.iconPlay)).setTitle(R.string.audio_player_play).setAction(new Action.IAction() {

            @Override
            public void execute() {
                // The command follows the player's state at tap time, not the icon currently
                // shown.
                if (MediaManager.getInstance().isAudioFilePlaying()) {
                    MediaManager.getInstance().pauseAudio();
                } else {
                    // Logs the music stream volume before starting playback, as a debugging aid.
                    ReportManagerAPI.debug(TAG, "Media Volume Level: " + ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
                    MediaManager.getInstance().playAudio(mFilePath, -1);
                }
            }
        });
    }

    @Override
    public void onAudioPlayStart() {
        addActionBarBottom();
    }

    @Override
    public void onAudioPlayPause() {
        addActionBarBottom();
    }

    @Override
    public void onAudioPlayFinish(int duration, int extra) {
        addActionBarBottom();
    }

    /**
     * Time updates and errors are shown by the controls fragment, so the activity ignores them.
     */
    @Override
    public void onAudioPlayTimeUpdated(int duration, int miliseconds) {
        // Nothing to do
    }

    @Override
    public void onAudioPlayErrorOccur() {
        // Nothing to do
    }
}
