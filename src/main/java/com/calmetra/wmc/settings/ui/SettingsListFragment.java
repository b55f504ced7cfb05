/*
 * Shows a list of settings under a parent setting id and routes the results of pickers those
 * settings launch. The list is built once when the activity is created and rebuilt whenever the
 * configuration cache reports a change. onResume and onPause pair up: each row's action gets its
 * subscribers and an onShow call on resume and loses them on pause, and the configuration
 * subscription follows the same cycle. onActivityResult maps the request code back to a setting
 * and hands the returned intent to the handler for that setting, which stores the choice and
 * refreshes the list where needed.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.supplementary.SupplementaryServicesManager;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.media.ringtones.CustomRingtonesManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.HeaderSetting;
import com.calmetra.wmc.social.SocialUtils;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Class that represents the settings page fragment
 */
public class SettingsListFragment extends BaseFragment implements ConfigurationCache.IConfigurationSubscriber {

    /**
     * Adapter
     */
    private SettingsListAdapter mAdapter;

    /**
     * Parent setting id
     */
    private String mParentSettingId;

    /**
     * Creates a new instance of SettingsListFragment
     *
     * @return New instance of SettingsListFragment
     */
    public static SettingsListFragment newInstance(Intent intent) {
        // Builds the fragment from an intent rather than a Bundle, so the parent id extra is only
        // found later if the arguments end up holding it.
        SettingsListFragment f = new SettingsListFragment();
        f.setArguments(intent);
        return f;
    }

    /**
     * Creates a new instance of SettingsListFragment for a setting that has sub-settings
     *
     * @param parentSettingsId Identifier of the parent setting to retrieve its sub-settings
     * @return New instance of SettingsListFragment
     */
    public static SettingsListFragment newInstance(String parentSettingsId) {
        SettingsListFragment f = new SettingsListFragment();

        Bundle args = new Bundle();
        // getParentSettingIdExtra reads this same key back, so both must change together.
        args.putString("it.fastweb.tryllo.intent.extra.EXTRA_SETTINGS_PARENT_ID", parentSettingsId);
        f.setArguments(args);
        return f;
    }

    public SettingsListFragment() {
        TAG = "SettingsListFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The id is cached here, and getParentSettingId returns this cached value only while the
        // view exists.
        mParentSettingId = getParentSettingIdExtra();

        setUiComponents();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set subscribers for actions
        for (int i = 0;i<mAdapter.getCount();i++) {
            mAdapter.getItem(i).getAction().setSubscribers(this,mAdapter);
            mAdapter.getItem(i).getAction().onShow(this,mAdapter);
        }

        // Redraws after every onShow call so any state the actions changed appears in the rows.
        mAdapter.notifyDataSetChanged();

        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Release subscribers
        for (int i = 0;i<mAdapter.getCount();i++) {
            // Mirrors the subscription in onResume, so actions stop calling back into a paused
            // fragment.
            mAdapter.getItem(i).getAction().releaseSubscribers();
        }

        SupplementaryServicesManager.getInstance().clearValues();

        ConfigurationCache.INSTANCE.unsubscribeConfiguration(this);
    }

    /**
     * build list
     */
    private void setUiComponents() {
        List<BaseSetting> settings = SettingsManager.getInstance().getSettingsAvailable(mParentSettingId);
        // Flattens the setting tree into a list in display order before it reaches the adapter.
        List<BaseSetting> uiSettings = new LinkedList();
        getUiSettings(settings,uiSettings);

        mAdapter = new SettingsListAdapter(this, uiSettings);
        ListView listSettings = (ListView) getView().findViewById(R.id.lv_settings);
        listSettings.setAdapter(mAdapter);
    }

    /**
     * Refresh ui components data source
     */
    private void updateUiComponents() {
        List<BaseSetting> settings = SettingsManager.getInstance().getSettingsAvailable(mParentSettingId);
        List<BaseSetting> uiSettings = new LinkedList();
        getUiSettings(settings,uiSettings);

        // Keeps the same adapter and ListView and only swaps the rows, so the list stays in place
        // when it is rebuilt.
        mAdapter.setData(uiSettings);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Method used to get a list of settings that should be visible/available
     * to the UI, by extracting header settings in: src to dest
     * @param src
     * @param dest
     */
    private void getUiSettings(List<BaseSetting> src, List<BaseSetting> dest) {
        // Walks the tree depth first. A header is added only when it is visible, but its children
        // are always added. For example, hidden header H with children A and B, followed by C,
        // gives A, B, C, and a visible H gives H, A, B, C.
        for (BaseSetting setting : src) {
            if (setting.getType() != BaseSetting.SettingType.HEADER || ((HeaderSetting) setting).isVisible()) {
                dest.add(setting);
            }

            if (setting.getType() == BaseSetting.SettingType.HEADER) {
                HeaderSetting header = (HeaderSetting) setting;
                getUiSettings(header.getSettings(),dest);
            }
        }
    }

    /**
     * Get parent setting id
     *
     * @return Parent setting id
     */
    public String getParentSettingId() {
        // Before the view exists, onActivityCreated has not yet cached the id, so it is read
        // straight from the arguments.
        if (getView() != null) {
            return mParentSettingId;
        }

        return getParentSettingIdExtra();
    }

    /**
     * Get parent setting id extra from the fragment arguments
     *
     * @return Parent setting id extra
     */
    private String getParentSettingIdExtra() {
        if (getArguments() != null) {
            return getArguments().getString("it.fastweb.tryllo.intent.extra.EXTRA_SETTINGS_PARENT_ID");
        }

        return null;
    }

    @Override
    public void onConfigurationUpdated(Configuration configuration, boolean b) {
        // Configuration updates arrive off the UI thread, so the rebuild is posted to it. It is
        // skipped when there is no activity or the activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateUiComponents();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityResult");
        // Cancelled or failed results are ignored, so the stored choices stay unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // The request code is the setting's sequence id, which is how a result is matched to
            // the setting that started the picker.
            final BaseSetting setting = SettingsManager.getInstance().getSettingBySequenceId(requestCode);
            if (setting != null) {
                if ("setting_received_sent_files_folder".equals(setting.getId())) {
                    handleSentReceivedFilesFolderResult(intent);
                }
                else if ("setting_notification_ringtone".equals(setting.getId())) {
                    handleNotificationsRingtoneResult(intent, RingtoneManager.TYPE_NOTIFICATION);
                }
                else if ("setting_notification_ringtone_calls".equals(setting.getId())) {
                    handleNotificationsRingtoneResult(intent, RingtoneManager.TYPE_RINGTONE);
                }
                else if ("setting_invite_friends".equals(setting.getId())) {
                    handleInviteSettingResult(intent);
                }
                else if (46 == requestCode) {
                    handleInviteSettingResult(intent);
                }
            }
        }
    }

    /**
     * Handle the result from the InviteSetting
     *
     * @param intent
     */
    private void handleInviteSettingResult(Intent intent) {

        // When both extras are present, phone numbers take precedence and the email extra is
        // ignored.
        if (intent.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS")) {
            // Phone numbers
            @SuppressWarnings("unchecked")
            HashSet<URI> destNumbers = (HashSet<URI>) intent.getExtras().get("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
            String message = getString(R.string.social_invite_contact_sms);
            SocialUtils.startInviteSMS(getActivity(), destNumbers, message);
        }
        else if (intent.hasExtra("it.fastweb.tryllo.intent.extra.EMAILS")) {
            // Email addresses
            ArrayList<Email> destEmails = intent.getParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EMAILS");
            // Copies the address values into a plain array in list order for the email intent.
            int i = 0;
            String[] emails = new String[destEmails.size()];
            for (Email parcelable_email : destEmails) {
                emails[i++] = parcelable_email.getValue();
            }
            Intent emailIntent = IntentCreator.EmailAndSMS.openEmailSender(getActivity(), false,
                    getString(R.string.social_invite_contact_email_subject),
                    getString(R.string.social_invite_contact_email),
                    null, emails);
            // If no app can handle the email intent, a short toast is shown instead of starting
            // it.
            if (Utils.isIntentPresent(getActivity(), emailIntent)) {
                // Start activity for email:
                startActivity(emailIntent);
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.contacts_action_cannot_be_started), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handle the setting result for the default received/sent files folder
     *
     * @param intent
     */
    private void handleSentReceivedFilesFolderResult(Intent intent) {
        final String location = intent.getStringExtra("com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION");
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Selected folder: " + location);

        // A null or empty location leaves both folders unchanged.
        if (!TextUtils.isEmpty(location)) {
            // Save data in preferences
            final String locationReceivedFiles = location + StorageManager.getInstance().getReceivedFilesRemainingPath();
            final String locationSentFiles = location + StorageManager.getInstance().getSentFilesRemainingPath();

            Preferences.setReceivedFilesFolder(locationReceivedFiles);
            Preferences.setSentFilesFolder(locationSentFiles);

            // Notify StorageManager
            StorageManager.getInstance().updateSavedFilesFolder();
        }
    }

    /**
     * Handle the setting result for the notifications and/or calls ringtones
     *
     * @param intent Data from the start activity result
     * @param type Ringtone type: RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_NOTIFICATION
     */
    private void handleNotificationsRingtoneResult(Intent intent, int type) {
        if (intent != null) {
            Uri newRingtone = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A missing picked URI leaves the current sound unchanged and skips the redraw.
            if (newRingtone != null) {
                switch (type) {
                    case RingtoneManager.TYPE_RINGTONE:
                        CustomRingtonesManager.getInstance().setRingtoneCalls(newRingtone);
                        break;

                    case RingtoneManager.TYPE_NOTIFICATION:
                        CustomRingtonesManager.getInstance().setNotificationSound(newRingtone);
                        break;
                }

                // Redraws so the row shows the newly stored sound. A type other than the two cases
                // still stores nothing but redraws.
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
