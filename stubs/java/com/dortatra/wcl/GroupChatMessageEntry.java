package com.dortatra.wcl;

/**
 * Engine stand-in: the history entry of one group chat message (type 8); its peer is the group
 * chat's URI.
 */
public class GroupChatMessageEntry extends ChatMessageEntry {

    public static final int TYPE = 8;

    public GroupChatMessageEntry(GroupChatMessage message) {
        super(TYPE, message);
    }

    @Override
    public GroupChatMessage getData() {
        return (GroupChatMessage) super.getData();
    }
}
