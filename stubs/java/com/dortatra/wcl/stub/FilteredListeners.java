package com.dortatra.wcl.stub;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: subscribers of one engine event, each with the key it filters on (a peer's
 * URI, a transfer id; null: every event). Each event is posted to the main Looper
 * ({@link Engine#post(Runnable)}) and reaches the subscribers matching it when it runs, in order.
 * Held in a static field: an engine reset forgets the subscribers.
 */
public final class FilteredListeners<T> {

    private final Map<T, Object> mListeners = new LinkedHashMap<>();

    public FilteredListeners() {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                clear();
            }
        });
    }

    public synchronized void add(T listener, Object key) {
        if (listener != null) {
            mListeners.put(listener, key);
        }
    }

    public synchronized void remove(T listener) {
        mListeners.remove(listener);
    }

    public synchronized void clear() {
        mListeners.clear();
    }

    /**
     * Posts the event; when it runs on the main Looper it reaches every subscriber whose key
     * matches key then (URIs compare as the engine does).
     */
    public void fire(final Object key, final Engine.Event<T> event) {
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                List<T> matching = new ArrayList<>();
                synchronized (FilteredListeners.this) {
                    for (Map.Entry<T, Object> subscriber : mListeners.entrySet()) {
                        if (matches(subscriber.getValue(), key)) {
                            matching.add(subscriber.getKey());
                        }
                    }
                }
                for (T listener : matching) {
                    event.on(listener);
                }
            }
        });
    }

    private static boolean matches(Object filter, Object key) {
        if (filter == null) {
            return true;
        }
        if (filter instanceof URI && key instanceof URI) {
            return URIUtils.compare((URI) filter, (URI) key);
        }
        return filter.equals(key);
    }
}
