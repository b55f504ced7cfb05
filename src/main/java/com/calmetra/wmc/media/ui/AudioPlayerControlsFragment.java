/*
 * Shows a seek bar and a time label for one audio file and keeps them in step with MediaManager's
 * playback events. Its arguments carry the file path and whether to start playing once the host
 * activity is created. An unreadable file closes the host activity instead. mProgress holds a
 * position chosen while playback was stopped, or one restored after recreation, with -1 meaning
 * none; the next play-start event seeks to it and clears it. Playback pauses when the fragment
 * pauses and stops when its view is destroyed.
 */
package com.calmetra.wmc.media.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.media.IAudioEventsListener;
import com.calmetra.wmc.media.MediaManager;
import com.calmetra.wmc.media.MediaUtils;

import it.fastweb.tryllo.R;

import java.io.File;

/**
 * This fragment shows the content for Audio player controls component.
 * Implements {@link IAudioEventsListener} to be capable of listening to Audio Events in order to update play time update.
 * Implements {@link SeekBar.OnSeekBarChangeListener} to be capable of listening to state changes of {@link SeekBar}
 */
public class AudioPlayerControlsFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener, IAudioEventsListener {

    // UI Components
    private SeekBar mSeekBar;
    private FontTextView mTimerView;

    // File path variable
    private String mFilePath = null;

    // Variable to store last user progress while moving seek bar
    private int mProgress = -1;

    public AudioPlayerControlsFragment() {
        TAG = "AudioPlayerControlsFragment";
    }

    /**
     * Static constructor
     */
    public static AudioPlayerControlsFragment newInstance(String filePath, boolean playAudio) {
        ReportManagerAPI.debug("AudioPlayerControlsFragment", "instantiate new AudioPlayerControlsFragment");
        AudioPlayerControlsFragment fragment = new AudioPlayerControlsFragment();
        // The arguments bundle is kept by the framework across recreation, so a recreated fragment
        // sees the same path and start-play flag.
        Bundle bundle = new Bundle();
        bundle.putString("it.fastweb.tryllo.intent.extra.FILE_PATH", filePath);
        bundle.putBoolean("it.fastweb.tryllo.intent.extra.EXTRA_START_AUDIO_PLAY", playAudio);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_player_controls, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get file path and check for its existence
        mFilePath = getArguments().getString("it.fastweb.tryllo.intent.extra.FILE_PATH");
        File file = new File(mFilePath);
        // All three checks must pass. Otherwise the host activity is finished and no views are set
        // up.
        if (file.exists() && file.isFile() && file.canRead()) {
            ReportManagerAPI.debug(TAG, "Max Media Volume Level: " + ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            if (savedInstanceState != null) {
                // The saved seek position becomes the pending position, which onAudioPlayStart
                // applies once playback starts. Example: a saved 42000 sets mProgress to 42000,
                // then playback seeks to 42000 on start and mProgress goes back to -1.
                mProgress = savedInstanceState.getInt("save_progress");
            }
            setUIComponents();
            // Defaults to false when the flag is absent, so the controls are shown without
            // playing.
            boolean playAudio = getArguments().getBoolean("it.fastweb.tryllo.intent.extra.EXTRA_START_AUDIO_PLAY", false);
            if (playAudio) {
                MediaManager.getInstance().playAudio(mFilePath, -1);
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "File cannot be read: " + mFilePath);
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MediaManager.getInstance().subscribeAudioEvents(this);
    }

    @Override
    public void onPause() {

        // Pausing stops sound when the screen leaves the foreground; onDestroyView later stops the
        // player entirely.
        MediaManager.getInstance().pauseAudio();
        MediaManager.getInstance().unsubscribeAudioEvents(this);

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        MediaManager.getInstance().stopAudio();

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the on-screen position, which onActivityCreated restores into mProgress.
        outState.putInt("save_progress", mSeekBar.getProgress());
        super.onSaveInstanceState(outState);
    }

    private void setUIComponents() {
        if (getView() != null) {
            mSeekBar = (SeekBar) getView().findViewById(R.id.audio_player_seekbar);
            mTimerView = (FontTextView) getView().findViewById(R.id.audio_player_timer);

            // The bar's range comes from MediaUtils. Its progress is later set straight from
            // onAudioPlayTimeUpdated's milliseconds, so both need the same unit.
            int duration = MediaUtils.getMediaDuration(mFilePath);
            mSeekBar.setOnSeekBarChangeListener(this);
            mSeekBar.setMax(duration);
            mSeekBar.setIndeterminate(false);
            // With no pending position the label shows the full duration. Otherwise it shows the
            // pending position and the bar is moved there.
            if (mProgress == -1) {
                mTimerView.setText(MediaUtils.getPlayBackTime(duration));
            } else {
                mTimerView.setText(MediaUtils.getPlayBackTime(mProgress));
                mSeekBar.setProgress(mProgress);
            }
        }

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change the label here, and only while playing. While paused, the label
        // keeps the value from touch start until the finger lifts.
        if (fromUser) {
            if (MediaManager.getInstance().isAudioFilePlaying()) {
                mTimerView.setText(MediaUtils.getPlayBackTime(progress));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTimerView.setText(MediaUtils.getPlayBackTime(seekBar.getProgress()));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        int progress = seekBar.getProgress();
        // While playing, the seek applies at once and no pending position is kept. While paused,
        // the position is also kept so the next play start seeks there again. Example: paused and
        // dropped at 10000 calls seekToPosition(10000) now, and again on start.
        mProgress = MediaManager.getInstance().isAudioFilePlaying() ? -1 : progress;
        MediaManager.getInstance().seekToPosition(progress);
        mTimerView.setText(MediaUtils.getPlayBackTime(progress));
    }

    @Override
    public void onAudioPlayStart() {
        // Applies a pending position once, then clears it so later start events do not jump back.
        if (mProgress != -1) {
            MediaManager.getInstance().seekToPosition(mProgress);
            mProgress = -1;
        }
    }

    @Override
    public void onAudioPlayPause() {
        // Nothing to do
    }

    @Override
    public void onAudioPlayFinish(int duration, int extra) {
        // The bar returns to the start while the label shows the duration reported with the finish
        // event.
        mSeekBar.setProgress(0);
        mTimerView.setText(MediaUtils.getPlayBackTime(duration));
    }

    @Override
    public void onAudioPlayTimeUpdated(int duration, int miliseconds) {

        mTimerView.setText(MediaUtils.getPlayBackTime(miliseconds));
        mSeekBar.setProgress(miliseconds);
    }

    @Override
    public void onAudioPlayErrorOccur() {
        // Only a short toast is shown; the controls keep their last state.
        Toast.makeText(getActivity(), R.string.audio_play_error_occur, Toast.LENGTH_SHORT).show();
    }
}
