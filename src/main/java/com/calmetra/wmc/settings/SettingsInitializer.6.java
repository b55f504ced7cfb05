package com.calmetra.wmc.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.locale.LocaleManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.ui.IFragmentProvider;
import com.calmetra.wmc.settings.ui.SettingsFragment;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.FontSize;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClientsHelper;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each method registers a provider under a fixed setting id; the provider builds the setting when
 * asked, so availability and list contents reflect capabilities and preferences at that moment.
 */
abstract class SettingsInitializer
{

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
                                // The intent is built on both branches but only launched on
                                // phones; on tablets it is handed to the embedded fragment
                                // instead.
                                final Intent intent = IntentCreator.Blacklist.manageBlockedContacts(fragment.getActivity());
                                if (DeviceUtils.isTablet())
                                {
                                    // On tablets the blocked-contacts list is shown inside the
                                    // settings pane, keyed by the fragment's simple class name.
                                    SettingsFragment.setSettingsFragment(fragment, ContactsListPagerFragment.class.getSimpleName(), new IFragmentProvider()
                                    {
                                        @Override
                                        public Fragment obtainFragment()
                                        {
                                            Fragment fragment = ContactsListPagerFragment.newInstance(intent);
                                            return fragment;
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
                                final Intent intent = IntentCreator.Blacklist.openSpamFolder(fragment.getActivity());
                                if (DeviceUtils.isTablet())
                                {
                                    // On tablets the spam folder is shown inside the settings
                                    // pane, keyed by the fragment's canonical class name.
                                    SettingsFragment.setSettingsFragment(fragment, ChatListFragment.class.getCanonicalName(), new IFragmentProvider()
                                    {
                                        @Override
                                        public Fragment obtainFragment()
                                        {
                                            ChatListFragment spamFragment = ChatListFragment.newInstance();
                                            Bundle argumentsBundle = new Bundle();
                                            // The spam-folder flag is the only argument set,
                                            // turning the regular chat list into the spam folder
                                            // view.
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
                        fragment.startActivity(IntentCreator.Report.openPlayStore(fragment.getActivity()));
                    }
                });
            }
        });
    }

    private static void setSettingAppearanceThemes()
    {
        SettingsManager.getInstance().updateSetting("setting_themes", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                // Holds the exact callback instance registered in setSubscribers, so
                // releaseSubscribers unsubscribes that same object and not a fresh one.
                final Map<Class<?>, Object> listeners = new HashMap<>();
                final List<String> themes = ModuleManager.getInstance().getThemes();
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
                                // selectedIndex indexes the themes list captured when the setting
                                // was built, not a fresh copy from ModuleManager.
                                final String currTheme = themes.get(selectedIndex);
                                ThemesManager.getInstance().setCurrentTheme(currTheme);
                                Utils.restartActivity(fragment.getActivity());
                            }

                            @Override
                            public int getState()
                            {
                                final String currTheme = ThemesManager.getInstance().getCurrentTheme();
                                // Returns -1 when the stored theme is not among the module's
                                // themes.
                                return themes.indexOf(currTheme);
                            }

                            @Override
                            public void setSubscribers(final Fragment fragment, final BaseAdapter adapter)
                            {
                                // Both call establishment and call termination refresh the list,
                                // so the theme entry greys out or re-enables as the VoIP call
                                // state changes.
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
                                CallsManager.getInstance().unsubscribeCallStateOngoingEvent((ICallStateOngoing) listeners.get(ICallStateOngoing.class));
                            }
                        });
            }
        });
    }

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
                    final String langName = Utils.capitalize(language.getDisplayLanguage(), 16384);
                    langNames.add(langName);
                }

                // Index 0 of both lists stands for the device language, with a null Locale paired
                // with the localized label, so the two lists stay index-aligned for onStateChanged
                // and getState.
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
                                // selectedIndex indexes the list that already has the null entry
                                // prepended, so index 0 passes null to setApplicationLanguage.
                                final Locale language = languages.get(selectedIndex);
                                LocaleManager.getInstance().setApplicationLanguage(language);
                                Utils.restartActivity(fragment.getActivity());
                            }

                            @Override
                            public int getState()
                            {
                                final String currentLanguage = Preferences.getApplicationLanguage();

                                for (int i = 0; i < languages.size(); i++)
                                {
                                    // The null entry at index 0 maps to a null language code, and
                                    // TextUtils.equals treats two nulls as equal, so a null stored
                                    // preference selects the device-language row.
                                    final String language = languages.get(i) != null ? languages.get(i).getLanguage() : null;
                                    if (TextUtils.equals(currentLanguage, language))
                                    {
                                        return i;
                                    }
                                }
                                // -1 means the stored language matches none of the listed locales,
                                // for example one no longer offered by LocaleManager.
                                return -1;
                            }
                        });
            }
        });
    }

    private static void setSettingAppearanceFontSize()
    {
        SettingsManager.getInstance().updateSetting("setting_font_size", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                // fontNames is filled in the same order as fontSizes, so a list index selects the
                // matching FontSize.
                final List<FontSize> fontSizes = FontUtils.getFontSizes(WmcApplication.getContext());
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
                                final float ratio = fontSizes.get(selectedIndex).getRatio();
                                // Exact float comparison against the listed ratio; re-selecting
                                // the current size leaves the activity running instead of
                                // restarting it.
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
                                for (int i = 0; i < fontSizes.size(); i++)
                                {
                                    // Matches only when the stored ratio is bit-for-bit one of the
                                    // listed ratios; anything else falls through to -1.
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

    private static void setSettingAppearanceDefaultBackground()
    {
        SettingsManager.getInstance().updateSetting("setting_default_background", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                return new CustomSetting()
                        .setId("setting_default_background")
                        .setAvailableCriteria(SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable() || ConfigurationCache.INSTANCE.isSmsOverIPEnabled())
                        .setAction(new CustomSetting.CustomSettingAction()
                        {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                            {
                                final File defaultChatBackgroundFile = ChatUtils.getChatBackground("default_background");
                                final DialogParams.Builder builder = ChatUtils.createBackgroundSelectionDialog(fragment);
                                // The remove option is only offered when a default background file
                                // already exists; the file reference is captured here and deleted
                                // later from the dialog.
                                if (defaultChatBackgroundFile.exists())
                                {
                                    builder.addItem(WmcApplication.getContext().getString(R.string.dialog_chat_remove_default_background), new ICustomDialogAction()
                                    {
                                        @Override
                                        public void onSelection(DialogFragment dialog)
                                        {
                                            // The dialog is dismissed before the file is deleted;
                                            // the result of delete is not checked.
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

    private static void setSettingDefaultCallApp()
    {
        SettingsManager.getInstance().updateSetting("setting_default_call_app", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                final List<String> defaultCallActions = CallUtils.CallActions.getDefaultAppActions();
                // True when any IP voice or video call capability, including breakout variants, is
                // available; the same expression is used for the default call image.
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
                                // The stored preference is used directly as an index, so it must
                                // always lie within defaultCallActions or this throws.
                                return defaultCallActions.get(Preferences.getDefaultCallAppAction());
                            }

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex)
                            {
                                // index 2 selects the circuit-switched call app
                                if (selectedIndex == 2)
                                {
                                    // Picking index 2 stores the current time as the last
                                    // successful CS call timestamp, and any other choice stores
                                    // -1.
                                    Preferences.setLastSuccessCSCallTimestamp(System.currentTimeMillis());
                                }
                                else
                                {
                                    Preferences.setLastSuccessCSCallTimestamp(-1L);
                                }

                                // The timestamp is written before the action and the adapter is
                                // refreshed last, so the subtitle re-reads the new preference.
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

    private static void setSettingAppearanceDefaultCallImage()
    {
        SettingsManager.getInstance().updateSetting("setting_default_call_image", new SettingsManagerImpl.ISettingProvider()
        {
            @Override
            public BaseSetting getSetting()
            {
                final boolean isCallAvailable = SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable() || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                        || SelfCapabilities.isVideoOIPAvailable() || SelfCapabilities.isVideoOIPBreakoutAvailable();
                return new CustomSetting()
                        .setId("setting_default_call_image")
                        .setAvailableCriteria(isCallAvailable && ModuleManager.getInstance().isBoolArgumentEnabled("Calls", "calls_video_call_default_image"))
                        .setAction(new CustomSetting.CustomSettingAction()
                        {
                            @Override
                            protected void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting)
                            {
                                final File defaultCallImageFile = CallUtils.CallImage.getCallImage("default_call_image");
                                final DialogParams.Builder builder = CallUtils.CallImage.createCallImageSelectionDialog(fragment);
                                // The reset option is only added when a custom default call image
                                // file exists.
                                if (defaultCallImageFile.exists())
                                {
                                    builder.addItem(WmcApplication.getContext().getString(R.string.setting_default_call_image_default), new ICustomDialogAction()
                                    {
                                        @Override
                                        public void onSelection(DialogFragment dialog)
                                        {
                                            DialogManager.dismissDialog(dialog);
                                            defaultCallImageFile.delete();
                                            final WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
                                            // After deletion the caller image is refreshed only
                                            // for a connected current call whose own video is
                                            // hidden; in any other state nothing is redrawn.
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
                        // With several joyn clients enabled, the requested state is ignored: a
                        // dialog is shown, the master switch is forced off and no session is
                        // registered or unregistered.
                        if (MultipleClientsHelper.hasMultipleJoynClientsEnabled())
                        {
                            DialogManager.createDialog(MultipleClientsHelper.createMultipleClientsDialog(fragment.getActivity(), false));
                            Preferences.setMasterSwitchEnabled(false);
                        }
                        else
                        {
                            Preferences.setMasterSwitchEnabled(state);
                            // Every toggle in the single-client case also clears the app-locked
                            // flag before the session call.
                            Preferences.setIsAppLocked(false);
                            // The preference is written first, then the session is registered when
                            // turning on and unregistered when turning off.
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
                        return Preferences.isMasterSwitchEnabled();
                    }
                });
            }
        });
    }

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
                        // The preference is persisted before the register or unregister call, so
                        // getState reflects the user's choice even while that call is in progress.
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

}
