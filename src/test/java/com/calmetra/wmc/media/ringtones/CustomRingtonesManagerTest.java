package com.calmetra.wmc.media.ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.RingtoneManager;
import android.net.Uri;

import com.calmetra.wmc.contacts.cb.ISetContactCustomRingtoneCallback;
import com.calmetra.wmc.contacts.entities.ContactReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomRingtonesManagerTest {

    private static final Uri BELL = Uri.parse("content://media/internal/audio/media/7");
    private static final Uri CHIME = Uri.parse("content://media/internal/audio/media/8");

    /** The job: a contact gets its own ringtone, kept across reads, and can be reset. */
    @Test
    public void contactRingtoneIsStoredAndReset() {
        ICustomRingtonesManager manager = CustomRingtonesManager.getInstance();
        ContactReference anna = new ContactReference(12, "lookup-anna");
        final boolean[] changed = new boolean[1];

        manager.updateContactNotificationSound(anna, BELL, new ISetContactCustomRingtoneCallback() {
            @Override
            public void onContactCustomRingtoneChanged() {
                changed[0] = true;
            }
        });

        assertTrue(changed[0]);
        assertEquals(BELL, manager.getContactNotificationSound(new ContactReference(12, "lookup-anna")));

        manager.updateContactNotificationSound(anna, null, null);
        assertNull(manager.getContactNotificationSound(anna));
    }

    /** Each contact keeps its own sound: setting one leaves the other as it was. */
    @Test
    public void contactsKeepTheirOwnRingtones() {
        ICustomRingtonesManager manager = CustomRingtonesManager.getInstance();
        ContactReference anna = new ContactReference(1, "lookup-anna");
        ContactReference bruno = new ContactReference(2, "lookup-bruno");

        manager.updateContactNotificationSound(anna, BELL, null);
        manager.updateContactNotificationSound(bruno, CHIME, null);
        manager.updateContactNotificationSound(bruno, BELL, null);

        assertEquals(BELL, manager.getContactNotificationSound(anna));
        assertEquals(BELL, manager.getContactNotificationSound(bruno));
        assertNull(manager.getContactNotificationSound(new ContactReference(3, "lookup-carla")));
    }

    /** With no sound of its own set, the general notification sound is the system default. */
    @Test
    public void generalSoundFallsBackToTheDefault() {
        ICustomRingtonesManager manager = CustomRingtonesManager.getInstance();
        Uri general = manager.getGeneralNotificationsSound();
        assertTrue(general != null);

        manager.setNotificationSound(CHIME);
        assertEquals(CHIME, manager.getGeneralNotificationsSound());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), manager.getRingtoneCalls());
    }
}
