/*
 * Collects static helpers for the calling screens. It builds dialog menu items and dialogs for
 * voice, video, call composer, urgent and CS fallback calls, and it turns supplementary-service
 * results into error dialogs. It also loads the caller and callee images used while video is
 * hidden, and it drives mute, speakerphone and audio focus. Most methods read capability flags
 * from SelfCapabilities and FeaturesAvailability, then hand the work to CallsManager,
 * DialogManager or IntentCreator. The only mutable shared state lives in SoundUtils: the speaker
 * listener list, and the audio focus listener that requestAudioFocus sets and abandonAudioFocus
 * releases.
 */
package com.calmetra.wmc.calls.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.CallDefinitions.CallType;
import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.sdk.media.utils.ImageRotation;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallLastFrameReady;
import com.calmetra.wmc.calls.cb.ICallSpeakerUpdate;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.cb.IContactCleanPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Call utils
 */
public class CallUtils {

    /**
     * Log tag shared by every nested helper class; some SoundUtils calls pass the same literal
     * text instead of this constant.
     */
    private static final String TAG = "CallUtils";

    /**
     * Get {@link CustomDialogMenuItem} with voip call action.
     *
     * @param contactNumber Number
     * @param postAction    Action to execute
     * @return Item
     */
    public static CustomDialogMenuItem getVoipCallActions(final URI contactNumber, final Runnable postAction, boolean fetchingCaps) {
        // Stays null unless the user has VoIP, VoIP breakout to offline or VoIP breakout to
        // non-RCS, so callers must accept a missing item and leave it out of the menu.
        CustomDialogMenuItem item = null;
        if (SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVOIPBreakoutToOfflineAvailable()
                || SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()) {
            // Capability lookup for the single peer, wrapped in a one-element list; a non-null,
            // non-empty result means the peer can take a VoIP call. When it is empty the item gets
            // no action, and the final constructor argument is true only while capabilities are
            // still being fetched: availableForVoIP false with fetchingCaps true gives true, while
            // availableForVoIP true always gives false.
            List<URI> peersWithVoiceCall = FeaturesAvailability.getPeersWithVOIP(Utils.toArrayList(new URI[]{contactNumber}));
            boolean availableForVoIP = peersWithVoiceCall != null && !peersWithVoiceCall.isEmpty();
            item = new CustomDialogMenuItem(
                    CapabilityService.IP_VOICE_CALL.getSummaryText(true),
                    null,
                    0,
                    availableForVoIP ? new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // Order on selection is: close the menu, run the caller's postAction
                            // hook, then place the call through CallsManager. A null fragment or a
                            // null hook is simply skipped.
                            if (fragment != null) {
                                DialogManager.dismissDialog(fragment);
                            }
                            if (postAction != null) {
                                postAction.run();
                            }
                            CallsManager.getInstance().makeVoiceCall(contactNumber);
                        }
                    } : null,
                    !availableForVoIP && fetchingCaps);
        }
        return item;
    }

    /**
     * Get {@link CustomDialogMenuItem} with video call action.
     *
     * @param contactNumber Number
     * @param postAction    Action to execute
     * @return Item
     */
    public static CustomDialogMenuItem getVideoCallActions(final URI contactNumber, final Runnable postAction, boolean fetchingCaps) {
        // Same shape as the VoIP item, but gated on the user's own video or video breakout
        // capability; returns null when neither is present.
        CustomDialogMenuItem item = null;
        if (SelfCapabilities.isVideoOIPAvailable() || SelfCapabilities.isVideoOIPBreakoutAvailable()) {
            // Peer video capability decides whether the item carries an action; e.g. an empty list
            // with fetchingCaps true yields an item with no action and the flag set.
            List<URI> peersWithVideoCall = FeaturesAvailability.getPeersWithVideoOIP(Utils.toArrayList(new URI[]{contactNumber}));
            boolean availableForVideoOIP = peersWithVideoCall != null && !peersWithVideoCall.isEmpty();
            item = new CustomDialogMenuItem(
                    CapabilityService.IP_VIDEO_CALL.getSummaryText(true),
                    null,
                    0,
                    availableForVideoOIP ? new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            if (fragment != null) {
                                DialogManager.dismissDialog(fragment);
                            }
                            if (postAction != null) {
                                postAction.run();
                            }
                            CallsManager.getInstance().makeVideoCall(contactNumber);
                        }
                    } : null,
                    !availableForVideoOIP && fetchingCaps);
        }
        return item;
    }

    /**
     * Get {@link CustomDialogMenuItem} with Call Composer action.
     *
     * @param contactNumber Number
     * @param postAction    Action to execute
     * @return Item
     */
    public static CustomDialogMenuItem getCallComposerActions(final Activity activity, final URI contactNumber, final Runnable postAction, boolean fetchingCaps) {
        // Offered only when the user can place some kind of call (VoIP, video or CS) and also has
        // call composer enabled; otherwise the method returns null.
        CustomDialogMenuItem item = null;
        if ((SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVideoOIPAvailable() || SelfCapabilities.isCSCallAvailable()) &&
                SelfCapabilities.isCallComposerAvailable()) {
            List<URI> peersWithCallComposer = FeaturesAvailability.getPeersWithCallComposer(Utils.toArrayList(new URI[]{contactNumber}));
            boolean availableForCallComposer = peersWithCallComposer != null && !peersWithCallComposer.isEmpty();
            // activity must be non-null here because its string resources are read while the item
            // is built, before any selection happens.
            item = new CustomDialogMenuItem(
                    activity.getString(R.string.call_composer),
                    null,
                    0,
                    availableForCallComposer ? new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            if (fragment != null) {
                                DialogManager.dismissDialog(fragment);
                            }
                            if (postAction != null) {
                                postAction.run();
                            }

                            // An ongoing call with this peer stops the composer with a toast. A
                            // peer blocked for both IP voice and IP video goes through the
                            // blocked-service dialog, whose runnable opens the composer on the UI
                            // thread only while the activity is not finishing. A peer blocked for
                            // just one of the two opens the composer directly.
                            if (CallUtils.isOnCall(contactNumber)) {
                                GeneralUtils.showMessage(COMLib.getContext().getString(R.string.call_on_call_with_contact),
                                        Toast.LENGTH_SHORT);
                            } else if (BlackListManager.getInstance()
                                    .isBlocked(contactNumber, CapabilityService.IP_VOICE_CALL)
                                    && BlackListManager.getInstance()
                                    .isBlocked(contactNumber, CapabilityService.IP_VIDEO_CALL)) {
                                BlackListUtils.showBlockedServiceDialog(contactNumber,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (activity != null && !activity.isFinishing()) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.startActivity(
                                                                    IntentCreator.CallComposer.openCallComposer(activity, contactNumber));
                                                        }
                                                    });
                                                }
                                            }
                                        }, CapabilityService.CALL_COMPOSER);
                            } else {
                                activity.startActivity(IntentCreator.CallComposer.openCallComposer(activity, contactNumber));
                            }
                        }
                    } : null,
                    !availableForCallComposer && fetchingCaps);
        }
        return item;
    }

    /**
     * Get {@link CustomDialogMenuItem} with Urgent Call action.
     *
     * @param contactNumber Number
     * @param postAction    Action to execute
     * @return Item
     */
    public static CustomDialogMenuItem getUrgentCallActions(final Activity activity, final URI contactNumber, final Runnable postAction, boolean fetchingCaps) {
        // Gated like the call composer item, but on the urgent call flag; the label comes from the
        // activity, which must be non-null.
        CustomDialogMenuItem item = null;
        if ((SelfCapabilities.isVOIPAvailable() || SelfCapabilities.isVideoOIPAvailable() || SelfCapabilities.isCSCallAvailable()) &&
                SelfCapabilities.isUrgentCallAvailable()) {
            // Availability is judged on the peer's call composer capability, not on a separate
            // urgent capability, so a peer without call composer gets an item with no action.
            List<URI> peersWithCallComposer = FeaturesAvailability.getPeersWithCallComposer(Utils.toArrayList(new URI[]{contactNumber}));
            boolean availableForCallComposer = peersWithCallComposer != null && !peersWithCallComposer.isEmpty() && SelfCapabilities.isUrgentCallAvailable();
            item = new CustomDialogMenuItem(
                    activity.getString(R.string.urgent_call),
                    null,
                    0,
                    availableForCallComposer ? new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            if (fragment != null) {
                                DialogManager.dismissDialog(fragment);
                            }
                            if (postAction != null) {
                                postAction.run();
                            }
                            // VoIP capability is read again at selection time rather than when the
                            // menu was built, so the route follows the capability data current at
                            // the tap.
                            List<URI> contacts = new ArrayList<>();
                            contacts.add(contactNumber);
                            List<URI> peersWithVoIP = FeaturesAvailability.getPeersWithVOIP(contacts);
                            boolean availableForVoIP = peersWithVoIP != null && !peersWithVoIP.isEmpty();

                            // Both routes start the call before sending the urgent marker through
                            // CallsManager. On the CS route a missing CALL_PHONE permission shows
                            // the permission failure instead, and no call and no urgent marker are
                            // sent.
                            if (availableForVoIP) {
                                CallsManager.getInstance().makeVoiceCall(contactNumber);
                                CallsManager.getInstance().sendUrgentCall(contactNumber);
                            } else {
                                //Cannot do urgent call - fallback to CS / Native call app
                                    /* Check if there is permission to CS call */
                                if (PermissionUtils.hasSelfPermission(activity, Manifest.permission.CALL_PHONE)) {
                                    Intent intent = IntentCreator.Calls.startCsCall(contactNumber.getUsername());
                                    activity.startActivity(intent);
                                    CallsManager.getInstance().sendUrgentCall(contactNumber);
                                } else {
                                    PermissionUtils.displayPermissionFailed(activity, Manifest.permission.CALL_PHONE);
                                }
                            }

                        }
                    } : null,
                    !availableForCallComposer && fetchingCaps);
        }
        return item;
    }

    /**
     * Check if the contact in call
     *
     * @param contactUri Uri
     */
    public static boolean isOnCall(URI contactUri) {
        // True when an ongoing VoIP call is keyed by this URI, or the current CS call's peer
        // equals it. Because of short-circuiting, getCurrentCSCall is only dereferenced after
        // isOnCsCall has returned true.
        return (CallsManager.getInstance().isOnVoipCall() && CallsManager.getInstance().getOngoingCalls().containsKey(contactUri)) ||
                (CallsCSManager.getInstance().isOnCsCall() && CallsCSManager.getInstance().getCurrentCSCall().getPeer().equals(contactUri));
    }

    /**
     * Indicates whether this call type is a video call or not.
     *
     * @param callType CallType
     * @return true if it is a video call, false otherwise.
     */
    public static boolean isVideoCallType(CallType callType) {
        // Works by exclusion: the five voice and unknown types listed below give false, and any
        // other CallType gives true. For example, CALLTYPE_VIDEO_ONLY is treated as video, and so
        // would be any type added to the enum later.
        boolean result;
        switch (callType) {
            case CALLTYPE_VOICE:
            case CALLTYPE_VOICE_ONLY:
            case CALLTYPE_VOICE_ONLY_BREAKOUT:
            case CALLTYPE_VOICE_BREAKOUT:
            case CALLTYPE_UNKNOWN:
                result = false;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Verifies if the camera is already being used by a call.
     *
     * @return {@code true} if the camera is being used, {@code false} otherwise.
     */
    public static boolean isCameraInUseOnCall() {
        // A single active VoIP call takes precedence over a conference; only when none is active
        // is the conference checked. The camera counts as in use only if the call is video and its
        // screen is in the foreground, so a background video call returns false.
        boolean cameraInUse = false;
        if (CallsManager.getInstance().hasOneCallActive()) {
            WmcCall voipCall = CallsManager.getInstance().getCurrentCall();
            cameraInUse = voipCall != null && voipCall.isVideoCall() && CallsManager.getInstance().isCallOnForeground();
        } else if (ConferenceManager.getInstance().hasOneConferenceActive()) {
            WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
            cameraInUse = conference != null && conference.isVideoConference() && ConferenceManager.getInstance().isConferenceOnForeground();
        }
        return cameraInUse;
    }

    /**
     * Set call entries filter.
     *
     * @param filter Filter
     */
    public static void setCallEntriesFilter(final HistoryFilter filter) {
        // Writes a fixed type mask onto the caller's filter in place; the filter must be non-null
        // and no copy is made.
        filter.setTypes(7987204);
    }

    /**
     * Class representing the device speaker state.
     */
    public enum CallSpeakerState {
        /**
         * NONE, ON and OFF let a speaker state be unset as well as on or off.
         */
        NONE,
        ON,
        OFF
    }

    /**
     * Notifications utility methods.
     */
    public static class Notifications {

        /**
         * Hide notification drawer.
         */
        public static void hideNotificationDrawer() {
            // Uses reflection on the platform's hidden status bar service, because no public API
            // collapses the drawer.
            try {
                Object statusBarService = COMLib.getContext().getSystemService("statusbar");
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                // From API 17 the platform method is collapsePanels; older releases expose
                // collapse. Both are invoked on the object returned for the "statusbar" service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Method collapse = statusbarManager.getMethod("collapsePanels");
                    collapse.invoke(statusBarService);
                } else {
                    Method collapse = statusbarManager.getMethod("collapse");
                    collapse.invoke(statusBarService);
                }
            } catch (Exception ex) {
                // Any failure, such as a missing class or method or an exception thrown by the
                // invoked method, is only logged, so the drawer stays open and the caller is not
                // told.
                ReportManagerAPI.error(TAG, "Unable to hide notification drawer: " + ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Supplementary Services utility methods.
     */
    public static class SupplementaryServices {

        /**
         * Used both as the dialog id and for the queue check in handleError, so bursts of errors
         * produce at most one dialog with this id.
         */
        private static final String DIALOG_SUPPLEMENTARY_SERVICES = "Supplementary Services";

        /**
         * Handle supplementary services error by showing an error dialog.
         *
         * @param settingID the ID of the setting where an error occurred
         * @param result    the result of the setting operation
         * @param fragment  the fragment that triggered the operation
         */
        public static synchronized boolean handleError(String settingID, Result result, final Fragment fragment, final boolean goUpOnError) {
            // Returns true when the error is considered dealt with, either by a dialog or because
            // one is already queued or the fragment is hidden. It returns false only for NONE,
            // SUCCESS and ERROR_NOT_FOUND, which show nothing. Static synchronized, so concurrent
            // calls take turns and the queue check and the dialog creation happen together.
            boolean handled;
            // fragment is dereferenced here, so it must be non-null even when no dialog will be
            // shown.
            ReportManagerAPI.info(TAG, "SupplementaryServices | handleError | settingID: " + settingID + " | result: " + result + " | fragment visible: " + fragment.isVisible());

            // Early out: if a dialog with this id is already queued, or the fragment is not
            // visible, nothing is shown and the result is still true.
            if (DialogManager.isDialogInQueue(DIALOG_SUPPLEMENTARY_SERVICES) || !fragment.isVisible()) {
                //We do not want to spawn several dialogs due to fast repeating operations.
                handled = true;
            } else {
                handled = true;

                // Get error message
                String errorMessage = "";
                // Picks the message per result. ERROR_UNKNOWN and any other value without a case
                // falls to the default message.
                switch (result) {
                    case NONE:
                    case SUCCESS:
                    case ERROR_NOT_FOUND:
                        // Don't show error
                        handled = false;
                        break;
                    // A timeout is reported as a connectivity problem when no IP network is
                    // connected, and as a plain timeout otherwise.
                    case ERROR_TIMEOUT:
                        if (PlatformService.isIPNetworkConnected()) {
                            errorMessage = COMLib.getContext().getString(R.string.calls_supp_services_error_timeout_message);
                        } else {
                            errorMessage = COMLib.getContext().getString(R.string.calls_supp_services_error_no_connectivity_message);
                        }
                        break;
                    case ERROR_NOT_AVAILABLE:
                        errorMessage = COMLib.getContext().getString(R.string.calls_supp_services_error_not_available_message);
                        break;
                    case ERROR_NO_CONNECTION:
                        errorMessage = COMLib.getContext().getString(R.string.calls_supp_services_error_no_connectivity_message);
                        break;
                    case ERROR_REQUEST_FAILED:
                        errorMessage = COMLib.getContext().getString(R.string.calls_supp_services_error_request_failed_message);
                        break;
                    case ERROR_INVALID_TARGET:
                        errorMessage = COMLib.getContext().getString(R.string.calls_supp_services_error_invalid_target_message);
                        break;
                    case ERROR_INVALID_NO_REPLY_TIME:
                        // The two integers 5 and 180 are formatted into the resource string as its
                        // two arguments.
                        errorMessage = COMLib.getContext()
                                .getString(R.string.calls_supp_services_error_invalid_no_reply_time_message,
                                        Integer.valueOf(5),
                                        Integer.valueOf(180));
                        break;
                    default:
                        errorMessage = COMLib.getContext().getString(R.string.calls_supp_services_error_default_message);
                        break;
                }

                // Only error results reach here with handled still true. The dialog is persistent,
                // low priority and has a single OK button.
                if (handled) {
                    // Build error dialog params
                    DialogParams.Builder builder = new DialogParams.Builder(
                            DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId(DIALOG_SUPPLEMENTARY_SERVICES)
                            .title(COMLib.getContext().getString(R.string.calls_supp_services_error_title))
                            .message(errorMessage)
                            .persistent(true)
                            .addButton(
                                    COMLib.getContext().getString(R.string.dialog_ok),
                                    CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL,
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment parent) {
                                            DialogManager.dismissDialog(parent);
                                            // With goUpOnError set and the host activity alive, OK
                                            // also pops the back stack down to the entry named
                                            // joyn_settings. Flag 0 keeps that entry, and
                                            // executePendingTransactions applies the pop at once
                                            // rather than on a later frame.
                                            if (goUpOnError && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                                                fragment.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fragment.getFragmentManager()
                                                                .popBackStack("joyn_settings", 0);
                                                        fragment.getFragmentManager().executePendingTransactions();
                                                    }
                                                });
                                            }
                                        }
                                    });
                    // Show error dialog
                    DialogManager.createDialog(builder.build());
                }
            }

            return handled;
        }

        /**
         * Enum indicating the result of a supplementary service operation
         */
        public enum Result {
            NONE,
            SUCCESS,
            ERROR_TIMEOUT,
            ERROR_UNKNOWN,
            ERROR_NOT_FOUND,
            ERROR_NOT_AVAILABLE,
            ERROR_NO_CONNECTION,
            ERROR_REQUEST_FAILED,
            ERROR_INVALID_TARGET,
            ERROR_INVALID_NO_REPLY_TIME;

            /**
             * Maps the settings response onto this enum value by value. ERROR_INVALID_TARGET and
             * ERROR_INVALID_NO_REPLY_TIME are never produced here, and any response value without
             * a case becomes NONE, which handleError treats as no error.
             */
            public static Result fromAsyncSettingActionResponse(final AsyncSettingActionResponse.Result result) {
                Result mappedResult;
                switch (result) {
                    case SUCCESS:
                        mappedResult = SUCCESS;
                        break;
                    case ERROR_TIMEOUT:
                        mappedResult = ERROR_TIMEOUT;
                        break;
                    case ERROR_UNKNOWN:
                        mappedResult = ERROR_UNKNOWN;
                        break;
                    case ERROR_NOT_FOUND:
                        mappedResult = ERROR_NOT_FOUND;
                        break;
                    case ERROR_NOT_AVAILABLE:
                        mappedResult = ERROR_NOT_AVAILABLE;
                        break;
                    case ERROR_NO_CONNECTION:
                        mappedResult = ERROR_NO_CONNECTION;
                        break;
                    case ERROR_REQUEST_FAILED:
                        mappedResult = ERROR_REQUEST_FAILED;
                        break;
                    default:
                        mappedResult = NONE;
                        break;
                }
                return mappedResult;
            }
        }
    }

    /**
     * Call image utility methods.
     */
    public static class CallImage {

        /**
         * Dialog id under which the image source picker is created.
         */
        private static final String DIALOG_CHAT_BACKGROUND_SELECTION = "Chat background";
        private static final String IMAGE_STORAGE_FOLDER = "call_images/";
        private static final String CALL_DEFAULT_IMAGE_FILENAME = "default_call_image";

        /**
         * Returns the builder rather than showing it, so the caller must build the dialog and hand
         * it to DialogManager. The results come back through the host activity with request code
         * 41 for the camera and 42 for the gallery.
         */
        public static DialogParams.Builder createCallImageSelectionDialog(final Fragment fragment) {
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId(DIALOG_CHAT_BACKGROUND_SELECTION)
                    .title(WmcApplication.getInstance().getString(R.string.setting_default_call_image_title))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogBackgroundIcon));

            // The take-photo row is added only on devices with a camera. While a video call holds
            // the camera in the foreground, the row is added with no action attached.
            if (Camera.getNumberOfCameras() > 0) {
                boolean enableTakePhoto = !CallUtils.isCameraInUseOnCall();
                builder.addItem(WmcApplication.getInstance().getString(R.string.dialog_chat_background_take_photo), enableTakePhoto ? new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment fragmentDialog) {
                        DialogManager.dismissDialog(fragmentDialog);
                        if (fragment != null && fragment.isAdded()) {
                            // startActivityForResult is called on the activity, not the fragment,
                            // so the result reaches the activity's onActivityResult under code 41.
                            // The isAdded check keeps a detached fragment from dereferencing a
                            // null activity.
                            fragment.getActivity().startActivityForResult(IntentCreator.Multimedia.startCameraPhotoCaptureFrontCamera(fragment.getActivity()), 41);
                        }
                    }
                } : null);
            }

            builder.addItem(
                    WmcApplication.getInstance().getString(R.string.dialog_chat_background_select_image),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragmentDialog) {
                            DialogManager.dismissDialog(fragmentDialog);
                            if (fragment != null && fragment.isAdded()) {
                                // Gallery selection needs WRITE_EXTERNAL_STORAGE; without it only
                                // the permission failure message is shown and no picker opens.
                                if (PermissionUtils.hasSelfPermission(fragment.getContext(),
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    fragment.getActivity().startActivityForResult(IntentCreator.Chat
                                                    .openBackgroundSelectionFromGallery(
                                                            fragment.getString(R.string.chat_more_option_change_background)),
                                            42);
                                } else {
                                    PermissionUtils.displayPermissionFailed(fragment.getContext(),
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                }
                            }
                        }
                    });
            return builder;
        }

        /**
         * Get call image file.
         */
        public static File getCallImage(String filename) {
            // Images live under the app's private files directory in the call_images subfolder,
            // e.g. getCallImage("default_call_image") resolves to
            // filesDir/call_images/default_call_image.
            return new File(WmcApplication.getContext().getFilesDir(), IMAGE_STORAGE_FOLDER + filename);
        }

        /**
         * Check if there's a call image stored.
         */
        private static boolean hasImage(String filename) {
            return getCallImage(filename).exists();
        }

        /**
         * Save call image.
         */
        public static boolean saveCallImage(Context context, Bitmap bitmapImage, String fileName) {
            // Builds the same path as getCallImage, but from the given context, and returns
            // whatever BitmapUtils reports for the write.
            File modifiedFile = new File(context.getFilesDir(), IMAGE_STORAGE_FOLDER + fileName);
            File parentDirectory = modifiedFile.getParentFile();
            if (parentDirectory != null && !parentDirectory.exists()) {
                // mkdir creates only the last folder, which is enough here because the parent is
                // the app's files directory.
                parentDirectory.mkdir();
            }

            return BitmapUtils.storeBitmapToFolder(bitmapImage, modifiedFile.getPath());
        }

        /**
         * Acts only when hide is true, by pushing the caller image to the call; false does
         * nothing.
         */
        public static void toggleCallerImage(URI uri, boolean hide) {
            if (hide) {
                showCallerImage(uri);
            }
        }

        /**
         * The caller image is loaded synchronously first, then passed along so a single callback
         * can deliver both caller and callee images together.
         */
        public static void setLastVideoFrame(ICallLastFrameReady callback, URI uri) {
            Pair<Bitmap, ImageRotation> callerImage = getCallerImage();
            getCalleeImage(callback, uri, callerImage);
        }

        /**
         * Uses the stored default call image when its file exists, with its EXIF rotation.
         * Otherwise it decodes the themed default video avatar with rotation 0.
         */
        public static Pair<Bitmap, ImageRotation> getCallerImage() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at 32 bits per pixel.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap;
            ImageRotation rotation = ImageRotation.IMAGE_ROTATE_0;
            if (CallImage.hasImage(CALL_DEFAULT_IMAGE_FILENAME)) {
                String imagePath = CallImage.getCallImage(CALL_DEFAULT_IMAGE_FILENAME).getPath();
                bitmap = BitmapFactory.decodeFile(imagePath, options);
                rotation = CallImage.getImageRotation(imagePath);
            } else {
                // Uses default video avatar
                int id = BaseActivity.getAttributeId(R.attr.drawableDefaultVideoAvatar);
                bitmap = BitmapFactory.decodeResource(COMLib.getContext().getResources(), id);
            }
            return new Pair<>(bitmap, rotation);
        }

        /**
         * A contact found in the cache gets its photo loaded through ContactManager. An unknown
         * number gets the themed default avatar delivered straight away on the calling thread.
         */
        public static void getCalleeImage(ICallLastFrameReady callback, URI uri, Pair<Bitmap, ImageRotation> callerImage) {
            Contact calleeContact = ContactUtils.getCachedContact(uri);
            if (calleeContact == null) {
                getCalleeDefaultImage(callback, callerImage);
            } else {
                getCalleeContactImage(callback, calleeContact, callerImage);
            }
        }

        public static void getCalleeContactImage(final ICallLastFrameReady callback, Contact calleeContact, final Pair<Bitmap, ImageRotation> callerImage) {
            // The callback is invoked from inside onPhotoLoaded, so when the frame arrives is set
            // by ContactManager. The contact photo is always paired with rotation 0.
            ContactManager.getInstance().getCleanContactPhoto(calleeContact.getId(), true, new IContactCleanPhotoLoadedCallback() {
                @Override
                public void onPhotoLoaded(ContactPhotoBitmap contactPhotoBitmap, long photoId) {
                    Pair<Bitmap, ImageRotation> calleeImage = new Pair<>(contactPhotoBitmap.getAvatar(), ImageRotation.IMAGE_ROTATE_0);
                    callback.onLastFrameAvailable(
                            callerImage.first,
                            callerImage.second,
                            calleeImage.first,
                            calleeImage.second);
                }
            });
        }

        public static void getCalleeDefaultImage(ICallLastFrameReady callback, Pair<Bitmap, ImageRotation> callerImage) {

            // Decodes the themed notification avatar and calls back immediately, with rotation 0
            // for the callee.
            Bitmap defaultImage = BitmapFactory.decodeResource(WmcApplication.getContext().getResources(),
                    BaseActivity.getAttributeId(R.attr.applicationNotificationDefaultAvatarIcon));
            Pair<Bitmap, ImageRotation> calleeImage = new Pair<>(defaultImage, ImageRotation.IMAGE_ROTATE_0);

            callback.onLastFrameAvailable(
                    callerImage.first,
                    callerImage.second,
                    calleeImage.first,
                    calleeImage.second);
        }

        /**
         * Sends the image the other side sees while local video is hidden. The stored default call
         * image is used when present, and the themed default avatar otherwise.
         */
        public static void showCallerImage(URI contactNumber) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = null;
            ImageRotation rotation = ImageRotation.IMAGE_ROTATE_0;
            if (CallImage.hasImage(CALL_DEFAULT_IMAGE_FILENAME)) {
                String imagePath = CallImage.getCallImage(CALL_DEFAULT_IMAGE_FILENAME).getPath();
                bitmap = BitmapFactory.decodeFile(imagePath, options);
                rotation = CallImage.getImageRotation(imagePath);
            }

            // Covers both a missing file and a file that BitmapFactory could not decode, since
            // either way bitmap is still null here.
            if (bitmap == null) {
                ReportManagerAPI.warn(TAG, "Call image unavailable - using default image.");
                // Uses default video avatar
                int attributeId = BaseActivity.getAttributeId(R.attr.drawableDefaultVideoAvatar);
                bitmap = BitmapFactory.decodeResource(COMLib.getContext().getResources(), attributeId);
            }
            ReportManagerAPI.debug(TAG, "uri=" + contactNumber + " | image=" + bitmap + " | rotation=" + rotation);

            // The outcome reported by CallAPI is only logged; nothing is retried on failure.
            CallAPI.setHideMyVideoImage(new CallAPI.CallActionCallback() {
                                            @Override
                                            public void onCallAction(final URI uri, final boolean success) {
                                                ReportManagerAPI.debug(TAG, "setHideMyVideoImage | uri=" + uri + "success=" + success);
                                            }
                                        }, contactNumber,
                    bitmap, rotation);
        }

        /**
         * Converts the EXIF orientation of the file. Only the plain 90, 180 and 270 degree
         * rotations are mapped, and any other value, including mirrored orientations, gives 0.
         */
        private static ImageRotation getImageRotation(String imagePath) {
            ImageRotation rotation = ImageRotation.IMAGE_ROTATE_0;
            switch (BitmapUtils.getExifImageRotation(imagePath)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = ImageRotation.IMAGE_ROTATE_90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = ImageRotation.IMAGE_ROTATE_180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = ImageRotation.IMAGE_ROTATE_270;
                    break;
            }
            return rotation;
        }
    }

    /**
     * Capabilities utility methods.
     */
    public static class Capabilities {
        /**
         * Result of the capability checks below. The combined values are produced only by the
         * list-only overload.
         */
        public enum CALL_AVAILABILITY {
            INACTIVE,
            DISABLED,
            CS_CALL,
            VOICE,
            VOICE_BREAKOUT,
            VIDEO,
            VIDEO_BREAKOUT,
            VOICE_AND_VIDEO,
            VOICE_AND_VIDEO_BREAKOUT
        }

        /**
         * Get available call type
         *
         * @param peers              List of participants
         * @param calServiceToVerify Service to Verify
         * @return Available call type
         */
        public static CALL_AVAILABILITY getAvailableCallType(List<URI> peers, CapabilityService calServiceToVerify) {
            // If VoIP is not active or SIM is not available
            if (!SelfCapabilities.isVOIPAvailable()
                    && !SelfCapabilities.isCSCallAvailable()) {
                // The checks run in a fixed order. Having neither VoIP nor CS gives INACTIVE, even
                // when not registered.
                return CALL_AVAILABILITY.INACTIVE;
            }
            // If not connected to the platform
            if (!ControlManager.getInstance().isRegistered()) {
                // Checked only after the user has some call capability, so an unregistered client
                // with VoIP gives DISABLED.
                return CALL_AVAILABILITY.DISABLED;
            }
            // Check if the peers are VoIP or Video calls capable or
            // VoIP or Video calls breakout capable
            boolean isVoiceCall = calServiceToVerify == CapabilityService.IP_VOICE_CALL
                    || calServiceToVerify == CapabilityService.IP_VOICE_CALL_BREAKOUT;

            // Any service other than IP_VOICE_CALL or IP_VOICE_CALL_BREAKOUT takes the video
            // branch. Within each branch, direct capability is preferred over breakout: peers with
            // both give VOICE, not VOICE_BREAKOUT.
            if (isVoiceCall) {
                List<URI> possiblePeers = FeaturesAvailability.getPeersWithVOIP(peers);
                if (possiblePeers != null && !possiblePeers.isEmpty()) {
                    return CALL_AVAILABILITY.VOICE;
                } else if ((possiblePeers = FeaturesAvailability.getPeersWithVOIPBreakout(peers)) != null
                        && !possiblePeers.isEmpty()) {
                    return CALL_AVAILABILITY.VOICE_BREAKOUT;
                }
            } else {
                List<URI> possiblePeers = FeaturesAvailability.getPeersWithVideoOIP(peers);
                if (possiblePeers != null && !possiblePeers.isEmpty()) {
                    return CALL_AVAILABILITY.VIDEO;
                } else if ((possiblePeers = FeaturesAvailability.getPeersWithVideoOIPBreakout(peers)) != null
                        && !possiblePeers.isEmpty()) {
                    // No peer capable of either direct or breakout calls gives CS_CALL, even if
                    // the user has no CS capability but VoIP is available.
                    return CALL_AVAILABILITY.VIDEO_BREAKOUT;
                }
            }

            //If no capabilities were found, the only option is to do CS Call
            return CALL_AVAILABILITY.CS_CALL;
        }

        /**
         * Get available call type
         *
         * @param peers List of participants
         * @return Available call type
         */
        public static CALL_AVAILABILITY getAvailableCallType(List<URI> peers) {
            // Runs the single-service check once for voice and once for video, then combines the
            // two answers in the order below.
            CALL_AVAILABILITY voipPeers = getAvailableCallType(peers, CapabilityService.IP_VOICE_CALL);
            CALL_AVAILABILITY videoPeers = getAvailableCallType(peers, CapabilityService.IP_VIDEO_CALL);

            //Currently there is no way to tell what kind of call will be made for each of this situation
            // hence we can be in breakout with video but not direct audio or vice versa
            if (CALL_AVAILABILITY.INACTIVE.equals(voipPeers) && CALL_AVAILABILITY.INACTIVE.equals(videoPeers)) {
                return CALL_AVAILABILITY.INACTIVE;
            } else if (CALL_AVAILABILITY.CS_CALL.equals(voipPeers) && CALL_AVAILABILITY.CS_CALL.equals(videoPeers)) {
                return CALL_AVAILABILITY.CS_CALL;
            } else if (CALL_AVAILABILITY.DISABLED.equals(voipPeers) && CALL_AVAILABILITY.DISABLED.equals(videoPeers)) {
                return CALL_AVAILABILITY.DISABLED;
            } else if (CALL_AVAILABILITY.VOICE.equals(voipPeers) && CALL_AVAILABILITY.VIDEO.equals(videoPeers)) {
                return CALL_AVAILABILITY.VOICE_AND_VIDEO;
            } else if (CALL_AVAILABILITY.VOICE_BREAKOUT.equals(voipPeers) && CALL_AVAILABILITY.VIDEO_BREAKOUT.equals(videoPeers)) {
                return CALL_AVAILABILITY.VOICE_AND_VIDEO_BREAKOUT;
            } else if (CALL_AVAILABILITY.VOICE.equals(voipPeers)) {
                return CALL_AVAILABILITY.VOICE;
            } else if (CALL_AVAILABILITY.VIDEO.equals(videoPeers)) {
                return CALL_AVAILABILITY.VIDEO;
            } else if (CALL_AVAILABILITY.VOICE_BREAKOUT.equals(voipPeers)) {
                return CALL_AVAILABILITY.VOICE_BREAKOUT;
            } else if (CALL_AVAILABILITY.VIDEO_BREAKOUT.equals(videoPeers)) {
                return CALL_AVAILABILITY.VIDEO_BREAKOUT;
            }

            //if the call is not possible to do by any means then it means it is still unavailable
            return CALL_AVAILABILITY.DISABLED;
        }
    }

    /**
     * Device camera utility methods.
     */
    public static class DeviceCamera {

        /**
         * Checks whenever there is at least one camera available to use.
         *
         * @return {@code true} if there is at least one camera available, {@code false} otherwise.
         */
        public static boolean hasAtLeastOneCameraAvailable() {
            // Delegates to the video capture layer.
            return VideoCaptureAPI.hasCameraAvailable();
        }
    }

    /**
     * Sound utility methods.
     */
    public static class SoundUtils {

        /**
         * File name of the in-call beep, looked up in the app files directory and copied to
         * external storage by getCallNotificationSound.
         */
        private static final String IN_CALL_SOUND_NAME = "call-beep.wav";
        /**
         * Mic levels used by the mute toggles. Unmuting always restores 50, not the level before
         * muting, and isMuted treats exactly 0 as muted.
         */
        private static final int CALL_VOLUME_HIGH = 50;
        private static final int CALL_VOLUME_MUTE = 0;

        /**
         * List of listeners that wait for speaker change events
         */
        private static List<ICallSpeakerUpdate> mSpeakerCallback = new CopyOnWriteArrayList<>();
        /**
         * Listener that gets called when the audio focus changes.
         */
        private static AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener;

        /**
         * Subscribe to receive call updates.
         */
        public static void subscribeSpeakerChangedEvent(ICallSpeakerUpdate callback) {
            // Null callbacks are ignored and the contains check prevents a duplicate, so each
            // listener is notified at most once per change.
            ReportManagerAPI.debug(TAG, "subscribeSpeakerChangedEvent | cb=" + callback);
            if (callback != null && !mSpeakerCallback.contains(callback)) {
                mSpeakerCallback.add(callback);
            }
        }

        /**
         * Unsubscribe to receive call updates
         */
        public static void unsubscribeSpeakerChangedEvent(ICallSpeakerUpdate callback) {
            // Removing a listener that is not registered is a no-op.
            ReportManagerAPI.debug(TAG, "unsubscribeSpeakerChangedEvent | cb=" + callback);
            if (callback != null && mSpeakerCallback.contains(callback)) {
                mSpeakerCallback.remove(callback);
            }
        }

        /**
         * Request audio focus to the audio manager.
         */
        public static void requestAudioFocus() {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CallUtils", "Request audio focus");
            // A new listener replaces the stored one on every request. Pair each request with
            // abandonAudioFocus, because only the most recent listener is kept and that is the one
            // released.
            mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CallUtils",
                            "Audio focus change | onAudioFocusChange=" + focusChange);
                }
            };
            AudioManager audio = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
            // Requests lasting focus on the voice call stream; a refusal is logged at warning
            // level but not reported to the caller.
            int result = audio.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CallUtils", "Audio focus granted");
            else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "CallUtils", "Audio focus not granted. Reason: " + result);
            }
        }

        /**
         * Abandon the audio focus to the audio manager.
         */
        public static void abandonAudioFocus() {
            // Without a stored listener there is nothing to release, so calling this twice, or
            // before any request, does nothing.
            if (mAudioFocusChangeListener != null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CallUtils", "Abandon audio focus");
                AudioManager audio = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
                int result = audio.abandonAudioFocus(mAudioFocusChangeListener);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "CallUtils", "Audio focus abandoned");
                else {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, "CallUtils", "Audio focus not abandoned. Reason: " + result);
                }
                // Cleared whatever the manager replied, so a failed abandon is not retried later.
                mAudioFocusChangeListener = null;
            }
        }

        /**
         * Plays notification sound
         */
        public static void playNotificationSound() {
            // Plays the beep once on the voice call stream; when no sound file is available the
            // method silently does nothing.
            Uri uri = getCallNotificationSound();
            if (uri != null) {
                final MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(WmcApplication.getContext(), uri);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The player releases itself when playback finishes; no reference is
                            // kept elsewhere.
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    });
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer preparedPlayer) {
                            preparedPlayer.start();
                        }
                    });

                    // Preparation runs asynchronously and onPrepared starts playback, so this
                    // returns before any sound is heard. Setup errors thrown before this point are
                    // logged.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    ReportManagerAPI.error(TAG, "unable to play in call notification sound", e);
                }
            }
        }

        /**
         * @return the URI to notification sound
         */
        public static Uri getCallNotificationSound() {
            // Makes sure the beep exists on external storage by copying it from the app files
            // directory when it is missing there. It then checks the external copy again and
            // returns a file URI to it, or null if it still does not exist.
            final String localResourcesPath = WmcApplication.getContext().getFilesDir().getAbsolutePath();
            final File beep = new File(localResourcesPath + File.separator + IN_CALL_SOUND_NAME);
            File beepExternalStorage = new File(Environment.getExternalStorageDirectory() + File.separator
                    + IN_CALL_SOUND_NAME);
            if (beepExternalStorage != null && !beepExternalStorage.exists()) {
                Utils.copyFile(beep.getAbsolutePath(), Environment.getExternalStorageDirectory() + File.separator
                        + IN_CALL_SOUND_NAME);
            }
            beepExternalStorage = new File(Environment.getExternalStorageDirectory() + File.separator
                    + IN_CALL_SOUND_NAME);

            Uri myUri = null;
            if (beepExternalStorage != null && beepExternalStorage.exists()) {
                myUri = Uri.fromFile(beepExternalStorage);
            }
            return myUri;
        }

        /**
         * Check if the current is muted.
         */
        public static boolean isMuted(final URI callId) {
            // A null id is logged as a disconnected call and reported as not muted.
            boolean isMuted = false;

            if (callId == null) {
                ReportManagerAPI.debug((TAG), "isMuted | Call disconnected");
            } else {
                // With a single VoIP call active, the call mic level is read; otherwise the id is
                // treated as a conference. A level of exactly 0 means muted.
                if (CallsManager.getInstance().hasOneCallActive()) {
                    isMuted = CallAPI.getMicVolume(callId) == 0;
                } else {
                    isMuted = ConferenceCallAPI.getConferenceCallMicVolume(callId) == 0;
                }
            }

            return isMuted;
        }

        /**
         * Toggle call mute options.
         */
        public static void toggleMuteCall(URI callId, final CallAPI.CallActionCallback callback) {
            if (callId == null) {
                ReportManagerAPI.debug((TAG), "Toggle Mute | Call disconnected");
            } else {
                // Flips the state using isMuted: a muted call is set to 50, any other level to 0.
                CallAPI.setMicVolume(callback, callId, SoundUtils.isMuted(callId) ? CALL_VOLUME_HIGH
                        : CALL_VOLUME_MUTE);
            }
        }

        /**
         * Toggle call mute options.
         */
        public static void toggleMuteConferenceCall(URI callId,
                                                    final ConferenceCallAPI.ConferenceCallActionCallback callback) {
            if (callId == null) {
                ReportManagerAPI.debug((TAG), "Toggle Mute | Call disconnected");
            } else {
                // Conference variant of the toggle, with the same 50 and 0 levels; the muted state
                // is read through isMuted.
                ConferenceCallAPI.setConferenceCallMicVolume(callback, callId, SoundUtils.isMuted(callId) ? CALL_VOLUME_HIGH
                        : CALL_VOLUME_MUTE);
            }
        }

        /**
         * Set call speaker.
         */
        public static void toggleSpeakerphone() {
            // Runs on a new background thread, so listeners are notified from that thread rather
            // than the main thread. Two quick taps can both read the same state before either
            // writes.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    PlatformService.setSpeakerphoneOn(!PlatformService.isSpeakerphoneOn());
                    notifySpeakerChange();
                }
            };
            new Thread(runnable).start();
        }

        /**
         * Set audio stream to speaker.
         */
        public static boolean setSpeakerphoneOn() {
            boolean audioSet = true;

            // Writes only when the speaker is off; if it is already on, the result is true without
            // touching the platform. Listeners are notified either way.
            if (!PlatformService.isSpeakerphoneOn()) {
                audioSet = PlatformService.setSpeakerphoneOn(true);
            }

            // Warn that the speaker changed
            notifySpeakerChange();
            return audioSet;
        }

        /**
         * Set audio stream to earpiece.
         */
        public static void setSpeakerphoneOff() {
            // Always writes false and notifies, even when the earpiece is already in use.
            PlatformService.setSpeakerphoneOn(false);
            notifySpeakerChange();
        }

        /**
         * Set speaker.
         *
         * @param value true / false
         */
        public static void setSpeakerphone(boolean value) {
            // Writes the value unconditionally and notifies listeners on the calling thread.
            PlatformService.setSpeakerphoneOn(value);
            notifySpeakerChange();
        }

        /**
         * Return the speakerphone / earpiece state.
         */
        public static boolean isSpeakerphoneOn() {
            return PlatformService.isSpeakerphoneOn();
        }

        private static void notifySpeakerChange() {
            // Callbacks must not subscribe or unsubscribe from inside onSpeakerStateChanged.
            // Iteration runs over a snapshot, so a change made meanwhile applies from the next notification.
            for (ICallSpeakerUpdate callback : mSpeakerCallback) {
                if (callback != null) {
                    callback.onSpeakerStateChanged();
                }
            }
        }
    }

    /**
     * Call action utility methods.
     */
    public static class CallActions {

        /**
         * Module category and boolean argument keys read through ModuleManager to switch the call
         * dialogs on or off.
         */
        private static final String CALLS_MODULE_CATEGORY = "Calls";
        private static final String NOT_ANSWERING_ARGUMENT = "calls_show_not_answering";
        private static final String REJECT_WITH_VOICE = "calls_reject_with_voice";
        private static final String REJECT_WITH_MESSAGE = "calls_reject_with_message";
        private static final String SUGGEST_CS_CALL_ARGUMENT = "calls_suggest_cs_call";
        private static final String RECONNECT_NETWORK_LOST_ARGUMENT = "calls_reconnect_network_lost";
        /**
         * Dialog ids, so DialogManager can find a shown dialog again, e.g. the timed dismissal of
         * the not-answering dialog.
         */
        private static final String DIALOG_NOT_ANSWERING = "Call not answering";
        private static final String DIALOG_SUGGEST_CS_CALL = "Suggest CS call";
        private static final String DIALOG_NETWORK_CONNECTION_LOST = "Network connection lost";
        private static final String DIALOG_CALL_TRANSFERRED = "Call Transferred";

        /**
         * Show not answering dialog with options.
         *
         * @param uri to send message, make voice call etc
         */
        public static void showNotAnsweringDialog(final URI uri, Call.DisconnectedStateReason lastReason) {
            // Shown only when the module flag is on and at least one follow-up, a voice message or
            // a text message, is enabled. If neither is, nothing is shown.
            if (ModuleManager.getInstance().isBoolArgumentEnabled(CALLS_MODULE_CATEGORY, NOT_ANSWERING_ARGUMENT)) {
                final boolean isRejectWithVoiceEnabled = isRejectWithVoiceEnabled();
                final boolean isRejectWithMessageEnabled = isRejectWithMessageEnabled();
                if (isRejectWithVoiceEnabled || isRejectWithMessageEnabled) {
                    String messageTitle = COMLib.getContext().getString(R.string.call_contact_cannot_be_reached);
                    // Declined and timed-out calls get their own titles; every other reason keeps
                    // the cannot-be-reached title.
                    switch (lastReason) {
                        case REASON_DECLINED:
                            messageTitle = COMLib.getContext().getString(R.string.calls_status_call_declined);
                            break;
                        case REASON_TIMEOUT:
                            messageTitle = COMLib.getContext().getString(R.string.call_not_answering_title);
                            break;
                    }
                    final DialogParams.Builder builder;
                    // Without voice messages, only messaging can be enabled here, so a two-button
                    // dialog offers send or dismiss. With voice messages, a list offers voice,
                    // optionally message, and dismiss.
                    if (!isRejectWithVoiceEnabled) {
                        builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId(DIALOG_NOT_ANSWERING)
                                .title(messageTitle)
                                .message(COMLib.getContext().getString(R.string.call_not_answering_message))
                                .persistent(true)
                                .addButton(COMLib.getContext().getString(R.string.call_not_answering_send),
                                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                        new ICustomDialogAction() {
                                            @Override
                                            public void onSelection(DialogFragment parent) {
                                                DialogManager.dismissDialog(parent);
                                                // The chat opens on whatever activity is current at
                                                // tap time, not on the one that was current when the
                                                // dialog was built.
                                                openChat(BaseActivity.getCurrentActivity(), uri);
                                            }
                                        }).addButton(COMLib.getContext().getString(R.string.call_not_answering_dismiss),
                                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                        new ICustomDialogAction() {
                                            @Override
                                            public void onSelection(DialogFragment parent) {
                                                DialogManager.dismissDialog(parent);
                                            }
                                        });
                    } else {
                        builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                                DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId(DIALOG_NOT_ANSWERING)
                                .title(messageTitle)
                                .persistent(true);
                        if (isRejectWithVoiceEnabled) {
                            builder.addItem(COMLib.getContext().getString(R.string.call_not_answering_voice), new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment parent) {
                                            DialogManager.dismissDialog(parent);
                                            openChatVoiceMail(BaseActivity.getCurrentActivity(), uri);
                                        }
                                    }
                            );
                        }
                        if (isRejectWithMessageEnabled) {
                            builder.addItem(COMLib.getContext().getString(R.string.chat_send_message), new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment parent) {
                                            DialogManager.dismissDialog(parent);
                                            openChat(BaseActivity.getCurrentActivity(), uri);
                                        }
                                    }
                            );
                        }
                        builder.addItem(COMLib.getContext().getString(R.string.call_not_answering_dismiss), new ICustomDialogAction() {
                                    @Override
                                    public void onSelection(DialogFragment parent) {
                                        DialogManager.dismissDialog(parent);
                                    }
                                }
                        );
                    }
                    DialogManager.createDialog(builder.build());

                    // Dismiss dialog if it's not dismissed after 30 seconds
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    // Posted on the main looper. After 30000 ms the dialog with this id is
                    // dismissed whether or not the user has already closed it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ReportManagerAPI.debug(TAG, "dismiss call not answering after timeout");
                            DialogManager.dismissDialog(DIALOG_NOT_ANSWERING);
                        }
                    }, 30000L);
                }
            }
        }

        private static void openChat(final Activity activity, final URI uri) {
            ReportManagerAPI.debug(TAG, "Open chat to send message to " + uri.getUsername());
            // Opens the in-app chat when chat or SMS is available. Otherwise it falls back to the
            // device's SMS app, and a toast is shown when no app can handle that intent.
            if (SelfCapabilities.isSMSEnabled() || SelfCapabilities.isChatAvailable()) {
                activity.startActivity(IntentCreator.Chat.openChat(activity, uri));
            } else {
                try {
                    activity.startActivity(IntentCreator.EmailAndSMS.openNativeSms(uri.getUsername()));
                } catch (ActivityNotFoundException e) {
                    ReportManagerAPI.warn(TAG, "Device has no application able to handle current action");
                    GeneralUtils.showMessage(COMLib.getContext().getString(R.string.contacts_action_cannot_be_started),
                            Toast.LENGTH_SHORT);
                }
            }
        }

        /**
         * Opens the chat screen set up for recording an audio message to this peer.
         */
        private static void openChatVoiceMail(final Activity activity, final URI uri) {
            ReportManagerAPI.debug(TAG, "Open chat for audio recorder to " + uri.getUsername());
            // Open chat screen with file transfer audio recording
            activity.startActivity(IntentCreator.Chat.openChatForVoiceMail(activity, uri));
        }

        /**
         * Both conditions are needed: the file transfer capability and the module flag.
         */
        private static boolean isRejectWithVoiceEnabled() {
            return SelfCapabilities.isFileTransferAvailable() && ModuleManager.getInstance().isBoolArgumentEnabled(CALLS_MODULE_CATEGORY, REJECT_WITH_VOICE);
        }

        /**
         * Needs chat or SMS, plus the module flag.
         */
        private static boolean isRejectWithMessageEnabled() {
            return (SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSEnabled()) && ModuleManager.getInstance().isBoolArgumentEnabled(CALLS_MODULE_CATEGORY, REJECT_WITH_MESSAGE);
        }

        /**
         * Show dialog suggesting a CS call to the given number.
         *
         * @param phoneNumber Phone number to call
         */
        public static void suggestCSCallDialog(final String phoneNumber) {
            // Without CS capability, or without any activity that resolves the CS call intent,
            // only a short not-established toast appears. Otherwise a persistent dialog is shown.
            if (!SelfCapabilities.isCSCallAvailable()) {
                //If device has no sim card or sim card is disabled. CS Call is not possible
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "SIM card is not available. Cannot fallback to CS call");
                GeneralUtils.showMessage(COMLib.getContext().getString(R.string.call_not_established_simple),
                        Toast.LENGTH_SHORT);

            } else if (!Utils.hasActivityForIntent(IntentCreator.Calls.startCsCall(phoneNumber))) {
                //If no activity can handle CS calls. CS Call is not possible
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "CS calls activity cannot be resolved. Cannot fallback to CS call");
                GeneralUtils.showMessage(COMLib.getContext().getString(R.string.call_not_established_simple),
                        Toast.LENGTH_SHORT);
            } else {
                final DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId(DIALOG_SUGGEST_CS_CALL)
                        .title(COMLib.getContext().getString(R.string.call_not_established_simple))
                        .icon(BaseActivity.getAttributeId(R.attr.suggestCSCallIcon))
                        .message(COMLib.getContext().getString(R.string.call_confirm_cs_fallback))
                        .persistent(true);

                // With the native call option, the dialog offers CS call and cancel. Without it,
                // only a dismiss button appears, so the user is told but cannot place the call
                // from here.
                if (SelfCapabilities.isNativeCallOptionAvailable()) {
                    builder.addButton(COMLib.getContext().getString(R.string.cs_call),
                            CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment parent) {
                                    DialogManager.dismissDialog(parent);
                                    ReportManagerAPI.debug(TAG, "start cs call from non activity to number: " + phoneNumber);
                                    // Without CALL_PHONE the tap just closes the dialog. With it,
                                    // the next CS call is first excluded from interception so the
                                    // app does not catch the call it is starting itself.
                                    if (PermissionUtils.hasSelfPermission(COMLib.getContext(), Manifest.permission.CALL_PHONE)) {
                                        //disable temporary call interception
                                        Preferences.setShouldInterceptNextCSCall(false);
                                        COMLib.getContext().startActivity(IntentCreator.Calls.startCsCallFromNonActivity(phoneNumber));
                                    }
                                }
                            })
                            .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel),
                                    CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                    new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment fragment) {
                                            DialogManager.dismissDialog(fragment);
                                        }
                                    }).build();
                } else {
                    builder.addButton(COMLib.getContext().getString(R.string.dialog_dismiss),
                            CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment parent) {
                                    DialogManager.dismissDialog(parent);
                                }
                            });
                }

                DialogManager.createDialog(builder.build());

            }
        }

        /**
         * Should we suggest user to do a CS call dialog instead of showing an error message.
         *
         * @param phoneNumber Phone number to call
         */
        public static boolean shouldSuggestCsCallDialog(final String phoneNumber) {
            // Same checks as the dialog path of suggestCSCallDialog plus the module flag, so a
            // true result means that method will reach its dialog, provided the state does not
            // change in between.
            return SelfCapabilities.isCSCallAvailable() && Utils.hasActivityForIntent(IntentCreator.Calls.startCsCall(phoneNumber))
                    && ModuleManager.getInstance().isBoolArgumentEnabled(CALLS_MODULE_CATEGORY, SUGGEST_CS_CALL_ARGUMENT);
        }

        /**
         * Show dialog that indicates network connection lost with option to make a CS call.
         *
         * @param uri to do cs call
         */
        public static void showNetworkLostDialog(final URI uri, final boolean isVideoCall, final View.OnClickListener action, final View view) {
            // Shown only when the module flag is on and the client is registered or has the native
            // call option. Otherwise the method does nothing.
            if (ModuleManager.getInstance().isBoolArgumentEnabled(CALLS_MODULE_CATEGORY, RECONNECT_NETWORK_LOST_ARGUMENT)
                    && (SessionAPI.getSessionState() == Session.SessionState.REG_STATE_REGISTERED || SelfCapabilities.isNativeCallOptionAvailable())) {

                // Build dialog params
                DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                        DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId(DIALOG_NETWORK_CONNECTION_LOST)
                        .persistent(true)
                        .title(COMLib.getContext().getString(R.string.call_network_connection_lost))
                        .message(COMLib.getContext().getString(R.string.call_network_connection_lost_text))
                        .icon(-1);
                // The native call option chooses the buttons: cancel and CS call, or cancel and
                // retry over IP. Each button first runs the caller's click action on its view when
                // both are non-null.
                if (SelfCapabilities.isNativeCallOptionAvailable()) {
                    builder.addButton(COMLib.getContext().getString(R.string.cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment parent) {
                                    DialogManager.dismissDialog(parent);
                                    if (action != null && view != null) {
                                        // Execute action on parent context
                                        action.onClick(view);
                                    }
                                }
                            })
                            .addButton(COMLib.getContext().getString(R.string.cs_call),
                                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment parent) {
                                            DialogManager.dismissDialog(parent);
                                            if (action != null && view != null) {
                                                // Execute action on parent context
                                                action.onClick(view);
                                            }
                                            // Make voice call
                                            /* Check if there is permission to CS Call */
                                            if (PermissionUtils.hasSelfPermission(COMLib.getContext(),
                                                    Manifest.permission.CALL_PHONE)) {
                                                // The CS call goes to the URI's username and needs
                                                // CALL_PHONE; without it the button only dismisses
                                                // and runs the action.
                                                COMLib.getContext().startActivity(IntentCreator.Calls.startCsCall(uri.getUsername()));
                                            }
                                        }
                                    });
                } else {
                    builder.addButton(COMLib.getContext().getString(R.string.cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment parent) {
                                    DialogManager.dismissDialog(parent);
                                    if (action != null && view != null) {
                                        // Execute action on parent context
                                        action.onClick(view);
                                    }
                                }
                            })
                            .addButton(COMLib.getContext().getString(R.string.dialog_retry),
                                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                        @Override
                                        public void onSelection(DialogFragment parent) {
                                            DialogManager.dismissDialog(parent);
                                            if (action != null && view != null) {
                                                // Execute action on parent context
                                                action.onClick(view);
                                            }
                                            // Make IP call with the same type
                                            if (isVideoCall) {
                                                // Retry places a new IP call of the same media type
                                                // as the one that was lost.
                                                CallsManager.getInstance().makeVideoCall(uri);
                                            } else {
                                                CallsManager.getInstance().makeVoiceCall(uri);
                                            }
                                        }
                                    });
                }
                // Show dialog
                DialogManager.createDialog(builder.build());
            }
        }

        /**
         * Show picker and pick phone number for calls transfer.
         *
         * @param fragment the calling fragment
         * @param isVideo  is transferred call video
         */
        public static void pickPhoneNumberForCallTransfer(final Fragment fragment, boolean isVideo,
                                                          URI currentPeerUri) {

            // Ignored when the fragment is missing or detached, since its strings, context and
            // activity are needed below.
            if (fragment == null || !fragment.isAdded()) return;

            // The current peer is excluded so a call cannot be transferred to the person already
            // on it.
            List<PhoneNumber> excludeNumbers = new ArrayList<>();
            if (currentPeerUri != null) {
                PhoneNumber exclude = new PhoneNumber(currentPeerUri);
                excludeNumbers.add(exclude);
            }

            // Create contact picker data
            ContactListData.Builder builder = new ContactListData.Builder(ContactsListMode.PICK_PHONE_NUMBER)
                    .setPickerService(CapabilityService.CALL_TRANSFER)
                    .setShowMyContact(false)
                    .setPickerTitle(fragment.getString(R.string.transfer_call))
                    .setExcludedNumbers(excludeNumbers);

            ContactsListFilter[] filters;
            // All device contacts are offered when breakout can reach non-RCS numbers: a video
            // call with video breakout, or any call with VoIP breakout to non-RCS. For example, a
            // voice call with only video breakout shows just RCS contacts.
            if (isVideo && SelfCapabilities.isVideoOIPBreakoutAvailable()) {
                filters = new ContactsListFilter[]{ContactsListFilter.ANDROID_ALL,
                        ContactsListFilter.ANDROID_JOYN};
            } else if (SelfCapabilities.isVOIPBreakoutToNonRCSAvailable()) {
                filters = new ContactsListFilter[]{ContactsListFilter.ANDROID_ALL,
                        ContactsListFilter.ANDROID_JOYN};
            } else {
                filters = new ContactsListFilter[]{ContactsListFilter.ANDROID_JOYN};
            }

            // Open picker to choose participants
            Intent intent = IntentCreator.Contacts.picker(fragment.getContext(),
                    builder.build(), filters);

            // Request code 51. In a TabNavActivity the activity receives the result; otherwise the
            // fragment's own startActivityForResult delivers it back to the fragment.
            if (fragment.getActivity() instanceof TabNavActivity) {
                fragment.getActivity().startActivityForResult(intent, 51);
            } else {
                fragment.startActivityForResult(intent, 51);
            }
        }

        /**
         * Show transfer call successful dialog
         *
         * @param phoneNumber contact number
         */
        public static void showTransferredCallDialog(URI phoneNumber) {
            // Name parts are styled from theme attributes, and the resulting formatted name is
            // inserted into the transfer message.
            StringFormatter.Style nameStyle = StringFormatter.Style.fromConfig(R.attr.callContactFirstNameTextStyle);
            StringFormatter.Style surnameStyle = StringFormatter.Style.fromConfig(R.attr.callContactSurnameTextStyle);

            ContactNameFormatter.Params fParams = new ContactNameFormatter.Params()
                    .setPeer(phoneNumber)
                    .setFirstNameStyle(nameStyle)
                    .setSurnameStyle(surnameStyle);

            CharSequence contactName = ContactNameFormatter.start(fParams);
            // Build dialog params
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId(DIALOG_CALL_TRANSFERRED)
                    .title(COMLib.getContext().getString(R.string.call_transferred))
                    .message(COMLib.getContext().getString(R.string.call_transferred_message, contactName))
                    .persistent(true)
                    .addButton(COMLib.getContext().getString(R.string.dialog_ok),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment parent) {
                                    DialogManager.dismissDialog(parent);
                                }
                            });

            // Show dialog
            DialogManager.createDialog(builder.build());
        }

        /**
         * Get Voice type.
         *
         * @return voiceType Voice Type
         */
        public static CallType getVoiceType() {
            // Voice calls allow a later video upgrade only when the user has the upgrade
            // capability; otherwise the voice-only type is used.
            return SelfCapabilities.isUpgradeToVideoAvailable() ? CallType.CALLTYPE_VOICE
                    : CallType.CALLTYPE_VOICE_ONLY;
        }

        /**
         * Get Video type.
         *
         * @return videoType Video Type
         */
        public static CallType getVideoType() {
            // Mirror of getVoiceType: the downgrade capability decides between a video call and
            // video only.
            return SelfCapabilities.isDowngradeToVoiceAvailable() ? CallType.CALLTYPE_VIDEO
                    : CallType.CALLTYPE_VIDEO_ONLY;
        }

        /**
         * Get available in-call options for default apps.
         *
         * @return A list of options: Ask every time / RCS / native apps.
         */
        public static List<String> getDefaultAppActions() {
            // Fixed-size list in a fixed order: ask, RCS app, native app.
            return Arrays.asList(
                    COMLib.getContext().getString(R.string.call_default_app_ask),
                    COMLib.getContext().getString(R.string.call_default_app_rcs),
                    COMLib.getContext().getString(R.string.call_default_app_native)
            );
        }

        /**
         * Joins participant labels with ", " after sorting. A cached contact contributes its
         * display name and an unknown number its username. A null or empty list gives the generic
         * conference title.
         */
        public static String getParticipantsText(BaseFragment fragment, List<WmcConferenceParticipant> participants) {
            String name = "";

            if (participants == null || participants.isEmpty()) {
                name = fragment.getString(R.string.conference_call);
            } else {
                // Sorts the caller's list in place, so their order changes too; the participant
                // type must be comparable.
                Collections.sort(participants);

                for (int i = 0; i < participants.size(); i++) {
                    URI currentNumber = participants.get(i).getParticipant().getUri();
                    Contact tempContact = ContactUtils.getCachedContact(currentNumber);
                    if (tempContact == null) {
                        // Show number
                        name += currentNumber.getUsername() + ", ";
                    } else {
                        // Show contact name
                        name += ContactUtils.getCachedContact(currentNumber).getDisplayName() + ", ";
                    }
                }

                // The trailing two-character separator is cut off; e.g. a cached name D and an
                // unknown number 100 build "D, 100, " and return "D, 100".
                if (TextUtils.isEmpty(name)) {
                    name = fragment.getString(R.string.conference_call);
                } else {
                    // Removes last name separator ", "
                    name = name.substring(0, name.length() - 2);
                }
            }
            return name;
        }
    }

    /**
     * General utility methods that involve app or device.
     */
    public static class GeneralUtils {

        /**
         * Shortcut for a short toast from a string resource.
         */
        public static void showMessageShort(int message) {
            showMessage(COMLib.getContext().getString(message), Toast.LENGTH_SHORT);
        }

        public static void showMessage(int message, int length) {
            showMessage(WmcApplication.getContext().getString(message), length);
        }

        /**
         * Show toast with message.
         */
        public static void showMessage(final String message, final int length) {
            // Posts to the main looper so it can be called from any thread. The toast uses the
            // app's own transient notification layout instead of the system toast view.
            final android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = (LayoutInflater) COMLib.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                    View layout = inflater.inflate(R.layout.transient_notification, null);
                    TextView text = (TextView) layout
                            .findViewById(R.id.transient_notification_message);
                    text.setText(message);

                    Toast toast = new Toast(COMLib.getContext());
                    toast.setView(layout);
                    toast.setDuration(length);
                    toast.show();
                }
            });
        }

        /**
         * Check if VoIP calls can be made on the current network type
         *
         * @return true if call is allowed, false otherwise
         */
        public static boolean isVOIPCallAllowedForNetworkType() {
            // The configured authorization mask for VoIP is checked against the network currently
            // in use.
            int audioCallAuth = ConfigurationCache.INSTANCE.getVOIPCallAuth();
            ReportManagerAPI.debug(TAG, "voip call auth: " + audioCallAuth);
            return allowCallOnCurrentNetworkType(audioCallAuth);
        }

        /**
         * Check if video calls can be made on the current network type
         *
         * @return true if call is allowed, false otherwise
         */
        public static boolean isVideoOIPCallAllowedForNetworkType() {
            int videoCallAuth = ConfigurationCache.INSTANCE.getVideoOIPCallAuth();
            ReportManagerAPI.debug(TAG, "videooip call auth: " + videoCallAuth);
            return allowCallOnCurrentNetworkType(videoCallAuth);
        }

        /**
         * Bit 1 allows Wi-Fi, bit 2 UMTS, bit 4 HSPA and bit 8 LTE; EDGE, GPRS and any other
         * cellular type are never allowed. For example a mask of 9 allows Wi-Fi and LTE but
         * rejects UMTS.
         */
        private static boolean allowCallOnCurrentNetworkType(int callAuthMask) {
            boolean wifi = PlatformService.isUsingWifi(false);
            int networkType = PlatformService.getCellularNetworkType();
            ReportManagerAPI.debug(TAG, "is using wifi: " + wifi);
            ReportManagerAPI.debug(TAG, "current network type: " + networkType);

            boolean allow = false;
            // Check wifi first
            if (wifi) {
                // Wi-Fi is decided by the Wi-Fi bit alone, without looking at the cellular type.
                if ((callAuthMask & 1) != 0) {
                    allow = true;
                }
            } else {
                // Check the cellular network type reported by the platform against its auth bit
                switch (networkType) {
                    case PlatformService.CELLULAR_NETWORK_TYPE_EDGE:
                    case PlatformService.CELLULAR_NETWORK_TYPE_GPRS:
                        allow = false;
                        break;
                    case PlatformService.CELLULAR_NETWORK_TYPE_UMTS:
                        if ((callAuthMask & 2) != 0) {
                            allow = true;
                        }
                        break;
                    case PlatformService.CELLULAR_NETWORK_TYPE_HSPA:
                        if ((callAuthMask & 4) != 0) {
                            allow = true;
                        }
                        break;
                    case PlatformService.CELLULAR_NETWORK_TYPE_LTE:
                        if ((callAuthMask & 8) != 0) {
                            allow = true;
                        }
                        break;
                }
            }
            return allow;
        }
    }

    /**
     * Call timer state.
     */
    public enum TimerState {
        DIALER,
        OUTGOING,
        INCOMING,
        ONGOING;

        /**
         * OUTGOING shows calling and INCOMING shows ringing. DIALER and ONGOING both fall to the
         * dialer label.
         */
        public static String stateToString(TimerState state) {
            String value;
            switch (state) {
                case OUTGOING:
                    value = COMLib.getContext().getString(R.string.call_tablet_call_button_state_calling);
                    break;
                case INCOMING:
                    value = COMLib.getContext().getString(R.string.call_tablet_call_button_state_ringing);
                    break;
                default:
                    value = COMLib.getContext().getString(R.string.call_tablet_call_button_state_dialer);
                    break;
            }
            return value;
        }
    }
}
