package com.dortatra.wcl;

import com.dortatra.wcl.stub.Engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Engine stand-in: capabilities discovery. The engine answers from what the network side told it
 * about each peer ({@link #networkCapabilities}); a peer it was never told about is reported as
 * unknown (no features, status UA_SC_NOT_FOUND). Polling walks the polling list and reports its progress and the
 * capabilities found. Every answer and event is posted to the main Looper.
 */
public class CapabilityAPI {

    public interface CapabilitiesCallback {
        void onCapabilities(Capabilities capabilities);
    }

    public interface CapabilitiesListCallback {
        void onCapabilitiesList(List<Capabilities> capabilities);
    }

    public interface CapabilitiesPollingProgressCallback {
        void onCapabilitiesPollingProgress(CapabilitiesDefinitions.CapabilitiesTech tech, long total, long remaining);
    }

    public interface EventCapabilitiesUpdatedCallback {
        void onEventCapabilitiesUpdated(Capabilities capabilities);
    }

    public interface EventCapabilitiesListUpdatedCallback {
        void onEventCapabilitiesListUpdated(List<Capabilities> capabilities);
    }

    public interface EventPollingProgressCallback {
        void onEventPollingProgress(CapabilitiesDefinitions.CapabilitiesTech tech, long total, long remaining);
    }

    private static final Engine.Listeners<EventCapabilitiesUpdatedCallback> sUpdated = new Engine.Listeners<>();
    private static final Engine.Listeners<EventCapabilitiesListUpdatedCallback> sListUpdated = new Engine.Listeners<>();
    private static final Map<CapabilitiesDefinitions.CapabilitiesTech, Engine.Listeners<EventPollingProgressCallback>> sProgress = new HashMap<>();

    static {
        for (CapabilitiesDefinitions.CapabilitiesTech tech : CapabilitiesDefinitions.CapabilitiesTech.values()) {
            sProgress.put(tech, new Engine.Listeners<EventPollingProgressCallback>());
        }
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sUpdated.clear();
                sListUpdated.clear();
                for (Engine.Listeners<EventPollingProgressCallback> listeners : sProgress.values()) {
                    listeners.clear();
                }
            }
        });
    }

    /** What the network side said of each peer, by clean username. */
    private static Map<String, Capabilities> known() {
        return Engine.get().map("capabilities.known");
    }

    /** The polling list, by clean username. */
    private static Map<String, URI> pollingList() {
        return Engine.get().map("capabilities.polling");
    }

    /** Last progress of each tech: {total, remaining}. */
    private static Map<CapabilitiesDefinitions.CapabilitiesTech, long[]> progress() {
        return Engine.get().map("capabilities.progress");
    }

    private static String key(URI peer) {
        return peer == null ? "" : peer.getUsername(true);
    }

    /** The capabilities the engine holds for peer: what the network said, or unknown. */
    private static Capabilities lookup(URI peer) {
        Capabilities caps = known().get(key(peer));
        if (caps == null) {
            caps = new Capabilities(peer, new HashMap<Feature, Boolean>(), UserAgentDefines.UAStatusCode.UA_SC_NOT_FOUND, new Date(), null);
        }
        return caps;
    }

    /** Whether peer may have feature: the network said it has it, or said nothing of peer. */
    static boolean mayHave(URI peer, String feature) {
        Capabilities caps = known().get(key(peer));
        return caps == null || Boolean.TRUE.equals(caps.getFeaturesF().get(new Feature(feature)));
    }

    private static List<Capabilities> lookup(Collection<URI> peers) {
        List<Capabilities> list = new ArrayList<>();
        if (peers != null) {
            for (URI peer : peers) {
                list.add(lookup(peer));
            }
        }
        return list;
    }

    // -- the network side

    /**
     * The network reports peer's capabilities: the given feature names enabled (e.g. "RCSEENABLED",
     * "RCSIM", "IPCALL"), or none when the peer is not an RCS user. Subscribers are told.
     */
    public static void networkCapabilities(URI peer, String... features) {
        Map<Feature, Boolean> map = new HashMap<>();
        for (String feature : features) {
            map.put(new Feature(feature), true);
        }
        Date now = new Date();
        Capabilities old = known().get(key(peer));
        boolean wasRcs = old != null && !old.getFeaturesF().isEmpty();
        Date enabled = map.isEmpty() ? null : (wasRcs ? old.getLastActiveDate() : now);
        final Capabilities caps = new Capabilities(peer, map,
                map.isEmpty() ? UserAgentDefines.UAStatusCode.UA_SC_OFFLINE : UserAgentDefines.UAStatusCode.UA_SC_OK, now, enabled);
        known().put(key(peer), caps);
        sUpdated.fire(new Engine.Event<EventCapabilitiesUpdatedCallback>() {
            @Override
            public void on(EventCapabilitiesUpdatedCallback listener) {
                listener.onEventCapabilitiesUpdated(caps);
            }
        });
    }

    // -- requests

    public static void retrieveCapabilities(final CapabilitiesCallback callback, URI peer) {
        if (peer == null || !peer.isValid()) {
            throw new IllegalArgumentException("Invalid peer: " + peer);
        }
        final Capabilities caps = lookup(peer);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onCapabilities(caps);
            }
        });
    }

    public static void retrieveCapabilitiesList(final CapabilitiesListCallback callback, List<URI> peers) {
        final List<Capabilities> list = lookup(peers);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onCapabilitiesList(list);
            }
        });
    }

    /** Asks the network for peer's capabilities; the answer reaches the updated-event subscribers. */
    public static void fetchCapabilities(URI peer, boolean force, CapabilitiesDefinitions.CapabilitiesReason reason) {
        final Capabilities caps = lookup(peer);
        sUpdated.fire(new Engine.Event<EventCapabilitiesUpdatedCallback>() {
            @Override
            public void on(EventCapabilitiesUpdatedCallback listener) {
                listener.onEventCapabilitiesUpdated(caps);
            }
        });
    }

    /** Asks the network for peer's capabilities; the answer reaches callback only. */
    public static void fetchCapabilitiesWithCallback(CapabilitiesCallback callback, URI peer, boolean force,
                                                     CapabilitiesDefinitions.CapabilitiesReason reason) {
        retrieveCapabilities(callback, peer);
    }

    /** The capabilities of the peers the network reported as RCS users since the given date. */
    public static void retrieveNewRSCEnabledCapabilitiesList(final CapabilitiesListCallback callback, Date since) {
        final List<Capabilities> list = new ArrayList<>();
        for (Capabilities caps : new ArrayList<>(known().values())) {
            Date enabled = caps.getLastActiveDate();
            if (enabled != null && (since == null || !enabled.before(since))) {
                list.add(caps);
            }
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onCapabilitiesList(list);
            }
        });
    }

    // -- polling

    public static void setPoolingList(Set<URI> peers) {
        Map<String, URI> list = pollingList();
        list.clear();
        if (peers != null) {
            for (URI peer : peers) {
                list.put(key(peer), peer);
            }
        }
    }

    public static void restartPooling(CapabilitiesDefinitions.CapabilitiesTech tech) {
        runPolling(tech);
    }

    /** Polls every peer of the polling list: its progress, then the capabilities found. */
    public static void runPolling(final CapabilitiesDefinitions.CapabilitiesTech tech) {
        final List<Capabilities> list = lookup(new LinkedHashSet<>(pollingList().values()));
        // The whole list is answered at once, so the progress goes straight to done
        reportProgress(tech, list.size(), 0);
        sListUpdated.fire(new Engine.Event<EventCapabilitiesListUpdatedCallback>() {
            @Override
            public void on(EventCapabilitiesListUpdatedCallback listener) {
                listener.onEventCapabilitiesListUpdated(list);
            }
        });
    }

    private static void reportProgress(final CapabilitiesDefinitions.CapabilitiesTech tech, final long total, final long remaining) {
        progress().put(tech, new long[]{total, remaining});
        sProgress.get(tech).fire(new Engine.Event<EventPollingProgressCallback>() {
            @Override
            public void on(EventPollingProgressCallback listener) {
                listener.onEventPollingProgress(tech, total, remaining);
            }
        });
    }

    public static void loadPollingProgress(final CapabilitiesPollingProgressCallback callback,
                                           final CapabilitiesDefinitions.CapabilitiesTech tech) {
        long[] last = progress().get(tech);
        final long total = last == null ? 0 : last[0];
        final long remaining = last == null ? 0 : last[1];
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                callback.onCapabilitiesPollingProgress(tech, total, remaining);
            }
        });
    }

    // -- subscriptions

    public static void subscribeCapabilitiesUpdatedEvent(EventCapabilitiesUpdatedCallback callback) {
        sUpdated.add(callback);
    }

    public static void subscribeCapabilitiesListUpdatedEvent(EventCapabilitiesListUpdatedCallback callback) {
        sListUpdated.add(callback);
    }

    public static void subscribePollingProgressEvent(EventPollingProgressCallback callback,
                                                     CapabilitiesDefinitions.CapabilitiesTech tech) {
        sProgress.get(tech).add(callback);
    }
}
