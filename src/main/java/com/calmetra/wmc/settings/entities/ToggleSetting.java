/*
 * Models an on/off settings row that is built with chained setters. When the switch changes, its
 * action's hook runs first and then the setting notifies its listeners. The async action keeps a
 * boolean state and refreshes the list adapter on the activity's UI thread. The forward action
 * pairs with a text setting by id. When shown, it fetches the forwarding (enabled, URI) pair
 * through SupplementaryServicesManager, caches it and has the text setting's action reload its
 * number. performSet reads that number back and sends it with the switch state, or opens a text
 * dialog when no number is set. Errors from both paths go through
 * CallUtils.SupplementaryServices.handleError.
 */
package com.calmetra.wmc.settings.entities;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.BaseAdapter;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.api.settings.AsyncSettingKey;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.SettingsAPI;
import com.dortatra.wcl.api.settings.suppservicessettings.SuppServicesSettingsDefinitions;
import com.calmetra.wmc.calls.supplementary.SupplementaryServicesManager;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.settings.ui.SettingsListAdapter;

public class ToggleSetting extends BaseSetting {

    /**
     * Private to this class, so only clone copies it; update leaves it unchanged.
     */
    private boolean mDefaultValue = false;

    public ToggleSetting() {
        super(SettingType.TOGGLE);
    }

    private ToggleSetting(ToggleSetting toggle) {
        super(toggle);

        mDefaultValue = toggle.mDefaultValue;
    }

    @Override
    public ToggleSetting clone() {
        return new ToggleSetting(this);
    }

    public boolean getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public ToggleSettingAction getAction() {
        return (ToggleSettingAction) mAction;
    }

    public ToggleSetting setId(String id) {
        mId = id;
        return this;
    }

    public ToggleSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    public ToggleSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public ToggleSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public ToggleSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public ToggleSetting setAvailableCriteria(boolean criteria) {
        mAvailableCriteria = criteria;
        return this;
    }

    public ToggleSetting setDefaultValue(boolean defaultValue) {
        mDefaultValue = defaultValue;
        return this;
    }

    public ToggleSetting setAction(ToggleSettingAction action) {
        mAction = action;
        return this;
    }

    @Override
    public void update(BaseSetting setting) {
        super.update(setting);

        // The cast requires a ToggleSetting. Only a non-null incoming action replaces the current
        // one.
        ToggleSetting toggleSetting = (ToggleSetting) setting;
        if (toggleSetting.getAction() != null) {
            mAction = toggleSetting.mAction;
        }
    }

    /**
     * Abstract class that will be used by the Setting Class to perform an action when the Switch state is changed
     */
    public static abstract class ToggleSettingAction extends BaseSettingAction {

        /**
         * Triggers {@link #onStateChanged(Fragment, BaseAdapter, boolean)}, after which this {@link
         * ToggleSetting} Object notifies all listeners by calling {@link ToggleSetting#notifyListeners(Fragment,
         * BaseAdapter)}
         *
         * @param callerFragment The fragment instance.
         * @param adapter        The adapter itself.
         * @param toggleSetting  The binded setting.
         * @param isChecked      The state of the Toggle Switch
         */
        public void executeOnStateChanged(Fragment callerFragment, BaseAdapter adapter, final ToggleSetting toggleSetting, boolean isChecked) {
            // The hook runs first, so listeners see the state it has already recorded.
            onStateChanged(callerFragment, adapter, isChecked);

            toggleSetting.notifyListeners(callerFragment, adapter);
        }

        /**
         * Perform an action when the fragment instance is available and
         * {@link #onStateChanged(Fragment, BaseAdapter, boolean)} is triggered, right before this
         * {@link ToggleSetting} Object notifies all listeners by calling {@link
         * ToggleSetting#notifyListeners(Fragment, BaseAdapter)}
         *
         * @param callerFragment The fragment instance.
         * @param adapter        The adapter itself.
         * @param isChecked      The state of the Toggle Switch
         */
        protected abstract void onStateChanged(Fragment callerFragment, BaseAdapter adapter, boolean isChecked);

        /**
         * Retrieves the ToggleSetting state
         */
        public abstract boolean getState();

    }

    /**
     * The default implementations of {@link ToggleSettingAction}.
     */
    public static class AsyncToggleSettingAction extends ToggleSettingAction {

        /**
         * False until onStateChanged or a fetched forward value sets it.
         */
        private boolean mState = false;
        protected String mId;

        public AsyncToggleSettingAction(String id) {
            mId = id;
        }

        @Override
        public void onStateChanged(Fragment callerFragment, BaseAdapter adapter, boolean state) {
            ReportManagerAPI.debug("AsyncToggleSettingAction", mId + "onStateChanged | state: " + state);
            // Only logs and refreshes; the base async action does not store the new state.
            settingNotifyDatasetChanged(callerFragment, adapter);
        }

        @Override
        public void onShow(Fragment callerFragment, BaseAdapter adapter) {
            ReportManagerAPI.debug("AsyncToggleSettingAction", mId + " | onShow");
            settingNotifyDatasetChanged(callerFragment, adapter);
        }

        public boolean getState() {
            return mState;
        }

        protected void setState(boolean state) {
            mState  = state;
        }

        protected void settingNotifyDatasetChanged(final Fragment callerFragment, final BaseAdapter adapter) {
            // The same guards as the text action apply. The refresh is posted to the UI thread so
            // it can be called from async callbacks.
            if (callerFragment != null && callerFragment.getActivity() != null && !callerFragment.getActivity().isFinishing() && adapter != null) {
                callerFragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        public boolean handleError(CallUtils.SupplementaryServices.Result responseResult, Fragment fragment, boolean goUp) {
            return CallUtils.SupplementaryServices.handleError(mId, responseResult, fragment, goUp);
        }

        public boolean handleError(AsyncSettingActionResponse.Result responseResult, Fragment fragment, boolean goUp) {
            // Converts the settings-API result, then delegates with this action's id.
            CallUtils.SupplementaryServices.Result result = CallUtils.SupplementaryServices.Result.fromAsyncSettingActionResponse(responseResult);
            return handleError(result, fragment, goUp);

        }
    }

    /**
     * Async setting action to handle UT Forward features.
     */
    public static class AsyncToggleSettingForwardAction extends AsyncToggleSettingAction {

        private String mTextSetting;
        /**
         * The same key and media type are passed to both getValue and setValue, so the fetch and
         * the store address the same forwarding entry.
         */
        private AsyncSettingKey<Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> mKey;
        private SuppServicesSettingsDefinitions.ForwardingMediaType mMediaType;

        public AsyncToggleSettingForwardAction(String id,
                                               String textSettingId,
                                               AsyncSettingKey<Pair<Boolean, URI>, SuppServicesSettingsDefinitions.ForwardingMediaType, Void> key,
                                               SuppServicesSettingsDefinitions.ForwardingMediaType mediaType) {

            super(id);

            mTextSetting = textSettingId;
            mKey = key;
            mMediaType = mediaType;
        }

        @Override
        public void onStateChanged(Fragment callerFragment, final BaseAdapter adapter, boolean state) {
            ReportManagerAPI.debug("AsyncToggleSettingForwardAction", mId + "onStateChanged | state: " + state);

            // Recorded before performSet, because performSet sends getState() as the enabled flag.
            setState(state);

            performSet(callerFragment, adapter);
        }

        @Override
        public void onShow(final Fragment callerFragment, final BaseAdapter adapter) {
            ReportManagerAPI.debug("AsyncToggleSettingForwardAction", mId + " | onShow ");

            // Refreshes the row with the cached state before the fetch answers.
            settingNotifyDatasetChanged(callerFragment, adapter);

            SupplementaryServicesManager.getInstance().getValue(mId, mKey, new SettingsAPI.GetAsyncSettingCallback<Pair<Boolean, URI>>() {

                @Override
                public void onAsyncSettingGet(Settings.SettingId settingId, AsyncSettingActionResponse asyncSettingActionResponse, Pair<Boolean, URI> value) {

                    // The callback's value is dereferenced here and below without a check, so it
                    // must be non-null.
                    ReportManagerAPI.debug("AsyncToggleSettingForwardAction", "AsyncToggleSettingAction | " + mId + " | onAsyncSettingGet : " + asyncSettingActionResponse.getResult() + " | value: {" + value.first + "," + value.second + "}");

                    // The state and the cached pair are stored before the result is checked, so
                    // they change even when handleError then reports a failure.
                    setState(value.first);
                    SupplementaryServicesManager.getInstance().addForwardValue(mId, value);

                    //handle the error messages if required
                    if (!handleError(asyncSettingActionResponse.getResult(), callerFragment, true)) {

                        // Reached only when handleError returns false. The text setting's onShow
                        // then copies the cached target's username into its state, so the row
                        // shows the fetched number. This needs that setting to have an action.
                        BaseSetting baseSetting = SettingsManager.getInstance().getSetting(mTextSetting);
                        if (baseSetting != null) {
                            ReportManagerAPI.debug("AsyncToggleSettingForwardAction", "update target setting value: " + baseSetting);
                            baseSetting.getAction().onShow(callerFragment, adapter);
                        }

                        //in the end we will refresh the adapter
                        settingNotifyDatasetChanged(callerFragment, adapter);
                    }

                }

            }, mMediaType);

        }

        public void performSet(final Fragment callerFragment, final BaseAdapter adapter) {

            BaseSetting baseSetting = SettingsManager.getInstance().getSetting(mTextSetting);
            // Requires the paired text setting to carry the forward text action, because its state
            // supplies the number to send.
            if (baseSetting != null &&
                    baseSetting instanceof TextSetting &&
                    baseSetting.getAction() instanceof TextSetting.AsyncTextSettingForwardAction) {

                TextSetting textSetting = ((TextSetting) baseSetting);

                if (TextUtils.isEmpty(textSetting.getAction().getState())) {
                    // With no number yet, a text dialog opens instead of sending. The adapter must
                    // be a SettingsListAdapter for this cast.
                    SettingsListAdapter.showTextDialog(textSetting, callerFragment, (SettingsListAdapter) adapter);
                } else if (PhoneNumberUtils.isValidNumber(textSetting.getAction().getState())) {
                    // A valid number becomes the target URI, and the row is refreshed before the
                    // request is made.
                    URI targetUri = new URI(textSetting.getAction().getState());

                    settingNotifyDatasetChanged(callerFragment, adapter);

                    // Sends (current switch state, target). For example, switching on with "12345"
                    // stored sends (true, URI("12345")).
                    SupplementaryServicesManager.getInstance().setValue(mId, mKey, new SettingsAPI.SetAsyncSettingCallback() {

                        @Override
                        public void onAsyncSettingSet(Settings.SettingId settingId, AsyncSettingActionResponse asyncSettingActionResponse) {
                            ReportManagerAPI.debug("AsyncToggleSettingForwardAction", "AsyncToggleSettingAction | " + mId + " | onStateChanged | onAsyncSettingSet " + asyncSettingActionResponse.getResult());

                            // Only non-success results are reported, with goUp true. Afterwards
                            // the adapter reloads all setting values, whatever the result.
                            if (asyncSettingActionResponse.getResult() != AsyncSettingActionResponse.Result.SUCCESS) {
                                handleError(asyncSettingActionResponse.getResult(), callerFragment, true);
                            }

                            //refresh all setting values
                            ((SettingsListAdapter) adapter).refreshSettingsValues();

                        }
                    }, mMediaType, new Pair<Boolean, URI>(getState(), targetUri));
                } else {
                    // A stored number that fails validation is reported with goUp false, and
                    // nothing is sent.
                    handleError(CallUtils.SupplementaryServices.Result.ERROR_INVALID_TARGET, callerFragment, false);
                    ReportManagerAPI.debug("AsyncToggleSettingForwardAction", "Invalid URI: " + textSetting.getAction().getState());
                }

            } else {
                // Logs and does nothing when the text setting is missing or has another action
                // type.
                ReportManagerAPI.debug("AsyncToggleSettingForwardAction", "Not able to use Setting " + baseSetting);
            }

        }

    }
}
