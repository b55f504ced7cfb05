package com.calmetra.wmc.contentshare;

import android.content.Intent;
import android.graphics.Bitmap;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsOngoingCallActivity;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.contentshare.entities.ImageShare;
import com.calmetra.wmc.contentshare.entities.VideoShare;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.NotificationUtils;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

/**
 * Provider to manage notifications of a ContentShare.
 */
public abstract class ContentShareNotificationsProvider {

    /**
     * Creates an image share notification.
     *
     * @param imageShare the image share
     */
    public static void createImageShareNotification(final ImageShare imageShare) {
        ReportManagerAPI.debug("ContentShareNotificationsProvider", "createImageShareNotification. imageShare=" + imageShare);
        // Contact data is only loaded when the app state and preferences allow the notification;
        // otherwise nothing happens.
        if (hasContentShareNotifications(imageShare.getPeer())) {
            NotificationUtils.loadContactData(imageShare.getPeer(), new NotificationUtils.IContactDataLoadedCallback() {

                @Override
                public void onDataLoaded(Contact contact, Bitmap avatar) {
                    // A missing avatar is replaced by the placeholder. The private overload still
                    // checks for null in case the placeholder is null too.
                    Bitmap bigIcon = avatar != null ? avatar : NotificationUtils.getPlaceholder();
                    createImageShareNotification(imageShare, contact, bigIcon);
                }
            });
        }
    }

    /**
     * Creates a notification for a image share.
     *
     * @param imageShare the image share
     * @param contact    the contact
     * @param avatar     the avatar
     */
    private static void createImageShareNotification(ImageShare imageShare, Contact contact, Bitmap avatar) {

        String ticker = WmcApplication.getContext().getString(R.string.content_share_incoming_image_share);

        ContactNameFormatter.Params formatterParams = new ContactNameFormatter.Params()
                .setPeer(imageShare.getPeer())
                .setContact(contact);
        String message = ContactNameFormatter.start(formatterParams).toString();

        // Intent
        Intent intent = getContentShareIntent(imageShare.getPeer());
        // The notification id is the peer's hashCode, so each peer has one slot. A later image or
        // video share from the same peer replaces it, and cancelContentShareNotification uses the
        // same id.
        BaseNotification notification = new Notification(imageShare.getPeer().hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_CONTENT_SHARE,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker, message, ticker, intent);

        // The avatar is scaled only when both reported dimensions are positive; otherwise it keeps
        // its own size.
        int[] iconSize = BitmapUtils.getLargeIconNotificationSize();
        if (avatar != null && iconSize[0] > 0 && iconSize[1] > 0) {
            avatar = Bitmap.createScaledBitmap(avatar, iconSize[0], iconSize[1], true);
        }

        if (avatar != null) {
            notification.setBigIcon(avatar);
        }

        StatusNotificationManager.createNotification(notification,
                StatusNotificationManager.StatusNotificationType.VIBRATE, true);
    }

    /**
     * Creates a video share notification.
     *
     * @param videoShare the video share
     */
    public static void createVideoShareNotification(final VideoShare videoShare) {
        ReportManagerAPI.debug("ContentShareNotificationsProvider", "createVideoShareNotification. videoShare=" + videoShare);
        if (hasContentShareNotifications(videoShare.getPeer())) {
            NotificationUtils.loadContactData(videoShare.getPeer(), new NotificationUtils.IContactDataLoadedCallback() {

                @Override
                public void onDataLoaded(Contact contact, Bitmap avatar) {
                    Bitmap bigIcon = avatar != null ? avatar : NotificationUtils.getPlaceholder();
                    createVideoShareNotification(videoShare, contact, bigIcon);
                }
            });
        }
    }

    /**
     * Creates a notification for a video share.
     *
     * @param videoShare the video share
     * @param contact    the contact
     * @param avatar     the avatar
     */
    private static void createVideoShareNotification(VideoShare videoShare, Contact contact, Bitmap avatar) {
        String ticker = WmcApplication.getContext().getString(R.string.content_share_incoming_video_share);

        ContactNameFormatter.Params formatterParams = new ContactNameFormatter.Params()
                .setPeer(videoShare.getPeer())
                .setContact(contact);
        String message = ContactNameFormatter.start(formatterParams).toString();

        // Intent
        Intent intent = getContentShareIntent(videoShare.getPeer());
        BaseNotification notification = new Notification(videoShare.getPeer().hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_CONTENT_SHARE,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker, message, ticker, intent);

        int[] iconSize = BitmapUtils.getLargeIconNotificationSize();
        if (avatar != null && iconSize[0] > 0 && iconSize[1] > 0) {
            avatar = Bitmap.createScaledBitmap(avatar, iconSize[0], iconSize[1], true);
        }

        if (avatar != null) {
            notification.setBigIcon(avatar);
        }

        StatusNotificationManager.createNotification(notification,
                StatusNotificationManager.StatusNotificationType.VIBRATE, true);
    }

    /**
     * Cancels a ContentShare notification from the status bar.
     *
     * @param peer the chat peer
     */
    public static void cancelContentShareNotification(URI peer) {
        StatusNotificationManager.cancelNotification(peer.hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_CONTENT_SHARE);
    }

    /**
     * Cancels all ContentShare notifications from the status bar.
     */
    public static void cancelAllContentShareNotifications() {
        // -1 stands in for a peer hash here; according to this method's contract, every content
        // share notification is cancelled.
        StatusNotificationManager.cancelNotification(-1,
                BaseNotification.StatusNotificationID.NOTIFICATION_CONTENT_SHARE);
    }

    /**
     * Checks if a ContentShare notification should be shown.
     *
     * @param peer the peer
     * @return True if should create, False otherwise.
     */
    private static boolean hasContentShareNotifications(URI peer) {
        boolean result = false;
        // Any other state leaves result false, so no notification is shown.
        switch (PlatformService.getApplicationState()) {
            case PlatformService.APPSTATE_BACKGROUND:
                result = Preferences.hasNotificationInBackground();
                break;
            case PlatformService.APPSTATE_FOREGROUND:
                // In the foreground on a phone, the notification is skipped while the call screen
                // is running and the sharing peer matches either the current call or the current
                // CS call.
                if (Preferences.hasNotificationInForeground()) {
                    result = true;
                    // Never check if the call is in ongoing in case of tablet
                    if (!DeviceUtils.isTablet()) {
                        // If the current shown activity is the call screen, a notification is not shown if the share comes from the current call peer
                        if (Utils.isActivityRunning(CallsOngoingCallActivity.class)) {
                            WmcCall wmcCall = CallsManager.getInstance().getCurrentCall();
                            if (wmcCall != null) {
                                URI callPeer = wmcCall.getPeer();
                                if (URIUtils.compare(callPeer, peer)) {
                                    // An early return skips the CS call check, since one match is
                                    // enough to suppress the notification.
                                    return false;
                                }
                            }

                            WmcCall wmcCallCS = CallsCSManager.getInstance().getCurrentCSCall();
                            if (wmcCallCS != null) {
                                URI callPeer = wmcCallCS.getPeer();
                                if (URIUtils.compare(callPeer, peer)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                break;
        }
        return result;
    }


    /**
     * Create call share intent
     *
     * @param peer the peer
     * @return the intent to start the activity
     */
    private static Intent getContentShareIntent(URI peer) {
        Intent intent;
        // Phones open the ongoing call screen directly, while tablets use the notification variant
        // of the call intent.
        if (!DeviceUtils.isTablet()) {
            intent = IntentCreator.Calls.ongoingCallIntent(peer);
        } else {
            intent = IntentCreator.Calls.ongoingCallNotificationIntent(peer);
        }
        return intent;
    }
}
