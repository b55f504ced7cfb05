package com.calmetra.wmc.media;

public interface IMediaManager {

    /**
     * Listeners are kept in a set, so subscribing the same listener twice has no extra effect.
     */
    void subscribeAudioEvents(IAudioEventsListener listener);

    void subscribeRecordAudioEvents(IRecordAudioEventsListener listener);

    void unsubscribeAudioEvents(IAudioEventsListener listener);

    void unsubscribeRecordAudioEvents(IRecordAudioEventsListener listener);

    /**
     * Play audio file located in the file system
     *
     * @param filePath Path of the audio file
     * @param extra Identifier associated with the audio file
     */
    void playAudio(String filePath, int extra);


    /**
     * Pause the audio file if it's playing
     */
    void pauseAudio();

    /**
     * Stop the audio file if it's playing
     */
    void stopAudio();

    /**
     * Check if the audio passed in is the same audio that is in the media player
     *
     * @param extra Identifier associated with the audio file
     * @return True, if audio is the same. False otherwise
     */
    boolean isAudioFileInMediaPlayer(int extra);

    /**
     * Check if the audio file is playing
     * @return True if the audio file is playing. Otherwise return false
     */
    boolean isAudioFilePlaying();

    /**
     * Get the duration of the current file in the media player
     * @return The duration of the file. 0 if there is no file in the media player
     */
    int getFileDuration();

    /**
     * Get the current position of the current file in the media player
     * @return The current position in the file. 0 if there is no file in the media player
     */
    int getFileCurrentPosition();

    /**
     * Set an offset on the audio file, specified the current position in the file
     * @param miliseconds Progress of the file, specified in miliseconds
     */
    void seekToPosition(int miliseconds);

    /**
     * maxDuration is in milliseconds and maxFileSize is in bytes, as MediaRecorder takes them.
     * Reaching either limit ends the recording with onAudioRecordStop.
     */
    void startAudioRecord(String filePath, int maxDuration, int maxFileSize);

    void stopAudioRecord();

    /**
     * Returns the peak amplitude since the previous call, or 0 when no recorder exists.
     */
    float getAudioRecordAmplitude();

    /**
     * True from recorder creation until the recording is stopped or released after an error.
     */
    boolean isAudioRecording();
}
