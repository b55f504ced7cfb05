// Engine stand-in: the history store, held by the in-process engine (Engine#history()).
package com.dortatra.wcl;

import com.dortatra.wcl.stub.Engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine stand-in: the history store, held by the in-process engine ({@link Engine#history()}).
 * Queries answer through their callback on the main Looper; loads select the newest entries first,
 * apply the filter's offset and count, and hand them back oldest first.
 */
public class HistoryAPI {

    private static final Engine.Listeners<EventHistoryReadyCallback> sReady = new Engine.Listeners<>();
    private static final Engine.Listeners<EventListDeletedCallback> sDeleted = new Engine.Listeners<>();
    private static final Map<EventUnreadCountCallback, HistoryDefinitions.UnreadCountType> sUnread =
            Collections.synchronizedMap(new LinkedHashMap<EventUnreadCountCallback, HistoryDefinitions.UnreadCountType>());

    static {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                sReady.clear();
                sDeleted.clear();
                sUnread.clear();
            }
        });
    }

    public interface HistoryLoadedCallback {
        void onHistoryLoaded(List<Entry> entries);
    }

    public interface DeleteHistoryCallback {
        void onDeleteHistory(boolean success);
    }

    public interface DraftMessageLoadedCallback {
        void onDraftMessageLoaded(byte[] content, MediaType contentType);
    }

    public interface EventHistoryReadyCallback {
        void onEventHistoryReady(boolean isServiceReady);
    }

    public interface EventListDeletedCallback {
        void onEventListDeleted(List<String> networkIds);
    }

    public interface EventUnreadCountCallback {
        void onEventUnreadCount(HistoryDefinitions.UnreadCountType type, long count);
    }

    public interface MarkAllDisplayedCallback {
        void onFinished(boolean success);
    }

    public interface MostUsedContactsCallback {
        void onContactsLoaded(List<String> mostUsedList);
    }

    // -- loads

    /** As loadHistoryFiltered(cb, filter); the flag (used by the chat notifications) changes nothing here. */
    public static void loadHistoryFiltered(HistoryLoadedCallback cb, HistoryFilter filter, boolean flag) {
        loadHistoryFiltered(cb, filter);
    }

    public static void loadHistoryFiltered(final HistoryLoadedCallback cb, final HistoryFilter filter) {
        List<Entry> entries = select(filter, HistoryDefinitions.CallsFilter.NONE, HistoryDefinitions.TechFilter.NONE);
        if (filter.getUri() != null) {
            // one conversation's history: its group chat messages name their sender, not the group
            entries.replaceAll(entry -> entry instanceof GroupChatMessageListEntry
                    ? new GroupChatMessageEntry(((GroupChatMessageListEntry) entry).getData()) : entry);
        }
        deliver(cb, entries);
    }

    public static void loadHistoryCallsFiltered(HistoryLoadedCallback cb, HistoryDefinitions.CallsFilter callsFilter, HistoryFilter filter) {
        deliver(cb, select(filter, callsFilter, HistoryDefinitions.TechFilter.NONE));
    }

    public static void loadHistoryTechFiltered(HistoryLoadedCallback cb, HistoryDefinitions.TechFilter techFilter, HistoryFilter filter) {
        deliver(cb, select(filter, HistoryDefinitions.CallsFilter.NONE, techFilter));
    }

    /** Loads the entries of the given type bits with the given ids. */
    public static void loadHistoryEntries(HistoryLoadedCallback cb, long types, List<Integer> ids) {
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(types);
        filter.setIds(new ArrayList<>(ids));
        deliver(cb, select(filter, HistoryDefinitions.CallsFilter.NONE, HistoryDefinitions.TechFilter.NONE));
    }

    public static boolean getHistoryReady() {
        return Engine.get().state != ServiceManagerData.State.STATE_NOT_INITIALIZED;
    }

    public static void subscribeEventHistoryReady(EventHistoryReadyCallback cb) {
        sReady.add(cb);
    }

    public static void unsubscribeEventHistoryReady(EventHistoryReadyCallback cb) {
        sReady.remove(cb);
    }

    // -- delete

    public static void deleteHistoryFiltered(final DeleteHistoryCallback cb, HistoryFilter filter) {
        final List<String> deleted = new ArrayList<>();
        for (Entry entry : select(filter, HistoryDefinitions.CallsFilter.NONE, HistoryDefinitions.TechFilter.NONE)) {
            if (Engine.get().removeEntry(entry)) {
                Object networkId = property(entry.getData(), "getNetworkId");
                deleted.add(networkId != null ? String.valueOf(networkId) : String.valueOf(entry.getId()));
            }
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                if (cb != null) {
                    cb.onDeleteHistory(true);
                }
            }
        });
        if (!deleted.isEmpty()) {
            sDeleted.fire(new Engine.Event<EventListDeletedCallback>() {
                @Override
                public void on(EventListDeletedCallback listener) {
                    listener.onEventListDeleted(deleted);
                }
            });
            notifyUnreadCount();
        }
    }

    public static void subscribeEventListDeleted(EventListDeletedCallback cb) {
        sDeleted.add(cb);
    }

    public static void unsubscribeEventListDeleted(EventListDeletedCallback cb) {
        sDeleted.remove(cb);
    }

    // -- drafts

    public static void setDraftMessage(URI uri, byte[] content, MediaType contentType) {
        Engine.get().<String, Object[]>map("history.drafts").put(String.valueOf(uri), new Object[] {content, contentType});
    }

    public static void getDraftMessage(final DraftMessageLoadedCallback cb, URI uri) {
        final Object[] draft = Engine.get().<String, Object[]>map("history.drafts").get(String.valueOf(uri));
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                if (draft == null) {
                    cb.onDraftMessageLoaded(null, null);
                } else {
                    cb.onDraftMessageLoaded((byte[]) draft[0], (MediaType) draft[1]);
                }
            }
        });
    }

    // -- unread

    /** Unread (incoming, not displayed) entries of the given type bits. */
    public static long getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType type, long types) {
        return countUnread(null, types);
    }

    public static long getURIEntryTypeUnreadCount(HistoryDefinitions.UnreadCountType type, URI uri, long types) {
        return countUnread(uri, types);
    }

    public static long getURIUnreadCount(HistoryDefinitions.UnreadCountType type, URI uri) {
        return countUnread(uri, 0);
    }

    public static void markAllAsDisplayedForUri(final MarkAllDisplayedCallback cb, long types, URI uri) {
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(types);
        filter.setUri(uri);
        for (Entry entry : Engine.get().history()) {
            if (filter.matches(entry)) {
                entry.setDisplayed(true);
            }
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onFinished(true);
            }
        });
        notifyUnreadCount();
    }

    public static void subscribeFilteredEventUnreadCount(EventUnreadCountCallback cb, HistoryDefinitions.UnreadCountType type) {
        sUnread.put(cb, type);
    }

    public static void unsubscribeFilteredEventUnreadCount(EventUnreadCountCallback cb) {
        sUnread.remove(cb);
    }

    /**
     * Tells the unread-count subscribers the current count. The stand-in's other APIs call this
     * whenever they add an entry or mark one displayed.
     */
    public static void notifyUnreadCount() {
        final long count = countUnread(null, 0);
        List<Map.Entry<EventUnreadCountCallback, HistoryDefinitions.UnreadCountType>> subscribers;
        synchronized (sUnread) {
            subscribers = new ArrayList<>(sUnread.entrySet());
        }
        for (final Map.Entry<EventUnreadCountCallback, HistoryDefinitions.UnreadCountType> subscriber : subscribers) {
            Engine.get().post(new Runnable() {
                @Override
                public void run() {
                    subscriber.getKey().onEventUnreadCount(subscriber.getValue(), count);
                }
            });
        }
    }

    /** Tells the history-ready subscribers that the history can be read (the engine calls this at init). */
    public static void notifyHistoryReady() {
        sReady.fire(new Engine.Event<EventHistoryReadyCallback>() {
            @Override
            public void on(EventHistoryReadyCallback listener) {
                listener.onEventHistoryReady(true);
            }
        });
    }

    // -- most used contacts

    /** The peers of the matching entries in the valid period, most entries first. */
    public static void searchMostUsedContacts(final MostUsedContactsCallback cb, HistoryMostUsedContactsFilter filter) {
        long since = filter.getValidPeriod() > 0 ? System.currentTimeMillis() - filter.getValidPeriod() * 3600000L : 0;
        final Map<String, Integer> uses = new LinkedHashMap<>();
        for (Entry entry : Engine.get().history()) {
            if ((filter.getTypes() == 0 || (entry.getType() & filter.getTypes()) != 0) && entry.getPeer() != null
                    && (entry.getHistoryTimestamp() == null || entry.getHistoryTimestamp().getTime() >= since)) {
                String number = entry.getPeer().getUsername();
                Integer n = uses.get(number);
                uses.put(number, n == null ? 1 : n + 1);
            }
        }
        final List<String> result = new ArrayList<>(uses.keySet());
        Collections.sort(result, (a, b) -> uses.get(b) - uses.get(a));
        while (filter.getCount() > 0 && result.size() > filter.getCount()) {
            result.remove(result.size() - 1);
        }
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onContactsLoaded(result);
            }
        });
    }

    // -- the engine's query

    private static List<Entry> select(HistoryFilter filter, HistoryDefinitions.CallsFilter calls, HistoryDefinitions.TechFilter tech) {
        List<Entry> newestFirst = Engine.get().history();
        Collections.reverse(newestFirst);
        for (Iterator<Entry> it = newestFirst.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (!filter.matches(entry) || !matchesCalls(entry, calls) || !matchesTech(entry, tech)) {
                it.remove();
            }
        }
        int from = (int) Math.min(Math.max(filter.getOffset(), 0), newestFirst.size());
        int to = filter.getCount() > 0 ? (int) Math.min(from + filter.getCount(), newestFirst.size()) : newestFirst.size();
        List<Entry> page = new ArrayList<>(newestFirst.subList(from, to));
        Collections.reverse(page);
        return page;
    }

    private static boolean matchesCalls(Entry entry, HistoryDefinitions.CallsFilter calls) {
        switch (calls) {
            case MISSED:
                return Boolean.TRUE.equals(property(entry, "isMissed"));
            case INCOMING:
                return entry.isIncoming();
            case OUTGOING:
                return !entry.isIncoming();
            default:
                return true;
        }
    }

    private static boolean matchesTech(Entry entry, HistoryDefinitions.TechFilter tech) {
        if (tech == HistoryDefinitions.TechFilter.NONE) {
            return true;
        }
        String name = String.valueOf(property(entry.getData(), "getTech"));
        boolean xms = name.contains("SMS") || name.contains("MMS");
        return tech == HistoryDefinitions.TechFilter.XMS ? xms : !xms;
    }

    private static long countUnread(URI uri, long types) {
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(types);
        filter.setUri(uri);
        long count = 0;
        for (Entry entry : Engine.get().history()) {
            // a peer blocked for incoming chat has nothing unread (ChatAPI.receiveMessage: spam, only stored)
            if (filter.matches(entry) && entry.isIncoming() && !entry.isDisplayed()
                    && !(entry instanceof ChatMessageEntry && BlacklistAPI.isBlackListed(entry.getPeer(),
                            BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming.value()))) {
                count++;
            }
        }
        return count;
    }

    /** Reads a getter the entry's payload may have (by name: the payload types share no interface for it). */
    private static Object property(Object target, String getter) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(getter);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void deliver(final HistoryLoadedCallback cb, final List<Entry> entries) {
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                cb.onHistoryLoaded(entries);
            }
        });
    }
}
