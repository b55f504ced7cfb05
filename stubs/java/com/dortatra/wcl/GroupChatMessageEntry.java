package com.dortatra.wcl;

/**
 * Engine stand-in: the history entry of one group chat message (type 8) as a conversation sees
 * it; its peer is the message's sender, its history order the message's.
 */
public class GroupChatMessageEntry extends ChatMessageEntry {

    public static final int TYPE = 8;

    public GroupChatMessageEntry(GroupChatMessage message) {
        super(TYPE, message);
        setPeer(message.getFrom());
        setHistoryOrder(message.getHistoryOrder());
    }

    @Override
    public GroupChatMessage getData() {
        return (GroupChatMessage) super.getData();
    }
}
