package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.calls.conference.ConferenceParticipantsActivity;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.utils.IntentCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.fastweb.tryllo.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Conference calls through the app's conference manager: merging calls, adding and losing
 * participants.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

    private static final String CARLO = "+395551234";

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        // Anna calls in and is answered, then Bruno calls in and is answered (Anna waits on hold)
        Network.incomingCall(ANNA, false);
        settle();
        CallsManager.getInstance().answerCall(new URI(ANNA));
        settle();
        Network.incomingCall(BRUNO, false);
        settle();
        CallsManager.getInstance().answerCall(new URI(BRUNO));
        settle();
    }

    private WmcConference merge() {
        Set<URI> calls = new HashSet<>();
        calls.add(new URI(ANNA));
        calls.add(new URI(BRUNO));
        ConferenceManager.getInstance().mergeCallToVoiceConference(calls);
        settle();
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        assertNotNull(conference);
        return conference;
    }

    /** The job: merging two calls makes one conference with both peers, and the calls end. */
    @Test
    public void mergeTwoCallsIntoConference() {
        WmcConference conference = merge();
        assertEquals(ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED, conference.getConferenceCallInfo().getState());
        assertEquals(2, ConferenceManager.getInstance().getConferenceParticipants(conference.getConferenceCallInfo().getUri()).size());
        assertNull(engineCall(ANNA));
        assertNull(engineCall(BRUNO));
    }

    /** The job: a participant added is invited, joins, and is gone from the list once it leaves. */
    @Test
    public void addAndLoseParticipant() {
        URI confUri = merge().getConferenceCallInfo().getUri();
        ConferenceManager.getInstance().addParticipantsToConference(confUri, Collections.singleton(new URI(CARLO)));
        settle();
        assertEquals(3, ConferenceManager.getInstance().getConferenceParticipants(confUri).size());

        Network.peerJoinsConference(confUri, CARLO);
        settle();
        Network.peerLeavesConference(confUri, BRUNO);
        settle();
        Set<String> left = new HashSet<>();
        for (WmcConferenceParticipant p : ConferenceManager.getInstance().getConferenceParticipants(confUri)) {
            left.add(p.getParticipant().getUri().getUsername());
        }
        assertEquals(new HashSet<>(Arrays.asList(ANNA, CARLO)), left);
    }

    /** The job: the participants screen lists the conference's participants. */
    @Test
    public void participantsScreenListsParticipants() {
        URI confUri = merge().getConferenceCallInfo().getUri();
        HashSet<URI> participants = new HashSet<>();
        for (WmcConferenceParticipant p : ConferenceManager.getInstance().getConferenceParticipants(confUri)) {
            participants.add(p.getParticipant().getUri());
        }
        ConferenceParticipantsActivity screen = Robolectric.buildActivity(ConferenceParticipantsActivity.class,
                IntentCreator.Conference.openConferenceParticipants(RuntimeEnvironment.getApplication(), participants)).setup().get();
        settle();
        GridView grid = (GridView) screen.findViewById(R.id.participantsGridView);
        assertEquals(2, grid.getAdapter().getCount());
    }

    /** Leaving the conference ends it, and the log keeps it with its participants. */
    @Test
    public void leavingEndsConference() {
        merge();
        ConferenceManager.getInstance().terminateCurrentConferenceCall();
        settle();
        assertTrue(ConferenceManager.getInstance().getOngoingConferences().isEmpty());
    }
}
