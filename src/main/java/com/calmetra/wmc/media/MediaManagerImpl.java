/*
 * Plays one audio file at a time through a MediaPlayer and records one microphone clip at a time
 * through a MediaRecorder, reporting each change to two listener sets. playAudio either resumes
 * the loaded file or builds a new player and prepares it asynchronously; onPrepared starts
 * playback, and a Handler loop pushes progress every 50 ms while a player exists. stopAudio,
 * releasePlayer and the error paths clear the player, handler, path and mExtra together, so those
 * four fields change as a group. Recording is refused during a VoIP or conference call, and
 * onCallEstablished, the call-state callback given to a CallsController in the constructor, stops
 * any recording.
 */
package com.calmetra.wmc.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MediaManagerImpl implements ICallStateOngoing, IMediaManager {

    private CallsController mCallsController;
    /**
     * Backed by ConcurrentHashMap in the constructor, so subscribing the same listener twice keeps
     * a single entry.
     */
    private Set<IAudioEventsListener> mAudioEventsListListeners;
    private Set<IRecordAudioEventsListener> mRecordAudioEventsListListeners;


    // Players
    private MediaPlayer mPlayer;
    /**
     * Path of the file loaded in mPlayer, null when none is loaded; playAudio compares against it
     * to choose between resuming and reloading.
     */
    private String mPlayerFilePath;
    /**
     * Created on the thread that calls playAudio and carries the 50 ms progress loop;
     * removeCallbacksAndMessages(null) on it is what ends that loop.
     */
    private Handler mPlayerHandler;
    /**
     * Caller-supplied identifier of the loaded file, -1 when none is loaded, so
     * isAudioFileInMediaPlayer(-1) returns true while nothing is loaded.
     */
    private int mExtra = -1;

    // Recorders
    private MediaRecorder mRecorder;


    /* Classs constructor */

    public MediaManagerImpl() {
        // Concurrent-backed sets let a listener subscribe or unsubscribe, even from inside a
        // callback, while a notify loop is iterating without a ConcurrentModificationException.
        mAudioEventsListListeners = Collections.newSetFromMap(
                new ConcurrentHashMap<IAudioEventsListener, Boolean>());

        mRecordAudioEventsListListeners = Collections.newSetFromMap(
                new ConcurrentHashMap<IRecordAudioEventsListener, Boolean>());

        // This object is the only callback handed to the controller; onCallEstablished below is
        // the path through which a call stops recording.
        mCallsController = new CallsController(null, null, this, null, null, null);
        mCallsController.resume();
    }


    /* Public methods */

    @Override
    public void subscribeAudioEvents(IAudioEventsListener listener) {
        mAudioEventsListListeners.add(listener);
    }

    @Override
    public void subscribeRecordAudioEvents(IRecordAudioEventsListener listener) {
        mRecordAudioEventsListListeners.add(listener);
    }

    @Override
    public void unsubscribeAudioEvents(IAudioEventsListener listener) {
        mAudioEventsListListeners.remove(listener);
    }

    @Override
    public void unsubscribeRecordAudioEvents(IRecordAudioEventsListener listener) {
        mRecordAudioEventsListListeners.remove(listener);
    }


    @Override
    public void playAudio(String filePath, int extra) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "playAudio. filePath=" + filePath);

        // The same path with a live player resumes from the paused position without preparing
        // again; the extra argument is ignored in this branch, so mExtra keeps its earlier value.
        if (filePath.equals(mPlayerFilePath) && mPlayer != null) {
            resumeAudio();
        } else {
            // A different file replaces the current one through stopAudio, so listeners get
            // onAudioPlayFinish with the old file's duration and extra before the fields are
            // overwritten.
            if (mPlayer != null && !filePath.equals(mPlayerFilePath)) {
                stopAudio();
            }

            mPlayerFilePath = filePath;
            mExtra = extra;

            // Must exist before onPrepared calls resumeAudio, which posts the progress loop on it.
            mPlayerHandler = new Handler();
            mPlayer = new MediaPlayer();
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // State is cleared before listeners are told, so a listener that calls
                    // isAudioFilePlaying or getFileDuration sees no player.
                    releasePlayer();
                    notifyOnAudioPlayErrorOccur();

                    return false;
                }
            });

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A natural end goes through stopAudio, so listeners get onAudioPlayFinish
                    // with the real duration and extra before everything is cleared.
                    stopAudio();
                }
            });

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback starts only once asynchronous preparation is done, because
                    // MediaPlayer allows start only after preparation.
                    resumeAudio();
                }
            });

            try {
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.reset();
                mPlayer.setDataSource(new File(filePath).getAbsolutePath());
                // Returns at once; success continues in onPrepared and failure in onError.
                mPlayer.prepareAsync();
            } catch (Exception e) {
                // Synchronous failures, such as setDataSource throwing, get the same cleanup and
                // error notification as asynchronous ones.
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MediaManagerImpl",
                        "playAudio. " + e.toString());

                releasePlayer();
                notifyOnAudioPlayErrorOccur();
            }
        }
    }

    @Override
    public void pauseAudio() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "pauseAudio");

        if (mPlayer != null) {
            mPlayer.pause();
        }

        // Only the progress loop is cancelled; the player and its position stay, so a later
        // playAudio with the same path resumes. onAudioPlayPause fires even when no player exists.
        if (mPlayerHandler != null) {
            mPlayerHandler.removeCallbacksAndMessages(null);
        }

        notifyOnAudioPlayPause();
    }

    @Override
    public void stopAudio() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "stopAudio");

        // Listeners must hear this before the release below, because notifyOnAudioPlayFinish reads
        // the player's duration and mExtra; in the other order they would receive 0 and -1.
        notifyOnAudioPlayFinish();

        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }

        if (mPlayerHandler != null) {
            mPlayerHandler.removeCallbacksAndMessages(null);
            mPlayerHandler = null;
        }

        mPlayerFilePath = null;
        mExtra = -1;
    }

    /**
     * Relies on mPlayer and mPlayerHandler being non-null; it is reached only from the same-path
     * branch of playAudio and from onPrepared.
     */
    private void resumeAudio() {
        mPlayer.start();

        // Reposts itself every 50 ms while mPlayer exists, so a 3 s clip yields about 60 updates;
        // it ends when the player is nulled or the handler's callbacks are removed.
        mPlayerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPlayer != null) {
                    notifyOnAudioPlayTimeUpdated();
                    mPlayerHandler.postDelayed(this, 50);
                }
            }
        }, 50);

        notifyOnAudioPlayStart();
    }

    /**
     * Same cleanup as stopAudio but without stop() or a finish notification; the error paths use
     * it.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mPlayerHandler != null) {
            mPlayerHandler.removeCallbacksAndMessages(null);
            mPlayerHandler = null;
        }

        mPlayerFilePath = null;
        mExtra = -1;
    }

    @Override
    public boolean isAudioFileInMediaPlayer(int extra) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "isAudioFileInMediaPlayer. mExtra=" + mExtra + " | extra=" + extra);

        return extra == mExtra;
    }

    @Override
    public boolean isAudioFilePlaying() {
        boolean isPlaying = false;

        if (mPlayer != null && mPlayer.isPlaying()) {
            isPlaying = true;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "isAudioFilePlaying. isPlaying=" + isPlaying);

        return isPlaying;
    }

    @Override
    public int getFileDuration() {
        int fileDuration = 0;

        if (mPlayer != null) {
            // 0 with no player; otherwise the MediaPlayer's value in milliseconds.
            fileDuration = mPlayer.getDuration();
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "getFileDuration. fileDuration=" + fileDuration);

        return fileDuration;
    }

    @Override
    public int getFileCurrentPosition() {
        int currentPosition = 0;

        if (mPlayer != null) {
            currentPosition = mPlayer.getCurrentPosition();
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "isAudioFilePlaying. getFileCurrentPosition=" + currentPosition);

        return currentPosition;
    }

    @Override
    public void seekToPosition(int miliseconds) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "seekToPosition. miliseconds=" + miliseconds);

        if (mPlayer != null) {
            // Does nothing when no player is loaded.
            mPlayer.seekTo(miliseconds);
        }
    }

    /**
     * duration and size go to setMaxDuration in milliseconds and setMaxFileSize in bytes; reaching
     * either limit stops the recording through onInfo.
     */
    @Override
    public void startAudioRecord(String filePath, int duration, int size) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                "startAudioRecord. filePath=" + filePath);

        // Release the recorder if a recording is in progress
        if (mRecorder != null) {
            // An existing recorder is released without stop(), so no onAudioRecordStop fires for
            // it.
            releaseRecorder();
        }

        // Recording is refused during a VoIP or conference call; listeners get
        // onAudioRecordErrorOccur and no recorder is left behind.
        if (CallsManager.getInstance().isOnVoipCall()) {
            ReportManagerAPI.warn("MediaManagerImpl", "unable to record audio while on call");
            releaseRecorder();
            notifyOnAudioRecordErrorOccur();
            return;
        } else if (ConferenceManager.getInstance().isOnConferenceCall()) {
            ReportManagerAPI.warn("MediaManagerImpl",
                                  "unable to record audio while on conference");
            releaseRecorder();
            notifyOnAudioRecordErrorOccur();
            return;
        }

        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order of setters: source before output format, format before
        // output file and encoder; otherwise it throws IllegalStateException.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setOutputFile(filePath);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setMaxDuration(duration);
        mRecorder.setMaxFileSize(size);
        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // Clears the recorder before listeners are told, so isAudioRecording already
                // returns false inside their callbacks.
                releaseRecorder();
                notifyOnAudioRecordErrorOccur();
            }
        });

        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                // Reaching a limit ends the recording normally, so listeners see
                // onAudioRecordStop, not an error.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopAudioRecord();
                }
            }
        });

        try {
            // prepare must come before start; if either throws, the partly set up recorder is
            // released and listeners get an error instead of onAudioRecordStart.
            mRecorder.prepare();
            mRecorder.start();
            notifyOnAudioRecordStart();
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MediaManagerImpl",
                    e.toString());

            releaseRecorder();
            notifyOnAudioRecordErrorOccur();
        }
    }


        @Override
        public void stopAudioRecord() {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                    "stopAudioRecord");

            if (mRecorder != null) {
                try {
                    // stop can throw, for example when no valid audio was captured yet; the
                    // finally block still releases and clears the recorder.
                    mRecorder.stop();
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "MediaManagerImpl",
                            "stopAudioRecord. " + e.toString());
                } finally {
                    mRecorder.release();
                    mRecorder = null;
                }
            }

            // Fires even when no recording was active.
            notifyOnAudioRecordStop();
        }

        @Override
        public float getAudioRecordAmplitude() {
            if (mRecorder == null) {
                return 0;
            }
            // getMaxAmplitude gives the peak since the previous call, widened here to float.
            return mRecorder.getMaxAmplitude();
        }

        @Override
        public boolean isAudioRecording() {
            // Reflects only whether a recorder object exists, which holds from creation until
            // stop, error or release.
            return mRecorder != null;
        }


    /* Private methods */

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void notifyOnAudioPlayStart() {
        // Each notify loop walks a weakly consistent iterator of the concurrent set, so changes to
        // the set during the loop do not throw.
        Iterator iterator = mAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            ((IAudioEventsListener) iterator.next()).onAudioPlayStart();
        }
    }

    private void notifyOnAudioPlayPause() {
        Iterator iterator = mAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            ((IAudioEventsListener) iterator.next()).onAudioPlayPause();
        }
    }

    /**
     * Reads duration and mExtra at call time, which is why stopAudio calls this before clearing
     * them.
     */
    private void notifyOnAudioPlayFinish() {
        Iterator iterator = mAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            ((IAudioEventsListener) iterator.next()).onAudioPlayFinish(mPlayer != null ? mPlayer.getDuration() : 0, mExtra);
        }
    }

    private void notifyOnAudioPlayTimeUpdated() {
        Iterator iterator = mAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            // Read for each listener inside the loop; with no player both stay 0.
            int duration = 0;
            int position = 0;

            if (mPlayer != null) {
                duration = mPlayer.getDuration();
                position = mPlayer.getCurrentPosition();
            }

            ((IAudioEventsListener) iterator.next()).onAudioPlayTimeUpdated(duration, position);
        }
    }

    private void notifyOnAudioPlayErrorOccur() {
        Iterator iterator = mAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            ((IAudioEventsListener) iterator.next()).onAudioPlayErrorOccur();
        }
    }

    private void notifyOnAudioRecordStart() {
        Iterator iterator = mRecordAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            ((IRecordAudioEventsListener) iterator.next()).onAudioRecordStart();
        }
    }

    private void notifyOnAudioRecordStop() {
        Iterator iterator = mRecordAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            ((IRecordAudioEventsListener) iterator.next()).onAudioRecordStop();
        }
    }

    private void notifyOnAudioRecordErrorOccur() {
        Iterator iterator = mRecordAudioEventsListListeners.iterator();
        while (iterator.hasNext()) {
            ((IRecordAudioEventsListener) iterator.next()).onAudioRecordErrorOccur();
        }
    }


    /* ICallStateOngoing methods */

    @Override
    public void onCallEstablished(Call.State status) {
        ReportManagerAPI.debug("MediaManagerImpl", "on call established: " + status + " stop audio recording");
        // Any state other than disconnected cancels the recording status notification and stops
        // recording, which fires onAudioRecordStop even if nothing was recording.
        if (status != Call.State.STATE_DISCONNECTED) {
            StatusNotificationManager.cancelNotification(4000, BaseNotification.StatusNotificationID.NOTIFICATION_AUDIO_RECORD);
            stopAudioRecord();
        }
    }

    @Override
    public void onCallTerminated(Call call) {
        // do nothing
    }

}
