/*
 * Holds a participants change and its state, passes the first listed peer (or null) to Entry, and
 * turns a null list into an empty one.
 */
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Engine stand-in: a group chat's participants change (type 64): who, and the new state as the
 * ordinal of GroupChatParticipant.GroupChatParticipantState.
 */
public class ParticipantsEntry extends Entry {

    public static final int TYPE = 64;

    private final List<URI> mPeers;
    private final int mState;

    public ParticipantsEntry(List<URI> peers, int state, Date timestamp) {
        this(TYPE, peers, state, timestamp);
    }

    protected ParticipantsEntry(int type, List<URI> peers, int state, Date timestamp) {
        super(type, peers != null && !peers.isEmpty() ? peers.get(0) : null, true);
        mPeers = peers != null ? peers : new ArrayList<URI>();
        mState = state;
        setTimestamp(timestamp);
        setHistoryTimestamp(timestamp);
        setDisplayed(true);
    }

    public List<URI> getPeers() {
        return mPeers;
    }

    public int getState() {
        return mState;
    }

    @Override
    public Object getData() {
        return mPeers;
    }
}
