package com.dortatra.wcl;

/**
 * Engine stand-in: a group chat message as the chat list sees it (type 8): the message with the
 * group's subject, type, state, features and participants, read live from the group's info; its
 * peer is the group chat's URI.
 */
public class GroupChatMessageListEntry extends GroupChatMessageEntry implements GroupInfoEntry {

    private final GroupChatInfo mInfo;

    public GroupChatMessageListEntry(GroupChatMessage message, GroupChatInfo info) {
        super(message);
        mInfo = info;
        setPeer(message.getGroupChatURI());
    }

    @Override
    public GroupChatInfo groupChatInfo() {
        return mInfo;
    }
}
