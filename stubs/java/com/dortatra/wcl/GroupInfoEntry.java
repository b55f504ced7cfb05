package com.dortatra.wcl;

import java.util.Set;

/**
 * Engine stand-in: a group chat's history entry as the chat list sees it, with the group's
 * subject, type, state, features and participants, read live from the group's info.
 */
interface GroupInfoEntry {

    GroupChatInfo groupChatInfo();

    default String getSubject() {
        return groupChatInfo().getSubject();
    }

    default GroupChatInfo.GroupChatType getGroupChatType() {
        return groupChatInfo().getType();
    }

    default GroupChatInfo.GroupChatState getState() {
        return groupChatInfo().getState();
    }

    default Set<String> getSupportedFeatures() {
        return groupChatInfo().getSupportedFeatures();
    }

    default Set<GroupChatParticipant> getParticipants() {
        return groupChatInfo().getParticipants();
    }
}
