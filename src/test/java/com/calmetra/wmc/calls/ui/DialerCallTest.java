package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.listShows;
import static com.calmetra.wmc.calls.CallsTestSupport.shown;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.TabNavActivity;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** The dialer: keys search the contacts, Call places a voice call through the outgoing and ongoing call screens. */
@RunWith(RobolectricTestRunner.class)
public class DialerCallTest {

    /** Keys of Anna's name find her (her row reads "Anna Verdi"); her number typed on the keypad is called, her phone rings, she answers, the user hangs up. */
    @Test
    public void keypadSearchesAndCalls() {
        start();
        Host.click("Calls");
        Host.click("Dialer");
        for (char key : "2662".toCharArray()) {
            Host.click(String.valueOf(key));
        }
        assertTrue(listShows(R.id.call_search_contacts, "Anna"));
        assertFalse(listShows(R.id.call_search_contacts, "Bruno"));
        View list = Host.top().findViewById(R.id.call_search_contacts);
        assertTrue("reads Anna Verdi", Host.find(list, "Verdi").getLeft() > Host.find(list, "Anna").getRight());

        for (int i = 0; i < 4; i++) {
            click(R.id.ic_eraser);
        }
        for (char key : "391234567".toCharArray()) {
            Host.click(String.valueOf(key));
        }
        click(R.id.bt_call);
        // The outgoing call screen: dialling Anna, nothing to answer
        assertEquals("Anna Verdi", text(R.id.tv_name));
        assertEquals("Dialling…", text(R.id.tv_call_state));
        assertFalse(shown(R.id.b_ingoing_call_answer));
        assertEquals(Call.State.STATE_CALLING, engineCall(ANNA).getState());
        Network.peerRinging(ANNA);
        Host.settle();
        assertEquals("Ringing", text(R.id.tv_call_state));

        Network.peerAnswers(ANNA, false);
        Host.settle();
        assertEquals("Anna Verdi", text(R.id.call_contact));
        assertEquals(Call.State.STATE_CONNECTED, engineCall(ANNA).getState());

        click(R.id.terminate_call_action);
        assertNull(engineCall(ANNA));
        assertTrue(Host.top() instanceof TabNavActivity);

        // The dialer's guide shows over the screen: the user touches it away, calls Bruno and ends
        // the call while it rings: cancelled, not declined by him
        assertNotNull(Host.find("Add a subject or picture to your call"));
        Host.touch(Host.dialogOnScreen().getWindow().getDecorView(), 0);
        Host.settle();
        for (char key : "397654321".toCharArray()) {
            Host.click(String.valueOf(key));
        }
        click(R.id.bt_call);
        Network.peerRinging(BRUNO);
        Host.settle();
        click(R.id.b_ingoing_call_reject);
        assertNull(engineCall(BRUNO));
        assertNull(Host.find("Call declined"));
    }

    /** The operator allows one call at a time (a maximum of 0 simultaneous calls); the user's call to Anna from the keypad is placed. */
    @Test
    public void singleCallOperatorPlacesCall() {
        Network.operatorConfig("/wcl/call/maxsimultaneous", "0");
        start();
        Host.click("Calls");
        Host.click("Dialer");
        for (char key : "391234567".toCharArray()) {
            Host.click(String.valueOf(key));
        }
        click(R.id.bt_call);
        assertEquals("Anna Verdi", text(R.id.tv_name));
        assertEquals(Call.State.STATE_CALLING, engineCall(ANNA).getState());
    }
}
