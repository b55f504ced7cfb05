package com.calmetra.wmc.capabilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.contacts.ContactsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Capabilities discovery: what the network says of a peer reaches the app's listeners and cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesManagerTest {

    private static final String ANNA = "+391234567";
    private static final String BRUNO = "+397654321";

    private final List<Capabilities> mUpdates = new ArrayList<>();

    private final ISpecificCapabilitiesListener mListener = new ISpecificCapabilitiesListener() {
        @Override
        public void onCapabilitiesUpdate(Capabilities capabilities) {
            mUpdates.add(capabilities);
        }
    };

    @Before
    public void setUp() {
        ContactsTestSupport.freshEngine();
    }

    /** The job: fetching a peer's capabilities gives what the network reported for it. */
    @Test
    public void fetchedCapabilitiesAreThoseTheNetworkReported() {
        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "IPCALL");
        ContactsTestSupport.settle();

        CapabilitiesManager.getInstance().fetchCapabilities(new URI(ANNA), mListener, true);
        ContactsTestSupport.settle();

        assertEquals(1, mUpdates.size());
        Capabilities caps = mUpdates.get(0);
        assertTrue(caps.isRCSe());
        assertTrue(caps.isOnline());
        assertTrue(caps.hasVOIPCall());
        assertFalse(caps.hasVideoOIPCall());
        // The answer is cached for later lookups
        assertSame(caps, CapabilitiesManager.getInstance().retrieveCapabilities(new URI(ANNA), false, null));
    }

    /** A peer the network never described is not an RCS user. */
    @Test
    public void unknownPeerIsNotRcs() {
        CapabilitiesManager.getInstance().fetchCapabilities(new URI(BRUNO), mListener, true);
        ContactsTestSupport.settle();

        assertEquals(1, mUpdates.size());
        assertFalse(mUpdates.get(0).isRCSe());
        assertFalse(mUpdates.get(0).isOnline());
    }

    /** A change the network reports later reaches the general listeners and the number's listeners. */
    @Test
    public void laterChangeReachesSubscribers() {
        final List<Capabilities> general = new ArrayList<>();
        ICapabilitiesManager manager = CapabilitiesManager.getInstance();
        manager.subscribeGeneralCapabilitiesUpdatedEvent(new IGeneralCapabilitiesListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities) {
                general.add(capabilities);
            }

            @Override
            public void onCapabilitiesListUpdate(List<Capabilities> listCapabilities) {
                general.addAll(listCapabilities);
            }
        });
        manager.subscribeSpecificCapabilitiesUpdatedEvent(new URI(ANNA), mListener);

        Network.peerCapabilities(ANNA, "RCSEENABLED", "RCSIM", "VIDEO");
        ContactsTestSupport.settle();

        assertEquals(1, general.size());
        assertTrue(general.get(0).hasVideoOIPCall());
        assertEquals(1, mUpdates.size());
        Capabilities cached = manager.retrieveCapabilities(new URI(ANNA), false, null);
        assertNotNull(cached);
        assertTrue(cached.isRCSe());
    }
}
