// Stand-in for the device's media recorder: Robolectric's recorder writes no file. Registered in
// robolectric.properties.
package com.calmetra.device;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's media recorder: a recording started on an output path leaves there, when
 * it stops (stop, or reset or release while recording, as the platform does), an MPEG-4 file of the
 * recorded length (its movie header), and the device's metadata retriever knows its length, size and
 * frames (plain grey: nothing stands in front of the lens). As the device's recorder, it tells its info
 * listener, on the main looper, when the recording reaches its max duration or its max file size.
 */
@Implements(MediaRecorder.class)
public class DeviceMediaRecorder extends ShadowMediaRecorder {

    @RealObject
    private MediaRecorder mRecorder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStartedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        mStartedAt = SystemClock.uptimeMillis();
        // The file grows at the encoders' bit rates (audio: the platform's default where unset).
        int bitRate = getVideoEncodingBitRate() + (getAudioEncodingBitRate() > 0 ? getAudioEncodingBitRate() : 12200);
        long sizeReachedIn = getMaxFileSize() > 0 ? getMaxFileSize() * 8000 / bitRate : Long.MAX_VALUE;
        if (getMaxDuration() > 0 && getMaxDuration() <= sizeReachedIn) {
            tellWhenReached(getMaxDuration(), MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED);
        } else if (sizeReachedIn < Long.MAX_VALUE) {
            tellWhenReached(sizeReachedIn, MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED);
        }
    }

    /** Tells the info listener what, once the recording has gone on for millis. */
    private void tellWhenReached(long millis, int what) {
        mHandler.postDelayed(() -> {
            if (getInfoListener() != null) {
                getInfoListener().onInfo(mRecorder, what, 0);
            }
        }, millis);
    }

    @Implementation
    @Override
    protected void stop() {
        finish();
        super.stop();
    }

    @Implementation
    @Override
    protected void reset() {
        finish();
        super.reset();
    }

    @Implementation
    @Override
    protected void release() {
        finish();
        super.release();
    }

    /** Writes the recording: an ftyp box and a moov box holding the movie header (duration in ms). */
    private void finish() {
        mHandler.removeCallbacksAndMessages(null);
        if (getState() != STATE_RECORDING || getOutputPath() == null) {
            return;
        }
        int duration = (int) (SystemClock.uptimeMillis() - mStartedAt);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath()))) {
            out.writeInt(20);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isom");
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(1000);
            out.writeInt(duration);
            out.writeInt(0x00010000);
            out.writeShort(0x0100);
            out.write(new byte[10]);
            for (int m : new int[] {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) {
                out.writeInt(m);
            }
            out.write(new byte[24]);
            out.writeInt(1);
        } catch (IOException e) {
            throw new IllegalStateException("recording not written to " + getOutputPath(), e);
        }
        // What the device's media framework then reads from the file: its length, size and frames.
        String path = getOutputPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(getVideoWidth()));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(getVideoHeight()));
        Bitmap frame = Bitmap.createBitmap(Math.max(getVideoWidth(), 1), Math.max(getVideoHeight(), 1), Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        ShadowMediaMetadataRetriever.addFrame(path, duration * 1000L / 2, frame);
    }
}
