package com.calmetra.wmc.calls;

import static com.calmetra.wmc.calls.CallsTestSupport.ANNA;
import static com.calmetra.wmc.calls.CallsTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.callcomposer.CallComposerData;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.calls.cb.ICallComposerDeliveryUpdateData;
import com.calmetra.wmc.calls.entities.LocalCallComposerData;
import com.calmetra.wmc.config.ConfigurationCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Call composer: what a caller sends with a call (subject, importance) reaches the callee, and
 * what this device sends reaches the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class CallComposerTest {

    @Before
    public void setUp() {
        CallsTestSupport.freshRegisteredEngine();
        // The operator's configuration allows the RCS extensions (call composer)
        Engine.get().config.put("/application/services/allowrcsextensions", "1");
        ConfigurationCache.INSTANCE.onConfigChangedEvent(ConfigAPI.getConfiguration(), false);
        // What the app does once registered with call composer available
        CallsManager.getInstance().subscribeCallComposer();
        settle();
    }

    /** The job: the callee gets the caller's subject and importance with the incoming call. */
    @Test
    public void calleeGetsCallerData() {
        Network.incomingCallComposer(ANNA, "Dinner tonight?", true, null);
        settle();
        Network.incomingCall(ANNA, false);
        settle();
        LocalCallComposerData data = CallsManager.getInstance().getCallComposerManager().getCallComposerData(new URI(ANNA));
        assertNotNull(data);
        assertEquals("Dinner tonight?", data.getData().getSubject());
        assertEquals(CallComposerData.CallImportance.IMPORTANT, data.getData().getImportance());
        assertTrue(data.hasData());
    }

    /** Data this device sends goes over the session to the peer, and is delivered once the peer has it. */
    @Test
    public void sentDataReachesPeer() {
        final List<CallComposerData> delivered = new ArrayList<>();
        CallsManager.getInstance().subscribeCallComposerDeliveryEvent(new ICallComposerDeliveryUpdateData() {
            @Override
            public void onDeliveryUpdate(URI sender, CallComposerData data) {
                delivered.add(data);
            }
        });
        CallComposerData data = new CallComposerData();
        data.setPeer(new URI(ANNA));
        data.setSubject("Urgent: the keys");
        data.setImportance(CallComposerData.CallImportance.IMPORTANT);
        CallsManager.getInstance().getCallComposerManager().sendCallComposer(new LocalCallComposerData(data), new URI(ANNA));
        settle();
        assertEquals("Urgent: the keys", Network.callComposerSentTo(ANNA).get(0).getSubject());
        assertTrue(delivered.isEmpty());

        Network.peerReceivesCallComposer(ANNA);
        settle();
        assertEquals(1, delivered.size());
    }
}
