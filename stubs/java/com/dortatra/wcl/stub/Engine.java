// Engine stand-in: the one in-process engine that replaces the SDK's native core.
package com.dortatra.wcl.stub;

import android.os.Handler;
import android.os.Looper;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Engine stand-in: the one in-process engine that replaces the SDK's native core. It holds, in
 * memory, the registration state, configuration and settings values, the history of entries and
 * generic stores that the other stand-in APIs build on. Events reach subscribers through
 * {@link #post(Runnable)}, in the order the engine changes state, on the main Looper.
 */
public final class Engine {

    private static final Engine sInstance = new Engine();

    /** Service manager state (the engine's own, once initialised). */
    public volatile ServiceManagerData.State state = ServiceManagerData.State.STATE_NOT_INITIALIZED;
    /** Session (registration) state. */
    public volatile Session.SessionState sessionState = Session.SessionState.REG_STATE_IDLE;
    /** The user's own number once provisioned (null: no configuration yet). */
    public volatile String msisdn;

    /** Configuration values (ConfigAPI, Configuration, UtilsConfiguration) by key. */
    public final Map<String, Object> config = Collections.synchronizedMap(new HashMap<String, Object>());
    /** Settings values (AppSettingsHandler, SettingsAPI) by key. */
    public final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<String, Object>());

    private final List<Entry> mHistory = new ArrayList<>();
    private final AtomicInteger mIds = new AtomicInteger();
    private final AtomicLong mLastStamp = new AtomicLong();
    private final Map<String, Object> mStores = new HashMap<>();
    private final List<Runnable> mResetHooks = new CopyOnWriteArrayList<>();

    private Engine() {
    }

    public static Engine get() {
        return sInstance;
    }

    /** Posts an engine event to the main Looper. Events run in the order they are posted. */
    public void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    /** A new id, unique in this engine (history entries, messages, calls, transfers...). */
    public int nextId() {
        return mIds.incrementAndGet();
    }

    /** A history time stamp: now, and always later than the one given before (never the same millisecond). */
    public Date historyStamp() {
        return new Date(mLastStamp.updateAndGet(last -> Math.max(last + 1, new Date().getTime())));
    }

    // -- history

    /** Stores an entry in the history, giving it an id (when it has none), an order and a timestamp. */
    public Entry addEntry(Entry entry) {
        synchronized (mHistory) {
            if (entry.getId() == 0) {
                entry.setId(nextId());
            }
            if (entry.getHistoryTimestamp() == null) {
                entry.setHistoryTimestamp(historyStamp());
            }
            if (entry.getTimestamp() == null) {
                entry.setTimestamp(entry.getHistoryTimestamp());
            }
            entry.setHistoryOrder(mIds.incrementAndGet());
            mHistory.add(entry);
        }
        return entry;
    }

    public boolean removeEntry(Entry entry) {
        synchronized (mHistory) {
            return mHistory.remove(entry);
        }
    }

    /** A copy of the history, oldest first. */
    public List<Entry> history() {
        synchronized (mHistory) {
            return new ArrayList<>(mHistory);
        }
    }

    public Entry findEntry(int type, int id) {
        synchronized (mHistory) {
            for (Entry entry : mHistory) {
                if (entry.getId() == id && (type == 0 || (entry.getType() & type) != 0)) {
                    return entry;
                }
            }
        }
        return null;
    }

    // -- generic stores other parts of the stand-in use

    /** A named list held by the engine (created empty on first use). */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> list(String name) {
        Object store = mStores.get(name);
        if (store == null) {
            store = new CopyOnWriteArrayList<T>();
            mStores.put(name, store);
        }
        return (List<T>) store;
    }

    /** A named map held by the engine (created empty on first use). */
    @SuppressWarnings("unchecked")
    public synchronized <K, V> Map<K, V> map(String name) {
        Object store = mStores.get(name);
        if (store == null) {
            store = Collections.synchronizedMap(new HashMap<K, V>());
            mStores.put(name, store);
        }
        return (Map<K, V>) store;
    }

    /** Runs hook on every reset (for stand-ins keeping their own static state). */
    public void onReset(Runnable hook) {
        if (!mResetHooks.contains(hook)) {
            mResetHooks.add(hook);
        }
    }

    /** Forgets everything: a fresh engine, as at a new process start. */
    public synchronized void reset() {
        state = ServiceManagerData.State.STATE_NOT_INITIALIZED;
        sessionState = Session.SessionState.REG_STATE_IDLE;
        msisdn = null;
        config.clear();
        settings.clear();
        synchronized (mHistory) {
            mHistory.clear();
        }
        mStores.clear();
        mIds.set(0);
        for (Runnable hook : mResetHooks) {
            hook.run();
        }
    }

    /** Subscribers of one engine event; each call reaches them through the main Looper. */
    public static final class Listeners<T> {
        private final List<T> mList = new CopyOnWriteArrayList<>();

        public void add(T listener) {
            if (listener != null && !mList.contains(listener)) {
                mList.add(listener);
            }
        }

        public void remove(T listener) {
            mList.remove(listener);
        }

        public void clear() {
            mList.clear();
        }

        public boolean isEmpty() {
            return mList.isEmpty();
        }

        public List<T> snapshot() {
            return new ArrayList<>(mList);
        }

        /** Posts the event to every listener subscribed now. */
        public void fire(final Event<T> event) {
            for (final T listener : mList) {
                Engine.get().post(new Runnable() {
                    @Override
                    public void run() {
                        event.on(listener);
                    }
                });
            }
        }
    }

    /** One event delivered to one listener. */
    public interface Event<T> {
        void on(T listener);
    }
}
