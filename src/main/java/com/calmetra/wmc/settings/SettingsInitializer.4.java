package com.calmetra.wmc.settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.SettingsAPI;
import com.dortatra.wcl.api.settings.suppservicessettings.SuppServicesSettingsDefinitions;
import com.calmetra.wmc.calls.supplementary.SupplementaryServicesManager;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.ui.SettingsListAdapter;

import it.fastweb.tryllo.R;

/**
 * Registers the supplementary-service settings (call barring and call forwarding) with
 * SettingsManager. Each method passes an id and a provider, and the provider builds a new setting
 * object each time getSetting is called.
 */
abstract class SettingsInitializer {

    /**
     * Registers the toggle bound to SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC. The
     * value is read from the server every time the setting is shown and written on every toggle.
     */
    private static void setCallBarringOutgoingInternationalExHC() {
        SettingsManager.getInstance().updateSetting(
                "settings_call_barring_outgoing_international_exhc",
                new SettingsManagerImpl.ISettingProvider() {
                    @Override
                    public BaseSetting getSetting() {
                        // This is evaluated inside getSetting, so availability follows the
                        // capabilities at the moment the setting is built, not when it was
                        // registered. Any one of the five voice or video capabilities is enough to
                        // make it available.
                        boolean isAvailableBySelfCapabilities = SelfCapabilities.isVOIPAvailable()
                                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                || SelfCapabilities.isVideoOIPAvailable()
                                || SelfCapabilities.isVideoOIPBreakoutAvailable();

                        // The same id string is used as the updateSetting key, in setId and in the
                        // action. All three must match for the manager, the setting and its action
                        // to refer to the same entry.
                        return new ToggleSetting().setId("settings_call_barring_outgoing_international_exhc")
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_outgoing_international_exhc") {
                                    @Override
                                    public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, boolean newState) {
                                        // The base class updates the local toggle first. The
                                        // server write follows, and its result arrives later in
                                        // the callback.
                                        super.onStateChanged(fragment, adapter, newState);
                                        SupplementaryServicesManager.getInstance().setValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC,
                                                new SettingsAPI.SetAsyncSettingCallback() {
                                                    @Override
                                                    public void onAsyncSettingSet(Settings.SettingId id, AsyncSettingActionResponse response) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onStateChanged | onAsyncSettingSet " + response.getResult());

                                                        // The adapter is cast without a check, so this
                                                        // action only works when it is shown through a
                                                        // SettingsListAdapter; any other BaseAdapter throws
                                                        // ClassCastException here. The values are refreshed
                                                        // only when handleError returns false.
                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                        }
                                                    }
                                                }, newState);
                                    }

                                    @Override
                                    public void onShow(final Fragment fragment, final BaseAdapter adapter) {
                                        super.onShow(fragment, adapter);
                                        // The value is read again on every show, so the displayed
                                        // state reflects the server rather than the last local
                                        // toggle.
                                        SupplementaryServicesManager.getInstance().getValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL_EXHC,
                                                new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                    @Override
                                                    public void onAsyncSettingGet(Settings.SettingId id, AsyncSettingActionResponse response, Boolean value) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onAsyncSettingGet : " + response.getResult() + " | enabled: " + value);

                                                        // The state is applied before the result is checked,
                                                        // so it changes even when handleError reports a
                                                        // failure. Only the list notification depends on
                                                        // success.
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
     * Registers the general call-forwarding toggle. It reads and writes
     * SUPPSERVICESSETTINGS_CALL_FORWARDING_ENABLED through the same get-on-show and set-on-change
     * pattern as the barring toggle.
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
     * Registers the numeric no-reply time field in seconds. Only values from 5 to 180 are written
     * or displayed.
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

                        // setIsNumeric and setMaxLength(3) limit entry to three characters.
                        // Three-digit values above 180 still fit, so the range check in
                        // onTextChanged is what enforces the upper bound.
                        return new TextSetting().setId("settings_call_forwarding_no_reply_time").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_no_reply_time_dialog_place_holder, 5, 180))
                                .setMaxLength(3)
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingAction("settings_call_forwarding_no_reply_time") {
                                    @Override
                                    public void onTextChanged(final Fragment fragment, final BaseAdapter adapter, String s) {
                                        int noReplyTime;
                                        try {
                                            noReplyTime = Integer.parseInt(s);
                                            // The bounds are inclusive and match the 5 and 180
                                            // passed to the hint: "4" and "181" are rejected,
                                            // while "5" and "180" are accepted. Returning here
                                            // skips super.onTextChanged and setValue, so neither
                                            // the local state nor the server value changes.
                                            if (noReplyTime < 5 || noReplyTime > 180) {
                                                handleError(CallUtils.SupplementaryServices.Result.ERROR_INVALID_NO_REPLY_TIME, fragment, false);
                                                return;
                                            }
                                        } catch (NumberFormatException e) {
                                            // The raw text is logged in quotes, so an empty entry
                                            // shows up as ''.
                                            ReportManagerAPI.warn("SettingsInitializer", "AsyncTextSettingAction | "
                                                    + mId + " | onTextChanged |  NumberFormatException : '" + s + "'");

                                            handleError(CallUtils.SupplementaryServices.Result.ERROR_INVALID_NO_REPLY_TIME, fragment, false);
                                            return;
                                        }

                                        // This is reached only after the text parsed and passed
                                        // the range check, so the int handed to setValue is always
                                        // within 5..180.
                                        super.onTextChanged(fragment, adapter, s);
                                        SupplementaryServicesManager.getInstance().setValue(mId,
                                                Settings.SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME,
                                                new SettingsAPI.SetAsyncSettingCallback() {
                                                    @Override
                                                    public void onAsyncSettingSet(Settings.SettingId id, AsyncSettingActionResponse response) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onStateChanged | onAsyncSettingSet " + response.getResult());

                                                        // On success the whole list is refreshed. This
                                                        // matters because another setting's displayed value
                                                        // may depend on the one just written.
                                                        if (!handleError(response.getResult(), fragment, true)) {
                                                            ((SettingsListAdapter) adapter).refreshSettingsValues();
                                                        }
                                                    }
                                                },
                                                noReplyTime);
                                    }

                                    @Override
                                    public void onShow(final Fragment fragment, final BaseAdapter adapter) {
                                        // The base onShow runs before the server read, so the
                                        // field first shows whatever state it already had until
                                        // the callback arrives.
                                        super.onShow(fragment, adapter);
                                        SupplementaryServicesManager.getInstance().getValue(mId, Settings.SUPPSERVICESSETTINGS_CALL_FORWARGING_NO_REPLY_TIME,
                                                new SettingsAPI.GetAsyncSettingCallback<Integer>() {
                                                    @Override
                                                    public void onAsyncSettingGet(Settings.SettingId id, AsyncSettingActionResponse response, Integer value) {
                                                        ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | "
                                                                + mId + " | onAsyncSettingGet : " + response.getResult() + " | noReplyTime: " + value);
                                                        // A null value or one outside 5..180 clears the
                                                        // field, so it never shows a number the edit path
                                                        // would refuse. A stored 30 is shown as "30".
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
                                        // With a value of "20" the title reads "20 seconds". With
                                        // no value the title is null instead of a bare " seconds".
                                        return !TextUtils.isEmpty(super.getCustomTitle()) ? super.getCustomTitle() + " seconds" : null;
                                    }
                                });
                    }
                });
    }

    /**
     * Registers the unconditional voice forwarding toggle. It is paired with the target field
     * registered by setCallForwardingVoiceUnconditionalTarget.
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
     * Registers the number field that holds where unconditional voice calls are forwarded.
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

                        return new TextSetting().setId("settings_call_forwarding_voice_target_unconditional").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_unconditional",
                                        "settings_call_forwarding_voice_status_unconditional"));
                    }
                });
    }

    /**
     * Same pairing as the unconditional case, using
     * SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REACHABLE and its own status and target ids.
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
     * Target field for the not-reachable toggle; its second id must match that toggle's id.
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

                        return new TextSetting().setId("settings_call_forwarding_voice_target_not_reachable").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_not_reachable",
                                        "settings_call_forwarding_voice_status_not_reachable"));
                    }
                });
    }

    /**
     * Same pairing as the unconditional case, using
     * SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_NOT_REGISTERED.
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
     * Target field for the not-registered toggle; its second id must match that toggle's id.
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

                        return new TextSetting().setId("settings_call_forwarding_voice_target_not_registered").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_not_registered",
                                        "settings_call_forwarding_voice_status_not_registered"));
                    }
                });
    }

    /**
     * Same pairing as the unconditional case, using
     * SUPPSERVICESSETTINGS_CALL_FORWARDING_TYPE_BUSY.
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
     * Target field for the busy toggle; its second id must match that toggle's id.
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

                        return new TextSetting().setId("settings_call_forwarding_voice_target_busy").setIsNumeric(true)
                                .setCustomHint(COMLib.getContext().getString(R.string.calls_supp_services_target_dialog_message))
                                .setAvailableCriteria(isAvailableBySelfCapabilities)
                                .setAction(new TextSetting.AsyncTextSettingForwardAction("settings_call_forwarding_voice_target_busy",
                                        "settings_call_forwarding_voice_status_busy"));
                    }
                });
    }

    /**
     * Toggle for forwarding on no answer. It names
     * "settings_call_forwarding_voice_target_no_answer" as its target id, so a setting must be
     * registered under exactly that id for the pair to work.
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

}
