package com.dortatra.wcl;

/**
 * Engine stand-in: a group chat's file transfer (type 2, its peer the group's URI) with the group's subject, type, state,
 * features and participants, read live from the group's info.
 */
public class GroupFileTransferListEntry extends FileTransferEntry implements GroupInfoEntry {

    private final GroupChatInfo mInfo;

    public GroupFileTransferListEntry(FileTransferInfo info, GroupChatInfo groupChatInfo) {
        super(FileTransferEntry.TYPE, info);
        setPeer(groupChatInfo.getUri());
        mInfo = groupChatInfo;
    }

    @Override
    public GroupChatInfo groupChatInfo() {
        return mInfo;
    }
}
