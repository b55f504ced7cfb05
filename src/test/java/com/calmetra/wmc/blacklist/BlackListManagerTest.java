package com.calmetra.wmc.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.ContactsTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Block and unblock contacts and services.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListManagerTest {

    private static final URI ANNA = new URI("tel:+391234567");

    private final List<Boolean> mResults = new ArrayList<>();

    private final BlacklistAPI.BlacklistOperationCallback mCallback = new BlacklistAPI.BlacklistOperationCallback() {
        @Override
        public void onBlacklistOperation(URI peer, boolean success, long oldMask, long newMask) {
            mResults.add(success);
        }
    };

    @Before
    public void setUp() {
        ContactsTestSupport.freshEngine();
        // The capabilities manager gives each service its blacklist tags
        CapabilitiesManager.getInstance();
    }

    /** The job: blocking a number blocks each of its services, unblocking frees them again. */
    @Test
    public void blockedNumberIsBlockedForItsServicesUntilUnblocked() {
        IBlackListManager manager = BlackListManager.getInstance();
        assertFalse(manager.isBlocked(ANNA, CapabilityService.IM));

        manager.block(ANNA, mCallback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mResults.size());
        assertTrue(mResults.get(0));
        assertTrue(manager.isBlocked(ANNA, CapabilityService.IM));
        assertTrue(manager.isBlocked(ANNA, CapabilityService.IP_VOICE_CALL));
        assertTrue(manager.hasBlockedContacts(false));

        manager.unblock(ANNA, mCallback);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isBlocked(ANNA, CapabilityService.IM));
        assertFalse(manager.hasBlockedContacts(false));
    }

    /** Unblocking one service leaves the number blocked for the others. */
    @Test
    public void unblockingOneServiceKeepsTheOthersBlocked() {
        IBlackListManager manager = BlackListManager.getInstance();
        manager.block(ANNA, mCallback);
        manager.unblock(ANNA, CapabilityService.IM, mCallback);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(manager.isBlocked(ANNA, CapabilityService.IM));
        assertTrue(manager.isBlocked(ANNA, CapabilityService.IP_VIDEO_CALL));
        assertTrue(BlacklistAPI.getBlacklist().containsKey(ANNA));
    }

    /** Toggling a service blocks it when free and frees it when blocked. */
    @Test
    public void toggleFlipsOneService() {
        IBlackListManager manager = BlackListManager.getInstance();
        manager.toggleBlocked(ANNA, CapabilityService.FILE_TRANSFER, mCallback);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isBlocked(ANNA, CapabilityService.FILE_TRANSFER));
        assertFalse(manager.isBlocked(ANNA, CapabilityService.IM));

        manager.toggleBlocked(ANNA, CapabilityService.FILE_TRANSFER, mCallback);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isBlocked(ANNA, CapabilityService.FILE_TRANSFER));
        assertTrue(BlacklistAPI.getBlacklist().isEmpty());
    }
}
