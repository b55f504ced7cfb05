/*
 * Shows the conversation list, backed by paged history queries, in one of three modes chosen from
 * the fragment arguments: the normal list, a group-chat picker, or a spam folder. loadRecents and
 * loadMoreRecents build a HistoryFilter and ask the RecentController, which answers through
 * setEntries or updateEntries. Those methods turn entries into RecentEntry rows, add a trailing
 * load-more row when a page came back full, and then replay any live events buffered meanwhile.
 * Chat, group chat, file transfer and location callbacks arrive as Entry objects and are merged
 * into the adapter on the UI thread, unless a history load is in flight, in which case they are
 * held in mEventsBuffer. Controllers are created once, resumed in onResume and paused in onPause,
 * and deletions are counted so the list reloads once after the last one answers.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.rolloutbar.RolloutBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBarInfo;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.cb.IContactCacheLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.recent.RecentEntry;
import com.calmetra.wmc.recent.RecentEntryGroupChat;
import com.calmetra.wmc.recent.RecentEntryLoadMore;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClientsHelper;

import it.fastweb.tryllo.R;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fragment showing the list of recent chats.
 */
public class ChatListFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		HistoryAPI.EventHistoryReadyCallback,
		ChatBackgroundControllerCallback, ChatControllerCallback, FileTransferControllerCallback,
        LocationControllerCallback, VCardControllerCallback, ContactsControllerCallback, IContactCacheLoadedCallback,
        RecentControllerCallback {

	// Instances
	private ChatListAdapter mAdapter;
	/**
	 * Controllers are created together in initControllers, and each is handed this fragment as its
	 * callback target; they live as long as the fragment instance while its views come and go.
	 */
	private ChatController mChatController;
	private FileTransferController mFileTransferController;
	private LocationController mLocationController;
	private RecentController mRecentController;
	private VCardController mVcardController;
	private ChatBackgroundController mChatBackgroundController;
	private ContactsController mContactsController;
	/**
	 * Listens for the history reload broadcast; it is registered in onResume and unregistered in
	 * onPause, and on receipt it resets the request size so the reload fetches a single page.
	 */
	private BroadcastReceiver mReloadHistoryBroadcastReceiver;
	private Activity mActivity;

	// Last entry index loaded
	private RecentEntry mLoadMoreRecents;
	/**
	 * Size of the last full-list request. -1 means none yet, or a reset by the reload broadcast,
	 * and makes loadRecents request exactly RecentController.PAGE_SIZE; setEntries compares the
	 * adapter's row count with this value to decide whether to append a load-more row.
	 */
	private long mLastIndexRecents = -1;

	// Control flag
	private boolean mLoadingHistory = false;
	/**
	 * Read in onActivityCreated from the IS_SPAM_FOLDER argument. It selects the spam history
	 * query, suppresses the rollout bars and most controller resumes, and changes the empty-list
	 * text and the item click handler.
	 */
	private boolean mIsSpamFolder = false;
	/**
	 * Stays true until the first onActivityCreated that finds an activity, so controllers,
	 * receiver and adapter are built once per instance while the list view is rewired on every
	 * view creation.
	 */
	private boolean mFirstTime = true;
	/**
	 * True only for instances built by newInstance(boolean). Picker mode builds rows through
	 * createRecentGroupChatList, skips most controller resumes and the long-press menu, and
	 * returns the tapped peer as an activity result when nested in the contacts pager.
	 */
	private boolean mIsChatPicker;

	// Buffer for events/entries delivered while loadRecents() is running
	private int mChatsPendingForDelete = 0;
	/**
	 * Live events that arrive while mLoadingHistory is set. processPendingRequests replays them
	 * after a page lands and then empties the list; a copy-on-write list lets appends from other
	 * threads proceed while the replay loop iterates over its snapshot.
	 */
	private CopyOnWriteArrayList<Entry> mEventsBuffer = new CopyOnWriteArrayList<Entry>();
	/**
	 * URIs checked in multi-select mode; getSelectedConversations hands out this same list rather
	 * than a copy, so callers see and change the live selection.
	 */
	private CopyOnWriteArrayList<URI> mSelectedConversationsUris = new CopyOnWriteArrayList<URI>();

	// UI
	private ListView mListView;

	/**
	 * Sets the log tag inherited from BaseFragment, which every ReportManagerAPI call in this
	 * class passes.
	 */
	public ChatListFragment() {
		super();
		TAG = "ChatListFragment";
	}

	/**
	 * Instantiate new ChatListFragment.
	 */
	public static ChatListFragment newInstance() {
		return new ChatListFragment();
	}

	/**
	 * Instantiate new ChatListFragment for chat picker.
	 *
	 * @param onlyGroupChat Only show group chats
	 */
	public static ChatListFragment newInstance(boolean onlyGroupChat) {
		// Always marks the instance as a chat picker; onlyGroupChat additionally makes
		// getHistoryTypes use its fixed group-only type mask.
		ChatListFragment fragment = new ChatListFragment();
		fragment.setArguments(new Bundle());
		fragment.getArguments().putBoolean("only_group_chat_key", onlyGroupChat);
		fragment.getArguments().putBoolean("is_chat_group_picker", true);
		return fragment;
	}

	/**
	 * Init all required controllers
	 */
	private void initControllers() {
		// Each controller receives this fragment as its callback. This runs once from
		// onActivityCreated before any resume, since resumeControllers and pauseControllers
		// dereference these fields without null checks.
		mLocationController = new LocationController(this);
		mVcardController = new VCardController(this);
		mFileTransferController = new FileTransferController(this);
		mRecentController = new RecentController(this);
		mChatController = new ChatController(this);
		mChatBackgroundController = new ChatBackgroundController(this);
		mContactsController = new ContactsController(this);
	}

	/**
	 * Returns a reference to the adapter
	 *
	 * @return returns a reference to the adapter
	 */
	public ChatListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Entered onCreateView...");
		// The layout must provide chatlist_listview and rollout_bar, which later code looks up and
		// uses without null checks; chatlist_no_chats_ll is optional and always checked.
		return inflater.inflate(R.layout.chat_list_screen, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Everything in this block outlives view recreation, so it runs once per instance; a
		// missing activity returns before mFirstTime is cleared, which lets the next call retry.
		if (mFirstTime) {
			initControllers();
			mActivity = getActivity();
			if (null == mActivity) {
				return;
			}

			// Both flags default to false when the fragment was created without arguments, as
			// newInstance() does.
			mIsChatPicker = getArguments() != null && getArguments().getBoolean("is_chat_group_picker");
			mIsSpamFolder = getArguments() != null && getArguments().getBoolean("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER", false);

			// The receiver resets mLastIndexRecents so loadRecents restarts with one page instead
			// of refetching as many rows as are currently shown.
			mReloadHistoryBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY".equals(intent.getAction())) {
						ReportManagerAPI.debug(TAG, "synchronization terminated. Reload chat log history");
						mLastIndexRecents = -1;
						loadRecents();
					}
				}
			};

			// Create and setup the adapter for the ListView
			mAdapter = new ChatListAdapter(this);
		}

		// The list view is rebound on every call because onDestroyView drops mListView while the
		// adapter is kept, so a recreated view shows the existing rows at once.
		if (getView() != null) {
			mListView = (ListView) getView().findViewById(R.id.chatlist_listview);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
		}

		updateNoChatsMessage();
		mFirstTime = false;

		// Subscribes to the contact cache-loaded event only when not restoring saved state;
		// onCacheLoaded then redraws the rows once contacts are available.
		if (null == savedInstanceState) {
			ContactManager.getInstance().subscribeCacheLoaded(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Outside the spam folder the rollout bar is chosen here. The default-SMS prompt wins for
		// the normal list on a phone when the app is not the default SMS app and SMS interception
		// is enabled in the configuration; otherwise the service activation bar appears if several
		// clients are enabled; otherwise any bar is hidden.
		if (!mIsSpamFolder) {
			if (!mIsChatPicker && !DeviceUtils.isTablet() && !(KitKatHelper.isDefaultSmsApp(getActivity()))
					&& ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms")) {
				ReportManagerAPI.debug(TAG, "show kitkat rollout bar");
				showKitKatSmsInfoBarRollout();
			} else if (MultipleClientsHelper.hasMultipleJoynClientsEnabled()) {
				ReportManagerAPI.debug(TAG, "show service rollout bar");
				showActivateServiceInfoBarRollout();
			} else {
				ReportManagerAPI.debug(TAG, "hide info rollout bar");
				hideInfoBarRollout();
			}
		}

		// Resumes controllers before loading, so the RecentController has this fragment as its
		// callback again when loadRecents queries it; onDestroyView had cleared that callback.
		resumeControllers();

		// Register broadcast to reload the chat log
		IntentFilter filter = new IntentFilter("com.dortatra.wcl.sdk.sms.RELOAD_HISTORY");
		// Registered on every resume and unregistered in onPause, so the registration matches the
		// visible lifetime.
		getActivity().registerReceiver(mReloadHistoryBroadcastReceiver, filter);
		if (getView() != null) {
			// An empty adapter shows the loading text and hides the no-chats layout until
			// setEntries replaces them; a non-empty one keeps its rows on screen with no status
			// text during the reload.
			if (mAdapter.getCount() == 0) {
				TextView loadingTv = (TextView) getView().findViewById(R.id.chatlist_status_message);
				loadingTv.setVisibility(View.VISIBLE);
				loadingTv.setText(R.string.recent_loading);
				View llNoChats = getView().findViewById(R.id.chatlist_no_chats_ll);
				if (llNoChats != null) {
					llNoChats.setVisibility(View.GONE);
				}
			} else {
				getView().findViewById(R.id.chatlist_status_message).setVisibility(View.GONE);
			}
		}

		// When history is not ready yet, onEventHistoryReady triggers another loadRecents once it
		// is; the call below still runs either way.
		if (!HistoryAPI.getHistoryReady()) {
			HistoryAPI.subscribeEventHistoryReady(this);
		}
		loadRecents();
	}

	/**
	 * Contacts and the recent callback are needed in every mode; location, file transfer,
	 * unread-filtered recent updates and list chat events are resumed only for the normal list.
	 */
	private void resumeControllers() {
		mContactsController.resume();
		mRecentController.setRecentControllerCallback(this);

		if (mIsChatPicker) {
			ReportManagerAPI.info(TAG, "chat picker mode, no need to resume controllers");
		} else if (mIsSpamFolder) {
			ReportManagerAPI.info(TAG, "spam folder mode, no need to resume controllers");
		} else {
			mLocationController.resume(null);
			mFileTransferController.setFileTransferControllerCallback(this);
			mFileTransferController.resume();
			mRecentController.resume(ChatUtils.getUnreadFilter());
			mChatController.resumeList();
		}
	}

	@Override
	public void onPause() {
		// Pauses controllers, stops history-ready notifications and unregisters the receiver
		// before the superclass call; pauseControllers pauses every controller, including those
		// that resumeControllers skipped in picker or spam mode.
		pauseControllers();
		HistoryAPI.unsubscribeEventHistoryReady(this);
		if (mReloadHistoryBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mReloadHistoryBroadcastReceiver);
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches this fragment as callback of the RecentController and FileTransferController
		// while the view is gone; resumeControllers sets them again, and the controllers
		// themselves are kept for the next onActivityCreated.
		ContactManager.getInstance().unsubscribeCacheLoaded(this);

        if (mRecentController != null) {
            mRecentController.setRecentControllerCallback(null);
        }
		if (mFileTransferController != null) {
			mFileTransferController.setFileTransferControllerCallback(null);
		}
		// Dropped so the multi-select and long-click toggles do nothing until onActivityCreated
		// binds a new list view.
		mListView = null;
	}

	private void pauseControllers() {
		mLocationController.pause(null);
		mFileTransferController.pause();
		mRecentController.pause();
		mChatController.pauseList();
		mContactsController.pause();
	}

	/**
	 * Starts a group chat with the given recipients
	 *
	 * @param numbers List of recipients
	 * @param subject Subject of the message
	 * @param message Content of the message
	 */
	public void startGroupChat(Set<URI> numbers, String subject, String message) {
		mChatController.startGroupChat(numbers, subject, message);
	}

	/**
	 * Sends an SMS broadcast to the given recipients
	 *
	 * @param numbers List of recipients
	 * @param message Content of the message
	 */
	public void startSMSBroadcast(Set<URI> numbers, String message) {
		mChatController.startSMSBroadcast(numbers, message);
	}

	/**
	 * Handle the vCard sharing
	 *
	 * @param action The action to run
	 * @param extras Extras needed to build the message
	 * @param tech   The technology to send the message
	 */
	private void handleActionVCardShare(String action, Bundle extras, ChatMessage.Tech tech) {
		mVcardController.handleExternalAction(action, extras, tech);
	}

	/**
	 * Handle the location sending
	 *
	 * @param action The action to run
	 * @param extras Extras needed to build the message
	 * @param tech   The technology to send the message
	 */
	private void handleActionLocationShare(String action, Bundle extras, ChatMessage.Tech tech) {
		mLocationController.handleExternalAction(action, extras, this, null, tech);
	}

	/**
	 * Handle start of the File Transfer transmission
	 *
	 * @param action The action to run
	 * @param extras Extras needed to build the message
	 * @param tech   The technology to send the message
	 */
	private void handleActionStartFileTransferFromUri(String action, Bundle extras, ChatMessage.Tech tech) {
		// Every file-transfer action, whether from a URI, a picker, a sticker or an external app,
		// goes to the same FileTransferController method together with its action string.
		mFileTransferController.handleExternalActions(action, extras, tech);
	}

	/**
	 * Handles sticker operation
	 *
	 * @param action The action to run
	 * @param extras Extras needed to build the message
	 * @param tech   The technology to send the message
	 */
	private void handleActionStartStickerFileTransfer(String action, Bundle extras, ChatMessage.Tech tech) {
		mFileTransferController.handleExternalActions(action, extras, tech);
	}

	/**
	 * Handle the File Transfer transmission
	 *
	 * @param action The action to run
	 * @param extras Extras needed to build the message
	 * @param tech   The technology to send the message
	 */
	private void handleActionStartFileTransferFromPicker(String action, Bundle extras, ChatMessage.Tech tech) {
		mFileTransferController.handleExternalActions(action, extras, tech);
	}

	/**
	 * Handle the File Transfer transmission from an external app (Dropbox)
	 *
	 * @param action The action to run
	 * @param extras Extras needed to build the message
	 * @param tech   The technology to send the message
	 */
	private void handleActionStartDropboxFileTransfer(String action, Bundle extras, ChatMessage.Tech tech) {
		mFileTransferController.handleExternalActions(action, extras, tech);
	}

	/**
	 * Leaves a group chat
	 *
	 * @param contactUri The groupchat url
	 */
	private void dialogActionLeaveGroup(final URI contactUri) {
		mChatController.leaveGroupChat(contactUri);
	}

	/**
	 * Deletes a chat from the list
	 *
	 * @param contactUri The contact url
	 */
	private void dialogActionDelete(final URI contactUri) {
		// Counted before the asynchronous delete starts, so handleChatDeleted can tell when the
		// last outstanding deletion has answered.
		mChatsPendingForDelete++;

		// Group chats are deleted through GroupChatAPI. One-to-one chats are left first, and their
		// history is then removed with a filter narrowed to this URI and further set up by
		// ChatUtils.setChatEntriesFilter.
		if (GroupChatUtils.isGroupChatURI(contactUri)) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleting group chat=" + contactUri);
			GroupChatAPI.deleteGroupChat(new GroupChatAPI.GroupChatDeletedCallback() {
				@Override
				public void onGroupChatDeleted(boolean isSuccess) {
					handleChatDeleted(contactUri, isSuccess);
				}
			}, contactUri);
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "leaving chat=" + contactUri);
			mChatController.leaveChat(contactUri);

			HistoryFilter filter = new HistoryFilter();
			filter.setUri(contactUri);
			ChatUtils.setChatEntriesFilter(filter);
			mRecentController.deleteHistory(new HistoryAPI.DeleteHistoryCallback() {
				@Override
				public void onDeleteHistory(boolean isSuccess) {
					handleChatDeleted(contactUri, isSuccess);
				}
			}, filter);
		}
	}

    /**
     * Delete multiple chats from chat list.
     *
     * @param contactUris list to delete
     */
    protected void dialogActionDeleteMultiple(final List<URI> contactUris) {
        // Null or empty input returns without touching the counter, so no reload is scheduled.
        if (contactUris == null || contactUris.isEmpty()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "dialogActionDeleteMultiple. the list of uris is empty");
            return;
        }

        // The whole batch is counted up front, so a callback that answers while the loop is still
        // running cannot bring the counter to zero early; for three URIs the counter goes from 0
        // to 3, and only the third callback triggers loadRecents.
        mChatsPendingForDelete += contactUris.size();

        // Each URI takes the same group versus one-to-one path as dialogActionDelete.
        for (final URI uri : contactUris) {
            if (GroupChatUtils.isGroupChatURI(uri)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "deleting group chat=" + uri);
                GroupChatAPI.deleteGroupChat(new GroupChatAPI.GroupChatDeletedCallback() {
                    @Override
                    public void onGroupChatDeleted(boolean isSuccess) {
                        handleChatDeleted(uri, isSuccess);
                    }
                }, uri);
            } else {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "leaving chat=" + uri);
                mChatController.leaveChat(uri);

                HistoryFilter filter = new HistoryFilter();
                filter.setUri(uri);
                ChatUtils.setChatEntriesFilter(filter);
                mRecentController.deleteHistory(new HistoryAPI.DeleteHistoryCallback() {
                    @Override
                    public void onDeleteHistory(boolean isSuccess) {
                        handleChatDeleted(uri, isSuccess);
                    }
                }, filter);
            }
        }
    }

	/**
	 * Runs once per deletion request, whether it succeeded or not. Only a success removes the chat
	 * background and cancels the IM notification, whose id is the peer URI's hash code, the same
	 * id the mark-as-read and leave actions cancel.
	 */
	private void handleChatDeleted(URI peer, boolean isSuccess) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleChatDeleted. peer=" + peer + "; success=" + isSuccess);
		if (isSuccess) {
			mChatBackgroundController.deleteBackground(peer);
			StatusNotificationManager.cancelNotification(peer.hashCode(),
					BaseNotification.StatusNotificationID.NOTIFICATION_IM);
		}
		// The decrement happens for failures too, so a failed deletion cannot stop the list from
		// reloading; the single reload then shows whatever was actually removed.
		if (--mChatsPendingForDelete == 0) {
			loadRecents(); // Reload after all chats are deleted
		}
	}

	@Override
	public void addChatMessage(ChatMessage message) {
		ReportManagerAPI.debug(TAG, "addChatMessage. message=" + message + "; from=" + message.getPeer() + "; state:" + message.getState());
		// Both one-to-one callbacks wrap the message in a ChatMessageEntry and share
		// addOrUpdateEntry, which either buffers it during a history load or merges it into the
		// adapter.
		ChatMessageEntry messageEntry = new ChatMessageEntry(message);
		addOrUpdateEntry(messageEntry);
	}

	@Override
	public void updateChatMessage(ChatMessage message) {
		ReportManagerAPI.debug(TAG, "onEventMessageUpdated. message=" + message + "; from=" + message.getPeer() + "; state:" + message.getState());
		ChatMessageEntry messageEntry = new ChatMessageEntry(message);
		addOrUpdateEntry(messageEntry);
	}

	@Override
	public void addGroupChatMessage(GroupChatMessage gcMessage) {
		// Group messages take the same buffered path as one-to-one messages, wrapped in a
		// GroupChatMessageEntry.
		GroupChatMessageEntry gcEntry = new GroupChatMessageEntry(gcMessage);
		ReportManagerAPI.debug(TAG, "addGroupChatMessage. gcEntry.getTextPreview=" + gcEntry.getTextPreview() +
				"; gcEntry.getUnreadCount=" + gcEntry.getUnreadCount() + "; gcMessage.getFrom=" + gcMessage.getFrom() +
				"; gcMessage.getGroupChatURI=" + gcMessage.getGroupChatURI());
		addOrUpdateEntry(gcEntry);
	}

	@Override
	public void updateGroupChatMessage(GroupChatMessage gcMessage) {
		GroupChatMessageEntry gcEntry = new GroupChatMessageEntry(gcMessage);
		ReportManagerAPI.debug(TAG, "updateGroupChatMessage. gcEntry.getTextPreview=" + gcEntry.getTextPreview() +
				"; gcEntry.getUnreadCount=" + gcEntry.getUnreadCount() + "; gcMessage.getFrom=" + gcMessage.getFrom() +
				"; gcMessage.getGroupChatURI=" + gcMessage.getGroupChatURI());
		addOrUpdateEntry(gcEntry);
	}

	@Override
	public void updateGroupChatInfo(final GroupChatInfo gcInfo) {
		// Unlike message callbacks, group chat state changes skip the history-load buffer and go
		// straight to the adapter on the UI thread.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventGroupChatUpdated contact=" + gcInfo.getUri() + ";state=" + gcInfo.getState());
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.updateEntry(gcInfo);
				updateNoChatsMessage();
			}
		});
	}

	@Override
	public void updateParticipant(GroupChatParticipantsBundle participantsBundle) {
		// Nothing to do here
	}

	@Override
	public void setupChat(URI uri) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Started chat, uri=" + uri);
		// Opens the chat activity for the URI the ChatController reports; nothing happens while
		// the fragment has no activity.
		if (getActivity() != null) {
			startActivity(IntentCreator.Chat.openChat(getActivity(), uri));
		}
	}

	@Override
	public void setupGroupChat(GroupChatInfo gcInfo, boolean firstTime) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Started Group chat, id=" + gcInfo.getId() + ";uri=" + gcInfo.getUri());
		if (getActivity() != null) {
			startActivity(IntentCreator.Chat.openGroupChat(getActivity(), gcInfo));
		}
	}

	@Override
	public void showTyping(URI uri) {
		// Nothing to do here
	}

	@Override
	public void hideTyping(URI uri) {
		// Nothing to do here
	}

	@Override
	public void onTextMessageSent(String message, boolean success) {
		// Nothing to do here
	}

	@Override
	public void onEventFileTransferStateChanged(FileTransferInfo ftInfo) {
		// File transfer state changes become FileTransferEntry rows through the same buffered path
		// as messages.
		FileTransferEntry ftEntry = new FileTransferEntry(ftInfo);
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventFileTransferStateChanged from=" + ftInfo.getPeer() + ";preview=" +
				ftEntry.getTextPreview() + ";time=" + ftEntry.getTimestamp());
		addOrUpdateEntry(ftEntry);
	}

	@Override
	public void startShare(ChatValues.ShareAction shareAction) {
		// Nothing to do here
	}

	@Override
	public ChatValues.ShareFilter getShareFilter() {
		return ChatValues.ShareFilter.NONE;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

    @Override
    public void onEventNotEnoughSpaceForIncomingFileTransfer(FileTransferInfo ftMessage) {
        // Nothing to do here
    }

    @Override
	public void setMessageForward(MessageEntry messageEntry) {
		// Nothing to do here
	}

	@Override
	public void handleSelectedChatBackground(String filePath) {
		// Nothing to do here
	}

	@Override
	public void handleSelectedCallImage(String filePath) {
		// Nothing to do here
	}

    @Override
    public void applyBackgroundImage(Bitmap imageToApply) {
        // Nothing to do here
    }

    @Override
    public void removeCurrentTemporaryBackGroundImage() {
        // Nothing to do here
    }

    @Override
	public void updateLocationState(Location location) {
		// Location updates become LocationEntry rows through the same buffered path.
		LocationEntry locationEntry = new LocationEntry(location);
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "location received=" + locationEntry.getTextPreview() + ";from=" + location.getPeer() + " state:" + location.getState());
		addOrUpdateEntry(locationEntry);
	}

	@Override
	public boolean sendMessage(String message) {
		// Sends with TECH_XMS and returns true without waiting for the send result.
		mChatController.sendTextMessage(message, ChatMessage.Tech.TECH_XMS); // XMS as default
		return true;
	}

	@Override
	public void setEntries(List<Entry> entries) {
		// Handles the answer to a full reload. The adapter content is replaced as a whole, so
		// buffered events are applied afterwards on top of the fresh rows.
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		// Rows are built on the calling thread; only the adapter and view changes are posted to
		// the UI thread.
		List<RecentEntry> recentEntries;
		if (mIsChatPicker) {
			recentEntries = RecentController.createRecentGroupChatList(entries, this);
		} else {
			recentEntries = RecentController.createRecentList(entries, this);
		}
		final List<RecentEntry> list = recentEntries;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.setRecentEntries(list);
				View view = getView();
				if (view != null) {
					// Appends a load-more row when the reload filled its request: if 20 rows were
					// requested and 20 came back, 20 >= 20 adds the row, while 12 rows leave it
					// out.
					if (mAdapter.getCount() >= mLastIndexRecents) {
						mLoadMoreRecents = new RecentEntryLoadMore(ChatListFragment.this);
						mAdapter.addEntryBottom(mLoadMoreRecents);
					}

					view.findViewById(R.id.chatlist_status_message).setVisibility(View.GONE);
					updateNoChatsMessage();

					// The tablet pane is told about the rows first, then buffered events are
					// replayed and mLoadingHistory is lowered, and only then does the action bar
					// reflect the final rows.
					entriesLoaded();
					processPendingRequests();
					setActionBarActions();
				}
			}
		});
	}

	private void entriesLoaded() {
		// On tablets only, reports the row count to the parent RecentFragment. When no
		// conversation is open, rows exist and the composer is hidden, it opens the first row's
		// peer in the chat pane, or refreshes the pane already there.
		if (DeviceUtils.isTablet()) {
			RecentFragment recentFragment = getRecentFragment();
			if (recentFragment != null) {
				recentFragment.loadedRecentEntries(mAdapter.getCount());
				if (recentFragment.getCurrentPeer() == null && !mAdapter.isEmpty() &&
						!recentFragment.isMessageComposerVisible()) {
					if (getRecentFragment().getChatFragment() == null) {
						getRecentFragment().setChatFragment(mAdapter.getItem(0).getPeer());
					} else {
						getRecentFragment().refreshChatList();
					}
				}
			}
		}
	}

	@Override
	public void updateEntries(List<Entry> entries) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		List<RecentEntry> recentEntries;
		if (mIsChatPicker) {
			recentEntries = RecentController.createRecentGroupChatList(entries, this);
		} else {
			recentEntries = RecentController.createRecentList(entries, this);
		}
		final List<RecentEntry> list = recentEntries;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Walks backwards so that deleting a load-more row does not shift the positions
				// still to be visited.
				for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
					RecentEntry entry = mAdapter.getItem(i);
					if (entry.getViewType() == RecentEntry.RECENT_ENTRY_TYPE.RECENT_ENTRY_LOAD_MORE.ordinal()) {
						mAdapter.deleteEntry(i);
					}
				}
				mAdapter.addEntriesBottom(list);

				// A full page means more may follow: with a page size of 20, a 20-row page gets a
				// new load-more row and a 7-row page ends the list.
				if (list.size() >= RecentController.PAGE_SIZE) {
					mLoadMoreRecents = new RecentEntryLoadMore(ChatListFragment.this);
					mAdapter.addEntryBottom(mLoadMoreRecents);
				}

				processPendingRequests();
				updateNoChatsMessage();
				setActionBarActions();
			}
		});
	}

	@Override
	public void updateUnreadCount(final URI contactNumber, final long messageCount) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Unread counts from the RecentController are applied on the UI thread, where
				// adapter changes must happen.
				mAdapter.updateEntryUnreadCount(contactNumber, messageCount);
			}
		});
	}

	/**
	 * Action used to update the entry and the unread message counter
	 *
	 * @param entry The entry of the action
	 */
	private void addOrUpdateEntry(final Entry entry) {
		// Checked first, so an entry is buffered even if the activity is gone at this moment;
		// processPendingRequests applies it later with a fresh unread count.
		if (isLoadingHistory(entry)) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addOrUpdateEntry while loading");
			return;
		}

		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateAdapterWithEntry(entry, ChatListFragment.this);
				updateNoChatsMessage();
			}
		});
	}

	/**
	 * Enable/disable the no chats message depending if there are some entries in the adapter
	 */
	private void updateNoChatsMessage() {
		// Works out the empty state: the optional no-chats layout is hidden first and re-shown
		// only for an empty normal list.
		if (getView() == null) {
			return;
		}

		TextView tvChatListStatus = (TextView) getView().findViewById(R.id.chatlist_status_message);
		View llNoChats = getView().findViewById(R.id.chatlist_no_chats_ll);
		if (llNoChats != null) {
			llNoChats.setVisibility(View.GONE);
		}

		// In the spam folder the status text alone reports an empty folder; capabilities and the
		// sliding pane are not consulted.
		if (mIsSpamFolder) {
			if (mAdapter.isEmpty()) {
				tvChatListStatus.setText(R.string.blacklist_no_spam_messages);
				tvChatListStatus.setVisibility(View.VISIBLE);
			} else {
				tvChatListStatus.setVisibility(View.GONE);
			}
		} else if (tvChatListStatus != null) {
			// Show no chats message
			if (mAdapter.isEmpty() && isStartMessageAvailable()) {
				tvChatListStatus.setVisibility(View.VISIBLE);
				if (mIsChatPicker) {
					tvChatListStatus.setText(R.string.no_results_found);
				} else if (llNoChats != null) {
					tvChatListStatus.setVisibility(View.GONE);
					llNoChats.setVisibility(View.VISIBLE);
				} else {
					tvChatListStatus.setText(R.string.chatlist_no_messages);
					tvChatListStatus.setVisibility(View.VISIBLE);
				}

				// With a parent RecentFragment and its sliding pane, the pane state decides last:
				// an open pane shows the status message at full opacity, and a closed one hides it
				// at zero opacity, overriding the visibility chosen above.
				RecentFragment mRecentFragment = getRecentFragment();
				if (mRecentFragment == null || mRecentFragment.getJoynSlidingPaneLayout() == null) {
					return;
				}

				if (mRecentFragment.getJoynSlidingPaneLayout().isOpen()) {
					showStartChatMessage(true, 1);
			    } else {
					showStartChatMessage(false, 0);
			    }
			} else {
				tvChatListStatus.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Validates the capabilities to show the message
	 *
	 * @return if the start message is available
	 */
	private boolean isStartMessageAvailable() {
		// True as soon as any one of the four capability checks passes.
		return (SelfCapabilities.isChatAvailable() || SelfCapabilities.isSMSAvailable()
				|| SelfCapabilities.isGroupChatAvailable() || SelfCapabilities.isSMSBroadcastAvailable());
	}

	/**
	 * Load the data based on the filter previously configured
	 */
	public void loadRecents() {
		// The loading text is set only while attached, and on the UI thread because loadRecents is
		// also reached from asynchronous callbacks.
		if (isAdded() && !isDetached()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View v = getView();
					if (v != null) {
						((TextView) v.findViewById(R.id.chatlist_status_message)).setText(R.string.recent_loading);
					}
				}
			});
		}

		// Flags used to limit the type of the elements to the ones we want on the chat list, which will help to restrict the
		// amount of data of the list.
		HistoryFilter filter = new HistoryFilter();
		filter.setTypes(getHistoryTypes());

		// Sets the reload size. A first load, or one after a reset to -1, asks for one page; later
		// reloads ask for at least as many rows as the adapter shows, so pages already loaded are
		// kept. With a page size of 20, 47 rows shown give a count of 47, and 5 rows give 20.
		if (mLastIndexRecents != -1 && mAdapter != null) {
			mLastIndexRecents = mAdapter.getCount();
			if (mLastIndexRecents < RecentController.PAGE_SIZE) {
				mLastIndexRecents = RecentController.PAGE_SIZE;
			}
		} else {
			mLastIndexRecents = RecentController.PAGE_SIZE;
		}
		filter.setCount(mLastIndexRecents);
		// Always starts from the newest entry and passes full as true to loadHistory.
		filter.setOffset(0);
		loadHistory(filter, true);
	}

	/**
	 * The history types the list shows: group-only picker mode uses a fixed type mask instead of
	 * the module's recent-history filter.
	 */
	private int getHistoryTypes() {
		// Group-only picker instances use a fixed type mask; all others ask ChatManager for the
		// recent-module filter, which depends on the spam-folder flag.
		if (getArguments() != null && getArguments().getBoolean("only_group_chat_key")) {
			return 4104;
		}
		return ChatManager.getInstance().getHistoryFilterForRecentModule(mIsSpamFolder);
	}

	/**
	 * Load more data based on the filter previously configured
	 */
	public void loadMoreRecents() {
		// Fetches one more page after the rows shown. When the trailing load-more row is present,
		// the offset of row count minus one leaves it out: 20 conversations plus that row give 21
		// rows and an offset of 20.
		HistoryFilter filter = new HistoryFilter();
		filter.setTypes(getHistoryTypes());
		filter.setCount(RecentController.PAGE_SIZE);
		filter.setOffset(mAdapter.getCount() - 1);
		loadHistory(filter, false);
	}

	/**
	 * Load the chat history from spam controller or general controller, depending on the mode
	 *
	 * @param filter The filter that will be used to load the history
	 * @param full   If the history is being loaded from the start
	 */
	private void loadHistory(HistoryFilter filter, boolean full) {
		// The flag is raised before the request, so events arriving while the query runs are
		// buffered; setEntries and updateEntries lower it through processPendingRequests.
		mLoadingHistory = true;
		if (mIsSpamFolder) {
			mRecentController.loadLastSpamHistory(filter, full);
		} else {
			mRecentController.loadLastHistory(filter, full);
		}
	}

	/**
	 * Action used to identify if we are loading the history, and not receiving events
	 *
	 * @param entry The entry currently being updated/add
	 * @return True if the history is being loaded
	 */
	private boolean isLoadingHistory(Entry entry) {
		// Has a side effect: during a load the entry is queued here, and the caller must drop it
		// because it will be replayed later.
		if (mLoadingHistory) {
			mEventsBuffer.add(entry);
		}
		return mLoadingHistory;
	}

	/**
	 * Add/update all the received entries from the loaded history and from the received events
	 */
	private void processPendingRequests() {
		// Lowers the flag even when the activity is gone; in that case the buffer keeps its
		// entries until the next replay.
		mLoadingHistory = false;
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		for (final Entry entry : mEventsBuffer) {
			// The stored count is replaced with HistoryAPI's current unread count for that peer
			// under the unread filter before the entry is merged.
			entry.setUnreadCount((int) HistoryAPI.getURIUnreadCount(ChatUtils.getUnreadFilter(), entry.getPeer()));
			updateAdapterWithEntry(entry, this);
		}
		mEventsBuffer.clear();
	}

	/**
	 * Action to update the adapter and the entry based on the values received
	 *
	 * @param entry The entry that will altered
	 */
	private void updateAdapterWithEntry(final Entry entry, final BaseFragment fragment) {
		// Every adapter change also refreshes the parent's action bar options.
		mAdapter.updateEntry(entry, fragment);
		setActionBarActions();
	}

	/**
	 * Perform the action that will set the action bar actions
	 */
	private void setActionBarActions() {
		if (getRecentFragment() != null) {
			getRecentFragment().updateActionBarOptions();
		}
	}

	// ----------
	// GETTERS
	// ----------

	/**
	 * Returns the parent fragment as a RecentFragment object instance.
	 */
	public RecentFragment getRecentFragment() {
		// Null when the parent is some other fragment, such as the contacts pager in picker mode,
		// or when the fragment is not nested.
		Fragment frag = getParentFragment();
		return (frag != null && frag instanceof RecentFragment) ? (RecentFragment) frag : null;
	}

	/**
	 * Handles external actions
	 *
	 * @param action Action that needs to be executed
	 * @param extras Extras associated to the action
	 * @param tech   Tech of the messages being sent
	 */
	public void handleExternalActions(String action, Bundle extras, ChatMessage.Tech tech) {
		// Dispatches by action string; unrecognised actions, including null, are ignored.
		if ("it.fastweb.tryllo.intent.action.VCARD_SHARE".equals(action)) {
			handleActionVCardShare(action, extras, tech);
		} else if ("it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH".equals(action) ||
				"it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER".equals(action)) {
			handleActionLocationShare(action, extras, tech);
		} else if ("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI".equals(action)) {
			handleActionStartFileTransferFromUri(action, extras, tech);
		} else if ("it.fastweb.tryllo.intent.action.START_FT_FILE_PICKER".equals(action)) {
			handleActionStartFileTransferFromPicker(action, extras, tech);
		} else if ("it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT".equals(action)) {
			handleActionStartStickerFileTransfer(action, extras, tech);
		} else if ("it.fastweb.tryllo.intent.action.ACTION_START_DROPBOX_FT".equals(action)) {
			handleActionStartDropboxFileTransfer(action, extras, tech);
		}
	}

	/**
	 * Allows to show or hide the start message
	 *
	 * @param showStartChatMessage True if can be shown, otherwise false.
	 */
	public void showStartChatMessage(boolean showStartChatMessage, float alpha) {
		if (getView() == null) {
			return;
		}

		// Show no chats message
		TextView view = (TextView) getView().findViewById(R.id.chatlist_status_message);
		if (view == null) {
			return;
		}

		// An alpha of -1 leaves the current opacity unchanged; updateNoChatsMessage passes 1 or 0.
		view.setVisibility(showStartChatMessage ? View.VISIBLE : View.GONE);
		if (alpha != -1) {
			view.setAlpha(alpha);
		}
	}

	/**
	 * Shows an information rollout bar with actions to set the app
	 * as default sms application
	 */
	private void showKitKatSmsInfoBarRollout() {
		if (getView() == null) {
			return;
		}

		// Shown only while the app is not the default SMS app; the banner id lets the click
		// handler hide this banner specifically.
		if (!KitKatHelper.isDefaultSmsApp(mActivity)) {
			RolloutBarInfo info = new RolloutBarInfo()
					.setRolloutDuration(RolloutBarInfo.RolloutDuration.PERMANENT)
					.setViewBelow(getView().findViewById(R.id.chatlist_listview))
					.setId(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO.ordinal())
					.setLayout(R.layout.rollout_text, new RolloutBarInfo.IRolloutViewConfigutator() {
						@Override
						public void setupView(View viewToSetup) {
							// Setup is skipped when the fragment is no longer added or its
							// activity is gone or finishing.
							if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
								return;
							}

							((TextView) viewToSetup).setText(R.string.actionbar_rollout_kitkat_sms);
							((TextView) viewToSetup).setTextAppearance(getActivity(),
									BaseActivity.getAttributeId(R.attr.textViewChatTopBanner));
							viewToSetup.setBackgroundColor(CompatibilityUtils.getColor(
									BaseActivity.getAttributeId(R.attr.chatTopBannerBackgroundColor)));

							viewToSetup.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The click checks the default-SMS state again, asks to become
									// the default only if needed, and hides the banner either way.
									if (!KitKatHelper.isDefaultSmsApp(mActivity)) {
										ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Is not default app");
										KitKatHelper.setDefaultSmsApp(mActivity);
									} else {
										ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Is default app or pre-kitkat");
									}

									((RolloutBar) getView().findViewById(R.id.rollout_bar)).
											hide(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO.ordinal());
								}
							});
						}
					});

			((RolloutBar) getView().findViewById(R.id.rollout_bar)).show(info);
		}
	}

	/**
	 * Show a information rollout bar activate service.
	 */
	private void showActivateServiceInfoBarRollout() {
		if (getView() == null) {
			return;
		}

		// Shown without an id; its click hides the rollout bar through the id-less hide().
		RolloutBarInfo info = new RolloutBarInfo()
				.setRolloutDuration(RolloutBarInfo.RolloutDuration.PERMANENT)
				.setViewBelow(getView().findViewById(R.id.chatlist_listview))
				.setLayout(R.layout.rollout_text, new RolloutBarInfo.IRolloutViewConfigutator() {
					@Override
					public void setupView(View viewToSetup) {
						if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
							return;
						}

						((TextView) viewToSetup).setText(R.string.actionbar_rollout_activate_service);
						((TextView) viewToSetup).setTextAppearance(getActivity(),
								BaseActivity.getAttributeId(R.attr.textViewChatTopBanner));
						viewToSetup.setBackgroundColor(CompatibilityUtils.getColor(
								BaseActivity.getAttributeId(R.attr.chatTopBannerBackgroundColor)));

						viewToSetup.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Hands handling of the multiple enabled clients to
								// MultipleClientsHelper before hiding the bar.
								MultipleClientsHelper.handleMultipleClients(mActivity);
								((RolloutBar) getView().findViewById(R.id.rollout_bar)).hide();
							}
						});
					}
				});
		((RolloutBar) getView().findViewById(R.id.rollout_bar)).show(info);
	}

	private void hideInfoBarRollout() {
		if (getView() != null) {
			((RolloutBar) getView().findViewById(R.id.rollout_bar)).hide();
		}
	}

	@Override
	public void refreshContact(Contact contact) {
		// Contact and photo changes redraw all rows without reloading history.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void setContactPhotos(long contactId) {
		mAdapter.notifyDataSetChanged();
	}

    @Override
    public void onContactDeleted() {
        // Nothing to do here
    }

    @Override
    public void toggleSelected(PhoneNumber number) {
        // Nothing to do here
    }

    @Override
    public void toggleSelected(Email email) {
        // Nothing to do here
    }

    @Override
    public void toggleSelected(Contact contact) {
        // Nothing to do here
    }

    /**
     * Turns the long-press menu off, and the method below turns it back on; both do nothing
     * without a list view.
     */
    public void disabledOnItemLongClickListener() {
        if (mListView != null) {
            mListView.setOnItemLongClickListener(null);
        }
    }

    public void enableOnItemLongClickListener() {
        if (mListView != null) {
            mListView.setOnItemLongClickListener(this);
        }
    }

	@Override
	public void deleteChatMessages(List<String> networkIds) {
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "CMS delete chat messages, realoading history");
		// Server-side message deletion reloads the whole list rather than removing rows one by
		// one.
		loadRecents();
	}

	@Override
	public void onCacheLoaded() {
		// Redraws on the UI thread once contacts are cached; skipped when detached.
		if (getActivity() == null || !isAdded()) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mAdapter != null) {
					ReportManagerAPI.debug(TAG, "onCacheLoaded");
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		// In picker mode under the contacts pager, a tap returns the row's peer to the calling
		// activity and finishes it. Otherwise the row acts only if it is enabled or the parent's
		// message composer is visible, and the spam folder handles the action itself instead of
		// the parent RecentFragment.
		if (mIsChatPicker && getParentFragment() instanceof ContactsListPagerFragment) {
			getActivity().setResult(Activity.RESULT_OK, IntentCreator.Chat.groupChatPickerResult(mAdapter.getItem(pos).getPeer()));
			getActivity().finish();
		} else if (v.isEnabled() || getRecentFragment() != null && getRecentFragment().isMessageComposerVisible()) {
			getAdapter()
					.getItem(pos)
					.onItemAction(getActivity(), mIsSpamFolder ? this : getRecentFragment(), mIsSpamFolder);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Always reports the long press as consumed; picker mode shows no menu.
		if (!mIsChatPicker) {
			DialogManager.createDialog(createLongClickDialog(getAdapter().getItem(position)));
		}
		return true;
	}

	/**
	 * Creates a longpress dialog for the given chat entry.
	 *
	 * @param entry The given chat entry
	 */
	private DialogParams createLongClickDialog(final RecentEntry entry) {
		// Menu items depend on the entry: Open always, Mark as read only with unread messages,
		// Leave only for a leavable group chat, and Delete always; leaving and deleting each ask
		// for confirmation in a second dialog.
		final URI contactUri = entry.getPeer();
		DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
				DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Chat options")
				.title(getString(R.string.chat_list_dialog_title_long_action))
				.icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon));
		// Open runs the same item action as a tap, with the same spam-folder choice of handler.
		builder.addItem(getString(R.string.chat_list_dialog_open), new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				entry.onItemAction(getActivity(), mIsSpamFolder ? ChatListFragment.this : getRecentFragment(), mIsSpamFolder);
			}
		});
		if (entry.getUnreadCount() > 0) {
			builder.addItem(getString(R.string.chat_list_dialog_mark_as_read), new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					DialogManager.dismissDialog(dialog);
					// Marks every message from this peer as displayed under the folder's history
					// filter; on success the IM and undelivered-message notifications keyed by the
					// peer's hash code are cancelled and the rows are redrawn.
					HistoryAPI.markAllAsDisplayedForUri(new HistoryAPI.MarkAllDisplayedCallback() {
						@Override
						public void onFinished(boolean success) {
							if (success) {
								// Remove notification
								StatusNotificationManager
										.cancelNotification(entry.getPeer().hashCode(),
												BaseNotification.StatusNotificationID.NOTIFICATION_IM);
								StatusNotificationManager
										.cancelNotification(entry.getPeer().hashCode(),
												BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES);

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();
									}
								});
							}
						}
					}, ChatManager.getInstance().getHistoryFilter(isSpamFolder()), entry.getPeer());
				}
			});
		}
		// Requires both a group chat URI and a RecentEntryGroupChat row whose canLeave is true.
		if (GroupChatUtils.isGroupChatURI(contactUri) && entry instanceof RecentEntryGroupChat
				&& ((RecentEntryGroupChat) entry).canLeave()) {
			builder.addItem(getString(R.string.chat_list_dialog_leave), new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					DialogManager.dismissDialog(dialog);
					DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
							DialogParams.PriorityLevel.PRIORITY_LOW)
							.dialogId("Leave group chat")
							.title(getString(R.string.group_chat_leave_group))
							.icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
							.message(getString(R.string.leave_group_confirm))
							.addButton(getString(R.string.dialog_leave), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
								@Override
								public void onSelection(DialogFragment dialog) {
									DialogManager.dismissDialog(dialog);
									StatusNotificationManager
											.cancelNotification(contactUri.hashCode(),
													BaseNotification.StatusNotificationID.NOTIFICATION_IM);
									ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "leaving group chat=" + contactUri);
									dialogActionLeaveGroup(contactUri);
								}
							})
							.addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
								@Override
								public void onSelection(DialogFragment dialog) {
									DialogManager.dismissDialog(dialog);
								}
							}).build();
					DialogManager.createDialog(params);
				}
			});
		}
		builder.addItem(getString(R.string.chat_list_dialog_delete), new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
						DialogParams.PriorityLevel.PRIORITY_LOW)
						.dialogId("Delete group chat")
						.title(getString(R.string.recent_delete_warning_title))
						.icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
						.message(getString(R.string.recent_delete_warning_text))
						.addButton(getString(R.string.dialog_delete), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
							@Override
							public void onSelection(DialogFragment dialog) {
								// Deletion starts before the dialog is dismissed; on tablets the
								// open chat pane is removed as well, and the list reloads once
								// handleChatDeleted finds no deletions left.
								dialogActionDelete(contactUri);
								if (DeviceUtils.isTablet() && getRecentFragment() != null) {
									getRecentFragment().removeChatFragment();
								}
								DialogManager.dismissDialog(dialog);
							}
						})
						.addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
							@Override
							public void onSelection(DialogFragment dialog) {
								DialogManager.dismissDialog(dialog);
							}
						}).build();
				DialogManager.createDialog(params);
			}
		});

		return builder.build();
	}

	/**
	 * IsSpamFolder related methods
	 **/

	public boolean isSpamFolder() {
		return mIsSpamFolder;
	}

	/*
	 * Multi-select actions methods
	 */

	public boolean isUriSelected(URI uri) {
		return mSelectedConversationsUris.contains(uri);
	}

	public List<URI> getSelectedConversations() {
		return mSelectedConversationsUris;
	}

	public void clearSelectedConversations() {
		mSelectedConversationsUris.clear();
	}

	public int getSelectedConversationsCount() {
		return mSelectedConversationsUris.size();
	}

	/**
	 * Clears checked rows and redraws before the new choice mode is set; setting the mode is
	 * posted to the list view, so it runs on a later turn of the UI message queue.
	 */
	public void setSelectionMode(final int selectionMode) {
		if (mListView != null) {
			mListView.clearChoices();
			getAdapter().notifyDataSetChanged();
			mListView.post(new Runnable() {
				@Override
				public void run() {
					mListView.setChoiceMode(selectionMode);
				}
			});
		}
	}

	@Override
	public void onEventHistoryReady(boolean isServiceReady) {
		ReportManagerAPI.debug(TAG, "onEventHistoryReady. serviceReady=" + isServiceReady);
		// A ready service triggers a full reload; a not-ready report leaves the list as it is.
		if (isServiceReady) {
			loadRecents();
		}
	}
}
