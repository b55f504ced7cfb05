package com.dortatra.wcl;

/**
 * Engine stand-in: a group chat's draft as the chat list sees it (type 262144), with the group's
 * subject, type, state, features and participants.
 */
public class GroupDraftEntry extends DraftEntry implements GroupInfoEntry {

    public static final int TYPE = 262144;

    private final GroupChatInfo mInfo;

    public GroupDraftEntry(GroupChatInfo info, String content) {
        super(TYPE, info.getUri(), content);
        mInfo = info;
    }

    @Override
    public GroupChatInfo groupChatInfo() {
        return mInfo;
    }
}
