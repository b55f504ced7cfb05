// Engine stand-in: a call's history entry (type 4); its data is the call as it ended.
package com.dortatra.wcl;

public class CallEntry extends TemplatedEntry<Call> {

    public static final int TYPE = 4;

    public CallEntry(Call call) {
        super(TYPE, call.getPeer(), call.getIncoming(), call);
    }

    /** An incoming call that never connected and that the user did not decline. */
    public boolean isMissed() {
        Call call = getData();
        return call != null && isIncoming() && !call.wasConnected()
                && call.getStateDisconnectedReason() != Call.DisconnectedStateReason.REASON_DECLINED;
    }
}
