package com.calmetra.wmc.media.ringtones;

import static com.calmetra.wmc.media.MediaSteps.ANNA;
import static com.calmetra.wmc.media.MediaSteps.start;
import static com.calmetra.wmc.media.MediaSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.calmetra.wmc.Host;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.stub.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ringtones: the general ones from Settings, and a contact's own notification sound from its profile. */
@RunWith(RobolectricTestRunner.class)
public class CustomRingtonesManagerTest {

    /**
     * Settings, Notifications: the rows show the device's default sounds; the notification
     * and the call ringtones are picked in the system's picker and show their titles.
     */
    @Test
    public void notificationAndCallRingtonesArePicked() throws Exception {
        start();
        tap("More");
        tap("Notifications");
        tap("Notification sound", "Soft Chime");
        Host.answerFromElsewhere(Host.soundPicked("Pebble"));
        assertNotNull(Host.find("Pebble"));
        tap("Ringtone", "Harbour Bells");
        assertEquals(RingtoneManager.TYPE_RINGTONE, Host.startedElsewhere().get(Host.startedElsewhere().size() - 1)
                .getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
        Host.answerFromElsewhere(Host.soundPicked("Old Phone"));
        assertNotNull(Host.find("Old Phone"));
    }

    /** Anna's profile: her own notification sound is picked and shown; her messages sound with it. */
    @Test
    public void contactsOwnSoundIsShownAndUsedForItsNotifications() throws Exception {
        Host.addContact("Anna Rossi", ANNA);
        start();
        tap("Contacts");
        tap("Rossi");
        tap("Default");
        Intent picked = Host.soundPicked("Pebble");
        Host.answerFromElsewhere(picked);
        assertNotNull(Host.find("Notification sound"));
        assertNotNull(Host.find("Pebble"));

        Network.incomingChatMessage(new URI(ANNA), "Hi");
        Host.settle();
        assertEquals(picked.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI), soundOf("Hi"));
    }

    /** The sound of the notification that shows text. */
    private static Uri soundOf(String text) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.contentEquals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification.sound;
            }
        }
        throw new AssertionError("no notification reads " + text);
    }
}
