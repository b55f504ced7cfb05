package com.calmetra.wmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceBroadcastReceiverTest {

    /** The job: the system's boot broadcast reaches the app's receiver, which starts the background service. */
    @Test
    public void bootStartsTheBackgroundService() {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what the application started by itself
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.settle();

        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(JoynService.class.getName(), started.getComponent().getClassName());
    }
}
