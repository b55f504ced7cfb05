// Engine stand-in: subscriptions of callbacks, each with an event mask and an optional filter
// value, keeping the engine's reference of each subscription.
package com.dortatra.wcl.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Engine stand-in: subscriptions of callbacks, each with an event mask and an optional filter
 * value, keeping the engine's reference of each subscription.
 */
public class FilteredEventCallbackCollection<Callback, Mask, Filter> {

    private static final class Subscription<C, M, F> {
        final C callback;
        final M mask;
        final F filter;
        final long ref;

        Subscription(C callback, M mask, F filter, long ref) {
            this.callback = callback;
            this.mask = mask;
            this.filter = filter;
            this.ref = ref;
        }
    }

    private final List<Subscription<Callback, Mask, Filter>> mSubscriptions = new ArrayList<>();

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public synchronized boolean contains(Callback callback, Mask mask) {
        return contains(callback, mask, null);
    }

    public synchronized boolean contains(Callback callback, Mask mask, Filter filter) {
        for (Subscription<Callback, Mask, Filter> subscription : mSubscriptions) {
            if (subscription.callback == callback && same(subscription.mask, mask) && same(subscription.filter, filter)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void put(Callback callback, Mask mask, long ref) {
        put(callback, mask, null, ref);
    }

    public synchronized void put(Callback callback, Mask mask, Filter filter, long ref) {
        mSubscriptions.add(new Subscription<>(callback, mask, filter, ref));
    }

    /** Removes every subscription of callback and returns their references. */
    public synchronized List<Long> remove(Callback callback) {
        List<Long> refs = new ArrayList<>();
        for (int i = mSubscriptions.size() - 1; i >= 0; i--) {
            if (mSubscriptions.get(i).callback == callback) {
                refs.add(0, mSubscriptions.remove(i).ref);
            }
        }
        return refs;
    }
}
