package com.calmetra.wmc.blacklist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.blacklist.ui.BlockedServicesActivity;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.ContactsTestSupport;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.utils.IntentCreator;

import it.fastweb.tryllo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The blocked services screen of a number.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedServicesActivityTest {

    private static final String ANNA = "+391234567";

    @Before
    public void setUp() {
        ContactsTestSupport.grantPermissions();
        ContactsTestSupport.freshEngine();
        CapabilitiesManager.getInstance();
    }

    /** The job: tapping a service of the number blocks it, tapping again unblocks it. */
    @Test
    public void tappingAServiceTogglesItsBlock() {
        BlockedServicesActivity activity = Robolectric.buildActivity(BlockedServicesActivity.class,
                IntentCreator.Blacklist.manageBlockedServices(RuntimeEnvironment.getApplication(), new PhoneNumber(ANNA)))
                .setup().get();
        ContactsTestSupport.settle();
        ListView services = (ListView) activity.findViewById(R.id.lv_services);
        assertNotNull(services);
        shadowOf(services).populateItems();
        // Row 0 is the number, then one row per blockable service (chat first)
        assertTrue(services.getAdapter().getCount() >= 2);

        shadowOf(services).performItemClick(1);
        ContactsTestSupport.settle();
        assertTrue(BlackListManager.getInstance().isBlocked(new URI(ANNA), CapabilityService.IM));

        shadowOf(services).performItemClick(1);
        ContactsTestSupport.settle();
        assertFalse(BlackListManager.getInstance().isBlocked(new URI(ANNA), CapabilityService.IM));
    }
}
