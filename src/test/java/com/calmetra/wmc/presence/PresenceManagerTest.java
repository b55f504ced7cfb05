package com.calmetra.wmc.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Engine;
import com.dortatra.wcl.stub.Network;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * My profile and presence: the alias the user saves is published, peers' presence is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceManagerTest {

    private static final String ME = "+391111111";
    private static final String ANNA = "+391234567";

    @Before
    public void setUp() {
        ContactsTestSupport.freshEngine();
        Engine.get().msisdn = ME;
    }

    /** The job: the alias saved in my profile is published by the engine and stored by the app. */
    @Test
    public void savedAliasIsPublished() {
        IPresenceManager manager = PresenceManager.getInstance();
        PresenceData mine = manager.getMyProfile();
        assertEquals(-1, mine.getId());

        mine.setAlias("Marco");
        manager.saveProfile(mine);
        ContactsTestSupport.settle();

        PresenceData published = PresenceAPI.getOwnPresenceData();
        assertEquals("Marco", published.getAlias());
        assertNotEquals(-1, published.getId());
        assertEquals("Marco", manager.getMyProfile().getAlias());
        assertEquals("Marco", Preferences.getStoredUserAlias());
    }

    /** A peer's presence reported by the network is kept once the app asked for it. */
    @Test
    public void peerPresenceIsLoadedIntoTheCache() {
        Network.peerPresence(ANNA, "Anna", null);
        IPresenceManager manager = PresenceManager.getInstance();
        ArrayList<URI> uris = new ArrayList<>();
        uris.add(new URI(ANNA));
        final boolean[] loaded = new boolean[1];
        boolean cached = manager.loadCacheForURIs(uris, new PresenceManagerImpl.ICacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
                loaded[0] = true;
            }
        });
        ContactsTestSupport.settle();

        assertTrue(!cached && loaded[0]);
        PresenceData anna = manager.getPresenceData(new URI(ANNA));
        assertNotNull(anna);
        assertEquals("Anna", anna.getAlias());
        assertNull(manager.getBitmapForURI(new URI(ANNA)));
    }
}
