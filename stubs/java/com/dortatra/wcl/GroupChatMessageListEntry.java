package com.dortatra.wcl;

import java.util.Set;

/**
 * Engine stand-in: a group chat message as the chat list sees it (type 8): the message with the
 * group's subject, type, state, features and participants, read live from the group's info; its
 * peer is the group chat's URI.
 */
public class GroupChatMessageListEntry extends GroupChatMessageEntry {

    private final GroupChatInfo mInfo;

    public GroupChatMessageListEntry(GroupChatMessage message, GroupChatInfo info) {
        super(message);
        mInfo = info;
        setPeer(message.getGroupChatURI());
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
