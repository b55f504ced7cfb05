package com.dortatra.wcl;

import java.util.Set;

/**
 * Engine stand-in: a group chat's file transfer (type 2, its peer the group's URI) with the group's subject, type, state,
 * features and participants, read live from the group's info.
 */
public class GroupFileTransferListEntry extends FileTransferEntry {

    private final GroupChatInfo mInfo;

    public GroupFileTransferListEntry(FileTransferInfo info, GroupChatInfo groupChatInfo) {
        super(FileTransferEntry.TYPE, info);
        setPeer(groupChatInfo.getUri());
        mInfo = groupChatInfo;
    }

    public String getSubject() {
        return mInfo.getSubject();
    }

    public GroupChatInfo.GroupChatType getGroupChatType() {
        return mInfo.getType();
    }

    public GroupChatInfo.GroupChatState getState() {
        return mInfo.getState();
    }

    public Set<String> getSupportedFeatures() {
        return mInfo.getSupportedFeatures();
    }

    public Set<GroupChatParticipant> getParticipants() {
        return mInfo.getParticipants();
    }
}
