// Engine stand-in: one history entry.
package com.dortatra.wcl;

import java.util.Date;

/**
 * Engine stand-in: one history entry. Its type is one of the history bit values (1 chat, 2 file
 * transfer, 4 call, 8 group chat, 16 location...); the chat, call and location entry types are its
 * subclasses.
 */
public class Entry {

    private int mId;
    private int mType;
    private URI mPeer;
    private boolean mIncoming;
    private boolean mDisplayed;
    private Date mTimestamp;
    private Date mHistoryTimestamp;
    private long mHistoryOrder;

    public Entry() {
    }

    public Entry(int type, URI peer, boolean incoming) {
        mType = type;
        mPeer = peer;
        mIncoming = incoming;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public URI getPeer() {
        return mPeer;
    }

    public void setPeer(URI peer) {
        mPeer = peer;
    }

    public boolean isIncoming() {
        return mIncoming;
    }

    public void setIncoming(boolean incoming) {
        mIncoming = incoming;
    }

    public boolean isDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    public Date getTimestamp() {
        return mTimestamp == null ? null : new Date(mTimestamp.getTime());
    }

    public void setTimestamp(Date timestamp) {
        mTimestamp = timestamp;
    }

    public Date getHistoryTimestamp() {
        return mHistoryTimestamp == null ? null : new Date(mHistoryTimestamp.getTime());
    }

    public void setHistoryTimestamp(Date historyTimestamp) {
        mHistoryTimestamp = historyTimestamp;
    }

    public long getHistoryOrder() {
        return mHistoryOrder;
    }

    public void setHistoryOrder(long historyOrder) {
        mHistoryOrder = historyOrder;
    }

    /** The text the chat list shows for this entry (the chat entry types give their own). */
    public String getTextPreview() {
        return "";
    }

    /** Unread items of the conversation this entry stands for in the chat list. */
    private int mUnreadCount;

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    /** The entry's payload (a chat message, a file transfer, a call...); none for a plain entry. */
    public Object getData() {
        return null;
    }
}
