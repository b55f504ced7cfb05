package com.dortatra.wcl;

import java.util.Set;

/**
 * Engine stand-in: a group chat's draft as the chat list sees it (type 262144), with the group's
 * subject, type, state, features and participants.
 */
public class GroupDraftEntry extends DraftEntry {

    public static final int TYPE = 262144;

    private final GroupChatInfo mInfo;

    public GroupDraftEntry(GroupChatInfo info, String content) {
        super(TYPE, info.getUri(), content);
        mInfo = info;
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
