package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.CallsTestSupport;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/**
 * The call screens: the incoming call screen's buttons, and the ongoing call screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        Network.incomingCall(ANNA, false);
        settle();
    }

    private static Activity incomingScreen() {
        Activity screen = Robolectric.buildActivity(CallsIngoingCallActivity.class,
                IntentCreator.Calls.ingoingCallIntent(new URI(ANNA))).setup().get();
        settle();
        return screen;
    }

    /** The job: the incoming call screen's answer button answers the call. */
    @Test
    public void answerButtonAnswers() {
        incomingScreen().findViewById(R.id.b_ingoing_call_answer).performClick();
        settle();
        assertEquals(Call.State.STATE_CONNECTED, engineCall(ANNA).getState());
    }

    /** The job: the incoming call screen's reject button rejects the call. */
    @Test
    public void rejectButtonRejects() {
        incomingScreen().findViewById(R.id.b_ingoing_call_reject).performClick();
        settle();
        assertNull(engineCall(ANNA));
    }

    /** The job: rejecting with one of the ready answers ends the call and sends that answer as a chat message. */
    @Test
    public void rejectWithMessageSendsAnswer() {
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM");
        settle();
        incomingScreen().findViewById(R.id.call_reject_action_1).performClick();
        settle();
        assertNull(engineCall(ANNA));
        ChatMessageEntry sent = null;
        for (Entry entry : Engine.get().history()) {
            if (entry instanceof ChatMessageEntry && !entry.isIncoming()) {
                sent = (ChatMessageEntry) entry;
            }
        }
        assertNotNull(sent);
        assertEquals(ANNA, sent.getPeer().getUsername());
        assertEquals("I can't talk now, I'll call you back", sent.getData().getContent());
    }

    /** The job: the ongoing call screen's hold control holds the call, and its end control ends it. */
    @Test
    public void ongoingScreenHoldsAndEnds() {
        CallsManager.getInstance().answerCall(new URI(ANNA));
        settle();
        Activity screen = Robolectric.buildActivity(CallsOngoingCallActivity.class,
                IntentCreator.Calls.ongoingCallIntent(new URI(ANNA))).setup().get();
        settle();
        screen.findViewById(R.id.call_hold_action).performClick();
        settle();
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, engineCall(ANNA).getAudioStatus());

        screen.findViewById(R.id.terminate_call_action).performClick();
        settle();
        assertNull(engineCall(ANNA));
    }
}
