package com.calmetra.wmc.settings;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.suppservicessettings.SuppServicesSettingsDefinitions;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.contacts.AndroidContactsCompatibilityHelper;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.ISyncStatusListener;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.ProgressSetting;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.ProgressStatus;

import it.fastweb.tryllo.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers setting providers with SettingsManager, keyed by setting id. Each getSetting call
 * builds a fresh setting, so capability checks, module arguments and resource lookups run at that
 * point, not at registration. Every key passed to updateSetting is repeated in setId of the
 * setting built for it.
 */
abstract class SettingsInitializer {

    /**
     * Call forwarding - No answer target voice
     */
    private static void setCallForwardingVoiceNoAnswerTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_target_no_answer", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Evaluated each time the setting is built. The row is available if any one of the
                // five voice or video capabilities is present.
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new TextSetting()
                        .setId("settings_call_forwarding_voice_target_no_answer")
                        .setIsNumeric(true)
                        .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                        .setAvailableCriteria(available)
                        .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_no_answer", "settings_call_forwarding_voice_status_no_answer"));
            }
        });
    }

    /**
     * Call forwarding - Unconditional enabled video
     */
    private static void setCallForwardingVideoUnconditionalEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_unconditional", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Same availability as the voice rows: any voice or video capability makes video
                // forwarding available.
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new ToggleSetting()
                        .setId("settings_call_forwarding_video_status_unconditional")
                        .setAvailableCriteria(available)
                        .setAction(new ToggleSetting.AsyncToggleSettingForwardAction("settings_call_forwarding_video_status_unconditional", "settings_call_forwarding_video_target_unconditional", Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_UNCONDITIONAL, SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_VIDEO));
            }
        });
    }

    /**
     * Call forwarding - Unconditional target video
     */
    private static void setCallForwardingVideoUnconditionalTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_unconditional", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new TextSetting()
                        .setId("settings_call_forwarding_video_target_unconditional")
                        .setIsNumeric(true)
                        .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                        .setAvailableCriteria(available)
                        .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_video_target_unconditional", "settings_call_forwarding_video_status_unconditional"));
            }
        });
    }

    /**
     * Call forwarding - Not reachable enabled video
     */
    private static void setCallForwardingVideoNotReachableEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_not_reachable", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new ToggleSetting()
                        .setId("settings_call_forwarding_video_status_not_reachable")
                        .setAvailableCriteria(available)
                        .setAction(new ToggleSetting.AsyncToggleSettingForwardAction("settings_call_forwarding_video_status_not_reachable", "settings_call_forwarding_video_target_not_reachable", Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REACHABLE, SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_VIDEO));
            }
        });
    }

    /**
     * Call forwarding - Not reachable target video
     */
    private static void setCallForwardingVideoNotReachableTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_not_reachable", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new TextSetting()
                        .setId("settings_call_forwarding_video_target_not_reachable")
                        .setIsNumeric(true)
                        .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                        .setAvailableCriteria(available)
                        .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_video_target_not_reachable", "settings_call_forwarding_video_status_not_reachable"));
            }
        });
    }

    /**
     * Call forwarding - Not registered enabled video
     */
    private static void setCallForwardingVideoNotRegisteredEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_not_registered", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new ToggleSetting()
                        .setId("settings_call_forwarding_video_status_not_registered")
                        .setAvailableCriteria(available)
                        .setAction(new ToggleSetting.AsyncToggleSettingForwardAction("settings_call_forwarding_video_status_not_registered", "settings_call_forwarding_video_target_not_registered", Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REGISTERED, SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_VIDEO));
            }
        });
    }

    /**
     * Call forwarding - Not registered target video
     */
    private static void setCallForwardingVideoNotRegisteredTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_not_registered", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new TextSetting()
                        .setId("settings_call_forwarding_video_target_not_registered")
                        .setIsNumeric(true)
                        .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                        .setAvailableCriteria(available)
                        .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_video_target_not_registered", "settings_call_forwarding_video_status_not_registered"));
            }
        });
    }

    /**
     * Call forwarding - Busy enabled video
     */
    private static void setCallForwardingVideoBusyEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_busy", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new ToggleSetting()
                        .setId("settings_call_forwarding_video_status_busy")
                        .setAvailableCriteria(available)
                        .setAction(new ToggleSetting.AsyncToggleSettingForwardAction("settings_call_forwarding_video_status_busy", "settings_call_forwarding_video_target_busy", Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY, SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_VIDEO));
            }
        });
    }

    /**
     * Call forwarding - Busy target video
     */
    private static void setCallForwardingVideoBusyTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_busy", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new TextSetting()
                        .setId("settings_call_forwarding_video_target_busy")
                        .setIsNumeric(true)
                        .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                        .setAvailableCriteria(available)
                        .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_video_target_busy", "settings_call_forwarding_video_status_busy"));
            }
        });
    }

    /**
     * Call forwarding - No answer enabled video
     */
    private static void setCallForwardingVideoNoAnswerEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_no_answer", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new ToggleSetting()
                        .setId("settings_call_forwarding_video_status_no_answer")
                        .setAvailableCriteria(available)
                        .setAction(new ToggleSetting.AsyncToggleSettingForwardAction("settings_call_forwarding_video_status_no_answer", "settings_call_forwarding_video_target_no_answer", Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NO_ANSWER, SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_VIDEO));
            }
        });
    }

    /**
     * Call forwarding - No answer target video
     */
    private static void setCallForwardingVideoNoAnswerTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_no_answer", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                return new TextSetting()
                        .setId("settings_call_forwarding_video_target_no_answer")
                        .setIsNumeric(true)
                        .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                        .setAvailableCriteria(available)
                        .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_video_target_no_answer", "settings_call_forwarding_video_status_no_answer"));
            }
        });
    }

    /**
     * Setting - Sort mode
     */
    private static void setSettingSortMode() {
        SettingsManager.getInstance().updateSetting("setting_sort_contacts", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                String[] labels = WmcApplication.getContext().getResources().getStringArray(R.array.setting_sort_mode_options);
                final List<ContactValues.ContactsSortMode> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();

                for (ContactValues.ContactsSortMode item : ContactValues.ContactsSortMode.values()) {
                    itemValues.add(item);
                    // Labels are looked up by ordinal. The string array must hold one title per
                    // enum constant, in declaration order, and have at least as many entries as
                    // there are constants, or this throws ArrayIndexOutOfBoundsException. With
                    // three constants, titles 0, 1 and 2 are used and any extra entries are
                    // ignored.
                    itemTitles.add(labels[item.ordinal()]);
                }

                return new ListSetting()
                        .setId("setting_sort_contacts")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, int state) {
                                // state is a row position. itemValues and itemTitles were filled
                                // in the same loop, so position n pairs title n with value n. A
                                // position outside 0 to size-1 throws IndexOutOfBoundsException.
                                ContactValues.ContactsSortMode sortMode = itemValues.get(state);
                                Preferences.setContactsSortMode(sortMode);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsSortMode sortMode = Preferences.getContactsSortMode();
                                // This position equals the stored mode's ordinal, because the list
                                // was filled from values(). A stored value that is not in the
                                // list, such as null, gives -1.
                                return itemValues.indexOf(sortMode);
                            }
                        });
            }
        });
    }

    /**
     * Setting - View as mode
     */
    private static void setSettingViewAs() {
        SettingsManager.getInstance().updateSetting("setting_view_contacts_as", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                String[] labels = WmcApplication.getContext().getResources().getStringArray(R.array.setting_view_as_options);
                final List<ContactValues.ContactsViewMode> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();

                for (ContactValues.ContactsViewMode item : ContactValues.ContactsViewMode.values()) {
                    itemValues.add(item);
                    // Same rule as the sort mode list: setting_view_as_options must hold a title
                    // for every ContactsViewMode ordinal, in order.
                    itemTitles.add(labels[item.ordinal()]);
                }

                return new ListSetting()
                        .setId("setting_view_contacts_as")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, int state) {
                                ContactValues.ContactsViewMode viewMode = itemValues.get(state);
                                Preferences.setContactsViewMode(viewMode);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsViewMode viewMode = Preferences.getContactsViewMode();
                                // Equals the stored mode's ordinal, or -1 when the stored value is
                                // not in the list.
                                return itemValues.indexOf(viewMode);
                            }
                        });
            }
        });
    }

    /**
     * Setting - Use Raw Contacts
     */
    private static void setSettingRawContactsEnabled() {
        SettingsManager.getInstance().updateSetting("setting_raw_contacts_enabled", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Hidden only when the Contacts module's raw_contacts_mode argument equals the
                // DISABLED name exactly. Any other value, including null, leaves the toggle
                // available.
                boolean available = !ContactValues.RawContactsMode.DISABLED.name().equals(ModuleManager.getInstance().getStringArgument("Contacts", "raw_contacts_mode"));

                return new ToggleSetting()
                        .setId("setting_raw_contacts_enabled")
                        .setAvailableCriteria(available)
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, boolean state) {
                                // Stored before the sync starts, so the sync runs with the new raw
                                // contacts choice.
                                Preferences.setRawContactsIntegrationEnabled(state);
                                ContactManager.getInstance().syncContacts();
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isRawContactsIntegrationEnabled();
                            }

                            @Override
                            public boolean isActive() {
                                // Active only while contacts come from the ANDROID source. With
                                // NAB, the import and sync rows are active instead.
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID;
                            }
                        });
            }
        });
    }

    /**
     * Setting - Contacts data source
     */
    private static void setSettingContactsDataSource() {
        SettingsManager.getInstance().updateSetting("setting_contacts_source", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                String[] labels = WmcApplication.getContext().getResources().getStringArray(R.array.setting_contacts_data_source_options);
                final List<ContactValues.ContactsDataSource> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();

                for (ContactValues.ContactsDataSource item : ContactValues.ContactsDataSource.values()) {
                    itemValues.add(item);
                    // setting_contacts_data_source_options must hold a title for every
                    // ContactsDataSource ordinal, in order. Adding a constant without a label
                    // throws here.
                    itemTitles.add(labels[item.ordinal()]);
                }

                return new ListSetting()
                        .setId("setting_contacts_source")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, int state) {
                                ContactValues.ContactsDataSource dataSource = itemValues.get(state);
                                // The new source is stored before the instance is invalidated, so
                                // anything rebuilt after this reads the new value.
                                Preferences.setContactsDataSource(dataSource);
                                ContactManager.invalidateInstance();
                                // Other rows depend on the data source through isActive: raw
                                // contacts and custom edit screen for ANDROID, import and sync for
                                // NAB. The list is redrawn so they show or hide at once.
                                settingNotifyDatasetChanged(f, adapter);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsDataSource dataSource = Preferences.getContactsDataSource();
                                // Equals the stored source's ordinal, or -1 when the stored value
                                // is not in the list.
                                return itemValues.indexOf(dataSource);
                            }
                        });
            }
        });
    }

    /**
     * Setting - Import Contacts
     */
    private static void setSettingImportContacts() {
        SettingsManager.getInstance().updateSetting("setting_import_contacts", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new CustomSetting()
                        .setId("setting_import_contacts")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            protected void onPress(final Fragment f, BaseAdapter adapter, CustomSetting setting) {
                                // getActivity() is null while the fragment is detached.
                                ContactUtils.showImportContactsConfirmationDialog(f.getActivity());
                            }

                            @Override
                            public boolean isActive() {
                                // Active only for the NAB data source.
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.NAB;
                            }
                        });
            }
        });
    }

    /**
     * Setting - Sync Contacts
     */
    private static void setSettingSyncContacts() {
        SettingsManager.getInstance().updateSetting("setting_sync_contacts", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Holds the sync listener from setSubscribers until releaseSubscribers, so the
                // same instance can be unsubscribed. A new map is made on each getSetting call, so
                // each built setting keeps its own listener.
                final Map<Class<?>, Object> map = new HashMap<>();

                return new ProgressSetting()
                        .setId("setting_sync_contacts")
                        .setAction(new ProgressSetting.ProgressSettingAction() {
                            @Override
                            public void onPress() {
                                ContactManager contactManager = ContactManager.getInstance();
                                contactManager.syncContacts();
                            }

                            @Override
                            public boolean isRunning() {
                                ContactManager contactManager = ContactManager.getInstance();
                                // Counts as running while any sync work remains. Zero remaining
                                // means idle.
                                return contactManager.getSyncStatus().getRemaining() > 0;
                            }

                            @Override
                            public boolean isActive() {
                                // Shown only for the NAB data source, and only while the base
                                // condition also holds.
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.NAB && super.isActive();
                            }

                            @Override
                            public void setSubscribers(final Fragment f, final BaseAdapter adapter) {
                                ISyncStatusListener syncStatus = new ISyncStatusListener() {
                                    @Override
                                    public void onSyncStatusChanged(ProgressStatus status) {
                                        // Refreshes the list on every status change, so isRunning
                                        // is read again and the progress row follows the sync.
                                        settingNotifyDatasetChanged(f, adapter);
                                    }
                                };

                                // Each call replaces the stored listener. Pair every
                                // setSubscribers with a releaseSubscribers, or the earlier
                                // listener can no longer be looked up here and stays subscribed.
                                map.put(ISyncStatusListener.class, syncStatus);

                                ContactManager contactManager = ContactManager.getInstance();
                                contactManager.subscribeSyncStatusChanges(syncStatus);
                            }

                            @Override
                            public void releaseSubscribers() {
                                // This is null if releaseSubscribers runs before setSubscribers,
                                // and that null is then passed to unsubscribeSyncStatusChanges.
                                ISyncStatusListener syncStatus = (ISyncStatusListener) map.get(ISyncStatusListener.class);

                                ContactManager contactManager = ContactManager.getInstance();
                                contactManager.unsubscribeSyncStatusChanges(syncStatus);
                            }
                        });
            }
        });
    }

    /**
     * Setting - Use a custom edit screen
     */
    private static void setSettingUseCustomEditScreen() {
        SettingsManager.getInstance().updateSetting("setting_use_joyn_edit_screen", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_use_joyn_edit_screen")
                        .setAvailableCriteria(AndroidContactsCompatibilityHelper.hasNameRawContactId())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, boolean state) {
                                Preferences.setUseCustomEditScreen(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isUseJoynEditScreenEnabled();
                            }

                            @Override
                            public boolean isActive() {
                                // Like the raw contacts toggle, active only for the ANDROID data
                                // source.
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID;
                            }
                        });
            }
        });
    }

    /**
     * Setting - Filtered NAB primary. A plain toggle over Preferences: it sets no availability
     * criteria, does not override isActive, and starts no sync or refresh on change.
     */
    private static void setSettingFilteredNabPrimary() {
        SettingsManager.getInstance().updateSetting("setting_filtered_nab_primary", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_filtered_nab_primary")
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, boolean state) {
                                Preferences.setFilteredNabPrimaryCfg(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getFilteredNabPrimaryCfg();
                            }
                        });
            }
        });
    }
}
