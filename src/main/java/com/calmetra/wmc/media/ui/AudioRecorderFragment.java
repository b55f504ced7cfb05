/*
 * Records audio to a temporary file through the MediaManager singleton, shows elapsed time, a
 * progress wheel and a live waveform during the take, then offers playback, retake and a Done
 * action that hands the file path back as the activity result. Tapping the microphone asks
 * MediaManager to record, and its onAudioRecordStart and onAudioRecordStop callbacks drive the
 * screen between its recording and player states. While recording, a self-rescheduling Handler
 * task polls amplitude and elapsed time. onResume subscribes and rebuilds the views, onPause stops
 * recording and unsubscribes, and the file path, last shown time and start time are saved across
 * recreation.
 */
package com.calmetra.wmc.media.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.AmplitudeWaveFormView;
import com.calmetra.wmc.components.ProgressWheel;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.media.IAudioEventsListener;
import com.calmetra.wmc.media.IRecordAudioEventsListener;
import com.calmetra.wmc.media.MediaManager;
import com.calmetra.wmc.media.MediaUtils;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.PermissionUtils;

import it.fastweb.tryllo.R;

/**
 * Audio recorder.
 */
public class AudioRecorderFragment extends BaseFragment implements IAudioEventsListener,
                                                                   IRecordAudioEventsListener {
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onActivityCreated;
     * KEY_SAVE_VIDEO_TIME holds mCurrentTime, the last elapsed time shown.
     */
    private static final String KEY_SAVE_AUDIO_PATH = "save_key_file_path";
    private static final String KEY_SAVE_VIDEO_TIME = "save_key_miliseconds";
    private static final String KEY_SAVE_START_TIME = "save_start_time";

    private Handler mHandler;
    private AmplitudeWaveFormView mWaveView;
    private ProgressWheel mProgressWheel;
    private TextView mTimerView;
    private ImageView mMicrophone;
    /**
     * Countdown budgets in milliseconds, reduced by the waveform animation speed on each tick and
     * refreshed when they reach zero; with a 50 ms speed, for example, the timer text refreshes
     * every 20 ticks and the progress wheel every 5.
     */
    private int mTimerUpdateTime = 1000;
    private int mProgressUpdateTime = 250;

    private String mFilePath;
    /**
     * Limits taken from the arguments, -1 when absent; both are passed to startAudioRecord, and
     * mMaxTime is used as a divisor only when positive.
     */
    private int mMaxSize;
    private int mMaxTime;

    /**
     * SystemClock.uptimeMillis() at the moment recording started; elapsed time is always computed
     * as uptime minus this value.
     */
    private long mStartTime;
    /**
     * Last elapsed time shown, with -1 meaning no recording has been shown yet; setUIComponents
     * uses this to choose between the initial title and a restored state.
     */
    private long mCurrentTime;

    private ActionBar mActionBarTop;
    private ActionBar mActionBarBottom;
    private View mPlayerControllers;

    /**
     * Optional value from the arguments that is only echoed back in the Done result.
     */
    private URI mCallUri = null;

    /**
     * Constructor.
     */
    public AudioRecorderFragment() {
        TAG = "AudioRecorderFragment";
        mHandler = new Handler();
        mFilePath = "";
        // Starts at the -1 sentinel so a fresh screen shows the title rather than a time.
        mCurrentTime = -1;
    }

    /**
     * Instantiates a new AudioRecorderFragment.
     *
     * @param args Arguments
     * @return Returns an instance of AudioRecorderFragment
     */
    public static AudioRecorderFragment newInstance(Intent args) {
        ReportManagerAPI.debug("AudioRecorderFragment", "instantiate new AudioRecorderFragment");
        AudioRecorderFragment fragment = new AudioRecorderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.audio_recorder_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing limits default to -1, which the progress bar treats as no limit.
        mMaxTime = getArguments().getInt("it.fastweb.tryllo.intent.extra.DURATION_LIMIT", -1);
        mMaxSize = getArguments().getInt("it.fastweb.tryllo.intent.extra.SIZE_LIMIT", -1);
        if (getArguments().containsKey("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI")) {
            mCallUri = (URI) getArguments().getSerializable("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI");
        }
        // Only on recreation: restoring the start time lets a recording still in progress keep
        // counting from its real start.
        if (savedInstanceState != null) {
            mFilePath = savedInstanceState.getString(KEY_SAVE_AUDIO_PATH);
            mCurrentTime = savedInstanceState.getLong(KEY_SAVE_VIDEO_TIME);
            mStartTime = savedInstanceState.getLong(KEY_SAVE_START_TIME);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are registered before the views are rebuilt so record and playback callbacks
        // update this instance.
        MediaManager.getInstance().subscribeAudioEvents(this);
        MediaManager.getInstance().subscribeRecordAudioEvents(this);
        setUIComponents();
        // If recording survived the pause, the loop restarts and the display jumps to the real
        // elapsed time; with mStartTime 10,000 and uptime 25,000 it shows 15,000 ms.
        if (MediaManager.getInstance().isAudioRecording()) {
            startTimer();
            long currentTime = SystemClock.uptimeMillis() - mStartTime;
            updateTimerTime(currentTime);
            updateProgressBar(currentTime);
        }
    }

    @Override
    public void onPause() {
        // Recording does not carry on while the screen is paused; the stop is requested before the
        // listeners are removed.
        MediaManager.getInstance().stopAudioRecord();
        MediaManager.getInstance().unsubscribeAudioEvents(this);
        MediaManager.getInstance().unsubscribeRecordAudioEvents(this);
        super.onPause();
    }

    @Override
    public boolean handleKeyUp(int keyCode) {
        boolean handled;
        switch (keyCode) {
            // Back is always consumed here so recording is stopped before the activity closes.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.handleKeyUp(keyCode);
        }
        return handled;
    }

    /**
     * Handle back button press.
     */
    private void onBackPressed() {
        // Unsubscribing before the stop means this fragment does not react to the stop it
        // requests; the activity then finishes without setting a result of its own.
        MediaManager.getInstance().unsubscribeAudioEvents(this);
        MediaManager.getInstance().unsubscribeRecordAudioEvents(this);
        MediaManager.getInstance().stopAudioRecord();
        // Removes any pending tick so the loop cannot touch views after finish.
        stopTimer();
        getActivity().finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(KEY_SAVE_AUDIO_PATH, mFilePath);
        outState.putLong(KEY_SAVE_VIDEO_TIME, mCurrentTime);
        outState.putLong(KEY_SAVE_START_TIME, mStartTime);
        super.onSaveInstanceState(outState);
    }

    /**
     * Set up the UI components.
     */
    private void setUIComponents() {
        // Does nothing until the view exists, so the field lookups below are never made on a null
        // root.
        if (getView() != null) {
            mWaveView = (AmplitudeWaveFormView) getView().findViewById(R.id.audio_recorder_wave_form);
            mTimerView = (TextView) getView().findViewById(R.id.audio_recorder_chronometer);
            mMicrophone = (ImageView) getView().findViewById(R.id.audio_recorder_microphone);
            mPlayerControllers = getView().findViewById(R.id.audio_recorder_player_controllers);
            mProgressWheel = (ProgressWheel) getView().findViewById(R.id.audio_recorder_progress);
            mProgressWheel.setProgress(0, 100);
            // A restored time means a take exists: it is shown again, and the screen enters either
            // the recording state or the player state depending on whether MediaManager is still
            // recording.
            if (mCurrentTime != -1) {
                updateTimerTime(mCurrentTime);
                updateProgressBar(mCurrentTime);
                if (MediaManager.getInstance().isAudioRecording()) {
                    mMicrophone.setVisibility(View.INVISIBLE);
                    mProgressWheel.setVisibility(View.VISIBLE);
                    mProgressWheel.setEnabled(true);
                    mWaveView.start();
                } else {
                    mWaveView.stop();
                    showPlayer();
                }
            } else {
                mTimerView.setText(getString(R.string.audio_recorder_center_title));
            }
            // The action bars are built after showPlayer may have run, because their enabled state
            // follows the player's visibility.
            addActionBarTop();
            addActionBarBottom();
            mMicrophone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startRecorder();
                }
            });
            // Tapping the wheel only requests a stop; the UI changes come from onAudioRecordStop.
            mProgressWheel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaManager.getInstance().stopAudioRecord();
                }
            });
        }
    }

    /**
     * Displays the player in the bottom.
     */
    private void showPlayer() {
        mPlayerControllers.setVisibility(View.VISIBLE);
        // The controls fragment is added only once; after recreation the existing child fragment
        // is reused instead of stacking a second one.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.audio_recorder_player_controllers);
        if (fragment == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.audio_recorder_player_controllers,
                    AudioPlayerControlsFragment.newInstance(mFilePath, false))
                    .setCustomAnimations(0, 0).commit();
        }
    }

    /**
     * Called when microphone is clicked to start audio recording.
     */
    private void startRecorder() {
        // The temporary path is created lazily and stays set afterwards, so a retake records to
        // the same path; if no path can be obtained, the tap does nothing.
        if (TextUtils.isEmpty(mFilePath)) {
            mFilePath = StorageManager.getInstance().getTemporaryFilePath("audio", ".m4a");
        }
        if (!TextUtils.isEmpty(mFilePath)) {
            // Without the RECORD_AUDIO permission nothing is recorded and only the failure message
            // is shown.
            if (PermissionUtils.hasSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)) {
                MediaManager.getInstance().startAudioRecord(mFilePath, mMaxTime, mMaxSize);
            } else {
                PermissionUtils.displayPermissionFailed(getActivity(), android.Manifest.permission.RECORD_AUDIO);
            }
        }
    }

    /**
     * Starts the timer.
     */
    private void startTimer() {
        // Display resets to zero before the loop starts; callers that know the real elapsed time
        // overwrite it right after.
        updateTimerTime(0);
        updateProgressBar(0);
        // Clearing every pending message keeps a single tick loop alive even if startTimer is
        // called twice.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long currentTime = SystemClock.uptimeMillis() - mStartTime;

                // The budgets are not reset when the loop starts, so the first refresh may come
                // sooner than a full period.
                mTimerUpdateTime -= mWaveView.getAnimationSpeed();
                if (mTimerUpdateTime <= 0) {
                    updateTimerTime(currentTime);
                    mTimerUpdateTime = 1000;
                }

                mProgressUpdateTime -= mWaveView.getAnimationSpeed();
                if (mProgressUpdateTime <= 0) {
                    updateProgressBar(currentTime);
                    mProgressUpdateTime = 250;
                }

                mWaveView.updateAmplitude(MediaManager.getInstance().getAudioRecordAmplitude());
                // Reschedules itself at the waveform's animation speed until stopTimer clears the
                // handler.
                mHandler.postDelayed(this, mWaveView.getAnimationSpeed());
            }

        }, mWaveView.getAnimationSpeed());
    }

    /**
     * Stops the timer.
     */
    private void stopTimer() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void updateTimerTime(long time) {
        // Also records the time so it is saved and can be restored by setUIComponents.
        mCurrentTime = time;
        mTimerView.setText(MediaUtils.getPlayBackTime(time));
    }

    private void updateProgressBar(long time) {
        // Integer percent of the limit: with mMaxTime 60000 and time 15000, 100 * 15000 / 60000
        // gives 25; a limit of zero or less always gives 0.
        int progress = mMaxTime > 0 ? (int) (100 * time) / mMaxTime : 0;
        mProgressWheel.setProgress(progress, 100);
    }

    /**
     * Creates an action bar in the top.
     */
    private void addActionBarTop() {
        if (getView() != null) {
            mActionBarTop = (ActionBar) getView().findViewById(R.id.audio_recorder_action_bar_top);
            mActionBarTop.setDisplayOptions(35);
            mActionBarTop.setBackAction(createBackAction().setTitle(getString(R.string.audio_recorder_title)));
            // Done is enabled only once the player is visible, that is, after a take has finished.
            final Action doneAction = getDoneAction(mPlayerControllers.getVisibility() == View.VISIBLE);
            mActionBarTop.newActionsTransaction()
                    .addAction(doneAction)
                    .commit();
        }
    }

    /**
     * Creates an action bar in the bottom.
     */
    private void addActionBarBottom() {
        if (getView() != null) {
            mActionBarBottom = (ActionBar) getView().findViewById(R.id.audio_recorder_action_bar_bottom);
            mActionBarBottom.setDisplayOptions(24);
            // Play and Retake follow the same rule as Done, tied to player visibility.
            mActionBarBottom.newActionsCenterTransaction()
                    .addAction(getPlayAction(mPlayerControllers.getVisibility() == View.VISIBLE))
                    .commit();
            mActionBarBottom.newActionsLeftTransaction()
                    .addAction(getRetakeAction(mPlayerControllers.getVisibility() == View.VISIBLE))
                    .commit();
        }

    }

    /**
     * Creates an instance of Action for back button.
     *
     * @return Returns an instance of Action
     */
    private Action createBackAction() {
        return new Action("Back")
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        onBackPressed();
                    }
                });
    }

    /**
     * Creates an instance of Action for play button.
     *
     * @return Returns an instance of Action
     */
    private Action getPlayAction(boolean enabled) {
        // The icon reflects the playing state at the moment the action is built, so callers
        // rebuild the action when playback changes.
        return new Action("Play")
                .setIcon(BaseActivity.getAttributeId(MediaManager.getInstance().isAudioFilePlaying() ? R.attr.iconPause
                        : R.attr.actionBarAudioPlayButton))
                .setTitle(R.string.audio_recorder_play)
                .setEnabled(enabled)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Toggles between pause and playing the recorded file from the start; with
                        // no file path, the tap is ignored.
                        if (!TextUtils.isEmpty(mFilePath)) {
                            if (MediaManager.getInstance().isAudioFilePlaying()) {
                                MediaManager.getInstance().pauseAudio();
                            } else {
                                MediaManager.getInstance().playAudio(mFilePath, -1);
                            }
                        }
                    }
                });
    }

    /**
     * Creates an instance of Action for retake button.
     *
     * @return Returns an instance of Action
     */
    private Action getRetakeAction(boolean enabled) {
        return new Action("Retake")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarAudioRetakeButton))
                .setTitle(R.string.audio_recorder_play)
                .setEnabled(enabled)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Returns the screen to its pre-recording look without deleting or
                        // clearing the file path.
                        resetRecorder();
                    }
                });
    }

    /**
     * Creates an instance of Action for done button.
     *
     * @return Returns an instance of Action
     */
    private Action getDoneAction(boolean enabled) {
        return new Action("Done")
                .setIcon(BaseActivity.getAttributeId(R.attr.actionBarAudioDoneButton))
                .setTitle(R.string.audio_player_done)
                .setEnabled(enabled)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Returns the file path, and the call URI when one was given, with
                        // RESULT_OK; with an empty path the tap does nothing.
                        if (!TextUtils.isEmpty(mFilePath)) {
                            Intent data = new Intent();
                            data.putExtra("it.fastweb.tryllo.intent.extra.FILE_URI", mFilePath);
                            if (mCallUri != null) {
                                data.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", mCallUri);
                            }
                            getActivity().setResult(BaseActivity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    }
                });
    }

    /**
     * Reset the recorder to initial state.
     */
    private void resetRecorder() {
        // Actions are disabled first so Done cannot return a take the user chose to discard.
        enableActionBarActions(false);
        mMicrophone.setVisibility(View.VISIBLE);
        mProgressWheel.setVisibility(View.INVISIBLE);
        mProgressWheel.setProgress(0, 100);
        // The player controls are removed so the next showPlayer creates fresh ones for the new
        // take.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.audio_recorder_player_controllers);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).setCustomAnimations(0, 0).commit();
        }
        mPlayerControllers.setVisibility(View.GONE);
        mTimerView.setText(getString(R.string.audio_recorder_center_title));
    }

    /**
     * Commits new Done, Play and Retake actions carrying the given enabled flag to the same slots
     * that addActionBarTop and addActionBarBottom fill.
     */
    private void enableActionBarActions(boolean enable) {
        mActionBarTop.newActionsTransaction()
                .addAction(getDoneAction(enable))
                .commit();
        mActionBarBottom.newActionsCenterTransaction()
                .addAction(getPlayAction(enable))
                .commit();
        mActionBarBottom.newActionsLeftTransaction()
                .addAction(getRetakeAction(enable))
                .commit();
    }

    @Override
    public void onAudioPlayStart() {
        // Rebuilds Play so its icon switches to pause while the file plays.
        mActionBarBottom.newActionsCenterTransaction()
                .addAction(getPlayAction(true))
                .commit();
    }

    @Override
    public void onAudioPlayPause() {
        mActionBarBottom.newActionsCenterTransaction()
                .addAction(getPlayAction(true))
                .commit();
    }

    @Override
    public void onAudioPlayFinish(int mediaId, int code) {
        // After playback ends, Play stays enabled only while the microphone is hidden, meaning a
        // take is still on screen and not reset.
        mActionBarBottom.newActionsCenterTransaction()
                .addAction(getPlayAction(mMicrophone.getVisibility() != View.VISIBLE))
                .commit();
    }

    /**
     * Playback progress is not shown on this screen.
     */
    @Override
    public void onAudioPlayTimeUpdated(int mediaId, int time) {

    }

    @Override
    public void onAudioPlayErrorOccur() {
        Toast.makeText(getActivity(), R.string.audio_play_error_occur, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAudioRecordStart() {
        mTimerView.setText(MediaUtils.getPlayBackTime(0));
        mMicrophone.setVisibility(View.INVISIBLE);
        mProgressWheel.setVisibility(View.VISIBLE);
        mProgressWheel.setProgress(0, 100);
        mProgressWheel.setEnabled(true);
        // The start time is set before startTimer so the first tick measures from this recording's
        // start.
        mStartTime = SystemClock.uptimeMillis();
        startTimer();
        mWaveView.start();
    }

    @Override
    public void onAudioRecordStop() {
        // Stops the waveform and tick loop, then switches to the player state and enables Done,
        // Play and Retake for the finished take.
        mWaveView.stop();
        stopTimer();
        showPlayer();
        enableActionBarActions(true);
    }

    @Override
    public void onAudioRecordErrorOccur() {
        Toast.makeText(getActivity(), R.string.audio_record_error_occur, Toast.LENGTH_SHORT).show();
    }

}
