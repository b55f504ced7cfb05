/*
 * Each upload completes within one task posted to the engine, so it never fails or stays in
 * progress. That task gives the new id to the callback (if one is given), then sends a single
 * progress event at full size, with the total kept at 1 or more for an empty file. Last it sends
 * TRANSFERRED, to subscribers of that id only.
 */
package com.dortatra.wcl.api.genericfiletransfer;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.FilteredListeners;
import com.dortatra.wcl.stub.ShadowFileTransferInfo;

import java.util.Date;

/**
 * Engine stand-in: file uploads that are not chat messages (the call composer's picture). The
 * engine uploads the file when it takes it: the created callback, then progress and TRANSFERRED,
 * on the main Looper, to the subscribers of that transfer id.
 */
public class GenericFileTransferAPI {

    public interface UploadFileCallback {
        void onUploadFileCreated(int id);
    }

    public interface ProgressCallback {
        void onFileTransferProgress(int id, long current, long total);
    }

    public interface StateChangedCallback {
        void onFileTransferStateChanged(FileTransferInfo info);
    }

    private static final FilteredListeners<ProgressCallback> sProgress = new FilteredListeners<>();
    private static final FilteredListeners<StateChangedCallback> sState = new FilteredListeners<>();

    public static void subscribeProgressFilteredEvent(ProgressCallback cb, int id) {
        sProgress.add(cb, id);
    }

    public static void unsubscribeProgressFilteredEvent(ProgressCallback cb) {
        sProgress.remove(cb);
    }

    public static void subscribeStateChangedEventById(StateChangedCallback cb, int id) {
        sState.add(cb, id);
    }

    public static void unsubscribeStateChangedEventById(StateChangedCallback cb) {
        sState.remove(cb);
    }

    /** Uploads file for peer; the callback gets the new transfer's id first. */
    public static void uploadFile(final UploadFileCallback cb, URI peer, FileStorePath file, FileStorePath thumbnail,
                                  MediaType type) {
        final FileTransferInfo info = new FileTransferInfo();
        final ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.id = Engine.get().nextId();
        values.peer = peer;
        values.filePath = file;
        values.thumbnailPath = thumbnail;
        values.fileName = file != null ? FileStore.filename(file) : "";
        values.fileSize = file != null ? FileStore.size(file) : 0;
        values.fileType = type;
        values.networkId = "upload-" + values.id;
        values.metaData = "https://localhost/files/" + values.id;
        values.state = FileTransferInfo.State.FT_STATE_TRANSFERRING;
        values.timestamp = new Date();
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onUploadFileCreated(values.id);
                }
                values.transferredSize = values.fileSize;
                sProgress.fire(values.id, new Engine.Event<ProgressCallback>() {
                    @Override
                    public void on(ProgressCallback listener) {
                        listener.onFileTransferProgress(values.id, values.fileSize, Math.max(values.fileSize, 1));
                    }
                });
                values.state = FileTransferInfo.State.FT_STATE_TRANSFERRED;
                values.stateTimestamp = new Date();
                sState.fire(values.id, new Engine.Event<StateChangedCallback>() {
                    @Override
                    public void on(StateChangedCallback listener) {
                        listener.onFileTransferStateChanged(info);
                    }
                });
            }
        });
    }
}
