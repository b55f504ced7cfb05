// Engine stand-in: one participant of a conference call (its URI and state).
package com.dortatra.wcl;

public class ConferenceCallParticipant {

    public enum ConferenceCallParticipantState {
        CCP_STATE_INVITED,
        CCP_STATE_ADDED,
        CCP_STATE_CONNECTED,
        CCP_STATE_DISCONNECTED,
        CCP_STATE_LEFT
    }

    private final URI mUri;
    private final ConferenceCallParticipantState mState;

    public ConferenceCallParticipant(URI uri, ConferenceCallParticipantState state) {
        mUri = uri;
        mState = state;
    }

    public URI getUri() {
        return mUri;
    }

    public ConferenceCallParticipantState getState() {
        return mState;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConferenceCallParticipant && URIUtils.compare(mUri, ((ConferenceCallParticipant) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri == null ? 0 : mUri.hashCode();
    }

    @Override
    public String toString() {
        return "ConferenceCallParticipant{" + mUri + ", " + mState + "}";
    }
}
