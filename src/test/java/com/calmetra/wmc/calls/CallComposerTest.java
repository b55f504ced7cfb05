package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.answerCallFrom;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.longPress;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.text;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** Call composer: a subject and an urgent mark sent before the call, and those a caller sends shown to the callee. */
@RunWith(RobolectricTestRunner.class)
public class CallComposerTest {

    /** The job: from the call log the user composes an urgent call to Anna; Bruno's urgent subject shows on his incoming call. */
    @Test
    public void composedCallsBothWays() {
        start();
        answerCallFrom(ANNA);
        click(R.id.terminate_call_action);
        Host.click("Calls");
        longPress(R.id.calllog_list, "Anna Verdi");
        Host.click("Call composer");
        ((EditText) Host.top().findViewById(R.id.call_composer_edittext)).setText("Dinner tonight?");
        click(R.id.call_composer_urgent_button);
        click(R.id.call_composer_voice_call_button);
        assertEquals("Anna Verdi", text(R.id.tv_name));
        assertEquals("Urgent call", text(R.id.ingoing_call_status));
        CallComposerData sent = Network.callComposerSentTo(ANNA).get(0);
        assertEquals("Dinner tonight?", sent.getSubject());
        assertEquals(CallComposerData.CallImportance.IMPORTANT, sent.getImportance());
        Network.peerRejects(ANNA);
        Host.settle();

        Network.incomingCallComposer(BRUNO, "Lunch?", true, null);
        Network.incomingCall(BRUNO, false);
        Host.settle();
        assertEquals("Bruno Neri", text(R.id.tv_name));
        assertEquals("Urgent call", text(R.id.ingoing_call_status));
        assertEquals("Lunch?", text(R.id.tvCallComposerSubject));
    }
}
