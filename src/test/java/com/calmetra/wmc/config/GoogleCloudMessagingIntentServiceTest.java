package com.calmetra.wmc.config;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.calmetra.wmc.UserSteps;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingIntentServiceTest {

    /**
     * With the app set up earlier (the operator's configuration kept) and nothing of it
     * running, as after the phone restarts, a push message wakes the background service, which
     * starts the engine.
     */
    @Test
    public void pushMessageStartsTheEngine() {
        UserSteps.phoneRestartedWithTheAppSetUp();
        assertEquals(ServiceManagerData.State.STATE_NOT_INITIALIZED, ServiceManagerAPI.getState());

        UserSteps.systemBroadcasts(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "wake up"));

        assertEquals(ServiceManagerData.State.STATE_ENABLED, ServiceManagerAPI.getState());
    }
}
