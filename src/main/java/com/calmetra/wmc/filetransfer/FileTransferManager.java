/*
 * Turns file-transfer events from FileTransferAPI into status-bar notifications, and also hands
 * out a lazily created IFileTransferManager singleton and binds the file-transfer setting keys.
 * Both event subscriptions feed one handler, which drops the event on the first filter that fails:
 * app state, SMS interception, auto-accept, direction, the open chat, and group or 1-1
 * preferences. An event that passes is routed as a vCard, a sticker or a generic file. Each route
 * checks the shared sNotifications map to skip a state it has already shown, then loads the
 * contact (and group info for group chats) asynchronously. It then builds the notification and
 * gives it to StatusNotificationManager.createNotificationWithHistory.
 */
package com.calmetra.wmc.filetransfer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;

import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.GroupChatInfoCache;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.ChatNotification;
import com.calmetra.wmc.notifications.FileTransferNotification;
import com.calmetra.wmc.notifications.GroupChatNotification;
import com.calmetra.wmc.notifications.GroupFileTransferNotification;
import com.calmetra.wmc.notifications.NotificationUtils;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

/**
 * Every member is static, so the notification path needs no instance; the object returned by
 * getInstance is a separate FileTransferManagerImpl.
 */
@KeepProguard
public class FileTransferManager {
  /**
   * Log tag for the ReportManagerAPI.debug calls in the single-chat, vCard and group file-transfer
   * builders.
   */
  private static final String TAG = "FileTransferManager";

  /**
   * Volatile so that a thread reading a non-null value in the unlocked check of getInstance also
   * sees the fully constructed object.
   */
  private static volatile IFileTransferManager sInstance;

  public static IFileTransferManager getInstance() {
    // Double-checked locking: the outer check avoids taking the lock once the instance exists.
    if (sInstance == null) {
      synchronized (FileTransferManager.class) {
        // The second check inside the lock stops two threads that both saw null from each creating
        // an instance.
        if (sInstance == null) {
          sInstance = new FileTransferManagerImpl();
        }
      }
    }

    return sInstance;
  }

  /**
   * Registers eight setting keys with SettingsManager, one call per key; what binding does is
   * defined by SettingsManager.
   */
  public static void bindSettings() {
    SettingsManager.getInstance().bindSetting("setting_file_transfer");
    SettingsManager.getInstance().bindSetting("setting_roaming_file_transfer");
    SettingsManager.getInstance().bindSetting("setting_resize_size");
    SettingsManager.getInstance().bindSetting("setting_video_resize_size");
    SettingsManager.getInstance().bindSetting("setting_record_hd_video");
    SettingsManager.getInstance().bindSetting("setting_image_cache_size");
    SettingsManager.getInstance().bindSetting("setting_image_cache_clear");
    SettingsManager.getInstance().bindSetting("setting_received_sent_files_folder");
  }

  /**
   * Subscribe for notifications.
   */
  public static void subscribeNotifications() {
    // Incoming and state-changed events share one handler, so the same transfer can arrive several
    // times as its state moves on; entryAlreadyExists is what keeps a repeated state from
    // notifying twice.
    FileTransferAPI.subscribeIncomingFileTransferEvent(new FileTransferAPI.EventFileTransferIncomingCallback() {
      @Override
      public void onEventIncomingFileTransfer(FileTransferInfo fileTransfer, int msgDisposition) {
        // The message disposition argument is not used.
        handleFileTransferEvent(fileTransfer);
      }
    });

    FileTransferAPI.subscribeFileTransferStateChangedEvent(new FileTransferAPI.EventFileTransferStateChangedCallback() {
      @Override
      public void onEventFileTransferStateChanged(FileTransferInfo fileTransfer) {
        handleFileTransferEvent(fileTransfer);
      }
    });
  }

  /**
   * Each check below returns early, so the order matters: a transfer is routed to a notification
   * builder only after it passes every filter.
   */
  private static void handleFileTransferEvent(FileTransferInfo fileTransfer) {
    // Check whether the user wants notifications in the current application state
    if (!isAppReadyForNotifications()) {
      // Nothing is recorded in sNotifications on this path, so a later event for the same transfer
      // is judged afresh when the app state allows notifications.
      return;
    }

    // Intercept SMS chat messages must be enabled in configurations
    if (fileTransfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS &&
        !ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms")) {
      // Transfers over the XMS tech are notified only when the "intercept_sms" flag under
      // "Configurations" is enabled.
      return;
    }

    // Don't send notification for pending transfers if auto accept is enabled
    if (Preferences.getFtAutoAcceptCfg() && fileTransfer.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
      // Returning before the dedup step leaves no entry for the pending state, so the transfer's
      // next state is still treated as new.
      return;
    }

    // Do not create new messages for outgoing files or files that were already displayed
    if (!fileTransfer.isIncoming() || fileTransfer.isDisplayed()) {
      // Runs before any map lookup, so outgoing or already displayed transfers never create
      // entries in sNotifications.
      return;
    }

    // Don't show notification if chat is being visualized on screen and screen is not locked
    if (ChatManager.getInstance().getCurrentChat() != null &&
        ChatManager.getInstance().getCurrentChat().hashCode() == fileTransfer.getPeer().hashCode()) {
      // The lock state is read only when the open chat's hashCode matches the peer's; a locked
      // screen still lets the notification through.
      boolean isScreenLocked = DeviceUtils.isScreenLocked();
      if (!isScreenLocked) {
        return;
      }
    }

    // Check if it is a group chat
    if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
      // Check if we want to receive notifications for group chats
      if (!Preferences.hasNotificationGroupChat()) {
        // Group transfers need the group-chat notification preference; 1-1 transfers use the
        // separate chat preference in the else branch.
        return;
      }

      // Check if group chat is muted
      if (ChatManager.getInstance().isGroupChatMuted(fileTransfer.getPeer())) {
        // A muted group stops here, so deleteMuteGroupChat below runs only after isGroupChatMuted
        // has returned false for this peer.
        return;
      }

      // Remove the group chat's mute entry
      ChatManager.getInstance().deleteMuteGroupChat(fileTransfer.getPeer());
    } else { // 1-1 chat
      // Check if we want to receive notifications for 1-1 chats
      if (!Preferences.hasNotificationChat()) return;
    }

    // A vCard is recognised from the file name taken from the path, while a sticker is recognised
    // from the declared file type; the vCard test runs first, so it wins if both would match.
    final String fileName = FileStore.filename(fileTransfer.getFilePath());
    if (MimeTypeUtils.isVCardType(fileName)) {
      showVcardNotification(fileTransfer);
    } else if (MimeTypeUtils.isStickerType(fileTransfer.getFileType())) {
      showStickerNotification(fileTransfer);
    } else {
      showFileTransferNotification(fileTransfer);
    }
  }

  /**
   * Displays a notification when a single or group chat vcard transfer is received
   */
  private static void showVcardNotification(final FileTransferInfo fileTransfer) {
    // The module flag is checked before entryAlreadyExists, so with vCards disabled no entry is
    // recorded and nothing is shown.
    if (!ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "vcards_enabled")) return;
    // All three routes share sNotifications, keyed by transfer id, so a transfer suppressed here
    // is suppressed whatever its type.
    if (entryAlreadyExists(fileTransfer)) return;

    if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
      // Two asynchronous steps: first the group info is fetched for the group URI, then the
      // builder waits for the contact cache so the sender can be resolved.
      GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
        @Override
        public void onGroupChatInfo(final GroupChatInfo groupChatInfo) {
          ContactManager.getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
              // The listener unregisters itself before doing its work, so it does not stay
              // subscribed for later cache loads.
              ContactManager.getInstance().unsubscribeCacheLoaded(this);
              // In a group the peer is the group URI, so the sender is looked up by getFrom
              // instead.
              Contact contact = ContactUtils.getCachedContact(fileTransfer.getFrom());
              showVcardGroupChatNotification(fileTransfer, groupChatInfo, contact);
            }
          });
        }
      }, fileTransfer.getPeer());
    } else {
      // For 1-1 chats the contact and photo are loaded together, and the callback builds the
      // notification.
      NotificationUtils.loadContactData(fileTransfer.getPeer(), new NotificationUtils.IContactDataLoadedCallback() {
        @Override
        public void onDataLoaded(Contact contact, Bitmap photo) {
          // A missing photo is replaced by the shared placeholder bitmap before it reaches the
          // builder.
          Bitmap smallIcon = photo != null ? photo : NotificationUtils.getPlaceholder();
          showVcardSingleChatNotification(fileTransfer, contact, smallIcon);
        }
      });
    }
  }

  /**
   * Displays a notification when a single or group chat media type sticker is received
   */
  private static void showStickerNotification(final FileTransferInfo fileTransfer) {
    // Same dedup and group or 1-1 split as the vCard route, minus the module flag.
    if (entryAlreadyExists(fileTransfer)) return;

    if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
      GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
        @Override
        public void onGroupChatInfo(final GroupChatInfo groupChatInfo) {
          ContactManager.getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
              ContactManager.getInstance().unsubscribeCacheLoaded(this);
              Contact contact = ContactUtils.getCachedContact(fileTransfer.getFrom());
              showStickerGroupChatNotification(fileTransfer, groupChatInfo, contact);
            }
          });
        }
      }, fileTransfer.getPeer());
    } else {
      NotificationUtils.loadContactData(fileTransfer.getPeer(), new NotificationUtils.IContactDataLoadedCallback() {
        @Override
        public void onDataLoaded(Contact contact, Bitmap photo) {
          Bitmap smallIcon = photo != null ? photo : NotificationUtils.getPlaceholder();
          showStickerSingleChatNotification(fileTransfer, contact, smallIcon);
        }
      });
    }
  }

  /**
   * Displays a notification when a single or group chat file transfer is received
   */
  private static void showFileTransferNotification(final FileTransferInfo fileTransfer) {
    // Same flow as the sticker route; only the final builders differ.
    if (entryAlreadyExists(fileTransfer)) return;

    if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
      GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
        @Override
        public void onGroupChatInfo(final GroupChatInfo groupChatInfo) {
          ContactManager.getInstance().subscribeCacheLoaded(new IContactCacheLoadedCallback() {
            @Override
            public void onCacheLoaded() {
              ContactManager.getInstance().unsubscribeCacheLoaded(this);
              Contact contact = ContactUtils.getCachedContact(fileTransfer.getFrom());
              showGroupChatFileTransferNotification(fileTransfer, groupChatInfo, contact);
            }
          });
        }
      }, fileTransfer.getPeer());
    } else {
      NotificationUtils.loadContactData(fileTransfer.getPeer(), new NotificationUtils.IContactDataLoadedCallback() {
        @Override
        public void onDataLoaded(Contact contact, Bitmap photo) {
          Bitmap smallIcon = photo != null ? photo : NotificationUtils.getPlaceholder();
          showSingleChatFileTransferNotification(fileTransfer, contact, smallIcon);
        }
      });
    }
  }

  /**
   * State 1 uses the background preference and state 2 the foreground one; any other value leaves
   * the result true, so notifications are allowed.
   */
  private static boolean isAppReadyForNotifications() {
    boolean result = true;

    // 1 = background, 2 = foreground
    switch (PlatformService.getApplicationState()) {
      case 1:
        result = Preferences.hasNotificationInBackground();
        break;

      case 2:
        result = Preferences.hasNotificationInForeground();
        break;
    }
    return result;
  }

  /**
   * True for a failed transfer (as FileTransferUtils decides) or a completed one; passed to the
   * file-transfer notifications as their finished flag.
   */
  private static boolean isFinished(FileTransferInfo fileTransfer) {
    return FileTransferUtils.isFailed(fileTransfer) ||
        fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED;
  }

  /**
   * Last state notified per transfer id; nothing in this class removes entries, so it grows with
   * each new transfer seen.
   */
  private static SparseArrayCompat<FileTransferInfo> sNotifications = new SparseArrayCompat<>();

  /**
   * Returns true only when the stored state equals the incoming one. A first sighting stores the
   * transfer and returns false. A different state returns false but replaces the stored entry only
   * if the stored state is none of idle, pending accept, transferring or transfer queue. Example:
   * stored TRANSFERRING, event TRANSFERRED gives false with TRANSFERRING kept, so a second
   * TRANSFERRED event also gives false.
   */
  private static boolean entryAlreadyExists(FileTransferInfo ftInfo) {
    FileTransferInfo history = sNotifications.get(ftInfo.getId());
    if (history == null) {
      sNotifications.put(ftInfo.getId(), ftInfo);
    } else if (history.getState() == ftInfo.getState()) {
      return true;
    } else {
      if (history.getState() != FileTransferInfo.State.FT_STATE_IDLE &&
          history.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT &&
          history.getState() != FileTransferInfo.State.FT_STATE_TRANSFERRING &&
          history.getState() != FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE) {
        sNotifications.put(ftInfo.getId(), ftInfo);
      }
    }

    // Both the first-sighting and changed-state branches reach here, so the caller goes on to
    // build a notification.
    return false;
  }

  /**
   * Displays a notification for received single vcard file
   */
  private static void showVcardSingleChatNotification(FileTransferInfo fileTransfer, Contact contact, Bitmap smallIcon) {
    // The peer's hashCode is passed to the notification, the same value the open-chat check in
    // handleFileTransferEvent compares against.
    ReportManagerAPI.debug(TAG, "showSingleVcardNotification. peer=" + fileTransfer.getPeer());

    // Get display name
    String displayName = ContactNameFormatter.start(new ContactNameFormatter.Params().setPeer(fileTransfer.getPeer()).setContact(contact)).toString();

    // Get notification ticker text
    String tickerText = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_vcard_transfer, displayName);

    // Get total unread messages counter
    int totalChatUnread = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();

    // Build chat tap action intent
    final Intent tapIntent = StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(),
        TechUtils.toChatTech(fileTransfer.getTech()));

    // The subject is a fixed vCard label, whatever the file name.
    String subject = WmcApplication.getContext().getResources()
        .getString(R.string.notification_ft_media_vcard);

    // Create chat notification
    BaseNotification notification = new FileTransferNotification(fileTransfer.getId(), fileTransfer.getPeer(),
        fileTransfer.getFileName(), FileStore.fullpath(fileTransfer.getFilePath()), isFinished(fileTransfer),
        fileTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, fileTransfer.getPeer().hashCode(),
        BaseNotification.StatusNotificationID.NOTIFICATION_IM,
        BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), tickerText, displayName, subject, totalChatUnread, tapIntent, -1);

    // The cast holds because the notification was just built as a FileTransferNotification; only
    // the transferred state sets the success flag.
    if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
      ((FileTransferNotification) notification).setFinishDownloadWithSuccess(true);
    }

    // Set contact photo
    if (smallIcon != null) {
      // The photo is scaled only when both reported dimensions are positive; otherwise the
      // unscaled bitmap is kept and still used.
      int[] size = BitmapUtils.getLargeIconNotificationSize();
      if (size[0] > 0 && size[1] > 0) {
        smallIcon = Bitmap.createScaledBitmap(smallIcon, size[0], size[1], true);
      }
    }

    // Separate null check because the scaling block is skipped when smallIcon arrives null.
    if (smallIcon != null) {
      notification.setBigIcon(smallIcon);
    }

    // Create notification
    StatusNotificationManager.createNotificationWithHistory(notification);
  }

  /**
   * Displays a notification for received group chat vcard file
   */
  private static void showVcardGroupChatNotification(FileTransferInfo fileTransfer, GroupChatInfo groupChatInfo,
                                                     Contact contact) {
    // Get display name
    String sender = ContactNameFormatter.start(new ContactNameFormatter.Params().setPeer(fileTransfer.getFrom()).setContact(contact)).toString();

    // Get ticker text
    String tickerText = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_vcard_transfer, sender);

    // Get unread messages
    int totalChatUnread = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();

    // Create notification
    Intent tapIntent = groupChatInfo == null ?
        StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(), TechUtils.toChatTech(fileTransfer.getTech())) :
        StatusNotificationManager.getGroupChatNotificationIntent(groupChatInfo);
    // Get subject text
    String subject = groupChatInfo == null || TextUtils.isEmpty(groupChatInfo.getSubject()) ?
        WmcApplication.getContext().getString(R.string.recent_start_group_chat) :
        groupChatInfo.getSubject();

    // Get text
    String fileContentLabel = MimeTypeUtils.getMediaTypeDescription(fileTransfer.getFileType(),
        fileTransfer.getFileName());
    // The body joins the sender and the media description. The tap intent falls back to a plain
    // chat intent, and the subject to a generic string, when group info is null or has no subject.
    String text = WmcApplication.getContext().getResources()
        .getString(R.string.localnotification_default_title_message_format, sender, fileContentLabel);

    // Group vCard notifications carry no transfer state and no large icon, unlike the 1-1 vCard
    // path.
    BaseNotification notification = new GroupChatNotification(groupChatInfo, fileTransfer.getPeer(), fileTransfer.getPeer().hashCode(),
        BaseNotification.StatusNotificationID.NOTIFICATION_IM,
        BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), tickerText, subject, text, totalChatUnread, tapIntent, -1);

    // Create notification
    StatusNotificationManager.createNotificationWithHistory(notification);
  }

  /**
   * Displays a notification for received sticker
   */
  private static void showStickerSingleChatNotification(FileTransferInfo fileTransfer, Contact contact, Bitmap smallIcon) {
    // Get display name
    String sender = ContactNameFormatter.start(new ContactNameFormatter.Params().setPeer(fileTransfer.getPeer()).setContact(contact)).toString();

    // Get ticker text
    String tickerText = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_sticker_transfer, sender);

    // Get unread messages
    int totalChatUnread = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();

    // Create notification
    Intent tapIntent = StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(),
        TechUtils.toChatTech(fileTransfer.getTech()));
    // Stickers in 1-1 chats use a plain ChatNotification with a fixed sticker text, so no progress
    // or finished state is shown.
    BaseNotification notification = new ChatNotification(fileTransfer.getPeer(), fileTransfer.getPeer().hashCode(),
        BaseNotification.StatusNotificationID.NOTIFICATION_IM,
        BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), tickerText, sender,
        WmcApplication.getContext().getResources().getString(R.string.notification_ft_media_sticker_v2), totalChatUnread, tapIntent, -1);

    // Set picture
    int[] size = BitmapUtils.getLargeIconNotificationSize();
    // If either dimension is zero or less, the unscaled photo is used as the large icon.
    if (smallIcon != null && size[0] > 0 && size[1] > 0) {
      smallIcon = Bitmap.createScaledBitmap(smallIcon, size[0], size[1], true);
    }

    if (smallIcon != null) {
      notification.setBigIcon(smallIcon);
    }

    // Create notification
    StatusNotificationManager.createNotificationWithHistory(notification);
  }

  /**
   * Displays a notification for received group chat sticker
   */
  private static void showStickerGroupChatNotification(FileTransferInfo fileTransfer, GroupChatInfo groupChatInfo,
                                                     Contact contact) {
    // Get display name
    String sender = ContactNameFormatter.start(new ContactNameFormatter.Params().setPeer(fileTransfer.getFrom()).setContact(contact)).toString();

    // Get ticker text
    String tickerText = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_sticker_transfer, sender);

    // Get unread messages
    int totalChatUnread = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();

    // Create notification
    Intent tapIntent = groupChatInfo == null ?
        StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(), TechUtils.toChatTech(fileTransfer.getTech())) :
        StatusNotificationManager.getGroupChatNotificationIntent(groupChatInfo);
    // Get subject text
    String subject = groupChatInfo == null || TextUtils.isEmpty(groupChatInfo.getSubject()) ?
        WmcApplication.getContext().getString(R.string.recent_start_group_chat) :
        groupChatInfo.getSubject();

    // Get text
    String fileContentLabel = MimeTypeUtils.getMediaTypeDescription(fileTransfer.getFileType(),
        fileTransfer.getFileName());
    // Identical to the group vCard builder apart from the sticker ticker string.
    String text = WmcApplication.getContext().getResources()
        .getString(R.string.localnotification_default_title_message_format, sender, fileContentLabel);

    // Uses the same GroupChatNotification type as group vCards, keyed by the group peer's
    // hashCode.
    BaseNotification notification = new GroupChatNotification(groupChatInfo, fileTransfer.getPeer(), fileTransfer.getPeer().hashCode(),
        BaseNotification.StatusNotificationID.NOTIFICATION_IM,
        BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), tickerText, subject, text, totalChatUnread, tapIntent, -1);

    // Create notification
    StatusNotificationManager.createNotificationWithHistory(notification);
  }

  /**
   * Displays a notification for received single chat file transfer
   */
  private static void showSingleChatFileTransferNotification(FileTransferInfo fileTransfer, Contact contact, Bitmap smallIcon) {
    // Unlike the vCard path, this builder adds the transfer's thumbnail as a big-picture style.
    ReportManagerAPI.debug(TAG, "showSingleChatFileTransferMessageNotification. peer=" + fileTransfer.getPeer());

    // Get display name
    String displayName = ContactNameFormatter.start(new ContactNameFormatter.Params().setPeer(fileTransfer.getPeer()).setContact(contact)).toString();

    // Get thumbnail
    Bitmap extraPicture = null;
    // The thumbnail is decoded on the calling thread; BitmapFactory.decodeFile returns null for a
    // missing or undecodable file, and then no big picture is set.
    String thumbPath = FileStore.fullpath(fileTransfer.getThumbnailPath());
    if (thumbPath != null) {
      extraPicture = BitmapFactory.decodeFile(thumbPath);
    }

    // Get notification ticker text
    String tickerText = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_file_transfer, displayName);

    // Get total unread messages counter
    int totalChatUnread = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();

    // Build chat tap action intent
    final Intent chatTapAction = StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(),
        TechUtils.toChatTech(fileTransfer.getTech()));

    // The subject describes the media type from the file type and name instead of a fixed label.
    String subject = MimeTypeUtils.getMediaTypeDescription(fileTransfer.getFileType(), fileTransfer.getFileName());

    // Create chat notification
    BaseNotification notification = new FileTransferNotification(fileTransfer.getId(), fileTransfer.getPeer(),
        fileTransfer.getFileName(), FileStore.fullpath(fileTransfer.getFilePath()), isFinished(fileTransfer),
        fileTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, fileTransfer.getPeer().hashCode(),
        BaseNotification.StatusNotificationID.NOTIFICATION_IM,
        BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), tickerText, displayName, subject, totalChatUnread,
        chatTapAction, -1);

    // Marks a completed download; failed transfers are flagged finished through isFinished but do
    // not get this success flag.
    if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
      ((FileTransferNotification) notification).setFinishDownloadWithSuccess(true);
    }

    // Set contact photo
    int[] size = BitmapUtils.getLargeIconNotificationSize();
    // Unlike the vCard path, the photo is used only when it can be scaled. For example, a reported
    // size of {0, 0} leaves this notification with no large icon at all.
    if (smallIcon != null && size[0] > 0 && size[1] > 0) {
      notification.setBigIcon(Bitmap.createScaledBitmap(smallIcon, size[0], size[1], true));
    }

    // Set extra picture and styling
    if (extraPicture != null) {
      // Applied last, after the large icon, and only when the thumbnail decoded.
      notification.setBigPicureStyle(extraPicture);
    }

    // Create notification
    StatusNotificationManager.createNotificationWithHistory(notification);
  }

  /**
   * Displays a notification for received group chat file transfer
   */
  private static void showGroupChatFileTransferNotification(FileTransferInfo fileTransfer, GroupChatInfo groupChatInfo,
                                                           Contact contact) {
    // The group builder takes no photo argument, so these notifications show the thumbnail but no
    // large icon.
    ReportManagerAPI.debug(TAG, "showGroupChatFileTransferNotification. from=" + fileTransfer.getFrom());

    // Get display name
    String sender = ContactNameFormatter.start(new ContactNameFormatter.Params().setPeer(fileTransfer.getFrom()).setContact(contact)).toString();

    // Get thumbnail
    Bitmap bigpicture = null;
    // Same thumbnail handling as the single-chat builder: a null decode result means no
    // big-picture style.
    String thumbPath = FileStore.fullpath(fileTransfer.getThumbnailPath());
    if (thumbPath != null) {
      bigpicture = BitmapFactory.decodeFile(thumbPath);
    }

    // Get ticker text
    String tickerText = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_file_transfer, sender);

    // Get unread messages
    int totalGroupChatUnread = (int) StatusNotificationManager.getTotalChatMessagesUnreadCount();

    // Build tap action intent
    Intent tapIntent = groupChatInfo == null ?
        StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(), TechUtils.toChatTech(fileTransfer.getTech())) :
        StatusNotificationManager.getGroupChatNotificationIntent(groupChatInfo);
    // Get subject text
    String subject = groupChatInfo == null || TextUtils.isEmpty(groupChatInfo.getSubject()) ?
        WmcApplication.getContext().getString(R.string.recent_start_group_chat) :
        groupChatInfo.getSubject();

    // Get text
    String fileContentLabel = MimeTypeUtils.getMediaTypeDescription(fileTransfer.getFileType(),
        fileTransfer.getFileName());
    // The body names the sender because the title is the group subject.
    String text = WmcApplication.getContext().getResources()
        .getString(R.string.localnotification_default_title_message_format, sender, fileContentLabel);

    // Unlike the vCard and sticker group builders, this one keeps the transfer id, sender, file
    // path, finished and accepted flags.
    BaseNotification notification = new GroupFileTransferNotification(fileTransfer.getId(), groupChatInfo, fileTransfer.getPeer(),
        fileTransfer.getFrom(), fileTransfer.getFileName(), FileStore.fullpath(fileTransfer.getFilePath()), isFinished(fileTransfer),
        fileTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT, fileTransfer.getPeer().hashCode(),
        BaseNotification.StatusNotificationID.NOTIFICATION_IM,
        BaseActivity.getAttributeId(R.attr.applicationNotificationIcon), tickerText, subject, text, totalGroupChatUnread,
        tapIntent, -1);

    // The cast matches the GroupFileTransferNotification constructed just above.
    if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
      ((GroupFileTransferNotification) notification).setFinishDownloadWithSuccess(true);
    }

    // Set extra picture and styling
    if (bigpicture != null) {
      // The big-picture style is the only image this group notification gets.
      notification.setBigPicureStyle(bigpicture);
    }

    // Create notification
    StatusNotificationManager.createNotificationWithHistory(notification);
  }
}
