/*
 * Turns incoming geolocation-push events into status-bar notifications and provides a lazily
 * created location manager singleton. subscribeNotifications registers a callback, only when the
 * "Recent" module enables geolocation push, and the callback passes each event to
 * handleEventLocation. That method drops the event when the app state disallows notifications,
 * when the location is outgoing or already displayed, or when its chat is open on an unlocked
 * screen. A group-chat event first waits for the group info and then for the contact cache; a
 * one-to-one event first loads contact data and a photo. Both notification builders download a
 * static map image.
 */
package com.calmetra.wmc.location;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.GroupChatInfoCache;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.GroupChatNotification;
import com.calmetra.wmc.notifications.LocationNotification;
import com.calmetra.wmc.notifications.NotificationUtils;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

@KeepProguard
public class LocationManager
{

    private static final String TAG                        = "LocationManager";

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile ILocationManager sInstance;

    public static ILocationManager getInstance()
    {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (sInstance == null)
        {
            synchronized (LocationManager.class)
            {
                if (sInstance == null)
                {
                    sInstance = new LocationManagerImpl();
                }
            }
        }

        return sInstance;
    }

    public static void subscribeNotifications() {
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "geolocation_push_enabled")) {
            // Only the location is used; the subscription id and expiry time from the event are
            // ignored.
            GeolocationAPI.subscribeIncomingLocationEvent(new GeolocationAPI.EventIncomingLocationCallback() {
                @Override
                public void onEventIncomingLocation(int subscriptionId, Location location, int expiryTime) {
                    handleEventLocation(location);
                }
            }, 1);
        }
    }

    private static void handleEventLocation(final Location location) {
        ReportManagerAPI.debug(TAG, "handle handleEventLocation: " + location.getLocationLabel());

        if (!isAppReadyForNotifications()) {
            /* Notifications are disabled for the current application state */
            return;
        }

        if (!location.isIncoming() || location.isDisplayed()) {
            /* Location event already displayed or location is outward */
            return;
        }

        // A notification goes ahead when no chat is open, when the open chat's hash differs from
        // the event peer's hash, or when the screen is locked even if that chat is open.
        if ((ChatManager.getInstance().getCurrentChat() == null || ChatManager.getInstance().getCurrentChat().hashCode() != location.getPeer().hashCode()) ||
                DeviceUtils.isScreenLocked()) {
            if (GroupChatUtils.isGroupChatURI(location.getPeer())) {

                /* Group chat notifications*/
                if (Preferences.hasNotificationGroupChat() && !ChatManager.getInstance().isGroupChatMuted(location.getPeer())) {
                    // Reached only when group-chat notifications are enabled and the group is not
                    // muted.
                    ChatManager.getInstance().deleteMuteGroupChat(location.getPeer());
                    // Group info arrives asynchronously. The contact-cache subscription then holds
                    // the notification back until contacts are loaded, so the sender's name can be
                    // resolved.
                    GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                        @Override
                        public void onGroupChatInfo(final GroupChatInfo gcInfo) {
                            ContactManager
                                    .getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                                @Override
                                public void onCacheLoaded() {
                                    // The listener unsubscribes itself first, so it acts on a
                                    // single cache load only.
                                    ContactManager.getInstance().unsubscribeCacheLoaded(this);
                                    // The contact looked up is the sender (getFrom), while the
                                    // notification belongs to the group.
                                    Contact contact = ContactUtils.getCachedContact(location.getFrom());
                                    showGroupChatNotification(location, contact, gcInfo);
                                }
                            });
                        }
                    }, location.getPeer());
                }
            } else {
                // One-to-one notifications need the chat preference. A location sent over XMS also
                // needs the intercept_sms configuration flag; other technologies do not.
                if (Preferences.hasNotificationChat() &&
                        (location.getTech() != FileTransferInfo.Tech.FT_TECH_XMS ||
                        /* If it is a XMS message, it must have the property "intercept_sms" activated */
                        ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms"))) {
                    showSingleChatNotification(location);
                }
            }
        }
    }

    private static boolean isAppReadyForNotifications() {
        // Any state other than the background and foreground cases allows notifications.
        switch (PlatformService.getApplicationState()) {
            case 1:
                // Application in background
                return Preferences.hasNotificationInBackground();
            case 2:
                // Application in foreground
                return Preferences.hasNotificationInForeground();
            default:
                // Case: Application not in Foreground nor Background
                return true;
        }
    }

    /**
     * show a chat location notification in the status bar. This chat location will be load contact information, image and google location image.
     *
     * @param location the location
     */
    private static void showSingleChatNotification(final Location location) {
        NotificationUtils.loadContactData(location.getPeer(),
                new NotificationUtils.IContactDataLoadedCallback() {
                    @Override
                    public void onDataLoaded(Contact contact, Bitmap photo) {
                        // When no photo was loaded, the shared placeholder bitmap is used instead.
                        Bitmap avatar = photo != null ? photo : NotificationUtils.getPlaceholder();
                        showSingleChatLocationMessageNotification(location, contact, avatar);
                    }
                });
    }

    /**
     * show the notification with the contact avatar and, if previews are enabled, the google location image.
     */
    private static void showSingleChatLocationMessageNotification(Location location, Contact contact, Bitmap avatar) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showSingleChatLocationMessageNotification. peer=" + location.getPeer());

        ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(location.getPeer()).setContact(contact);
        String contactName = ContactNameFormatter.start(nameParams).toString();

        String locationText = WmcApplication.getContext().getResources().getString(R.string.location_generic_name);
        // With previews off, the content shows a generic no-preview text instead of the location
        // label, and the map picture below is also withheld.
        String contentText = Preferences.displayPreviewInNotification() ? locationText : WmcApplication.getContext().getString(R.string.notification_chat_location_no_preview_text);

        final String ticker = WmcApplication.getContext().getString(R.string.notification_text_joyn_location, contactName);

        // Downloads the map on the calling thread. A null result only means the big picture below
        // is skipped.
        Bitmap largePicture = LocationUtils.getGoogleMapImage(location, -1, -1, -1);

        // The unread total across all chats becomes the notification's count.
        int totalUnread = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();
        Intent notificationIntent = StatusNotificationManager.getChatNotificationIntent(location.getPeer(), TechUtils.toChatTech(location.getTech()));
        BaseNotification baseNotification = new LocationNotification(location.getPeer(), location.getPeer().hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker, contactName, contentText, totalUnread, notificationIntent, -1, location.getLatitude(), location.getLongitude());

        // set large icon
        int[] iconSize = BitmapUtils.getLargeIconNotificationSize();
        // The avatar is scaled to the platform's large-icon size only when both reported
        // dimensions are positive; otherwise no large icon is set.
        if (avatar != null && (iconSize[0] > 0 && iconSize[1] > 0)) {
            avatar = Bitmap.createScaledBitmap(avatar, iconSize[0], iconSize[1], true);
            baseNotification.setBigIcon(avatar);
        }

        // Add big thumbnail
        if (largePicture != null && Preferences.displayPreviewInNotification()) {
            baseNotification.setBigPicureStyle(largePicture);
        }

        StatusNotificationManager.createNotificationWithHistory(baseNotification);
    }

    private static void showGroupChatNotification(Location location, Contact contact, GroupChatInfo gcInfo) {
        ReportManagerAPI.debug(TAG, "showGroupChatNotification. from=" + location.getFrom());

        // In a group, the name shown is the sender's, not the group peer's.
        ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(location.getFrom()).setContact(contact);
        String contactName = ContactNameFormatter.start(nameParams).toString();

        final String ticker = WmcApplication.getContext().getString(R.string.notification_text_joyn_location, contactName);
        // A null or empty subject falls back to the generic group-chat title string.
        String groupSubject =
                TextUtils.isEmpty(gcInfo.getSubject()) ? WmcApplication.getContext().getString(R.string.recent_start_group_chat) : gcInfo.getSubject();
        // The content is the sender name plus the generic location label, built through a format
        // string. Unlike the one-to-one case, this text does not depend on the preview setting.
        String contentText = WmcApplication.getContext().getString(R.string.localnotification_default_title_message_format,
                contactName,
                WmcApplication.getContext().getString(R.string.location_generic_name));

        Bitmap largePicture = LocationUtils.getGoogleMapImage(location, -1, -1, -1);

        int contentNumber = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();
        // The group URI from the info object, together with its hash code, is passed to the
        // notification.
        URI from = gcInfo.getUri();
        Intent notificationIntent = StatusNotificationManager.getGroupChatNotificationIntent(gcInfo);
        BaseNotification baseNotification =
                new GroupChatNotification(gcInfo, from, from.hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                        BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                        ticker, groupSubject, contentText, contentNumber, notificationIntent, -1);

        // Add big thumbnail
        if (largePicture != null && Preferences.displayPreviewInNotification()) {
            baseNotification.setBigPicureStyle(largePicture);
        }

        StatusNotificationManager.createNotificationWithHistory(baseNotification);
    }
}
