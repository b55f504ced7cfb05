/*
 * Enum singleton that holds one shared MediaMetadataRetriever and turns an audio file's duration
 * metadata into "m:ss" text through MediaUtils.getPlayBackTime; startMetadataRetriever must run
 * before getAudioDuration, and stopMetadataRetriever releases the retriever.
 */
package com.calmetra.wmc.media;

import android.media.MediaMetadataRetriever;

import com.dortatra.wcl.ReportManagerAPI;

import lombok.SneakyThrows;

public enum AudioMetadataRetriever {

    INSTANCE;


    /**
     * Null until startMetadataRetriever runs and again after stopMetadataRetriever; every caller
     * of INSTANCE shares it.
     */
    MediaMetadataRetriever mMediaMetadataRetriever;


    /* Start methods */

    public void startMetadataRetriever() {
        mMediaMetadataRetriever = new MediaMetadataRetriever();
    }

    @SneakyThrows
    public void stopMetadataRetriever() {
        if (mMediaMetadataRetriever != null) {
            mMediaMetadataRetriever.release();
            mMediaMetadataRetriever = null;
        }
    }

    /* Public methods */

    public String getAudioDuration(String filePath) {
        if (filePath == null) {
            // A null path gets this placeholder, unlike a failed read, which shows "0:00".
            return "-:--";
        }

        // Stays "0" when setDataSource or extraction throws, so an unreadable file formats as
        // "0:00" instead of failing.
        String durationString = "0";
        try   {
            mMediaMetadataRetriever.setDataSource(filePath);
            durationString = mMediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch(Exception ex)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AudioMetadataRetriever",
                    ex.toString());
        }

        // The file may carry no duration metadata
        if (durationString == null) {
            durationString = "0";
        }

        return com.calmetra.wmc.media.MediaUtils.getPlayBackTime(Long.valueOf(durationString));
    }

}
