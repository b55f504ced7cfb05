/*
 * Answers Bruno's call while Anna's is ongoing and checks that the engine's audio status for each
 * peer and the two names on the ongoing call screen follow the swap and merge buttons. Both tests
 * use the CallsTestSupport steps, which start the app with both peers able to make IP calls.
 */
package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.BRUNO;
import static com.calmetra.wmc.calls.CallsTestSupport.answerCallFrom;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import it.fastweb.tryllo.R;

/** A second call during a call: answering it holds the first, the user swaps between them and merges them into a conference. */
@RunWith(RobolectricTestRunner.class)
public class CallWaitingTest {

    /** Call waiting, hold by swapping, and a merge of the two calls. */
    @Test
    public void waitingCallIsAnsweredSwappedAndMerged() {
        start();
        answerCallFrom(ANNA);
        // Answering the second call puts the first one on local hold. call_contact names the
        // active call and ongoing_call_contact_name names the held one.
        answerCallFrom(BRUNO);
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, engineCall(ANNA).getAudioStatus());
        assertEquals(Call.MediaStatus.MEDIASTATUS_ACTIVE, engineCall(BRUNO).getAudioStatus());
        assertEquals("Bruno Neri", text(R.id.call_contact));
        assertEquals("Anna Verdi", text(R.id.ongoing_call_contact_name));

        // Swapping reverses the statuses and the two names.
        click(R.id.ongoing_call_swap_call_button);
        assertEquals(Call.MediaStatus.MEDIASTATUS_ACTIVE, engineCall(ANNA).getAudioStatus());
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, engineCall(BRUNO).getAudioStatus());
        assertEquals("Anna Verdi", text(R.id.call_contact));
        assertEquals("Bruno Neri", text(R.id.ongoing_call_contact_name));

        // After the merge, the engine has no single call with either peer. Exactly one conference
        // replaces them, and its label joins both names.
        click(R.id.ongoing_call_merge_call_button);
        assertNull(engineCall(ANNA));
        assertNull(engineCall(BRUNO));
        assertEquals(1, CallEngine.get().conferences().size());
        assertEquals("Anna Verdi, Bruno Neri", text(R.id.call_contact));
    }

    /** Once the swap is done, the swap button no longer shows its loading state. */
    @Test
    public void swapButtonLeavesLoadingStateWhenSwapped() {
        start();
        answerCallFrom(ANNA);
        answerCallFrom(BRUNO);

        // click settles before returning, so the swap has finished before the button's state is
        // read.
        click(R.id.ongoing_call_swap_call_button);

        assertEquals(Call.MediaStatus.MEDIASTATUS_ACTIVE, engineCall(ANNA).getAudioStatus());
        int[] state = Host.top().findViewById(R.id.ongoing_call_swap_call_button).getDrawableState();
        // The states go in as the failure message, so a failing run shows which states the button
        // still had.
        assertFalse(Arrays.toString(state), Arrays.stream(state).anyMatch(s -> s == R.attr.state_loading));
    }
}
