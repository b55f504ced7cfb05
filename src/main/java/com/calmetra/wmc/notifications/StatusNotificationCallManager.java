/*
 * Builds, posts and cancels the system notifications for calls and conferences.
 * createCallNotification loads the peer's contact data and then hands off to
 * createCallNotificationForContact. That method resolves a display name and a scaled avatar and
 * passes a CallNotification to notificationCall. notificationCall reads the live call or
 * conference state to pick a title and timer, chooses a builder by CallNotificationState, applies
 * ticker, sound and vibration, and gives the builder to launchNotification to post. Static state
 * ties the steps together: sCallback holds the one contact-change subscription,
 * sOngoingCallBuilder holds the builder for the ongoing state, and sLockCallNotification
 * serialises posting. The cancel methods must use the same id and tag scheme that
 * launchNotification posts with.
 */
package com.calmetra.wmc.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.ISpecificContactUpdateCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Class responsible for managing all call notification related status, such as creation or cancellation.
 *
 */
public class StatusNotificationCallManager extends StatusNotificationManager {

	private static final String TAG = "StatusNotificationCallManager";

	/**
	 * Notification state
	 */
	public enum CallNotificationState {
		/**
		 * Ordinals double as notification ids. UPGRADE_CALL_OR_CONFERENCE is posted with id
		 * ordinal(), which is 2, and cancelNotificationByState(state) cancels by ordinal().
		 * Reordering or inserting constants therefore changes which ids are posted and cancelled.
		 * CONTENT_SHARE is logged and dropped by notificationCall, and getCallNotificationIntent
		 * returns null for it.
		 */
		INGOING_CALL_OR_CONFERENCE,
		ONGOING_CALL_OR_CONFERENCE,
		UPGRADE_CALL_OR_CONFERENCE,
		MISSED_CALL_OR_CONFERENCE,
		CONTENT_SHARE
	}

	/**
	 * Create call notification
	 *
	 * @param OnlyAlertOnce  flag used to indicate if the notification should be
	 *                       alerted each time or only at the first time.
	 * @param callUri        Uri of the contact that made the call or conference
	 * @param callNotificationState {@link StatusNotificationCallManager.CallNotificationState}
	 * @param notificationType {@link StatusNotificationManager.StatusNotificationType}
	 * @param statusNotificationID {@link BaseNotification.StatusNotificationID}
	 */
	public static void createCallNotification(final boolean OnlyAlertOnce, final URI callUri, final CallNotificationState callNotificationState,final StatusNotificationManager.StatusNotificationType notificationType,final BaseNotification.StatusNotificationID statusNotificationID) {

		// The notification is built inside the callback, so it appears only when loadContactData
		// delivers the contact and photo; nothing is posted before that.
		NotificationUtils.loadContactData(callUri, new NotificationUtils.IContactDataLoadedCallback() {
			@Override
			public void onDataLoaded(Contact contact, Bitmap photo) {
				// A missing photo is replaced with the shared placeholder before the notification
				// is built.
				Bitmap bmp = (photo != null) ? photo : NotificationUtils.getPlaceholder();
				createCallNotificationForContact(OnlyAlertOnce, callUri, callNotificationState, notificationType, statusNotificationID, bmp);

				// Only a known contact gets a change subscription. Any earlier subscription held
				// in sCallback is dropped first, so at most one callback stays registered through
				// this path; a leftover one would keep firing for a previous call's URI.
				if (contact != null) {
					if (sCallback != null) {
						ContactManager.getInstance().unsubscribeContactChanges(sCallback);
					}
					sCallback = new ISpecificContactUpdateCallback() {

						@Override
						public void onContactPhotoChanged(long contactID) {
							updateNotification();
						}

						@Override
						public void onContactDeleted(long contactID) {
							updateNotification();
						}

						@Override
						public void onContactChanged(long contactID) {
							updateNotification();
						}

						// Every contact change, photo change or deletion rebuilds the notification
						// through createCallNotificationForPeer. That path uses the default avatar
						// for the notification id instead of reloading the contact photo, while
						// the name is looked up again from the contact cache.
						private void updateNotification() {
							createCallNotificationForPeer(OnlyAlertOnce, callUri, callNotificationState, notificationType, statusNotificationID);
						}
					};
					ContactManager.getInstance().subscribeContactChanges(sCallback, contact);
				}
			}
		});
	}

	/**
	 * Create a new call notification using the default avatar for the notification type
	 */
	private static void createCallNotificationForPeer(boolean OnlyAlertOnce, URI callUri, CallNotificationState callNotificationState, StatusNotificationManager.StatusNotificationType notificationType, BaseNotification.StatusNotificationID notificationID){
		Bitmap bigIcon;
		// The avatar depends on the notification id: calls get the default contact avatar and
		// conferences get the default conference avatar. Any other id is logged and nothing is
		// posted.
		switch (notificationID) {
			case NOTIFICATION_CALL_ID:
				bigIcon = BitmapFactory.decodeResource(WmcApplication.getContext().getResources(),
						BaseActivity.getAttributeId(R.attr.applicationNotificationDefaultAvatarIcon));
				break;
			case NOTIFICATION_CONFERENCE_ID:
				bigIcon = BitmapFactory.decodeResource(WmcApplication.getContext().getResources(),
						BaseActivity.getAttributeId(R.attr.drawableDefaultConferenceAvatar));
				break;
			default:
				ReportManagerAPI.debug(TAG, "Invalid notification id for call | id=" + notificationID);
				return;
		}
		createCallNotificationForContact(OnlyAlertOnce, callUri, callNotificationState, notificationType, notificationID, bigIcon);
	}

	/**
	 * Build the call notification with the given avatar and show it
	 */
	private static void createCallNotificationForContact(boolean OnlyAlertOnce, URI callUri, CallNotificationState callNotificationState, StatusNotificationManager.StatusNotificationType notificationType, BaseNotification.StatusNotificationID notificationID, Bitmap bigIcon){
		String name = "";
		// For a conference, the name is the participants' names joined with ", ", using the cached
		// contact's display name where one exists and the URI username otherwise. Example: display
		// name P1 and uncached username p2 build "P1, p2, ", and the substring drops the last two
		// characters to give "P1, p2". With no participants the name stays empty.
		if(notificationID == BaseNotification.StatusNotificationID.NOTIFICATION_CONFERENCE_ID){
			String nameTemp = "";
			List<WmcConferenceParticipant> participants = ConferenceManager.getInstance().getConferenceParticipants(callUri);
			for (WmcConferenceParticipant participant : participants) {
				Contact contact = ContactUtils.getCachedContact(participant.getParticipant().getUri());
				if (contact == null) {
					nameTemp += participant.getParticipant().getUri().getUsername()+", ";
				}else{
					nameTemp += contact.getDisplayName()+", ";
				}
			}
			if(nameTemp.length() > 0){
				name = nameTemp.substring(0, nameTemp.length()-2);
			}
		}

        else {
			// A single call shows the cached contact's display name, or the bare URI username if
			// the contact is not cached.
			Contact contact = ContactUtils.getCachedContact(callUri);
			if (contact == null) {
                name = callUri.getUsername();
            } else {
                name = contact.getDisplayName();
            }
		}

		int smallIcon= BaseActivity.getAttributeId(R.attr.applicationNotificationIcon);
		Intent intent = getCallNotificationIntent(callNotificationState, callUri);
		// The notification id is callUri.hashCode(), the same value launchNotification uses with
		// tagged notifications. Callers cancelling those notifications must pass that hash.
		CallNotification mCallNotification = new CallNotification(callUri.hashCode(), OnlyAlertOnce, notificationID, smallIcon, null, null, name, intent);

		// The icon is scaled only when the reported large-icon size has a positive width and
		// height; otherwise the bitmap keeps its own size.
		int[] size = BitmapUtils.getLargeIconNotificationSize();
		if(bigIcon!=null && size[0]>0 && size[1]>0) {
			bigIcon = Bitmap.createScaledBitmap(bigIcon, size[0], size[1], true);
		}
		if(bigIcon != null) {
			mCallNotification.setBigIcon(bigIcon);
		}

		// Posting runs under sLockCallNotification on top of notificationCall's own class-level
		// lock. Builds started from the contact callback and from direct calls are therefore
		// posted one at a time.
		synchronized (sLockCallNotification){
			notificationCall(mCallNotification, notificationType, callNotificationState, callUri);
		}
	}

	/**
	 * Cancel notification by ID and notification type
	 *
	 * @param Id notification ID
	 * @param mID {@link BaseNotification.StatusNotificationID} notification type
	 */
	public static synchronized void cancelNotification(int Id, BaseNotification.StatusNotificationID mID){

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(WmcApplication.getContext());
		// Removes the matching entry from sClusteredNotificationContent by building a Notification
		// with the same id and type.
		Notification notification = new Notification(Id, mID);
		sClusteredNotificationContent.remove(notification);
		ReportManagerAPI.debug(TAG,"Cancel notification | type="+notification.getStatusNotificationID().name()+" | id="+Id);
		// Call and conference cancels clear three entries. These are the untagged notification
		// with the given id, the fixed id 5001 that launchNotification uses for the incoming and
		// ongoing states, and the notification tagged with the upgrade state's name. Other types,
		// including NOTIFICATION_CS_CALL_ID, clear nothing in this switch.
		switch (mID) {
			case NOTIFICATION_CALL_ID:
			case NOTIFICATION_CONFERENCE_ID:
				notificationManager.cancel(Id);
				notificationManager.cancel(5001);
				notificationManager.cancel(CallNotificationState.UPGRADE_CALL_OR_CONFERENCE.name(), Id);
				break;
            default:
                break;
		}

		// The contact subscription is dropped for call, CS call and conference ids, so later
		// contact edits no longer rebuild a notification that has just been cancelled.
		if(BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID.equals(mID) ||
				(BaseNotification.StatusNotificationID.NOTIFICATION_CS_CALL_ID.equals(mID)) ||
				(BaseNotification.StatusNotificationID.NOTIFICATION_CONFERENCE_ID.equals(mID)) ){
			if (sCallback != null) {
				ContactManager.getInstance().unsubscribeContactChanges(sCallback);
			}
		}

		// Runs for every id. With toRemove true, only call and conference ids clear
		// sOngoingCallBuilder, and the null URI is not read on that path.
		manageOngoingCallNotification(mID, null, false, true);
	}

	/**
	 * Cancel notification by Call Notification State {@link com.calmetra.wmc.notifications.StatusNotificationCallManager.CallNotificationState}
	 *
	 * @param callNotificationState {@link com.calmetra.wmc.notifications.StatusNotificationCallManager.CallNotificationState}
	 */
	public static synchronized void cancelNotificationByState(CallNotificationState callNotificationState) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Cancel notification by state | state="+callNotificationState);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(WmcApplication.getContext());

		// Cancels the untagged notification whose id equals the state's ordinal. This matches how
		// launchNotification posts UPGRADE_CALL_OR_CONFERENCE (id 2). Notifications posted under
		// id 5001 or with a tag are not reached by this call.
		notificationManager.cancel(callNotificationState.ordinal());

	}

	/**
	 * Cancel notification by Call Notification State {@link CallNotificationState} and ID
	 *
	 * @param callNotificationState {@link com.calmetra.wmc.notifications.StatusNotificationCallManager.CallNotificationState}
	 * @param Id notification ID
	 */
	public static synchronized void cancelNotificationByState(int Id, CallNotificationState callNotificationState) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Cancel notification by state | state="+callNotificationState+ "| id="+Id);
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(WmcApplication.getContext());

		// Cancels the notification tagged with the state's name. This matches the tagged post in
		// launchNotification's default branch, for example MISSED_CALL_OR_CONFERENCE with id
		// callUri.hashCode().
		notificationManager.cancel(callNotificationState.toString(), Id);
	}

	/**
	 * Create a notification based on the Uri, the notification type and the notification state
	 *
	 * @param notification Base Notification
	 * @param notificationType {@link com.calmetra.wmc.notifications.StatusNotificationManager.StatusNotificationType}
	 * @param callNotificationState {@link com.calmetra.wmc.notifications.StatusNotificationCallManager.CallNotificationState}
	 * @param callUri Contact Uri
	 */
	private static synchronized void notificationCall(BaseNotification notification, StatusNotificationType notificationType, CallNotificationState callNotificationState, URI callUri) {
		// enable is computed first and later gates sound and vibration only; it does not stop the
		// notification from being posted.
		boolean enable = shouldDisplayNotification(notification, true);
		String title= "";
		boolean isVideo = false;
		// A duration of -1 means no running timer. It is replaced by the call's duration only when
		// the call or conference is connected.
		int duration = -1;
		switch (notification.getStatusNotificationID()) {
			case NOTIFICATION_CALL_ID:
				// If the URI has no ongoing call, the method returns without posting, so the call
				// must already be registered in CallsManager when its notification is requested.
				WmcCall currentCall = CallsManager.getInstance().getOngoingCalls().get(callUri);

				if (currentCall == null) {
					return;
				}

				isVideo = currentCall.isVideoCall();

				// Calling, ringing and connecting show an incoming or outgoing title, chosen by
				// direction and by the video flag. Connected shows the ongoing title, and every
				// other state shows the ended title.
				switch (currentCall.getState()) {
					case STATE_CALLING:
					case STATE_RINGING:
					case STATE_CONNECTING:
						if (currentCall.getDirection() == WmcCall.Direction.INCOMING) {
							if(isVideo){
								title = WmcApplication.getContext().getString(R.string.call_incoming_call_video_full);
							}else{
								title = WmcApplication.getContext().getString(R.string.call_incoming_call_voice_full);
							}
						} else {
							if(isVideo){
								title = WmcApplication.getContext().getString(R.string.call_outgoing_call_video_full);
							}else{
								title = WmcApplication.getContext().getString(R.string.call_outgoing_call_voice_full);
							}
						}
						break;
					case STATE_CONNECTED:
						title = WmcApplication.getContext().getString(R.string.call_ongoing);
						break;
					default:
						title = WmcApplication.getContext().getString(R.string.call_ended);
						break;
				}
				if (currentCall.getState() != Call.State.STATE_CONNECTED) {
					duration = -1;
				} else {
					duration = currentCall.getDuration();
				}
				break;
			case NOTIFICATION_CONFERENCE_ID:

				// Mirrors the call branch using the conference map and the ConferenceCallInfo
				// state. Inviting, invited and connecting use getIncoming() to choose between the
				// incoming and outgoing titles.
				WmcConference currentConference = ConferenceManager.getInstance().getOngoingConferences().get(callUri);

				if (currentConference == null) {
					return;
				}

				isVideo = currentConference.isVideoConference();

				switch (currentConference.getConferenceCallInfo().getState()) {
					case CC_STATE_INVITING:
					case CC_STATE_INVITED:
					case CC_STATE_CONNECTING:
						if (currentConference.getConferenceCallInfo().getIncoming()) {
							if(isVideo){
								title = WmcApplication.getContext().getString(R.string.conference_call_incoming_video);
							}else{
								title = WmcApplication.getContext().getString(R.string.conference_call_incoming);
							}
						} else {
							if(isVideo){
								title =  WmcApplication.getContext().getString(R.string.conference_outgoing_video_full);
							}else{
								title = WmcApplication.getContext().getString(R.string.conference_outgoing_voice_full);
							}
						}
						break;
					case CC_STATE_CONNECTED:
						title = WmcApplication.getContext().getString(R.string.conference_call);
						break;
					default:
						title = WmcApplication.getContext().getString(R.string.call_ended);
						break;
				}
				if (currentConference.getConferenceCallInfo().getState() != ConferenceCallInfo.ConferenceCallState.CC_STATE_CONNECTED) {
					duration = -1;
				} else {
					duration = currentConference.getDuration();
				}
				break;

			default:
				ReportManagerAPI.debug(TAG,"Invalid notification id | id="+notification.getStatusNotificationID());
				return;
		}

		NotificationCompat.Builder mBuilder;
		// The builder depends on the state. Incoming is marked ongoing and gets answer, reject or
		// end buttons. Ongoing reuses the shared sOngoingCallBuilder with its end action. Upgrade
		// and missed replace the title and are not ongoing, and upgrade cancels itself when
		// tapped.
		switch (callNotificationState) {
			case INGOING_CALL_OR_CONFERENCE:
				mBuilder = new NotificationCompat.Builder(WmcApplication.getContext())
				.setOngoing(true);
				addIngoingCallNotificationButtons(notification.getStatusNotificationID(), mBuilder, callUri);
				break;
			case ONGOING_CALL_OR_CONFERENCE:
				// manageOngoingCallNotification must run before the assignment because it replaces
				// sOngoingCallBuilder. The builder read afterwards is the fresh one, carrying only
				// the username extra and the end action.
				manageOngoingCallNotification(notification.getStatusNotificationID(), callUri, isVideo, false);
				mBuilder = sOngoingCallBuilder;
				break;
			case UPGRADE_CALL_OR_CONFERENCE:
				title = WmcApplication.getContext().getString(R.string.calls_video_upgrade_incoming_notification);
				mBuilder = new NotificationCompat.Builder(WmcApplication.getContext())
						.setOngoing(false);
				mBuilder.setAutoCancel(true);
				break;
			case MISSED_CALL_OR_CONFERENCE:
				// The missed title is the localised text plus a space and the URI username.
				title = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_call_missed) + " " + callUri.getUsername();
				mBuilder = new NotificationCompat.Builder(WmcApplication.getContext())
						.setOngoing(false);
				break;
			default:
				ReportManagerAPI.debug(TAG,"Unknown notification state | state="+callNotificationState);
				return;
		}

		// The title chosen above, possibly overridden by the upgrade or missed branch, is stored
		// on the notification before the builder reads it back along with the icons and text.
		notification.setTitle(title);
		mBuilder.setSmallIcon(notification.getSmallIcon())
				.setLargeIcon(notification.getBigIcon())
				.setContentTitle(notification.getTitle())
				.setContentText(notification.getText())
				.setColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.messageNotificationBackgroundColor)));

		// Ticker, sound and vibration follow the notification type. Sound needs both the sound
		// preference and enable, otherwise null is set. The vibration array uses the platform
		// format of a delay followed by alternating on and off times: wait 100 ms, vibrate 250 ms,
		// pause 100 ms, vibrate 500 ms. When disabled, {0} gives no vibration. Any other type sets
		// no ticker.
		switch (notificationType) {
		case MUTE_WITH_TICKER:
			mBuilder.setTicker(notification.getTicker());
			break;
		case PLAY_SOUND:
			mBuilder.setTicker(notification.getTicker())
					.setSound(Preferences.getNotificationPlaySound() && enable ? getRingtoneNotification(notification) : null);
			break;
		case VIBRATE:
			mBuilder.setTicker(notification.getTicker())
					.setVibrate((Preferences.getNotificationVibrate() && enable ? new long[]{100L, 250L, 100L, 500L} : new long[]{0L}));
			break;
		case PLAY_SOUND_AND_VIBRATE:
			mBuilder.setTicker(notification.getTicker())
					.setSound(Preferences.getNotificationPlaySound() && enable ? getRingtoneNotification(notification) : null)
					.setVibrate((Preferences.getNotificationVibrate() && enable ? new long[]{100L, 250L, 100L, 500L} : new long[]{0L}));
			break;
		default:
			break;
		}

		// On click intent
		PendingIntent resultPendingIntent = getPendingIntentFromNotification(notification, notification.getIntent());
		mBuilder.setContentIntent(resultPendingIntent);
		// The chronometer is shown only when duration is at least 0, which happens only for
		// connected calls. setWhen moves the start back by duration × 1000 ms, so a duration of 65
		// gives when = now − 65000 and the chronometer reads 1:05.
		mBuilder.setUsesChronometer(duration > -1);
		mBuilder.setWhen(System.currentTimeMillis() - (duration * 1000));

		launchNotification(callNotificationState, callUri, mBuilder);
	}

	/**
	 * Launch the notification
	 * @param callNotificationState {@link com.calmetra.wmc.notifications.StatusNotificationCallManager.CallNotificationState}
	 * @param callUri Contact Uri
	 * @param mBuilder {@link android.support.v4.app.NotificationCompat.Builder} to build the notification
	 */
	private static void launchNotification(CallNotificationState callNotificationState, URI callUri, NotificationCompat.Builder mBuilder){

		ReportManagerAPI.debug(TAG,"Launch notification | state="+callNotificationState+" | id="+callUri.hashCode());
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(WmcApplication.getContext());
		// Incoming and ongoing share the untagged id 5001, so going from ringing to connected
		// replaces the same notification instead of adding one. Upgrade uses the untagged ordinal
		// id, so only one upgrade prompt shows at a time. Every other state is tagged with its
		// name and keyed by callUri.hashCode(), so missed notifications for different URIs stay
		// side by side.
		switch (callNotificationState) {
			case INGOING_CALL_OR_CONFERENCE:
			case ONGOING_CALL_OR_CONFERENCE:
				notificationManager.notify(5001, mBuilder.build());
				break;
			case UPGRADE_CALL_OR_CONFERENCE:
				notificationManager.notify(callNotificationState.ordinal(), mBuilder.build());
				break;
			default:
				notificationManager.notify(callNotificationState.toString(), callUri.hashCode(), mBuilder.build());
				break;
		}
	}

    /**
     * Get notification intent
     * @param callNotificationState {@link CallNotificationState}
     * @param callUri Contact Uri
     */
    public static Intent getCallNotificationIntent(CallNotificationState callNotificationState, URI callUri) {
        Intent notificationIntent = null;
        // Phones and tablets get different target intents, and missed calls open the call log on
        // both. On a tablet every handled state returns at once, and on a phone the missed state
        // does too. Only phone intents for the incoming, ongoing and upgrade states reach the flag
        // setup below, and CONTENT_SHARE yields null.
        if (!DeviceUtils.isTablet()) {
            switch (callNotificationState) {
                case INGOING_CALL_OR_CONFERENCE:
                    notificationIntent = IntentCreator.Calls.ingoingCallIntent(callUri);
                    break;
                case ONGOING_CALL_OR_CONFERENCE:
                case UPGRADE_CALL_OR_CONFERENCE:
                    notificationIntent = IntentCreator.Calls.ongoingCallIntent(callUri);
                    break;
                case MISSED_CALL_OR_CONFERENCE:
                    notificationIntent = IntentCreator.Calls.openCallLog(COMLib.getContext(), callUri);
                    return notificationIntent;
                default:
                    break;
            }
        } else {
			switch (callNotificationState) {
				case INGOING_CALL_OR_CONFERENCE:
                    notificationIntent = IntentCreator.Calls.ingoingCallNotificationIntent(callUri);
					return notificationIntent;
				case ONGOING_CALL_OR_CONFERENCE:
				case UPGRADE_CALL_OR_CONFERENCE:
					notificationIntent = IntentCreator.Calls.ongoingCallNotificationIntent(callUri);
					return notificationIntent;
				case MISSED_CALL_OR_CONFERENCE:
					notificationIntent = IntentCreator.Calls.openCallLog(COMLib.getContext(), callUri);
					return notificationIntent;
                default:
                    break;
			}
		}

		// SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity in the
		// task, clearing the activities above it. The same action and call URI extra are set on
		// every intent that reaches this point, whichever of incoming, ongoing or upgrade built
		// it.
		if(notificationIntent!=null){
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.setAction("it.fastweb.tryllo.intent.action.ACTION_OPEN_INGOING_CALL_SCREEN");
			notificationIntent.putExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI", callUri);
		}
		return notificationIntent;
	}

	/**
	 * Initiate or remove the ongoing call notification
	 * @param statusNotificationID {@link BaseNotification.StatusNotificationID}
	 * @param callUri Contact Uri
	 * @param isVideo Indicates if it is a video call
	 * @param toRemove Indicates if the notification should be removed or created
	 */
	private static synchronized void manageOngoingCallNotification(BaseNotification.StatusNotificationID statusNotificationID, URI callUri, boolean isVideo, boolean toRemove) {

		// Removal only clears the shared builder for call and conference ids. It does not cancel
		// any posted notification; cancelNotification does that itself.
		if(toRemove) {
			switch (statusNotificationID) {
				case NOTIFICATION_CALL_ID:
				case NOTIFICATION_CONFERENCE_ID:
                    sOngoingCallBuilder = null;
					break;
				default:
					break;
			}
		}
		else{
            // A new builder is made on each call, so extras and actions from a previous ongoing
            // notification are not carried over. callUri must be non-null on this path because its
            // username and string form are read.
            sOngoingCallBuilder = new NotificationCompat.Builder(WmcApplication.getContext())
					.setOngoing(true).setOnlyAlertOnce(true)
					.setColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.messageNotificationBackgroundColor)));

			Bundle extras = new Bundle();
			extras.putString("notification_voip_call_username", callUri.getUsername());
            sOngoingCallBuilder.addExtras(extras);
			int message;
			Intent intent;
			PendingIntent mPendingIntent;
			// The end action broadcasts to NotificationBroadcastReceiver. Every PendingIntent in
			// this class uses request code 2001. They stay distinct because the action and the
			// type set from the URI string differ, and FLAG_UPDATE_CURRENT replaces the extras of
			// an existing match. Example: ending calls to two URIs yields two separate
			// PendingIntents.
			switch (statusNotificationID) {
				case NOTIFICATION_CALL_ID:
					intent = new Intent(WmcApplication.getContext(), NotificationBroadcastReceiver.class);
					intent.setAction("notification_voip_end_call");
					intent.setType(callUri.toString());
					intent.putExtra("notification_voip_call_uri", callUri);
					message =  (isVideo ? R.string.call_button_end_video : R.string.call_button_end);
					mPendingIntent = PendingIntent.getBroadcast(WmcApplication.getContext(), 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    sOngoingCallBuilder.addAction(BaseActivity.getAttributeId(R.attr.endCallNotificationIcon),
							WmcApplication.getContext().getString(message),
							mPendingIntent);
					break;
				// Same as the call case, but with the end-conference action, the conference URI
				// extra key and a conference-specific label.
				case NOTIFICATION_CONFERENCE_ID:
					intent = new Intent(WmcApplication.getContext(), NotificationBroadcastReceiver.class);
					intent.setAction("notification_voip_end_conference");
					intent.setType(callUri.toString());
					intent.putExtra("notification_voip_conference_uri", callUri);
					message =  (isVideo ? R.string.conference_end_video : R.string.conference_end);
					mPendingIntent = PendingIntent.getBroadcast(WmcApplication.getContext(), 2001, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					sOngoingCallBuilder.addAction(BaseActivity.getAttributeId(R.attr.endCallNotificationIcon),
							WmcApplication.getContext().getString(message),
							mPendingIntent);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Add buttons to the incoming or outgoing call or conference notification
	 * @param statusNotificationID {@link BaseNotification.StatusNotificationID}
	 * @param mBuilder {@link android.support.v4.app.NotificationCompat.Builder} to build the notification
	 * @param callUri Contact Uri
	 */
	private static void addIngoingCallNotificationButtons(BaseNotification.StatusNotificationID statusNotificationID, NotificationCompat.Builder mBuilder, URI callUri) {
		// Incoming calls get reject and answer, incoming conferences get only reject, and outgoing
		// calls and conferences get a single end button. If the URI is not in the ongoing maps, no
		// button is added.
		switch (statusNotificationID) {
		case NOTIFICATION_CALL_ID:
            WmcCall currentCall = CallsManager.getInstance().getOngoingCalls().get(callUri);
			if (currentCall != null) {
				if (currentCall.getDirection() == WmcCall.Direction.INCOMING) {
					addIncomingCallNotificationButtons(mBuilder, callUri);
				} else {
					addOutgoingCallNotificationButtons(mBuilder, callUri);
				}
			}
			break;
		case NOTIFICATION_CONFERENCE_ID:
			WmcConference currentConference = ConferenceManager.getInstance().getOngoingConferences().get(callUri);
			if (currentConference != null) {
				if (currentConference.getConferenceCallInfo().getIncoming()) {
					addIncomingConferenceNotificationButtons(mBuilder, callUri);
				} else {
					addOutgoingConferenceNotificationButtons(mBuilder, callUri);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds buttons notifications for an incoming call
	 * @param mBuilder {@link android.support.v4.app.NotificationCompat.Builder} to build the notification
	 * @param callUri Contact uri
	 */
	private static void addIncomingCallNotificationButtons(NotificationCompat.Builder mBuilder, URI callUri) {
		// The username extra uses the same key as the ongoing builder, so the notification carries
		// it in every state.
		Bundle extras = new Bundle();
		extras.putString("notification_voip_call_username", callUri.getUsername());
		mBuilder.addExtras(extras);
		Intent rejectCall = new Intent(WmcApplication.getContext(), NotificationBroadcastReceiver.class);
		rejectCall.setAction("notification_voip_reject_call");
		rejectCall.setType(callUri.toString());
		rejectCall.putExtra("notification_voip_call_uri", callUri);

		Intent answerCall = new Intent(WmcApplication.getContext(),NotificationBroadcastReceiver.class);
		answerCall.setAction("notification_voip_answer_call");
		answerCall.setType(callUri.toString());
		answerCall.putExtra("notification_voip_call_uri", callUri);

		// Answer and reject share request code 2001 and the URI type but differ in action. They
		// resolve to two separate PendingIntents rather than one overwriting the other.
		PendingIntent mPendingIntentAnswerCall = PendingIntent.getBroadcast(WmcApplication.getContext(), 2001, answerCall, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent mPendingIntentRejectCall = PendingIntent.getBroadcast(WmcApplication.getContext(), 2001, rejectCall, PendingIntent.FLAG_UPDATE_CURRENT);

		// Reject is added before answer, so it is the first action on the notification.
		mBuilder.addAction(BaseActivity.getAttributeId(R.attr.endCallNotificationIcon),
				WmcApplication.getContext().getString(R.string.call_button_reject),
				mPendingIntentRejectCall);
		mBuilder.addAction(BaseActivity.getAttributeId(R.attr.answerCallNotificationIcon),
				WmcApplication.getContext().getString(R.string.call_answer_call),
				mPendingIntentAnswerCall);
	}

	/**
	 * Adds buttons notifications for an incoming conference
	 * @param mBuilder {@link android.support.v4.app.NotificationCompat.Builder} to build the notification
	 * @param conferenceUri Contact uri
	 */
	private static void addIncomingConferenceNotificationButtons(NotificationCompat.Builder mBuilder, URI conferenceUri) {
		Bundle extras = new Bundle();
		extras.putString("notification_voip_call_username", conferenceUri.getUsername());
		mBuilder.addExtras(extras);

		Intent rejectConference = new Intent(WmcApplication.getContext(), NotificationBroadcastReceiver.class);
		rejectConference.setAction("notification_voip_reject_conference");
		rejectConference.setType(conferenceUri.toString());
		rejectConference.putExtra("notification_voip_conference_uri", conferenceUri);

		// Incoming conferences offer only rejection; no answer action is attached here.
		PendingIntent mPendingIntentRejectCall = PendingIntent.getBroadcast(WmcApplication.getContext(), 2001, rejectConference, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(BaseActivity.getAttributeId(R.attr.endCallNotificationIcon),
				WmcApplication.getContext().getString(R.string.call_button_reject),
				mPendingIntentRejectCall);

	}

	/**
	 * Adds buttons notifications for an outgoing call
	 * @param mBuilder {@link android.support.v4.app.NotificationCompat.Builder} to build the notification
	 * @param callUri Contact Uri
	 */
	private static void addOutgoingCallNotificationButtons(NotificationCompat.Builder mBuilder, URI callUri) {
		Bundle extras = new Bundle();
		extras.putString("notification_voip_call_username", callUri.getUsername());
		mBuilder.addExtras(extras);

		Intent endCall = new Intent(WmcApplication.getContext(),NotificationBroadcastReceiver.class);
		endCall.setAction("notification_voip_end_call");
		endCall.setType(callUri.toString());
		endCall.putExtra("notification_voip_call_uri", callUri);

		// Uses the same receiver, action, type and request code as the ongoing builder's end
		// action for this URI. The two therefore resolve to one PendingIntent, and
		// FLAG_UPDATE_CURRENT keeps the latest extras.
		PendingIntent mPendingIntentEndCall = PendingIntent.getBroadcast(WmcApplication.getContext(), 2001, endCall, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(BaseActivity.getAttributeId(R.attr.endCallNotificationIcon),
				WmcApplication.getContext().getString(R.string.call_button_end),
				mPendingIntentEndCall);
	}

	/**
	 * Adds buttons notifications for an outgoing conference
	 * @param mBuilder {@link android.support.v4.app.NotificationCompat.Builder} to build the notification
	 * @param conferenceUri Contact uri
	 */
	private static void addOutgoingConferenceNotificationButtons(NotificationCompat.Builder mBuilder, URI conferenceUri) {
		Bundle extras = new Bundle();
		extras.putString("notification_voip_call_username", conferenceUri.getUsername());
		mBuilder.addExtras(extras);

		Intent endConference = new Intent(WmcApplication.getContext(),NotificationBroadcastReceiver.class);
		endConference.setAction("notification_voip_end_conference");
		endConference.setType(conferenceUri.toString());
		endConference.putExtra("notification_voip_conference_uri", conferenceUri);

		// As with calls, this resolves to the same PendingIntent as the ongoing builder's
		// end-conference action for this URI.
		PendingIntent mPendingIntentEndConference = PendingIntent.getBroadcast(WmcApplication.getContext(), 2001, endConference, PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.addAction(BaseActivity.getAttributeId(R.attr.endCallNotificationIcon),
				WmcApplication.getContext().getString(R.string.conference_end),
				mPendingIntentEndConference);
	}
}
