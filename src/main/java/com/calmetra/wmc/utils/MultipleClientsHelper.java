/*
 * Detects whether another installed app that declares the "gsma.joyn.client" metadata flag has its
 * joyn preference switched on, and if so shows a dialog about it. getInstalledJoynClients lists
 * the candidate apps, excluding this package. getActiveJoynClientName and
 * getMultipleJoynClientEnabledName then read each candidate's "gsma.joyn.preferences.xml" from its
 * data directory through XmlParser. The dialog's buttons either turn off this app's master switch
 * or flag re-registration and open the other client's settings. Nothing is cached, so every call
 * rescans the installed packages and rereads the preference files.
 */
package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

import it.fastweb.tryllo.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Help to deal with Multiple joyn clients
 */
public class MultipleClientsHelper {

    /**
     * Handle multiple joyn clients.
     *
     * @param activity Active activity
     * @return true if multiple clients found otherwise false
     */
    public static boolean handleMultipleClients(final Activity activity) {
        // Passing false means the "not now" button never navigates home for callers of this
        // overload.
        return handleMultipleClients(activity, false);
    }

    /**
     * Handle multiple joyn clients.
     *
     * @param activity   Active activity
     * @param isFirstRun Activity is first run
     * @return true if multiple clients found otherwise false
     */
    public static boolean handleMultipleClients(final Activity activity, final boolean isFirstRun) {
        ReportManagerAPI.debug("MultipleClients", "start handling multiple clients");
        // Returns true only after the dialog parameters have been handed to DialogManager; the
        // dialog itself is shown by DialogManager.
        if (hasMultipleJoynClientsEnabled()) {
            ReportManagerAPI.debug("MultipleClients", "multiple clients found create dialog, is first run: " + isFirstRun);
            DialogManager.createDialog(createMultipleClientsDialog(activity, isFirstRun));
            return true;
        }
        return false;
    }

    /**
     * Check if there are multiple joyn clients enabled.
     *
     * @return True if there are multiple joyn clients enabled
     */
    public static boolean hasMultipleJoynClientsEnabled() {
        // Both a null result (no enabled client found) and an empty name map to false.
        return !TextUtils.isEmpty(getActiveJoynClientName());
    }

    /**
     * Gets the name of other active joyn client.
     *
     * @return Name of other active joyn client
     */
    private static String getActiveJoynClientName() {
        Set<ApplicationInfo> listJoynApps = getInstalledJoynClients();

        for (ApplicationInfo application : listJoynApps) {
            if (application.packageName.equals(WmcApplication.getContext().getPackageName())
                    || application.metaData == null) {
                continue;
            }
            // getBoolean with a false default skips apps whose metadata lacks the key or sets it
            // to false.
            if (application.metaData.getBoolean("gsma.joyn.client", false)) {
                File sharedFile = new File(application.dataDir + "/shared_prefs/gsma.joyn.preferences.xml");
                // A preference file that is absent or not readable is skipped without any log
                // entry.
                if (sharedFile.isFile() && sharedFile.canRead()) {
                    InputStream inputStream;
                    try {
                        inputStream = new BufferedInputStream(new FileInputStream(sharedFile));
                        // The result goes through Boolean.parseBoolean, so null or anything other
                        // than "true" (ignoring case) counts as not enabled.
                        String value = XmlParser.readXmlConfiguration(inputStream, "map", "boolean");
                        inputStream.close();
                        sharedFile.deleteOnExit();
                        if (Boolean.parseBoolean(value)) {
                            // Stops at the first enabled client; the order depends on HashSet
                            // iteration, which is unspecified, so with two enabled clients either
                            // may be returned.
                            return application.packageName;
                        }
                    } catch (IOException e) {
                        // An I/O or parse failure is logged, and the loop moves on to the next
                        // client.
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MultipleClients", e.getMessage());
                    } catch (XmlPullParserException e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MultipleClients", e.getMessage());
                    }
                }
            }
        }
        // Null means no other client reported an enabled preference.
        return null;
    }

    /**
     * Create the dialog.
     *
     * @param activity
     * @param isFirstRun
     * @return Dialog params
     */
    public static DialogParams createMultipleClientsDialog(final Activity activity, final boolean isFirstRun) {
        // High priority and persistent; the message embeds the other client's display label,
        // because full is false.
        return new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_HIGH)
                .dialogId("Multiple joyn clients")
                .title(activity.getString(R.string.app_name))
                .message(activity.getString(R.string.dialog_multiple_clients, getMultipleJoynClientEnabledName(activity, false)))
                .persistent(true)
                .addButton(WmcApplication.getContext().getString(R.string.not_now), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Dismisses the dialog before disabling the master switch; on a first run
                        // it goes home only when a current activity exists.
                        DialogManager.dismissDialog(dialog);
                        Preferences.setMasterSwitchEnabled(false);
                        if (isFirstRun && BaseActivity.getCurrentActivity() != null) {
                            BaseActivity.getCurrentActivity().navigateToHomeWithNoAnimation();
                        }
                    }
                })
                .addButton(WmcApplication.getContext().getString(R.string.dialog_disable), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        // Marks registration to be retried on the next resume before the user is
                        // sent to the other client's settings.
                        Preferences.tryToRegisterOnNextResume(true);
                        launchOtherClientSettings(activity);
                    }
                })
                .build();
    }

    /**
     * Launch the Settings activity of the other joyn client.
     */
    private static void launchOtherClientSettings(Activity activity) {
        Set<ApplicationInfo> listJoynApps = getInstalledJoynClients();
        // Rereads the preference files rather than reusing what the dialog saw. If the other
        // client was disabled in the meantime, this is null, no package matches, and nothing is
        // launched.
        String enabledAppName = getActiveJoynClientName();
        for (ApplicationInfo packageInfo : listJoynApps) {
            if (packageInfo.packageName.equals(enabledAppName)) {
                if (packageInfo.metaData == null) {
                    ReportManagerAPI.warn("MultipleClients", "Failed trying to launch the active joyn app: Bundle is null");
                    return;
                }
                // The metadata string is used as an Intent action, not as a component class name.
                String enabledAppSettingsClass = packageInfo.metaData.getString("gsma.joyn.settings.activity");
                if (!TextUtils.isEmpty(enabledAppSettingsClass)) {
                    try {
                        Intent intent = new Intent(enabledAppSettingsClass);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // NEW_TASK starts the activity in its own task; NO_HISTORY keeps it out of
                        // the back stack once the user leaves it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MultipleClients", "Failed trying to launch the active joyn app: " + e.getMessage());
                    }
                } else {
                    ReportManagerAPI.warn("MultipleClients", "Failed trying to launch the active joyn app: Settings class not found");
                }
                // Returns after the first matching package, whether or not the launch succeeded.
                return;
            }
        }
    }

    /**
     * Get list of installed joyn clients
     *
     * @return list of installed joyn clients
     */
    private static Set<ApplicationInfo> getInstalledJoynClients() {
        Set<ApplicationInfo> listJoynApps = new HashSet<>();
        // GET_META_DATA is required so that metaData is filled in; without it every app would be
        // skipped below.
        List<ApplicationInfo> packages = WmcApplication.getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.metaData == null
                    || packageInfo.packageName.equals(WmcApplication.getContext().getPackageName())) {
                continue;
            }
            if (packageInfo.metaData.getBoolean("gsma.joyn.client", false)) {
                listJoynApps.add(packageInfo);
            }
        }
        return listJoynApps;
    }

    /**
     * Gets the name of other active joyn client.
     *
     * @return Other active joyn client name
     */
    private static String getMultipleJoynClientEnabledName(Context context, boolean full) {
        Set<ApplicationInfo> listJoynApps = getInstalledJoynClients();
        String enabledAppName = "";
        for (ApplicationInfo application : listJoynApps) {
            if (application.packageName.equals(context.getPackageName()) || application.metaData == null)
                continue;

            // Reads the raw metadata value; a missing key gives null, which is skipped the same
            // way as false.
            Boolean value = (Boolean) application.metaData.get("gsma.joyn.client");
            if (value == null || value == false)
                continue;

            String active;

            String sharedFilePath = application.dataDir + "/shared_prefs/gsma.joyn.preferences.xml";
            File sharedFile = new File(sharedFilePath);
            // Stays "" when the file is unreadable or reading fails, so that client is treated as
            // not enabled.
            active = "";
            if (sharedFile.isFile() && sharedFile.canRead()) {
                InputStream inputStream;
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(sharedFile));
                    active = XmlParser.readXmlConfiguration(inputStream, "map", "boolean");
                    inputStream.close();
                    sharedFile.deleteOnExit();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MultipleClients", e.getMessage());
                } catch (XmlPullParserException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MultipleClients", e.getMessage());
                }
            }
            // equalsIgnoreCase("true") accepts the same values as the parseBoolean check in
            // getActiveJoynClientName, so both methods agree on which client is enabled.
            if (active != null && active.equalsIgnoreCase("true")) {
                if (full)
                    enabledAppName = application.packageName;
                else {
                    final PackageManager pkgManager = context.getPackageManager();
                    enabledAppName = pkgManager.getApplicationLabel(application).toString();
                }
            }
        }
        return enabledAppName;
    }
}
