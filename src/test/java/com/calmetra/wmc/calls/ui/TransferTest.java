/*
 * Runs a supervised transfer end to end: while Anna's answered call is held locally, the user
 * calls Bruno, and once he answers the user hands Anna over to him. The checks confirm one
 * transfer recorded by the engine, both calls gone and the app back on its tab screen.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.TabNavActivity;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** Supervised call transfer: the user calls the destination first, then hands the call over to it. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /** Anna's call is transferred to Bruno, picked from the contacts, once Bruno has answered. */
    @Test
    public void callIsTransferredAfterConsultation() {
        start();
        answerCallFrom(ANNA);
        click(R.id.btn_call_transfer);
        Host.click("Bruno");
        // Picking Bruno places a new call to him, shown by name on the outgoing screen.
        assertEquals("Bruno Neri", text(R.id.tv_name));
        assertEquals(Call.MediaStatus.MEDIASTATUS_LOCAL_HOLD, engineCall(ANNA).getAudioStatus());

        Network.peerAnswers(BRUNO, false);
        Host.settle();
        // After Bruno answers, the screen names Anna as the caller to be handed over.
        assertEquals("Anna Verdi", text(R.id.ongoing_call_contact_name));
        click(R.id.ongoing_call_transfer_call_button);
        // Exactly one transfer request reaches the engine.
        assertEquals(1, CallEngine.get().transfers().size());
        assertNull(engineCall(ANNA));
        assertNull(engineCall(BRUNO));
        assertTrue(Host.top() instanceof TabNavActivity);
    }
}
