/*
 * Groups a set of peer URIs with one participant state and a history position made of a timestamp
 * and an order number, all read back through getters.
 */
package com.dortatra.wcl;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GroupChatParticipantsBundle {

    protected Set<URI> m_uris = new HashSet<URI>();
    /**
     * Without arguments, a bundle has no peers, state GCP_STATE_LEFT, order 0 and the time of
     * creation.
     */
    protected GroupChatParticipant.GroupChatParticipantState m_state = GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT;
    protected long m_historyOrder = 0L;
    protected Date m_historyTimestamp = new Date();

    public GroupChatParticipantsBundle() {
    }

    /**
     * Keeps the given set and date objects themselves, without copying them.
     */
    public GroupChatParticipantsBundle(Set<URI> uris, GroupChatParticipant.GroupChatParticipantState state, Date historyTimestamp, long historyOrder) {
        m_uris = uris;
        m_state = state;
        m_historyOrder = historyOrder;
        m_historyTimestamp = historyTimestamp;
    }

    /**
     * Returns the stored set itself, so changes made by the caller show up in this bundle.
     */
    public Set<URI> getPeers() {
        return m_uris;
    }

    public Date getHistoryTimestamp() {
        return m_historyTimestamp;
    }

    public long getHistoryOrder() {
        return m_historyOrder;
    }

    public GroupChatParticipant.GroupChatParticipantState getState() {
        return m_state;
    }
}
