/*
 * Answers a call from Anna and presses each control on the ongoing call screen, checking the
 * effect through the call engine, the Android AudioManager and the text shown rather than through
 * the screen alone. The quality label reads " GOOD" with a leading space at first; a report with a
 * poor score replaces it, while a report where both scores are unknown leaves it as it was.
 */
package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.answerCallFrom;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.CallEngine;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** The ongoing call screen's controls: mute, loudspeaker, the keypad's tones and the call quality shown. */
@RunWith(RobolectricTestRunner.class)
public class OngoingCallControlsTest {

    /** During Anna's call the user mutes, turns the loudspeaker on, sends tones from the keypad and sees the quality drop. */
    @Test
    public void controlsActOnTheCall() {
        start();
        answerCallFrom(ANNA);

        click(R.id.toggle_sound_action);
        // Mute is checked as a microphone volume of 0 on the call's URI.
        assertEquals(0, CallAPI.getMicVolume(new URI(ANNA)));

        click(R.id.sound_loudspeaker_action);
        // The loudspeaker is checked both on the system audio service and on the button's selected
        // state.
        assertTrue(((AudioManager) Host.top().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        assertTrue(Host.top().findViewById(R.id.sound_loudspeaker_action).isSelected());

        // The keypad has to be opened first, or the digit keys are not on screen to be found by
        // text.
        click(R.id.show_call_dialer_action);
        Host.click("5");
        Host.click("#");
        // Tones are recorded in the order sent, so "5" then "#" gives "5#".
        assertEquals("5#", CallEngine.get().dtmfSent());

        assertEquals(" GOOD", text(R.id.call_signal_strength));
        Network.callQuality(ANNA, CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_POOR,
                CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN);
        // Without settling, the label would still show the earlier quality.
        Host.settle();
        assertEquals(" POOR", text(R.id.call_signal_strength));
        // An unknown score leaves the quality shown
        Network.callQuality(ANNA, CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN,
                CallDefinitions.MeanOpinionScore.MEAN_OPINION_SCORE_UNKNOWN);
        Host.settle();
        assertEquals(" POOR", text(R.id.call_signal_strength));
    }
}
