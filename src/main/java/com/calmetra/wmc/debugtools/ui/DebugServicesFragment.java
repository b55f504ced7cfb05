/*
 * Builds a debug-services settings screen as a list of five rows shown through a
 * SettingsListAdapter: email logs, PCAP capture toggle, app info extraction, core dump and primary
 * device mode. setUiComponents runs from onActivityCreated, creates the adapter and fills it.
 * onResume binds each row's action to this fragment and the adapter, and onPause unbinds them. The
 * email-log and app-info rows start background tasks and keep the latest one in
 * mCurrentRunningTask, so onPause can cancel its progress dialog. The PCAP row asks
 * DebugToolsManager for the capture state and its stored files to decide what a press does.
 */
package com.calmetra.wmc.debugtools.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dortatra.wcl.Debug;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.debugtools.DebugToolsManager;
import com.calmetra.wmc.debugtools.ExtractAppInfoTask;
import com.calmetra.wmc.debugtools.IDebugTask;
import com.calmetra.wmc.debugtools.LogSenderTask;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.ui.SettingsListAdapter;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Debug services settings fragment
 */
public class DebugServicesFragment extends BaseFragment {

    /**
     * Return a new instance of this fragment
     */
    public static DebugServicesFragment newInstance() {
        return new DebugServicesFragment();
    }

    /**
     * Created in setUiComponents, which runs from onActivityCreated; onResume and onPause iterate
     * it, so they rely on that having happened before the first resume.
     */
    private SettingsListAdapter mAdapter;
    /**
     * Currently running background task
     */
    private AsyncTask mCurrentRunningTask;

    public DebugServicesFragment() {
        // Assigns the TAG field that this class inherits, giving the fragment its own tag.
        TAG = "DebugServicesFragment";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.manual_service_layout, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because setUiComponents calls getView(), which is
        // only available once onCreateView has returned.
        setUiComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here and releasing in onPause keeps each row action bound to this fragment
        // and adapter only while the screen is in the foreground.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getItem(i).getAction().setSubscribers(this, mAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            mAdapter.getItem(i).getAction().releaseSubscribers();
        }

        // Remove pending progress dialog
        if (mCurrentRunningTask != null && mCurrentRunningTask instanceof IDebugTask) {
            IDebugTask debugTask = (IDebugTask) mCurrentRunningTask;
            ProgressDialog mDialog = debugTask.getProgressDialog();

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.cancel();
            }
        }

        // Clearing the reference means a later pause will not touch a dialog from an older task;
        // the task itself is not cancelled here.
        mCurrentRunningTask = null;
    }

    /**
     * Setup UI components
     */
    private void setUiComponents() {
        final ListView lvSettings = (ListView) getView().findViewById(R.id.lv_settings);
        mAdapter = new SettingsListAdapter(this);
        lvSettings.setAdapter(mAdapter);

        setSettings();
    }

    /**
     * Set existing settings according to the specified purpose for this screen
     */
    private void setSettings() {
        // The order of the adds below sets the order of the rows on screen.
        final List<BaseSetting> settings = new LinkedList<>();

        settings.add(getSettingEmailLogs());
        settings.add(getSettingStartPcapCapture());
        settings.add(getSettingExtractAppInfo());
        settings.add(getExtractDumpFile());
        settings.add(getSettingPrimaryDevice());

        mAdapter.setData(settings);
        // Dialogs opened by rows that set no priority of their own use high priority on this
        // screen.
        mAdapter.setDefaultDialogPriorityLevel(DialogParams.PriorityLevel.PRIORITY_HIGH);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Get setting field for email log sender
     *
     * @return Settings field item with email log action
     */
    private BaseSetting getSettingEmailLogs() {
        return new CustomSetting()
                .setId("email_logs")
                .setTitle(R.string.setting_email_logs_title)
                .setTextColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.settingsExternalTextColor)))
                .setAction(new CustomSetting.CustomSettingAction() {
                    @Override
                    public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting item) {
                        // execute() returns the task itself, so the field holds the running task
                        // for onPause; this run includes app info and attaches logs.
                        mCurrentRunningTask = new LogSenderTask(getActivity())
                                .includeAppInfo(true)
                                .attachLogs(true)
                                .execute();
                    }
                });
    }

    /**
     * Get setting field for starting PCAP capture
     *
     * @return Settings field item with PCAP capture action
     */
    private BaseSetting getSettingStartPcapCapture() {
        return new CustomSetting()
                .setId("start_pcap_capture")
                .setTextColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.settingsExternalTextColor)))
                .setAction(new CustomSetting.CustomSettingAction() {
                    @Override
                    public String getTitle(BaseSetting item) {
                        // The title is worked out each time the adapter asks for it, so the
                        // notifyDataSetChanged after a start or stop switches the label between
                        // start and stop.
                        int title = DebugToolsManager.getInstance().isPcapCaptureRunning() ? R.string.setting_external_stop_pcap_traces : R.string.setting_external_start_pcap_traces;
                        return getString(title);
                    }

                    @Override
                    public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting item) {
                        // There are three cases: a running capture is stopped; if none is running
                        // but .pcap files already exist, the user is first asked whether to delete
                        // them; otherwise capture starts at once.
                        if (DebugToolsManager.getInstance().isPcapCaptureRunning()) {
                            stopPcapCapture(adapter);
                        } else if (DebugToolsManager.getInstance().hasPcapFilesInSdCard()) {
                            showPcapDialog(adapter);
                        } else {
                            startPcapCapture(adapter);
                        }
                    }
                });
    }

    /**
     * Starts pcap capture
     */
    private void startPcapCapture(BaseAdapter adapter) {
        DebugToolsManager.getInstance().startPcapCapture();
        // Refreshing makes the adapter ask getTitle again, so the row now reads as stop.
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops pcap capture
     */
    private void stopPcapCapture(BaseAdapter adapter) {
        DebugToolsManager.getInstance().stopPcapCapture();
        // Refreshing makes the row read as start again.
        adapter.notifyDataSetChanged();
    }

    /**
     * Get setting field for application information extraction
     *
     * @return Settings field item with application information action
     */
    private BaseSetting getSettingExtractAppInfo() {
        return new CustomSetting()
                .setId("extract_app_info")
                .setTitle(R.string.setting_external_extract_application_info)
                .setTextColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.settingsExternalTextColor)))
                .setAction(new CustomSetting.CustomSettingAction() {
                    @Override
                    public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting item) {
                        // The activity comes from the fragment passed in; the task is stored so
                        // onPause can cancel its progress dialog.
                        mCurrentRunningTask = new ExtractAppInfoTask(fragment.getActivity())
                                .execute();
                    }
                });
    }

    /**
     * Get setting field for manual dump file extraction
     *
     * @return Settings field item with dump file creation
     */
    private BaseSetting getExtractDumpFile() {
        return new CustomSetting()
                .setId("extract_dump_file")
                .setTitle(R.string.setting_external_extract_dump_file)
                .setTextColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.settingsExternalTextColor)))
                .setAction(new CustomSetting.CustomSettingAction() {
                    @Override
                    public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting item) {
                        // The toast is shown whenever this call returns; its outcome is not
                        // checked.
                        Debug.coredump();
                        Toast.makeText(getActivity(), "Core dumped created with success!", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Get setting field for the primary device functionality
     *
     * @return Settings field item with the primary device option
     */
    private BaseSetting getSettingPrimaryDevice() {
        // Parallel lists: list position i maps to stored mode itemValues.get(i), so picking the
        // second entry (index 1) stores mode 1, titled as on.
        final List<Integer> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();

        itemValues.add(0);
        itemTitles.add(getString(R.string.primary_device_mode_auto));
        itemValues.add(1);
        itemTitles.add(getString(R.string.primary_device_mode_on));
        itemValues.add(2);
        itemTitles.add(getString(R.string.primary_device_mode_off));

        return new ListSetting()
                .setId("primary_device")
                .setTitle(R.string.setting_primary_device)
                .setTextColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.settingsExternalTextColor)))
                .setListItems(itemTitles)
                .setAction(new ListSetting.ListSettingAction() {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter, int index) {
                        int mode = itemValues.get(index);
                        Preferences.setPrimaryDeviceMode(mode);
                    }

                    @Override
                    public int getState() {
                        int mode = Preferences.getPrimaryDeviceMode();
                        // indexOf maps the stored mode back to a list position, e.g. stored 2
                        // gives position 2; a stored value other than 0, 1 or 2 gives -1.
                        return itemValues.indexOf(mode);
                    }
                });
    }

    /**
     * Displays a dialog asking if we want to delete old PCAPs or not
     */
    private void showPcapDialog(final BaseAdapter adapter) {
        // A persistent, low-priority yes/no dialog; both buttons dismiss it and then start
        // capture, and only yes deletes the old files first.
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete pcaps")
                .title(getActivity().getString(R.string.dialog_title_delete_pcap))
                .message(getActivity().getString(R.string.dialog_title_body_pcap))
                .viewType(DialogParams.ViewType.GENERIC)
                .persistent(true)
                .addButton(getString(R.string.dialog_yes),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                // dismissAllowingStateLoss lets the dialog close even if the
                                // activity state has already been saved.
                                dialog.dismissAllowingStateLoss();

                                String filepath;
                                String sdcard = DebugToolsManager.getInstance().getPcapsPath();

                                // Only names ending in ".pcap" are listed, and each is joined to
                                // the directory path; the boolean result of delete() is not
                                // checked, so a file that cannot be removed stays and capture
                                // still starts.
                                final String[] pcapsLogs = Utils.listFiles(sdcard, ".pcap");
                                for (String log : pcapsLogs) {
                                    filepath = sdcard + File.separator + log;
                                    File f = new File(filepath);
                                    f.delete();
                                }

                                // Starting also refreshes the adapter, so the row switches to its
                                // stop label.
                                startPcapCapture(adapter);
                            }
                        })
                .addButton(getString(R.string.dialog_no),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                dialog.dismissAllowingStateLoss();
                                // Declining keeps the existing files and starts capture anyway.
                                startPcapCapture(adapter);
                            }
                        })
                .build();

        // Shown through the host activity's support fragment manager.
        DialogManager.showDialog(getActivity().getSupportFragmentManager(), params);
    }
}
