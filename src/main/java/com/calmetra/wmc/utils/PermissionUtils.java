/*
 * Checks and requests Android runtime permissions for the app and turns missing ones into
 * user-facing messages. On devices below Android M every check here reports the permission or
 * setting as granted, because the version test short-circuits before any platform call.
 * isMissingRequiredPermissions tests a fixed set of permissions, plus READ_SMS when the manifest
 * requests it, and showRequiredPermissionsDialog lists the same set as permission group labels
 * looked up through PackageManager, with a button that opens the app's settings screen. Lookup
 * failures are logged or ignored and yield false or null rather than exceptions.
 */
package com.calmetra.wmc.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;

import it.fastweb.tryllo.R;

import java.util.HashSet;
import java.util.Set;

public final class PermissionUtils {

    /**
     * Permissions that must all be granted for the app to count as fully permitted; read by
     * isMissingRequiredPermissions and grouped into labels by showRequiredPermissionsDialog.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission
            .GET_ACCOUNTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission
            .READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Checks if the app has been granted the given permission.
     *
     * @param context    The context to use.
     * @param permission The permission to check.
     * @return True if the permission is granted or the device is below Android M.
     */
    public static boolean hasSelfPermission(Context context, String permission) {
        // Placing the version test first keeps checkSelfPermission from being called at all on
        // devices below M.
        return !hasAndroidM() || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasAndroidM() {
        return CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.M);
    }

    /**
     * Scans the requested-permission list of the app's own package and stops at the first match; a
     * NameNotFoundException is ignored, so the answer is then false.
     */
    private static boolean requiresPermission(Context context, String permission) {

        boolean result = false;
        PackageManager pm = context.getPackageManager();

        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (String requested : info.requestedPermissions) {
                if (permission.equals(requested)) {
                    result = true;
                    break;
                }
            }
        } catch (NameNotFoundException nex) {
        }

        return result;
    }

    /**
     * Displays a Toast message with a user friendly message letting know about this permission
     * requirement. This should be called by an Activity if its respective permission is not granted.
     *
     * @param context    The Activity's context
     * @param permission The permission that was not granted
     */
    @UiThread
    public static void displayPermissionFailed(Context context, String permission) {
        ReportManagerAPI.debug("PermissionUtils", "Permission: " + permission + " was not enabled");
        // The resource comes from getPermissionString, so a permission without a specific message
        // shows the default text.
        Toast.makeText(context, context.getResources().getString(PermissionUtils.getPermissionString(permission)), Toast.LENGTH_SHORT).show();
    }

    /**
     * Retrieves the string to use based in the requested permission.
     *
     * @param permission The requested permission.
     * @return The string to be used.
     */
    private static int getPermissionString(String permission) {
        // Only a few permissions have their own message: fine and coarse location share one,
        // WRITE_EXTERNAL_STORAGE uses the photo message, and others such as READ_EXTERNAL_STORAGE
        // or WRITE_CONTACTS fall through to the default.
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return R.string.permissions_no_microphone_permission;
        } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return R.string.permissions_alert_no_photo_permission;
        } else if (Manifest.permission.CALL_PHONE.equals(permission)) {
            return R.string.permission_no_telephone;
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return R.string.permissions_alert_no_camera;
        } else if (Manifest.permission.READ_CONTACTS.equals(permission)) {
            return R.string.permissions_no_contact_permission;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) || Manifest.permission
                .ACCESS_COARSE_LOCATION.equals(permission)) {
            return R.string.permissions_no_location;
        } else if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return R.string.permissions_no_overlay;
        } else {
            // Default error message
            return R.string.permission_missing_permission_default_string;
        }
    }

    /**
     * Returns the group the platform assigns to the permission, or null after logging when the
     * permission info cannot be found.
     */
    private static String getPermissionGroup(Context context, String permission) {
        String result = null;
        PackageManager packageManager = context.getPackageManager();

        try {

            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
            result = permissionInfo.group;

        } catch (NameNotFoundException nex) {
            ReportManagerAPI.error("PermissionUtils", "Failed to retrieve the permission info: " + nex.getMessage());
        }

        return result;
    }

    /**
     * Returns the group's human-readable label loaded through PackageManager, or null after
     * logging when the group is unknown.
     */
    private static String getPermissionGroupName(Context context, String permissionGroup) {

        String result = null;
        PackageManager packageManager = context.getPackageManager();

        try {

            PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(permissionGroup, 0);
            result = groupInfo.loadLabel(packageManager).toString();

        } catch (NameNotFoundException nex) {
            ReportManagerAPI.error("PermissionUtils", "Failed to retrieve the permission info: " + nex.getMessage());
        }

        return result;
    }

    public static boolean canDrawOverlays(Context context) {
        // Overlay drawing counts as allowed below M; from M on, Settings.canDrawOverlays decides.
        return !hasAndroidM() || Settings.canDrawOverlays(context);
    }

    public static boolean canSystemWrite(Context context) {
        // Follows the same rule for modifying system settings, with Settings.System.canWrite
        // deciding from M on.
        return !hasAndroidM() || Settings.System.canWrite(context);
    }

    public static boolean isMissingRequiredPermissions(Context context) {
        boolean requiresSMSPermission = requiresPermission(context, Manifest.permission.READ_SMS);
        // READ_SMS counts as missing only when four conditions hold together: the device is M or
        // later, the manifest requests READ_SMS, it is not granted, and
        // SelfCapabilities.isNativeSMSAvailable returns true.
        if (hasAndroidM()
                && requiresSMSPermission && !hasSelfPermission(context, Manifest.permission.READ_SMS) && SelfCapabilities.isNativeSMSAvailable()) {
            return true;
        }

        // Returns true at the first ungranted entry; below M hasSelfPermission always returns true
        // and the SMS branch is skipped, so the method always returns false there.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasSelfPermission(context, permission)) {
                return true;
            }
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestSettingsPermission(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package: URI points the write-settings screen at this app.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-Activity context start the screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Failures to start the activity, for example when no activity handles the action, are
        // only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ReportManagerAPI.debug("PermissionUtils", "error starting permission intent " + e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void showRequiredPermissionsDialog(Activity activity) {
        // A set collapses permissions that share a group, so each group label appears once; the
        // HashSet's iteration order decides the order of lines in the message.
        Set<String> requiredPermissionGroups = new HashSet<>();

        boolean requiresSMSPermission = requiresPermission(activity, Manifest.permission.READ_SMS);
        if (requiresSMSPermission) {
            // Unlike isMissingRequiredPermissions, this lists the SMS group whenever the manifest
            // requests READ_SMS, regardless of native SMS availability.
            requiredPermissionGroups.add(getPermissionGroup(activity, Manifest.permission.READ_SMS));
        }

        for (String permission : REQUIRED_PERMISSIONS) {

            String group = getPermissionGroup(activity, permission);
            // A failed group lookup adds null, and the set keeps at most one such entry.
            requiredPermissionGroups.add(group);

        }

        StringBuilder permissionsText = new StringBuilder();
        for (String permissionGroup : requiredPermissionGroups) {
            String groupName = getPermissionGroupName(activity, permissionGroup);
            // Each label is prefixed with a newline, so the list starts on its own line; groups
            // labelled A and B give "\nA\nB".
            permissionsText.append("\n").append(groupName);
        }

        // The built list is passed as the format argument of the permissions_needed_body string.
        String message = activity.getString(R.string.permissions_needed_body, permissionsText);

        // The dialog is persistent, low priority and has a single positive button.
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete contact").title(activity.getString(R.string.permissions_needed_title)).message(message)
                .persistent(true)
                .addButton(activity.getString(R.string.permissions_needed_button_grant), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // The grant button starts the intent from
                        // IntentCreator.Settings.openAppSettingsScreen on the same activity; this
                        // method does not check the permissions again afterwards.
                        Intent intent = IntentCreator.Settings.openAppSettingsScreen(activity);
                        activity.startActivity(intent);
                    }
                }).build();
        DialogManager.createDialog(params);

    }
}
