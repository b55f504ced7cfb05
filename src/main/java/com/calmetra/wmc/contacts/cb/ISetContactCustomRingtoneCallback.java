package com.calmetra.wmc.contacts.cb;

/**
 * Allows controllers to notify that the custom ringtone of a contact sync was done.
 */
public interface ISetContactCustomRingtoneCallback {

    /**
     * Allows the caller of {@link ISetContactCustomRingtoneCallback} to receive the result of the custom ringtone change.
     */
    void onContactCustomRingtoneChanged();
}
