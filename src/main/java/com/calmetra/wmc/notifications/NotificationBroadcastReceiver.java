/*
 * Carries out actions fired from notifications: accepting or rejecting file transfers; ending,
 * answering or rejecting calls and conferences; sending a text reply typed on a wearable; and
 * starting a recording flow on a wearable. onReceive dispatches on the intent action string, and
 * each branch reads its own extras. The wear record branch builds a GoogleApiClient and starts
 * WearMessageListenerService. It then either sends the recorder request at once or sets a flag so
 * that onConnected sends it later. requestWearAudioRecorder sends mUsername to every node that
 * getNodes finds, on a background thread with blocking calls. mGoogleApiClient, mUsername and the
 * pending flag are the state shared between these steps.
 */
package com.calmetra.wmc.notifications;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;
import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_ERROR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.chats.GroupChatInfoCache;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.Collection;
import java.util.HashSet;

/**
 * Receiver for notification events
 *
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "NotificationBroadcastReceiver";

	// Google Play Services Class
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Set when the client is not yet connected after connect(); onConnected reads it and clears
	 * it, so the deferred request is sent once the connection exists.
	 */
	private boolean mRequestWearAudioRecorderOnConnect = false;
	/**
	 * Payload sent to each wear node: the peer URI as text, or empty when the intent had no peer
	 * extra.
	 */
	private String mUsername;

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver received: " + action);
		// A null or empty action does nothing at all; the later branches call getAction() again
		// and get the same value.
		if(!TextUtils.isEmpty(action)) {
			// Defaults to -1 when the extra is absent; it is read for every action but only the
			// two file-transfer branches use it.
			int ftID = intent.getIntExtra("notification_ft_id", -1);
			if (action.equals("notification_ft_accept")) {
				// Accept file transfer
				ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver acceptFileTransfer: " + ftID);
				String ftFilePathStr = intent.getStringExtra("notification_ft_file_path");
				// The path from the notification is wrapped with the ORIGINAL view before it is
				// handed to the transfer API.
				FileStorePath ftFilePath = new FileStorePath(ftFilePathStr, FileStorePath.View.ORIGINAL);
				FileTransferAPI.acceptFileTransfer(ftID, ftFilePath);
			} else if (action.equals("notification_ft_reject")) {
				// Reject file transfer through notification
				ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver rejectFileTransfer: " + ftID);
				FileTransferAPI.rejectFileTransfer(ftID);
			} else if (action.equals("notification_voip_end_call")) {
				// A missing URI extra only produces a log line; no call is touched.
				URI callUri = (URI) intent.getSerializableExtra("notification_voip_call_uri");
				if (callUri != null) {
					ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver ending call: " + callUri.toString());
					CallsManager.getInstance().terminateCallByURI(callUri);
				} else {
					ReportManagerAPI
						.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver call URI is null");
				}
			} else if (action.equals("notification_voip_answer_call")) {
				URI callUri = (URI) intent.getSerializableExtra("notification_voip_call_uri");
				if (callUri != null) {
					ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver answering call: " + callUri.toString());
					CallsManager.getInstance().answerCall(callUri);
				} else {
					ReportManagerAPI
						.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver call URI is null");
				}
			} else if (action.equals("notification_voip_reject_call")) {
				URI callUri = (URI) intent.getSerializableExtra("notification_voip_call_uri");
				if (callUri != null) {
					ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver rejecting call: " + callUri.toString());
					CallsManager.getInstance().rejectCall(callUri);
				} else {
					ReportManagerAPI
						.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver call URI is null");
				}
			} else if (action.equals("notification_voip_end_conference")) {
				// The conference branches follow the same pattern as the call branches, using
				// their own extra key and ConferenceManager.
				URI conferenceUri = (URI) intent.getSerializableExtra("notification_voip_conference_uri");
				if (conferenceUri != null) {
					ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver ending conference: " + conferenceUri.toString());
					ConferenceManager.getInstance().terminateConferenceCall(conferenceUri);
				} else {
					ReportManagerAPI
						.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver conference URI is null");
				}
			} else if (action.equals("notification_voip_reject_conference")) {
				URI conferenceUri = (URI) intent.getSerializableExtra("notification_voip_conference_uri");
				if (conferenceUri != null) {
					ReportManagerAPI.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver rejecting conference: " + conferenceUri.toString());
					ConferenceManager.getInstance().rejectConferenceCall(conferenceUri);
				} else {
					ReportManagerAPI
						.log(LL_DEBUG, TAG, "NotificationBroadcastReceiver conference URI is null");
				}
			}
			else if (intent.getAction().equals("it.fastweb.tryllointent.action.ACTION_WEAR_TEXT")) {
				// Notification from Wear Device asking to send the typed text to the sender that launched the notification
				ReportManagerAPI.log(LL_DEBUG, TAG, "Received ACTION_WEAR_TEXT");

				// Null when the intent carried no remote-input bundle; replyMessage then stays
				// null and the check below skips the reply.
				Bundle remoteInputResults = RemoteInput.getResultsFromIntent(intent);
				CharSequence replyMessage = null;
				if (remoteInputResults != null) {
					replyMessage = remoteInputResults.getCharSequence("it.fastweb.tryllo.wearable.notifications.REPLY");
				}

				// A reply needs both the peer extra and non-null text; if either is missing this
				// branch does nothing.
				if (intent.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER") && replyMessage != null) {
					URI uri = (URI) intent.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");

					if (!GroupChatUtils.isGroupChatURI(uri)) {
						Intent intentSend = IntentCreator.Chat.openChat(context, uri, replyMessage.toString(), true);
						// NEW_TASK is required because a receiver's context is not an activity;
						// without it Android refuses to start the activity.
						intentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intentSend);
					} else {
						// Copied to a final local so the anonymous callback below can capture it.
						final CharSequence finalReplyMessage = replyMessage;
						// Group info is resolved asynchronously from the URI. Sending the message
						// and opening the group chat both happen inside the callback, so they wait
						// for the lookup.
						GroupChatInfoCache.getInstance().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
							@Override
							public void onGroupChatInfo(GroupChatInfo gcInfo) {
								MediaType media = ChatController.getTextPlain();
								// getBytes() encodes with the platform default charset, and the
								// bytes are sent with the plain-text media type.
								GroupChatAPI.sendMessage(gcInfo.getUri(), finalReplyMessage.toString().getBytes(), media);
								Intent intentSend = IntentCreator.Chat.openGroupChat(context, gcInfo);
								intentSend.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intentSend);
							}
						}, uri);
					}
				}
			}
			else if (intent.getAction().equals("it.fastweb.tryllointent.action.ACTION_WEAR_START_RECORD")) {
				// Notification from Wear Device asking to launch the MessageService that handles the recording sent by the sender that launched the notification,
				// as well as to request the audio recorder on the wear device
				ReportManagerAPI.log(LL_DEBUG, TAG, "Received ACTION_WEAR_START_RECORD");

				// Reset on every record request, so a peer from an earlier intent is never reused.
				mUsername = "";
				if (intent.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {
					URI uri = (URI) intent.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
					mUsername = uri.toString();
				}

				ReportManagerAPI.log(LL_DEBUG, TAG, "ACTION_WEAR_START_RECORD username = " + mUsername);

				// Request Audio recorder in Wear Device
				mGoogleApiClient = new GoogleApiClient.Builder(context)
					.addApi(Wearable.API)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
				// connect() is asynchronous, so isConnected() just below is normally false and the
				// request gets deferred to onConnected.
				mGoogleApiClient.connect();

				Intent messageSourceIntent = new Intent(context, WearMessageListenerService.class);
				context.startService(messageSourceIntent);

				if (mGoogleApiClient.isConnected()) {
					requestWearAudioRecorder();
				}
				else {
					mRequestWearAudioRecorderOnConnect = true;
				}
			}
		}
	}

	/**
	 * The work runs on a new thread because await() blocks, and Play Services rejects blocking
	 * await() calls on the main thread.
	 */
	private void requestWearAudioRecorder() {
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				ReportManagerAPI.log(LL_DEBUG, TAG, "Request Wear Audio Recorder");
				Collection<String> nodes = getNodes();
				for (String node : nodes) {
					// One message goes to each connected node with the same payload; a failure for
					// one node is logged and the loop continues with the rest.
					MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node, "ACTION.START.AUDIO.RECORDER", mUsername.getBytes()).await();
					if (!result.getStatus().isSuccess()) {
						ReportManagerAPI.log(LL_ERROR, TAG, "ERROR: failed to send Message: " + result.getStatus());
					} else {
						ReportManagerAPI.log(LL_DEBUG, TAG, "Audio recorder request sent to Wear Device");
					}
				}
			}
		};
		new Thread(myRunnable).start();
	}

	/**
	 * Returns the ids of all currently connected nodes.
	 */
	private Collection<String> getNodes() {
		HashSet<String> results = new HashSet<>();
		// Blocks until the node list arrives. The HashSet drops duplicate ids, and a null result
		// or null list yields an empty set, so no message is sent.
		NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
		if (nodes != null && nodes.getNodes() != null) {
			for (Node node : nodes.getNodes()) {
				results.add(node.getId());
			}
		}
		return results;
	}

	@Override
	public void onConnected(Bundle bundle) {
		ReportManagerAPI.log(LL_DEBUG, TAG, "onConnected");

		// The flag is cleared before sending, so a later onConnected on the same client does not
		// send the request a second time.
		if (mRequestWearAudioRecorderOnConnect) {
			mRequestWearAudioRecorderOnConnect = false;
			requestWearAudioRecorder();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		ReportManagerAPI.log(LL_DEBUG, TAG, "onConnectionSuspended " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Only logs; the pending flag stays set and no recorder request is sent for this intent.
		ReportManagerAPI.log(LL_DEBUG, TAG, "onConnectionFailed");
	}

}
