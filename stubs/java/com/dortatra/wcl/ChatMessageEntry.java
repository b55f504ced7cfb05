package com.dortatra.wcl;

/**
 * Engine stand-in: the history entry of one one-to-one chat message (type 1). Its id, peer,
 * direction, times and displayed mark are those of the message it carries.
 */
public class ChatMessageEntry extends TemplatedEntry<ChatMessage> {

    public static final int TYPE = 1;

    public ChatMessageEntry(ChatMessage message) {
        this(TYPE, message);
    }

    protected ChatMessageEntry(int type, ChatMessage message) {
        super(type, message.getPeer(), message.getIncoming(), message);
        setId(message.getId());
        setTimestamp(message.getTimestamp());
        setHistoryTimestamp(message.getHistoryTimestamp());
    }

    /** The message text as the recent list shows it. */
    public String getTextPreview() {
        return getData().getContent();
    }

    @Override
    public boolean isDisplayed() {
        return getData().getDisplayed();
    }

    @Override
    public void setDisplayed(boolean displayed) {
        super.setDisplayed(displayed);
        getData().mDisplayed = displayed;
    }

    @Override
    public void setHistoryOrder(long historyOrder) {
        super.setHistoryOrder(historyOrder);
        getData().mHistoryOrder = historyOrder;
    }
}
