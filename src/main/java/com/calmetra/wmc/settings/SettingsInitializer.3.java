package com.calmetra.wmc.settings;

import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.SettingsAPI;
import com.calmetra.wmc.calls.supplementary.SupplementaryServicesManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.ui.SettingsListAdapter;

/**
 * Builds the call barring toggles shown in settings. Each toggle reads its value from
 * supplementary services when shown and writes it back when flipped. Every toggle is registered
 * under a string id that must appear identically in updateSetting, setId and the action
 * constructor.
 */
abstract class SettingsInitializer {

    /**
     * Master switch for incoming call barring. It reads and writes
     * SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED with the flag set to true.
     */
    private static void setCallBarringIncomingEnabled() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_incoming_enabled", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               // The toggle is available only when at least one voice or video
                               // over IP path exists, including either breakout variant. The check
                               // runs each time the provider builds the setting, so it reflects
                               // the capabilities at that moment.
                               boolean availableCriteria = (SelfCapabilities.isVOIPAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()
                                       || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                                       || SelfCapabilities.isVideoOIPAvailable()
                                       || SelfCapabilities.isVideoOIPBreakoutAvailable());

                               // This id, the updateSetting key and the action id (mId) must stay
                               // equal. mId is what the supplementary services calls and the log
                               // lines carry.
                               return new ToggleSetting()
                                       .setId("settings_call_barring_incoming_enabled")
                                       .setAvailableCriteria(availableCriteria)
                                       .setAction(new ToggleSetting.AsyncToggleSettingAction("settings_call_barring_incoming_enabled") {

                                           @Override
                                           public void onStateChanged(final Fragment fragment, final BaseAdapter adapter, final boolean state) {
                                               // The base handling runs first. The remote write
                                               // below completes later on its callback.
                                               super.onStateChanged(fragment, adapter, state);
                                               // The outgoing master switch writes the same ENABLED
                                               // key. Only the true flag passed here keeps the two
                                               // toggles apart, so it must match the one in onShow.
                                               SupplementaryServicesManager.getInstance().setValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
                                                       new SettingsAPI.SetAsyncSettingCallback() {
                                                           // Runs after the write completes. fragment and
                                                           // adapter are captured because the callback fires
                                                           // after onStateChanged has returned.
                                                           @Override
                                                           public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse) {
                                                               // The refresh happens only when handleError reports
                                                               // no error. The cast means this action must only be
                                                               // used with a SettingsListAdapter.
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

                                               // Fetches the current value every time the row is
                                               // shown. It uses the same key and flag as the write,
                                               // so the toggle shows what it changes.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // The fetched value is applied even when the
                                                               // response is an error. Only the redraw is skipped
                                                               // in that case.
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
     * Unconditional barring of incoming calls. It shares
     * SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL with the outgoing unconditional toggle,
     * and the true flag separates them.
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
                                               super.onStateChanged(fragment, adapter, state);
                                               // The true flag must match the one passed to
                                               // getValue in onShow. If it is changed, this toggle
                                               // would read or write the outgoing entry instead.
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
                                                       true,
                                                       state);
                                           }

                                           @Override
                                           public void onShow(final Fragment fragment, BaseAdapter adapter) {
                                               super.onShow(fragment, adapter);

                                               // This read uses the same key and true flag as the
                                               // write above. Unlike the other toggles, it also
                                               // logs the fetched state.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult() + " state : " + result);

                                                               // The fetched value is kept even on error, and only
                                                               // the redraw depends on handleError.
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
     * Barring of incoming calls while roaming. Both the read and the write use the overloads
     * without the boolean flag, so the two calls stay consistent with each other.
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
                                               // This is the setValue overload without the boolean
                                               // flag. If a flag is ever added here, the matching
                                               // getValue in onShow must get the same one.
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

                                               // This is the getValue overload without a flag,
                                               // paired with the setValue above.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_ROAMING,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // The value is applied before the error check. A
                                                               // failed read still updates the toggle state but
                                                               // skips notifying the adapter.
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
     * Master switch for outgoing call barring. It uses the same ENABLED key as the incoming master
     * switch, but passes false.
     */
    private static void setCallBarringOutgoingEnabled() {
        SettingsManager.getInstance()
                       .updateSetting("settings_call_barring_outgoing_enabled", new SettingsManagerImpl.ISettingProvider() {
                           @Override
                           public BaseSetting getSetting() {

                               // The availability rule is the same as for every other call barring
                               // toggle.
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
                                               // The false flag is the only thing that keeps this
                                               // write off the incoming master switch. It must
                                               // match the flag in onShow.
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

                                               // This read must use the same key and the same false
                                               // flag as the write.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_ENABLED,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // The state is taken from the response even when it
                                                               // reports an error.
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
     * Unconditional barring of outgoing calls. It shares the UNCONDITIONAL key with the incoming
     * toggle and is told apart by false.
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
                                               // The false flag pairs with the false in onShow.
                                               // Flipping only one of them would show one entry
                                               // while changing the other.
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

                                               // This is the same key and flag as the write above.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_UNCONDITIONAL,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // The value is applied before handleError decides
                                                               // whether to redraw.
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
     * Barring of outgoing international calls. Like roaming, it calls the overloads without the
     * boolean flag.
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
                                               // The flagless setValue overload is used here,
                                               // mirroring the flagless getValue in onShow.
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

                                               // The flagless read is paired with the flagless
                                               // write above.
                                               SupplementaryServicesManager.getInstance().getValue(
                                                       mId,
                                                       Settings.SUPPSERVICESSETTINGS_CALL_BARRING_TYPE_INTERNATIONAL,
                                                       new SettingsAPI.GetAsyncSettingCallback<Boolean>() {
                                                           @Override
                                                           public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse actionResponse, Boolean result) {
                                                               ReportManagerAPI.debug("SettingsInitializer", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : "
                                                                       + actionResponse.getResult());

                                                               // A failed read still sets the state, but the
                                                               // adapter is not notified.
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
}
