package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.answerCallFrom;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.listShows;
import static com.calmetra.wmc.calls.CallsTestSupport.longPress;
import static com.calmetra.wmc.calls.CallsTestSupport.scrollDown;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.tapAction;
import static com.calmetra.wmc.calls.CallsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.calls.conference.ConferenceParticipantsActivity;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** A conference made from a call by adding a participant; participants joining and leaving; the participants screen. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {

    /** Bruno added to Anna's call makes a conference; he reads as invited until he joins; he leaves; the call log's conference lists who was in it. */
    @Test
    public void participantAddedJoinsAndLeaves() {
        start();
        answerCallFrom(ANNA);
        click(R.id.btn_add_participants);
        scrollDown(R.id.contacts_list);
        Host.click("Bruno");
        tapAction("Done");
        // The conference has no subject: the user calls anyway
        Host.click("Continue");
        assertNull(engineCall(ANNA));
        assertEquals("Anna Verdi, Bruno Neri", text(R.id.call_contact));
        URI conference = CallEngine.get().conferences().get(0).getUri();
        assertTrue(listShowsParticipant("Invited"));

        Network.peerJoinsConference(conference, BRUNO);
        Host.settle();
        assertTrue(listShowsParticipant("Bruno Neri"));
        // Anna, merged in, and Bruno, joined, read as joined
        assertFalse(listShowsParticipant("Invited"));
        Network.peerLeavesConference(conference, BRUNO);
        Host.settle();
        assertFalse(listShowsParticipant("Bruno Neri"));
        assertEquals("Anna Verdi", text(R.id.call_contact));

        click(R.id.terminate_call_action);
        assertTrue(CallEngine.get().conferences().isEmpty());
        Host.click("Calls");
        longPress(R.id.calllog_list, "Conference call");
        Host.click("Participants");
        assertTrue(Host.top() instanceof ConferenceParticipantsActivity);
        assertTrue(listShows(R.id.participantsGridView, "Anna Verdi"));
    }

    /** Bruno's video call, answered while Anna's voice call goes on hold, merged with hers makes a conference, which End call ends. */
    @Test
    public void videoCallMergedWithVoiceCall() {
        start();
        answerCallFrom(ANNA);
        Network.incomingCall(BRUNO, true);
        Host.settle();
        click(R.id.b_ingoing_call_answer);
        click(R.id.ongoing_call_merge_call_button);
        assertEquals("Anna Verdi, Bruno Neri", text(R.id.call_contact));
        click(R.id.terminate_call_action);
        assertTrue(CallEngine.get().conferences().isEmpty());
    }

    private static boolean listShowsParticipant(String name) {
        return listShows(R.id.cof_fl_conference_holder, name);
    }
}
