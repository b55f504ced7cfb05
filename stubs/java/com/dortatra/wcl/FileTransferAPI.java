package com.dortatra.wcl;

import android.util.Pair;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.FilteredListeners;
import com.dortatra.wcl.stub.ShadowFileTransferInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Date;
import java.util.Map;

/**
 * Engine stand-in: file transfers. Each transfer is a FileTransferInfo (its values in its shadow,
 * ShadowFileTransferInfo) stored in the history as a FileTransferEntry (type 2; in a group chat a
 * GroupFileTransferListEntry, also type 2). An outgoing transfer starts uploading when the engine
 * takes it (TRANSFERRING); its progress and completion (TRANSFERRED), DELIVERED and DISPLAYED,
 * incoming files and their bytes come only from the network side (com.dortatra.wcl.stub.Network).
 * An incoming file waits in PENDING_ACCEPT; once accepted, the network side sends it. Progress
 * reports the transfer's steps: none finished until it is complete. Events reach the subscribers through
 * the main Looper.
 */
public class FileTransferAPI {

    public interface FileTransferStartedCallback {
        void onFileTransferStarted(FileTransferInfo fileTransferInfo);
    }

    public interface FileTransferInfoCallback {
        void onFileTransferInfo(FileTransferInfo fileTransferInfo);
    }

    public interface EventFileTransferIncomingCallback {
        void onEventIncomingFileTransfer(FileTransferInfo fileTransfer, int msgDisposition);
    }

    public interface EventFileTransferStateChangedCallback {
        void onEventFileTransferStateChanged(FileTransferInfo fileTransfer);
    }

    public interface EventFileTransferProgressCallback {
        void onEventFileTransferProgress(int id, long transferred, long total,
                                         FileTransferDefinitions.FileTransferProgressStep currentStep,
                                         Pair<Long, Long> stepsInfo);
    }

    private static final FilteredListeners<EventFileTransferIncomingCallback> sIncoming = new FilteredListeners<>();
    private static final FilteredListeners<EventFileTransferIncomingCallback> sIncomingFiltered = new FilteredListeners<>();
    private static final FilteredListeners<EventFileTransferStateChangedCallback> sState = new FilteredListeners<>();
    private static final FilteredListeners<EventFileTransferStateChangedCallback> sStateFiltered = new FilteredListeners<>();
    private static final FilteredListeners<EventFileTransferProgressCallback> sProgress = new FilteredListeners<>();

    // -- subscriptions

    public static void subscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb) {
        sIncoming.add(cb, null);
    }

    public static void unsubscribeIncomingFileTransferEvent(EventFileTransferIncomingCallback cb) {
        sIncoming.remove(cb);
    }

    public static void subscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb, URI uri) {
        sIncomingFiltered.add(cb, uri);
    }

    public static void unsubscribeFilteredIncomingFileTransferEvent(EventFileTransferIncomingCallback cb) {
        sIncomingFiltered.remove(cb);
    }

    public static void subscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb) {
        sState.add(cb, null);
    }

    public static void unsubscribeFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb) {
        sState.remove(cb);
    }

    public static void subscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb, URI uri) {
        sStateFiltered.add(cb, uri);
    }

    public static void unsubscribeFilteredFileTransferStateChangedEvent(EventFileTransferStateChangedCallback cb) {
        sStateFiltered.remove(cb);
    }

    /** Progress events of the transfer id only. */
    public static void subscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb, int id) {
        sProgress.add(cb, id);
    }

    public static void unsubscribeFilteredFileTransferProgressEvent(EventFileTransferProgressCallback cb) {
        sProgress.remove(cb);
    }

    // -- operations

    /**
     * Sends file (with its optional thumbnail) to peer: a group chat URI sends it to the group.
     * The engine takes it and starts the upload. type is the file's media type (from its name when
     * null).
     */
    public static void startFileTransfer(final FileTransferStartedCallback cb, URI peer, FileStorePath file,
                                         FileStorePath thumbnail, MediaType type) {
        final FileTransferInfo info = newTransfer(peer, false, file != null ? FileStore.filename(file) : "",
                type != null ? type : typeOf(file != null ? FileStore.filename(file) : null),
                file != null ? FileStore.size(file) : 0);
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.filePath = file;
        values.thumbnailPath = thumbnail != null ? thumbnail : new FileStorePath("");
        values.thumbnailSize = thumbnail != null ? FileStore.size(thumbnail) : 0;
        values.state = FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE;
        if (peer != null && "mms".equalsIgnoreCase(peer.getScheme())) {
            wrapAsMms(info);
        }
        store(info);
        if (cb != null) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    cb.onFileTransferStarted(info);
                }
            });
        }
        upload(info);
    }

    /** Accepts the incoming transfer id, to be saved at path; the network side then sends it. */
    public static void acceptFileTransfer(int id, FileStorePath path) {
        FileTransferInfo info = find(id);
        if (info != null && info.isIncoming() && info.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
            ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
            if (path != null) {
                values.filePath = path;
            }
            setState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
        }
    }

    /** Refuses the incoming transfer id (or stops it while it transfers). */
    public static void rejectFileTransfer(int id) {
        cancel(id);
    }

    /** Cancels the transfer id. */
    public static void terminateFileTransfer(int id) {
        cancel(id);
    }

    /**
     * Resumes (resends) the transfer id after it failed or was cancelled: an outgoing one is
     * uploaded again; an incoming one waits for the network side to send it again.
     */
    public static void resumeFileTransfer(int id) {
        FileTransferInfo info = find(id);
        if (info == null) {
            return;
        }
        switch (info.getState()) {
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_IDLE:
                if (info.isIncoming()) {
                    setState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
                } else {
                    upload(info);
                }
                break;
            default:
                break;
        }
    }

    /** The user has seen the incoming transfer id. */
    public static void setFileTransferDisplayed(int id) {
        FileTransferInfo info = find(id);
        if (info != null && info.isIncoming() && !info.isDisplayed()) {
            ShadowFileTransferInfo.of(info).displayed = true;
            Engine.get().<Integer>list("filetransfer.displayReportsSent").add(id);
            fireState(info);
            HistoryAPI.notifyUnreadCount();
        }
    }

    public static void getFileTransferInfo(final FileTransferInfoCallback cb, int id) {
        final FileTransferInfo info = find(id);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onFileTransferInfo(info);
            }
        });
    }

    // -- the engine's side, used by the network side (com.dortatra.wcl.stub.Network)

    /** The transfer id, or null. */
    public static FileTransferInfo find(int id) {
        Map<Integer, FileTransferInfo> all = transfers();
        return all.get(id);
    }

    /** A peer (or a participant from of the group peer) offers a file: it waits in PENDING_ACCEPT. */
    public static FileTransferInfo receiveFile(URI peer, URI from, String fileName, String mimeType, byte[] content) {
        FileTransferInfo info = newTransfer(peer, true, fileName,
                mimeType != null ? new MediaType(mimeType) : typeOf(fileName), content != null ? content.length : 0);
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.from = from != null ? from : peer;
        values.state = FileTransferInfo.State.FT_STATE_PENDING_ACCEPT;
        if (COMLib.getContext() != null) {
            // where the engine saves it unless the user accepts it elsewhere: the received files' folder the application set, in a folder of its own
            File dir = new File(AppSettingsHandler.getReceivedFilesPath());
            values.filePath = new FileStorePath(new File(new File(dir, String.valueOf(values.id)), values.fileName).getAbsolutePath());
        }
        Engine.get().<Integer, byte[]>map("filetransfer.content").put(values.id, content != null ? content : new byte[0]);
        store(info);
        fireIncoming(info);
        HistoryAPI.notifyUnreadCount();
        return info;
    }

    /**
     * An MMS from peer (an mms: URI) arrives: the engine keeps its notification (a PDU) and starts
     * downloading the message (TRANSFERRING); the network side then sends it, the retrieved PDU.
     */
    public static FileTransferInfo receiveMms(URI peer, byte[] notification, byte[] message) {
        FileTransferInfo info = newTransfer(peer, true, null, new MediaType("application/vnd.wap.mms-message"), message.length);
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.from = peer;
        values.fileName = values.id + ".mms";
        values.state = FileTransferInfo.State.FT_STATE_TRANSFERRING;
        File file = new File(AppSettingsHandler.getReceivedFilesPath(), values.fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(notification);
        } catch (IOException e) {
            values.state = FileTransferInfo.State.FT_STATE_FAILED;
        }
        values.filePath = new FileStorePath(file.getAbsolutePath());
        Engine.get().<Integer, byte[]>map("filetransfer.content").put(values.id, message);
        store(info);
        fireIncoming(info);
        HistoryAPI.notifyUnreadCount();
        return info;
    }

    /** The network side has sent (incoming) or taken (outgoing) transferred bytes of transfer id. */
    public static boolean reportProgress(int id, long transferred) {
        FileTransferInfo info = find(id);
        if (info == null || info.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRING) {
            return false;
        }
        ShadowFileTransferInfo.of(info).transferredSize = Math.min(transferred, info.getFileSize());
        fireProgress(info);
        return true;
    }

    /**
     * The network side has sent all of the accepted incoming transfer id (it is saved), or taken all
     * of the outgoing transfer id: it is TRANSFERRED.
     */
    public static boolean reportReceived(int id) {
        FileTransferInfo info = find(id);
        if (info == null || info.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRING) {
            return false;
        }
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        byte[] content = Engine.get().<Integer, byte[]>map("filetransfer.content").get(id);
        if (info.isIncoming() && values.filePath != null && content != null) {
            File file = new File(FileStore.fullpath(values.filePath));
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            } catch (IOException e) {
                setState(info, FileTransferInfo.State.FT_STATE_FAILED);
                return false;
            }
        }
        values.transferredSize = values.fileSize;
        values.progressFinishedSteps = values.progressTotalSteps;
        fireProgress(info);
        setState(info, FileTransferInfo.State.FT_STATE_TRANSFERRED);
        return true;
    }

    /** The network reports a new state (DELIVERED, DISPLAYED, FAILED, CANCELLED_REMOTELY...) of transfer id. */
    public static boolean reportState(int id, FileTransferInfo.State state) {
        FileTransferInfo info = find(id);
        if (info == null) {
            return false;
        }
        setState(info, state);
        return true;
    }

    // -- helpers

    static Map<Integer, FileTransferInfo> transfers() {
        return Engine.get().map("filetransfer.transfers");
    }

    private static FileTransferInfo newTransfer(URI peer, boolean incoming, String fileName, MediaType type, long size) {
        FileTransferInfo info = new FileTransferInfo();
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.id = Engine.get().nextId();
        values.incoming = incoming;
        values.peer = peer;
        values.fileName = fileName != null ? fileName : "";
        values.fileType = type;
        values.fileSize = size;
        values.networkId = "ft-" + values.id;
        values.displayed = !incoming;
        values.progressTotalSteps = 1;
        // no thumbnail: an empty path (the app reads it without a null check)
        values.thumbnailPath = new FileStorePath("");
        String scheme = peer != null ? peer.getScheme() : null;
        values.tech = "mms".equalsIgnoreCase(scheme) || "sms".equalsIgnoreCase(scheme)
                ? FileTransferInfo.Tech.FT_TECH_XMS : FileTransferInfo.Tech.FT_TECH_HTTP;
        Date now = new Date();
        values.timestamp = now;
        values.stateTimestamp = now;
        values.historyTimestamp = now;
        transfers().put(values.id, info);
        return info;
    }

    private static void store(FileTransferInfo info) {
        GroupChatInfo group = GroupChatAPI.find(info.getPeer());
        Entry entry = group != null ? new GroupFileTransferListEntry(info, group) : new FileTransferEntry(info);
        Engine.get().addEntry(entry);
        ShadowFileTransferInfo.of(info).historyOrder = entry.getHistoryOrder();
        if (group != null) {
            group.mHistoryTimestamp = info.getHistoryTimestamp();
        }
    }

    /** The engine starts uploading an outgoing file: TRANSFERRING; the network side takes it. */
    private static void upload(FileTransferInfo info) {
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.transferredSize = 0;
        values.progressFinishedSteps = 0;
        setState(info, FileTransferInfo.State.FT_STATE_TRANSFERRING);
    }

    private static void cancel(int id) {
        FileTransferInfo info = find(id);
        if (info == null) {
            return;
        }
        switch (info.getState()) {
            case FT_STATE_PENDING_ACCEPT:
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
            case FT_STATE_IDLE:
                setState(info, FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY);
                break;
            default:
                break;
        }
    }

    private static final String[][] TYPES = {
            {".vcf", "text/x-vcard"}, {".mp4", "video/mp4"}, {".3gp", "video/3gpp"}, {".amr", "audio/amr"},
            {".ogg", "audio/ogg"}, {".mp3", "audio/mpeg"}, {".m4a", "audio/mp4"}, {".pdf", "application/pdf"},
            {".gif", "image/gif"}, {".png", "image/png"}, {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}};

    private static MediaType typeOf(String fileName) {
        String mime = fileName != null ? URLConnection.guessContentTypeFromName(fileName) : null;
        if (mime == null && fileName != null) {
            for (String[] type : TYPES) {
                if (fileName.toLowerCase().endsWith(type[0])) {
                    mime = type[1];
                }
            }
        }
        return new MediaType(mime != null ? mime : "application/octet-stream");
    }

    /**
     * An MMS: the engine keeps it as the encoded m-send-req PDU (the file as its one part) in a
     * file of its own, which the transfer then names.
     */
    private static void wrapAsMms(FileTransferInfo info) {
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        if (values.filePath == null || COMLib.getContext() == null) {
            return;
        }
        File source = new File(FileStore.fullpath(values.filePath));
        wit.com.google.android.mms.pdu.SendReq request = new wit.com.google.android.mms.pdu.SendReq();
        request.setTo(new wit.com.google.android.mms.pdu.EncodedStringValue[] {
                new wit.com.google.android.mms.pdu.EncodedStringValue(values.peer.getUsername())});
        request.setDate(System.currentTimeMillis() / 1000);
        request.setTransactionId(values.networkId.getBytes());
        wit.com.google.android.mms.pdu.PduPart part = new wit.com.google.android.mms.pdu.PduPart();
        part.setContentType(String.valueOf(values.fileType).getBytes());
        part.setName(values.fileName.getBytes());
        part.setContentLocation(values.fileName.getBytes());
        part.setDataUri(android.net.Uri.fromFile(source));
        wit.com.google.android.mms.pdu.PduBody body = new wit.com.google.android.mms.pdu.PduBody();
        body.addPart(part);
        request.setBody(body);
        byte[] pdu = new wit.com.google.android.mms.pdu.PduComposer(COMLib.getContext(), request).make();
        File dir = new File(COMLib.getContext().getCacheDir(), "mms");
        dir.mkdirs();
        File mms = new File(dir, values.id + ".mms");
        try (FileOutputStream out = new FileOutputStream(mms)) {
            out.write(pdu);
        } catch (IOException e) {
            return;
        }
        values.filePath = new FileStorePath(mms.getAbsolutePath());
        values.fileName = mms.getName();
        values.fileSize = mms.length();
        values.fileType = new MediaType("application/vnd.wap.mms-message");
    }

    private static void setState(FileTransferInfo info, FileTransferInfo.State state) {
        ShadowFileTransferInfo values = ShadowFileTransferInfo.of(info);
        values.state = state;
        values.stateTimestamp = new Date();
        fireState(info);
    }

    private static void fireIncoming(final FileTransferInfo info) {
        Engine.Event<EventFileTransferIncomingCallback> event = new Engine.Event<EventFileTransferIncomingCallback>() {
            @Override
            public void on(EventFileTransferIncomingCallback listener) {
                listener.onEventIncomingFileTransfer(info, 0);
            }
        };
        sIncoming.fire(info.getPeer(), event);
        sIncomingFiltered.fire(info.getPeer(), event);
    }

    private static void fireState(final FileTransferInfo info) {
        Engine.Event<EventFileTransferStateChangedCallback> event = new Engine.Event<EventFileTransferStateChangedCallback>() {
            @Override
            public void on(EventFileTransferStateChangedCallback listener) {
                listener.onEventFileTransferStateChanged(info);
            }
        };
        sState.fire(info.getPeer(), event);
        sStateFiltered.fire(info.getPeer(), event);
    }

    private static void fireProgress(FileTransferInfo info) {
        final int id = info.getId();
        final long transferred = info.getTransferredSize();
        final long total = info.getFileSize();
        final Pair<Long, Long> steps = new Pair<>(info.getProgressFinishedSteps(), info.getProgressTotalSteps());
        sProgress.fire(id, new Engine.Event<EventFileTransferProgressCallback>() {
            @Override
            public void on(EventFileTransferProgressCallback listener) {
                listener.onEventFileTransferProgress(id, transferred, total,
                        FileTransferDefinitions.FileTransferProgressStep.FT_PROGRESS_STEP_FILE,
                        steps);
            }
        });
    }
}
