/*
 * Builds and posts Android status-bar notifications for app events such as messages, file
 * transfers and system notices, choosing ticker, sound, vibration, lights and style for each.
 * createNotification routes each event by its status ID to a builder method that fills the shared
 * static sBuilder, then attaches a PendingIntent, builds the notification and posts it. IM and
 * flash-IM events are also collected in sClusteredNotificationContent, and once two or more are
 * pending, a grouped summary takes over their alerts. sNotificationList holds back repeated alerts
 * for the same notification within a short window. The builder state is shared, so the
 * synchronized methods serialize building and posting on the class lock.
 */
package com.calmetra.wmc.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigPictureStyle;
import android.support.v4.app.NotificationCompat.BigTextStyle;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.support.v4.app.NotificationManagerCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.media.ringtones.CustomRingtonesManager;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.StringFormatter;

import it.fastweb.tryllo.R;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class StatusNotificationManager {

	/**
	 * How a notification should alert; each builder method switches on it. MUTE reaches every
	 * default branch and so gets no ticker, sound or vibration. MUTE_WITH_TICKER gets its ticker
	 * only in notificationSimple and acts like MUTE everywhere else. PLAY_INCALL_SOUND is the
	 * default type while a VoIP or CS call is active.
	 */
	public enum StatusNotificationType {
		MUTE, MUTE_WITH_TICKER, VIBRATE, PLAY_SOUND, PLAY_SOUND_AND_VIBRATE, PLAY_INCALL_SOUND
	};

	/**
	 * Notifications that recently alerted, at most one entry per unique ID;
	 * shouldDisplayNotification uses it to hold back a repeat alert within 6000 ms.
	 */
	private static List<BaseNotification> sNotificationList = Collections.synchronizedList(new ClusteredNotificationList<BaseNotification>());

	/**
	 * Pending IM and flash-IM notifications, ordered from least to most recently posted. Its size
	 * decides whether a cluster summary is shown, and its entries become the summary's lines.
	 */
	protected static List<BaseNotification> sClusteredNotificationContent = Collections.synchronizedList(new ClusteredNotificationList<BaseNotification>());
	/**
	 * Builder shared by every build step: each notification method replaces it with a new builder,
	 * and createNotification then reads it to set the content intent and build. Those steps
	 * therefore must not interleave across threads.
	 */
	protected static NotificationCompat.Builder sBuilder;
	protected static NotificationCompat.Builder sOngoingCallBuilder;

	protected static ISpecificContactUpdateCallback sCallback = null;
	protected static Object sLockCallNotification = new Object();

	/**
	 * Posts with the default alert type (in-call sound during a call, otherwise sound and
	 * vibration), without forced display and with clustering allowed.
	 */
	public static void createNotification(BaseNotification notification) {
		createNotification(notification, getDefaultStatusNotificationType(), false, true, false, false);
	}

	public static void createNotification(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay) {
		createNotification(notification, notificationType, alwaysDisplay, true, false, false);
	}

	/**
	 * Main entry: builds the notification for its status ID, posts it, then refreshes the cluster
	 * summary. alwaysDisplay bypasses the repeat-alert window, and setGroup puts IM notifications
	 * into the MESSAGE group. rebuild marks a re-post of a notification that is already listed,
	 * which is neither added to the cluster list again nor allowed to alert.
	 */
	public static synchronized void createNotification(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay, boolean allowClusterNotification, boolean setGroup,
													   boolean rebuild) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "StatusNotificationManager",
			"Create notification | type=" + notification.getStatusNotificationID().name());
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(WmcApplication.getContext());

		ReportManagerAPI.debug("StatusNotificationManager", "Notification: " + notification);
		Intent resultIntent;
		switch (notification.getStatusNotificationID()) {
			case NOTIFICATION_VOWIFI:
			case NOTIFICATION_REGISTER_ID:
			case NOTIFICATION_APP_UPGRADE:
			case NOTIFICATION_AUDIO_RECORD:
			case NOTIFICATION_CONTENT_SHARE:
			case NOTIFICATION_PERMISSION_NEEDED:
			case NOTIFICATION_FCD_NEW_RCS_CONTACTS:
				// These notices are built ongoing, so the user cannot swipe them away; a rebuild
				// passes shouldNotify false, so it never alerts again.
				resultIntent = notificationSimple(notification, notificationType, alwaysDisplay, true, !rebuild);
				break;
			case NOTIFICATION_UNDELIVERED_MESSAGES:
				resultIntent = notificationUndeliveredMessages(notification, notificationType, alwaysDisplay, false, !rebuild);
				break;
			case NOTIFICATION_IM:
				// Skipping the add on rebuild keeps sClusteredNotificationContent unchanged while
				// rebuildSingleNotifications iterates over it; adding would remove and re-append
				// the entry in the middle of that iteration.
				if (!rebuild) {
					addNotificationToClusteredList(notification);
				}
				// Only the first pending message alerts on its own. Example: with one message
				// pending the size is 1, so the single notification may sound. When a second
				// message arrives the size is 2, so it stays silent and the cluster summary below
				// carries the alert.
				resultIntent = notificationIm(notification, notificationType, alwaysDisplay, setGroup, sClusteredNotificationContent.size() < 2 && !rebuild);
				break;
			case NOTIFICATION_FLASH_IM:
				if (!rebuild) {
					addNotificationToClusteredList(notification);
				}
				resultIntent = notificationFlashIm(notification, notificationType, alwaysDisplay, sClusteredNotificationContent.size() < 2 && !rebuild);
				break;
			// Call notifications are not built here and return without posting.
			case NOTIFICATION_CALL_ID:
			case NOTIFICATION_CS_CALL_ID:
			case NOTIFICATION_CONFERENCE_ID:
				return;
			// Every other status ID, NOTIFICATION_FT included, is logged and dropped without
			// posting.
			default:
				ReportManagerAPI.warn("StatusNotificationManager", "invalid notification type");
				return;
		}

		// Reads the sBuilder that the branch above has just filled, so this step must follow the
		// switch.
		PendingIntent resultPendingIntent = getPendingIntentFromNotification(notification, resultIntent);
		sBuilder.setContentIntent(resultPendingIntent);
		android.app.Notification androidNotification = getExpandableWearNotification(notification);
		setSpecialFlags(androidNotification, notification);
		// IM, flash-IM and VoWiFi notifications are posted under their own unique ID, so several
		// can coexist. Every other type uses the ordinal of its status ID, so a new notice of that
		// type replaces the previous one.
		switch (notification.getStatusNotificationID()) {
			case NOTIFICATION_VOWIFI:
			case NOTIFICATION_IM:
			case NOTIFICATION_FLASH_IM:
				notificationManager.notify(notification.getUniqueID(), androidNotification);
				ReportManagerAPI.debug("StatusNotificationManager", "Notification sent: " + notification.getUniqueID() + " notification: " + androidNotification);
				break;
			default:
				notificationManager.notify(notification.getStatusNotificationID().ordinal(), androidNotification);
				ReportManagerAPI.debug("StatusNotificationManager", "Notification sent: " + notification.getStatusNotificationID().name() + " notification: " + androidNotification);
				break;
		}

		// Build the clustered notification with the correct content and send it to the notification manager
		if (allowClusterNotification) {
			// Order matters here. The single notifications are cancelled first, then re-posted
			// silently in the MESSAGE group on Jelly Bean MR1 and later. The summary is built last
			// because each rebuild replaces sBuilder. Below that SDK level the singles stay
			// cancelled and only the summary remains.
			if (sClusteredNotificationContent.size() > 1) {
				cancelSingleNotifications();
				if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
					// rebuildSingleNotifications re-enters createNotification on the same thread,
					// which works because the class lock is reentrant. It passes
					// allowClusterNotification false, so no nested summary is built.
					rebuildSingleNotifications();
				}
				// The single notification was built with shouldNotify false and so was never
				// recorded; this call records it and applies the repeat window, letting the
				// summary alert instead.
				resultIntent = createClusteredNotification(notification, notificationType, alwaysDisplay, true);
				resultPendingIntent = getPendingIntentFromNotification(notification, resultIntent);
				sBuilder.setContentIntent(resultPendingIntent);
				androidNotification = sBuilder.build();
				// 1003 is the fixed ID of the cluster summary, matched by the cancel calls here
				// and in cancelNotification.
				notificationManager.notify(1003, androidNotification);
				ReportManagerAPI.debug("StatusNotificationManager", "Create clustered notification: " + androidNotification);
			} else {
				// With at most one message pending there is nothing to group, so any leftover
				// summary is removed.
				notificationManager.cancel(1003);
				ReportManagerAPI.debug("StatusNotificationManager", "Cancel clustered notification: " + androidNotification);
			}
		}
	}

	/**
	 * Removes the individual notification of each pending clustered message by its unique ID and
	 * leaves the list itself intact.
	 */
	private static void cancelSingleNotifications() {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(WmcApplication.getContext());
		for (BaseNotification notification : sClusteredNotificationContent) {
			notificationManager.cancel(notification.getUniqueID());
		}
	}

	/**
	 * Re-posts each pending message as MUTE with alwaysDisplay, group and rebuild set, so it stays
	 * silent, joins the group under the summary and is not added to the list again.
	 */
	private static void rebuildSingleNotifications() {
		for (BaseNotification notification : sClusteredNotificationContent) {
			createNotification(notification, StatusNotificationType.MUTE, true, false, true, true);
		}
	}

	/**
	 * Returns PLAY_INCALL_SOUND while either a VoIP or a CS call is active, otherwise
	 * PLAY_SOUND_AND_VIBRATE.
	 */
	private static StatusNotificationType getDefaultStatusNotificationType() {
		return !CallsManager.getInstance().isOnVoipCall() && !CallsCSManager.getInstance().isOnCsCall() ? StatusNotificationType.PLAY_SOUND_AND_VIBRATE : StatusNotificationType.PLAY_INCALL_SOUND;
	}

	private static void setSpecialFlags(android.app.Notification androidNotification, BaseNotification notification) {
		// In case of special requirements, there are some cases where certain flags should be enabled in the resulting notification
		if (androidNotification != null && notification != null) {
			switch (notification.getStatusNotificationID()) {
				case NOTIFICATION_PERMISSION_NEEDED:
					// Dismiss the notification when the user taps it
					androidNotification.flags = android.app.Notification.FLAG_AUTO_CANCEL;
					break;
			}
		}
	}

	/**
	 * Keeps one entry per notification, as judged by equals, with the most recent arrival at the
	 * end; createClusteredNotification relies on this order to list the newest first.
	 */
	public static synchronized void addNotificationToClusteredList(BaseNotification notification) {
		// An already listed notification is moved to the end of the list
		if (sClusteredNotificationContent.contains(notification)) {
			sClusteredNotificationContent.remove(notification);
			sClusteredNotificationContent.add(notification);
		} else {
			sClusteredNotificationContent.add(notification);
		}
	}

	/**
	 * Builds a notice in big-text style so long text can expand. When display is false the ticker
	 * is still set, but sound and vibration are dropped.
	 */
	private static synchronized Intent notificationSimple(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay, boolean setOngoing,
														  boolean shouldNotify) {
		boolean display = true;
		// Because of short-circuiting, shouldDisplayNotification, which also records the
		// notification in sNotificationList, runs only when shouldNotify is true, so a rebuild
		// leaves the repeat window untouched.
		if (!shouldNotify || !shouldDisplayNotification(notification, alwaysDisplay)) {
			display = false;
		}

		sBuilder =
			new NotificationCompat.Builder(WmcApplication.getContext())
				.setOngoing(setOngoing)
				.setSmallIcon(notification.getSmallIcon())
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getText())
				.setColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.messageNotificationBackgroundColor)));
		BigTextStyle mBigTextStyle = new BigTextStyle();
		mBigTextStyle.bigText(notification.getText());
		sBuilder.setStyle(mBigTextStyle);

		switch (notificationType) {
			case MUTE_WITH_TICKER:
				sBuilder.setTicker(notification.getTicker());
				break;

			case PLAY_SOUND:
				sBuilder.setTicker(notification.getTicker()).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null);
				break;

			case VIBRATE:
				// The pattern is in milliseconds: wait 100, vibrate 250, pause 100, vibrate 500.
				// The array {0} holds only a zero delay, so a suppressed alert does not vibrate.
				sBuilder.setTicker(notification.getTicker()).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0});
				break;

			case PLAY_SOUND_AND_VIBRATE:
				sBuilder.setTicker(notification.getTicker()).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0});
				break;

			// MUTE and PLAY_INCALL_SOUND land here, so notices built during a call get no ticker,
			// sound or vibration.
			default:
				break;
		}
		return notification.getIntent();
	}

	/**
	 * Works like notificationSimple, but the notice is never ongoing, shows a large icon when one
	 * exists, and handles the in-call alert type.
	 */
	private static synchronized Intent notificationUndeliveredMessages(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay,
																	   boolean setOngoing, boolean shouldNotify) {
		boolean display = true;
		if (!shouldNotify || !shouldDisplayNotification(notification, alwaysDisplay)) {
			display = false;
		}

		sBuilder =
			new NotificationCompat.Builder(WmcApplication.getContext())
				.setOngoing(setOngoing)
				.setSmallIcon(notification.getSmallIcon())
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getText())
				.setColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.messageNotificationBackgroundColor)));

		if (notification.getBigIcon() != null) {
			sBuilder.setLargeIcon(notification.getBigIcon());
		}

		BigTextStyle mBigTextStyle = new BigTextStyle();
		mBigTextStyle.bigText(notification.getText());
		sBuilder.setStyle(mBigTextStyle);

		switch (notificationType) {
			case PLAY_SOUND:
				sBuilder.setTicker(notification.getTicker()).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null);
				break;

			case VIBRATE:
				sBuilder.setTicker(notification.getTicker()).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0});
				break;

			case PLAY_SOUND_AND_VIBRATE:
				sBuilder.setTicker(notification.getTicker()).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0});
				break;

			// During a call the default sound is set and vibration is turned off, and a silent
			// ringer returns at once. On a CS call the sound is played directly instead of being
			// attached. Otherwise the call notification sound goes on STREAM_VOICE_CALL, unless
			// the sound preference is off or display is false.
			case PLAY_INCALL_SOUND:
				sBuilder.setTicker(notification.getTicker()).setDefaults(android.app.Notification.DEFAULT_SOUND).setVibrate(new long[]{0});
				AudioManager audioManager = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
					if (CallsCSManager.getInstance().isOnCsCall()) {
						CallUtils.SoundUtils.playNotificationSound();
					} else {
						sBuilder.setSound(Preferences.getNotificationPlaySound() && display
							? CallUtils.SoundUtils.getCallNotificationSound()
							: null, AudioManager.STREAM_VOICE_CALL);
					}
				} else {
					return notification.getIntent();
				}
				break;

			default:
				break;
		}
		return notification.getIntent();
	}

	/**
	 * Builds the single message notification, then sets or clears the MESSAGE group; setGroup is
	 * true on the rebuild path, which places the single under the cluster summary.
	 */
	private static Intent notificationIm(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay, boolean setGroup, boolean shouldNotify) {
		Intent intent = createSingleNotification(notification, notificationType, alwaysDisplay, shouldNotify);
		if (setGroup) {
			sBuilder.setGroup("MESSAGE");
		} else {
			sBuilder.setGroup(null);
		}
		return intent;
	}

	private static Intent notificationFlashIm(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay,
											  boolean shouldNotify) {
		return createSingleNotification(notification, notificationType, alwaysDisplay, shouldNotify);
	}

	/**
	 * Builds one IM or flash-IM notification with lights that turn on for 1000 ms and off for 1000
	 * ms in the theme's message light colour. It then adds file-transfer, location or chat picture
	 * styling, chosen by runtime type.
	 */
	private static synchronized Intent createSingleNotification(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay, boolean shouldNotify) {
		int colorID = BaseActivity.getAttributeId(R.attr.messageNotificationLightColor);

		boolean display = false;
		// Because of short-circuiting, a notification with shouldNotify false is not recorded in
		// the repeat window.
		if (shouldNotify && shouldDisplayNotification(notification, alwaysDisplay)) {
			display = true;
		}
		sBuilder = new NotificationCompat.Builder(WmcApplication.getContext()).setOngoing(false)
			.setLargeIcon(notification.getBigIcon()).setSmallIcon(notification.getSmallIcon())
			.setContentTitle(notification.getTitle())
			.setContentText(notification.getText())
			.setNumber(notification.getNumber())
			.setColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.messageNotificationBackgroundColor)));

		switch (notificationType) {
			case PLAY_SOUND:
				sBuilder.setTicker(notification.getTicker()).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				break;
			case VIBRATE:
				sBuilder.setTicker(notification.getTicker()).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0}).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				break;
			case PLAY_SOUND_AND_VIBRATE:
				sBuilder.setTicker(notification.getTicker()).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0}).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				break;
			case PLAY_INCALL_SOUND:
				sBuilder.setTicker(notification.getTicker()).setDefaults(android.app.Notification.DEFAULT_SOUND |
					android.app.Notification.DEFAULT_LIGHTS).setVibrate(new long[]{0}).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				AudioManager audioManager = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
					if (CallsCSManager.getInstance().isOnCsCall()) {
						CallUtils.SoundUtils.playNotificationSound();
					} else {
						sBuilder.setSound(Preferences.getNotificationPlaySound() && display
								? CallUtils.SoundUtils.getCallNotificationSound()
								: null, AudioManager.STREAM_VOICE_CALL);
					}
				} else {
					// Returning here with the ringer silent skips the file-transfer actions and
					// picture styles below.
					return notification.getIntent();
				}
				break;
			default:
				break;
		}
		// While a download runs, an indeterminate progress bar is shown. Unless the transfer is
		// auto-accepted, Accept and Reject actions are added, and these broadcast the transfer ID
		// and file path to NotificationBroadcastReceiver.
		if (notification instanceof FileTransferNotification) {
			FileTransferNotification ftNot = ((FileTransferNotification) notification);
			if (!ftNot.isFinishDownload()) {
				sBuilder.setProgress(0, 0, true);
				if (!ftNot.isFTAutoAccept()) {
					Intent mAccept = getGenericAcceptIntent(ftNot.getFTID(), ftNot.getFilePath());
					if (mAccept != null) mAccept.putExtra("notification_is_group_chat", false);

					Intent mReject = getGenericRejectIntent(ftNot.getFTID(), ftNot.getFilePath());
					if (mReject != null) mReject.putExtra("notification_is_group_chat", false);

					// Accept and reject both use the transfer ID as request code and stay distinct
					// only because their actions differ. FLAG_UPDATE_CURRENT refreshes the extras
					// of this transfer's own pending accept or reject.
					PendingIntent mPendingIntentAccept = PendingIntent.getBroadcast(WmcApplication.getContext(),
																					ftNot.getFTID(),
																					mAccept,
																					PendingIntent.FLAG_UPDATE_CURRENT);
					PendingIntent mPendingIntentReject = PendingIntent.getBroadcast(WmcApplication.getContext(),
																					ftNot.getFTID(),
																					mReject,
																					PendingIntent.FLAG_UPDATE_CURRENT);
					sBuilder.addAction(R.drawable.joyn_black_ic_menu_done_white,
						WmcApplication.getContext().getString(R.string.dialog_accept),
						mPendingIntentAccept);
					sBuilder.addAction(R.drawable.joyn_black_ic_remove_icon,
						WmcApplication.getContext().getString(R.string.dialog_reject),
						mPendingIntentReject);
					if (ftNot.getBigPicureStyle() != null) {
						BigPictureStyle mBigPictureStyle = new BigPictureStyle();
						mBigPictureStyle.setSummaryText(ftNot.getText());
						mBigPictureStyle.bigPicture(ftNot.getBigPicureStyle());
						sBuilder.setStyle(mBigPictureStyle);
					}
				}

			} else if (ftNot.isFinishDownloadWithSuccess() && !TextUtils.isEmpty(ftNot.getFilePath())) {

				// After a successful download with a path, an image is decoded at a reduced sample
				// size, or a video gets a mini thumbnail. The bitmap is shown as the big picture
				// and stored on the notification. OutOfMemoryError is caught so the notification
				// still posts, without a picture.
				if (MimeTypeUtils.isImageMediaType(ftNot.getFileName())) {
					try {
						BigPictureStyle mBigPictureStyle = new BigPictureStyle();

						Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(ftNot.getFilePath(), 300, 100);
						if (bmp != null) {
							mBigPictureStyle.setSummaryText(ftNot.getText());
							mBigPictureStyle.bigPicture(bmp);
							notification.setBigPicureStyle(bmp);
							sBuilder.setStyle(mBigPictureStyle);
						}

					} catch (OutOfMemoryError e) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "StatusNotificationManager", "Error creating bigStyle bitmap");
					}

				} else if (MimeTypeUtils.isVideoMediaType(ftNot.getFileName())) {
					try {
						BigPictureStyle mBigPictureStyle = new BigPictureStyle();

						Bitmap bmp = ThumbnailUtils.createVideoThumbnail(ftNot.getFilePath(), MediaStore.Video.Thumbnails.MINI_KIND);
						if (bmp != null) {
							mBigPictureStyle.setSummaryText(ftNot.getText());
							mBigPictureStyle.bigPicture(bmp);
							notification.setBigPicureStyle(bmp);
							sBuilder.setStyle(mBigPictureStyle);
						}
					} catch (OutOfMemoryError e) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "StatusNotificationManager", "Error creating bigStyle bitmap from video");
					}
				}
			}

		} else if (notification instanceof GroupFileTransferNotification) {

			// Handled the same way as the one-to-one case; the only difference is that the
			// group-chat extra on both action intents is true.
			GroupFileTransferNotification ftNot = ((GroupFileTransferNotification) notification);
			if (!ftNot.isFinishDownload()) {
				sBuilder.setProgress(0, 0, true);
				if (!ftNot.isFTAutoAccept()) {
					Intent mAccept = getGenericAcceptIntent(ftNot.getFTID(), ftNot.getFilePath());
					if (mAccept != null) mAccept.putExtra("notification_is_group_chat", true);

					Intent mReject = getGenericRejectIntent(ftNot.getFTID(), ftNot.getFilePath());
					if (mReject != null) mReject.putExtra("notification_is_group_chat", true);

					// As in the one-to-one case, the transfer ID as request code plus
					// FLAG_UPDATE_CURRENT keeps each group transfer's pending accept and reject
					// separate from those of earlier transfers.
					PendingIntent mPendingIntentAccept = PendingIntent.getBroadcast(WmcApplication.getContext(),
																					ftNot.getFTID(),
																					mAccept,
																					PendingIntent.FLAG_UPDATE_CURRENT);
					PendingIntent mPendingIntentReject = PendingIntent.getBroadcast(WmcApplication.getContext(),
																					ftNot.getFTID(),
																					mReject,
																					PendingIntent.FLAG_UPDATE_CURRENT);
					sBuilder.addAction(R.drawable.joyn_black_ic_menu_done_white,
						WmcApplication.getContext().getString(R.string.dialog_accept),
						mPendingIntentAccept);
					sBuilder.addAction(R.drawable.joyn_black_ic_remove_icon,
						WmcApplication.getContext().getString(R.string.dialog_reject),
						mPendingIntentReject);
					if (ftNot.getBigPicureStyle() != null) {
						BigPictureStyle mBigPictureStyle = new BigPictureStyle();
						mBigPictureStyle.setSummaryText(ftNot.getText());
						mBigPictureStyle.bigPicture(ftNot.getBigPicureStyle());
						sBuilder.setStyle(mBigPictureStyle);
					}
				}
			} else if (ftNot.isFinishDownloadWithSuccess() && !TextUtils.isEmpty(ftNot.getFilePath())) {

				if (MimeTypeUtils.isImageMediaType(ftNot.getFileName())) {
					try {
						BigPictureStyle mBigPictureStyle = new BigPictureStyle();

						Bitmap bmp = BitmapUtils.decodeSampledBitmapFromFile(ftNot.getFilePath(), 300, 100);
						if (bmp != null) {
							mBigPictureStyle.setSummaryText(ftNot.getText());
							mBigPictureStyle.bigPicture(bmp);
							notification.setBigPicureStyle(bmp);
							sBuilder.setStyle(mBigPictureStyle);
						}

					} catch (OutOfMemoryError e) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "StatusNotificationManager", "Error creating bigStyle bitmap");
					}

				} else if (MimeTypeUtils.isVideoMediaType(ftNot.getFileName())) {
					try {
						BigPictureStyle mBigPictureStyle = new BigPictureStyle();

						Bitmap bmp = ThumbnailUtils.createVideoThumbnail(ftNot.getFilePath(), MediaStore.Video.Thumbnails.MINI_KIND);
						if (bmp != null) {
							mBigPictureStyle.setSummaryText(ftNot.getText());
							mBigPictureStyle.bigPicture(bmp);
							notification.setBigPicureStyle(bmp);
							sBuilder.setStyle(mBigPictureStyle);
						}
					} catch (OutOfMemoryError e) {
						ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "StatusNotificationManager", "Error creating bigStyle bitmap from video");
					}
				}
			}

		} else if (notification instanceof LocationNotification && notification.getBigPicureStyle() != null) {
			// Location and chat notifications get a big picture only when one is already attached
			// to them.
			LocationNotification ltNot = ((LocationNotification) notification);
			BigPictureStyle mBigPictureStyle = new BigPictureStyle();
			mBigPictureStyle.setSummaryText(ltNot.getText());
			mBigPictureStyle.bigPicture(ltNot.getBigPicureStyle());
			sBuilder.setStyle(mBigPictureStyle);
		} else if ((notification instanceof ChatNotification || notification instanceof GroupChatNotification)
			&& notification.getBigPicureStyle() != null) {
			BigPictureStyle mBigPictureStyle = new BigPictureStyle();
			mBigPictureStyle.setSummaryText(notification.getText());
			mBigPictureStyle.bigPicture(notification.getBigPicureStyle());
			sBuilder.setStyle(mBigPictureStyle);
		}

		return notification.getIntent();
	}

	/**
	 * Builds an explicit broadcast to NotificationBroadcastReceiver; its action string is what
	 * keeps it apart from the accept intent that uses the same request code.
	 */
	private static Intent getGenericRejectIntent(final int ftID, String filePath) {
		Intent mReject = new Intent(WmcApplication.getContext(), NotificationBroadcastReceiver.class);
		mReject.setAction("notification_ft_reject");
		mReject.putExtra("notification_ft_id", ftID);
		mReject.putExtra("notification_ft_file_path", filePath);

		return mReject;
	}

	/**
	 * Mirrors getGenericRejectIntent with the accept action.
	 */
	private static Intent getGenericAcceptIntent(final int ftID, String filePath) {
		Intent mAccept = new Intent(WmcApplication.getContext(), NotificationBroadcastReceiver.class);
		mAccept.setAction("notification_ft_accept");
		mAccept.putExtra("notification_ft_id", ftID);
		mAccept.putExtra("notification_ft_file_path", filePath);

		return mAccept;
	}

	/**
	 * Builds the cluster summary: a count title, the group-chat icon, the triggering
	 * notification's clustered string as text, and an inbox of recent messages. It returns the
	 * intent for the recent list, except on the silent-ringer path below.
	 */
	private static synchronized Intent createClusteredNotification(BaseNotification notification, StatusNotificationType notificationType, boolean alwaysDisplay,
																   boolean shouldNotify) {
		String title = "";

		// The title shows the count when getNumber is positive and a variant without a count
		// otherwise; the same check fills the content info.
		if (notification.getNumber() > 0) {
			title = WmcApplication.getContext().getString(R.string.notification_title_joyn_chat_messages, notification.getNumber());
		} else {
			title = WmcApplication.getContext().getString(R.string.notification_title_joyn_chat_messages_no_count);
		}
		int colorID = BaseActivity.getAttributeId(R.attr.messageNotificationLightColor);

		boolean display = false;
		if (shouldNotify && shouldDisplayNotification(notification, alwaysDisplay)) {
			display = true;
		}
		sBuilder = new NotificationCompat.Builder(WmcApplication.getContext())
			.setOngoing(false)
			.setLargeIcon(BitmapFactory.decodeResource(WmcApplication.getContext().getResources(), BaseActivity.getAttributeId(R.attr.applicationGroupChatNotificationIcon)))
			.setSmallIcon(notification.getSmallIcon())
			.setContentInfo(notification.getNumber() > 0 ? "" + notification.getNumber() : "")
			.setContentTitle(title).setContentText(notification.getClusteredString())
			.setNumber(notification.getNumber())
			.setColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.messageNotificationBackgroundColor)));

		switch (notificationType) {
			case PLAY_SOUND:
				sBuilder.setTicker(title).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				break;
			case VIBRATE:
				sBuilder.setTicker(title).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0}).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				break;
			case PLAY_SOUND_AND_VIBRATE:
				sBuilder.setTicker(title).setSound(Preferences.getNotificationPlaySound() && display
					? getRingtoneNotification(notification)
					: null).setVibrate(Preferences.getNotificationVibrate() && display
					? new long[]{0x0064,
					0x00FA,
					0x0064,
					0x01F4} : new long[]{0}).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				break;
			case PLAY_INCALL_SOUND:
				// Unlike the single builders, this sets no default sound and plays nothing on a CS
				// call, so the summary stays quiet during one.
				sBuilder.setTicker(notification.getTicker()).setVibrate(new long[]{0}).setLights(CompatibilityUtils.getColor(colorID), 1000, 1000);
				final AudioManager audioManager = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
				final int ringerMode = audioManager.getRingerMode();
				if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
					if (!CallsCSManager.getInstance().isOnCsCall()) {
						sBuilder.setSound(Preferences.getNotificationPlaySound() && display
								? CallUtils.SoundUtils.getCallNotificationSound()
								: null, AudioManager.STREAM_VOICE_CALL);
					}
				} else {
					// Returning here skips the inbox style, the group-summary flag and the
					// recent-list intent, so the summary is posted as a plain notification that
					// opens the triggering notification's intent.
					return notification.getIntent();
				}
				break;
			default:
				break;
		}

		InboxStyle mInboxStyle = new InboxStyle();

		int count = 0;
		// Walks from the end of the list, newest first. Each line is added before the check, so at
		// most six lines appear. Example: with ten messages pending, lines are added as count goes
		// from 1 to 6, and the loop stops when count reaches 6.
		for (ListIterator<BaseNotification> it = sClusteredNotificationContent.listIterator(sClusteredNotificationContent.size()); it.hasPrevious(); ) {
			BaseNotification not = it.previous();
			mInboxStyle.addLine(not.getClusteredString());
			if (++count > 5) {
				break;
			}
		}

		mInboxStyle.setSummaryText(" ");
		sBuilder.setStyle(mInboxStyle);
		// The group-summary flag together with the MESSAGE group lets the system bundle the
		// rebuilt single notifications under this summary.
		sBuilder.setGroup("MESSAGE");
		sBuilder.setGroupSummary(true);

		return IntentCreator.Base.createRecentIntent(WmcApplication.getContext());
	}

	private static android.app.Notification getExpandableWearNotification(BaseNotification notification) {
		android.app.Notification androidNotification = null;
		switch (notification.getStatusNotificationID()) {
			// NOTIFICATION_IM falls through into default, so it both adds wear actions and builds
			// from sBuilder.
			case NOTIFICATION_IM:
				addWearActions(notification);
			default:
				androidNotification = sBuilder.build();
				break;
			case NOTIFICATION_FT:
				addWearActions(notification);
				break;
		}
		return androidNotification;
	}

	/**
	 * The flag passed to openChat is true while a CS or VoIP call is active.
	 */
	public static Intent getChatNotificationIntent(URI chatContact, ChatMessage.Tech tech) {
		return IntentCreator.Chat.openChat(WmcApplication.getContext(), chatContact, tech, CallsCSManager.getInstance().isOnCsCall() || CallsManager.getInstance().isOnVoipCall());
	}

	public static Intent getFlashMessageNotificationIntent(int id, URI dial, String text) {
		return IntentCreator.FlashMessage.openDialogForMessage(WmcApplication.getContext(), id, dial, text);
	}

	/**
	 * Counts unread entries of every kind that the recent-module history filter lets through.
	 */
	public static long getTotalChatMessagesUnreadCount() {
		return HistoryAPI.getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType.ALL,
													ChatManager.getInstance().getHistoryFilterForRecentModule(false));
	}

	public static Intent getGroupChatNotificationIntent(GroupChatInfo mGroupChat) {
		return IntentCreator.Chat.openGroupChat(WmcApplication.getContext(), mGroupChat);
	}

	/**
	 * Builds a probe Notification from the ID pair and uses it to remove the matching cluster
	 * entry by equals, then cancels with the same ID scheme used when posting. IM and VoWiFi
	 * cancel summary 1003 as well, while flash-IM leaves it in place.
	 */
	public static synchronized void cancelNotification(int id, BaseNotification.StatusNotificationID mID) {
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(WmcApplication.getContext());
		Notification notification = new Notification(id, mID);
		sClusteredNotificationContent.remove(notification);

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "StatusNotificationManager",
			"Cancel notification | type=" + notification.getStatusNotificationID().name());
		switch (mID) {
			case NOTIFICATION_VOWIFI:
			case NOTIFICATION_IM:
				notificationManager.cancel(notification.getUniqueID());
				notificationManager.cancel(1003);
				break;
			case NOTIFICATION_FLASH_IM:
				notificationManager.cancel(notification.getUniqueID());
				break;
			default:
				notificationManager.cancel(mID.ordinal());
				break;
		}
	}

	/**
	 * Decides whether a notification may alert, and records it. Example with alwaysDisplay false
	 * and an entry stamped 0 for the same unique ID: at now 4000, 4000 is below 6000, so the
	 * result is false and the old entry stays. At now 7000 the old entry is replaced and the
	 * result is true.
	 */
	protected static synchronized boolean shouldDisplayNotification(BaseNotification notification, boolean alwaysDisplay) {
		for (BaseNotification notify : sNotificationList) {
			// This check ignores notify, so a VoWiFi notification is refused whenever the list
			// holds any entry at all, and can alert only when the list is empty.
			if (notification.getStatusNotificationID().ordinal() == BaseNotification.StatusNotificationID.NOTIFICATION_VOWIFI.ordinal()) {
				return false;
			}

			if (notification.getUniqueID() != notify.getUniqueID()) {
				continue;
			}

			final long currentTimeStamp = System.currentTimeMillis();
			if (currentTimeStamp - notify.getTimeStamp() < 6000 && !alwaysDisplay) {
				return false;
			}

			// Breaking right after the remove ends the for-each before its iterator would step
			// over the changed list.
			sNotificationList.remove(notify);
			break;
		}

		sNotificationList.add(notification);
		return true;
	}

	/**
	 * Call notifications use the current time, truncated to int, as request code. The first
	 * PendingIntent is cancelled and then requested again, so a fresh one replaces any matching
	 * earlier one. Other notifications use their unique ID with FLAG_UPDATE_CURRENT, giving one
	 * PendingIntent per notification whose extras follow the latest intent.
	 */
	protected static PendingIntent getPendingIntentFromNotification(BaseNotification notification, Intent resultIntent) {
		PendingIntent resultPendingIntent;

		if (notification instanceof CallNotification) {
			CallNotification callNotification = (CallNotification) notification;

			if (callNotification.isUpdateNotification()) {
				resultPendingIntent =
					PendingIntent.getActivity(WmcApplication.getContext(), (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				resultPendingIntent.cancel();
				resultPendingIntent =
					PendingIntent.getActivity(WmcApplication.getContext(), (int) System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				resultPendingIntent = PendingIntent.getActivity(WmcApplication.getContext(), (int) System.currentTimeMillis(), resultIntent, 0);
				resultPendingIntent.cancel();
				resultPendingIntent = PendingIntent.getActivity(WmcApplication.getContext(), (int) System.currentTimeMillis(), resultIntent, 0);
			}
		} else {
			resultPendingIntent = PendingIntent.getActivity(WmcApplication.getContext(), notification.getUniqueID(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		return resultPendingIntent;
	}

	/**
	 * Uses the contact's own notification sound when the peer's cached contact has one. Otherwise,
	 * and for other notification types, it falls back to the general notification sound.
	 */
	protected static Uri getRingtoneNotification(BaseNotification baseNotification) {
		Uri notification = null;
		if (baseNotification instanceof ChatNotification || baseNotification instanceof FileTransferNotification) {
			final URI peer = ((ChatNotification) baseNotification).getPeer();
			Contact contact = ContactUtils.getCachedContact(peer);
			if (contact != null) notification =
				CustomRingtonesManager.getInstance().getContactNotificationSound(contact.getReference());
		}

		if (notification == null) {
			notification = CustomRingtonesManager.getInstance().getGeneralNotificationsSound();
		}
		return notification;
	}

	/**
	 * Loads up to 21 recent history entries for the notification's chat, formats them as text on
	 * the notification and then posts it; without a peer it posts at once. The lookup is
	 * asynchronous, so posting happens in the callback, which posts even when entries is null.
	 */
	public static void createNotificationWithHistory(final BaseNotification notification) {

		URI peer = null;

		// The types are checked in this order, so an object that matches more than one takes the
		// first branch.
		if (notification instanceof FileTransferNotification) {
			peer = ((FileTransferNotification) notification).getPeer();
		} else if (notification instanceof GroupFileTransferNotification) {
			peer = ((GroupFileTransferNotification) notification).getGcURI();
		} else if (notification instanceof LocationNotification) {
			peer = ((LocationNotification) notification).getPeer();
		} else if (notification instanceof ChatNotification) {
			peer = ((ChatNotification) notification).getPeer();
		} else if (notification instanceof GroupChatNotification) {
			peer = ((GroupChatNotification) notification).getGcURI();
		}

		if (peer == null) {
			createNotification(notification, getDefaultStatusNotificationType(), false, true, false, false);
			return;
		}

		HistoryFilter filter = new HistoryFilter();
		filter.setUri(peer);
		filter.setTypes(ChatManager.getInstance().getHistoryFilter(false));
		filter.setOffset(0);
		filter.setCount(21);

		HistoryAPI.loadHistoryFiltered(new HistoryAPI.HistoryLoadedCallback() {
			@Override public void onHistoryLoaded(List<Entry> entries) {
				if (entries != null) {
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "StatusNotificationManager",
						"onHistoryLoaded message count=" + entries.size());
					SpannableStringBuilder historyText = new SpannableStringBuilder();
					int count = entries.size();
					int start = 0;

					// A full page means older entries exist, so the oldest one is replaced by an ellipsis
					if (count == 21) {
						// Example: with 21 entries loaded, entries 1 to 20 follow the ellipsis
						// line; with 5 loaded, all five are shown, starting from index 0.
						start = 1;
						historyText.append("\u2026\n");
					}
					if (count > 0) {
						for (int i = start; i < count; i++) {
							Entry entry = entries.get(i);
							// Entries are separated by a blank line, and the first one shown gets
							// no separator.
							if (i != start) {
								historyText.append("\n\n");
							}
							if (entry.isIncoming()) {
								URI uri;
								// Entries of types 2 and 16 carry FileTransferInfo data, and the
								// sender named there is used instead of the entry peer.
								if (entry.getType() == 2 ||
									entry.getType() == 16) {
									FileTransferInfo ftData =
										(FileTransferInfo) entry.getData();
									uri = ftData.getFrom();
								} else {
									uri = entry.getPeer();
								}
								ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params()
									.setPeer(uri)
									.setFirstNameStyle(StringFormatter.Style.BOLD)
									.setSurnameStyle(StringFormatter.Style.BOLD);
								CharSequence name = ContactNameFormatter.start(nameParams);
								historyText.append(name).append(" ");
							} else {
								String label = WmcApplication.getContext().
									getString(R.string.android_wear_contact_you);
								CharSequence name =
									StringFormatter.format(label, StringFormatter.Style.BOLD);
								historyText.append(name).append(" ");
							}

							String text;
							// Types 2 and 16 show a fixed details string instead of a text
							// preview.
							if (entry.getType() == 2) {
								text = WmcApplication.getContext().
									getString(R.string.feature_filetransfer_details);
							} else if (entry.getType() == 16) {
								text = WmcApplication.getContext().
									getString(R.string.feature_locationshare_details);
							} else {
								text = entry.getTextPreview();
							}
							historyText.append(text);
						}
						notification.setHistory(historyText);
					}
				}
				// Posted with the default settings whether or not any history was found.
				createNotification(notification,
					getDefaultStatusNotificationType(),
					false,
					true,
					false,
					false);
			}
		}, filter, false);
	}

	/**
	 * Only writes a debug log for FT and IM notifications and leaves the builder unchanged.
	 */
	private static void addWearActions(BaseNotification notification) {
		if (notification.getStatusNotificationID() == BaseNotification.StatusNotificationID.NOTIFICATION_FT ||
			notification.getStatusNotificationID() == BaseNotification.StatusNotificationID.NOTIFICATION_IM) {
			ReportManagerAPI.debug("StatusNotificationManager", "smart watch not available");
		}
	}
}
