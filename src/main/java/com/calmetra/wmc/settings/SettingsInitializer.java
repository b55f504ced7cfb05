package com.calmetra.wmc.settings;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import android.widget.Toast;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Class with helper methods that allows the initialization of the settings
 *
 */
abstract class SettingsInitializer {

    /**
     * Binds the settings
     *
     */
    public static void bindSettings() {
        // These ids are bound once, in this order, with appearance, RCS, notification and other
        // groups following.
        SettingsManager.getInstance().bindSetting("share_on_facebook");
        SettingsManager.getInstance().bindSetting("feedback_survey");
        SettingsManager.getInstance().bindSetting("my_profile");
        SettingsManager.getInstance().bindSetting("about");
        SettingsManager.getInstance().bindSetting("setting_login");
        SettingsManager.getInstance().bindSetting("setting_invite_friends");
        // Appearance
        SettingsManager.getInstance().bindSetting("setting_font_size");
        SettingsManager.getInstance().bindSetting("setting_default_background");
        SettingsManager.getInstance().bindSetting("setting_default_call_image");
        // RCS
        SettingsManager.getInstance().bindSetting("setting_rcse_service");
        SettingsManager.getInstance().bindSetting("setting_googlecloudmessaging");
        SettingsManager.getInstance().bindSetting("setting_my_number");
        SettingsManager.getInstance().bindSetting("setting_alias");
        SettingsManager.getInstance().bindSetting("setting_rcse_service_while_roaming");
        // Notifications
        SettingsManager.getInstance().bindSetting("setting_notification_background");
        SettingsManager.getInstance().bindSetting("setting_notification_foreground");
        SettingsManager.getInstance().bindSetting("setting_notification_vibrate");
        SettingsManager.getInstance().bindSetting("setting_notification_play_sound");
        SettingsManager.getInstance().bindSetting("setting_notification_ringtone");
        // Service status
        SettingsManager.getInstance().bindSetting("setting_service_status");
        // FAQs
        SettingsManager.getInstance().bindSetting("setting_faqs");
        // Show welcome wizard
        SettingsManager.getInstance().bindSetting("setting_show_welcome_wizard");
        // App Guide
        SettingsManager.getInstance().bindSetting("setting_app_guide");
        // Email logs
        SettingsManager.getInstance().bindSetting("setting_email_logs");
        // Usage report
        SettingsManager.getInstance().bindSetting("setting_usage_report");
    }

    /**
     * Sets the settings ids and the providers to the model
     *
     */
    public static void setSettings() {
        // Messaging
        setSettingDisplayedNotifications();
        // Auto-retrieve is registered before its roaming counterpart; the roaming method also
        // attaches a listener to the auto-retrieve id.
        setSettingMmsAutoRetrieve();
        setSettingMmsAutoRetrieveRoaming();
        setSettingSendAsXms();
        // The manual APN toggle is registered before the address, proxy and port fields; each of
        // those methods attaches a listener to this toggle's id.
        setSettingMmsManualConfig();
        setSettingMmsApnMmscAddress();
        setSettingMmsApnProxy();
        setSettingMmsApnPort();

        // Multiline input, last active and notification preview sit between the MMS APN fields and
        // the delivery report toggles.
        setSettingMultilineInput();

        setSettingLastActiveNotification();

        setSettingDisplayPreviewInNotification();

        // Message delivery notifications
        setSmsDeliveryReportRequired();
        setMmsDeliveryReportRequired();
        setMmsReadReportRequired();
        setMmsReadReportResponse();

        // Input mode
        setSmsInputMode();

        // Media
        setSettingFtAutoAccept();
        setSettingFtAutoAcceptRoaming();
        setSettingImageResize();
        setSettingVideoResize();
        setRecordHdVideo();
        setImageCacheSize();
        setImageCacheClear();

        // Call features
        setSettingCallerIdRestriction();
        setSettingTerminatingIdRestriction();
        setTIDIDRestriction();
        setSettingImageSharpen();
        setSettingVideoQualityCellular();
        setSettingVideoQualityWideband();
        setSettingCallWaiting();
        setSettingShowMyCallerID();
        setCallBarringIncomingEnabled();
        setCallBarringIncomingUnconditional();
        setCallBarringIncomingRoaming();
        setCallBarringOutgoingEnabled();
        setCallBarringOutgoingUnconditional();
        setCallBarringOutgoingInternational();
        setCallBarringOutgoingInternationalExHC();
        setCallForwardingEnabled();
        setCallForwardingNoReplyTime();
        setCallForwardingVoiceUnconditionalEnabled();
        setCallForwardingVoiceUnconditionalTarget();
        setCallForwardingVoiceNotReachableEnabled();
        setCallForwardingVoiceNotReachableTarget();
        setCallForwardingVoiceNotRegisteredEnabled();
        setCallForwardingVoiceNotRegisteredTarget();
        setCallForwardingVoiceBusyEnabled();
        setCallForwardingVoiceBusyTarget();
        setCallForwardingVoiceNoAnswerEnabled();
        setCallForwardingVoiceNoAnswerTarget();
        setCallForwardingVideoUnconditionalEnabled();
        setCallForwardingVideoUnconditionalTarget();
        setCallForwardingVideoNotReachableEnabled();
        setCallForwardingVideoNotReachableTarget();
        setCallForwardingVideoNotRegisteredEnabled();
        setCallForwardingVideoNotRegisteredTarget();
        setCallForwardingVideoBusyEnabled();
        setCallForwardingVideoBusyTarget();
        setCallForwardingVideoNoAnswerEnabled();
        setCallForwardingVideoNoAnswerTarget();

        // Contacts
        setSettingSortMode();
        setSettingViewAs();
        setSettingRawContactsEnabled();
        setSettingContactsDataSource();
        setSettingImportContacts();
        setSettingSyncContacts();
        setSettingUseCustomEditScreen();
        setSettingFilteredNabPrimary();
        setSettingBlockedContacts();
        setSettingSpamFolder();

        // Rate and default call app follow the contact settings.
        setSettingRate();
        setSettingDefaultCallApp();

        // Appearance
        setSettingAppearanceDefaultCallImage();
        setSettingAppearanceThemes();
        setSettingAppearanceLanguage();
        setSettingAppearanceFontSize();
        setSettingAppearanceDefaultBackground();

        // RCS
        setSettingRcseEnabled();
        setSettingGoogleCloudMessaging();
        setSettingMyNumber();
        setSettingAlias();
        setSettingSentReceivedFiles();
        setSettingStartScanAddressBook();
        setSettingRcseInRoaming();

        // Notifications
        setSettingNotificationsBackground();
        setSettingNotificationsForeground();
        setSettingNotificationsChat();
        setSettingNotificationsGroupChat();
        setSettingMuteGroupChatNotifications();
        setSettingNotificationsVibrate();
        setSettingPlaySoundNotifications();
        setSettingInChatPlaySoundNotifications();
        setSettingNotificationsRingtone();
        setSettingCallsRingtone();
        setSettingSoundsDialtones();
        setSettingShowUndeliveredNotification();

        // Sundry
        setSettingShareOnFacebook();
        setSettingSurvey();
        setSettingMyProfile();
        setSettingInAppStore();
        setSettingVoWifi();
        setSettingAbout();
        setSettingLogin();

        setSettingShowWelcomeWizard();

        // Others
        setSettingServiceStatus();
        setSettingFaqs();
        setSettingShowWelcomeWizard();
        setSettingRestartAppGuide();
        setSettingSendReport();
        setSettingReportIssue();
        setSettingEmailSendLogs();
        setSettingReports();
    }

    /***************************************
     * MESSAGING SETTINGS
     * **************************************/
    private static void setSettingDisplayedNotifications() {
        // Each provider builds a new setting when asked, so capability checks in
        // setAvailableCriteria reflect the state at that moment, while isActive and getState are
        // evaluated on every call.
        SettingsManager.getInstance().updateSetting("setting_notification_displayed_chat",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Available only with chat; the toggle reads and writes the stored
                        // preference for sending displayed notifications.
                        return new ToggleSetting()
                                .setId("setting_notification_displayed_chat")
                                .setAvailableCriteria(SelfCapabilities.isChatAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                        // The new state is stored directly with no adapter
                                        // refresh, since no other row depends on it.
                                        Preferences.setSendImDisplayNotificationEnabled(newState);
                                    }

                                    @Override
                                    public boolean getState() {
                                        return Preferences.isSendImDisplayNotificationEnabled();
                                    }
                                });
                    }
                });
    }   
    
    private static void setSettingMmsAutoRetrieve() {
        SettingsManager.getInstance().updateSetting("setting_mms_auto_retrieve",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        return new ToggleSetting()
                                .setId("setting_mms_auto_retrieve")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment,
                                            BaseAdapter adapter, boolean newState) {
                                        // The adapter is refreshed only when the preference call
                                        // reports success and an adapter was passed in; a false
                                        // return leaves the list as it was.
                                        if (Preferences.setMmsAutoAcceptCfg(newState)) {
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                    }

                                    // The state is derived from a stored time rather than a flag:
                                    // for example 0 ms reads as off and any positive value reads
                                    // as on.
                                    @Override
                                    public boolean getState() {
                                        // auto retrieve is considered enabled if time > 0
                                        return Preferences.getMmsAutoAcceptCfgTimeMillis() > 0L;
                                    }
                                });
                    }
                });
    }

    private static void setSettingMmsAutoRetrieveRoaming() {
        SettingsManager.getInstance().updateSetting("setting_roaming_mms_auto_retrieve",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        return new ToggleSetting()
                                .setId("setting_roaming_mms_auto_retrieve")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    // The roaming toggle can only be changed while the non-roaming
                                    // auto-retrieve is on, which is read here from its stored time
                                    // being above zero.
                                    @Override
                                    public boolean isActive() {
                                        // auto retrieve is enabled
                                        return Preferences.getMmsAutoAcceptCfgTimeMillis() > 0L;
                                    }

                                    @Override
                                    public void onStateChanged(Fragment fragment,
                                            BaseAdapter adapter, boolean newState) {
                                        // Only the roaming preference changes here; the
                                        // non-roaming auto-retrieve is left untouched.
                                        Preferences.setMmsRoamingAutoAcceptCfg(newState);
                                    }

                                    // As with the non-roaming toggle, the state is derived from
                                    // the roaming time: 0 ms reads as off and any positive value
                                    // reads as on.
                                    @Override
                                    public boolean getState() {
                                        // auto retrieve is considered enabled if time > 0
                                        return Preferences.getMmsRoamingAutoAcceptCfgTimeMillis() > 0L;
                                    }
                                });
                    }
                });
        // When the auto-retrieve toggle changes, the roaming row is redrawn so that its isActive
        // result, which depends on auto-retrieve, is read again.
        SettingsManager.getInstance().setListener("setting_mms_auto_retrieve",
                new SettingListener("setting_roaming_mms_auto_retrieve") {
                    @Override
                    public void onStateChanged(BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    private static void setSettingSendAsXms() {
        SettingsManager.getInstance().updateSetting("setting_send_as_xms",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // The array must hold at least one entry per SendAsXMS constant, in
                        // declaration order, because each title is looked up by the constant's
                        // ordinal; a shorter array throws ArrayIndexOutOfBoundsException when the
                        // setting is built.
                        String[] texts = WmcApplication.getContext().getResources()
                                .getStringArray(R.array.settings_send_as_xms_values);
                        final List<ChatValues.SendAsXMS> itemValues = new ArrayList<ChatValues.SendAsXMS>();
                        final List<String> itemTitles = new ArrayList<String>();
                        // itemValues and itemTitles are filled in the same pass, so list position
                        // i is both the row shown to the user and the enum value stored for it.
                        for (ChatValues.SendAsXMS value : ChatValues.SendAsXMS.values()) {
                            itemValues.add(value);
                            itemTitles.add(texts[value.ordinal()]);
                        }

                        // Available only when both chat and SMS are available.
                        return new ListSetting()
                                .setId("setting_send_as_xms")
                                .setAvailableCriteria(
                                        SelfCapabilities.isChatAvailable()
                                                && SelfCapabilities.isSMSAvailable())
                                .setListItems(itemTitles).setAction(new ListSetting.ListSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                            int value) {
                                        // The value received is a list position, not an ordinal;
                                        // it maps back through itemValues, and a position outside
                                        // the list throws IndexOutOfBoundsException.
                                        ChatValues.SendAsXMS sendAsXMS = itemValues.get(value);
                                        Preferences.setSendAsXms(sendAsXMS);
                                    }

                                    @Override
                                    public int getState() {
                                        ChatValues.SendAsXMS currentValue = Preferences.getSendAsXms();
                                        // indexOf returns -1 when the stored value is not in
                                        // itemValues, for example when it is null, so callers may
                                        // receive -1 as "nothing selected".
                                        return itemValues.indexOf(currentValue);
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // The choice can only be changed when SMS can go over IP
                                        // or this app is the default SMS app; otherwise the row is
                                        // shown but inactive.
                                        return SelfCapabilities.isSMSoIPAvailable()
                                                || KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                    }
                                });
                    }
                });
    }
    
    /**
     * Enables mms manual configuration
     * 
     */
    private static void setSettingMmsManualConfig() {
        SettingsManager.getInstance().updateSetting("mms_apn_manual_config",
                new SettingsManagerImpl.ISettingProvider() {

                    @Override
                    public BaseSetting getSetting() {
                        // Available only when file transfer to offline users is available, the
                        // same criterion used by the MMS auto-retrieve and APN rows.
                        return new ToggleSetting()
                                .setId("mms_apn_manual_config")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    protected void onStateChanged(Fragment fragment,
                                            BaseAdapter adapter, boolean newState) {
                                        // Only the flag is stored here; the APN rows pick up the
                                        // change when the listener registered on this id redraws
                                        // the list.
                                        Preferences.setMmsUserSettingsActive(newState);
                                    }

                                    @Override
                                    public boolean getState() {
                                        return Preferences.isMmsUserSettingsActive();
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // The toggle can only be changed once the SIM card reports
                                        // ready.
                                        return DeviceUtils.isSimCardReady();
                                    }
                                });
                    }
                });
    }

    
    /**
     * Defines the MMS APN MMSC Address
     * 
     */
    private static void setSettingMmsApnMmscAddress() {
        SettingsManager.getInstance().updateSetting("mms_apn_mmsc_address",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Same availability as the manual configuration toggle, so the APN fields
                        // appear together with it.
                        return new TextSetting()
                                .setId("mms_apn_mmsc_address")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new TextSetting.TextSettingAction() {
                                    @Override
                                    public void onTextChanged(Fragment fragment, BaseAdapter adapter,
                                            String newValue) {
                                        // The text is stored as given, with no format check.
                                        Preferences.setMmscUrl(newValue);
                                    }

                                    @Override
                                    public String getState() {
                                        return Preferences.getMmscUrl();
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // The field is editable only while manual MMS
                                        // configuration is switched on and the SIM is ready; it
                                        // stays visible but inactive otherwise.
                                        return Preferences.isMmsUserSettingsActive() && DeviceUtils.isSimCardReady();
                                    }
                                });
                    }
                });
        
        // When the manual configuration toggle changes, the address row is redrawn so that its
        // isActive result follows the new toggle state.
        SettingsManager.getInstance().setListener("mms_apn_manual_config",
                        new SettingListener("mms_apn_mmsc_address") {
                            @Override
                            public void onStateChanged(BaseAdapter adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        });
    } 
    
    /**
     * Defines the MMS APN MMS Proxy
     * 
     */
    private static void setSettingMmsApnProxy() {
        SettingsManager.getInstance().updateSetting("mms_apn_mms_proxy",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Same availability as the manual configuration toggle.
                        return new TextSetting()
                                .setId("mms_apn_mms_proxy")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new TextSetting.TextSettingAction() {
                                    @Override
                                    public void onTextChanged(Fragment fragment, BaseAdapter adapter,
                                            String newValue) {
                                        // The host is stored as given, with no format check.
                                        Preferences.setMmsProxyHost(newValue);
                                    }

                                    @Override
                                    public String getState() {
                                        return Preferences.getMmsProxyHost();
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // Like the address field, the proxy host can only be
                                        // edited with manual configuration on and the SIM ready.
                                        return Preferences.isMmsUserSettingsActive() && DeviceUtils.isSimCardReady();
                                    }
                                });
                    }
                });
        
        SettingsManager.getInstance().setListener("mms_apn_manual_config",
                        new SettingListener("mms_apn_mmsc_address") {
                            @Override
                            public void onStateChanged(BaseAdapter adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        });
    }

    
    /**
     * Defines the MMS APN port
     * 
     */
    private static void setSettingMmsApnPort() {
        SettingsManager.getInstance().updateSetting("mms_apn_mms_port",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Same availability as the manual configuration toggle; setIsNumeric marks
                        // the field for numeric input.
                        return new TextSetting()
                                .setId("mms_apn_mms_port")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                        .setIsNumeric(true)
                                .setAction(new TextSetting.TextSettingAction() {
                                    @Override
                                    public void onTextChanged(Fragment fragment, BaseAdapter adapter,
                                            String newValue) {
                                        try {
                                            // The numeric input flag does not guarantee a parsable
                                            // value: an empty string, or a number beyond the int
                                            // range such as 99999999999, throws
                                            // NumberFormatException.
                                            int port = Integer.parseInt(newValue);
                                            Preferences.setMmsProxyPort(port);
                                        }
                                        catch (NumberFormatException e) {
                                            // On a parse failure the stored port keeps its
                                            // previous value and only a short toast is shown.
                                            Toast.makeText(fragment.getActivity(), 
                                                R.string.setting_apn_configuration_mms_port_invalid, 
                                                Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public String getState() {
                                        // The stored int is shown as text, so the field always
                                        // displays a number even when nothing has been entered
                                        // yet.
                                        return String.valueOf(Preferences.getMmsProxyPort());
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // Like the address and proxy fields, the port can only be
                                        // edited with manual configuration on and the SIM ready.
                                        return Preferences.isMmsUserSettingsActive() && DeviceUtils.isSimCardReady();
                                    }
                                });
                    }
                });
        
        SettingsManager.getInstance().setListener("mms_apn_manual_config",
                        new SettingListener("mms_apn_mmsc_address") {
                            @Override
                            public void onStateChanged(BaseAdapter adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        });
    }

    private static void setSettingMultilineInput() {
        SettingsManager.getInstance().updateSetting("setting_multiline_input",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Available when either chat or SMS is available, since multiline input
                        // applies to both.
                        return new ToggleSetting()
                                .setId("setting_multiline_input")
                                .setAvailableCriteria(
                                        SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                            boolean newState) {
                                        // The new state is stored directly with no adapter
                                        // refresh, since no other row depends on it.
                                        Preferences.setChatMultilineInputEnabled(newState);
                                    }

                                    @Override
                                    public boolean getState() {
                                        return Preferences.isChatMultilineInputEnabled();
                                    }
                                });
                    }
                });
    }


    private static void setSettingLastActiveNotification() {
        SettingsManager.getInstance().updateSetting("setting_show_last_active",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        return new ToggleSetting()
                                .setId("setting_show_last_active")
                                .setAvailableCriteria(
                                        SelfCapabilities.isChatAvailable() && 
                                        Utils.stringToEnum(ChatValues.LastActive.class, 
                                                ModuleManager.getInstance().getStringArgument(
                                                        "Recent", 
                                                        "display_last_active"), 
                                        ChatValues.LastActive.HIDDEN) != ChatValues.LastActive.HIDDEN)
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                            boolean newState) {
                                        // This only stores the user's choice; whether last-active
                                        // is shown at all is decided by the module argument
                                        // checked above.
                                        Preferences.setUseLastActive(newState);
                                    }

                                    @Override
                                    public boolean getState() {
                                        return Preferences.isUseLastActiveEnabled();
                                    }
                                });
                    }
                });
    }

    private static void setSettingDisplayPreviewInNotification() {
        SettingsManager.getInstance().updateSetting("setting_display_preview_in_notification",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Available when chat, SMS or group chat is available.
                        return new ToggleSetting()
                                .setId("setting_display_preview_in_notification")
                                .setAvailableCriteria(
                                        SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable()
                                || SelfCapabilities.isGroupChatAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                            boolean newState) {
                                        // The new state is stored directly with no adapter
                                        // refresh, since no other row depends on it.
                                        Preferences.setDisplayPreviewInNotification(newState);
                                    }

                                    @Override
                                    public boolean getState() {
                                        return Preferences.displayPreviewInNotification();
                                    }
                                });
                    }
                });
    }
    
    private static void setSmsDeliveryReportRequired() {
        SettingsManager.getInstance().updateSetting("setting_sms_delivery_report_req",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Available only when SMS is available.
                    return new ToggleSetting()
                            .setId("setting_sms_delivery_report_req")
                            .setAvailableCriteria(SelfCapabilities.isSMSAvailable())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                        boolean newState) {
                                    Preferences.setSmsDeliveryReportActive(newState);
                                }
                                
                                @Override
                                public boolean getState() {
                                    return Preferences.isSmsDeliveryReportActive();
                                }
                                // Delivery reports can be toggled when SMS goes over IP or when
                                // this app is the default SMS app.
                                public boolean isActive() {
                                    return SelfCapabilities.isSMSoIPAvailable()
                                            || KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }


    private static void setMmsDeliveryReportRequired() {
        SettingsManager.getInstance().updateSetting("setting_mms_delivery_report_req",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Available only when SMS is available.
                    return new ToggleSetting()
                            .setId("setting_mms_delivery_report_req")
                            .setAvailableCriteria(SelfCapabilities.isSMSAvailable())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                        boolean newState) {
                                    Preferences.setMmsRequestDeliveryReportActive(newState);
                                }
                                
                                @Override
                                public boolean getState() {
                                    return Preferences.isMmsRequestDeliveryReportActive();
                                }
                                // Unlike the SMS report toggle, this one is active only when this
                                // app is the default SMS app; SMS over IP does not enable it.
                                public boolean isActive() {
                                    return KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }
    
    private static void setMmsReadReportRequired() {
        SettingsManager.getInstance().updateSetting("setting_mms_read_report_req",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Available only when SMS is available.
                    return new ToggleSetting()
                            .setId("setting_mms_read_report_req")
                            .setAvailableCriteria(SelfCapabilities.isSMSAvailable())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                        boolean newState) {
                                    Preferences.setMmsRequestReadReportActive(newState);
                                }
                                
                                @Override
                                public boolean getState() {
                                    return Preferences.isMmsRequestReadReportActive();
                                }
                                // As with MMS delivery reports, the read report request is active
                                // only when this app is the default SMS app.
                                public boolean isActive() {
                                    return KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }
    
    
    private static void setMmsReadReportResponse() {
        SettingsManager.getInstance().updateSetting("setting_mms_read_report_res",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Availability here is tied to native SMS, whereas the other report toggles
                    // use general SMS availability.
                    return new ToggleSetting()
                            .setId("setting_mms_read_report_res")
                            .setAvailableCriteria(SelfCapabilities.isNativeSMSAvailable())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                        boolean newState) {
                                    Preferences.setMmsSendReadReportActive(newState);
                                }
                                
                                @Override
                                public boolean getState() {
                                    return Preferences.isMmsSendReadReportActive();
                                }
                                // Sending read reports can only be toggled when this app is the
                                // default SMS app.
                                public boolean isActive() {
                                    return KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }

}
