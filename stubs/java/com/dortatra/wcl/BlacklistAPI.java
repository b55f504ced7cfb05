package com.dortatra.wcl;

import com.dortatra.wcl.stub.Engine;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Engine stand-in: the blacklist, held in memory. Each blocked peer has a mask of
 * {@link BlackListDefinitions.BlackListTags} values; a peer whose mask becomes empty leaves the list.
 * Results are posted to the main Looper.
 */
public class BlacklistAPI {

    /** Result of an add or remove. */
    public interface BlacklistOperationCallback {
        void onBlacklistOperation(URI peer, boolean success, long oldMask, long newMask);
    }

    /** A peer's mask changed. */
    public interface BlacklistChangedEventCallback {
        void onBlacklistChangedEvent(URI peer, long oldMask, long newMask);
    }

    private static Map<String, URI> peers() {
        return Engine.get().map("blacklist.peers");
    }

    private static Map<String, Long> masks() {
        return Engine.get().map("blacklist.masks");
    }

    private static String key(URI peer) {
        return peer == null ? "" : peer.getUsername(true);
    }

    public static void addToBlacklistWithCallback(BlacklistOperationCallback callback, URI peer, long tags) {
        change(callback, peer, tags, true);
    }

    public static void removeFromBlacklistWithCallback(BlacklistOperationCallback callback, URI peer, long tags) {
        change(callback, peer, tags, false);
    }

    private static void change(final BlacklistOperationCallback callback, final URI peer, long tags, boolean add) {
        final long oldMask;
        final long newMask;
        final boolean success = peer != null && peer.isValid();
        Map<String, Long> masks = masks();
        synchronized (masks) {
            String key = key(peer);
            Long current = masks.get(key);
            oldMask = current == null ? 0L : current;
            if (!success) {
                newMask = oldMask;
            } else {
                newMask = add ? (oldMask | tags) : (oldMask & ~tags);
                if (newMask == 0L) {
                    masks.remove(key);
                    peers().remove(key);
                } else {
                    masks.put(key, newMask);
                    peers().put(key, peer);
                }
            }
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBlacklistOperation(peer, success, oldMask, newMask);
                }
            }
        });
    }

    /**
     * @return true when the peer is blocked for any of the given tags.
     */
    public static boolean isBlackListed(URI peer, long tags) {
        Map<String, Long> masks = masks();
        synchronized (masks) {
            Long mask = masks.get(key(peer));
            return mask != null && (mask & tags) != 0L;
        }
    }

    /**
     * @return a copy of the list: each blocked peer with its mask.
     */
    public static Map<URI, Long> getBlacklist() {
        Map<URI, Long> list = new LinkedHashMap<>();
        Map<String, Long> masks = masks();
        synchronized (masks) {
            for (Map.Entry<String, URI> entry : new LinkedHashMap<>(peers()).entrySet()) {
                list.put(entry.getValue(), masks.get(entry.getKey()));
            }
        }
        return list;
    }
}
