// Engine stand-in: the media API of the engine SDK. The engine's native audio encoder is not part
// of the stand-in, so a conversion writes the destination from the source's bytes unchanged (no
// re-encoding) and reports success when it wrote it.
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class MediaAPI {

    public interface AudioConvertCallback {
        void onAudioConvertCallback(boolean success, FileStorePath source, FileStorePath destination);
    }

    public static void convertAudioFile(final AudioConvertCallback cb, final FileStorePath source,
                                        final FileStorePath destination, MediaDefinitions.AudioFormat format) {
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                boolean written;
                try {
                    Files.copy(Paths.get(FileStore.fullpath(source)), Paths.get(FileStore.fullpath(destination)),
                            StandardCopyOption.REPLACE_EXISTING);
                    written = true;
                } catch (IOException | RuntimeException e) {
                    written = false;
                }
                if (cb != null) {
                    cb.onAudioConvertCallback(written, source, destination);
                }
            }
        });
    }
}
