// Engine stand-in: the call composer API of the engine SDK. A session to the peer carries the
// data; the peer's side (stub.Network) reports its delivery and sends data of its own.
package com.dortatra.wcl.api.callcomposer;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.api.msrpextension.MSRPExtensionDefinitions;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.ShadowFileTransferInfo;

import java.io.File;
import java.util.List;

public class CallComposerAPI {

    public interface IncomingDataCallback {
        void onIncomingData(CallComposerData data, FileTransferInfo ftInfo);
    }

    public interface SessionUpdateCallback {
        void onSessionUpdate(URI peer, MSRPExtensionDefinitions.MSRPSessionState state);
    }

    public interface DeliveryUpdateCallback {
        void onDeliveryUpdate(CallComposerData data, FileTransferInfo ftInfo);
    }

    private static final Engine.Listeners<IncomingDataCallback> sIncoming = new Engine.Listeners<>();
    private static final Engine.Listeners<SessionUpdateCallback> sSession = new Engine.Listeners<>();
    private static final Engine.Listeners<DeliveryUpdateCallback> sDelivery = new Engine.Listeners<>();

    static {
        // A reset is a fresh engine: the subscribers are forgotten (the sessions live in the engine).
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sIncoming.clear();
                sSession.clear();
                sDelivery.clear();
            }
        });
    }

    public static void subscribeIncomingDataEvent(IncomingDataCallback cb) {
        sIncoming.add(cb);
    }

    public static void unsubscribeIncomingDataEvent(IncomingDataCallback cb) {
        sIncoming.remove(cb);
    }

    public static void subscribeSessionUpdateEvent(SessionUpdateCallback cb) {
        sSession.add(cb);
    }

    public static void unsubscribeSessionUpdateEvent(SessionUpdateCallback cb) {
        sSession.remove(cb);
    }

    public static void subscribeDeliveryUpdateEvent(DeliveryUpdateCallback cb) {
        sDelivery.add(cb);
    }

    public static void unsubscribeDeliveryUpdateEvent(DeliveryUpdateCallback cb) {
        sDelivery.remove(cb);
    }

    /** Opens the session to peer: it connects while registered, and fails otherwise. */
    public static void startSession(URI peer) {
        boolean registered = Engine.get().sessionState == Session.SessionState.REG_STATE_REGISTERED;
        if (peer != null && registered) {
            sessions().add(peer);
        }
        fireSession(peer, registered ? MSRPExtensionDefinitions.MSRPSessionState.CONNECTED
                : MSRPExtensionDefinitions.MSRPSessionState.FAILED);
    }

    public static void stopSession(URI peer) {
        if (removeSession(peer)) {
            fireSession(peer, MSRPExtensionDefinitions.MSRPSessionState.CLOSED);
        }
    }

    /** Sends data over the open session to its peer; it waits there until the peer's side receives it. */
    public static void sendData(CallComposerData data) {
        if (data == null) {
            return;
        }
        if (!hasSession(data.getPeer())) {
            data.setState(CallComposerData.State.STATE_FAILED);
            fireDelivery(new CallComposerData(data));
            return;
        }
        data.setState(CallComposerData.State.STATE_SENDING);
        Engine.get().<CallComposerData>list("callcomposer.sent").add(new CallComposerData(data));
    }

    // -- the network side (stub.Network)

    /** The data sent to peer and not yet received there (oldest first). */
    public static List<CallComposerData> sentTo(URI peer) {
        List<CallComposerData> result = new java.util.ArrayList<>();
        for (CallComposerData data : Engine.get().<CallComposerData>list("callcomposer.sent")) {
            if (URIUtils.compare(data.getPeer(), peer)) {
                result.add(data);
            }
        }
        return result;
    }

    /** The peer's side has received what was sent to it. */
    public static boolean peerReceived(URI peer) {
        List<CallComposerData> sent = sentTo(peer);
        for (CallComposerData data : sent) {
            Engine.get().<CallComposerData>list("callcomposer.sent").remove(data);
            data.setState(CallComposerData.State.STATE_TRANSFERRED);
            fireDelivery(data);
        }
        return !sent.isEmpty();
    }

    /** The peer sends call composer data to this device (before calling it), with its picture file (null: none) received. */
    public static void incomingData(final CallComposerData data, String picture) {
        data.setIncoming(true);
        data.setState(CallComposerData.State.STATE_TRANSFERRED);
        final FileTransferInfo ftInfo = picture == null ? null : new FileTransferInfo();
        if (ftInfo != null) {
            ShadowFileTransferInfo values = ShadowFileTransferInfo.of(ftInfo);
            values.id = Engine.get().nextId();
            values.peer = data.getPeer();
            values.incoming = true;
            values.filePath = new FileStorePath(picture);
            values.fileName = new File(picture).getName();
            values.fileSize = new File(picture).length();
            values.state = FileTransferInfo.State.FT_STATE_TRANSFERRED;
            data.setBackgroundFileId(values.id);
        }
        sIncoming.fire(new Engine.Event<IncomingDataCallback>() {
            @Override
            public void on(IncomingDataCallback listener) {
                listener.onIncomingData(new CallComposerData(data), ftInfo);
            }
        });
    }

    private static List<URI> sessions() {
        return Engine.get().list("callcomposer.sessions");
    }

    private static boolean hasSession(URI peer) {
        for (URI uri : sessions()) {
            if (URIUtils.compare(uri, peer)) {
                return true;
            }
        }
        return false;
    }

    private static boolean removeSession(URI peer) {
        for (URI uri : sessions()) {
            if (URIUtils.compare(uri, peer)) {
                return sessions().remove(uri);
            }
        }
        return false;
    }

    private static void fireSession(final URI peer, final MSRPExtensionDefinitions.MSRPSessionState state) {
        sSession.fire(new Engine.Event<SessionUpdateCallback>() {
            @Override
            public void on(SessionUpdateCallback listener) {
                listener.onSessionUpdate(peer, state);
            }
        });
    }

    private static void fireDelivery(final CallComposerData data) {
        sDelivery.fire(new Engine.Event<DeliveryUpdateCallback>() {
            @Override
            public void on(DeliveryUpdateCallback listener) {
                listener.onDeliveryUpdate(new CallComposerData(data), null);
            }
        });
    }
}
