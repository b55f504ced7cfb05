package com.calmetra.wmc.chats.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.ui.CallsLogFragment;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryBuilder;
import com.calmetra.wmc.recent.RecentEntryCall;
import com.calmetra.wmc.recent.RecentEntryGroupChat;
import com.calmetra.wmc.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter that populates the list of conversations.
 */
public class ChatListAdapter
        extends BaseAdapter {

    /**
     * Adapter over mRecents. New rows go to index 0, and the list is sorted again after
     * updateEntry changes a row.
     */
    private BaseFragment mBaseFragment;

    private final LayoutInflater mInflater;

    private List<RecentEntry> mRecents = new ArrayList<>();

    private boolean mHasPendingDeliveryEntries = false;

    /**
     * Class constructor
     *
     * @param fragment Fragment that uses this adapter
     */
    public ChatListAdapter(BaseFragment fragment) {
        mBaseFragment = fragment;
        mInflater = LayoutInflater.from(mBaseFragment.getActivity());
    }

    /**
     * Return the number of items inside array list
     *
     * @return Returns the number of contacts showed in view
     */
    @Override
    public int getCount() {
        return mRecents.size();
    }

    /**
     * Get item by position
     *
     * @param position Position in list
     * @return Returns all contact information or null if error
     */
    @Override
    public RecentEntry getItem(int position) {
        // Returns null for a position past the end of the list.
        return mRecents.size() > position ? mRecents.get(position) : null;
    }

    /**
     * Get item id
     *
     * @return Returns item id
     */
    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever rows are inserted, removed or sorted.
        return position;
    }

    /**
     * Set view to contact information
     *
     * @param position    Position in list
     * @param convertView The view
     * @param parent      The parent
     * @return Returns the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (position < mRecents.size()) {
            // Get item
            RecentEntry entry = mRecents.get(position);
            if (entry != null) {
                // Rendering has a side effect: drawing a call row may mark it displayed or record
                // a pending notification.
                sendDeliveryNotification(entry);
                view = entry.getView(convertView, mInflater, parent);
            }
        }

        return view;
    }

    /**
     * Check if the entry needs to send a new delivery notification
     *
     * @param entry Recent entry
     */
    private void sendDeliveryNotification(RecentEntry entry) {
        if (entry instanceof RecentEntryCall) {
            RecentEntryCall callEntry = (RecentEntryCall) entry;
            if (callEntry.needsToBeDisplayed()) {
                // A call is marked displayed only while the calls log page is visible. Otherwise
                // it is left for handlePendingDeliveryNotifications.
                if (mBaseFragment instanceof CallsLogFragment
                        && ((CallsLogFragment) mBaseFragment).isPageVisible()) {
                    callEntry.setDisplayed();
                } else {
                    mHasPendingDeliveryEntries = true;
                }
            }
        }
    }

    /**
     * If there are any delivery notifications pending, the call log will be reported to refresh its list.
     */
    public void handlePendingDeliveryNotifications() {
        if (mHasPendingDeliveryEntries) {
            ReportManagerAPI.info("ChatListAdapter", "Some delivery notifications are pending. The call log will be reloaded");
            // The flag is cleared before refreshing. The redraw sets it again if rows still cannot
            // be marked, for example when the page is hidden.
            mHasPendingDeliveryEntries = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must stay within 0..count-1. Rows without an entry use
        // RECENT_ENTRY_UNKNOWN's ordinal.
        return RecentEntry.RECENT_ENTRY_TYPE.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        int type = RecentEntry.RECENT_ENTRY_TYPE.RECENT_ENTRY_UNKNOWN.ordinal();

        if (position != -1 && position < mRecents.size()) {
            RecentEntry tempEntry = getItem(position);

            if (tempEntry != null) {
                type = tempEntry.getViewType();
            }
        }

        return type;
    }

    /**
     * Sets recent entries to adapter
     *
     * @param entries Data source
     */
    public void setRecentEntries(List<RecentEntry> entries) {
        // The list is kept by reference, not copied. Later adds, removes and sorts change the
        // caller's list, so it must be mutable.
        mRecents = entries;
        ChatListAdapter.this.notifyDataSetChanged();
    }

    /**
     * Adds a recent entry
     *
     * @param recentEntry Recent entry added
     */
    public void addEntry(RecentEntry recentEntry) {
        // New rows go on top without sorting.
        mRecents.add(0, recentEntry);
        ChatListAdapter.this.notifyDataSetChanged();
    }

    public void addEntryBottom(RecentEntry recentEntry) {
        mRecents.add(recentEntry);
        ChatListAdapter.this.notifyDataSetChanged();
    }

    public void addEntriesBottom(List<RecentEntry> recentEntry) {
        mRecents.addAll(recentEntry);
        ChatListAdapter.this.notifyDataSetChanged();
    }

    /**
     * Updates a recent entry
     */
    public void updateEntry(Entry entry, BaseFragment b) {
        RecentEntry recentEntry = null;

        // Group chat messages are looked up by their group chat URI, everything else by the entry
        // peer.
        if (isGroupNotList(entry)) {
            if (entry instanceof GroupChatMessageEntry) {
                recentEntry = getItem(((GroupChatMessageEntry) entry).getData().getGroupChatURI());
            } else if (entry instanceof FileTransferEntry) {
                recentEntry = getItem(((FileTransferEntry) entry).getData().getPeer());
            }
        } else {
            recentEntry = getItem(entry.getPeer());
        }

        updateEntry(entry, b, recentEntry);
    }

    /**
     * True only for group chat messages.
     */
    private boolean isGroupNotList(Entry entry) {
        return (entry instanceof GroupChatMessageEntry);
    }

    private void updateEntry(Entry entry, BaseFragment b, RecentEntry item) {

        ReportManagerAPI.debug("ChatListAdapter", "updateEntry. entry=" + entry + "; item=" + item);

        // An unknown group chat message never creates a row. Any other entry without a row gets a
        // new one on top.
        if (item != null || !isGroupNotList(entry))
        {
            if (item == null) {

                // set unread count and add new recent
                entry.setUnreadCount((int)HistoryAPI.getURIUnreadCount(
                        ChatUtils.getUnreadFilter(),
                        entry.getPeer()
                ));

                RecentEntry recentEntry = RecentEntryBuilder.buildGroupChatRecentEntry(entry, b);
                if (recentEntry != null) {
                    addEntry(recentEntry);
                }

            } else {
                if (item.shouldUpdateRecentEntry(entry)) {

                    RecentEntry newEntry = RecentEntryBuilder.buildGroupChatRecentEntry(entry, b);
                    // An entry the builder makes no row for leaves the row as it is, as on the add
                    // path.
                    if (newEntry == null) {
                        return;
                    }

                    // If the row class is unchanged the row is updated in place. Otherwise it is
                    // replaced by the newly built row.
                    boolean classNameMatch = item.getClass().getName().equals(newEntry
                            .getClass().getName());
                    boolean isGroupNotList = isGroupNotList(entry);

                    ReportManagerAPI.debug("ChatListAdapter", "updateEntry. newEntry=" + newEntry
                            + "; item.getUnreadCount=" + item.getUnreadCount() + "; classNameMatch="
                            + classNameMatch + "; isGroupNotList=" + isGroupNotList);

                    if (isGroupNotList(entry)) {
                        // Assumes every group chat row is a RecentEntryGroupChat.
                        ((RecentEntryGroupChat) item).updateTextEntry(entry);
                    } else {
                        if (!classNameMatch) {
                            boolean isSpamFolder = mBaseFragment instanceof ChatListFragment
                                    && ((ChatListFragment) mBaseFragment).isSpamFolder();
                            newEntry.setUnreadRecentCount(HistoryAPI.getURIEntryTypeUnreadCount(
                                    HistoryDefinitions.UnreadCountType.ALL,
                                    entry.getPeer(),
                                    ChatManager.getInstance().getHistoryFilter(isSpamFolder)
                            ));
                            // The item was found by this same peer, so getItemPos returns its row
                            // here.
                            mRecents.set(getItemPos(entry.getPeer()), newEntry);
                        }
                    }

                    if (classNameMatch) {
                        item.updateEntry(entry, false);
                    }

                    // Sorting after every change moves the updated row to its place in
                    // RecentEntry's order.
                    Collections.sort(mRecents);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates a recent entry
     */
    public void updateEntry(GroupChatInfo chatInfo) {
        RecentEntry recentEntry = getItem(chatInfo.getUri());

        // A closed group chat with no row is ignored. Existing rows are updated even when the chat
        // is closed.
        if (recentEntry != null || chatInfo.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
            if (recentEntry == null) {
                recentEntry = RecentEntryBuilder.buildGroupChatRecentEntry(chatInfo, mBaseFragment);
                mRecents.add(0, recentEntry);
            } else if (recentEntry instanceof RecentEntryGroupChat) {
                ((RecentEntryGroupChat) recentEntry).updateEntry(chatInfo);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Updates unread messages count
     */
    public void updateEntryUnreadCount(URI uri, long size) {
        ReportManagerAPI.debug("ChatListAdapter", "updateEntryUnreadCount. uri=" + uri + "; messageCount=" + size);
        // On tablets, nonzero counts for the chat currently open are ignored. A zero count always
        // goes through.
        if (size != 0 && DeviceUtils.isTablet() && ChatUtils.sameUsernames(ChatManager.getInstance()
                .getCurrentChat(), uri)) {
            return;
        }

        // Get recent entry by its number
        RecentEntry recentEntry = getItem(uri);

        if (recentEntry != null) {
            boolean isSpamFolder = mBaseFragment instanceof ChatListFragment
                    && ((ChatListFragment) mBaseFragment).isSpamFolder();
            // The count is read again from history with the folder's filter. size only decides the
            // tablet check above.
            recentEntry.setUnreadRecentCount(HistoryAPI.getURIEntryTypeUnreadCount(
                    HistoryDefinitions.UnreadCountType.ALL,
                    uri,
                    ChatManager.getInstance().getHistoryFilter(isSpamFolder)
            ));
            notifyDataSetChanged();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ChatListAdapter", "updateEntryUnreadCount | No entry with that number");
        }
    }

    /**
     * Deletes recent entry at the given position
     *
     * @param position Recent entry position
     */
    public void deleteEntry(int position) {
        // A position out of range is logged and leaves the list unchanged.
        if (position >= 0 && mRecents.size() > position) {
            mRecents.remove(position);
            notifyDataSetChanged();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ChatListAdapter", "deleteEntry | No entry at that position");
        }
    }

    /**
     * Delete recent entry
     *
     * @param entry Recent entry
     */
    public void deleteEntry(RecentEntry entry) {
        if (mRecents.contains(entry)) {
            mRecents.remove(entry);
            notifyDataSetChanged();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "ChatListAdapter", "deleteEntry | No entry at that position");
        }
    }

    /**
     * Obtain the position of a specific entry inside the array list
     *
     * @param contactNumber The contact number
     * @return The position of a contact number, or -1 if doesn't exists
     */
    private int getItemPos(URI contactNumber) {
        // The first row whose non-null peer matches wins. Rows with a null peer never match.
        for (RecentEntry recentEntry : mRecents) {
            if (recentEntry.getPeer() != null) {
                if (URIUtils.compare(recentEntry.getPeer(), contactNumber)) {
                    return mRecents.indexOf(recentEntry);
                }
            }
        }

        return -1;
    }

    /**
     * Obtain the entry with matching number inside the array list
     *
     * @param contactNumber The contact number
     * @return The {@link RecentEntry} matching given number, or null if doesn't have any matching uri
     */
    private RecentEntry getItem(URI contactNumber) {
        for (RecentEntry recentEntry : mRecents) {
            if (recentEntry.getPeer() != null) {
                if (URIUtils.compare(recentEntry.getPeer(), contactNumber)) {
                    return recentEntry;
                }
            }
        }

        return null;
    }

    public void deleteAllEntries() {
        // Does not call notifyDataSetChanged, so the caller must refresh the list.
        mRecents.clear();
    }

}
