// Engine stand-in: the media API of the engine SDK. The engine's native audio encoder is not part
// of the stand-in, so a conversion is reported as failed and no file is written.
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;

public class MediaAPI {

    public interface AudioConvertCallback {
        void onAudioConvertCallback(boolean success, FileStorePath source, FileStorePath destination);
    }

    public static void convertAudioFile(final AudioConvertCallback cb, final FileStorePath source,
                                        final FileStorePath destination, MediaDefinitions.AudioFormat format) {
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onAudioConvertCallback(false, source, destination);
                }
            });
        }
    }
}
