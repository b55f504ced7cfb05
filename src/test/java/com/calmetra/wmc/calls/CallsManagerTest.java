package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.CallEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.calls.cb.ICallTransferEvent;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.ui.CallsIngoingCallActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Calls through the app's calls manager on the engine: outgoing and incoming calls, and the
 * controls of a call in progress.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsManagerTest {

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        CallsTestSupport.freshRegisteredEngine();
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "IPCALL", "VIDEO", "GSMAIMAGESHARE", "GSMAVIDEOSHARE");
        Network.peerCapabilities(BRUNO, "RCSEENABLED", "RCSIM", "IPCALL", "VIDEO");
        settle();
    }

    private void callAnnaAndConnect() {
        assertTrue(CallsManager.getInstance().makeVoiceCall(new URI(ANNA)));
        settle();
        assertTrue(Network.peerAnswers(ANNA, false));
        settle();
    }

    /** The job: a voice call from the dialer rings the peer and connects once the peer answers. */
    @Test
    public void outgoingCallConnectsWhenPeerAnswers() {
        assertTrue(CallsManager.getInstance().makeVoiceCall(new URI(ANNA)));
        settle();
        Call call = engineCall(ANNA);
        assertNotNull(call);
        assertFalse(call.getIncoming());
        assertEquals(Call.State.STATE_CALLING, call.getState());
        // The outgoing call screen is shown
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallsIngoingCallActivity.class.getName(), screen.getComponent().getClassName());

        Network.peerAnswers(ANNA, false);
        settle();
        assertTrue(CallsManager.getInstance().getCurrentCall().isCallEstablished());
    }

    /** The job: an incoming call shows the incoming call screen and connects when answered. */
    @Test
    public void incomingCallAnswered() {
        assertTrue(Network.incomingCall(BRUNO, false));
        settle();
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallsIngoingCallActivity.class.getName(), screen.getComponent().getClassName());

        CallsManager.getInstance().answerCall(new URI(BRUNO));
        settle();
        assertEquals(Call.State.STATE_CONNECTED, engineCall(BRUNO).getState());
        assertTrue(CallsManager.getInstance().getCurrentCall().isCallEstablished());
    }

    /** A rejected call ends at once, and the log keeps it as declined, not missed. */
    @Test
    public void rejectedCallIsNotMissed() {
        Network.incomingCall(BRUNO, false);
        settle();
        CallsManager.getInstance().rejectCall(new URI(BRUNO));
        settle();
        assertNull(engineCall(BRUNO));
        CallEntry entry = lastCallEntry();
        assertEquals(Call.DisconnectedStateReason.REASON_DECLINED, entry.getData().getStateDisconnectedReason());
        assertFalse(entry.isMissed());
        assertTrue(CallsManager.getInstance().getOngoingCalls().isEmpty());
    }

    /** The peer declining ends the outgoing call, and the app forgets it. */
    @Test
    public void peerDeclinesOutgoingCall() {
        CallsManager.getInstance().makeVoiceCall(new URI(ANNA));
        settle();
        Network.peerRejects(ANNA);
        settle();
        assertNull(engineCall(ANNA));
        assertTrue(CallsManager.getInstance().getOngoingCalls().isEmpty());
    }

    /** The job: hold, DTMF keys and hang up act on the call in progress. */
    @Test
    public void ongoingControls() {
        callAnnaAndConnect();

        CallsManager.getInstance().holdCall(new URI(ANNA), null);
        settle();
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, engineCall(ANNA).getAudioStatus());
        CallsManager.getInstance().unholdCall(new URI(ANNA), null);
        settle();
        assertEquals(Call.MediaStatus.MEDIASTATUS_ACTIVE, engineCall(ANNA).getAudioStatus());

        CallsManager.getInstance().dialDTMF(new URI(ANNA), "5");
        CallsManager.getInstance().dialDTMF(new URI(ANNA), "#");
        settle();
        assertEquals("5#", CallEngine.get().dtmfSent());

        CallsManager.getInstance().terminateCurrentCall();
        settle();
        assertNull(engineCall(ANNA));
        assertFalse(lastCallEntry().isMissed());
    }

    /** The job: a voice call becomes a video call once the peer accepts the upgrade, and back. */
    @Test
    public void videoUpgradeAndDowngrade() {
        callAnnaAndConnect();

        CallsManager.getInstance().upgradeToVideoCall();
        settle();
        assertFalse(engineCall(ANNA).getHasVideo());
        Network.peerAnswersCallType(ANNA, true);
        settle();
        assertTrue(engineCall(ANNA).getHasVideo());
        assertTrue(CallsManager.getInstance().getCurrentCall().isVideoCall());

        CallsManager.getInstance().downgradeToVoiceCall();
        settle();
        assertFalse(engineCall(ANNA).getHasVideo());
    }

    /** The job: a second call while one is in progress waits; answering it holds the first one. */
    @Test
    public void callWaitingHoldsFirstCall() {
        callAnnaAndConnect();

        Network.incomingCall(BRUNO, false);
        settle();
        assertEquals(2, CallsManager.getInstance().getOngoingCalls().size());
        CallsManager.getInstance().answerCall(new URI(BRUNO));
        settle();
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, engineCall(ANNA).getAudioStatus());
        assertEquals(Call.State.STATE_CONNECTED, engineCall(BRUNO).getState());
    }

    /** The job: a blind transfer holds the call and hands it over to the destination. */
    @Test
    public void transferHandsCallOver() {
        callAnnaAndConnect();
        final boolean[] transferred = new boolean[1];
        new CallsController().startBlindCallTransfer(new ICallTransferEvent() {
            @Override
            public void onCallTransferred(URI calleePrimaryUri, boolean success) {
                transferred[0] = success;
            }
        }, new URI(BRUNO));
        settle();
        assertTrue(transferred[0]);
        assertNull(engineCall(ANNA));
        assertEquals(1, CallEngine.get().transfers().size());
    }

    /** An incoming call the peer gives up before it is answered is a missed call. */
    @Test
    public void unansweredIncomingCallIsMissed() {
        Network.incomingCall(BRUNO, false);
        settle();
        Network.peerEndsCall(BRUNO);
        settle();
        assertTrue(lastCallEntry().isMissed());
        assertTrue(CallsManager.getInstance().getOngoingCalls().isEmpty());
    }

    private static CallEntry lastCallEntry() {
        CallEntry last = null;
        for (Entry entry : Engine.get().history()) {
            if (entry instanceof CallEntry) {
                last = (CallEntry) entry;
            }
        }
        assertNotNull(last);
        return last;
    }
}
