/*
 * Models a text-entry settings row whose input constraints, hint and action are set through
 * chained setters that return the same instance, and are carried over by both clone and update.
 * When the text changes, the action's hook runs first and then the setting notifies its listeners.
 * The async action keeps a string state behind synchronized accessors and refreshes the list
 * adapter on the activity's UI thread. The forward action checks the entered number and stores it
 * as the target URI of the forward value kept in SupplementaryServicesManager under the paired
 * toggle setting's id. It then has that toggle's forward action send the value. Its state is
 * filled lazily from that stored value whenever it is empty.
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
import com.calmetra.wmc.calls.supplementary.SupplementaryServicesManager;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.settings.SettingsManager;

public class TextSetting extends BaseSetting {

    private boolean mIsNumeric;
    /**
     * Starts at -1 until setMaxLength is called; clone and update both copy whatever value is
     * held.
     */
    private int mMaxLength = -1;
    private int mInputTypes = -1; /* Use -1 for default */
    private String mCustomHint;

    public TextSetting() {
        super(SettingType.TEXT);
    }

    /**
     * Used only by clone. It copies the four text-specific fields after the base copy, so a new
     * field added here must also be added to update.
     */
    private TextSetting(TextSetting text) {
        super(text);

        mIsNumeric = text.mIsNumeric;
        mMaxLength = text.mMaxLength;
        mInputTypes = text.mInputTypes;
        mCustomHint = text.mCustomHint;
    }

    @Override
    public TextSetting clone() {
        return new TextSetting(this);
    }

    @Override
    public void update(BaseSetting setting) {
        // The cast below throws ClassCastException unless the given setting is a TextSetting. The
        // constraints and hint are overwritten unconditionally.
        super.update(setting);

        TextSetting textSetting = (TextSetting) setting;
        mIsNumeric = textSetting.mIsNumeric;
        mMaxLength = textSetting.mMaxLength;
        mInputTypes = textSetting.mInputTypes;
        mCustomHint = textSetting.mCustomHint;

        // The action is replaced only when the incoming setting has one, so updating from an
        // action-less setting keeps the current action.
        if (textSetting.getAction() != null) {
            mAction = textSetting.mAction;
        }

    }

    public boolean isNumeric() {
        return mIsNumeric;
    }

    public int getMaxLenght() {
        return mMaxLength;
    }

    public int getInputTypes() {
        return mInputTypes;
    }

    @Override
    public TextSettingAction getAction() {
        // setAction in this class accepts only a TextSettingAction, so this cast holds for actions
        // set through it.
        return (TextSettingAction) mAction;
    }

    public TextSetting setId(String id) {
        mId = id;
        return this;
    }

    public TextSetting setTitle(int title) {
        mTitle = title;
        return this;
    }

    public TextSetting setSubTitle(int subTitle) {
        mSubTitle = subTitle;
        return this;
    }

    public TextSetting setEnabled(boolean enabled) {
        mEnabled = enabled;
        return this;
    }

    public TextSetting setAvailableCriteria(boolean criteria) {
        mAvailableCriteria = criteria;
        return this;
    }

    public String getCustomTitle() {
        // Needs a non-null action, since getAction() is dereferenced directly. A non-empty action
        // title wins; for AsyncTextSettingAction that title is the current state, so the row shows
        // the stored text.
        if (!TextUtils.isEmpty(getAction().getCustomTitle())) {
            return getAction().getCustomTitle();
        }
        return super.getCustomTitle();
    }

    public TextSetting setIcon(int icon) {
        mIcon = icon;
        return this;
    }

    public String getCustomHint() {
        return mCustomHint;
    }

    public TextSetting setCustomHint(String customHint) {
        mCustomHint = customHint;
        return this;
    }

    public TextSetting setRightIcon(int rightIcon) {
        mRightIcon = rightIcon;
        return this;
    }

    public TextSetting setIsNumeric(boolean isNumeric) {
        mIsNumeric = isNumeric;
        return this;
    }

    public TextSetting setMaxLength(int maxLength) {
        mMaxLength = maxLength;
        return this;
    }

    public TextSetting setInputTypes(int inputTypes) {
        mInputTypes = inputTypes;
        return this;
    }

    public TextSetting setAction(TextSettingAction action) {
        mAction = action;
        return this;
    }

    /**
     * Abstract class that will be used by the TextSetting Class to perform an action when the Text
     * is changed
     */
    public static abstract class TextSettingAction extends BaseSettingAction {

        /**
         * Triggers {@link #onTextChanged(Fragment, BaseAdapter, String)}, after which this {@link
         * TextSetting} Object notifies all listeners by calling {@link TextSetting#notifyListeners(Fragment,
         * BaseAdapter)}
         *
         * @param callerFragment The fragment instance.
         * @param adapter        The adapter itself.
         * @param textSetting    The binded setting.
         * @param text           The text inside the EditText.
         */
        public void executeOnTextChanged(Fragment callerFragment, BaseAdapter adapter,
                final TextSetting textSetting, String text) {

            // The hook runs before notifyListeners, so listeners see any state the hook has
            // already stored.
            onTextChanged(callerFragment, adapter, text);

            textSetting.notifyListeners(callerFragment, adapter);
        }

        /**
         * Perform an action when the fragment instance is available and
         * {@link #onTextChanged(Fragment, BaseAdapter, String)} is triggered, right before this
         * {@link TextSetting} Object notifies all listeners by calling {@link
         * TextSetting#notifyListeners(Fragment, BaseAdapter)}
         *
         * @param callerFragment The fragment instance.
         * @param adapter        The adapter itself.
         * @param text           The text inside the EditText.
         */
        protected abstract void onTextChanged(Fragment callerFragment, BaseAdapter adapter, String text);

        /**
         * Retrieves the TextSetting state
         */
        public abstract String getState();

        /**
         * Retrieves the TextSetting CustomTitle in case it does not want to show the State value.
         *
         * @return The customTitle
         */
        public String getCustomTitle() {
            // Null makes TextSetting.getCustomTitle fall back to the base title.
            return null;
        }
    }

    /**
     * The default implementations of {@link TextSettingAction}.
     */
    public static class AsyncTextSettingAction extends TextSettingAction {

        /**
         * Read and written only through the synchronized setState and getState, so both share this
         * object's monitor.
         */
        private String mState;
        protected String mId;

        public AsyncTextSettingAction(String id) {
            mId = id;
        }

        @Override
        protected void onTextChanged(Fragment callerFragment, BaseAdapter adapter, String text) {
            ReportManagerAPI.debug("AsyncTextSettingAction", mId + "onTextChanged | text: " + text);
            // Logs the text and refreshes the row, but does not store the text as state.
            settingNotifyDatasetChanged(callerFragment, adapter);
        }

        @Override
        public void onShow(Fragment callerFragment, BaseAdapter adapter) {
            ReportManagerAPI.debug("AsyncTextSettingAction", mId + " | onShow");
            settingNotifyDatasetChanged(callerFragment, adapter);
        }

        protected synchronized void setState(String state) {
            mState = state;
        }

        @Override
        public synchronized String getState() {
            return mState;
        }

        protected void settingNotifyDatasetChanged(final Fragment callerFragment, final BaseAdapter adapter) {
            // The refresh is skipped when the fragment is detached, its activity is finishing, or
            // there is no adapter. notifyDataSetChanged is posted with runOnUiThread so it also
            // works from callbacks that are not on the UI thread.
            if (callerFragment != null && callerFragment.getActivity() != null && !callerFragment.getActivity().isFinishing() && adapter != null) {
                callerFragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        public boolean handleError(CallUtils.SupplementaryServices.Result responseResult, Fragment fragment, boolean goUp) {
            // Reports the result under this action's id. The boolean that CallUtils returns is
            // passed back unchanged to the caller.
            return CallUtils.SupplementaryServices.handleError(mId, responseResult, fragment, goUp);
        }

        public boolean handleError(AsyncSettingActionResponse.Result responseResult, Fragment fragment, boolean goUp) {
            // Maps the settings-API result onto the supplementary-services result, then reuses the
            // overload above.
            CallUtils.SupplementaryServices.Result result = CallUtils.SupplementaryServices.Result.fromAsyncSettingActionResponse(responseResult);
            return handleError(result, fragment, goUp);
        }

        @Override
        public String getCustomTitle() {
            // The title is the state, so it stays null until a value is stored, and the base title
            // is shown in the meantime.
            return getState();
        }

    }

    /**
     * Async text setting action to handle UT Forward features.
     */
    public static class AsyncTextSettingForwardAction extends AsyncTextSettingAction {

        /**
         * Id of the paired ToggleSetting. It is used both to look that setting up in
         * SettingsManager and as the key for forward values in SupplementaryServicesManager.
         */
        private String mToggleSetting;

        public AsyncTextSettingForwardAction(String id, String toggleSettingId) {
            super(id);

            mToggleSetting = toggleSettingId;
        }

        @Override
        protected void onTextChanged(Fragment callerFragment, BaseAdapter adapter, String text) {

            if (!PhoneNumberUtils.isValidNumber(text)) {
                // On an invalid number, the error is reported with goUp false and the method
                // returns without changing the state or sending anything.
                handleError(CallUtils.SupplementaryServices.Result.ERROR_INVALID_TARGET, callerFragment, false);
                ReportManagerAPI.debug("AsyncTextSettingForwardAction", "Invalid URI: " + text);
            } else {
                BaseSetting baseSetting = SettingsManager.getInstance().getSetting(mToggleSetting);
                // Proceeds only when the id resolves to a ToggleSetting whose action is the
                // forward toggle action, because performSet exists only on that type.
                if (baseSetting != null &&
                        baseSetting instanceof ToggleSetting &&
                        baseSetting.getAction() instanceof ToggleSetting.AsyncToggleSettingForwardAction) {

                    // Stored first because performSet reads the target number back from the text
                    // setting's action state.
                    setState(text);

                    // The existing enabled flag is kept and only the URI is replaced. For example,
                    // a stored (true, old URI) with the text "12345" becomes (true, URI("12345"));
                    // with nothing stored, it becomes (false, URI("12345")).
                    Pair<Boolean, URI> value = SupplementaryServicesManager.getInstance().getForwardValue(mToggleSetting);
                    if (value != null) {
                        value = new Pair<>(value.first, new URI(text));
                    } else {
                        value = new Pair<Boolean, URI>(false, new URI(text));
                    }

                    // Written under the toggle id, where onShow and getState here read it back.
                    SupplementaryServicesManager.getInstance().addForwardValue(mToggleSetting, value);

                    //after the completion of the listener the adapter will be updated

                    ToggleSetting.AsyncToggleSettingForwardAction asyncToggleSetting = (ToggleSetting.AsyncToggleSettingForwardAction) baseSetting.getAction();
                    // Sends the toggle action's own boolean state together with the target, not
                    // the flag just stored above.
                    asyncToggleSetting.performSet(callerFragment, adapter);

                    // Refreshes right away with the new state; the settings-list refresh comes
                    // later from the send callback.
                    settingNotifyDatasetChanged(callerFragment, adapter);
                } else {
                    ReportManagerAPI.debug("AsyncTextSettingForwardAction", "Not able to use Setting " + baseSetting);
                }

            }

        }

        @Override
        public void onShow(Fragment callerFragment, BaseAdapter adapter) {
            // Copies the username of the stored target URI into the state. When nothing is stored,
            // the state is left as it was, and no adapter refresh happens here.
            Pair<Boolean, URI> value = SupplementaryServicesManager.getInstance().getForwardValue(mToggleSetting);
            if (value != null) {
                setState(value.second.getUsername());
            }
        }

        @Override
        public synchronized String getState() {
            // Java monitors are reentrant, so calling the synchronized setState and super.getState
            // while holding this lock does not block. A non-empty state is returned without
            // consulting the manager.
            if (TextUtils.isEmpty(super.getState())) {
                Pair<Boolean, URI> value = SupplementaryServicesManager.getInstance().getForwardValue(mToggleSetting);
                if (value != null) {
                    setState(value.second.getUsername());
                }
            }

            return super.getState();
        }
    }
}
