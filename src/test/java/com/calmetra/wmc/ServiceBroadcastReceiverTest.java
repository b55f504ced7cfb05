package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceBroadcastReceiverTest {

    /**
     * With the app set up earlier (the operator's configuration kept), the phone's boot
     * starts the background service, which starts the engine.
     */
    @Test
    public void bootStartsTheEngine() {
        UserSteps.phoneRestartedWithTheAppSetUp();

        UserSteps.systemBroadcasts(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
    }
}
