/*
 * Callbacks sent to playback listeners on start, pause, finish, progress and error.
 */
package com.calmetra.wmc.media;

public interface IAudioEventsListener {

    void onAudioPlayStart();

    void onAudioPlayPause();

    void onAudioPlayFinish(int duration, int extra);

    void onAudioPlayTimeUpdated(int duration, int currentPosition);

    void onAudioPlayErrorOccur();

}
