/*
 * Wraps a conference participant so lists of them can be ordered by the username in each
 * participant's URI.
 */
package com.calmetra.wmc.calls.entities;

import com.dortatra.wcl.ConferenceCallParticipant;

public class WmcConferenceParticipant implements Comparable<WmcConferenceParticipant> {

    private ConferenceCallParticipant mConferenceParticipant;

    public WmcConferenceParticipant(ConferenceCallParticipant participant) {
        mConferenceParticipant = participant;
    }

    public ConferenceCallParticipant getParticipant() {
        return mConferenceParticipant;
    }

    @Override
    public int compareTo(WmcConferenceParticipant participant) {
        // Reduces String.compareTo to -1, 0 or 1: "alice" against "bob" gives -1. The comparison
        // is case-sensitive and throws if either URI or username is null.
        return mConferenceParticipant.getUri().getUsername().compareTo(participant.getParticipant().getUri().getUsername()) < 0
                ? -1 : mConferenceParticipant.getUri().getUsername().compareTo(participant.getParticipant().getUri().getUsername()) == 0
                ? 0 : 1;
    }
}
