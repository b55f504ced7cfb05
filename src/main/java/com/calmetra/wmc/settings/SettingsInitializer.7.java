package com.calmetra.wmc.settings;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.PresenceDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.media.ringtones.CustomRingtonesManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.ui.SettingsListFragment;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles the logic related with the initialization of all settings of
 * the application
 */
abstract class SettingsInitializer {

    /**
     * Sets a setting for my number which will be used in Settings
     */
    private static void setSettingMyNumber() {
        // This row shows the user's own number. While a SIM card swap is in progress, it becomes a
        // button that offers to activate the new number.
        SettingsManager.getInstance().updateSetting("setting_my_number", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Prepare a list of subscribers that will be used in this setting
                final Map<Class<?>, Object> listeners = new HashMap<>();
                // The listeners map is created once per getSetting() call and captured by the
                // action below. setSubscribers() and releaseSubscribers() on this setting
                // therefore see the same map, and other settings never do.
                return new CustomSetting()
                        .setId("setting_my_number")
                        .setTitle(R.string.setting_my_number_title)
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public boolean isClickable() {
                                // The row is clickable only while a SIM card swap is in some state
                                // other than NONE. This matches the check in onPress() and the
                                // icon choice in getRightIcon().
                                return ServiceManagerAPI.getSIMCardSwapState() != ServiceManagerData.SIMCardSwapState.NONE;
                            }

                            @Override
                            public void onPress(final Fragment fragment, final BaseAdapter adapter, final CustomSetting setting) {
                                // The swap state is read again on press rather than trusting
                                // isClickable(), since it can change between drawing the row and
                                // the tap; when it is NONE the press does nothing.
                                if (ServiceManagerAPI.getSIMCardSwapState() != ServiceManagerData.SIMCardSwapState.NONE) {
                                    // The dialog is persistent and high priority, so it stays
                                    // until one of its two buttons is chosen.
                                    DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                            DialogParams.PriorityLevel.PRIORITY_HIGH)
                                            .dialogId("New SIM card")
                                            .title(WmcApplication.getContext().getString(R.string.dialog_title_new_sim_card))
                                            .message(WmcApplication.getContext().getString(R.string.dialog_message_activate_new_number))
                                            .persistent(true)
                                            .addButton(WmcApplication.getContext().getString(R.string.dialog_activate), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                                @Override
                                                public void onSelection(DialogFragment dialog) {
                                                    DialogManager.dismissDialog(dialog);
                                                    // The swap resumes only through the positive button.
                                                    // The negative button only dismisses, so the swap
                                                    // state stays as it is and the row stays clickable.
                                                    ServiceManagerAPI.resumeSIMCardSwap();
                                                }
                                            })
                                            .addButton(WmcApplication.getContext().getString(R.string.dialog_keep_existing), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                                @Override
                                                public void onSelection(DialogFragment dialog) {
                                                    DialogManager.dismissDialog(dialog);
                                                }
                                            });

                                    DialogManager.createDialog(builder.build());
                                }
                            }

                            @Override
                            public int getRightIcon(BaseSetting setting) {
                                // The "new number" icon shows only while a swap is in progress.
                                // Otherwise the default icon from the base action is used.
                                return ServiceManagerAPI.getSIMCardSwapState() != ServiceManagerData.SIMCardSwapState.NONE ?
                                        BaseActivity.getAttributeId(R.attr.iconMoreNewNumber) : super.getRightIcon(setting);
                            }

                            @Override
                            public void setSubscribers(final Fragment fragment, final BaseAdapter adapter) {
                                // Both a service state change and a SIM swap state change can
                                // alter the title, icon and clickability, so each one refreshes
                                // the list.
                                ServiceManagerAPI.StateChangedEventCallback stateChangedEventCallback = new ServiceManagerAPI.StateChangedEventCallback() {
                                    @Override
                                    public void onStateChanged(ServiceManagerData.State state, int result) {
                                        settingNotifyDatasetChanged(fragment, adapter);
                                    }
                                };
                                ServiceManagerAPI.SIMCardSwapStateChangedEventCallback simcardSwapStateChangedEventCallback = new ServiceManagerAPI.SIMCardSwapStateChangedEventCallback() {
                                    @Override
                                    public void onSIMCardSwapStateChanged(ServiceManagerData.SIMCardSwapState newState) {
                                        settingNotifyDatasetChanged(fragment, adapter);
                                    }
                                };
                                // Add the listeners to a list so that they can be unsubscribed later on
                                listeners.put(ServiceManagerAPI.StateChangedEventCallback.class, stateChangedEventCallback);
                                // Each callback is stored under its own interface class, so
                                // releaseSubscribers() can find the same instances later. A second
                                // setSubscribers() call before a release replaces the stored
                                // instances, so calls must be paired with a release.
                                listeners.put(ServiceManagerAPI.SIMCardSwapStateChangedEventCallback.class, simcardSwapStateChangedEventCallback);
                                // Subscribe the setting to the events
                                ServiceManagerAPI.subscribeStateChangedEvent(stateChangedEventCallback);
                                ServiceManagerAPI.subscribeSIMCardSwapStateChangedEvent(simcardSwapStateChangedEventCallback);
                            }

                            // Unsubscribes exactly the callback instances registered in
                            // setSubscribers(). Until that method has run, the map lookups below
                            // return null.
                            @Override
                            public void releaseSubscribers() {
                                // Get instances of all listeners and unsubscribe them
                                ServiceManagerAPI.StateChangedEventCallback stateChangedEventCallback =
                                        (ServiceManagerAPI.StateChangedEventCallback) listeners.get(ServiceManagerAPI.StateChangedEventCallback.class);
                                ServiceManagerAPI.SIMCardSwapStateChangedEventCallback simcardSwapStateChangedEventCallback =
                                        (ServiceManagerAPI.SIMCardSwapStateChangedEventCallback) listeners.get(ServiceManagerAPI.SIMCardSwapStateChangedEventCallback.class);
                                // Unsubscribe listeners
                                ServiceManagerAPI.unsubscribeStateChangedEvent(stateChangedEventCallback);
                                ServiceManagerAPI.unsubscribeSIMCardSwapStateChangedEvent(simcardSwapStateChangedEventCallback);
                            }

                            @Override
                            public String getTitle(BaseSetting setting) {
                                String title;
                                // A PENDING SIM swap takes priority over the service state. Only
                                // when no swap is pending does the service state pick the title.
                                switch (ServiceManagerAPI.getSIMCardSwapState()) {
                                    case PENDING:
                                        title = WmcApplication.getInstance().getString(R.string.provisioning_state_pending);
                                        break;
                                    default:
                                        switch (ServiceManagerAPI.getState()) {
                                            case STATE_ENABLED:
                                                // With the service enabled the title is the base
                                                // title plus the number's username, e.g. "<title>
                                                // <username>". If no number is known, the base title
                                                // is shown alone.
                                                URI myNumber = Utils.getMyPhoneNumber();
                                                title = WmcApplication.getInstance().getString(setting.getTitle());
                                                if (myNumber != null) {
                                                    title += " " + myNumber.getUsername();
                                                }
                                                break;
                                            // Configuring, initialising and deinitialising all
                                            // show the "activating" text. Any other service state
                                            // falls through to the "pending" text.
                                            case STATE_CONFIGURING:
                                            case STATE_INITIALIZING:
                                            case STATE_DEINITIALIZING:
                                                title = WmcApplication.getInstance().getString(R.string.provisioning_state_activating);
                                                break;
                                            default:
                                                title = WmcApplication.getInstance().getString(R.string.provisioning_state_pending);
                                                break;
                                        }
                                        break;
                                }

                                return title;
                            }
                        });
            }
        });
    }

    /**
     * Sets a setting for alias which will be used in Settings
     */
    private static void setSettingAlias() {
        // Editing this text saves the alias into the presence profile. The shown value comes from
        // the stored alias preference.
        SettingsManager.getInstance().updateSetting("setting_alias", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // The alias is limited to 32 characters.
                return new TextSetting()
                        .setId("setting_alias")
                        .setMaxLength(32)
                        .setInputTypes(8289)
                        .setAction(new TextSetting.TextSettingAction() {
                            @Override
                            public void onTextChanged(final Fragment fragment, final BaseAdapter adapter, final String text) {
                                ReportManagerAPI.debug("SettingsInitializer", "Setting alias as: " + text);
                                // The current profile is changed in place and then saved as a
                                // whole, so only the alias differs from what is stored.
                                PresenceData profile = PresenceManager.getInstance().getMyProfile();
                                profile.setAlias(text);
                                PresenceManager.getInstance().saveProfile(profile, new PresenceAPI.PresenceDataCallback() {
                                    @Override
                                    public void onPresenceData(PresenceData presenceData, PresenceDefinitions.PresenceDataResult result) {
                                        // The save callback may arrive after the screen has gone.
                                        // The list is refreshed only on success and while the
                                        // hosting activity still exists and is not finishing.
                                        if (result == PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS && fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                            // The refresh is posted with runOnUiThread because the
                                            // adapter must be touched on the UI thread and the
                                            // save callback gives no thread guarantee.
                                            fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    adapter.notifyDataSetChanged();
                                                    // Check if fragment is a SettingsListFragment, and call its onConfigurationUpdated
                                                    if (fragment != null && fragment instanceof SettingsListFragment && adapter != null) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "update list settings to match new user alias");
                                                        ((SettingsListFragment) fragment).onConfigurationUpdated(null, false);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public String getCustomTitle() {
                                String alias = Preferences.getStoredUserAlias();
                                // A null or empty stored alias falls back to the default title.
                                // Otherwise the alias is formatted into the prefix string.
                                if (!TextUtils.isEmpty(alias)) {
                                    return WmcApplication.getContext().getResources().getString(R.string.settings_alias_prefix, alias);
                                }
                                return super.getCustomTitle();
                            }

                            @Override
                            public String getState() {
                                return Preferences.getStoredUserAlias();
                            }
                        });
            }
        });
    }

    /**
     * Sets a setting for sent / received files which will be used in Settings
     */
    private static void setSettingSentReceivedFiles() {
        SettingsManager.getInstance().updateSetting("setting_received_sent_files_folder", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // The availability criterion is evaluated once, when getSetting() builds the
                // setting, not each time the row is drawn.
                return new CustomSetting()
                        .setId("setting_received_sent_files_folder")
                        .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // The browser is opened in single-directory mode, so the result is
                                // one folder.
                                Intent intent = IntentCreator.FileSystem.openFileBrowser(fragment.getActivity(), FileBrowserActivity.FileBrowserChoiceMode.SINGLE_DIR, false, false, true);
                                // The request code is this setting's sequence id, so the result
                                // delivered to the fragment can be routed back to this setting.
                                int sequenceId = SettingsManager.getInstance().getSettingSequenceId(setting.getId());
                                fragment.startActivityForResult(intent, sequenceId);
                            }
                        });
            }
        });
    }

    /**
     * Sets RCSe Service while roaming
     */
    private static void setSettingRcseInRoaming() {
        // Rcse service while roaming
        SettingsManager.getInstance().updateSetting("setting_rcse_service_while_roaming", new SettingsManagerImpl.ISettingProvider() {
            // This list setting maps three labelled options onto the roaming access values stored
            // in preferences.
            @Override
            public BaseSetting getSetting() {
                final String[] rcseServiceWhileRoaming = WmcApplication.getContext().getResources().getStringArray(R.array.settings_rcse_service_while_roaming);
                // This array lines up with the settings_rcse_service_while_roaming string array by
                // position: deny, allow, always ask. The string array needs at least three entries
                // in that order, or the loop below throws or shows the wrong labels.
                final AppSettingsDefault.RoamingAccess[] rcseWhileRoamingStates = {AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_DENY,
                        AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_ALLOW, AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_ALWAYS_ASK};
                final List<AppSettingsDefault.RoamingAccess> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();
                // itemValues and itemTitles are filled in parallel, so a list index means the same
                // option in both.
                for (int i = 0; i < rcseWhileRoamingStates.length; i++) {
                    itemValues.add(rcseWhileRoamingStates[i]);
                    itemTitles.add(rcseServiceWhileRoaming[i]);
                }
                return new ListSetting()
                        .setId("setting_rcse_service_while_roaming")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int index) {
                                // The index comes from the list UI and maps straight onto
                                // itemValues, so it must be between 0 and 2.
                                AppSettingsDefault.RoamingAccess roamingAccessType = itemValues.get(index);
                                Preferences.setRoamingAccessType(roamingAccessType);
                            }

                            @Override
                            public int getState() {
                                AppSettingsDefault.RoamingAccess roamingAccess = Preferences.getRoamingAccessType();
                                // Returns -1 when the stored access type is not one of the three
                                // values, so no item is marked as selected.
                                return itemValues.indexOf(roamingAccess);
                            }

                            // The roaming choice can be changed only while the master switch is
                            // on.
                            @Override
                            public boolean isActive() {
                                return Preferences.isMasterSwitchEnabled();
                            }
                        });
            }
        });

        // When the RCSe service setting changes, this row is redrawn so its active state follows
        // the master switch.
        SettingsManager.getInstance().setListener("setting_rcse_service", new SettingListener("setting_rcse_service_while_roaming") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets a setting for background notifications which will be used in Settings
     */
    private static void setSettingNotificationsBackground() {
        // This toggle's state is read by the chat, group chat, mute, and play-sound rows through
        // their isActive() checks.
        SettingsManager.getInstance().updateSetting("setting_notification_background", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notification_background")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                Preferences.setNotificationInBackground(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationInBackground();
                            }
                        });
            }
        });
    }

    /**
     * Sets a setting for foreground notifications which will be used in Settings
     */
    private static void setSettingNotificationsForeground() {
        SettingsManager.getInstance().updateSetting("setting_notification_foreground", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notification_foreground")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable() || ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                Preferences.setNotificationInForeground(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });
    }

    /**
     * Sets a setting for chat notifications by type which will be used in Settings
     */
    private static void setSettingNotificationsChat() {
        SettingsManager.getInstance().updateSetting("setting_notification_chat", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notification_chat")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable()|| SelfCapabilities.isSMSAvailable() || ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                Preferences.setNotificationChat(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationChat();
                            }

                            // Chat notifications can be edited only while background or foreground
                            // notifications are on.
                            @Override
                            public boolean isActive() {
                                return Preferences.hasNotificationInBackground() ||
                                        Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });

        // Toggling background or foreground notifications changes isActive() here, so both
        // register a listener that redraws the chat row.
        SettingsManager.getInstance().setListener("setting_notification_background", new SettingListener("setting_notification_chat") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });

        SettingsManager.getInstance().setListener("setting_notification_foreground", new SettingListener("setting_notification_chat") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets a setting for group chat notifications which will be used in Settings
     */
    private static void setSettingNotificationsGroupChat() {
        SettingsManager.getInstance().updateSetting("setting_notification_group_chat", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notification_group_chat")
                        .setAvailableCriteria(SelfCapabilities.isGroupChatAvailable())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                Preferences.setNotificationGroupChat(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationGroupChat();
                            }

                            // This uses the same background-or-foreground rule as the chat row,
                            // with matching listeners below.
                            @Override
                            public boolean isActive() {
                                return Preferences.hasNotificationInBackground() ||
                                        Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });

        SettingsManager.getInstance().setListener("setting_notification_background", new SettingListener("setting_notification_group_chat") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });

        SettingsManager.getInstance().setListener("setting_notification_foreground", new SettingListener("setting_notification_group_chat") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets a setting to mute all group chat sounds
     */
    private static void setSettingMuteGroupChatNotifications() {
        SettingsManager.getInstance().updateSetting("setting_notification_mute_group_chat", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notification_mute_group_chat")
                        .setAvailableCriteria(SelfCapabilities.isGroupChatAvailable())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                Preferences.setNotificationMuteAllGroupChat(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isNotificationMuteAllGroupChat();
                            }

                            // This uses the same background-or-foreground rule as the other
                            // per-type notification rows.
                            @Override
                            public boolean isActive() {
                                return Preferences.hasNotificationInBackground() ||
                                        Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });
    }

    /**
     * Sets a setting to show a notification for undelivered messages
     */
    private static void setSettingShowUndeliveredNotification() {
        SettingsManager.getInstance().updateSetting("setting_notifications_show_undelivered_notification", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notifications_show_undelivered_notification")
                        .setAvailableCriteria(SelfCapabilities.isSMSAvailable())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                Preferences.setShowUndeliveredMessagesNotification(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.showUndeliveredMessagesNotification();
                            }
                        });
            }
        });
    }

    /**
     * Sets a setting to play a sound on notifications
     */
    private static void setSettingPlaySoundNotifications() {
        SettingsManager.getInstance().updateSetting("setting_notification_play_sound", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notification_play_sound")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable() || ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                Preferences.setNotificationPlaySound(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getNotificationPlaySound();
                            }

                            // Playing a sound can be edited only while background or foreground
                            // notifications are on. The ringtone row in turn depends on this one.
                            @Override
                            public boolean isActive() {
                                return Preferences.hasNotificationInBackground() ||
                                        Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });
        // Background and foreground toggles change isActive() here, so the row is redrawn when
        // either changes.
        SettingsManager.getInstance().setListener("setting_notification_background", new SettingListener("setting_notification_play_sound") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });

        SettingsManager.getInstance().setListener("setting_notification_foreground", new SettingListener("setting_notification_play_sound") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets a setting to select the ringtone for the notifications
     */
    private static void setSettingNotificationsRingtone() {
        // This row opens a ringtone picker for notification sounds and shows the current sound as
        // its subtitle.
        SettingsManager.getInstance().updateSetting("setting_notification_ringtone", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new CustomSetting()
                        .setId("setting_notification_ringtone")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable() || ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // Writing system settings is needed before a ringtone is picked.
                                // Without it, only the permission request runs and the user has to
                                // press again after granting it.
                                if (PermissionUtils.canSystemWrite(fragment.getContext())) {
                                    pickRingtoneFile(fragment, setting, RingtoneManager.TYPE_NOTIFICATION);
                                } else {
                                    PermissionUtils.requestSettingsPermission(fragment.getContext());
                                }
                            }

                            // The ringtone can be chosen only while notification sounds are on,
                            // and the listener below redraws the row when that toggle changes.
                            @Override
                            public boolean isActive() {
                                return Preferences.getNotificationPlaySound();
                            }

                            @Override
                            public String getSubTitle(BaseSetting setting) {
                                // The subtitle is the title of the current general notification
                                // sound, looked up each time the row is drawn.
                                Uri ringtoneURI = CustomRingtonesManager.getInstance().getGeneralNotificationsSound();
                                return RingtoneManager.getRingtone(COMLib.getContext(), ringtoneURI).getTitle(COMLib.getContext());
                            }
                        });
            }
        });
        SettingsManager.getInstance().setListener("setting_notification_play_sound", new SettingListener("setting_notification_ringtone") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });
    }

}
