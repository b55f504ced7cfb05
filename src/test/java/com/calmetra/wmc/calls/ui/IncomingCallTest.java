/*
 * Drives three incoming calls through the stub network and checks the incoming call screen after
 * each: a plain reject, a reject by a ready reply that also sends a chat message, and an answer
 * that the peer later ends. Each network event is followed by Host.settle() before the screen or
 * engine is read, so every assertion sees the app after it has handled the event. lastSentMessage
 * scans the engine's history to find what the ready reply sent.
 */
package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.TabNavActivity;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** The incoming call screen: reject, reject with a message, answer; the peer ends the call. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /** Anna's first call is rejected, her second rejected with a ready answer sent to her; Bruno's is answered until he hangs up. */
    @Test
    public void incomingCallsRejectedAndAnswered() {
        start();
        Network.incomingCall(ANNA, false);
        Host.settle();
        assertEquals("Anna Verdi", text(R.id.tv_name));
        assertEquals("Incoming call", text(R.id.tv_call_state));
        // Rejecting must drop the call from the engine and bring back the tab screen, so the
        // second call from Anna starts from the same state as the first.
        click(R.id.b_ingoing_call_reject);
        assertNull(engineCall(ANNA));
        assertTrue(Host.top() instanceof TabNavActivity);

        Network.incomingCall(ANNA, false);
        Host.settle();
        // The ready reply is found by its visible text; the one touch both ends the call and sends
        // that text to Anna.
        Host.click("I'm in a meeting");
        assertNull(engineCall(ANNA));
        assertEquals("I'm in a meeting", lastSentMessage().getData().getContent());
        assertEquals(ANNA, lastSentMessage().getPeer().getUsername());

        Network.incomingCall(BRUNO, false);
        Host.settle();
        click(R.id.b_ingoing_call_answer);
        // Answering swaps the incoming screen for the ongoing call screen, whose name field is a
        // different view.
        assertTrue(Host.top() instanceof CallsOngoingCallActivity);
        assertEquals("Bruno Neri", text(R.id.call_contact));
        assertEquals(Call.State.STATE_CONNECTED, engineCall(BRUNO).getState());
        // The peer, not the user, hangs up here, so the app must leave the ongoing screen on its
        // own.
        Network.peerEndsCall(BRUNO);
        Host.settle();
        assertTrue(Host.top() instanceof TabNavActivity);
    }

    /**
     * Returns the last outgoing one-to-one message in history order, since each match overwrites
     * the previous one; with outgoing entries A then B it returns B. Incoming entries and other
     * entry kinds are skipped, and it returns null when none was sent.
     */
    private static ChatMessageEntry lastSentMessage() {
        ChatMessageEntry sent = null;
        for (Entry entry : Engine.get().history()) {
            if (entry instanceof ChatMessageEntry && !entry.isIncoming()) {
                sent = (ChatMessageEntry) entry;
            }
        }
        return sent;
    }
}
