package com.calmetra.wmc.settings;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.utils.CallValues;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SeekBarSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.storage.cache.CacheCleanerTask;
import com.calmetra.wmc.storage.cache.ImageCache;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Each private static method registers one settings row through SettingsManager.updateSetting. The
 * provider it passes builds a new setting object on every getSetting call. In every method the key
 * given to updateSetting is the same literal passed to setId, so renaming a row means changing
 * both.
 */
abstract class SettingsInitializer {

/**
 * Misc setting type: Sms input mode
 *
 * @see {@link Preferences#getSmsInputmode}
 * @see {@link Preferences#setSmsInputmode(ChatValues.SmsInputMode)}
 */
private static void setSmsInputMode() {
    SettingsManager.getInstance().updateSetting("setting_sms_inputmode",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // itemValues and itemTitles are filled in lockstep, so position i of the shown
                    // list maps to itemValues.get(i). A new mode needs both an add to values and
                    // an add to titles, in the same order.
                    final List<ChatValues.SmsInputMode> itemValues = new ArrayList<>();
                    final List<String> itemTitles = new ArrayList<>();
                    itemValues.add(ChatValues.SmsInputMode.GSM);
                    itemTitles.add(WmcApplication.getContext().getString(
                            R.string.dialog_sms_inputmode_gsm));
                    itemValues.add(ChatValues.SmsInputMode.AUTOMATIC);
                    itemTitles.add(WmcApplication.getContext().getString(
                            R.string.dialog_sms_inputmode_auto));
                    // The available flag is the SMS capability as read when this setting is built.
                    // The enabled state instead comes from isActive, which is evaluated on each
                    // call.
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
                                    // state is the picked list position. Anything outside 0..1
                                    // throws IndexOutOfBoundsException from get.
                                    final ChatValues.SmsInputMode inputMode = itemValues
                                            .get(state);
                                    Preferences.setSmsInputmode(inputMode);
                                }

                                @Override
                                public int getState() {
                                    final ChatValues.SmsInputMode selected = Preferences
                                            .getSmsInputmode();
                                    // A stored mode that is neither GSM nor AUTOMATIC, or null,
                                    // gives -1, so no entry matches.
                                    return itemValues.indexOf(selected);
                                }

                                @Override
                                public boolean isActive() {
                                    // Active when SMS over IP is available or this app is the
                                    // default SMS app. Both are queried on each call, so a change
                                    // shows on the next refresh.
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
    SettingsManager.getInstance().updateSetting("setting_file_transfer",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Shown only when file transfer is available and the configured auto-accept
                    // value equals the ordinal of FT_AUTO_ACCEPT_YES. The check compares against
                    // an int ordinal, so it depends on the declaration order of
                    // AppSettingsDefault.FTAutoAccept.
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
    SettingsManager.getInstance().updateSetting("setting_roaming_file_transfer",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Same availability rule as the general auto-accept row, so both rows are
                    // offered under the same conditions.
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

                                @Override
                                public boolean isActive() {
                                    // The roaming toggle is active only while the general
                                    // auto-accept preference is on. Its own stored value is kept,
                                    // and getState still returns it while the row is inactive.
                                    return Preferences.getFtAutoAcceptCfg();
                                }
                            });
                }
            });

    // The listener sits on the general auto-accept row but names the roaming row. The roaming
    // row's isActive reads the general preference, so the roaming row would show a stale enabled
    // state until the adapter redraws.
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
    SettingsManager.getInstance().updateSetting("setting_video_resize_size",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Titles are picked by enum ordinal, so this string array must hold one entry
                    // per MediaSize constant in declaration order. A shorter array throws
                    // ArrayIndexOutOfBoundsException here.
                    final String[] mediaSizeNames = WmcApplication.getContext()
                            .getResources().getStringArray(R.array.pref_listentry_media_resize_sizes);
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
                                    final FileTransferValues.MediaSize item = itemValues.get(state);
                                    // ALWAYS_ASK is never stored as a size. It only turns the
                                    // dialog flag on and leaves the last stored video size in
                                    // place, which a later concrete choice overwrites.
                                    if (item == FileTransferValues.MediaSize.ALWAYS_ASK) {
                                        Preferences.setVideoResizeDialogEnabled(true);
                                    } else {
                                        // The flag is cleared and the size written together on
                                        // every concrete choice, so getState reads that size back.
                                        Preferences.setVideoResizeDialogEnabled(false);
                                        Preferences.setVideoResize(item);
                                    }
                                }

                                @Override
                                public int getState() {
                                    final int index;
                                    // The dialog flag takes precedence. While it is set, the
                                    // stored size is ignored and ALWAYS_ASK is shown.
                                    if (Preferences.isVideoResizeDialogEnabled()) {
                                        index = itemValues.indexOf(
                                                FileTransferValues.MediaSize.ALWAYS_ASK);
                                    } else {
                                        final FileTransferValues.MediaSize size = Preferences.getVideoResize();
                                        // indexOf gives -1 if the stored size is null or not among
                                        // the MediaSize constants.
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
    SettingsManager.getInstance().updateSetting("setting_resize_size",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Same ordinal-to-title rule as the video list, and it reads the same string
                    // array.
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
                                    final FileTransferValues.MediaSize item = itemValues.get(state);
                                    // Same flow as the video row, but it writes through
                                    // setResizeDialogEnabled and setImageResize. getState reads
                                    // the flag back through isImageResizeDialogEnabled.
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
                                    if (Preferences.isImageResizeDialogEnabled()) {
                                        index = itemValues.indexOf(
                                                FileTransferValues.MediaSize.ALWAYS_ASK);
                                    } else {
                                        final FileTransferValues.MediaSize size = Preferences.getImageResize();
                                        // As with video, a null or unknown stored size gives -1.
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
    SettingsManager.getInstance().updateSetting("setting_image_cache_size",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // The slider works in whole mebibytes, from 1 up to the cache maximum divided
                    // by 1024 twice. A 64 MiB maximum (67108864 bytes) gives an upper limit of 64,
                    // and a 10.5 MiB maximum truncates to 10.
                    return new SeekBarSetting()
                            .setId("setting_image_cache_size")
                            .setAvailableCriteria(SelfCapabilities.isFileTransferAvailable())
                            .setLimits(1, (ImageCache.ImageCacheParams.getMaxCacheSize() / 1024) / 1024)
                            .setAction(new SeekBarSetting.SeekBarSettingAction() {
                                @Override
                                protected void onValueChanged(int value) {
                                    // Converts mebibytes back to bytes in int arithmetic, so 20
                                    // becomes 20971520. A value of 2048 or more exceeds
                                    // Integer.MAX_VALUE and wraps negative, so the slider's upper
                                    // limit must stay below 2048.
                                    final int maxCacheSizeInBytes = (value * 1024) * 1024;
                                    Preferences.setImageCacheSize(maxCacheSizeInBytes);
                                }

                                @Override
                                public int getValue() {
                                    final int maxCacheSizeInBytes =
                                            Preferences.getImageCacheSize();
                                    // Integer division rounds down, so a stored byte count that is
                                    // not a whole number of mebibytes shows lower. For example,
                                    // 5767168 bytes (5.5 MiB) shows as 5, and moving the slider
                                    // then stores an exact multiple.
                                    return (maxCacheSizeInBytes / 1024) / 1024;
                                }

                                @Override
                                public String getValueText(Fragment parentFragment, int value) {
                                    // value is the slider position in mebibytes and fills the
                                    // placeholder of setting_cache_size_text.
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
                                    // Each press starts a new task bound to the hosting activity.
                                    // Nothing here waits for it or refreshes the adapter.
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
    SettingsManager.getInstance().updateSetting(
            "setting_caller_id_restriction", new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {

                    // Titles are indexed by OIROverride ordinal, so the array needs one entry per
                    // constant in declaration order.
                    final String[] oirSettings = WmcApplication.getContext()
                            .getResources()
                            .getStringArray(R.array.pref_listentry_oir_setting);

                    final List<AppSettingsDefault.OIROverride> itemValues = new ArrayList<>();
                    final List<String> itemTitles = new ArrayList<>();

                    for (AppSettingsDefault.OIROverride iter : AppSettingsDefault.OIROverride.values()) {
                        itemValues.add(iter);
                        itemTitles.add(oirSettings[iter.ordinal()]);
                    }

                    // Offered when any voice or video over IP path, including the breakouts, is
                    // available. The same five-way check is repeated in the terminating
                    // restriction, TIP and show caller ID rows, so a change here must be made in
                    // all four.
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
                                    // state indexes itemValues directly, because the titles were
                                    // added in enum order alongside the values.
                                    final AppSettingsDefault.OIROverride item = itemValues.get(state);
                                    Preferences.setOIROverride(item);
                                }

                                @Override
                                public int getState() {
                                    final AppSettingsDefault.OIROverride selected = Preferences.getOIROverride();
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
    SettingsManager.getInstance().updateSetting("setting_terminating_restriction_id", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {

            // Titles are indexed by TIROverride ordinal, so this array needs one entry per
            // TIROverride constant in declaration order.
            final String[] oirSettings = WmcApplication.getContext()
                    .getResources()
                    .getStringArray(R.array.pref_listentry_tir_setting);

            final List<AppSettingsDefault.TIROverride> itemValues = new ArrayList<>();
            final List<String> itemTitles = new ArrayList<>();

            for (AppSettingsDefault.TIROverride iter : AppSettingsDefault.TIROverride.values()) {
                itemValues.add(iter);
                itemTitles.add(oirSettings[iter.ordinal()]);
            }

            // Same five-way availability check as the caller ID restriction row.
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
    SettingsManager.getInstance().updateSetting("setting_caller_id_tid", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {
            // Same five-way availability check as the other caller ID rows. Here it gates a plain
            // on/off toggle.
            final boolean isVoipAvailable = SelfCapabilities.isVOIPAvailable()
                    || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                    || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                    || SelfCapabilities.isVideoOIPAvailable()
                    || SelfCapabilities.isVideoOIPBreakoutAvailable();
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
    SettingsManager.getInstance().updateSetting("setting_image_sharpen",
            new SettingsManagerImpl.ISettingProvider() {
                @Override
                public BaseSetting getSetting() {
                    // Titles are indexed by ImageSharpen ordinal, so the entries array must follow
                    // that enum's declaration order.
                    final String[] imageSizeEntries = WmcApplication
                            .getContext().getResources()
                            .getStringArray(R.array.pref_call_video_imgsharpen_entries);
                    final List<CallValues.ImageSharpen> itemValues = new ArrayList<>();
                    final List<String>                  itemTitles = new ArrayList<>();

                    for (CallValues.ImageSharpen iter : CallValues.ImageSharpen.values()) {
                        itemValues.add(iter);
                        itemTitles.add(imageSizeEntries[iter.ordinal()]);
                    }

                    // Availability depends only on video share during VoIP calls and ignores the
                    // configuration flag used by the video quality rows.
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
    SettingsManager.getInstance().updateSetting("video_quality_cellular", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {
            // Both video quality rows read the same entries array, indexed by VideoQuality
            // ordinal.
            final String[] qualityEntries = WmcApplication.getContext().getResources()
                    .getStringArray(R.array.pref_call_videoquality_entries);
            final List<AppSettingsDefault.VideoQuality> itemValues = new ArrayList<>();
            final List<String>  itemTitles = new ArrayList<>();

            for (AppSettingsDefault.VideoQuality iter : AppSettingsDefault.VideoQuality.values()) {
                itemValues.add(iter);
                itemTitles.add(qualityEntries[iter.ordinal()]);
            }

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
                            Preferences.setVideoQualityCellular(item);
                        }

                        @Override
                        public int getState() {
                            final AppSettingsDefault.VideoQuality selected = Preferences.getVideoQualityCellular();
                            // A null or unknown stored quality gives -1, so no entry is selected.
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
    SettingsManager.getInstance().updateSetting("video_quality_wideband", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {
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
    SettingsManager.getInstance().updateSetting("setting_call_waiting_enable", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {

            // Availability comes from the call waiting capability alone, not from the VoIP checks
            // used by neighbouring rows, even though the local is named isVoipAvailable.
            final boolean isVoipAvailable = SelfCapabilities.isCallWaitingAvailable();
            return new ToggleSetting()
                    .setId("setting_call_waiting_enable")
                    .setAvailableCriteria(isVoipAvailable)
                    .setAction(new ToggleSetting.ToggleSettingAction() {
                        @Override
                        public void onStateChanged(
                                Fragment parentFragment,
                                BaseAdapter adapter, boolean state) {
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
    SettingsManager.getInstance().updateSetting("setting_show_my_caller_id", new SettingsManagerImpl.ISettingProvider() {
        @Override
        public BaseSetting getSetting() {

            // Same five-way availability check as the caller ID restriction rows.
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
}}
