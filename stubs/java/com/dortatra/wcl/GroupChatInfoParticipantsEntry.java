package com.dortatra.wcl;

import java.util.Date;
import java.util.List;

/**
 * Engine stand-in: a group chat's participants change as the chat list sees it (type 4096): the
 * change with the group's subject, type, state and participants; its peer is the group's URI.
 */
public class GroupChatInfoParticipantsEntry extends Entry implements GroupInfoEntry {

    public static final int TYPE = 4096;

    private final GroupChatInfo mInfo;
    private final List<URI> mPeers;

    public GroupChatInfoParticipantsEntry(GroupChatInfo info, List<URI> peers, Date timestamp) {
        super(TYPE, info.getUri(), true);
        mInfo = info;
        mPeers = peers;
        setTimestamp(timestamp);
        setHistoryTimestamp(timestamp);
        setDisplayed(true);
    }

    /** The participants the change is about. */
    public List<URI> getPeers() {
        return mPeers;
    }

    @Override
    public Object getData() {
        return mInfo;
    }

    @Override
    public GroupChatInfo groupChatInfo() {
        return mInfo;
    }
}
