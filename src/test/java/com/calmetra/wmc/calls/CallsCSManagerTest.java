package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.start;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.calmetra.wmc.Host;
import com.calmetra.wmc.chats.ChatSteps;
import com.calmetra.wmc.chats.ui.SingleChatActivity;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import it.fastweb.tryllo.R;

/** The overlay the app draws over the phone's own call screen during a cellular call. */
@RunWith(RobolectricTestRunner.class)
public class CallsCSManagerTest {

    /** A cellular call from Anna shows the overlay with her call's actions until the call ends; its chat action opens her chat. */
    @Test
    public void overlayFollowsCellularCall() {
        start();
        Network.csCall(ANNA, true);
        Host.settle();
        assertNotNull(overlayView());

        Network.csCallConnected(ANNA);
        Host.settle();
        Host.click(overlayView().findViewById(R.id.chat));
        assertTrue(ChatSteps.settle() instanceof SingleChatActivity);
        assertNotNull(Host.find("Anna Verdi"));
        Network.csCallEnds(ANNA);
        Host.settle();
        assertNull(overlayView());
    }

    /** The overlay's window on screen (the one with the call's actions), or null. */
    private static View overlayView() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.findViewById(R.id.image_share) != null && window.isShown()) {
                return window;
            }
        }
        return null;
    }
}
