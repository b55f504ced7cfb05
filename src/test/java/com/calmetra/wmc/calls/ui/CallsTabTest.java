package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.answerCallFrom;
import static com.calmetra.wmc.calls.CallsTestSupport.pageShows;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** The Calls tab on a device with contacts: the missed calls' count, the call log and the Missed page. */
@RunWith(RobolectricTestRunner.class)
public class CallsTabTest {

    /** The calls Bruno gives up before they are answered are counted on the Calls tab until the log is seen, and listed as missed, apart from Anna's answered call. */
    @Test
    public void missedCallIsCountedAndListed() {
        start();
        answerCallFrom(ANNA);
        Network.peerEndsCall(ANNA);
        Host.settle();
        for (int i = 0; i < 2; i++) {
            Network.incomingCall(BRUNO, false);
            Host.settle();
            Network.peerEndsCall(BRUNO);
            Host.settle();
        }
        TextView badge = (TextView) ((View) Host.find("Calls").getParent()).findViewById(R.id.tab_unread_count);
        assertEquals("2", badge.getText().toString());

        Host.click("Calls");
        assertFalse(badge.isShown());
        assertTrue(pageShows(R.id.vp_calls, "Missed voice call"));
        assertTrue(pageShows(R.id.vp_calls, "Anna Verdi"));

        Host.click("Missed");
        assertTrue(pageShows(R.id.vp_calls, "Bruno Neri"));
        assertFalse(pageShows(R.id.vp_calls, "Anna Verdi"));
    }

    /** Anna's and Bruno's calls, picked in Delete calls, leave the log once Delete is confirmed. */
    @Test
    public void twoPickedCallsAreDeleted() {
        start();
        answerCallFrom(ANNA);
        Network.peerEndsCall(ANNA);
        Network.incomingCall(BRUNO, false);
        Host.settle();
        Network.peerEndsCall(BRUNO);
        Host.settle();
        Host.click("Calls");
        ChatSteps.menu("Delete calls");
        ChatSteps.tap("Anna Verdi");
        ChatSteps.tap("Bruno Neri");
        ChatSteps.tap("Delete");
        ChatSteps.tap("Continue");
        assertFalse(pageShows(R.id.vp_calls, "Anna Verdi"));
        assertFalse(pageShows(R.id.vp_calls, "Bruno Neri"));
    }
}
