package com.dortatra.wcl;

import java.util.Date;

/**
 * Engine stand-in: one participant of a group chat and its state.
 */
public class GroupChatParticipant {

    /** State of a participant; ParticipantsEntry keeps it as its ordinal. */
    public enum GroupChatParticipantState {
        GCP_STATE_NONE,
        GCP_STATE_ADDED,
        GCP_STATE_INVITED,
        GCP_STATE_CONNECTED,
        GCP_STATE_DISCONNECTED,
        GCP_STATE_LEFT
    }

    URI mUri;
    GroupChatParticipantState mState;
    Date mStateTimestamp = new Date();

    public GroupChatParticipant() {
        mState = GroupChatParticipantState.GCP_STATE_NONE;
    }

    public GroupChatParticipant(URI uri, GroupChatParticipantState state) {
        mUri = uri;
        mState = state;
    }

    public URI getUri() {
        return mUri;
    }

    public void setUri(URI uri) {
        mUri = uri;
    }

    public GroupChatParticipantState getState() {
        return mState;
    }

    public Date getStateTimestamp() {
        return mStateTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupChatParticipant && URIUtils.compare(mUri, ((GroupChatParticipant) o).mUri);
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String toString() {
        return mUri + ":" + mState;
    }
}
