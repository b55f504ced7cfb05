package com.calmetra.wmc.calls.ui;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.click;
import static com.calmetra.wmc.calls.CallsTestSupport.engineCall;
import static com.calmetra.wmc.calls.CallsTestSupport.shown;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static com.calmetra.wmc.calls.CallsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.fastweb.tryllo.R;

/** Video calls: from the keypad, switching camera, down to voice and up to video again. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    /** A video call from the keypad's video key; the user switches camera, goes down to voice and back up once Anna accepts. */
    @Test
    public void videoCallFromKeypad() {
        start();
        Host.click("Calls");
        Host.click("Dialer");
        for (char key : "391234567".toCharArray()) {
            Host.click(String.valueOf(key));
        }
        click(R.id.bt_left_action);
        assertTrue(engineCall(ANNA).getHasVideo());
        Network.peerAnswers(ANNA, true);
        Host.settle();
        assertTrue(engineCall(ANNA).getHasVideo());

        // The device's front camera films first; the switch button takes the back one
        assertEquals(VideoCaptureAPI.CameraFacing.FrontCamera, VideoCaptureAPI.getCurrentCamera());
        click(R.id.cof_iv_switch_camera);
        assertEquals(VideoCaptureAPI.CameraFacing.BackCamera, VideoCaptureAPI.getCurrentCamera());

        // The controls fade out over the video; a touch brings them back
        assertFalse(shown(R.id.upgrade_downgrade_action));
        tap(R.id.cof_fl_content_share_container);
        click(R.id.upgrade_downgrade_action);
        assertFalse(engineCall(ANNA).getHasVideo());

        click(R.id.upgrade_downgrade_action);
        assertFalse(engineCall(ANNA).getHasVideo());
        Network.peerAnswersCallType(ANNA, true);
        Host.settle();
        assertTrue(engineCall(ANNA).getHasVideo());
    }
}
