/*
 * Turns chat, flash-message and group-chat events from the messaging library into status-bar
 * notifications, or a dialog for flash messages while the app is in the foreground, and hands out
 * the process-wide IChatManager. subscribeNotifications registers a subscriber whose
 * onSubscribeEvent attaches one callback per event type. Each callback runs a chain of
 * early-return guards, starting with isAppReadyForNotifications, then loads contact data
 * asynchronously. It then builds a notification object and passes it to StatusNotificationManager.
 * Apart from the lazily created singleton the class holds no state, and every helper is static.
 */
package com.calmetra.wmc.chats;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.flashmessage.FlashMessageAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.ChatNotification;
import com.calmetra.wmc.notifications.GroupChatNotification;
import com.calmetra.wmc.notifications.INotificationEvents;
import com.calmetra.wmc.notifications.Notification;
import com.calmetra.wmc.notifications.NotificationUtils;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

/**
 * The type Chat manager.
 */
@KeepProguard
public class ChatManager
{
    /**
     * Log tag passed to every ReportManagerAPI debug and log call in this class.
     */
    private static final String TAG = "ChatManager";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * ChatManagerImpl to other threads; without it a thread could see a non-null reference whose
     * construction has not finished.
     */
    private static volatile IChatManager sInstance;

    /**
     * Lazily creates the single ChatManagerImpl. The unsynchronized check skips the lock once the
     * instance exists. The second check inside the lock stops two threads that both saw null from
     * each creating an instance. Callers only get the IChatManager interface.
     */
    public static IChatManager getInstance()
    {
        if (sInstance == null)
        {
            synchronized (ChatManager.class)
            {
                if (sInstance == null)
                {
                    sInstance = new ChatManagerImpl();
                }
            }
        }
        return sInstance;
    }

    /**
     * Registers each chat, MMS and notification preference key with the SettingsManager singleton,
     * one call per key. Keys are literal strings, so renaming one here changes which setting gets
     * bound.
     */
    public static void bindSettings()
    {
        // Displayed chat notification option
        SettingsManager.getInstance().bindSetting("setting_notification_displayed_chat");
        // automatically retrieve MMS?
        SettingsManager.getInstance().bindSetting("setting_mms_auto_retrieve");
        // automatically retrieve MMS [ROAMING]?
        SettingsManager.getInstance().bindSetting("setting_roaming_mms_auto_retrieve");
        // send as XMS?
        SettingsManager.getInstance().bindSetting("setting_send_as_xms");
        // manual APN?
        SettingsManager.getInstance().bindSetting("mms_apn_manual_config");
        // MMSC address
        SettingsManager.getInstance().bindSetting("mms_apn_mmsc_address");
        // Proxy address
        SettingsManager.getInstance().bindSetting("mms_apn_mms_proxy");
        // Proxy port
        SettingsManager.getInstance().bindSetting("mms_apn_mms_port");
        // Multiline input box?
        SettingsManager.getInstance().bindSetting("setting_multiline_input");
        // SMS delivery report requested?
        SettingsManager.getInstance().bindSetting("setting_sms_delivery_report_req");
        // MMS delivery report requested?
        SettingsManager.getInstance().bindSetting("setting_mms_delivery_report_req");
        // MMS read report requested?
        SettingsManager.getInstance().bindSetting("setting_mms_read_report_req");
        // MMS read report allowed?
        SettingsManager.getInstance().bindSetting("setting_mms_read_report_res");
        // Default SMS input mode
        SettingsManager.getInstance().bindSetting("setting_sms_inputmode");
        // Last active status display?
        SettingsManager.getInstance().bindSetting("setting_show_last_active");

        // One to One chat notification option
        SettingsManager.getInstance().bindSetting("setting_notification_chat");
        // Group chat notification option
        SettingsManager.getInstance().bindSetting("setting_notification_group_chat");
        // Group chat mute option
        SettingsManager.getInstance().bindSetting("setting_notification_mute_group_chat");
        // In-chat play sound option
        SettingsManager.getInstance().bindSetting("setting_notification_in_chat_play_sound");
        // Undelivered messages notification
        SettingsManager.getInstance().bindSetting("setting_notifications_show_undelivered_notification");
        // Display preview in notification options
        SettingsManager.getInstance().bindSetting("setting_display_preview_in_notification");
    }

    /**
     * Only a subscriber object is registered here; the library subscriptions below are made when
     * that subscriber's onSubscribeEvent is called, not when this method runs.
     */
    public static void subscribeNotifications()
    {
        JoynService.addSubscriber(new INotificationEvents()
        {
            @Override
            public void onSubscribeEvent()
            {
                // Subscribe to instant messaging and store and forward notifications
                ReportManagerAPI.debug(TAG, "subscribeEventMessageAdded");
                // Every added one-to-one message is passed on. The filtering of outgoing, already
                // displayed and open-chat messages happens inside showChatMessageNotification.
                ChatAPI.subscribeEventMessageAdded(new ChatAPI.EventMessageAddedCallback()
                {
                    @Override
                    public void onEventMessageAdded(ChatMessage chatMessage)
                    {
                        showChatMessageNotification(chatMessage);
                    }
                });

                // The message-updated callback feeds the undelivered-message path. It is attached
                // only if SMS is enabled in the self capabilities at the moment onSubscribeEvent
                // runs, so the capability is checked once per subscribe event and not per message.
                if (SelfCapabilities.isSMSEnabled()) {
                    ReportManagerAPI.debug(TAG, "subscribeEventMessageUpdated");
                    ChatAPI.subscribeEventMessageUpdated(new ChatAPI.EventMessageUpdatedCallback()
                    {
                        @Override
                        public void onEventMessageUpdated(ChatMessage chatMessage)
                        {
                            handleOnEventMessageUpdated(chatMessage);
                        }
                    });
                }

                // Subscribe to flash messages
                ReportManagerAPI.debug(TAG, "subscribeEventMessageAdded");
                // Flash messages in the foreground state bypass every notification preference and
                // go straight to the IChatManager dialog with the message id and content. In any
                // other state they go to showFlashMessageNotification, which applies the app-state
                // gate.
                FlashMessageAPI.subscribeEventMessageAdded(new FlashMessageAPI.EventMessageAddedCallback()
                {
                    @Override
                    public void onEventMessageAdded(final ChatMessage chatMessage)
                    {
                        // 2: application is in foreground
                        if (PlatformService.getApplicationState() == 2)
                        {
                            ChatManager.getInstance().showFlashMessageDialog(chatMessage.getId(), chatMessage.getContent());
                        }

                        else {
                            showFlashMessageNotification(chatMessage);
                        }
                    }
                });

                // Subscribe to group chat notifications
                ReportManagerAPI.debug(TAG, "subscribeEventGroupChatMessageAdded");
                // Group messages are routed with the group URI taken from the event. Group updates
                // carry it inside GroupChatInfo.
                GroupChatAPI.subscribeEventGroupChatMessageAdded(new GroupChatAPI.EventGroupChatMessageAddedCallback()
                {
                    @Override
                    public void onEventGroupChatMessageAdded(URI gcUri, GroupChatMessage gcMessage)
                    {
                        handleOnEventGroupChatMessageAdded(gcUri, gcMessage);
                    }
                });

                // Subscribe to group chat updated notifications
                ReportManagerAPI.debug(TAG, "subscribeEventGroupChatUpdated");
                GroupChatAPI.subscribeEventGroupChatUpdated(new GroupChatAPI.EventGroupChatUpdatedCallback()
                {
                    @Override
                    public void onEventGroupChatUpdated(GroupChatInfo gcInfo)
                    {
                        handleOnEventGroupChatUpdated(gcInfo);
                    }
                });
            }

            // Does nothing, so none of the callbacks attached in onSubscribeEvent are detached
            // here.
            @Override
            public void onUnsubscribeEvent() {
                // UNUSED
            }
        });
    }

    /**
     * Gate shared by every notification path here. Background uses the background preference and
     * foreground the foreground one. Any other state falls through the switch with ready left at
     * true. Example: foreground with foreground notifications switched off returns false, and each
     * handler then returns without building anything.
     */
    private static boolean isAppReadyForNotifications()
    {
        boolean ready = true;

        int applicationState = PlatformService.getApplicationState();
        switch (applicationState)
        {
            case 1: // background
                ready = Preferences.hasNotificationInBackground();
                break;
            case 2: // foreground
                ready = Preferences.hasNotificationInForeground();
                break;
        }

        return ready;
    }

    /**
     * Raises an "undelivered" notification for an outgoing message that timed out. Guards run in
     * order: app gate and chat-notification preference; XMS messages when the intercept_sms
     * configuration flag is off; incoming messages; any timeout state other than
     * TIMEOUT_STATE_TIMEOUT; and the undelivered-notification preference. Nothing is shown when
     * the peer's chat is the one currently open.
     */
    private static void handleOnEventMessageUpdated(final ChatMessage chatMessage)
    {
        ReportManagerAPI.debug(TAG, "handle onEventMessageUpdated: " + chatMessage.getContent() + " " + chatMessage.getTimeoutState());

        if (isAppReadyForNotifications() && Preferences.hasNotificationChat())
        {
            // check if notification was originated from XMS and if SMS interception is disabled
            if (chatMessage.getTech() == ChatMessage.Tech.TECH_XMS && !ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms"))
            {
                // reject undelivered messages notifications for SMS/MMS
                return;
            }

            if (chatMessage.getIncoming())
            {
                // message is not outgoing, return
                return;
            }

            if (chatMessage.getTimeoutState() != ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT)
            {
                // message is not timeout state, return
                return;
            }

            if (!Preferences.showUndeliveredMessagesNotification())
            {
                // 'Undelivered message' notification is disabled, return
                return;
            }

            final URI peer = chatMessage.getPeer();

            // The fetched Capabilities value is not read. Its callback only starts the
            // contact-data load, so the notification waits for two asynchronous steps in sequence.
            if (!ChatUtils.isCurrentChat(peer))
            {
                CapabilitiesManager.getInstance().fetchCapabilities(chatMessage.getPeer(), new ISpecificCapabilitiesListener()
                {
                    @Override
                    public void onCapabilitiesUpdate(Capabilities capabilities)
                    {
                        NotificationUtils.loadContactData(peer, new NotificationUtils.IContactDataLoadedCallback()
                        {
                            @Override
                            public void onDataLoaded(Contact contact, Bitmap photo)
                            {
                                // ignoreWarning is called inside the last callback, just before
                                // the notification is built, so it only happens on the path that
                                // actually shows the notification.
                                ChatAPI.ignoreWarning(peer);

                                showUndeliveredMessageNotification(chatMessage, contact, photo);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Entry point for incoming one-to-one messages. After the app gate and chat preference, it
     * drops XMS messages when the intercept_sms flag is off, messages that are not incoming,
     * messages already marked displayed, and messages for the chat that is open. What remains goes
     * through the contact load to the overload below.
     */
    private static void showChatMessageNotification(final ChatMessage chatMessage)
    {
        if (isAppReadyForNotifications() && Preferences.hasNotificationChat())
        {
            // check if notification was originated from XMS and if SMS interception is disabled
            if (chatMessage.getTech() == ChatMessage.Tech.TECH_XMS && !ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms"))
            {
                // reject notifications for SMS/MMS
                return;
            }

            if (!chatMessage.getIncoming())
            {
                // message is not incoming, return
                return;
            }

            if (chatMessage.getDisplayed())
            {
                // message is already displayed, return
                return;

            }

            if (ChatUtils.isCurrentChat(chatMessage.getPeer()))
            {
                // notification will not be displayed if the current chat is open
                return;
            }

            NotificationUtils.loadContactData(chatMessage.getPeer(), new NotificationUtils.IContactDataLoadedCallback()
            {
                @Override
                public void onDataLoaded(Contact contact, Bitmap photo)
                {
                    // A missing photo is replaced by the shared placeholder before the
                    // notification is built. The undelivered path has no such step and may end
                    // with no big icon.
                    final Bitmap photoToDraw = photo != null ? photo : NotificationUtils.getPlaceholder();

                    showChatMessageNotification(chatMessage, contact, photoToDraw);
                }
            });
        }
    }

    /**
     * Flash notifications apply only the app-state gate, not the chat-notification preference that
     * the other one-to-one paths also require.
     */
    private static void showFlashMessageNotification(final ChatMessage chatMessage) {
        if (!isAppReadyForNotifications())
        {
            // notifications are disabled, return
            return;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showChatMessageNotificationForPeer. chatMessage=" + chatMessage);

        // The message text serves as both ticker and body. The message id goes to the intent and
        // to the notification, where the regular chat path passes the peer's hashCode instead. The
        // unread count is -1.
        String messageText = chatMessage.getContent();
        int messageId = chatMessage.getId();
        URI peer = chatMessage.getPeer();

        // Get an intent for the flash message
        Intent statusIntent = StatusNotificationManager.getFlashMessageNotificationIntent(messageId, peer, messageText);

        // Create notification object
        BaseNotification notification = new ChatNotification(
                peer,
                chatMessage.getId(),
                BaseNotification.StatusNotificationID.NOTIFICATION_FLASH_IM,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                messageText,
                null,
                messageText,
                -1,
                statusIntent,
                -1);

        // Create notification
        StatusNotificationManager.createNotification(notification);
    }

    /**
     * Builds the undelivered notification keyed by the peer's hashCode. Its body is a fixed
     * generic string rather than the message content. Its intent opens the peer's chat using the
     * XMS tech from TechUtils rather than the message's own tech. The count is -1, as for flash
     * messages.
     */
    private static void showUndeliveredMessageNotification(ChatMessage chatMessage, Contact contact, Bitmap photo)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "show undelivered message notification. chatMessage=" + chatMessage);

        ContactNameFormatter.Params params = new ContactNameFormatter.Params().setPeer(chatMessage.getPeer()).setContact(contact);
        String peerName = ContactNameFormatter.start(params).toString();

        String ticker = WmcApplication.getContext().getString(R.string.chat_dialog_title_undelivered);
        String messageText = WmcApplication.getContext().getString(R.string.chat_dialog_message_undelivered_generic);
        ChatMessage.Tech xmsTech = TechUtils.getXmsTech();
        Intent statusIntent = StatusNotificationManager.getChatNotificationIntent(chatMessage.getPeer(), xmsTech);

        // Notification object
        BaseNotification notification = new Notification(chatMessage.getPeer().hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker,
                peerName,
                messageText,
                -1,
                statusIntent,
                -1);

        // notification large icon dimension
        int[] iconDimens = BitmapUtils.getLargeIconNotificationSize();
        // Scales only when there is a photo and both target dimensions are positive.
        // Bitmap.createScaledBitmap rejects a width or height of zero or less. Example: a reported
        // size of {0, 0} leaves the photo at its own size instead of throwing.
        if (photo != null && iconDimens[0] > 0 && iconDimens[1] > 0)
        {
            photo = Bitmap.createScaledBitmap(photo, iconDimens[0], iconDimens[1], true);
        }

        // With no photo the notification is created without a big icon.
        if (photo != null)
        {
            notification.setBigIcon(photo);
        }

        // Create notification
        StatusNotificationManager.createNotification(notification);
    }

    /**
     * Builds the one-to-one message notification. The body is the message content, or a fixed
     * no-preview string when previews are off. The ticker embeds the formatted peer name. The
     * count is the total unread chat messages narrowed to int. The intent carries the message's
     * own tech, and the notification is keyed by the peer's hashCode.
     */
    private static void showChatMessageNotification(final ChatMessage chatMessage, Contact contact, Bitmap photo)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showChatMessageNotificationForContact. chatMessage=" + chatMessage);

        ContactNameFormatter.Params params = new ContactNameFormatter.Params().setPeer(chatMessage.getPeer()).setContact(contact);
        String peerName = ContactNameFormatter.start(params).toString();
        String messageText = Preferences.displayPreviewInNotification() ?
                chatMessage.getContent() :
                WmcApplication.getContext().getString(R.string.notification_chat_no_preview_text);
        String ticker = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_chat_new_message, peerName);
        int count = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();
        Intent statusIntent = StatusNotificationManager.getChatNotificationIntent(chatMessage.getPeer(), chatMessage.getTech());

        // Notification object
        BaseNotification notification = new ChatNotification(
                chatMessage.getPeer(),
                chatMessage.getPeer().hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker,
                peerName,
                messageText,
                count,
                statusIntent,
                -1);

        // notification large icon dimension
        int[] iconDimens = BitmapUtils.getLargeIconNotificationSize();
        // Same guard as in the undelivered path: a non-positive icon size skips scaling. With the
        // placeholder substitution done before this call, photo is null here only when the
        // placeholder itself is null.
        if (photo != null && iconDimens[0] > 0 && iconDimens[1] > 0)
        {
            photo = Bitmap.createScaledBitmap(photo, iconDimens[0], iconDimens[1], true);
        }

        if (photo != null)
        {
            notification.setBigIcon(photo);
        }

        // Create notification
        StatusNotificationManager.createNotificationWithHistory(notification);
    }

    /**
     * Only updates whose state is GC_STATE_INVITED produce a notification. They also need the app
     * gate and the group-chat preference, and the group must not be the chat currently open.
     */
    private static void handleOnEventGroupChatUpdated(GroupChatInfo gcInfo)
    {
        if (isAppReadyForNotifications() && Preferences.hasNotificationGroupChat() && gcInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_INVITED)
        {
            if (ChatUtils.isCurrentChat(gcInfo.getUri()))
            {
                // notification will not be displayed if the current group chat is open
                return;
            }

            showInviteGroupChatMessageNotification(gcInfo);
        }
    }

    /**
     * Entry point for group messages. In order, it requires: the app gate and group-chat
     * preference, an incoming message, STATE_DELIVERED, a group that is not open, and a group that
     * is not muted. Any failed check returns without side effects.
     */
    private static void handleOnEventGroupChatMessageAdded(URI gcUri, final GroupChatMessage gcMessage)
    {
        if (isAppReadyForNotifications() && Preferences.hasNotificationGroupChat())
        {
            if (!gcMessage.getIncoming())
            {
                // message is not incoming, return
                return;
            }

            if (gcMessage.getState() != ChatMessage.State.STATE_DELIVERED)
            {
                // message wasn't delivered, return
                return;
            }

            if (ChatUtils.isCurrentChat(gcUri))
            {
                // notification will not be displayed if the current group chat is open
                return;
            }

            if (getInstance().isGroupChatMuted(gcUri))
            {
                // group chat is muted, return
                return;
            }

            // Delete mute conversation record from storage
            getInstance().deleteMuteGroupChat(gcUri);

            // The group info is fetched from the cache by URI and delivered through a callback.
            // The sender's contact is looked up only after the contact cache reports it is loaded,
            // so the notification can appear after two asynchronous waits.
            GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback()
            {
                @Override
                public void onGroupChatInfo(final GroupChatInfo gcInfo)
                {
                    ContactManager.getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
                        @Override
                        public void onCacheLoaded() {
                            // The listener removes itself on its first call, so it does not stay
                            // registered for later cache-loaded events after this message's
                            // notification.
                            ContactManager.getInstance().unsubscribeCacheLoaded(this);

                            // The sender is looked up by the message's from URI. The formatter
                            // below also gets that URI alongside the contact.
                            Contact contact = ContactUtils.getCachedContact(gcMessage.getFrom());

                            showGroupChatMessageNotification(contact, gcInfo, gcMessage);
                        }
                    });
                }
            }, gcUri);
        }
    }

    /**
     * Builds the group message notification keyed by the group URI's hashCode. The title is the
     * group subject. The body comes from the group-message string with the sender name and the
     * entry's text preview, or from a no-preview string when previews are off. The count is the
     * total unread chat messages, and it is posted with history like one-to-one messages.
     */
    private static void showGroupChatMessageNotification(Contact contact, GroupChatInfo gcInfo, GroupChatMessage gcMessage)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showGroupChatMessageNotification. gcMessage=" + gcMessage);

        ContactNameFormatter.Params params = new ContactNameFormatter.Params().setPeer(gcMessage.getFrom()).setContact(contact);
        String peerName = ContactNameFormatter.start(params).toString();

        String ticker = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_chat_new_message, peerName);
        String groupChatSubject;
        // TextUtils.isEmpty is true for both a null and an empty subject, and either one gets the
        // default start-group-chat title.
        if (TextUtils.isEmpty(gcInfo.getSubject()))
        {
            groupChatSubject = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
        }
        else
        {
            groupChatSubject = gcInfo.getSubject();
        }
        String groupChatMessageEntryPreview = Preferences.displayPreviewInNotification() ?
                WmcApplication.getContext().getString(R.string.notification_groupchat_message, peerName, new GroupChatMessageEntry(gcMessage).getTextPreview()) :
                WmcApplication.getContext().getString(R.string.notification_group_chat_no_preview_text);
        int count = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();

        URI gcUri = gcInfo.getUri();
        Intent statusIntent = StatusNotificationManager.getGroupChatNotificationIntent(gcInfo);

        // Notification object
        BaseNotification notification = new GroupChatNotification(
                gcInfo,
                gcUri,
                gcUri.hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker,
                groupChatSubject,
                groupChatMessageEntryPreview,
                count,
                statusIntent,
                -1);

        // Create notification
        StatusNotificationManager.createNotificationWithHistory(notification);
    }

    /**
     * Builds the invite notification. Its text comes from the untitled-invite string when the
     * subject is null or empty, otherwise from the invite string with the subject. That same text
     * is both ticker and body, while the title is always the default start-group-chat string. It
     * is posted with createNotification, not the history variant used for group messages.
     */
    private static void showInviteGroupChatMessageNotification(GroupChatInfo gcInfo)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showInviteGroupChatMessageNotification. GC subject=" + gcInfo.getSubject());

        String groupChatInviteText;
        if (TextUtils.isEmpty(gcInfo.getSubject()))
        {
            groupChatInviteText = WmcApplication.getContext().getString(R.string.notification_untitled_groupchat_invite);
        }
        else
        {
            groupChatInviteText = WmcApplication.getContext().getString(R.string.notification_groupchat_invite, gcInfo.getSubject());
        }
        String ticker = groupChatInviteText;
        String groupChatSubject = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
        int count = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();
        Intent statusIntent = StatusNotificationManager.getGroupChatNotificationIntent(gcInfo);

        // Notification object
        BaseNotification notification = new GroupChatNotification(
                gcInfo,
                gcInfo.getUri(),
                gcInfo.getUri().hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                BaseActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker,
                groupChatSubject,
                groupChatInviteText,
                count,
                statusIntent,
                -1);

        // Create notification
        StatusNotificationManager.createNotification(notification);
    }
}
