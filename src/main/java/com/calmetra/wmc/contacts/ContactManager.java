/*
 * Holds one process-wide IContactManager, built on first use from the contacts data source
 * preference and rebuilt whenever invalidateInstance is called; it also binds the contact-related
 * setting keys.
 */
package com.calmetra.wmc.contacts;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.Preferences;

/**
 * Contact manager helper class to instantiate the implementation depending on the configured
 * contacts data source.
 *
 * @see IContactManager
 */
@KeepProguard
public class ContactManager {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile IContactManager sInstance;

    /**
     * Gets a {@link IContactManager} instance
     *
     * @see Preferences#getContactsDataSource()
     */
    public static IContactManager getInstance() {
        if (sInstance == null) {
            synchronized (ContactManager.class) {
                if (sInstance == null) {
                    sInstance = buildContactManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Invalidates the current {@link IContactManager} instance
     */
    public static void invalidateInstance() {
        // Builds the replacement unconditionally under the same lock getInstance uses, so a
        // concurrent first call cannot replace it with a second build.
        synchronized (ContactManager.class) {
            sInstance = buildContactManager();
        }
    }

    private static IContactManager buildContactManager() {
        IContactManager contactManager = null;
        // A data source matching neither case leaves null, and since sInstance then stays null,
        // getInstance builds again on each later call.
        switch (Preferences.getContactsDataSource()) {
            case ANDROID:
                contactManager = new AndroidContactManagerImpl();
                break;
            case NAB:
                contactManager = new NABContactManagerImpl();
                break;
        }
        return contactManager;
    }

    /**
     * Bind contacts related settings
     */
    public static void bindSettings() {
        SettingsManager.getInstance().bindSetting("setting_sort_contacts");
        SettingsManager.getInstance().bindSetting("setting_view_contacts_as");
        SettingsManager.getInstance().bindSetting("setting_raw_contacts_enabled");
        SettingsManager.getInstance().bindSetting("setting_use_joyn_edit_screen");

        SettingsManager.getInstance().bindSetting("setting_contacts_source");
        SettingsManager.getInstance().bindSetting("setting_import_contacts");
        SettingsManager.getInstance().bindSetting("setting_sync_contacts");
        SettingsManager.getInstance().bindSetting("setting_filtered_nab_primary");
    }

}
