/*
 * Callbacks sent to recording listeners on start, stop and error.
 */
package com.calmetra.wmc.media;

public interface IRecordAudioEventsListener {

    void onAudioRecordStart();

    void onAudioRecordStop();

    void onAudioRecordErrorOccur();

}
