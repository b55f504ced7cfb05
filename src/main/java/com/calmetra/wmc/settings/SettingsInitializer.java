/*
 * Builds the app's settings catalogue. bindSettings hands a fixed list of row ids to
 * SettingsManager.bindSetting. setSettings calls private helpers, and each helper gives
 * SettingsManager.updateSetting a row id plus an ISettingProvider whose getSetting builds a fresh
 * toggle, list, text, seek-bar, custom, progress or custom-layout entry. Availability checks run
 * inside getSetting, and each entry carries an action that reads and writes Preferences, platform
 * settings or asynchronous supplementary-service values. Rows that depend on another row are
 * linked with setListener so a change refreshes the adapter and the dependent row recomputes
 * isActive. Rows that follow live events keep their callbacks in a per-entry map between
 * setSubscribers and releaseSubscribers, and most event-driven refreshes go through
 * settingNotifyDatasetChanged, which posts to the UI thread only while the fragment's activity is
 * alive.
 */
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
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.calmetra.wmc.calls.utils.CallValues;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.SeekBarSetting;
import com.calmetra.wmc.storage.cache.CacheCleanerTask;
import com.calmetra.wmc.storage.cache.ImageCache;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.SettingsAPI;
import com.calmetra.wmc.calls.supplementary.SupplementaryServicesManager;
import com.calmetra.wmc.settings.ui.SettingsListAdapter;
import android.text.TextUtils;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.api.settings.suppservicessettings.SuppServicesSettingsDefinitions;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.contacts.AndroidContactsCompatibilityHelper;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.IContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.ISyncStatusListener;
import com.calmetra.wmc.settings.entities.ProgressSetting;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.ProgressStatus;
import java.util.HashMap;
import java.util.Map;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import com.dortatra.wcl.Call;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.locale.LocaleManager;
import com.calmetra.wmc.settings.ui.IFragmentProvider;
import com.calmetra.wmc.settings.ui.SettingsFragment;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.utils.FontSize;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClientsHelper;
import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import android.media.RingtoneManager;
import android.net.Uri;
import com.dortatra.wcl.PresenceAPI;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.PresenceDefinitions;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.media.ringtones.CustomRingtonesManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.settings.ui.SettingsListFragment;
import com.calmetra.wmc.utils.PermissionUtils;
import android.content.ContentResolver;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.appguide.AppGuideUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.ICapabilitiesPollingProgressListener;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.debugtools.LogSenderTask;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.settings.entities.CustomLayoutSetting;
import com.calmetra.wmc.social.SocialUtils;
import com.calmetra.wmc.store.ui.StoreFragment;
import com.calmetra.wmc.survey.SurveyActivity;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.vowifi.ui.VoWifiMainSettingsFragment;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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
        // Only id strings are passed here. The same string names the row again in an updateSetting
        // call further down (for example my_profile in setSettingMyProfile), so keep both
        // spellings in step when renaming a row.
        SettingsManager.getInstance().bindSetting("share_on_facebook");
        // Bound here and given its provider by setSettingSurvey, which opens the survey activity
        // when pressed.
        SettingsManager.getInstance().bindSetting("feedback_survey");
        // Matches the id used by setSettingMyProfile.
        SettingsManager.getInstance().bindSetting("my_profile");
        // Matches the id used by setSettingAbout, which opens the about screen through
        // IntentCreator.
        SettingsManager.getInstance().bindSetting("about");
        // setSettingLogin registers this id with an availability fixed at registration time from
        // the Login module's login_mode argument.
        SettingsManager.getInstance().bindSetting("setting_login");
        // Bound in the same way as the rows around it; its provider is not registered by
        // setSettings in this class.
        SettingsManager.getInstance().bindSetting("setting_invite_friends");
        // Appearance
        SettingsManager.getInstance().bindSetting("setting_font_size");
        // Paired with setSettingAppearanceDefaultBackground, a custom row that opens a background
        // picker dialog.
        SettingsManager.getInstance().bindSetting("setting_default_background");
        // Paired with setSettingAppearanceDefaultCallImage, which is offered only when calling is
        // available and a Calls module flag is set.
        SettingsManager.getInstance().bindSetting("setting_default_call_image");
        // RCS
        SettingsManager.getInstance().bindSetting("setting_rcse_service");
        // The cloud-messaging toggle registered by setSettingGoogleCloudMessaging also registers
        // or unregisters with the messaging service when flipped.
        SettingsManager.getInstance().bindSetting("setting_googlecloudmessaging");
        // setSettingMyNumber gives this row a title that changes with service state and SIM swap
        // state.
        SettingsManager.getInstance().bindSetting("setting_my_number");
        // setSettingAlias saves the alias into the presence profile when the text changes.
        SettingsManager.getInstance().bindSetting("setting_alias");
        // This row's isActive follows the master switch bound as setting_rcse_service above.
        SettingsManager.getInstance().bindSetting("setting_rcse_service_while_roaming");
        // Notifications
        SettingsManager.getInstance().bindSetting("setting_notification_background");
        // The foreground and background notification flags together decide isActive for several
        // notification rows below.
        SettingsManager.getInstance().bindSetting("setting_notification_foreground");
        // Vibrate is active only while background or foreground notifications are on.
        SettingsManager.getInstance().bindSetting("setting_notification_vibrate");
        // The play-sound flag is also what setSettingNotificationsRingtone checks in its isActive.
        SettingsManager.getInstance().bindSetting("setting_notification_play_sound");
        // The ringtone row opens a system ringtone picker, using the setting's sequence id as the
        // request code.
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
        // Most helpers below only register a provider, so their capability checks run later inside
        // getSetting; setSettingLogin is an exception and reads the login mode when it is called
        // here.
        setSettingMmsAutoRetrieve();
        // Registers the roaming auto-retrieve row and also a listener on
        // setting_mms_auto_retrieve, so the home toggle registered just above drives its refresh.
        setSettingMmsAutoRetrieveRoaming();
        // The send-as choice is a list over every ChatValues.SendAsXMS constant.
        setSettingSendAsXms();
        // The manual-config toggle comes before the three APN text rows; those rows are active
        // only while this toggle's preference is on.
        setSettingMmsManualConfig();
        // MMSC address text row; it also adds a listener on mms_apn_manual_config.
        setSettingMmsApnMmscAddress();
        // Proxy host text row, stored as typed.
        setSettingMmsApnProxy();
        // Port text row; text that does not parse as an int is rejected with a toast.
        setSettingMmsApnPort();

        // Toggles multiline chat input, offered when chat or SMS is available.
        setSettingMultilineInput();

        // Shown only when chat is available and the Recent module allows showing last-active
        // information.
        setSettingLastActiveNotification();

        // Controls whether notification text includes a message preview.
        setSettingDisplayPreviewInNotification();

        // Message delivery notifications
        setSmsDeliveryReportRequired();
        // SMS and MMS report rows share the same default-SMS-app check in isActive; the SMS one
        // also accepts SMS over IP.
        setMmsDeliveryReportRequired();
        // MMS read-report request row, active only when this app is the default SMS app.
        setMmsReadReportRequired();
        // Sending read reports is gated on native SMS availability rather than general SMS
        // availability.
        setMmsReadReportResponse();

        // Input mode
        setSmsInputMode();

        // Media
        setSettingFtAutoAccept();
        // Roaming file auto-accept is active only while home auto-accept is on, and a listener on
        // the home row refreshes it.
        setSettingFtAutoAcceptRoaming();
        // Image and video resize rows map ALWAYS_ASK to a dialog flag instead of a stored size.
        setSettingImageResize();
        // Same mapping as the image row, stored through the video-specific preferences.
        setSettingVideoResize();
        // Plain toggle for HD video recording, available with file transfer.
        setRecordHdVideo();
        // Seek bar in whole mebibytes, converted to bytes for storage.
        setImageCacheSize();
        // Pressing this row starts a CacheCleanerTask.
        setImageCacheClear();

        // Call features
        setSettingCallerIdRestriction();
        // List over every TIROverride constant, offered when any of the five calling capabilities
        // is available.
        setSettingTerminatingIdRestriction();
        // Toggle over the TIP flag, gated by the same five-way calling check.
        setTIDIDRestriction();
        // Image sharpen list, offered when video share on VoIP calls is available.
        setSettingImageSharpen();
        // Cellular and wideband video quality share one label array and enum.
        setSettingVideoQualityCellular();
        // Wideband counterpart of the cellular quality row.
        setSettingVideoQualityWideband();
        // Call waiting depends only on the call-waiting capability.
        setSettingCallWaiting();
        // Custom row gated by the five-way calling check.
        setSettingShowMyCallerID();
        // Barring and forwarding rows read and write their values through
        // SupplementaryServicesManager when shown or changed, not through Preferences.
        setCallBarringIncomingEnabled();
        // Incoming barring rows pass true as the extra flag where their setValue and getValue
        // overloads take one.
        setCallBarringIncomingUnconditional();
        setCallBarringIncomingRoaming();
        // Outgoing barring rows pass false where the overloads take the flag.
        setCallBarringOutgoingEnabled();
        setCallBarringOutgoingUnconditional();
        setCallBarringOutgoingInternational();
        // Uses the setValue and getValue overloads without the boolean flag.
        setCallBarringOutgoingInternationalExHC();
        // Master toggle for call forwarding, backed by the CALL_FORWARDING_ENABLED key.
        setCallForwardingEnabled();
        // Numeric row that accepts 5 to 180 and rejects anything else before any request is sent.
        setCallForwardingNoReplyTime();
        // From here forwarding rows come in pairs per condition and media type: a status toggle
        // and a target-number text row that name each other's ids.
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
        // The video pairs repeat the voice conditions with FW_MEDIA_TYPE_VIDEO.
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
        // Contact view mode list, labels taken by enum ordinal.
        setSettingViewAs();
        // Raw contacts toggle; active only when the contacts data source is ANDROID.
        setSettingRawContactsEnabled();
        // Changing the data source refreshes the list, because import, sync, raw contacts and
        // custom edit screen all decide isActive from it.
        setSettingContactsDataSource();
        // Import is active only for the NAB source.
        setSettingImportContacts();
        // Progress row that follows the contact sync status through a subscribed listener.
        setSettingSyncContacts();
        // Active only with the ANDROID source, like the raw contacts row.
        setSettingUseCustomEditScreen();
        // Plain toggle with no availability criterion set.
        setSettingFilteredNabPrimary();
        // Opens blocked contacts, inside the settings pane on tablets.
        setSettingBlockedContacts();
        // Opens the spam folder, as a ChatListFragment on tablets.
        setSettingSpamFolder();

        // Opens the store listing through IntentCreator.Report.openPlayStore.
        setSettingRate();
        // List of default call actions; picking position 2 also records the current time as the
        // last circuit-switched call timestamp.
        setSettingDefaultCallApp();

        // Appearance
        setSettingAppearanceDefaultCallImage();
        // Theme list, disabled during a VoIP call.
        setSettingAppearanceThemes();
        // Language list with a device-language entry at position 0.
        setSettingAppearanceLanguage();
        // Font size list; the activity restarts only when the ratio really changes.
        setSettingAppearanceFontSize();
        // Offered when chat, SMS or SMS over IP is available.
        setSettingAppearanceDefaultBackground();

        // RCS
        setSettingRcseEnabled();
        // Writes the preference, then registers or unregisters with the messaging service.
        setSettingGoogleCloudMessaging();
        // Title changes with service state and SIM swap state, refreshed by two subscribed
        // callbacks.
        setSettingMyNumber();
        // Alias text row limited to 32 characters.
        setSettingAlias();
        // Opens a single-directory file browser for the received and sent files folder.
        setSettingSentReceivedFiles();
        // Progress row for capability polling over the address book.
        setSettingStartScanAddressBook();
        // Registered after setSettingRcseEnabled, whose master switch decides this row's isActive.
        setSettingRcseInRoaming();

        // Notifications
        setSettingNotificationsBackground();
        // Foreground notifications row; its availability also accepts SMS over IP.
        setSettingNotificationsForeground();
        // Chat notifications row, refreshed whenever background or foreground changes.
        setSettingNotificationsChat();
        // Group chat notifications row, refreshed the same way.
        setSettingNotificationsGroupChat();
        // Mute-all-group-chat row, active while either notification flag is on.
        setSettingMuteGroupChatNotifications();
        // Vibrate row, refreshed by listeners on both notification flags.
        setSettingNotificationsVibrate();
        // Play sound row, whose value also decides whether the ringtone row is active.
        setSettingPlaySoundNotifications();
        // In-chat sound row, active only when foreground notifications are on.
        setSettingInChatPlaySoundNotifications();
        // Notification ringtone row, refreshed when play sound changes.
        setSettingNotificationsRingtone();
        // Call ringtone row, offered with the three voice-call capabilities.
        setSettingCallsRingtone();
        // System dial-tone toggle, written to platform settings only with system-write permission.
        setSettingSoundsDialtones();
        // Undelivered message notification row, offered with SMS.
        setSettingShowUndeliveredNotification();

        // Sundry
        setSettingShareOnFacebook();
        // Starts SurveyActivity when pressed.
        setSettingSurvey();
        // Opens the profile settings screen.
        setSettingMyProfile();
        // Available only when a store catalogue URL is configured.
        setSettingInAppStore();
        // Opens the VoWifi fragment inside the settings pane.
        setSettingVoWifi();
        // Opens the about screen.
        setSettingAbout();
        // Logout flow that tears down the session and returns to the login screen.
        setSettingLogin();

        setSettingShowWelcomeWizard();

        // Others
        setSettingServiceStatus();
        // Opens the FAQ screen.
        setSettingFaqs();
        setSettingShowWelcomeWizard();
        // Shows a dialog that restarts the app guide.
        setSettingRestartAppGuide();
        // Opens the send-feedback screen.
        setSettingSendReport();
        // Opens the report-issue screen.
        setSettingReportIssue();
        // Sends logs with app information attached, through LogSenderTask.
        setSettingEmailSendLogs();
        // Toggle for usage reporting.
        setSettingReports();
    }

    /***************************************
     * MESSAGING SETTINGS
     * **************************************/
    private static void setSettingDisplayedNotifications() {
        // The toggle reads and writes the same Preferences flag, so getState reports whatever
        // onStateChanged last stored; chat availability is evaluated when getSetting builds the
        // entry, not on each display.
        SettingsManager.getInstance().updateSetting("setting_notification_displayed_chat",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // A new ToggleSetting is created on every getSetting call, so the
                        // availability checks and the anonymous action are rebuilt each time the
                        // provider is asked.
                        return new ToggleSetting()
                                .setId("setting_notification_displayed_chat")
                                .setAvailableCriteria(SelfCapabilities.isChatAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                        // Stores the new state directly; no adapter refresh is
                                        // needed because no other row reads this flag in its
                                        // isActive.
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
    
    /**
     * Registers the MMS auto-retrieve toggle, offered while file transfer to offline users is
     * available; the roaming row below also uses this row's stored time in its isActive.
     */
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
                                        // setMmsAutoAcceptCfg returns a boolean, and the list is
                                        // refreshed only when it returns true and an adapter was
                                        // passed, so a null adapter is tolerated on this path.
                                        if (Preferences.setMmsAutoAcceptCfg(newState)) {
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }
                                        }

                                    }

                                    @Override
                                    public boolean getState() {
                                        // auto retrieve is considered enabled if time > 0
                                        return Preferences.getMmsAutoAcceptCfgTimeMillis() > 0L;
                                    }
                                });
                    }
                });
    }

    /**
     * Registers the roaming auto-retrieve toggle and then a listener on the home toggle, so the
     * roaming row can re-evaluate whether it is active after the home row changes.
     */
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
                                    // isActive reads the home auto-retrieve time, not the roaming
                                    // one: with the home time at 0 the roaming row is inactive
                                    // whatever its own stored time is.
                                    @Override
                                    public boolean isActive() {
                                        // auto retrieve is enabled
                                        return Preferences.getMmsAutoAcceptCfgTimeMillis() > 0L;
                                    }

                                    @Override
                                    public void onStateChanged(Fragment fragment,
                                            BaseAdapter adapter, boolean newState) {
                                        // The roaming setter's return value is not used, and no
                                        // refresh is forced from here.
                                        Preferences.setMmsRoamingAutoAcceptCfg(newState);
                                    }

                                    // Like the home row, the toggle shows as on when the stored
                                    // roaming time is above zero, so the stored value is a time in
                                    // milliseconds rather than a boolean.
                                    @Override
                                    public boolean getState() {
                                        // auto retrieve is considered enabled if time > 0
                                        return Preferences.getMmsRoamingAutoAcceptCfgTimeMillis() > 0L;
                                    }
                                });
                    }
                });
        // The listener is keyed by the home toggle's id and names the roaming row; its body only
        // refreshes the adapter, which makes the roaming row call isActive again.
        SettingsManager.getInstance().setListener("setting_mms_auto_retrieve",
                new SettingListener("setting_roaming_mms_auto_retrieve") {
                    @Override
                    public void onStateChanged(BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Registers the send-as list for outgoing chat messages, with one entry per
     * ChatValues.SendAsXMS constant.
     */
    private static void setSettingSendAsXms() {
        SettingsManager.getInstance().updateSetting("setting_send_as_xms",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Labels come from a string array indexed by enum ordinal, so the array
                        // needs at least as many entries as SendAsXMS has constants, in
                        // declaration order; a shorter array throws ArrayIndexOutOfBoundsException
                        // while the entry is built.
                        String[] texts = WmcApplication.getContext().getResources()
                                .getStringArray(R.array.settings_send_as_xms_values);
                        // itemValues and itemTitles are filled in step, so position i pairs the
                        // i-th constant with its label; the action translates between list
                        // positions and enum values through itemValues.
                        final List<ChatValues.SendAsXMS> itemValues = new ArrayList<ChatValues.SendAsXMS>();
                        final List<String> itemTitles = new ArrayList<String>();
                        for (ChatValues.SendAsXMS value : ChatValues.SendAsXMS.values()) {
                            itemValues.add(value);
                            itemTitles.add(texts[value.ordinal()]);
                        }

                        // Available only when both chat and SMS are available at build time.
                        return new ListSetting()
                                .setId("setting_send_as_xms")
                                .setAvailableCriteria(
                                        SelfCapabilities.isChatAvailable()
                                                && SelfCapabilities.isSMSAvailable())
                                .setListItems(itemTitles).setAction(new ListSetting.ListSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                            int value) {
                                        // value is a list position mapped back to the enum before
                                        // storing, e.g. position 1 stores the constant whose
                                        // ordinal is 1.
                                        ChatValues.SendAsXMS sendAsXMS = itemValues.get(value);
                                        Preferences.setSendAsXms(sendAsXMS);
                                    }

                                    @Override
                                    public int getState() {
                                        ChatValues.SendAsXMS currentValue = Preferences.getSendAsXms();
                                        // indexOf gives the position of the stored value, or -1
                                        // when Preferences returns something not in the list, such
                                        // as null.
                                        return itemValues.indexOf(currentValue);
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // Active when SMS over IP is available or the app is the
                                        // device's default SMS app, checked through KitKatHelper
                                        // each time isActive is called.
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
        // Registers the toggle that switches MMS to user-entered APN values; the address, proxy
        // and port rows read its preference in their isActive.
        SettingsManager.getInstance().updateSetting("mms_apn_manual_config",
                new SettingsManagerImpl.ISettingProvider() {

                    @Override
                    public BaseSetting getSetting() {
                        // Availability uses the same file-transfer-to-offline check as the other
                        // MMS rows.
                        return new ToggleSetting()
                                .setId("mms_apn_manual_config")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    protected void onStateChanged(Fragment fragment,
                                            BaseAdapter adapter, boolean newState) {
                                        // Only the flag is stored here; the dependent APN text
                                        // rows are refreshed through listeners keyed by
                                        // mms_apn_manual_config.
                                        Preferences.setMmsUserSettingsActive(newState);
                                    }

                                    @Override
                                    public boolean getState() {
                                        return Preferences.isMmsUserSettingsActive();
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // Editable only while DeviceUtils reports the SIM as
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
        // Registers the MMSC address text row and then hooks it to the manual-config toggle.
        SettingsManager.getInstance().updateSetting("mms_apn_mmsc_address",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        return new TextSetting()
                                .setId("mms_apn_mmsc_address")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new TextSetting.TextSettingAction() {
                                    @Override
                                    public void onTextChanged(Fragment fragment, BaseAdapter adapter,
                                            String newValue) {
                                        // The text is stored as typed; no format check happens
                                        // here.
                                        Preferences.setMmscUrl(newValue);
                                    }

                                    @Override
                                    public String getState() {
                                        return Preferences.getMmscUrl();
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // Both manual configuration and a ready SIM are needed, so
                                        // the field stays inactive until the toggle above is
                                        // switched on.
                                        return Preferences.isMmsUserSettingsActive() && DeviceUtils.isSimCardReady();
                                    }
                                });
                    }
                });
        
        // Changing mms_apn_manual_config fires this listener, whose refresh lets the address row
        // pick up its new isActive result.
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
        // Registers the MMS proxy host text row with the same gating as the MMSC address.
        SettingsManager.getInstance().updateSetting("mms_apn_mms_proxy",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        return new TextSetting()
                                .setId("mms_apn_mms_proxy")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                .setAction(new TextSetting.TextSettingAction() {
                                    @Override
                                    public void onTextChanged(Fragment fragment, BaseAdapter adapter,
                                            String newValue) {
                                        // Stored as typed, like the MMSC address.
                                        Preferences.setMmsProxyHost(newValue);
                                    }

                                    @Override
                                    public String getState() {
                                        return Preferences.getMmsProxyHost();
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // Same two conditions as the address row: manual
                                        // configuration on and SIM ready.
                                        return Preferences.isMmsUserSettingsActive() && DeviceUtils.isSimCardReady();
                                    }
                                });
                    }
                });
        
        // Another listener keyed by mms_apn_manual_config; its body only refreshes the adapter.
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
        // Registers the MMS proxy port row, the only APN field that parses its text into a number.
        SettingsManager.getInstance().updateSetting("mms_apn_mms_port",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // setIsNumeric(true) marks the field as numeric on the entry, but the
                        // action still parses the text itself.
                        return new TextSetting()
                                .setId("mms_apn_mms_port")
                                .setAvailableCriteria(
                                        SelfCapabilities.isFileTransferToOfflineAvailable())
                                        .setIsNumeric(true)
                                .setAction(new TextSetting.TextSettingAction() {
                                    @Override
                                    public void onTextChanged(Fragment fragment, BaseAdapter adapter,
                                            String newValue) {
                                        // Integer.parseInt throws NumberFormatException for empty
                                        // text, letters or values outside the int range: "8080"
                                        // stores 8080, while "" or "80a" keep the old port and
                                        // show a short toast.
                                        try {
                                            int port = Integer.parseInt(newValue);
                                            Preferences.setMmsProxyPort(port);
                                        }
                                        catch (NumberFormatException e) {
                                            // fragment.getActivity() supplies the toast context,
                                            // so this path expects a fragment that is attached to
                                            // an activity.
                                            Toast.makeText(fragment.getActivity(), 
                                                R.string.setting_apn_configuration_mms_port_invalid, 
                                                Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public String getState() {
                                        // The stored int is shown as its decimal string, so
                                        // whatever number Preferences returns appears in the
                                        // field.
                                        return String.valueOf(Preferences.getMmsProxyPort());
                                    }

                                    @Override
                                    public boolean isActive() {
                                        // Same gating as the other APN fields.
                                        return Preferences.isMmsUserSettingsActive() && DeviceUtils.isSimCardReady();
                                    }
                                });
                    }
                });
        
        // Registers one more refresh listener keyed by the manual-config toggle.
        SettingsManager.getInstance().setListener("mms_apn_manual_config",
                        new SettingListener("mms_apn_mmsc_address") {
                            @Override
                            public void onStateChanged(BaseAdapter adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        });
    }

    /**
     * Registers the multiline input toggle for composing messages.
     */
    private static void setSettingMultilineInput() {
        SettingsManager.getInstance().updateSetting("setting_multiline_input",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Available when either chat or SMS is available.
                        return new ToggleSetting()
                                .setId("setting_multiline_input")
                                .setAvailableCriteria(
                                        SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                            boolean newState) {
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


    /**
     * Registers the last-active toggle, shown only when the Recent module exposes last-active
     * information.
     */
    private static void setSettingLastActiveNotification() {
        SettingsManager.getInstance().updateSetting("setting_show_last_active",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Availability needs chat plus the Recent module argument
                        // display_last_active converted to a LastActive value other than HIDDEN;
                        // HIDDEN is passed as the fallback argument, so whenever the conversion
                        // yields HIDDEN the row is unavailable.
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
                                        // Stores the user's choice; the module argument above
                                        // decides whether the row exists at all.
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

    /**
     * Registers the toggle that decides whether notifications show a message preview.
     */
    private static void setSettingDisplayPreviewInNotification() {
        SettingsManager.getInstance().updateSetting("setting_display_preview_in_notification",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // Available if any of chat, SMS or group chat is available.
                        return new ToggleSetting()
                                .setId("setting_display_preview_in_notification")
                                .setAvailableCriteria(
                                        SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable()
                                || SelfCapabilities.isGroupChatAvailable())
                                .setAction(new ToggleSetting.ToggleSettingAction() {
                                    @Override
                                    public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                            boolean newState) {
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
    
    /**
     * Registers the SMS delivery-report request toggle.
     */
    private static void setSmsDeliveryReportRequired() {
        SettingsManager.getInstance().updateSetting("setting_sms_delivery_report_req",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Shown whenever SMS is available, but editable only when SMS over IP is
                    // available or the app is the default SMS app.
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
                                // This isActive has no @Override annotation, but it has the same
                                // signature the other actions override, so Java still treats it as
                                // an override.
                                public boolean isActive() {
                                    return SelfCapabilities.isSMSoIPAvailable()
                                            || KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }


    /**
     * Registers the MMS delivery-report request toggle.
     */
    private static void setMmsDeliveryReportRequired() {
        SettingsManager.getInstance().updateSetting("setting_mms_delivery_report_req",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Availability is the same SMS check as the SMS report row.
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
                                // Unlike the SMS row, only default-SMS-app status makes this row
                                // active; SMS over IP alone is not enough.
                                public boolean isActive() {
                                    return KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }
    
    /**
     * Registers the MMS read-report request toggle.
     */
    private static void setMmsReadReportRequired() {
        SettingsManager.getInstance().updateSetting("setting_mms_read_report_req",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    return new ToggleSetting()
                            .setId("setting_mms_read_report_req")
                            .setAvailableCriteria(SelfCapabilities.isSMSAvailable())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(Fragment fragment, BaseAdapter adapter,
                                        boolean newState) {
                                    // Stores whether outgoing MMS asks the recipient for a read
                                    // report.
                                    Preferences.setMmsRequestReadReportActive(newState);
                                }
                                
                                @Override
                                public boolean getState() {
                                    return Preferences.isMmsRequestReadReportActive();
                                }
                                // Same default-SMS-app condition as the delivery-report row; like
                                // it, this method overrides without the annotation.
                                public boolean isActive() {
                                    return KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }
    
    
    /**
     * Registers the toggle that decides whether read reports are sent back for received MMS.
     */
    private static void setMmsReadReportResponse() {
        SettingsManager.getInstance().updateSetting("setting_mms_read_report_res",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Availability uses native SMS availability rather than the general SMS check
                    // used by the two request rows.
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
                                // Active only when the app is the default SMS app.
                                public boolean isActive() {
                                    return KitKatHelper.isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
    }




/**
 * Misc setting type: Sms input mode
 *
 * @see {@link Preferences#getSmsInputmode}
 * @see {@link Preferences#setSmsInputmode(ChatValues.SmsInputMode)}
 */
private static void setSmsInputMode() {
    // Registers the SMS input mode list with two fixed choices.
    SettingsManager.getInstance().updateSetting("setting_sms_inputmode",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Only GSM and AUTOMATIC are offered, at positions 0 and 1, and this row does
                    // not iterate the enum, so any other stored SmsInputMode makes getState return
                    // -1.
                    final List<ChatValues.SmsInputMode> itemValues = new ArrayList<>();
                    final List<String> itemTitles = new ArrayList<>();
                    itemValues.add(ChatValues.SmsInputMode.GSM);
                    // Titles are added in the same order as values, so position 0 shows the GSM
                    // label and position 1 the automatic label.
                    itemTitles.add(WmcApplication.getContext().getString(
                            R.string.dialog_sms_inputmode_gsm));
                    itemValues.add(ChatValues.SmsInputMode.AUTOMATIC);
                    itemTitles.add(WmcApplication.getContext().getString(
                            R.string.dialog_sms_inputmode_auto));
                    return new ListSetting()
                            .setId("setting_sms_inputmode")
                            .setAvailableCriteria(
                                    SelfCapabilities.isSMSAvailable())
                            .setListItems(itemTitles)
                            .setAction(new ListSetting.ListSettingAction() {
                                @Override
                                public void onStateChanged(
                                        Fragment parentFragment,
                                        BaseAdapter adapter, int state) {
                                    // state is a position in itemValues: 0 stores GSM and 1 stores
                                    // AUTOMATIC.
                                    final ChatValues.SmsInputMode inputMode = itemValues
                                            .get(state);
                                    Preferences.setSmsInputmode(inputMode);
                                }

                                @Override
                                public int getState() {
                                    final ChatValues.SmsInputMode selected = Preferences
                                            .getSmsInputmode();
                                    // Returns -1 when the stored mode is not one of the two listed
                                    // values.
                                    return itemValues.indexOf(selected);
                                }

                                @Override
                                public boolean isActive() {
                                    // Same rule as the send-as and SMS delivery-report rows: SMS
                                    // over IP or default SMS app.
                                    return SelfCapabilities.isSMSoIPAvailable()
                                        || KitKatHelper
                                        .isDefaultSmsApp(WmcApplication.getContext());
                                }
                            });
                }
            });
}

/**
 * Setting type: FT autoaccept
 *
 * @see {@link Preferences#getFtAutoAcceptCfg}
 * @see {@link Preferences#setFtAutoAcceptCfg(boolean)}
 */
private static void setSettingFtAutoAccept() {
    // Registers the home file-transfer auto-accept toggle.
    SettingsManager.getInstance().updateSetting("setting_file_transfer",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // The row exists only when file transfer is available and the configured
                    // auto-accept value equals the ordinal of FT_AUTO_ACCEPT_YES, so the
                    // comparison is by enum position.
                    return new ToggleSetting()
                            .setId("setting_file_transfer")
                            .setAvailableCriteria(
                                    SelfCapabilities.isFileTransferAvailable()
                                    && ConfigurationCache.INSTANCE
                                            .fileTransferAutoAcceptAllowedValue() ==
                                            AppSettingsDefault.FTAutoAccept.FT_AUTO_ACCEPT_YES.ordinal())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(
                                        Fragment parentFragment,
                                        BaseAdapter adapter, boolean state) {
                                    // The roaming row's isActive reads this same preference
                                    // through getFtAutoAcceptCfg.
                                    Preferences.setFtAutoAcceptCfg(state);
                                }

                                @Override
                                public boolean getState() {
                                    return Preferences.getFtAutoAcceptCfg();
                                }
                            });
                }
            });
}

/**
 * Setting type: FT autoaccept on roaming
 *
 * @see {@link Preferences#getRoamingAutoAcceptCfg}
 * @see {@link Preferences#setRoamingAutoAcceptCfg(boolean)}
 */
private static void setSettingFtAutoAcceptRoaming() {
    // Registers the roaming auto-accept toggle and a listener on the home row.
    SettingsManager.getInstance().updateSetting("setting_roaming_file_transfer",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Availability repeats the home row's check, so both rows appear or disappear
                    // together.
                    return new ToggleSetting()
                            .setId("setting_roaming_file_transfer")
                            .setAvailableCriteria(
                                    SelfCapabilities.isFileTransferAvailable()
                                    && ConfigurationCache.INSTANCE
                                            .fileTransferAutoAcceptAllowedValue() ==
                                            AppSettingsDefault.FTAutoAccept.FT_AUTO_ACCEPT_YES.ordinal())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(Fragment parentFragment,
                                        BaseAdapter adapter, boolean state) {
                                    Preferences.setRoamingAutoAcceptCfg(state);
                                }

                                @Override
                                public boolean getState() {
                                    return Preferences.getRoamingAutoAcceptCfg();
                                }

                                // Roaming auto-accept is editable only while home auto-accept is
                                // on.
                                @Override
                                public boolean isActive() {
                                    return Preferences.getFtAutoAcceptCfg();
                                }
                            });
                }
            });

    // Keyed by the home row, so switching it refreshes the list and this row re-reads isActive.
    SettingsManager.getInstance().setListener("setting_file_transfer",
            new SettingListener("setting_roaming_file_transfer") {
                @Override
                public void onStateChanged(BaseAdapter adapter) {
                    // Force refresh
                    adapter.notifyDataSetChanged();
                }
            });
}

/**
 * Setting type: FT resize video
 *
 * @see {@link Preferences#isVideoResizeDialogEnabled},
 * {@link Preferences#setVideoResizeDialogEnabled(boolean)}
 * @see {@link Preferences#getVideoResize}, {@link Preferences#setVideoResize(
 * FileTransferValues.MediaSize)}
 */
private static void setSettingVideoResize() {
    // Registers the video resize list, which folds an always-ask dialog flag and a stored size
    // into one choice.
    SettingsManager.getInstance().updateSetting("setting_video_resize_size",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Labels are indexed by MediaSize ordinal, so
                    // pref_listentry_media_resize_sizes needs one entry per constant in
                    // declaration order; the image row below uses the same array.
                    final String[] mediaSizeNames = WmcApplication.getContext()
                            .getResources().getStringArray(R.array.pref_listentry_media_resize_sizes);
                    // Positions in itemValues follow enum declaration order, matching the label
                    // positions.
                    final List<FileTransferValues.MediaSize> itemValues = new ArrayList<>();
                    final List<String>                       itemTitles = new ArrayList<>();

                    for (FileTransferValues.MediaSize iter : FileTransferValues.MediaSize.values()) {
                        itemValues.add(iter);
                        itemTitles.add(mediaSizeNames[iter.ordinal()]);
                    }

                    return new ListSetting()
                            .setId("setting_video_resize_size")
                            .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                            .setListItems(itemTitles)
                            .setAction(new ListSetting.ListSettingAction() {
                                @Override
                                public void onStateChanged(
                                        Fragment parentFragment,
                                        BaseAdapter adapter, int state) {
                                    // Choosing ALWAYS_ASK only turns the dialog flag on and leaves
                                    // the stored size unchanged; any other choice turns the dialog
                                    // off and stores that size.
                                    final FileTransferValues.MediaSize item = itemValues.get(state);
                                    if (item == FileTransferValues.MediaSize.ALWAYS_ASK) {
                                        Preferences.setVideoResizeDialogEnabled(true);
                                    } else {
                                        Preferences.setVideoResizeDialogEnabled(false);
                                        Preferences.setVideoResize(item);
                                    }
                                }

                                @Override
                                public int getState() {
                                    final int index;
                                    // The dialog flag wins: while it is on, ALWAYS_ASK is reported
                                    // even if a concrete size is stored, e.g. flag on with a
                                    // stored size still selects the ALWAYS_ASK position.
                                    if (Preferences.isVideoResizeDialogEnabled()) {
                                        index = itemValues.indexOf(
                                                FileTransferValues.MediaSize.ALWAYS_ASK);
                                    } else {
                                        final FileTransferValues.MediaSize size = Preferences.getVideoResize();
                                        // With the dialog off, the stored size's position is
                                        // returned, or -1 if the stored size is null.
                                        index = itemValues.indexOf(size);
                                    }
                                    return index;
                                }
                            });
                }
            });
}

/**
 * Setting type: FT resize image
 *
 * @see {@link Preferences#isImageResizeDialogEnabled}, {@link
 * Preferences#setResizeDialogEnabled(boolean)}
 * @see {@link Preferences#getImageResize()}, {@link Preferences#setImageResize(
 * FileTransferValues.MediaSize)}
 */
private static void setSettingImageResize() {
    // Registers the image resize list with the same mapping as the video row but image-specific
    // preferences.
    SettingsManager.getInstance().updateSetting("setting_resize_size",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    final String[] mediaSizeNames = WmcApplication.getContext()
                            .getResources().getStringArray(R.array.pref_listentry_media_resize_sizes);
                    final List<FileTransferValues.MediaSize> itemValues = new ArrayList<>();
                    final List<String>                       itemTitles = new ArrayList<>();

                    for (FileTransferValues.MediaSize iter : FileTransferValues.MediaSize.values()) {
                        itemValues.add(iter);
                        itemTitles.add(mediaSizeNames[iter.ordinal()]);
                    }

                    return new ListSetting()
                            .setId("setting_resize_size")
                            .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                            .setListItems(itemTitles)
                            .setAction(new ListSetting.ListSettingAction() {
                                @Override
                                public void onStateChanged(
                                        Fragment parentFragment,
                                        BaseAdapter adapter, int state) {
                                    // The image path writes through setResizeDialogEnabled, which
                                    // pairs with isImageResizeDialogEnabled in getState below.
                                    final FileTransferValues.MediaSize item = itemValues.get(state);
                                    if (item == FileTransferValues.MediaSize.ALWAYS_ASK) {
                                        Preferences.setResizeDialogEnabled(true);
                                    } else {
                                        Preferences.setResizeDialogEnabled(false);
                                        Preferences.setImageResize(item);
                                    }
                                }

                                @Override
                                public int getState() {
                                    final int index;
                                    // As with video, the dialog flag decides first and the stored
                                    // image size is consulted only when it is off.
                                    if (Preferences.isImageResizeDialogEnabled()) {
                                        index = itemValues.indexOf(
                                                FileTransferValues.MediaSize.ALWAYS_ASK);
                                    } else {
                                        final FileTransferValues.MediaSize size = Preferences.getImageResize();
                                        index = itemValues.indexOf(size);
                                    }
                                    return index;
                                }
                            });
                }
            });
}

/**
 * Setting type: Record HD video
 *
 * @see {@link Preferences#isRecordHdVideoEnabled}
 * @see {@link Preferences#setRecordHdVideoEnabled(boolean)}
 */
private static void setRecordHdVideo() {
    // Registers the HD video recording toggle.
    SettingsManager.getInstance().updateSetting("setting_record_hd_video",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    return new ToggleSetting()
                            .setId("setting_record_hd_video")
                            .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                            .setAction(new ToggleSetting.ToggleSettingAction() {
                                @Override
                                public void onStateChanged(
                                        Fragment parentFragment,
                                        BaseAdapter adapter, boolean state) {
                                    // Stores the flag directly; no other row depends on it.
                                    Preferences.setRecordHdVideoEnabled(state);
                                }

                                @Override
                                public boolean getState() {
                                    return Preferences.isRecordHdVideoEnabled();
                                }
                            });
                }
            });
}

/**
 * Setting type: Image cache size
 *
 * @see {@link Preferences#getImageCacheSize()}
 * @see {@link Preferences#setImageCacheSize(int)}
 */
private static void setImageCacheSize() {
    // Registers the image cache size slider, which shows mebibytes while Preferences stores bytes.
    SettingsManager.getInstance().updateSetting("setting_image_cache_size",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // The upper limit is the maximum cache size in bytes divided by 1024 twice
                    // with integer truncation, e.g. 52,428,800 bytes gives 50 and 52,000,000 gives
                    // 49; the lower limit is 1.
                    return new SeekBarSetting()
                            .setId("setting_image_cache_size")
                            .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                            .setLimits(1, (ImageCache.ImageCacheParams.getMaxCacheSize() / 1024) / 1024)
                            .setAction(new SeekBarSetting.SeekBarSettingAction() {
                                @Override
                                protected void onValueChanged(int value) {
                                    // Converts back to bytes: a slider value of 20 stores
                                    // 20,971,520.
                                    final int maxCacheSizeInBytes = (value * 1024) * 1024;
                                    Preferences.setImageCacheSize(maxCacheSizeInBytes);
                                }

                                @Override
                                public int getValue() {
                                    final int maxCacheSizeInBytes =
                                            Preferences.getImageCacheSize();
                                    // Integer division truncates, so a stored 15,000,000 bytes is
                                    // shown as 14.
                                    return (maxCacheSizeInBytes / 1024) / 1024;
                                }

                                @Override
                                public String getValueText(Fragment parentFragment, int value) {
                                    // The label text is the fragment's setting_cache_size_text
                                    // string formatted with the slider value.
                                    return parentFragment.getString(
                                            R.string.setting_cache_size_text, value);
                                }
                            });
                }
            });
}

/**
 * Setting type: Clear image cache
 */
private static void setImageCacheClear() {
    // Registers the image cache clear action.
    SettingsManager.getInstance().updateSetting("setting_image_cache_clear",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    return new CustomSetting()
                            .setId("setting_image_cache_clear")
                            .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                            .setAction(new CustomSetting.CustomSettingAction() {
                                @Override
                                public void onPress(Fragment parentFragment,
                                        BaseAdapter adapter,
                                        CustomSetting setting) {
                                    // CacheCleanerTask gets the hosting activity and is started
                                    // with execute(); this action does not wait for it or refresh
                                    // the row.
                                    new CacheCleanerTask(parentFragment.getActivity())
                                            .execute();
                                }
                            });
                }
            });
}

/**
 * Setting type: Caller ID restriction
 * @see {@link Preferences#getOIROverride}, {@link Preferences#setOIROverride(AppSettingsDefault.OIROverride)}
 */
private static void setSettingCallerIdRestriction() {
    // Registers the caller ID restriction list over every OIROverride constant.
    SettingsManager.getInstance().updateSetting(
            "setting_caller_id_restriction", new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {

                    // Labels come from pref_listentry_oir_setting indexed by OIROverride ordinal.
                    final String[] oirSettings = WmcApplication.getContext()
                            .getResources()
                            .getStringArray(R.array.pref_listentry_oir_setting);

                    final List<AppSettingsDefault.OIROverride> itemValues = new ArrayList<>();
                    final List<String> itemTitles = new ArrayList<>();

                    for (AppSettingsDefault.OIROverride iter : AppSettingsDefault.OIROverride.values()) {
                        itemValues.add(iter);
                        itemTitles.add(oirSettings[iter.ordinal()]);
                    }

                    // The row is offered when any of five voice or video calling capabilities is
                    // available; the same five-way check recurs in the identity, barring and
                    // forwarding rows below.
                    final boolean isVoipAvailable = SelfCapabilities.isVOIPAvailable()
                            || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                            || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                            || SelfCapabilities.isVideoOIPAvailable()
                            || SelfCapabilities.isVideoOIPBreakoutAvailable();
                    return new ListSetting()
                            .setId("setting_caller_id_restriction")
                            .setAvailableCriteria(isVoipAvailable)
                            .setListItems(itemTitles)
                            .setAction(new ListSetting.ListSettingAction() {
                                @Override
                                public void onStateChanged(
                                        Fragment parentFragment,
                                        BaseAdapter adapter, int state) {
                                    // Maps the chosen position back to its OIROverride constant
                                    // before storing it.
                                    final AppSettingsDefault.OIROverride item = itemValues.get(state);
                                    Preferences.setOIROverride(item);
                                }

                                @Override
                                public int getState() {
                                    final AppSettingsDefault.OIROverride selected = Preferences.getOIROverride();
                                    // -1 when the stored override is not in the list.
                                    return itemValues.indexOf(selected);
                                }
                            });
                }
            });
}

/**
 * Setting type: Terminating Identity Restriction
 * @see {@link Preferences#getTIROverride}, {@link Preferences#setTIROverride(AppSettingsDefault.TIROverride)}
 */
private static void setSettingTerminatingIdRestriction() {
    // Registers the terminating identity restriction list over every TIROverride constant.
    SettingsManager.getInstance().updateSetting("setting_terminating_restriction_id", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {

            // Labels come from pref_listentry_tir_setting indexed by TIROverride ordinal.
            final String[] oirSettings = WmcApplication.getContext()
                    .getResources()
                    .getStringArray(R.array.pref_listentry_tir_setting);

            final List<AppSettingsDefault.TIROverride> itemValues = new ArrayList<>();
            final List<String> itemTitles = new ArrayList<>();

            for (AppSettingsDefault.TIROverride iter : AppSettingsDefault.TIROverride.values()) {
                itemValues.add(iter);
                itemTitles.add(oirSettings[iter.ordinal()]);
            }

            // Same five-way calling check as the caller ID row.
            final boolean isVoipAvailable = SelfCapabilities.isVOIPAvailable()
                    || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                    || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                    || SelfCapabilities.isVideoOIPAvailable()
                    || SelfCapabilities.isVideoOIPBreakoutAvailable();
            return new ListSetting()
                    .setId("setting_terminating_restriction_id")
                    .setAvailableCriteria(isVoipAvailable)
                    .setListItems(itemTitles)
                    .setAction(new ListSetting.ListSettingAction() {
                        @Override
                        public void onStateChanged(
                                Fragment parentFragment,
                                BaseAdapter adapter, int state) {
                            final AppSettingsDefault.TIROverride item = itemValues.get(state);
                            // Stores the chosen TIROverride constant.
                            Preferences.setTIROverride(item);
                        }

                        @Override
                        public int getState() {
                            final AppSettingsDefault.TIROverride selected = Preferences.getTIROverride();
                            return itemValues.indexOf(selected);
                        }
                    });
        }
    });
}

/**
 * Setting type: TIP toggle
 * @see {@link Preferences#getTIPEnabled}, {@link Preferences#setTIPEnabled(boolean )}
 */
private static void setTIDIDRestriction() {
    // Registers a plain toggle over the TIP flag.
    SettingsManager.getInstance().updateSetting("setting_caller_id_tid", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {
            final boolean isVoipAvailable = SelfCapabilities.isVOIPAvailable()
                    || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                    || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                    || SelfCapabilities.isVideoOIPAvailable()
                    || SelfCapabilities.isVideoOIPBreakoutAvailable();
            // Gated by the five-way calling check computed just above.
            return new ToggleSetting()
                    .setId("setting_caller_id_tid")
                    .setAvailableCriteria(isVoipAvailable)
                    .setAction(new ToggleSetting.ToggleSettingAction() {
                        @Override
                        public void onStateChanged(
                                Fragment parentFragment,
                                BaseAdapter adapter, boolean state) {
                            Preferences.setTIPEnabled(state);
                        }

                        @Override
                        public boolean getState() {
                            return Preferences.getTIPEnabled();
                        }
                    });
        }
    });
}

/**
 * Setting type: Image sharpen
 * @see {@link Preferences#getImageSharpen}, {@link Preferences#setImageSharpen(CallValues.ImageSharpen)}
 */
private static void setSettingImageSharpen() {
    // Registers the image sharpen list for video calls.
    SettingsManager.getInstance().updateSetting("setting_image_sharpen",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Labels come from pref_call_video_imgsharpen_entries indexed by ImageSharpen
                    // ordinal.
                    final String[] imageSizeEntries = WmcApplication
                            .getContext().getResources()
                            .getStringArray(R.array.pref_call_video_imgsharpen_entries);
                    final List<CallValues.ImageSharpen> itemValues = new ArrayList<>();
                    final List<String>                  itemTitles = new ArrayList<>();

                    for (CallValues.ImageSharpen iter : CallValues.ImageSharpen.values()) {
                        itemValues.add(iter);
                        itemTitles.add(imageSizeEntries[iter.ordinal()]);
                    }

                    // Offered only when video share on VoIP calls is available.
                    return new ListSetting()
                            .setId("setting_image_sharpen")
                            .setAvailableCriteria(
                                    SelfCapabilities.isVideoShareOnVoIPCallAvailable())
                            .setListItems(itemTitles)
                            .setAction(new ListSetting.ListSettingAction() {
                                @Override
                                public void onStateChanged(
                                        Fragment parentFragment, BaseAdapter adapter, int state) {
                                    final CallValues.ImageSharpen item = itemValues.get(state);
                                    Preferences.setImageSharpen(item);
                                }

                                @Override
                                public int getState() {
                                    final CallValues.ImageSharpen selected = Preferences
                                            .getImageSharpen();
                                    return itemValues.indexOf(selected);
                                }
                            });
                }
            });
}

/**
 * Setting type: Video quality cellular
 * @see {@link Preferences#getVideoQualityCellular}, {@link Preferences#setVideoQualityCellular(AppSettingsDefault.VideoQuality)}
 */
private static void setSettingVideoQualityCellular() {
    // Registers the cellular video quality list.
    SettingsManager.getInstance().updateSetting("video_quality_cellular", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {
            // Labels come from pref_call_videoquality_entries indexed by VideoQuality ordinal; the
            // wideband row uses the same array.
            final String[] qualityEntries = WmcApplication.getContext().getResources()
                    .getStringArray(R.array.pref_call_videoquality_entries);
            final List<AppSettingsDefault.VideoQuality> itemValues = new ArrayList<>();
            final List<String>  itemTitles = new ArrayList<>();

            for (AppSettingsDefault.VideoQuality iter : AppSettingsDefault.VideoQuality.values()) {
                itemValues.add(iter);
                itemTitles.add(qualityEntries[iter.ordinal()]);
            }

            // Needs both video share on VoIP calls and the configuration flag
            // addCallVideoSettings.
            return new ListSetting()
                    .setId("video_quality_cellular")
                    .setAvailableCriteria(SelfCapabilities.isVideoShareOnVoIPCallAvailable()
                    && ConfigurationCache.INSTANCE.addCallVideoSettings())
                    .setListItems(itemTitles)
                    .setAction(new ListSetting.ListSettingAction() {
                        @Override
                        public void onStateChanged(
                                Fragment parentFragment, BaseAdapter adapter, int state) {
                            final AppSettingsDefault.VideoQuality item = itemValues.get(state);
                            // Stores the cellular choice; the wideband row keeps a separate
                            // preference.
                            Preferences.setVideoQualityCellular(item);
                        }

                        @Override
                        public int getState() {
                            final AppSettingsDefault.VideoQuality selected = Preferences.getVideoQualityCellular();
                            return itemValues.indexOf(selected);
                        }
                    });
        }
    });
}

/**
 * Setting type: Video quality wideband
 * @see {@link Preferences#getVideoQualityWideband}, {@link Preferences#setVideoQualityWideband(AppSettingsDefault.VideoQuality )}
 */
private static void setSettingVideoQualityWideband() {
    // Registers the wideband video quality list.
    SettingsManager.getInstance().updateSetting("video_quality_wideband", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {
            // Uses the same quality labels and enum as the cellular row but stores through
            // setVideoQualityWideband.
            final String[] qualityEntries = WmcApplication.getContext().getResources() .getStringArray(R.array.pref_call_videoquality_entries);
            final List<AppSettingsDefault.VideoQuality> itemValues = new ArrayList<>();
            final List<String>     itemTitles = new ArrayList<>();

            for (AppSettingsDefault.VideoQuality iter : AppSettingsDefault.VideoQuality.values()) {
                itemValues.add(iter);
                itemTitles.add(qualityEntries[iter.ordinal()]);
            }

            return new ListSetting()
                    .setId("video_quality_wideband")
                    .setAvailableCriteria(
                            SelfCapabilities.isVideoShareOnVoIPCallAvailable())
                    .setAvailableCriteria(
                             ConfigurationCache.INSTANCE.addCallVideoSettings())
                    .setListItems(itemTitles)
                    .setAction(new ListSetting.ListSettingAction() {
                        @Override
                        public void onStateChanged(
                                Fragment parentFragment, BaseAdapter adapter, int state) {
                            final AppSettingsDefault.VideoQuality item = itemValues.get(state);
                            // Stores the wideband choice by enum value, not by position.
                            Preferences.setVideoQualityWideband(item);
                        }

                        @Override
                        public int getState() {
                            final AppSettingsDefault.VideoQuality selected = Preferences.getVideoQualityWideband();
                            return itemValues.indexOf(selected);
                        }
                    });
        }
    });
}

/**
 * Setting type: Call waiting
 * @see {@link Preferences#isCallWaitingEnable}, {@link Preferences#setCallWaitingEnable(boolean)}
 */
private static void setSettingCallWaiting() {
    // Registers the call waiting toggle.
    SettingsManager.getInstance().updateSetting("setting_call_waiting_enable", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {

            // Availability comes from the call-waiting capability alone.
            final boolean isVoipAvailable = SelfCapabilities.isCallWaitingAvailable();
            return new ToggleSetting()
                    .setId("setting_call_waiting_enable")
                    .setAvailableCriteria(isVoipAvailable)
                    .setAction(new ToggleSetting.ToggleSettingAction() {
                        @Override
                        public void onStateChanged(
                                Fragment parentFragment,
                                BaseAdapter adapter, boolean state) {
                            // Stores the flag in Preferences; it is not sent through
                            // SupplementaryServicesManager like the barring rows.
                            Preferences.setCallWaitingEnable(state);
                        }

                        @Override
                        public boolean getState() {
                            return Preferences.isCallWaitingEnable();
                        }
                    });
        }
    });
}

/**
 * Setting type: Show my caller ID entry point
 */
private static void setSettingShowMyCallerID() {
    // Registers a custom row for showing the caller ID.
    SettingsManager.getInstance().updateSetting("setting_show_my_caller_id", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {

            // Same five-way calling check as the restriction rows.
            final boolean isVoipAvailable = SelfCapabilities.isVOIPAvailable()
                    || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                    || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                    || SelfCapabilities.isVideoOIPAvailable()
                    || SelfCapabilities.isVideoOIPBreakoutAvailable();
            return new CustomSetting()
                    .setId("setting_show_my_caller_id")
                    .setAvailableCriteria(isVoipAvailable)
                    .setAction(new CustomSetting.CustomSettingAction() {
                        @Override
                        public void onPress(
                                Fragment parentFragment,
                                BaseAdapter adapter, CustomSetting setting) {
                        }
                    });
        }
    });
}




    /**
     * Registers the incoming barring master toggle, whose value is read and written through
     * SupplementaryServicesManager rather than Preferences.
     */
    private static void setCallBarringIncomingEnabled() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_incoming_enabled", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               // The same five calling capabilities gate every barring row in this
                               // section.
                               boolean availableCriteria = (SelfCapabilities.isVOIPAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                       || SelfCapabilities.isVideoOIPAvailable()
                                       || SelfCapabilities.isVideoOIPBreakoutAvailable());

                               // AsyncToggleSettingAction receives the row id, which the overrides
                               // use as mId, so the id passed there and the one given to setId are
                               // kept equal.
                               return new ToggleSetting()
                                       .setId("settings_call_barring_incoming_enabled")
                                       .setAvailableCriteria(availableCriteria)
                                       .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_incoming_enabled") {

                                           @Override
                                           public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, final boolean state) {
                                               // super.onStateChanged runs before the request is
                                               // sent; setValue then gets mId, the
                                               // CALL_BARRING_ENABLED key, a completion callback,
                                               // the extra flag true (also used by the incoming
                                               // unconditional row, while the outgoing enabled and
                                               // unconditional rows pass false) and the requested
                                               // state.
                                               super.onStateChanged(fragment, adapter, state);
                                               SupplementaryServicesManager.getInstance().setValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
                                                       new SettingsAPI.SetAsyncSettingCallback() {
                                                           @Override
                                                           public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse) {
                                                               // The callback logs the result code; the settings
                                                               // are refreshed only when handleError returns false
                                                               // for that result.
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId
                                                                       + " | onStateChanged | onAsyncSettingSet " + actionResponse.getResult());

                                                               // Refresh settings when the set operation completes
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                               }

                                                           }
                                                       },
                                                       true,
                                                       state);
                                           }

                                           @Override
                                           public void onShow(final Fragment fragment, BaseAdapter adapter) {
                                               // The fetch starts each time the row is shown, so
                                               // the displayed state is re-read from the service on
                                               // every display.
                                               super.onShow(fragment, adapter);

                                               // Reads the same key and flag that the set request
                                               // above uses, so the toggle shows what was last
                                               // stored under that pair.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // setState stores the fetched value before the error
                                                               // check, so the value from a failed read is kept
                                                               // too.
                                                               setState(result);
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   // Unlike the set path, the refresh here goes through
                                                                   // settingNotifyDatasetChanged, which posts to the UI
                                                                   // thread and skips detached or finishing fragments.
                                                                   settingNotifyDatasetChanged(fragment, adapter);
                                                               }

                                                           }
                                                       },
                                                       true);
                                           }
                                       });
                           }
                       });
    }

    /**
     * Registers the incoming unconditional barring toggle.
     */
    private static void setCallBarringIncomingUnconditional() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_incoming_unconditional", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               boolean availableCriteria = (SelfCapabilities.isVOIPAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                       || SelfCapabilities.isVideoOIPAvailable()
                                       || SelfCapabilities.isVideoOIPBreakoutAvailable());

                               return new ToggleSetting()
                                       .setId("settings_call_barring_incoming_unconditional")
                                       .setAvailableCriteria(availableCriteria)
                                       .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_incoming_unconditional") {

                                           @Override
                                           public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, final boolean state) {
                                               // Same sequence as the incoming master toggle, but
                                               // with the CALL_BARRING_TYPE_UNCONDITIONAL key; the
                                               // true flag matches the incoming master row.
                                               super.onStateChanged(fragment, adapter, state);
                                               SupplementaryServicesManager.getInstance().setValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
                                                       new SettingsAPI.SetAsyncSettingCallback() {
                                                           @Override
                                                           public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse) {
                                                               // Logs the set result for this row's id.
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId
                                                                       + " | onStateChanged | onAsyncSettingSet " + actionResponse.getResult());

                                                               // Refresh settings when the set operation completes
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                               }

                                                           }
                                                       },
                                                       true,
                                                       state);
                                           }

                                           @Override
                                           public void onShow(final Fragment fragment, BaseAdapter adapter) {
                                               super.onShow(fragment, adapter);

                                               // Reads with the same unconditional key and the true
                                               // flag used for writing.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               // This log line also prints the fetched state next
                                                               // to the result code.
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult() + " state : " + result);

                                                               // The fetched state is held even when handleError
                                                               // then reports an error.
                                                               setState(result);
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   settingNotifyDatasetChanged(fragment, adapter);
                                                               }

                                                           }
                                                       },
                                                       true);
                                           }
                                       });
                           }
                       });
    }

    /**
     * Registers the incoming roaming barring toggle.
     */
    private static void setCallBarringIncomingRoaming() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_incoming_roaming", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               boolean availableCriteria = (SelfCapabilities.isVOIPAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                       || SelfCapabilities.isVideoOIPAvailable()
                                       || SelfCapabilities.isVideoOIPBreakoutAvailable());

                               return new ToggleSetting()
                                       .setId("settings_call_barring_incoming_roaming")
                                       .setAvailableCriteria(availableCriteria)
                                       .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_incoming_roaming") {

                                           @Override
                                           public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, final boolean state) {
                                               super.onStateChanged(fragment, adapter, state);
                                               // Uses the setValue form without the boolean flag,
                                               // as do the outgoing international and
                                               // international-exHC rows.
                                               SupplementaryServicesManager.getInstance().setValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_ROAMING,
                                                       new SettingsAPI.SetAsyncSettingCallback() {
                                                           @Override
                                                           public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId
                                                                       + " | onStateChanged | onAsyncSettingSet " + actionResponse.getResult());

                                                               // Refresh settings when the set operation completes
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                               }

                                                           }
                                                       },
                                                       state);
                                           }

                                           @Override
                                           public void onShow(final Fragment fragment, BaseAdapter adapter) {
                                               super.onShow(fragment, adapter);

                                               // getValue is also called without the trailing flag,
                                               // mirroring the set request.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_ROAMING,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // The held state is replaced by the fetched value
                                                               // before any error handling.
                                                               setState(result);

                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   settingNotifyDatasetChanged(fragment, adapter);
                                                               }

                                                           }
                                                       });
                                           }
                                       });
                           }
                       });
    }

    /**
     * Registers the outgoing barring master toggle.
     */
    private static void setCallBarringOutgoingEnabled() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_outgoing_enabled", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               boolean availableCriteria = (SelfCapabilities.isVOIPAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                       || SelfCapabilities.isVideoOIPAvailable()
                                       || SelfCapabilities.isVideoOIPBreakoutAvailable());

                               return new ToggleSetting()
                                       .setId("settings_call_barring_outgoing_enabled")
                                       .setAvailableCriteria(availableCriteria)
                                       .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_outgoing_enabled") {

                                           @Override
                                           public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, final boolean state) {
                                               super.onStateChanged(fragment, adapter, state);
                                               // Same CALL_BARRING_ENABLED key as the incoming
                                               // master toggle; the false flag passed below is what
                                               // differs between the two rows' requests.
                                               SupplementaryServicesManager.getInstance().setValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
                                                       new SettingsAPI.SetAsyncSettingCallback() {
                                                           @Override
                                                           public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId
                                                                       + " | onStateChanged | onAsyncSettingSet " + actionResponse.getResult());

                                                               // Refresh settings when the set operation completes
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                               }
                                                           }
                                                       },
                                                       false,
                                                       state);
                                           }

                                           @Override
                                           public void onShow(final Fragment fragment, BaseAdapter adapter) {
                                               super.onShow(fragment, adapter);

                                               // Reads with false here, while the incoming master
                                               // row reads the same key with true.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // Stores the fetched value before deciding whether
                                                               // to refresh.
                                                               setState(result);

                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   settingNotifyDatasetChanged(fragment, adapter);
                                                               }
                                                           }

                                                       },
                                                       false);
                                           }
                                       });
                           }
                       });
    }

    /**
     * Registers the outgoing unconditional barring toggle.
     */
    private static void setCallBarringOutgoingUnconditional() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_outgoing_unconditional", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               boolean availableCriteria = (SelfCapabilities.isVOIPAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                       || SelfCapabilities.isVideoOIPAvailable()
                                       || SelfCapabilities.isVideoOIPBreakoutAvailable());

                               return new ToggleSetting()
                                       .setId("settings_call_barring_outgoing_unconditional")
                                       .setAvailableCriteria(availableCriteria)
                                       .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_outgoing_unconditional") {

                                           @Override
                                           public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, final boolean state) {
                                               super.onStateChanged(fragment, adapter, state);
                                               // Same key as the incoming unconditional row, with
                                               // false in place of true.
                                               SupplementaryServicesManager.getInstance().setValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
                                                       new SettingsAPI.SetAsyncSettingCallback() {
                                                           @Override
                                                           public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId
                                                                       + " | onStateChanged | onAsyncSettingSet " + actionResponse.getResult());

                                                               // Refresh settings when the set operation completes
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                               }

                                                           }
                                                       },
                                                       false,
                                                       state);
                                           }

                                           @Override
                                           public void onShow(final Fragment fragment, BaseAdapter adapter) {
                                               super.onShow(fragment, adapter);

                                               // The read uses the matching false flag.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               setState(result);

                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   settingNotifyDatasetChanged(fragment, adapter);
                                                               }
                                                           }
                                                       },
                                                       false);
                                           }
                                       });
                           }
                       });
    }

    /**
     * Registers the outgoing international barring toggle.
     */
    private static void setCallBarringOutgoingInternational() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_outgoing_international", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               boolean availableCriteria = (SelfCapabilities.isVOIPAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                       || SelfCapabilities.isVideoOIPAvailable()
                                       || SelfCapabilities.isVideoOIPBreakoutAvailable());

                               return new ToggleSetting()
                                       .setId("settings_call_barring_outgoing_international")
                                       .setAvailableCriteria(availableCriteria)
                                       .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_outgoing_international") {

                                           @Override
                                           public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, final boolean state) {
                                               super.onStateChanged(fragment, adapter, state);
                                               // Sends the CALL_BARRING_TYPE_INTERNATIONAL key with
                                               // the requested state, using the overload without
                                               // the flag.
                                               SupplementaryServicesManager.getInstance().setValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL,
                                                       new SettingsAPI.SetAsyncSettingCallback() {
                                                           @Override
                                                           public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId
                                                                       + " | onStateChanged | onAsyncSettingSet " + actionResponse.getResult());

                                                               // Refresh settings when the set operation completes
                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                               }
                                                           }
                                                       },
                                                       state);
                                           }

                                           @Override
                                           public void onShow(final Fragment fragment, BaseAdapter adapter) {
                                               super.onShow(fragment, adapter);

                                               // Reads the international key back when the row is
                                               // shown.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               setState(result);

                                                               if (!handleError(actionResponse.getResult(), fragment, true)) {
                                                                   settingNotifyDatasetChanged(fragment, adapter);
                                                               }
                                                           }
                                                       });
                                           }
                                       });
                           }
                       });
    }




    /**
     * Registers the outgoing barring toggle for international calls excluding the home country
     * key.
     */
    private static void setCallBarringOutgoingInternationalExHC() {
        SettingsManager.getInstance().updateSetting(
                "settings_call_barring_outgoing_international_exhc",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        return new ToggleSetting().setId("settings_call_barring_outgoing_international_exhc")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_outgoing_international_exhc") {
                                    @Override
                                    public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, boolean newState) {
                                        super.onStateChanged(fragment, adapter, newState);
                                        // Writes the CALL_BARRING_TYPE_INTERNATIONAL_EXHC key with
                                        // the new state and no extra flag.
                                        SupplementaryServicesManager.getInstance().setValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC,
                                                new SettingsAPI.SetAsyncSettingCallback() {
                                                    @Override
                                                    public void onAsyncSettingSet(Settings.SettingId id, AsyncSettingActionResponse response) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onStateChanged | onAsyncSettingSet " + response.getResult());

                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                        }
                                                    }
                                                }, newState);
                                    }

                                    @Override
                                    public void onShow(final Fragment fragment, final BaseAdapter adapter) {
                                        super.onShow(fragment, adapter);
                                        // Reads the same key; the log in the callback includes the
                                        // fetched value.
                                        SupplementaryServicesManager.getInstance().getValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC,
                                                new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                    @Override
                                                    public void onAsyncSettingGet(Settings.SettingId id, AsyncSettingActionResponse response, Boolean value) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onAsyncSettingGet : " + response.getResult() + " | enabled: " + value);

                                                        // Holds the fetched value before the error check, as
                                                        // the other barring rows do.
                                                        setState(value);

                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            settingNotifyDatasetChanged(fragment, adapter);
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Registers the call forwarding master toggle.
     */
    private static void setCallForwardingEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_enabled",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        return new ToggleSetting().setId("settings_call_forwarding_enabled")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_forwarding_enabled") {
                                    @Override
                                    public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, boolean newState) {
                                        super.onStateChanged(fragment, adapter, newState);
                                        // Sends the CALL_FORWARDING_ENABLED key with the new state
                                        // once the base action has handled the change.
                                        SupplementaryServicesManager.getInstance().setValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_ENABLED,
                                                new SettingsAPI.SetAsyncSettingCallback() {
                                                    @Override
                                                    public void onAsyncSettingSet(Settings.SettingId id, AsyncSettingActionResponse response) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onStateChanged | onAsyncSettingSet " + response.getResult());

                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                        }
                                                    }
                                                }, newState);
                                    }

                                    @Override
                                    public void onShow(final Fragment fragment, final BaseAdapter adapter) {
                                        super.onShow(fragment, adapter);
                                        // Reads the forwarding master value each time the row is
                                        // shown.
                                        SupplementaryServicesManager.getInstance().getValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_ENABLED,
                                                new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                    @Override
                                                    public void onAsyncSettingGet(Settings.SettingId id, AsyncSettingActionResponse response, Boolean value) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onAsyncSettingGet : " + response.getResult());

                                                        setState(value);

                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            settingNotifyDatasetChanged(fragment, adapter);
                                                        }
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }

    /**
     * Registers the no-reply time row used before unanswered calls are forwarded.
     */
    private static void setCallForwardingNoReplyTime() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_no_reply_time",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Numeric entry limited to 3 characters, enough for the largest accepted
                        // value 180; the hint string is formatted with the bounds 5 and 180.
                        return new TextSetting().setId("settings_call_forwarding_no_reply_time").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_no_reply_time_dialog_place_holder, 5, 180))
                                .setMaxLength(3)
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingAction("settings_call_forwarding_no_reply_time") {
                                    @Override
                                    public void onTextChanged(final Fragment fragment, final BaseAdapter adapter, String s) {
                                        int noReplyTime;
                                        // Validation runs before super.onTextChanged, so rejected
                                        // input reaches neither the base action nor the service;
                                        // "3" or "200" fail the range test, "abc" fails parsing,
                                        // and "20" is sent as 20.
                                        try {
                                            noReplyTime = Integer.parseInt(s);
                                            if (noReplyTime < 5 || noReplyTime > 180) {
                                                handleError(CallUtils.SupplementaryServices.Result.ERROR_INVALID_NO_REPLY_TIME, fragment, false);
                                                return;
                                            }
                                        } catch (NumberFormatException e) {
                                            // A parse failure is logged with the raw text and then
                                            // reported through the same invalid-no-reply-time
                                            // error as an out-of-range number.
                                            ReportManagerAPI.warn("SettingsInitializer", "AsyncTextSettingAction | "
                                                    + mId + " | onTextChanged |  NumberFormatException : '" + s + "'");

                                            handleError(CallUtils.SupplementaryServices.Result.ERROR_INVALID_NO_REPLY_TIME, fragment, false);
                                            return;
                                        }

                                        // Reached only with a value from 5 to 180 inclusive.
                                        super.onTextChanged(fragment, adapter, s);
                                        SupplementaryServicesManager.getInstance().setValue(mId,
                                                Settings.SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME,
                                                new SettingsAPI.SetAsyncSettingCallback() {
                                                    @Override
                                                    public void onAsyncSettingSet(Settings.SettingId id, AsyncSettingActionResponse response) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onStateChanged | onAsyncSettingSet " + response.getResult());

                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                        }
                                                    }
                                                },
                                                noReplyTime);
                                    }

                                    @Override
                                    public void onShow(final Fragment fragment, final BaseAdapter adapter) {
                                        super.onShow(fragment, adapter);
                                        // Reads the stored no-reply time as an Integer when the
                                        // row is shown.
                                        SupplementaryServicesManager.getInstance().getValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME,
                                                new SettingsAPI.GetAsyncSettingCallback<Integer>() {
                                                    @Override
                                                    public void onAsyncSettingGet(Settings.SettingId id, AsyncSettingActionResponse response, Integer value) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onAsyncSettingGet : " + response.getResult() + " | noReplyTime: " + value);
                                                        // Values outside 5..180, or null, are held as no
                                                        // value, so a read-back 0 shows as empty and the
                                                        // custom title below becomes null.
                                                        if (null != value && value >= 5 && value <= 180) {
                                                            setState("" + value);
                                                        } else {
                                                            setState(null);
                                                        }

                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            settingNotifyDatasetChanged(fragment, adapter);
                                                        }
                                                    }
                                                });
                                    }

                                    @Override
                                    public String getCustomTitle() {
                                        // With a value of "20" the title reads "Forward unanswered calls
                                        // after 20 seconds". With no value the title is null (the row's title).
                                        return !TextUtils.isEmpty(super.getCustomTitle()) ? COMLib.getContext().getString(
                                                R.string.settings_call_forwarding_no_reply_time_value, super.getCustomTitle()) : null;
                                    }
                                });
                    }
                });
    }

    /**
     * Registers the voice unconditional forwarding status toggle.
     */
    private static void setCallForwardingVoiceUnconditionalEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_status_unconditional",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // AsyncToggleSettingForwardAction takes this status id, the paired
                        // target-number id, the forwarding condition and the media type; this row
                        // adds no overrides of its own.
                        return new ToggleSetting().setId("settings_call_forwarding_voice_status_unconditional")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingForwardAction(
                                        "settings_call_forwarding_voice_status_unconditional",
                                        "settings_call_forwarding_voice_target_unconditional",
                                        Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_UNCONDITIONAL,
                                        SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_AUDIO));
                    }
                });
    }

    /**
     * Registers the voice unconditional forwarding target number.
     */
    private static void setCallForwardingVoiceUnconditionalTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_target_unconditional",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // The target action names its own id first and the paired status id
                        // second, mirroring the arguments of the status row above.
                        return new TextSetting().setId("settings_call_forwarding_voice_target_unconditional").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_unconditional",
                                        "settings_call_forwarding_voice_status_unconditional"));
                    }
                });
    }

    /**
     * Registers the voice not-reachable forwarding status toggle.
     */
    private static void setCallForwardingVoiceNotReachableEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_status_not_reachable",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Pairs with settings_call_forwarding_voice_target_not_reachable under the
                        // NOT_REACHABLE condition for audio.
                        return new ToggleSetting().setId("settings_call_forwarding_voice_status_not_reachable")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingForwardAction(
                                        "settings_call_forwarding_voice_status_not_reachable",
                                        "settings_call_forwarding_voice_target_not_reachable",
                                        Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REACHABLE,
                                        SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_AUDIO));
                    }
                });
    }

    /**
     * Registers the voice not-reachable target number.
     */
    private static void setCallForwardingVoiceNotReachableTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_target_not_reachable",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Numeric entry whose hint comes from
                        // calls_supp_services_target_dialog_message, like every other target row
                        // here.
                        return new TextSetting().setId("settings_call_forwarding_voice_target_not_reachable").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_not_reachable",
                                        "settings_call_forwarding_voice_status_not_reachable"));
                    }
                });
    }

    /**
     * Registers the voice not-registered forwarding status toggle.
     */
    private static void setCallForwardingVoiceNotRegisteredEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_status_not_registered",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Pairs with the voice not-registered target under the NOT_REGISTERED
                        // condition.
                        return new ToggleSetting().setId("settings_call_forwarding_voice_status_not_registered")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingForwardAction(
                                        "settings_call_forwarding_voice_status_not_registered",
                                        "settings_call_forwarding_voice_target_not_registered",
                                        Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REGISTERED,
                                        SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_AUDIO));
                    }
                });
    }

    /**
     * Registers the voice not-registered target number.
     */
    private static void setCallForwardingVoiceNotRegisteredTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_target_not_registered",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Names settings_call_forwarding_voice_status_not_registered as its paired
                        // status row.
                        return new TextSetting().setId("settings_call_forwarding_voice_target_not_registered").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_not_registered",
                                        "settings_call_forwarding_voice_status_not_registered"));
                    }
                });
    }

    /**
     * Registers the voice busy forwarding status toggle.
     */
    private static void setCallForwardingVoiceBusyEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_status_busy",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Pairs with the voice busy target under the BUSY condition for audio.
                        return new ToggleSetting().setId("settings_call_forwarding_voice_status_busy")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingForwardAction(
                                        "settings_call_forwarding_voice_status_busy",
                                        "settings_call_forwarding_voice_target_busy",
                                        Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY,
                                        SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_AUDIO));
                    }
                });
    }

    /**
     * Registers the voice busy target number.
     */
    private static void setCallForwardingVoiceBusyTarget() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_target_busy",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Names the voice busy status row as its pair.
                        return new TextSetting().setId("settings_call_forwarding_voice_target_busy").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_busy",
                                        "settings_call_forwarding_voice_status_busy"));
                    }
                });
    }

    /**
     * Registers the voice no-answer forwarding status toggle.
     */
    private static void setCallForwardingVoiceNoAnswerEnabled() {
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_status_no_answer",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // Pairs with the voice no-answer target under the NO_ANSWER condition for
                        // audio.
                        return new ToggleSetting().setId("settings_call_forwarding_voice_status_no_answer")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingForwardAction(
                                        "settings_call_forwarding_voice_status_no_answer",
                                        "settings_call_forwarding_voice_target_no_answer",
                                        Settings.SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NO_ANSWER,
                                        SuppServicesSettingsDefinitions.ForwardingMediaType.FW_MEDIA_TYPE_AUDIO));
                    }
                });
    }




    /**
     * Call forwarding - No answer target voice
     */
    private static void setCallForwardingVoiceNoAnswerTarget() {
        // Registers the target number row paired with the voice no-answer status toggle.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_voice_target_no_answer", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // The text action mirrors the status row: own id first, then
                // settings_call_forwarding_voice_status_no_answer.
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
        // The video rows use the same forwarding conditions as the voice rows but pass
        // FW_MEDIA_TYPE_VIDEO.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_unconditional", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // Pairs this status id with settings_call_forwarding_video_target_unconditional
                // under the UNCONDITIONAL condition.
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
        // Registers the video unconditional target number.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_unconditional", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // Its paired status id is settings_call_forwarding_video_status_unconditional.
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
        // Registers the video not-reachable status toggle.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_not_reachable", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // NOT_REACHABLE condition, video media type, paired with the video not-reachable
                // target.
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
        // Registers the video not-reachable target number.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_not_reachable", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // Names the video not-reachable status row as its pair.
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
        // Registers the video not-registered status toggle.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_not_registered", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // NOT_REGISTERED condition, video media type.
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
        // Registers the video not-registered target number.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_not_registered", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // Mirrors the status row's ids in reverse order.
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
        // Registers the video busy status toggle.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_busy", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // BUSY condition with video media type, paired with the video busy target.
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
        // Registers the video busy target number.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_busy", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // Paired with settings_call_forwarding_video_status_busy.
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
        // Registers the video no-answer status toggle.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_status_no_answer", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // NO_ANSWER condition with video media type.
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
        // Registers the video no-answer target number.
        SettingsManager.getInstance().updateSetting("settings_call_forwarding_video_target_no_answer", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                boolean available = SelfCapabilities.isVOIPAvailable()
                        || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                        || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable()
                        || SelfCapabilities.isVideoOIPBreakoutAvailable();

                // Closes the last status and target pair; its status id is
                // settings_call_forwarding_video_status_no_answer.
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
        // Registers the contact sort mode list over every ContactsSortMode constant; no
        // availability criterion is set.
        SettingsManager.getInstance().updateSetting("setting_sort_contacts", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // setting_sort_mode_options is indexed by ContactsSortMode ordinal, so it needs
                // one label per constant in declaration order.
                String[] labels = WmcApplication.getContext().getResources().getStringArray(R.array.setting_sort_mode_options);
                final List<ContactValues.ContactsSortMode> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();

                for (ContactValues.ContactsSortMode item : ContactValues.ContactsSortMode.values()) {
                    itemValues.add(item);
                    itemTitles.add(labels[item.ordinal()]);
                }

                return new ListSetting()
                        .setId("setting_sort_contacts")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, int state) {
                                // Position back to enum before storing, as in the other
                                // enum-backed lists.
                                ContactValues.ContactsSortMode sortMode = itemValues.get(state);
                                Preferences.setContactsSortMode(sortMode);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsSortMode sortMode = Preferences.getContactsSortMode();
                                // -1 when the stored sort mode is not in the list.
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
        // Registers the contact view mode list over every ContactsViewMode constant.
        SettingsManager.getInstance().updateSetting("setting_view_contacts_as", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Labels come from setting_view_as_options by ContactsViewMode ordinal.
                String[] labels = WmcApplication.getContext().getResources().getStringArray(R.array.setting_view_as_options);
                final List<ContactValues.ContactsViewMode> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();

                for (ContactValues.ContactsViewMode item : ContactValues.ContactsViewMode.values()) {
                    itemValues.add(item);
                    itemTitles.add(labels[item.ordinal()]);
                }

                return new ListSetting()
                        .setId("setting_view_contacts_as")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, int state) {
                                ContactValues.ContactsViewMode viewMode = itemValues.get(state);
                                // Stores the chosen view mode by enum value.
                                Preferences.setContactsViewMode(viewMode);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsViewMode viewMode = Preferences.getContactsViewMode();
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
        // Registers the raw contacts integration toggle.
        SettingsManager.getInstance().updateSetting("setting_raw_contacts_enabled", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Available unless the Contacts module argument raw_contacts_mode equals the name
                // of DISABLED; the comparison is DISABLED.name().equals(argument), so a null
                // argument counts as available.
                boolean available = !ContactValues.RawContactsMode.DISABLED.name().equals(ModuleManager.getInstance().getStringArgument("Contacts", "raw_contacts_mode"));

                return new ToggleSetting()
                        .setId("setting_raw_contacts_enabled")
                        .setAvailableCriteria(available)
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, boolean state) {
                                // The preference is written before syncContacts is called, so
                                // anything the sync reads from this flag already sees the new
                                // value.
                                Preferences.setRawContactsIntegrationEnabled(state);
                                ContactManager.getInstance().syncContacts();
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isRawContactsIntegrationEnabled();
                            }

                            @Override
                            public boolean isActive() {
                                // Active only with the ANDROID data source, so changing the source
                                // row refreshes this row's state.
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
        // Registers the contacts data source list over every ContactsDataSource constant.
        SettingsManager.getInstance().updateSetting("setting_contacts_source", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // setting_contacts_data_source_options is indexed by ContactsDataSource ordinal.
                String[] labels = WmcApplication.getContext().getResources().getStringArray(R.array.setting_contacts_data_source_options);
                final List<ContactValues.ContactsDataSource> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();

                for (ContactValues.ContactsDataSource item : ContactValues.ContactsDataSource.values()) {
                    itemValues.add(item);
                    itemTitles.add(labels[item.ordinal()]);
                }

                return new ListSetting()
                        .setId("setting_contacts_source")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, int state) {
                                // The new source is stored before
                                // ContactManager.invalidateInstance runs, and the list is then
                                // refreshed because the raw contacts, import, sync and edit screen
                                // rows decide isActive from this source.
                                ContactValues.ContactsDataSource dataSource = itemValues.get(state);
                                Preferences.setContactsDataSource(dataSource);
                                ContactManager.invalidateInstance();
                                settingNotifyDatasetChanged(f, adapter);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsDataSource dataSource = Preferences.getContactsDataSource();
                                // -1 when the stored source is not in the list.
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
        // Registers the import contacts action.
        SettingsManager.getInstance().updateSetting("setting_import_contacts", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new CustomSetting()
                        .setId("setting_import_contacts")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            protected void onPress(final Fragment f, BaseAdapter adapter, CustomSetting setting) {
                                // Shows a confirmation dialog in the hosting activity; the import
                                // itself is left to that dialog.
                                ContactUtils.showImportContactsConfirmationDialog(f.getActivity());
                            }

                            @Override
                            public boolean isActive() {
                                // Active only with the NAB data source.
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
        // Registers the contact sync row, which shows progress while a sync is running.
        SettingsManager.getInstance().updateSetting("setting_sync_contacts", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Holds the sync listener between setSubscribers and releaseSubscribers; each
                // getSetting call creates its own map, so an entry can only release the listener
                // it subscribed itself.
                final Map<Class<?>, Object> map = new HashMap<>();

                return new ProgressSetting()
                        .setId("setting_sync_contacts")
                        .setAction(new ProgressSetting.ProgressSettingAction() {
                            @Override
                            public void onPress() {
                                IContactManager contactManager = ContactManager.getInstance();
                                // Starts a sync through the current ContactManager instance.
                                contactManager.syncContacts();
                            }

                            @Override
                            public boolean isRunning() {
                                IContactManager contactManager = ContactManager.getInstance();
                                // Counts as running while the sync status still has remaining
                                // work, e.g. 0 remaining means idle.
                                return contactManager.getSyncStatus().getRemaining() > 0;
                            }

                            @Override
                            public boolean isActive() {
                                // Requires the NAB source and whatever the base action's isActive
                                // returns.
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.NAB && super.isActive();
                            }

                            @Override
                            public void setSubscribers(final Fragment f, final BaseAdapter adapter) {
                                // Any sync status change refreshes the list so the progress
                                // display is redrawn.
                                ISyncStatusListener syncStatus = new ISyncStatusListener() {
                                    @Override
                                    public void onSyncStatusChanged(ProgressStatus status) {
                                        settingNotifyDatasetChanged(f, adapter);
                                    }
                                };

                                // setSubscribers and releaseSubscribers have to alternate: put
                                // replaces the stored listener, and releaseSubscribers
                                // unsubscribes only the one found here.
                                map.put(ISyncStatusListener.class, syncStatus);

                                IContactManager contactManager = ContactManager.getInstance();
                                contactManager.subscribeSyncStatusChanges(syncStatus);
                            }

                            @Override
                            public void releaseSubscribers() {
                                // Before any setSubscribers call the map is empty, so null is
                                // handed to unsubscribeSyncStatusChanges.
                                ISyncStatusListener syncStatus = (ISyncStatusListener) map.get(ISyncStatusListener.class);

                                IContactManager contactManager = ContactManager.getInstance();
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
        // Registers the toggle that chooses the app's own contact edit screen.
        SettingsManager.getInstance().updateSetting("setting_use_joyn_edit_screen", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Offered only when AndroidContactsCompatibilityHelper reports
                // hasNameRawContactId.
                return new ToggleSetting()
                        .setId("setting_use_joyn_edit_screen")
                        .setAvailableCriteria(AndroidContactsCompatibilityHelper.hasNameRawContactId())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment f, BaseAdapter adapter, boolean state) {
                                // Writes through setUseCustomEditScreen; getState reads the flag
                                // back through isUseJoynEditScreenEnabled.
                                Preferences.setUseCustomEditScreen(state);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isUseJoynEditScreenEnabled();
                            }

                            @Override
                            public boolean isActive() {
                                // Active only with the ANDROID data source.
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID;
                            }
                        });
            }
        });
    }

    /**
     * Registers a plain toggle over the filtered NAB primary flag.
     */
    private static void setSettingFilteredNabPrimary() {
        SettingsManager.getInstance().updateSetting("setting_filtered_nab_primary", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // No availability criterion or isActive override is set on this row.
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




    /**
     * Registers the blocked contacts entry, available when BlackListUtils reports the blacklist
     * enabled.
     */
    private static void setSettingBlockedContacts()
    {
        SettingsManager.getInstance().updateSetting("setting_blocklist", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                return new CustomSetting()
                        .setId("setting_blocklist")
                        .setAvailableCriteria(BlackListUtils.isBlacklistEnabled())
                        .setAction(new CustomSetting.CustomSettingAction()
                        {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                            {
                                // The intent is built once and used on both paths: tablets open
                                // the contacts pager fragment in the settings pane with it, phones
                                // start it as an activity.
                                final Intent intent = IntentCreator.Blacklist.manageBlockedContacts(fragment.getActivity());
                                if (DeviceUtils.isTablet())
                                {
                                    // The provider defers building the fragment; the simple class
                                    // name is passed alongside it.
                                    SettingsFragment.setSettingsFragment(fragment, ContactsListPagerFragment.class.getSimpleName(), new IFragmentProvider()
                                    {
                                        @Override
                                        public Fragment obtainFragment()
                                        {
                                            // The pager fragment gets the same intent the phone
                                            // path would start.
                                            return ContactsListPagerFragment.newInstance(intent);
                                        }
                                    });
                                }
                                else
                                {
                                    fragment.startActivity(intent);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Registers the spam folder entry, available when the spam folder is enabled.
     */
    private static void setSettingSpamFolder()
    {
        SettingsManager.getInstance().updateSetting("setting_spam_folder", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                return new CustomSetting()
                        .setId("setting_spam_folder")
                        .setAvailableCriteria(BlackListUtils.isSpamFolderEnabled())
                        .setAction(new CustomSetting.CustomSettingAction()
                        {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                            {
                                // On phones the spam-folder intent is started; on tablets that
                                // intent is unused and a ChatListFragment is built instead.
                                final Intent intent = IntentCreator.Blacklist.openSpamFolder(fragment.getActivity());
                                if (DeviceUtils.isTablet())
                                {
                                    // This row passes the canonical class name where the
                                    // blocked-contacts row passes the simple name.
                                    SettingsFragment.setSettingsFragment(fragment, ChatListFragment.class.getCanonicalName(), new IFragmentProvider()
                                    {
                                        @Override
                                        public Fragment obtainFragment()
                                        {
                                            ChatListFragment spamFragment = ChatListFragment.newInstance();
                                            Bundle argumentsBundle = new Bundle();
                                            // The boolean argument set to true is what turns this
                                            // chat list into the spam folder view.
                                            argumentsBundle.putBoolean("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER", true);
                                            spamFragment.setArguments(argumentsBundle);
                                            return spamFragment;
                                        }
                                    });
                                }
                                else
                                {
                                    fragment.startActivity(intent);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Registers the rating entry.
     */
    private static void setSettingRate()
    {
        SettingsManager.getInstance().updateSetting("report_rate", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                return new CustomSetting().setId("report_rate").setAction(new CustomSetting.CustomSettingAction()
                {
                    @Override
                    public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                    {
                        // Starts the store intent built by IntentCreator.Report.openPlayStore for
                        // the hosting activity.
                        fragment.startActivity(IntentCreator.Report.openPlayStore(fragment.getActivity()));
                    }
                });
            }
        });
    }

    /**
     * Registers the theme list, which cannot be changed during a VoIP call.
     */
    private static void setSettingAppearanceThemes()
    {
        SettingsManager.getInstance().updateSetting("setting_themes", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                // Holds the call-state callback between setSubscribers and releaseSubscribers for
                // this entry.
                final Map<Class<?>, Object> listeners = new HashMap<>();
                final List<String> themes = ModuleManager.getInstance().getThemes();
                // setEnabled captures the on-call state once when the entry is built, while
                // isActive below re-checks it every time it is called.
                return new ListSetting()
                        .setId("setting_themes")
                        .setEnabled(!CallsManager.getInstance().isOnVoipCall())
                        .setListItems(themes)
                        .setAction(new ListSetting.ListSettingAction()
                        {
                            @Override
                            public boolean isActive()
                            {
                                return !CallsManager.getInstance().isOnVoipCall();
                            }

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex)
                            {
                                // The chosen name is applied and the activity restarted so the new
                                // theme takes effect; the restart also happens when the current
                                // theme is picked again.
                                final String currTheme = themes.get(selectedIndex);
                                ThemesManager.getInstance().setCurrentTheme(currTheme);
                                Utils.restartActivity(fragment.getActivity());
                            }

                            @Override
                            public int getState()
                            {
                                final String currTheme = ThemesManager.getInstance().getCurrentTheme();
                                // -1 when the current theme name is not one of the module's
                                // themes.
                                return themes.indexOf(currTheme);
                            }

                            @Override
                            public void setSubscribers(final Fragment fragment, final BaseAdapter adapter)
                            {
                                // Call establishment and call termination both refresh the list so
                                // isActive flips as a VoIP call starts or ends.
                                ICallStateOngoing ongoingCallback = new ICallStateOngoing()
                                {
                                    @Override
                                    public void onCallEstablished(Call.State status)
                                    {
                                        settingNotifyDatasetChanged(fragment, adapter);
                                    }

                                    @Override
                                    public void onCallTerminated(Call call)
                                    {
                                        settingNotifyDatasetChanged(fragment, adapter);
                                    }
                                };

                                listeners.put(ICallStateOngoing.class, ongoingCallback);
                                CallsManager.getInstance().subscribeCallStateOngoingEvent(ongoingCallback);
                            }

                            @Override
                            public void releaseSubscribers()
                            {
                                // Unsubscribes whatever callback setSubscribers stored, or null if
                                // none was stored.
                                CallsManager.getInstance().unsubscribeCallStateOngoingEvent((ICallStateOngoing) listeners.get(ICallStateOngoing.class));
                            }
                        });
            }
        });
    }

    /**
     * Registers the application language list, with the device language as the first choice.
     */
    private static void setSettingAppearanceLanguage()
    {
        SettingsManager.getInstance().updateSetting("setting_application_language", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                final List<Locale> languages = LocaleManager.getInstance().getApplicationLanguages();
                final List<String> langNames = new ArrayList<>();

                for (Locale language : languages)
                {
                    // Display names come from each locale's getDisplayLanguage, capitalized by
                    // Utils.capitalize.
                    final String langName = Utils.capitalize(language.getDisplayLanguage(), 16384);
                    langNames.add(langName);
                }

                // A null locale is inserted at position 0 next to the device-language label,
                // shifting the other entries by one so positions in languages and langNames stay
                // paired; this needs a list that accepts insertion, or add throws
                // UnsupportedOperationException.
                languages.add(0, null);
                langNames.add(0, WmcApplication.getContext().getString(R.string.setting_application_language_device_language));

                return new ListSetting()
                        .setId("setting_application_language")
                        .setListItems(langNames)
                        .setAction(new ListSetting.ListSettingAction()
                        {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex)
                            {
                                // Position 0 passes null to setApplicationLanguage, which is how
                                // the device-language choice is stored; the activity then
                                // restarts.
                                final Locale language = languages.get(selectedIndex);
                                LocaleManager.getInstance().setApplicationLanguage(language);
                                Utils.restartActivity(fragment.getActivity());
                            }

                            @Override
                            public int getState()
                            {
                                final String currentLanguage = Preferences.getApplicationLanguage();

                                // The stored code is compared with each locale's getLanguage(),
                                // and position 0 yields null, so a null stored code selects the
                                // device-language entry; stored "de" selects the first locale
                                // whose language is "de", and no match returns -1.
                                for (int i = 0; i < languages.size(); i++)
                                {
                                    final String language = languages.get(i) != null ? languages.get(i).getLanguage() : null;
                                    if (TextUtils.equals(currentLanguage, language))
                                    {
                                        return i;
                                    }
                                }
                                return -1;
                            }
                        });
            }
        });
    }

    /**
     * Registers the font size list.
     */
    private static void setSettingAppearanceFontSize()
    {
        SettingsManager.getInstance().updateSetting("setting_font_size", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                final List<FontSize> fontSizes = FontUtils.getFontSizes(WmcApplication.getContext());
                // Names are collected in the same order as fontSizes, so list positions match.
                final List<String> fontNames = new LinkedList<>();
                for (FontSize fontSize : fontSizes)
                {
                    fontNames.add(fontSize.getName());
                }
                return new ListSetting()
                        .setId("setting_font_size")
                        .setListItems(fontNames)
                        .setAction(new ListSetting.ListSettingAction()
                        {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex)
                            {
                                // Floats are compared exactly; the activity restarts only when the
                                // ratio really changes, so reselecting the current size does
                                // nothing.
                                final float ratio = fontSizes.get(selectedIndex).getRatio();
                                if (FontUtils.getCurrentFontSizeRatio() != ratio)
                                {
                                    FontUtils.setCurrentFontSizeRatio(ratio);
                                    Utils.restartActivity(fragment.getActivity());
                                }
                            }

                            @Override
                            public int getState()
                            {
                                final float currentRatio = FontUtils.getCurrentFontSizeRatio();
                                // Exact float equality again: the current ratio must equal a
                                // listed ratio bit for bit, otherwise -1 is returned.
                                for (int i = 0; i < fontSizes.size(); i++)
                                {
                                    if (fontSizes.get(i).getRatio() == currentRatio)
                                    {
                                        return i;
                                    }
                                }
                                return -1;
                            }
                        });
            }
        });
    }

    /**
     * Registers the default chat background action.
     */
    private static void setSettingAppearanceDefaultBackground()
    {
        SettingsManager.getInstance().updateSetting("setting_default_background", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                // Available when chat, SMS or SMS over IP is available.
                return new CustomSetting()
                        .setId("setting_default_background")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable() || ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
                        .setAction(new CustomSetting.CustomSettingAction()
                        {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                            {
                                // The default background lives in a file named default_background,
                                // located by ChatUtils.
                                final File defaultChatBackgroundFile = ChatUtils.getChatBackground("default_background");
                                final DialogParams.Builder builder = ChatUtils.createBackgroundSelectionDialog(fragment);
                                // The remove option is added only when that file exists at the
                                // moment the dialog is built.
                                if (defaultChatBackgroundFile.exists())
                                {
                                    builder.addItem(WmcApplication.getContext().getString(R.string.dialog_chat_remove_default_background), new ICustomDialogAction()
                                    {
                                        @Override
                                        public void onSelection(DialogFragment dialog)
                                        {
                                            // The dialog is dismissed before the file is deleted.
                                            DialogManager.dismissDialog(dialog);
                                            defaultChatBackgroundFile.delete();
                                        }
                                    });
                                }
                                DialogManager.createDialog(builder.build());
                            }
                        });
            }
        });
    }

    /**
     * Registers the default call action list.
     */
    private static void setSettingDefaultCallApp()
    {
        SettingsManager.getInstance().updateSetting("setting_default_call_app", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                // Both the list titles and the subtitle come from this list of default app
                // actions.
                final List<String> defaultCallActions = CallUtils.CallActions.getDefaultAppActions();
                final boolean isCallAvailable = SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable() || SelfCapabilities.isVideoOIPBreakoutAvailable();
                return new ListSetting()
                        .setId("setting_default_call_app")
                        .setListItems(defaultCallActions)
                        .setAvailableCriteria(isCallAvailable)
                        .setAction(new ListSetting.ListSettingAction()
                        {
                            @Override
                            public String getSubTitle(BaseSetting setting)
                            {
                                // The stored position indexes the list directly, so it has to stay
                                // below the list's size or get throws IndexOutOfBoundsException.
                                return defaultCallActions.get(Preferences.getDefaultCallAppAction());
                            }

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex)
                            {
                                // index 2 selects the circuit-switched call app
                                if (selectedIndex == 2)
                                {
                                    Preferences.setLastSuccessCSCallTimestamp(System.currentTimeMillis());
                                }
                                else
                                {
                                    // Every position other than 2 resets the timestamp to -1.
                                    Preferences.setLastSuccessCSCallTimestamp(-1L);
                                }

                                // The position is stored after the timestamp, and the list is
                                // refreshed so the subtitle shows the new action.
                                Preferences.setDefaultCallAppAction(selectedIndex);
                                settingNotifyDatasetChanged(fragment, adapter);
                            }

                            @Override
                            public int getState()
                            {
                                return Preferences.getDefaultCallAppAction();
                            }
                        });
            }
        });
    }

    /**
     * Registers the default video-call image action.
     */
    private static void setSettingAppearanceDefaultCallImage()
    {
        SettingsManager.getInstance().updateSetting("setting_default_call_image", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                final boolean isCallAvailable = SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable() || SelfCapabilities.isVideoOIPBreakoutAvailable();
                // Needs calling availability and the Calls module flag
                // calls_video_call_default_image.
                return new CustomSetting()
                        .setId("setting_default_call_image")
                        .setAvailableCriteria(isCallAvailable && ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_video_call_default_image"))
                        .setAction(new CustomSetting.CustomSettingAction()
                        {
                            @Override
                            protected void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                            {
                                // The image lives in a file named default_call_image, located
                                // through CallUtils.CallImage.
                                final File defaultCallImageFile = CallUtils.CallImage.getCallImage("default_call_image");
                                final DialogParams.Builder builder = CallUtils.CallImage.createCallImageSelectionDialog(fragment);
                                // The reset option appears only when that file exists.
                                if (defaultCallImageFile.exists())
                                {
                                    builder.addItem(WmcApplication.getContext().getString(R.string.setting_default_call_image_default), new ICustomDialogAction()
                                    {
                                        @Override
                                        public void onSelection(DialogFragment dialog)
                                        {
                                            DialogManager.dismissDialog(dialog);
                                            defaultCallImageFile.delete();
                                            // After deleting, a connected call whose own video is
                                            // hidden has the caller image shown again for its
                                            // peer, so the screen is redrawn without the removed
                                            // file.
                                            final WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
                                            if (currentCall != null && currentCall.getState() == Call.State.STATE_CONNECTED && currentCall.isMyVideoHidden())
                                            {
                                                CallUtils.CallImage.showCallerImage(currentCall.getPeer());
                                            }
                                        }
                                    });
                                }
                                DialogManager.createDialog(builder.build());
                            }
                        });
            }
        });
    }

    /**
     * Registers the service master switch.
     */
    private static void setSettingRcseEnabled()
    {
        SettingsManager.getInstance().updateSetting("setting_rcse_service", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                return new ToggleSetting().setId("setting_rcse_service").setAction(new ToggleSetting.ToggleSettingAction()
                {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state)
                    {
                        // With several such clients enabled, the switch is forced off whatever
                        // state was requested, and the multiple-clients dialog is shown.
                        if (MultipleClientsHelper.hasMultipleJoynClientsEnabled())
                        {
                            DialogManager.createDialog(MultipleClientsHelper.createMultipleClientsDialog(fragment.getActivity(), false));
                            Preferences.setMasterSwitchEnabled(false);
                        }
                        else
                        {
                            // Otherwise the requested state is stored, the app lock flag is
                            // cleared, and the session is registered or unregistered to match.
                            Preferences.setMasterSwitchEnabled(state);
                            Preferences.setIsAppLocked(false);
                            if (state)
                            {
                                ReportManagerAPI.debug("SettingsInitializer", "request register session from master switch");
                                ControlManager.getInstance().registerSession();
                            }
                            else
                            {
                                ControlManager.getInstance().unregisterSession();
                            }
                        }
                    }

                    @Override
                    public boolean getState()
                    {
                        // The roaming access row reads this same flag in its isActive.
                        return Preferences.isMasterSwitchEnabled();
                    }
                });
            }
        });
    }

    /**
     * Registers the cloud messaging toggle.
     */
    private static void setSettingGoogleCloudMessaging()
    {
        SettingsManager.getInstance().updateSetting("setting_googlecloudmessaging", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                return new ToggleSetting().setId("setting_googlecloudmessaging").setAction(new ToggleSetting.ToggleSettingAction()
                {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state)
                    {
                        // The preference is written first, then registration or unregistration
                        // follows the new state.
                        Preferences.setGoogleCloudNotificationsEnabled(state);
                        if (state)
                        {
                            ControlManager.getInstance().registerGoogleCloudMessaging();
                        }
                        else
                        {
                            ControlManager.getInstance().unregisterGoogleCloudMessaging();
                        }
                    }

                    @Override
                    public boolean getState()
                    {
                        return Preferences.isGoogleCloudNotificationsEnabled();
                    }
                });
            }
        });
    }

    /*
 * Handles the logic related with the initialization of all settings of
 * the application
 */



    /**
     * Sets a setting for my number which will be used in Settings
     */
    private static void setSettingMyNumber() {
        // Registers the my-number row, whose title, icon and clickability follow the service state
        // and the SIM swap state.
        SettingsManager.getInstance().updateSetting("setting_my_number", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Prepare a list of subscribers that will be used in this setting
                final Map<Class<?>, Object> listeners = new HashMap<>();
                // The base title resource is set here, and getTitle below adds the number to it.
                return new CustomSetting()
                        .setId("setting_my_number")
                        .setTitle(R.string.setting_my_number_title)
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public boolean isClickable() {
                                // Clickable only while a SIM swap is in progress, i.e. the swap
                                // state is not NONE.
                                return ServiceManagerAPI.getSIMCardSwapState() != ServiceManagerData.SIMCardSwapState.NONE;
                            }

                            @Override
                            public void onPress(final Fragment fragment, final BaseAdapter adapter, final CustomSetting setting) {
                                // onPress checks the swap state again because it may have changed
                                // since isClickable was evaluated.
                                if (ServiceManagerAPI.getSIMCardSwapState() != ServiceManagerData.SIMCardSwapState.NONE) {
                                    // The dialog is persistent and high priority; Activate resumes
                                    // the SIM swap, and Keep existing only dismisses.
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
                                // During a SIM swap the row shows the new-number icon resolved
                                // from the theme attribute; otherwise the base icon.
                                return ServiceManagerAPI.getSIMCardSwapState() != ServiceManagerData.SIMCardSwapState.NONE ?
                                        BaseActivity.getAttributeId(R.attr.iconMoreNewNumber) : super.getRightIcon(setting);
                            }

                            @Override
                            public void setSubscribers(final Fragment fragment, final BaseAdapter adapter) {
                                // Service state changes and SIM swap changes both refresh the
                                // list, because getTitle and the right icon depend on them.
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
                                // Both callbacks are stored under their interface classes so
                                // releaseSubscribers can find them.
                                listeners.put(ServiceManagerAPI.SIMCardSwapStateChangedEventCallback.class, simcardSwapStateChangedEventCallback);
                                // Subscribe the setting to the events
                                ServiceManagerAPI.subscribeStateChangedEvent(stateChangedEventCallback);
                                ServiceManagerAPI.subscribeSIMCardSwapStateChangedEvent(simcardSwapStateChangedEventCallback);
                            }

                            @Override
                            public void releaseSubscribers() {
                                // Get instances of all listeners and unsubscribe them
                                ServiceManagerAPI.StateChangedEventCallback stateChangedEventCallback =
                                        (ServiceManagerAPI.StateChangedEventCallback) listeners.get(ServiceManagerAPI.StateChangedEventCallback.class);
                                // Each lookup yields null if setSubscribers has not run for this
                                // entry.
                                ServiceManagerAPI.SIMCardSwapStateChangedEventCallback simcardSwapStateChangedEventCallback =
                                        (ServiceManagerAPI.SIMCardSwapStateChangedEventCallback) listeners.get(ServiceManagerAPI.SIMCardSwapStateChangedEventCallback.class);
                                // Unsubscribe listeners
                                ServiceManagerAPI.unsubscribeStateChangedEvent(stateChangedEventCallback);
                                ServiceManagerAPI.unsubscribeSIMCardSwapStateChangedEvent(simcardSwapStateChangedEventCallback);
                            }

                            @Override
                            public String getTitle(BaseSetting setting) {
                                String title;
                                // A pending SIM swap overrides the service state; otherwise, e.g.
                                // STATE_ENABLED with base title T and username U gives "T U", with
                                // no number just T, the three transitional states give the
                                // activating text, and any other state gives pending.
                                switch (ServiceManagerAPI.getSIMCardSwapState()) {
                                    case PENDING:
                                        title = WmcApplication.getInstance().getString(R.string.provisioning_state_pending);
                                        break;
                                    default:
                                        switch (ServiceManagerAPI.getState()) {
                                            case STATE_ENABLED:
                                                URI myNumber = Utils.getMyPhoneNumber();
                                                title = WmcApplication.getInstance().getString(setting.getTitle());
                                                if (myNumber != null) {
                                                    title += " " + myNumber.getUsername();
                                                }
                                                break;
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
        // Registers the alias text row.
        SettingsManager.getInstance().updateSetting("setting_alias", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // The alias is capped at 32 characters; setInputTypes receives a fixed flag value
                // for the edit field.
                return new TextSetting()
                        .setId("setting_alias")
                        .setMaxLength(32)
                        .setInputTypes(8289)
                        .setAction(new TextSetting.TextSettingAction() {
                            @Override
                            public void onTextChanged(final Fragment fragment, final BaseAdapter adapter, final String text) {
                                ReportManagerAPI.debug("SettingsInitializer", "Setting alias as: " + text);
                                // The current profile is fetched, its alias replaced and the whole
                                // profile saved; the row updates only after saveProfile reports
                                // RESULT_SUCCESS.
                                PresenceData profile = PresenceManager.getInstance().getMyProfile();
                                profile.setAlias(text);
                                PresenceManager.getInstance().saveProfile(profile, new PresenceAPI.PresenceDataCallback() {
                                    @Override
                                    public void onPresenceData(PresenceData presenceData, PresenceDefinitions.PresenceDataResult result) {
                                        // These checks skip the update when the fragment is gone
                                        // or its activity is missing or finishing by the time the
                                        // save completes.
                                        if (result == PresenceDefinitions.PresenceDataResult.RESULT_SUCCESS && fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                            fragment.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // On the UI thread the adapter is refreshed first,
                                                    // then the list fragment is told its configuration
                                                    // changed.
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
                                // With a stored alias A the title is settings_alias_prefix
                                // formatted with A; an empty or null alias falls back to the base
                                // title.
                                String alias = Preferences.getStoredUserAlias();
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
        // Registers the received and sent files folder picker.
        SettingsManager.getInstance().updateSetting("setting_received_sent_files_folder", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new CustomSetting()
                        .setId("setting_received_sent_files_folder")
                        .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // The file browser opens in single-directory mode with the three
                                // flags passed as shown.
                                Intent intent = IntentCreator.FileSystem.openFileBrowser(fragment.getActivity(), FileBrowserActivity.FileBrowserChoiceMode.SINGLE_DIR, false, false, true);
                                // The request code is the setting's sequence id from
                                // SettingsManager, which ties the returned result to this row.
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
            // Registers the roaming access list for the service.
            @Override
            public BaseSetting getSetting() {
                final String[] rcseServiceWhileRoaming = WmcApplication.getContext().getResources().getStringArray(R.array.settings_rcse_service_while_roaming);
                // The three access states are listed in the order DENY, ALLOW, ALWAYS_ASK, and the
                // i-th label of settings_rcse_service_while_roaming is paired with the i-th state,
                // so that array needs at least three entries in the same order.
                final AppSettingsDefault.RoamingAccess[] rcseWhileRoamingStates = {AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_DENY,
                        AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_ALLOW, AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_ALWAYS_ASK};
                final List<AppSettingsDefault.RoamingAccess> itemValues = new ArrayList<>();
                final List<String> itemTitles = new ArrayList<>();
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
                                AppSettingsDefault.RoamingAccess roamingAccessType = itemValues.get(index);
                                Preferences.setRoamingAccessType(roamingAccessType);
                            }

                            @Override
                            public int getState() {
                                AppSettingsDefault.RoamingAccess roamingAccess = Preferences.getRoamingAccessType();
                                // -1 when the stored access type is not one of the three.
                                return itemValues.indexOf(roamingAccess);
                            }

                            @Override
                            public boolean isActive() {
                                // Editable only while the master switch is on.
                                return Preferences.isMasterSwitchEnabled();
                            }
                        });
            }
        });

        // Keyed by the master switch, so flipping it refreshes the list and this row re-reads
        // isActive.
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
        // Registers the background notifications toggle.
        SettingsManager.getInstance().updateSetting("setting_notification_background", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Available when chat or SMS is available; unlike the foreground row, SMS over IP
                // alone does not qualify.
                return new ToggleSetting()
                        .setId("setting_notification_background")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                // Several notification rows read this flag in isActive and refresh
                                // through listeners keyed by this id.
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
        // Registers the foreground notifications toggle.
        SettingsManager.getInstance().updateSetting("setting_notification_foreground", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Available when chat, SMS or SMS over IP is available.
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
        // Registers the chat notifications toggle and its two refresh listeners.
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

                            @Override
                            public boolean isActive() {
                                // Active while either background or foreground notifications are
                                // on; both off disables it.
                                return Preferences.hasNotificationInBackground() ||
                                        Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });

        // Switching background notifications refreshes the list so this row's isActive is
        // re-evaluated.
        SettingsManager.getInstance().setListener("setting_notification_background", new SettingListener("setting_notification_chat") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });

        // Same refresh for the foreground flag, since either flag can change this row's state.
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
        // Registers the group chat notifications toggle with the same dependency on both
        // notification flags.
        SettingsManager.getInstance().updateSetting("setting_notification_group_chat", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                // Offered only when group chat is available.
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

                            @Override
                            public boolean isActive() {
                                // Active while either notification flag is on.
                                return Preferences.hasNotificationInBackground() ||
                                        Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });

        // Refresh on background changes.
        SettingsManager.getInstance().setListener("setting_notification_background", new SettingListener("setting_notification_group_chat") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });

        // Refresh on foreground changes.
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
        // Registers the toggle that mutes all group chat notifications.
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

                            @Override
                            public boolean isActive() {
                                // Active while either notification flag is on; this method
                                // registers no listener of its own.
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
        // Registers the undelivered message notification toggle, offered with SMS.
        SettingsManager.getInstance().updateSetting("setting_notifications_show_undelivered_notification", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new ToggleSetting()
                        .setId("setting_notifications_show_undelivered_notification")
                        .setAvailableCriteria(SelfCapabilities.isSMSAvailable())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
                                // Stores the flag with no dependency on the other notification
                                // flags.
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
        // Registers the play sound toggle, which the ringtone row depends on.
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

                            @Override
                            public boolean isActive() {
                                // Active while either background or foreground notifications are
                                // on.
                                return Preferences.hasNotificationInBackground() ||
                                        Preferences.hasNotificationInForeground();
                            }
                        });
            }
        });
        // Refresh on background changes so this row's isActive is re-read.
        SettingsManager.getInstance().setListener("setting_notification_background", new SettingListener("setting_notification_play_sound") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });

        // Refresh on foreground changes.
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
        // Registers the notification ringtone picker.
        SettingsManager.getInstance().updateSetting("setting_notification_ringtone", new SettingsManagerImpl.ISettingProvider() {
            @Override
            public BaseSetting getSetting() {
                return new CustomSetting()
                        .setId("setting_notification_ringtone")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable() || ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // The picker is opened only with system-write permission;
                                // otherwise a permission request is made and the picker is not
                                // opened.
                                if (PermissionUtils.canSystemWrite(fragment.getContext())) {
                                    pickRingtoneFile(fragment, setting, RingtoneManager.TYPE_NOTIFICATION);
                                } else {
                                    PermissionUtils.requestSettingsPermission(fragment.getContext());
                                }
                            }

                            @Override
                            public boolean isActive() {
                                // Active while play sound is on.
                                return Preferences.getNotificationPlaySound();
                            }

                            @Override
                            public String getSubTitle(BaseSetting setting) {
                                // The subtitle shows the title of the current general notification
                                // sound as reported by RingtoneManager.
                                Uri ringtoneURI = CustomRingtonesManager.getInstance().getGeneralNotificationsSound();
                                return RingtoneManager.getRingtone(COMLib.getContext(), ringtoneURI).getTitle(COMLib.getContext());
                            }
                        });
            }
        });
        // Keyed by the play sound row, so toggling it refreshes this row's isActive.
        SettingsManager.getInstance().setListener("setting_notification_play_sound", new SettingListener("setting_notification_ringtone") {
            @Override
            public void onStateChanged(BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });
    }

	// Static helpers that register individual settings entries, with their criteria
	// and actions, on the settings manager.
	// ============================================================================================
	// Setting notifications
	// ============================================================================================
	private static void setSettingInChatPlaySoundNotifications() {
		// Registers the in-chat sound toggle.
		SettingsManager.getInstance().updateSetting("setting_notification_in_chat_play_sound", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new ToggleSetting()
						.setId("setting_notification_in_chat_play_sound")
						.setAvailableCriteria(SelfCapabilities.isChatAvailable() ||
											  SelfCapabilities.isSMSAvailable() ||
											  ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
						.setAction(new ToggleSetting.ToggleSettingAction() {

							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								Preferences.setInChatNotificationPlaySound(state);
							}

							@Override
							public boolean getState() {
								return Preferences.getInChatNotificationPlaySound();
							}

							@Override
							public boolean isActive() {
								// Active when foreground notifications are on; the background flag
								// does not matter here, and no listener is registered for this
								// row.
								return Preferences.hasNotificationInForeground();
							}
						});
			}
		});
	}

	/**
	 * Registers the call ringtone picker.
	 */
	private static void setSettingCallsRingtone() {
		SettingsManager.getInstance().updateSetting("setting_notification_ringtone_calls", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				// Offered with the three voice-call capabilities; the video capabilities used
				// elsewhere are not part of this check.
				return new CustomSetting()
						.setId("setting_notification_ringtone_calls")
						.setAvailableCriteria(SelfCapabilities.isVOIPAvailable() ||
											  SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() ||
											  SelfCapabilities.isVOIPBreakoutToOfflineAvailable())
						.setAction(new CustomSetting.CustomSettingAction() {

							@Override
							public void onPress(Fragment fragment,
												BaseAdapter adapter,
												CustomSetting setting) {
								// Same permission gate as the notification ringtone row.
								if (PermissionUtils.canSystemWrite(fragment.getContext())) {
									pickRingtoneFile(fragment, setting, RingtoneManager.TYPE_RINGTONE);
								} else {
									PermissionUtils.requestSettingsPermission(fragment.getContext());
								}
							}

							@Override
							public String getSubTitle(BaseSetting setting) {
								Uri ringURI = CustomRingtonesManager.getInstance().getRingtoneCalls();
								// The subtitle shows the current call ringtone's title.
								return RingtoneManager.getRingtone(COMLib.getContext(), ringURI).getTitle(COMLib.getContext());
							}
						});
			}
		});
	}

	/**
	 * Registers a toggle backed by the platform dial-tone setting rather than Preferences.
	 */
	private static void setSettingSoundsDialtones() {
		SettingsManager.getInstance().updateSetting("setting_notification_dialtones", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new ToggleSetting()
						.setId("setting_notification_dialtones")
						.setAction(new ToggleSetting.ToggleSettingAction() {

							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								final ContentResolver resolver = WmcApplication.getContext().getContentResolver();
								if (PermissionUtils.canSystemWrite(fragment.getContext())) {
									// Writes DTMF_TONE_WHEN_DIALING as 1 or 0, and only with
									// system-write permission; without it the toggle stores
									// nothing.
									android.provider.Settings.System.putInt(resolver, android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, state ? 1 : 0);
								}
							}

							@Override
							public boolean getState() {
								final ContentResolver resolver = WmcApplication.getContext().getContentResolver();
								// An unset system value counts as on, because 1 is the default
								// passed to getInt.
								return android.provider.Settings.System.getInt(resolver, android.provider.Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
							}
						});
			}
		});
	}

	/**
	 * Registers the vibrate toggle and its two refresh listeners.
	 */
	private static void setSettingNotificationsVibrate() {
		SettingsManager.getInstance().updateSetting("setting_notification_vibrate", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new ToggleSetting()
						.setId("setting_notification_vibrate")
						.setAvailableCriteria(SelfCapabilities.isChatAvailable() ||
											  SelfCapabilities.isSMSAvailable() ||
											  ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
						.setAction(new ToggleSetting.ToggleSettingAction() {

							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								Preferences.setNotificationVibrate(state);
							}

							@Override
							public boolean getState() {
								return Preferences.getNotificationVibrate();
							}

							@Override
							public boolean isActive() {
								// Active while either notification flag is on.
								return Preferences.hasNotificationInBackground() || Preferences.hasNotificationInForeground();
							}
						});
			}
		});
		// Refresh on background changes.
		SettingsManager.getInstance().setListener("setting_notification_background",
												  new SettingListener("setting_notification_vibrate") {
													  @Override
													  public void onStateChanged(BaseAdapter adapter) {
														  adapter.notifyDataSetChanged();
													  }
												  });
		// Refresh on foreground changes.
		SettingsManager.getInstance().setListener("setting_notification_foreground", new SettingListener("setting_notification_vibrate") {
			@Override
			public void onStateChanged(BaseAdapter adapter) {
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Opens the system ringtone picker for the given type, preselecting the current sound where
	 * one is known.
	 */
	private static void pickRingtoneFile(Fragment fragment, BaseSetting setting, int type) {
		// The setting's sequence id is the request code, so the result can be matched to the row
		// that asked.
		int id = SettingsManager.getInstance().getSettingSequenceId(setting.getId());
		// TYPE_RINGTONE preselects the current call ringtone, TYPE_NOTIFICATION the current
		// notification sound, and any other type opens the picker with null as the current
		// selection.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				fragment.startActivityForResult(IntentCreator.Multimedia.startRingtonePick(type, CustomRingtonesManager.getInstance().getRingtoneCalls()), id);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				fragment.startActivityForResult(IntentCreator.Multimedia.startRingtonePick(type, CustomRingtonesManager.getInstance().getGeneralNotificationsSound()), id);
				break;
			default:
				fragment.startActivityForResult(IntentCreator.Multimedia.startRingtonePick(type, null), id);
				break;
		}
	}

	// ============================================================================================
	// Setting share
	// ============================================================================================
	private static void setSettingShareOnFacebook() {
		// Registers the social sharing action, available when file transfer is available.
		SettingsManager.getInstance().updateSetting("share_on_facebook", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("share_on_facebook")
						.setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
						.setAction(new CustomSetting.CustomSettingAction() {
							@Override
							public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
								// Posting is delegated entirely to SocialUtils with the fragment.
								SocialUtils.postFacebookOnWall(fragment);
							}
						});
			}
		});
	}

	// ============================================================================================
	// Setting feedback
	// ============================================================================================
	private static void setSettingSurvey() {
		// Registers the survey entry with no availability criterion.
		SettingsManager.getInstance().updateSetting("feedback_survey", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("feedback_survey").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(new Intent(fragment.getActivity(), SurveyActivity.class));
					}
				});
			}
		});
	}

	/**
	 * Registers the profile settings entry.
	 */
	private static void setSettingMyProfile() {
		SettingsManager.getInstance().updateSetting("my_profile", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("my_profile").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Contacts.myProfileSettings(fragment.getActivity()));
					}
				});
			}
		});
	}

	/**
	 * Registers the in-app store entry.
	 */
	private static void setSettingInAppStore() {
		SettingsManager.getInstance().updateSetting("setting_inapp_store", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				// Available only when the configured store catalogue URL is non-empty.
				return new CustomSetting()
						.setId("setting_inapp_store")
						.setAvailableCriteria(!TextUtils.isEmpty(ConfigurationCache.INSTANCE.getStoreCatalogueUrl()))
						.setAction(new CustomSetting.CustomSettingAction() {
											   @Override
											   public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
												   final Intent intent = IntentCreator.Store.openStore(fragment.getActivity());
												   // Phones start the store activity; tablets show a
												   // StoreFragment built from the same intent inside
												   // the settings pane.
												   if (!DeviceUtils.isTablet()) {
													   fragment.startActivity(intent);
												   } else {
													   SettingsFragment.setSettingsFragment(fragment,
																							StoreFragment.class.getSimpleName(),
																							new IFragmentProvider() {
																								@Override
																								public Fragment obtainFragment() {
																									return StoreFragment.newInstance(intent);
																								}
																							});
												   }
											   }
										   }
						);
			}
		});
	}

	/**
	 * Registers the VoWifi entry, available when VoWifi is available.
	 */
	private static void setSettingVoWifi() {
		SettingsManager.getInstance().updateSetting("setting_vowifi", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("setting_vowifi")
						.setAvailableCriteria(SelfCapabilities.isVoWifiAvailable())
						.setAction(new CustomSetting.CustomSettingAction() {

							@Override
							protected void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
								// This row always opens inside the settings pane, with no phone
								// and tablet split.
								SettingsFragment.setSettingsFragment(fragment,
																	 VoWifiMainSettingsFragment.class.getSimpleName(),
																	 new IFragmentProvider() {
																		 @Override
																		 public Fragment obtainFragment() {
																			 return VoWifiMainSettingsFragment.newInstance();
																		 }
																	 });
							}
						});
			}
		});
	}

	/**
	 * Registers the about entry.
	 */
	private static void setSettingAbout() {
		SettingsManager.getInstance().updateSetting("about", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("about").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Settings.openAbout(fragment.getActivity()));
					}
				});
			}
		});
	}

	/**
	 * The login mode is read once when this method runs, not in getSetting, so the row's
	 * availability reflects the module argument at registration time.
	 */
	private static void setSettingLogin() {
		// Check if login method is enabled
		final LoginActivity.LoginMode loginMode = LoginActivity.LoginMode.fromString(ModuleManager.getInstance().getStringArgument("Login",
																									   "login_mode"));
		// Only SERVER and TEMPLATE login modes make the row available.
		final boolean isEnabled = loginMode == LoginActivity.LoginMode.SERVER || loginMode == LoginActivity.LoginMode.TEMPLATE;

		SettingsManager.getInstance().updateSetting("setting_login", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting()
						.setId("setting_login")
						.setAvailableCriteria(isEnabled)
						.setAction(new CustomSetting.CustomSettingAction() {
							@Override
							public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
								// The order is: unregister the session, remove the config file,
								// deinit the service manager, open the login screen, then finish
								// the current activity.
								SessionAPI.unregisterSession();
								ConfigUtils.removeConfigFile(WmcApplication.getContext());
								ServiceManagerAPI.deinit(true);
								fragment.startActivity(IntentCreator.Login.openLoginScreenFromLogout(fragment.getActivity()));
								fragment.getActivity().finish();
							}
						});
			}
		});
	}

	/**
	 * Registers the service status row, refreshed on registration events.
	 */
	private static void setSettingServiceStatus() {
		SettingsManager.getInstance().updateSetting("setting_service_status", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				// Holds the registration callback between setSubscribers and releaseSubscribers.
				final Map<Class<?>, Object> listeners = new HashMap<>();
				return new CustomLayoutSetting()
						.setId("setting_service_status")
						.setAction(new CustomLayoutSetting.CustomSettingWithViewAction() {
							@Override
							public void setSubscribers(final Fragment fragment, final BaseAdapter adapter) {
								// Every registration event refreshes the list; the state, error
								// and retry time arguments are not used here.
								final SessionAPI.EventRegistrationCallback registrationCallback = new SessionAPI.EventRegistrationCallback() {
									@Override
									public void onEventRegistration(Session.SessionState state,
																	Session.SessionRegistrationError error,
																	int retryTime) {
										settingNotifyDatasetChanged(fragment, adapter);
									}
								};
								listeners.put(SessionAPI.EventRegistrationCallback.class, registrationCallback);
								SessionAPI.subscribeRegistrationEvent(registrationCallback);
							}

							@Override
							public void releaseSubscribers() {
								// Looks up the stored callback, which is null if setSubscribers
								// has not run.
								final SessionAPI.EventRegistrationCallback registrationCallback = (SessionAPI.EventRegistrationCallback) listeners
										.get(SessionAPI.EventRegistrationCallback.class);
								SessionAPI.unsubscribeRegistrationEvent(registrationCallback);
							}
						});
			}
		});
	}

	// ============================================================================================
	// Setting Information
	// ============================================================================================
	private static void setSettingFaqs() {
		// Registers the FAQ entry.
		SettingsManager.getInstance().updateSetting("setting_faqs", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_faqs").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Settings.openFaqs(fragment.getActivity()));
					}
				});
			}
		});
	}

	// ============================================================================================
	// Setting help
	// ============================================================================================
	private static void setSettingShowWelcomeWizard() {
		// Registers the welcome wizard entry.
		SettingsManager.getInstance().updateSetting("setting_show_welcome_wizard", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				// Available once ConfigurationCache reports that a configuration is present.
				return new CustomSetting()
						.setId("setting_show_welcome_wizard")
						.setAvailableCriteria(ConfigurationCache.INSTANCE.hasConfig())
						.setAction(new CustomSetting.CustomSettingAction() {
						@Override
						public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
							fragment.startActivity(IntentCreator.Base.openOobeWizard(fragment.getActivity()));
						}
					});
			}
		});
	}

	/**
	 * Registers the app guide restart entry.
	 */
	private static void setSettingRestartAppGuide() {
		SettingsManager.getInstance().updateSetting("setting_app_guide", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_app_guide").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						// Builds the restart dialog parameters through AppGuideUtils and shows the
						// dialog.
						DialogParams.Builder params = AppGuideUtils.createRestartAppGuideDialog();
						DialogManager.createDialog(params.build());
					}
				});
			}
		});
	}

	// ============================================================================================
	// Start scan contacts
	// ============================================================================================
	private static void setSettingStartScanAddressBook() {
		// Registers the address-book scan row, which shows polling progress and a count of
		// contacts found with RCSe capabilities.
		SettingsManager.getInstance().updateSetting("setting_scan_address_book", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				final Map<Class<?>, Object> listeners = new HashMap<>();
				return new ProgressSetting()
						.setId("setting_scan_address_book")
						.setAction(new ProgressSetting.ProgressSettingAction() {
							// Last count computed by the background task; getValue returns it
							// immediately, so the displayed value lags one task behind.
							private int mValue = 0;
							// One worker thread with an unbounded queue, so counting tasks run one
							// at a time in order.
							private ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1,
																						  1,
																						  0L,
																						  TimeUnit.MILLISECONDS,
																						  new LinkedBlockingQueue<Runnable>());
							@Override
							public void onPress() {
								// Pressing starts capability polling; progress then arrives
								// through the subscribed listener.
								CapabilitiesManager.getInstance().startPolling();
							}

							@Override
							public boolean isRunning() {
								// Running while polling still has remaining items.
								return CapabilitiesManager.getInstance().getPollingProgress().getRemaining() > 0;
							}

							@Override
							public void setSubscribers(final Fragment fragment, final BaseAdapter adapter) {
								final ICapabilitiesPollingProgressListener pollingListener =
										new ICapabilitiesPollingProgressListener() {
											@Override
											public void onPollingProgressUpdate(ProgressStatus progressStatus) {
												// Each polling update refreshes the list, which
												// calls getValue and queues a new count.
												settingNotifyDatasetChanged(fragment, adapter);
											}
										};
								listeners.put(ICapabilitiesPollingProgressListener.class, pollingListener);
								CapabilitiesManager.getInstance().subscribePollingProgressEvent(pollingListener);
							}

							@Override
							public void releaseSubscribers() {
								final ICapabilitiesPollingProgressListener pollingListener =
										(ICapabilitiesPollingProgressListener) listeners.get(ICapabilitiesPollingProgressListener.class);
								CapabilitiesManager.getInstance().unsubscribePollingProgressEvent(pollingListener);
								// Pending counting tasks are discarded when subscribers are
								// released; a task already running still finishes.
								mExecutor.getQueue().drainTo(new ArrayList<Runnable>());
							}

							@Override
							public int getValue(final Fragment fragment, final BaseAdapter adapter) {
								// Queued but unstarted counts are dropped first so only the newest
								// request runs next.
								mExecutor.getQueue().drainTo(new ArrayList<Runnable>());
								mExecutor.execute(new Runnable() {
									@Override
									public void run() {
										// Retrieve contacts cache
										final Set<Contact> cachedContacts = ContactManager.getInstance().getCachedContacts();
										// Iterate all available contacts and check if they have RCSE available
										int numberOfRCsContactsFound = 0;
										// Each contact counts once: the inner loop breaks at the
										// first number whose capabilities report RCSe, e.g. a
										// contact with two RCSe numbers adds 1.
										for (Contact contact : cachedContacts) {
											for (PhoneNumber phoneNumber : contact.getNumbers()) {
												final URI uri = new URI(phoneNumber.getValue());
												final Capabilities capabilities = CapabilitiesManager.getInstance()
																									 .retrieveCapabilities(uri,
																														   false,
																														   null);
												// A number without retrievable capabilities, where
												// retrieveCapabilities returns null, is skipped.
												if (capabilities != null && capabilities.isRCSe()) {
													numberOfRCsContactsFound++;
													break;
												}
											}

										}
										// The list is refreshed only when the count changes, which
										// stops the refresh loop: with 10 contacts of which 3
										// qualify, the first getValue returns 0, the task sets 3
										// and refreshes, and the next task finds 3 again and does
										// not refresh.
										if (mValue != numberOfRCsContactsFound) {
											mValue = numberOfRCsContactsFound;
											settingNotifyDatasetChanged(fragment, adapter);
										}
									}
								});
								// Returns the previous count; the task queued above may update it
								// afterwards.
								return mValue;
							}

							@Override
							public long getTotal() {
								// Total and remaining both come from the same polling progress
								// object.
								return CapabilitiesManager.getInstance().getPollingProgress().getTotal();
							}

							@Override
							public long getRemaining() {
								return CapabilitiesManager.getInstance().getPollingProgress().getRemaining();
							}
						});
			}
		});
	}

	// ============================================================================================
	// Setting debug
	// ============================================================================================
	private static void setSettingSendReport() {
		// Registers the send-feedback entry.
		SettingsManager.getInstance().updateSetting("setting_send_report", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_send_report").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Report.openSendFeedback(fragment.getActivity()));
					}
				});
			}
		});
	}

	/**
	 * Registers the report-issue entry.
	 */
	private static void setSettingReportIssue() {
		SettingsManager.getInstance().updateSetting("setting_report_issue", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_report_issue").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						fragment.startActivity(IntentCreator.Report.openReportIssue(fragment.getActivity()));
					}
				});
			}
		});
	}

	/**
	 * Registers the email logs entry.
	 */
	private static void setSettingEmailSendLogs() {
		SettingsManager.getInstance().updateSetting("setting_email_logs", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new CustomSetting().setId("setting_email_logs").setAction(new CustomSetting.CustomSettingAction() {
					@Override
					public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
						LogSenderTask sender = new LogSenderTask(fragment.getActivity());
						// Both options are set to true on the task before execute starts it.
						sender.includeAppInfo(true).attachLogs(true).execute();
					}

				});
			}
		});
	}

	/**
	 * Registers the usage report toggle.
	 */
	private static void setSettingReports() {
		SettingsManager.getInstance().updateSetting("setting_usage_report", new SettingsManagerImpl.ISettingProvider() {
			@Override
			public BaseSetting getSetting() {
				return new ToggleSetting()
						.setId("setting_usage_report")
						.setAction(new ToggleSetting.ToggleSettingAction() {
							@Override
							public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean state) {
								// Change the reporting state
								Preferences.setReportingEnable(state);
							}

							@Override
							public boolean getState() {
								return Preferences.isReportingEnabled();
							}
						});
			}
		});
	}

	/**
	 * Shared refresh helper: the refresh is skipped when the fragment, its activity or the adapter
	 * is null, or the activity is finishing, so callbacks arriving after the screen closes do
	 * nothing.
	 */
	private static void settingNotifyDatasetChanged(final Fragment fragment, final BaseAdapter adapter) {
		if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing() &&
			adapter != null) {
			// notifyDataSetChanged is posted to the UI thread because callers include service and
			// manager callbacks as well as the scan worker thread.
			fragment.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}
}
