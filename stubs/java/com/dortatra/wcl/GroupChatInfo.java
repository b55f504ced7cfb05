package com.dortatra.wcl;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Engine stand-in: a group chat as the engine holds it: its URI, subject, type, state, the
 * features the group supports and its participants (the user not included).
 */
public class GroupChatInfo {

    public enum GroupChatType {
        GC_TYPE_NONE,
        GC_TYPE_RCS,
        GC_TYPE_BROADCAST
    }

    public enum GroupChatState {
        GC_STATE_NONE,
        GC_STATE_INVITED,
        GC_STATE_CONNECTED,
        GC_STATE_CLOSED
    }

    int mId;
    URI mUri;
    String mSubject = "";
    GroupChatType mType = GroupChatType.GC_TYPE_RCS;
    GroupChatState mState = GroupChatState.GC_STATE_NONE;
    final Set<String> mSupportedFeatures = new HashSet<String>();
    final Set<GroupChatParticipant> mParticipants = new LinkedHashSet<GroupChatParticipant>();
    Date mHistoryTimestamp = new Date();
    boolean mMuted;

    GroupChatInfo() {
    }

    public int getId() {
        return mId;
    }

    public URI getUri() {
        return mUri;
    }

    public String getSubject() {
        return mSubject;
    }

    public GroupChatType getType() {
        return mType;
    }

    public GroupChatState getState() {
        return mState;
    }

    public Set<String> getSupportedFeatures() {
        return mSupportedFeatures;
    }

    /** The participants still in the group (those not LEFT). */
    public Set<GroupChatParticipant> getParticipants() {
        Set<GroupChatParticipant> result = new LinkedHashSet<GroupChatParticipant>();
        for (GroupChatParticipant participant : mParticipants) {
            if (participant.getState() != GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT) {
                result.add(participant);
            }
        }
        return result;
    }

    public Date getHistoryTimestamp() {
        return mHistoryTimestamp == null ? null : new Date(mHistoryTimestamp.getTime());
    }

    @Override
    public String toString() {
        return "GroupChatInfo{id=" + mId + ", uri=" + mUri + ", subject=" + mSubject + ", type=" + mType
                + ", state=" + mState + ", participants=" + mParticipants + "}";
    }
}
