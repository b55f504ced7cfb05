package com.calmetra.wmc.chats;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.LruCache;

import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatAPI.EventGroupChatUpdatedCallback;
import com.dortatra.wcl.GroupChatAPI.GroupChatInfoCallback;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.utils.ObjectPrinter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * GroupChatInfoCache class to quickly retrieve {@link GroupChatInfo}
 */
public final class GroupChatInfoCache implements GroupChatAPI.EventGroupChatUpdatedCallback {

    /**
     * Created lazily by getInstance.
     */
    private static GroupChatInfoCache sInstance;

    /**
     * Handler to remove group chat info from cache
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj carries the group chat URI that was set when the entry was cached.
            URI gcUri = (URI) msg.obj;
            ReportManagerAPI.debug("GroupChatInfoCache", "Cache item removed. gcUri="+gcUri);
            mCache.remove(gcUri);
            // Drops the cache's update subscription that was made when the entry was stored,
            // unless a screen still listens to group chat updates through the cache.
            if (mListeners.isEmpty()) {
                GroupChatAPI.unsubscribeFilteredEventGroupChatUpdated(GroupChatInfoCache.this);
            }
        }
    };

    /**
     * List of callbacks to execute
     */
    private Map<URI, Set<GroupChatInfoCallback>> mCallbacks;

    /**
     * List of GroupChatAPI.EventGroupChatUpdatedCallback to execute
     */
    private Map<EventGroupChatUpdatedCallback, Set<URI>> mListeners;

    /**
     * Group chat info cache
     */
    private LruCache<URI, GroupChatInfo> mCache;

    /** Singleton class */
    private GroupChatInfoCache() {
        // Concurrent maps and sets let callbacks be added or removed while another thread iterates
        // them.
        mCallbacks = new ConcurrentHashMap<>();
        mListeners = new ConcurrentHashMap<>();

        // Every entry counts as 1, so the cache holds at most 50 group chats and evicts the least
        // recently used one.
        mCache = new LruCache<URI, GroupChatInfo>(50) {
            @Override
            protected int sizeOf(URI key, GroupChatInfo value) {
                return 1;
            }
        };
    }

    /**
     * Singleton class to get cache instance
     */
    public static GroupChatInfoCache getInstance() {
        if (sInstance == null) {
            synchronized (GroupChatInfoCache.class) {
                if (sInstance == null) {
                    sInstance = new GroupChatInfoCache();
                }
            }
        }
        return sInstance;
    }

    /**
     * Retrieves the group chat info from the specified group chat
     * Entry will be invalidated after {@link #mHandler} expires
     *
     * @param callback callback to get group chat info
     * @param gcUri Group chat identifier
     */
    public void getGroupChatInfo(GroupChatInfoCallback callback, final URI gcUri) {
        // LruCache does not store nulls, so a null result always means a miss. gcUri must be
        // non-null.
        GroupChatInfo groupChatInfo = mCache.get(gcUri);

        // Item is in cache
        if (groupChatInfo != null) {
            ReportManagerAPI.debug("GroupChatInfoCache", "Cache hit. " + ObjectPrinter.toString(groupChatInfo));
            callback.onGroupChatInfo(groupChatInfo);
            return;
        }

        // A request for this URI is already in flight, so the callback joins it instead of
        // starting another API call.
        synchronized (mCallbacks) {
            Set<GroupChatInfoCallback> groupChatInfoCallbacks = mCallbacks.get(gcUri);
            if (groupChatInfoCallbacks != null) {
                ReportManagerAPI.debug("GroupChatInfoCache", "Cache missed. Add callback to list.");
                groupChatInfoCallbacks.add(callback);
                return;
            }

            ReportManagerAPI.debug("GroupChatInfoCache", "Cache missed. Create new api call.");
            groupChatInfoCallbacks = Collections.newSetFromMap(new ConcurrentHashMap<GroupChatInfoCallback, Boolean>());
            groupChatInfoCallbacks.add(callback);
            // Registered before the API call, so requests arriving meanwhile for the same URI attach
            // to this set.
            mCallbacks.put(gcUri, groupChatInfoCallbacks);
        }
        
        GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
            @Override
            public void onGroupChatInfo(GroupChatInfo info) {
            	// Group chat info not found. Dispatch callbacks!
            	if (info == null) {
            		// Nothing is cached on a null result, so the next request queries the API
            		// again. Waiting callbacks receive null.
            		notifyOnGroupChatInfo(gcUri, null);
            		return;
            	}
            	
                // Group chat info found! Add to cache
                mCache.put(gcUri, info);

                // Build message to remove item from cache
                Message msg = Message.obtain();
                // The message code is the group chat id, so removeMessages below cancels only this
                // chat's earlier expiry timer and a fresh 5 second window starts.
                msg.what = info.getId();
                msg.obj = gcUri;

                // Cancel any pending removal of this item
                mHandler.removeMessages(info.getId());

                // Remove item from cache after 5 seconds
                mHandler.sendMessageDelayed(msg, (5000));

                // Subscribe to updates
                GroupChatAPI.subscribeFilteredEventGroupChatUpdated(GroupChatInfoCache.this, gcUri);


                // Callbacks run after the entry is cached, so lookups they make hit the cache.
                notifyOnGroupChatInfo(gcUri, info);

            }
        }, gcUri);
    }

    /**
     * Subscribe to group chat updated events
     * {@link #unsubscribeGroupChatUpdatedEvents(EventGroupChatUpdatedCallback)}
     * @param listener object to subscribe
     * @param gcUri Group chat identifier
     */
    public void subscribeGroupChatUpdatedEvents(URI gcUri, EventGroupChatUpdatedCallback listener) {
        // Duplicate URIs for a listener are ignored by the set. Listeners only hear updates while
        // the cache itself is subscribed, which happens while an entry is cached.
        Set<URI> groupChatsUris = mListeners.get(listener);
        if (groupChatsUris == null) {
            groupChatsUris = Collections.newSetFromMap(new ConcurrentHashMap<URI, Boolean>());
            groupChatsUris.add(gcUri);
            mListeners.put(listener, groupChatsUris);
        } else {
            groupChatsUris.add(gcUri);
        }
    }

    /**
     * Unsubscribe to group chat updated events
     * @param listener object to unsubscribe
     */
    public void unsubscribeGroupChatUpdatedEvents(EventGroupChatUpdatedCallback listener) {
        // Removes every URI registered for the listener at once.
        mListeners.remove(listener);
    }

    private void notifyOnGroupChatInfo(final URI gcUri, final GroupChatInfo info) {
        // Expects the set registered in getGroupChatInfo. After removal, later requests for this
        // URI start a new API call.
        Set<GroupChatInfoCallback> groupChatInfoCallbacks;
        synchronized (mCallbacks) {
            ReportManagerAPI.debug("GroupChatInfoCache", "Remove ui callbacks. gcUri="+gcUri);
            groupChatInfoCallbacks = mCallbacks.remove(gcUri);
        }

        for (GroupChatInfoCallback c : groupChatInfoCallbacks) {
            if (c != null) {
                c.onGroupChatInfo(info);
            }
        }
    }

    @Override
    public void onEventGroupChatUpdated(GroupChatInfo groupChatUpdated) {
        // Only entries already cached are refreshed. An update never adds an entry or extends its
        // expiry.
        URI gcUri = groupChatUpdated.getUri();
        // Update cache with new data
        if (mCache.get(gcUri) != null) {
            // Update cache
            mCache.put(gcUri, groupChatUpdated);
        }

        // Dispatch ui callbacks
        Set<Map.Entry<EventGroupChatUpdatedCallback, Set<URI>>> listeners = mListeners.entrySet();
        for (Map.Entry<EventGroupChatUpdatedCallback, Set<URI>> listener : listeners) {
            // A listener is called only for URIs it subscribed to.
            if (listener.getValue().contains(gcUri)) {
                listener.getKey().onEventGroupChatUpdated(groupChatUpdated);
            }
        }

    }
}
