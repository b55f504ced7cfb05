package com.calmetra.wmc.recent;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;

import java.util.List;

/**
 * What a screen showing history (chat list, calls log, a chat) receives from its
 * {@link RecentController}.
 */
public interface RecentControllerCallback {

    /** A full load: entries replace what the screen shows. */
    void setEntries(List<Entry> entries);

    /** A further page (or a partial load): entries are added to what the screen shows. */
    void updateEntries(List<Entry> entries);

    /** The unread count of the conversation with uri changed. */
    void updateUnreadCount(URI uri, long unreadCount);
}
