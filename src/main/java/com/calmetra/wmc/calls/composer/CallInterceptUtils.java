/*
 * Decides whether an outgoing cellular call should be redirected into the app's own VoIP or video
 * calling, and carries out the user's choice. shouldInterceptCall first checks the current network
 * against a configured bit mask, then checks registration and the device's own capabilities. The
 * dialog methods show system-alert windows that lead to makeCall, which checks the block list for
 * the chosen service before starting the in-app call, or to makeNativeCall, which starts a regular
 * cellular call. All dialogs share the single sSystemDialog slot, so opening one dismisses any
 * dialog already shown.
 */
package com.calmetra.wmc.calls.composer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.WindowManager;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.vowifi.VoWifiManager;

import it.fastweb.tryllo.R;

public final class CallInterceptUtils {

    /**
     * Holds the one system-alert dialog currently shown. Each show method dismisses and replaces
     * it, and dismissSystemDialog clears it, so at most one such dialog is held at a time.
     */
    private static AlertDialog sSystemDialog;

    /**
     * Each constant owns a distinct bit of the "calls_cs_intercept_requirements" module argument,
     * so values combine; for example 0x9 enables WIFI and CELLULAR_4G together.
     */
    private enum CSCallInterceptionRequirements {
        WIFI(0x1),
        CELLULAR_2G(0x2),
        CELLULAR_3G(0x4),
        CELLULAR_4G(0x8),
        WHITELISTED_WIFI(0x10);

        private int mValue;

        CSCallInterceptionRequirements(int mask) {
            mValue = mask;
        }

        /**
         * Checks whether the current instance is enabled in the provided mask.
         *
         * @param mask Mask to be compared
         */
        public boolean fromMask(int mask) {
            // The answer comes from BitFieldUtils.isEnabled applied to the configured mask and
            // this constant's own bit.
            return BitFieldUtils.isEnabled(mask, mValue);
        }
    }

    /**
     * Checks if a call should be intercepted.
     *
     * @param number Number of the contact
     */
    public static boolean shouldInterceptCall(PhoneNumber number) {
        // Stays false unless one of the two breakout branches below sets it, so every early return
        // and every rejected check yields no interception.
        boolean shouldIntercept = false;

        // The network check runs first and returns false straight away, so registration and
        // capabilities are never consulted on a network the mask does not allow.
        if (PlatformService.isUsingWifi(false)) {
            if (!isUsingValidWifiNetworkType()) {
                ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. User is not " +
                        "using a valid Wifi connection");
                return shouldIntercept;
            }
        } else {
            if (!isUsingValidCellularNetworkType()) {
                ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. User is not " +
                        "using a valid cellular connection");
                return shouldIntercept;
            }
        }

        // An unregistered user gets false even when the network and capabilities would allow
        // interception.
        if (!ControlManager.getInstance().isRegistered()) {
            ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. " +
                    "User is not registered");
        } else {
            // At least one of voice or video over IP must be available; after that, the contact
            // type decides which breakout capability is required.
            if (SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVideoOIPAvailable()) {
                // RCS contacts need breakout to offline users, while other numbers need breakout
                // to non-RCS users; interception is allowed only if the matching capability is
                // present.
                if (ContactUtils.isRcs(number)) {
                    if (SelfCapabilities.isVOIPBreakoutToOfflineAvailable()) {
                        ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. " +
                                "Call should be intercepted");
                        shouldIntercept = true;
                    } else {
                        ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. VoIP " +
                                "breakout to offline users is not available");
                    }
                } else {
                    if (SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()) {
                        ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. Call " +
                                "should be intercepted");
                        shouldIntercept = true;
                    } else {
                        ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. VoIP " +
                                "breakout to offline users is not available");

                    }
                }
            } else {
                ReportManagerAPI.debug("CallInterceptUtils", "shouldInterceptCall. Video and " +
                        "VoIP are not available");
            }
        }
        return shouldIntercept;
    }

    /**
     * Makes a call.
     *
     * @param context Current context
     * @param number Number to be contacted
     * @param isVideo If the call should be a video call
     */
    public static void makeCall(Context context, PhoneNumber number, boolean isVideo) {
        // The block-list lookup uses the service that matches the call type, so a contact can be
        // blocked for video calls while voice calls are still allowed, or the other way round.
        if (isVideo) {
            boolean isBlocked = BlackListManager.getInstance()
                    .isBlocked(number.getUri(), CapabilityService.IP_VIDEO_CALL);
            if (isBlocked) {
                showBlockedServiceDialog(context);
            } else {
                makeVideoCall(number);
            }
        } else {
            boolean isBlocked = BlackListManager.getInstance()
                    .isBlocked(number.getUri(), CapabilityService.IP_VOICE_CALL);
            if (isBlocked) {
                showBlockedServiceDialog(context);
            } else {
                makeVOIPCall(number);
            }
        }
    }

    /**
     * Makes a VoIP call.
     *
     * @param number Number to be contacted
     */
    private static void makeVOIPCall(PhoneNumber number) {
        // The call goes to CallsManager using the contact's URI rather than a dialable number.
        CallsManager.getInstance().makeVoiceCall(number.getUri(), false);
    }

    /**
     * Makes a video call.
     *
     * @param number Number to be contacted
     */
    private static void makeVideoCall(PhoneNumber number) {
        CallsManager.getInstance().makeVideoCall(number.getUri(), false);
    }

    /**
     * Shows the dialog for a blocked service.
     *
     * @param ctx Current context
     */
    private static void showBlockedServiceDialog(Context ctx) {
        // TYPE_SYSTEM_ALERT windows need the overlay permission. Without it, the permission
        // failure is posted to the main looper and shown on whatever activity is current; if no
        // activity is current, nothing is shown at all.
        if (!PermissionUtils
                .canDrawOverlays(WmcApplication.getContext())) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity currentActivity = BaseActivity.getCurrentActivity();
                    if (currentActivity != null) {
                        PermissionUtils.displayPermissionFailed(currentActivity,
                                Manifest.permission.SYSTEM_ALERT_WINDOW);
                    }
                }
            });
        } else {
            // Any dialog already shown is dismissed before the slot is reused, so an older dialog
            // is never left on screen without a reference.
            if (sSystemDialog != null) {
                sSystemDialog.dismiss();
                sSystemDialog = null;
            }

            String message = ctx.getString(R.string.dialog_block_native,
                    ctx.getString(R.string.app_name));

            // Wrapping the context in a device-default light theme lets the dialog be styled even
            // when ctx is not an activity, such as the application context.
            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ctx,
                    android.R.style.Theme_DeviceDefault_Light);

            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(R.string.app_name)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_dismiss, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissSystemDialog();
                        }
                    });

            sSystemDialog = builder.create();

            // The system-alert window type lets the dialog appear over other apps while the
            // cellular dialer is in front. FLAG_FORCE_NOT_FULLSCREEN keeps the status bar visible.
            sSystemDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            sSystemDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // The window spans the full width, wraps its content in height and is centred.
            WindowManager.LayoutParams lp = sSystemDialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            sSystemDialog.getWindow().setAttributes(lp);

            sSystemDialog.show();
        }
    }

    /**
     * Shows a dialog asking the user to make a call with the default cellular app or the app.
     *
     * @param ctx Current context
     * @param number Number to be contacted
     * @param isVideo Is video call
     */
    public static void showDefaultCallAppDialog(final Context ctx, final PhoneNumber number,
                                                final boolean isVideo) {
        // Unlike the other two dialog methods, this one reports the missing overlay permission at
        // once, against the application context, without posting to the main looper.
        if (!PermissionUtils.canDrawOverlays(WmcApplication.getContext())) {
            PermissionUtils.displayPermissionFailed(WmcApplication.getContext(),
                    Manifest.permission.SYSTEM_ALERT_WINDOW);
        } else {

            if (sSystemDialog != null) {
                sSystemDialog.dismiss();
                sSystemDialog = null;
            }

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ctx,
                    android.R.style.Theme_DeviceDefault_Light);

            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.call_default_app_use)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is dismissed before makeCall because makeCall can open
                            // the blocked-service dialog in sSystemDialog, and a later dismiss
                            // would close that new dialog.
                            dismissSystemDialog();
                            makeCall(ctx, number, isVideo);
                        }
                    })
                    .setNegativeButton(R.string.dialog_not_now, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissSystemDialog();

                            // Save the flag saying if the call should be intercepted
                            // in the next outgoing cellular call
                            Preferences.setShouldInterceptNextCSCall(false);

                            // Declining places the call through the regular phone app, with the
                            // next-call intercept flag already stored as false.
                            makeNativeCall(ctx, number);
                        }
                    });

            sSystemDialog = builder.create();

            sSystemDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            sSystemDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            WindowManager.LayoutParams lp = sSystemDialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            sSystemDialog.getWindow().setAttributes(lp);

            sSystemDialog.show();
        }
    }

    /**
     * Shows a dialog asking the user to change the default call action.
     *
     * @param ctx Current context
     * @param number Number contacted
     * @param isVideo Is video call or not
     */
    public static void showUseInAppCallDialog(final Context ctx, final PhoneNumber number,
            final boolean isVideo) {
        if (!PermissionUtils
                .canDrawOverlays(WmcApplication.getContext())) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity currentActivity = BaseActivity.getCurrentActivity();
                    if (currentActivity != null) {
                        PermissionUtils.displayPermissionFailed(currentActivity,
                                Manifest.permission.SYSTEM_ALERT_WINDOW);
                    }
                }
            });
        } else {
            if (sSystemDialog != null) {
                sSystemDialog.dismiss();
                sSystemDialog = null;
            }

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ctx,
                    android.R.style.Theme_DeviceDefault_Light);

            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
            builder.setTitle(R.string.app_name)
                    .setMessage(R.string.call_default_app_use_hint)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissSystemDialog();
                            // Accepting stores action value 1 and sets the last successful
                            // cellular call timestamp to -1, then places the in-app call.
                            Preferences.setDefaultCallAppAction(1);

                            // Resetting time of last successful cs call event
                            Preferences.setLastSuccessCSCallTimestamp(-1L);

                            makeCall(ctx, number, isVideo);
                        }
                    })
                    .setNegativeButton(R.string.dialog_not_now, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissSystemDialog();

                            // Saving time of last successful cs call event
                            Preferences.setLastSuccessCSCallTimestamp(System.currentTimeMillis());

                            makeNativeCall(ctx, number);
                        }
                    });

            sSystemDialog = builder.create();

            sSystemDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            sSystemDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            WindowManager.LayoutParams lp = sSystemDialog.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            sSystemDialog.getWindow().setAttributes(lp);

            sSystemDialog.show();
        }
    }

    /**
     * Places a regular cellular call for the number's URI.
     */
    public static void makeNativeCall(Context ctx, PhoneNumber number) {
        // Without CALL_PHONE permission the method returns silently: no call is made and no error
        // is shown.
        if (PermissionUtils.hasSelfPermission(ctx, Manifest.permission.CALL_PHONE)) {
            // Only the user part of the number's URI becomes the tel: scheme-specific part, so any
            // host or parameters in the URI are dropped.
            Uri uri = Uri.fromParts("tel", number.getUri().getUsername(), null);
            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-activity context, such as
            // the one used by the dialog listeners.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(callIntent);
        }
    }

    /**
     * Dismiss system dialog
     */
    private static void dismissSystemDialog() {
        // Safe to call when no dialog is held; the field is always reset to null, so the next show
        // method finds the slot empty.
        if (sSystemDialog != null) {
            sSystemDialog.dismiss();
            sSystemDialog = null;
        }
    }

    /**
     * Checks if the current cellular network type is valid.
     *
     * @return True if valid, false otherwise
     */
    public static boolean isUsingValidCellularNetworkType() {
        // The same module argument feeds isUsingValidWifiNetworkType, so one mask controls both
        // Wi-Fi and cellular eligibility.
        int requirementsMask = ModuleManager.getInstance().getIntArgument(
                "Calls",
                "calls_cs_intercept_requirements");

        int networkType = PlatformService.getCellularNetworkType();
        ReportManagerAPI.debug("CallInterceptUtils", "current network type: "
                + networkType + " requirements: " + requirementsMask);

        boolean isValid;

        // Cellular network types as reported by PlatformService
        switch (networkType) {
            // EDGE and GPRS count as 2G. For example, with mask 0x2 an EDGE connection is valid,
            // but with mask 0x4 it is not.
            case PlatformService.CELLULAR_NETWORK_TYPE_EDGE:
            case PlatformService.CELLULAR_NETWORK_TYPE_GPRS:
                isValid = CSCallInterceptionRequirements.CELLULAR_2G.fromMask(requirementsMask);
                break;
            case PlatformService.CELLULAR_NETWORK_TYPE_UMTS:
            case PlatformService.CELLULAR_NETWORK_TYPE_HSPA:
                isValid = CSCallInterceptionRequirements.CELLULAR_3G.fromMask(requirementsMask);
                break;
            case PlatformService.CELLULAR_NETWORK_TYPE_LTE:
                isValid = CSCallInterceptionRequirements.CELLULAR_4G.fromMask(requirementsMask);
                break;
            // Any network type not listed here is invalid whatever the mask says.
            default:
                isValid = false;
                break;
        }

        ReportManagerAPI.debug("CallInterceptUtils", "is valid cellular network type: " + isValid);
        return isValid;
    }

    /**
     * Checks if the current Wifi network type is valid.
     *
     * @return True if valid, false otherwise
     */
    private static boolean isUsingValidWifiNetworkType() {
        // Reads the same requirements mask that the cellular check uses.
        int requirementsMask = ModuleManager.getInstance().getIntArgument(
                "Calls",
                "calls_cs_intercept_requirements");
        boolean isValid = false;
        // The plain WIFI bit accepts any Wi-Fi network. Because it is tested first, the
        // known-network lookup is skipped whenever both WIFI and WHITELISTED_WIFI are set.
        if (CSCallInterceptionRequirements.WIFI.fromMask(requirementsMask)) {
            isValid = true;
            ReportManagerAPI.debug("CallInterceptUtils", "Using Wifi");
        } else if (CSCallInterceptionRequirements.WHITELISTED_WIFI.fromMask(requirementsMask)) {
            isValid = VoWifiManager.getInstance().isDeviceConnectedToKnownEnabledWifi();
            ReportManagerAPI.debug("CallInterceptUtils", "Using whitelisted wifi: " + isValid);
        }
        return isValid;
    }
}
