package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.stub.Engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: presence. The engine holds the user's own presence data (alias and picture),
 * publishes it when updated (keeping its own copy of the picture it is given, which the app may
 * overwrite later), and keeps the presence data the network side reports for peers.
 * Answers and events are posted to the main Looper.
 */
public class PresenceAPI {

    public interface PresenceDataCallback {
        void onPresenceData(PresenceData presenceData, PresenceDefinitions.PresenceDataResult result);
    }

    public interface PresenceDataListCallback {
        void onPresenceDataList(ArrayList<PresenceData> presenceData, PresenceDefinitions.PresenceDataResult result);
    }

    public interface EventPresenceDataUpdatedCallback {
        void onEventPresenceDataUpdated(PresenceData presenceData, PresenceDefinitions.PresenceDataResult result);
    }

    private static final Engine.Listeners<EventPresenceDataUpdatedCallback> sUpdated = new Engine.Listeners<>();

    static {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sUpdated.clear();
            }
        });
    }

    /** The presence data held, by clean username. */
    private static Map<String, PresenceData> store() {
        return Engine.get().map("presence.data");
    }

    /** Filtered subscriptions: the peer each listener follows. */
    private static Map<EventPresenceDataUpdatedCallback, URI> filters() {
        return Engine.get().map("presence.filters");
    }

    private static String key(URI peer) {
        return peer == null ? "" : peer.getUsername(true);
    }

    /** The user's own identity, as the configuration names it (provisioning puts it there). */
    private static URI ownUri() {
        Object identity = Engine.get().config.get("/application/public_user_identity_list/public_user_identity");
        return new URI(identity == null ? "" : identity.toString());
    }

    /** The user's own presence data (a copy; id -1 while nothing is published). */
    public static PresenceData getOwnPresenceData() {
        PresenceData own = store().get(key(ownUri()));
        return own == null ? new PresenceData(ownUri()) : new PresenceData(own);
    }

    /** Publishes the user's own presence data. */
    public static void updateOwnPresenceData(final PresenceDataCallback callback, PresenceData data) {
        final PresenceData published = new PresenceData(data);
        boolean ok = data != null && data.getPeer() != null && key(data.getPeer()).equals(key(ownUri()));
        if (!ok) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    callback.onPresenceData(published, PresenceDefinitions.PresenceDataResult.RESULT_FAILURE);
                }
            });
            return;
        }
        published.setPicture(keep(published.getPicture()));
        publish(published);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onPresenceData(new PresenceData(published), PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS);
            }
        });
    }

    /** The engine's own copy of a picture file it publishes (the picture as given if it can't be read). */
    private static FileStorePath keep(FileStorePath picture) {
        File source = new File(FileStore.fullpath(picture));
        File dir = new File(COMLib.getContext().getFilesDir(), "presence");
        if (picture.getPath().isEmpty() || !source.isFile() || dir.equals(source.getParentFile())) {
            return picture;
        }
        File copy = new File(dir, Engine.get().nextId() + "_" + source.getName());
        try {
            dir.mkdirs();
            Files.copy(source.toPath(), copy.toPath());
            return new FileStorePath(copy.getAbsolutePath());
        } catch (IOException e) {
            return picture;
        }
    }

    /** The network side reports a peer's presence (alias, picture path or null). */
    public static void networkPresence(URI peer, String alias, String picturePath) {
        PresenceData data = new PresenceData(peer);
        data.setAlias(alias);
        data.setPicture(picturePath == null ? null : new FileStorePath(picturePath));
        publish(data);
    }

    private static void publish(final PresenceData data) {
        if (data.getId() == -1) {
            data.setId(Engine.get().nextId());
        }
        data.setVersion(String.valueOf(Engine.get().nextId()));
        store().put(key(data.getPeer()), data);
        for (final EventPresenceDataUpdatedCallback listener : sUpdated.snapshot()) {
            URI filter = filters().get(listener);
            if (filter == null || key(filter).equals(key(data.getPeer()))) {
                Engine.get().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEventPresenceDataUpdated(new PresenceData(data), PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS);
                    }
                });
            }
        }
    }

    /** The presence data held for the given peers (peers without any are left out). */
    public static void retrievePresenceDataList(final PresenceDataListCallback callback, List<URI> peers) {
        final ArrayList<PresenceData> list = new ArrayList<>();
        for (URI peer : peers) {
            PresenceData data = store().get(key(peer));
            if (data != null) {
                list.add(new PresenceData(data));
            }
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onPresenceDataList(list, PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS);
            }
        });
    }

    public static void subscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback callback) {
        sUpdated.add(callback);
        filters().remove(callback);
    }

    public static void subscribeFilteredPresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback callback, URI peer) {
        sUpdated.add(callback);
        filters().put(callback, peer);
    }

    public static void unsubscribeFilteredPresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback callback) {
        sUpdated.remove(callback);
        filters().remove(callback);
    }
}
