package com.calmetra.wmc.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.control.ControlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudMessagingIntentServiceTest {

    private static class Service extends GoogleCloudMessagingIntentService {
        void handle(Intent intent) {
            onHandleIntent(intent);
        }
    }

    /** The job: a push message wakes the background service while the app still needs its start. */
    @Test
    public void pushMessageStartsTheServiceOnlyWhenNeeded() {
        ServiceController<Service> controller = Robolectric.buildService(Service.class).create();
        Service service = controller.get();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("message", "wake up");

        service.handle(push);
        Intent started = shadowOf(service).getNextStartedService();
        if (ControlManager.getInstance().requiresInit()) {
            assertEquals(JoynService.class.getName(), started.getComponent().getClassName());
        } else {
            assertNull(started);
        }

        Intent deleted = new Intent("com.google.android.c2dm.intent.RECEIVE");
        deleted.putExtra("message_type", "deleted_messages");
        deleted.putExtra("total_deleted", "3");
        service.handle(deleted);
        assertNull(shadowOf(service).getNextStartedService());
    }
}
