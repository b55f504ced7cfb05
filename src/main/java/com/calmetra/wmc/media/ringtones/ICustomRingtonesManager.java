package com.calmetra.wmc.media.ringtones;

import android.net.Uri;

import com.calmetra.wmc.contacts.cb.ISetContactCustomRingtoneCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactReference;

/**
 * Manages custom ringtones and notification sounds for contact and sets the default ringtones and notification sounds
 */
public interface ICustomRingtonesManager {

    /**
     * Methods for Default Ringtones
     */

    void setNotificationSound(Uri fileUri);

    /**
     * Returns the system notification sound, or the default alias URI when none is set.
     */
    Uri getGeneralNotificationsSound();

    /**
     * Sets the system-wide call ringtone for the device.
     */
    void setRingtoneCalls(Uri filePath);

    /**
     * Returns the system call ringtone, or the default alias URI when none is set.
     */
    Uri getRingtoneCalls();

    /**
     * Methods for Custom Notification Sounds
     */

    /**
     * Set custom notification sound for contact.
     * If param uri is null, existing Custom URI mapping will be removed for given contact
     *
     * @param contact  Contact to which uri will be related
     * @param uri      File to be set as custom notification ringtone, or null to remove a previous saved value
     * @param callback Custom Ringtone result callback
     */
    void updateContactNotificationSound(Contact contact, Uri uri, ISetContactCustomRingtoneCallback callback);

    /**
     * Set custom notification sound for contact.
     * If param uri is null, existing Custom URI mapping will be removed for given contact
     *
     * @param contactReference Contact Reference to which uri will be related
     * @param uri              File to be set as custom notification ringtone, or null to remove a previous saved value
     * @param callback         Custom Ringtone result callback
     */
    void updateContactNotificationSound(ContactReference contactReference, Uri uri, ISetContactCustomRingtoneCallback callback);

    /**
     * Get contact Notification sound if exists.
     *
     * @param contact Contact to be fetched
     * @return Uri of custom ringtone exists for this contact, or null if not
     */
    Uri getContactNotificationSound(Contact contact);

    /**
     * Get contact Notification sound if exists.
     *
     * @param contactReference Contact Reference to be fetched
     * @return Uri of custom ringtone exists for this contact, or null if not
     */
    Uri getContactNotificationSound(ContactReference contactReference);
}
