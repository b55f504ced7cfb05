package com.calmetra.wmc.recent;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.utils.MimeTypeUtils;

/**
 * Builder of recent items classes
 */
public class RecentEntryBuilder {

    /**
     * Build a recent item based on a history entry
     *
     * @param entry Entry to create a recent item using its data
     * @param fragment Fragment that will receive the context of this class
     * @return Returns the recent item associated to the history entry, null otherwise
     */
    public static RecentEntry buildGroupChatRecentEntry(final Entry entry, final BaseFragment fragment) {
        // Stays null for a null entry or an unhandled type, so callers must accept a null result.
        RecentEntry recentEntry = null;

        if (entry == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "RecentEntryBuilder",
                    "Entry is null!");
        } else {
            // Dispatch on the history entry type; several types share the group chat row.
            switch (entry.getType()) {
                case 1:
                    recentEntry = buildChatRecentEntry(entry, fragment);
                    break;

                case 2:
                    // Here, we can receive WL Group Chat and File Transfer entries
                    if (GroupChatUtils.isGroupChatURI(entry.getPeer())) {
                        recentEntry = buildGroupRecentEntry(entry, fragment);
                    } else {
                        // A peer that is not a group chat URI is taken to be a FileTransferEntry;
                        // any other class makes this cast throw ClassCastException. The file name
                        // alone decides between a vCard row and a generic file transfer row.
                        final FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry).getData();
                        if (MimeTypeUtils.isVCardType(fileTransferInfo.getFileName())) {
                            // vcard file transfer
                            recentEntry = buildVCardRecentEntry(entry, fragment);
                        } else {
                            // normal file transfer
                            recentEntry = buildFileTransferRecentEntry(entry, fragment);
                        }
                    }
                    break;

                case 4:
                    recentEntry = buildCallRecentEntry(entry, fragment);
                    break;

                // These three types always build a group chat row, whatever the peer.
                case 8:
                case 128:
                case 4096:
                    recentEntry = buildGroupRecentEntry(entry, fragment);
                    break;

                // Both types split on the peer: a group chat URI gives a group row, anything else
                // a location row.
                case 16:
                case 2048:
                    // Here, we can receive WL Group Chat and Location Share entries
                    if (GroupChatUtils.isGroupChatURI(entry.getPeer())) {
                        recentEntry = buildGroupRecentEntry(entry, fragment);
                    } else {
                        recentEntry = buildLocationRecentEntry(entry, fragment);
                    }
                    break;

                case 256:
                    recentEntry = buildImageShareRecentEntry(entry, fragment);
                    break;

                case 512:
                    recentEntry = buildVideoShareRecentEntry(entry, fragment);
                    break;

                case 1024:
                    recentEntry = buildBlacklistRecentEntry(entry, fragment);
                    break;

                case 131072:
                    recentEntry = buildDraftRecentEntry(entry, fragment);
                    break;

                case 262144:
                    recentEntry = buildGroupRecentEntry(entry, fragment);
                    break;

                case 1048576:
                    recentEntry = buildConferenceRecentEntry(entry, fragment);
                    break;

                // Unknown types are only logged and produce no row.
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "RecentEntryBuilder",
                            "Unhandled entry type " + entry.getType());
                    break;
            }

            // The unread count is queried for this peer with the ChatManager history filter and
            // set only when a row was built. It is the last value set here, after the row's own
            // constructor has run.
            if (recentEntry != null) {
                recentEntry.setUnreadRecentCount(HistoryAPI.getURIEntryTypeUnreadCount(HistoryDefinitions.UnreadCountType.ALL,
                    entry.getPeer(), ChatManager.getInstance().getHistoryFilter(false)));
            }
        }
        return recentEntry;
    }

    /**
     * Build a recent item based on a possible group chat data
     * Should only be used to build group chats created locally and without history entries
     *
     * @param groupChatInfo Group chat info to create a recent item using its data
     * @param fragment Fragment that will receive the context of this class
     * @return Returns the recent item associated to the group chat, null otherwise
     */
    public static RecentEntry buildGroupChatRecentEntry(final GroupChatInfo groupChatInfo, final BaseFragment fragment) {
        // Always returns a new row and passes groupChatInfo through as given. Unlike the Entry
        // overload, no unread count is applied here.
        return new RecentEntryGroupChat(fragment, groupChatInfo);
    }

    /**
     * Each helper below only wraps a constructor; the switch above decides which one runs.
     */
    private static RecentEntry buildChatRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryChat(fragment, entry);
    }

    private static RecentEntry buildFileTransferRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryFileTransfer(fragment, entry);
    }

    private static RecentEntry buildVCardRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryVCard(fragment, entry);
    }

    private static RecentEntry buildLocationRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryLocation(fragment, entry);
    }

    private static RecentEntry buildCallRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryCall(fragment, entry);
    }

    private static RecentEntry buildConferenceRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryConference(fragment, entry);
    }

    private static RecentEntry buildGroupRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryGroupChat(fragment, entry);
    }

    private static RecentEntry buildImageShareRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryImageShare(fragment, entry);
    }

    private static RecentEntry buildVideoShareRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryVideoShare(fragment, entry);
    }

    private static RecentEntry buildBlacklistRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryBlacklist(fragment, entry);
    }

    /**
     * Build a recent item based on a draft entry
     *
     * @param entry Entry to create a recent item using its data
     * @param fragment Fragment that will receive the context of this class
     * @return Returns the recent item associated to the draft entry
     */
    private static RecentEntry buildDraftRecentEntry(final Entry entry, final BaseFragment fragment) {
        return new RecentEntryDraft(fragment, entry);
    }
}
