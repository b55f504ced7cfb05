// Engine stand-in: a conference call's history entry (type 1048576): the participants and the call.
package com.dortatra.wcl;

import java.util.ArrayList;
import java.util.List;

public class CallListEntry extends TemplatedEntry<Call> {

    public static final int TYPE = 1048576;

    private final List<URI> mParticipants = new ArrayList<>();
    private String mTextPreview;

    public CallListEntry(URI conferenceUri, Call call, List<URI> participants, String subject) {
        super(TYPE, conferenceUri, call.getIncoming(), call);
        if (participants != null) {
            mParticipants.addAll(participants);
        }
        mTextPreview = subject;
    }

    public List<URI> getParticipants() {
        return mParticipants;
    }

    /** The conference's subject. */
    public String getTextPreview() {
        return mTextPreview;
    }

    public boolean isMissed() {
        Call call = getData();
        return call != null && isIncoming() && !call.wasConnected()
                && call.getStateDisconnectedReason() != Call.DisconnectedStateReason.REASON_DECLINED;
    }
}
