/*
 * Static media helpers that format a millisecond count as minutes:seconds text, read a file's
 * duration from its metadata, and treat clips under one second as empty.
 */
package com.calmetra.wmc.media;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Utils;

import lombok.SneakyThrows;

public final class MediaUtils {

    /**
     * Function to convert milliseconds time to Timer Format
     * Minutes:Seconds
     */
    public static String getPlayBackTime (final long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        if (milliseconds == 0) {
            finalTimerString = "0:00";
        } else {
            // Example: 125500 ms gives 125 s, then minutes 2 and seconds 5, so "2:05". Minutes
            // never roll into hours, so 3600000 ms gives "60:00", and 1 to 999 ms gives "0:00".
            long totalSeconds = milliseconds / 1000;
            int minutes = (int) (totalSeconds / 60);
            long seconds = totalSeconds % 60;

            // Prepending 0 to seconds if it is one digit
            if (seconds > 9) {
                secondsString = "" + seconds;
            } else {
                secondsString = "0" + seconds;
            }

            finalTimerString = minutes + ":" + secondsString;
        }

        return finalTimerString;
    }

    @SneakyThrows
    public static int getMediaDuration(String filePath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // Stays "0" if setDataSource or extraction throws, so an unreadable file reports 0 ms.
        String durationString = "0";

        try {
            mediaMetadataRetriever.setDataSource(filePath);
            durationString = mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "AudioMetadataRetriever", ex.toString());
        }

        // Released on every path that reaches here, including failed reads.
        mediaMetadataRetriever.release();

        if (durationString == null) {
            return 0;
        }

        // The metadata is decimal millisecond text; a non-numeric value throws
        // NumberFormatException.
        return  Integer.valueOf(durationString);
    }

    public static boolean isMediaEmpty(Uri uri) {
        return isMediaEmpty(Utils.getFilePath(uri));
    }

    public static boolean isMediaEmpty(String filePath) {
        // 999 ms counts as empty and 1000 ms does not; unreadable or metadata-less files report 0
        // and so count as empty.
        return MediaUtils.getMediaDuration(filePath) < 1000;
    }
}
