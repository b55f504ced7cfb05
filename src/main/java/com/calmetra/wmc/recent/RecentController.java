package com.calmetra.wmc.recent;

import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.ChatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads history for the recent lists and chats and hands it to its
 * {@link RecentControllerCallback}: the chat list gets one entry per conversation (its last
 * one), newest conversation first, a page at a time.
 */
public class RecentController implements HistoryAPI.EventUnreadCountCallback {

    private static final String TAG = "RecentController";

    /** Conversations per page of the recent lists. */
    public static final int PAGE_SIZE = 20;

    private RecentControllerCallback mCallback;

    /** What the recent list loaded last selects (its conversations are the rows it shows), and whether spam. */
    private HistoryFilter mLoadedFilter;
    private boolean mLoadedSpam;

    public RecentController(RecentControllerCallback callback) {
        mCallback = callback;
    }

    public void setRecentControllerCallback(RecentControllerCallback callback) {
        mCallback = callback;
    }

    /** Starts following the unread counts. */
    public void resume() {
        resume(ChatUtils.getUnreadFilter());
    }

    public void resume(HistoryDefinitions.UnreadCountType type) {
        HistoryAPI.subscribeFilteredEventUnreadCount(this, type);
    }

    public void pause() {
        HistoryAPI.unsubscribeFilteredEventUnreadCount(this);
    }

    @Override
    public void onEventUnreadCount(final HistoryDefinitions.UnreadCountType type, long count) {
        final boolean spam = mLoadedSpam;
        if (mCallback == null || mLoadedFilter == null) {
            return;
        }
        // every conversation of the list, also one that arrived after the load (the list counts each row again with its filter)
        HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                RecentControllerCallback callback = mCallback;
                if (callback == null) {
                    return;
                }
                for (Entry entry : lastOfEachConversation(entries, spam)) {
                    callback.updateUnreadCount(entry.getPeer(), HistoryAPI.getURIUnreadCount(type, entry.getPeer()));
                }
            }
        }, mLoadedFilter);
    }

    // -- loads

    /** The last entry of each conversation (spam ones left out), paged by filter. */
    public void loadLastHistory(HistoryFilter filter, boolean full) {
        loadLast(filter, full, false);
    }

    /** The last entry of each spam conversation, paged by filter. */
    public void loadLastSpamHistory(HistoryFilter filter, boolean full) {
        loadLast(filter, full, true);
    }

    /** The entries filter selects (a chat's history). */
    public void loadHistory(HistoryFilter filter, final boolean full, boolean isSpamFolder) {
        HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                deliver(entries, full);
            }
        }, filter);
    }

    /** The calls the filters select (the calls log). */
    public void loadCallHistory(HistoryDefinitions.CallsFilter callsFilter, HistoryFilter filter, final boolean full) {
        HistoryAPI.loadHistoryCallsFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                // in the history's order: the call log turns it newest first itself
                deliver(new ArrayList<>(entries), full);
            }
        }, callsFilter, filter);
    }

    private void loadLast(final HistoryFilter filter, final boolean full, final boolean spam) {
        HistoryFilter all = new HistoryFilter();
        all.setTypes(filter.getTypes());
        all.setUri(filter.getUri());
        mLoadedFilter = all;
        mLoadedSpam = spam;
        HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
            @Override
            public void onHistoryLoaded(List<Entry> entries) {
                List<Entry> last = lastOfEachConversation(entries, spam);
                int from = (int) Math.min(Math.max(filter.getOffset(), 0), last.size());
                int to = filter.getCount() > 0 ? (int) Math.min(from + filter.getCount(), last.size()) : last.size();
                List<Entry> page = new ArrayList<>(last.subList(from, to));
                deliver(page, full);
            }
        }, all);
    }

    /** One entry per peer, the newest; conversations newest first. */
    static List<Entry> lastOfEachConversation(List<Entry> entries, boolean spam) {
        List<Entry> last = new ArrayList<>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.getPeer() == null || isSpam(entry) != spam) {
                continue;
            }
            boolean known = false;
            for (Entry kept : last) {
                if (URIUtils.compare(kept.getPeer(), entry.getPeer())) {
                    known = true;
                    break;
                }
            }
            if (!known) {
                last.add(entry);
            }
        }
        Collections.sort(last, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(b.getHistoryOrder(), a.getHistoryOrder());
            }
        });
        return last;
    }

    /** Spam: what the network flags as spam, and what comes from a contact blocked for incoming chat. */
    private static boolean isSpam(Entry entry) {
        Object data = entry.getData();
        return (data instanceof FileTransferInfo && ((FileTransferInfo) data).isSpam())
                || (!GroupChatUtils.isGroupChatURI(entry.getPeer()) && BlacklistAPI.isBlackListed(entry.getPeer(),
                        BlackListDefinitions.BlackListTags.BlacklistTagChatIncoming.value()));
    }

    private void deliver(List<Entry> entries, boolean full) {
        RecentControllerCallback callback = mCallback;
        if (callback == null) {
            ReportManagerAPI.debug(TAG, "history loaded without a callback; dropped");
            return;
        }
        if (full) {
            callback.setEntries(entries);
        } else {
            callback.updateEntries(entries);
        }
    }

    // -- delete

    public void deleteHistory(HistoryAPI.DeleteHistoryCallback cb, HistoryFilter filter) {
        HistoryAPI.deleteHistoryFiltered(cb, filter);
    }

    /** Deletes the given entries. */
    public void deleteHistory(HistoryAPI.DeleteHistoryCallback cb, Entry... entries) {
        HistoryFilter filter = new HistoryFilter();
        List<Integer> ids = new ArrayList<>();
        long types = 0;
        for (Entry entry : entries) {
            if (entry != null) {
                ids.add(entry.getId());
                types |= entry.getType();
            }
        }
        if (ids.isEmpty()) {
            if (cb != null) {
                cb.onDeleteHistory(false);
            }
            return;
        }
        filter.setIds(ids);
        filter.setTypes(types);
        HistoryAPI.deleteHistoryFiltered(cb, filter);
    }

    // -- rows

    /** The rows of entries (entries without a row are left out). */
    public static List<RecentEntry> createRecentList(List<Entry> entries, BaseFragment fragment) {
        List<RecentEntry> rows = new ArrayList<>();
        if (entries != null) {
            for (Entry entry : entries) {
                RecentEntry row = RecentEntryBuilder.buildGroupChatRecentEntry(entry, fragment);
                if (row != null) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** The rows of the group chat entries only (the group chat picker). */
    public static List<RecentEntry> createRecentGroupChatList(List<Entry> entries, BaseFragment fragment) {
        List<Entry> groups = new ArrayList<>();
        if (entries != null) {
            for (Entry entry : entries) {
                if (GroupChatUtils.isGroupChatURI(entry.getPeer())) {
                    groups.add(entry);
                }
            }
        }
        return createRecentList(groups, fragment);
    }
}
