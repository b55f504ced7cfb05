/*
 * Hosts the recent-conversations screen: a child ChatListFragment in R.id.recent_list and, on
 * tablets, a chat or message composer fragment in R.id.recent_chat, both inside a
 * CustomSlidingPaneLayout. On phones, opening a conversation starts a separate chat activity
 * instead of swapping a child fragment. External intents, contact picker results and action bar
 * taps all lead to setChatFragment, startGroupChat or startSMSBroadcast, which forward to the list
 * fragment or the chat pane. mCurrentPeer tracks the conversation in the chat pane; it is saved
 * across recreation and, on tablets, stored as the last chat seen on pause. A multi-delete mode is
 * switched on and off through custom views on the action bars, and whether it is active is read
 * back from the bottom action bar's custom view visibility.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout.PanelSlideListener;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ITabFragment;
import com.calmetra.wmc.TabNavActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.GroupChatInfoCache;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.components.CustomSlidingPaneLayout;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.Action.IAction;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.actionbar.ActionBar.ActionsTransaction;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationCache.IConfigurationSubscriber;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Listens to the sliding pane to fade the start-chat hint, to configuration updates to rebuild
 * action bar actions, and to the recent controller, whose entry callbacks do nothing here.
 */
public class RecentFragment extends BaseFragment implements PanelSlideListener,
		ITabFragment, IConfigurationSubscriber, RecentControllerCallback {

	/**
	 * Assigned only in setupSlidingPane once the view exists; it stays null before that and when
	 * the layout has no R.id.recent_sliding_pane_layout, hence the null checks around it.
	 */
	private CustomSlidingPaneLayout mSlidingPaneLayout;

	/**
	 * URI of the conversation opened in the tablet chat pane; set by setChatFragment, cleared by
	 * removeChatFragment, and saved under CURRENT_URI in onSaveInstanceState.
	 */
	private URI mCurrentPeer;

	/**
	 * Action and extras held back by handleExternalActions while the list fragment is not
	 * attached; processPendingExternalAction replays them on the next onResume and then clears
	 * both.
	 */
	private String mExternalAction;
	private Bundle mExternalBundle;

    private RecentController mRecentController;

	public RecentFragment() {

		this.TAG = "RecentFragment";

        // The controller gets this fragment at construction; onResume and onDestroyView attach and
        // detach its callback so it matches the view's lifetime.
        this.mRecentController = new RecentController(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Let the system decide the screen orientation
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// Restores the peer before setUIComponents runs, so the chat pane can be rebuilt for the
		// same conversation after recreation.
		if (savedInstanceState != null) {
			this.mCurrentPeer = (URI) savedInstanceState
					.getSerializable("CURRENT_URI");
		}

		// Runs here rather than in onCreateView because it needs getView(), which returns null
		// until onCreateView has returned.
		setUIComponents();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ReportManagerAPI
				.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_recent, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("CURRENT_URI", this.mCurrentPeer);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Subscribed only between onResume and onPause, so configuration updates arrive only while
		// the fragment is resumed.
		ConfigurationCache.INSTANCE.subscribeConfiguration(this);

		setActionbarActions();

		if (mSlidingPaneLayout != null) {
			// Registered here and removed in onPause, so panel events reach this fragment only
			// while it is resumed.
			mSlidingPaneLayout.setPanelSlideListener(this);
		}

        if (this.mRecentController != null) {
            this.mRecentController.setRecentControllerCallback(this);
        }

		// Replayed last, after the listeners and controller callback are in place and
		// setUIComponents has created the list fragment.
		processPendingExternalAction();
	}

    @Override
    public void onDestroyView() {
        if (this.mRecentController != null) {
            this.mRecentController.setRecentControllerCallback(null);
        }
        super.onDestroyView();
    }

	@Override
	public void onPause() {
		ConfigurationCache.INSTANCE.unsubscribeConfiguration(this);

		// Only the tablet branch of setChatFragment sets mCurrentPeer, so only tablets record the
		// last chat seen.
		if (DeviceUtils.isTablet()) {
			Preferences.setLastChatSeen(getActivity(), mCurrentPeer);
		}

		if (mSlidingPaneLayout != null) {
			mSlidingPaneLayout.setPanelSlideListener(null);
		}

		super.onPause();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// After a rotation the pane may change between sliding and fixed, so the start-chat hint
		// is re-evaluated once the new layout is done.
		super.onConfigurationChanged(newConfig);
		// Deal with configuration changes.
		setupStartChatMessageAfterOrientationChange();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, such as a cancelled picker, is logged and dropped
		// without touching the chat pane.
		if (resultCode != Activity.RESULT_OK) {
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
					"onActivityResult: Action failed");
			return;
		}

		switch (requestCode) {

		// Request code 9 comes from startPickerForSingleChat. If both extras are present,
		// PHONE_NUMBER takes precedence over CHAT_URI.
		case 9: {

			URI destNumber;

			// Check if we have URI as a return parameter
			if (data.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {

				destNumber = (URI) data
						.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");

			} else if (data.hasExtra("it.fastweb.tryllo.intent.extra.CHAT_URI")) {

				destNumber = (URI) data
						.getSerializableExtra("it.fastweb.tryllo.intent.extra.CHAT_URI");
			} else {

				ReportManagerAPI.error(TAG,
						"Destination number is not available");
				// Leaves the switch without opening any chat.
				break;
			}

			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
					"onActivityResult: Dest Number = " + destNumber);

			// The one-argument overload opens the chat with Tech.TECH_NONE and no action or
			// extras.
			setChatFragment(destNumber);
		}
			break;
		// Request code 10 comes from the group chat item of createSendMessageDialog; the picker
		// returns a set of numbers and the subject typed by the user.
		case 10: {
			@SuppressWarnings("unchecked")
			final Set<URI> destNumbers = (HashSet<URI>) data
					.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");

			final String subject = data.getStringExtra("it.fastweb.tryllo.intent.extra.SUBJECT");

			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
					"onActivityResult: picked numbers" + destNumbers);

			startGroupChat(destNumbers, subject, null);
		}
			break;
		}
	}

	/**
	 * Back is handled in priority order: leave delete mode first, then on tablets let the chat
	 * fragment consume it, then reopen the sliding pane. For example, with a tablet chat open, the
	 * pane closed and nothing consumed by the chat, back opens the pane and returns true.
	 * Returning false lets the host handle back.
	 */
	@Override
	public boolean handleKeyUp(final int keyCode) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (isDeleteMultipleActive()) {

				hideDeleteMultipleLayout();
				return true;
			}

			if (DeviceUtils.isTablet() && getChatFragment() != null) {

				if (getChatFragment().handleKeyUp(keyCode)) {

					return true;
				}
			}

			if (openSlidingPane()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs only when an action was deferred; clearing both fields afterwards keeps the action from
	 * being replayed on a later resume.
	 */
	private void processPendingExternalAction() {

		if (!TextUtils.isEmpty(mExternalAction)) {

			handleExternalActions(mExternalAction, mExternalBundle);
			mExternalAction = null;
			mExternalBundle = null;
		}
	}

	@Override
	public void handleExternalActions(final String action, final Bundle extras) {
		super.handleExternalActions(action, extras);

		final ChatListFragment chatListFragment = getListFragment();

		// With no list fragment, every action is stored for later except START_CHAT and
		// OPEN_GROUP_CHAT, which go straight to setChatFragment and do not use the list fragment.
		// For example, a VCARD_SHARE that arrives before the list is attached is stored and
		// handled on the next onResume.
		if (chatListFragment == null
				&& !"it.fastweb.tryllo.intent.action.START_CHAT".equals(action)
				&& !"it.fastweb.tryllo.intent.action.OPEN_GROUP_CHAT".equals(action)) {

			mExternalAction = action;
			mExternalBundle = extras;

		} else if ("it.fastweb.tryllo.intent.action.START_GROUP_CHAT".equals(action)) {
			@SuppressWarnings("unchecked")
			Set<URI> numbers = (HashSet<URI>) extras
					.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
			final String message = extras.getString("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE");
			// The subject comes from a string resource, not from the extras.
			final String subject = getString(R.string.chat_list_group_chat_default_title);

			startGroupChat(numbers, subject, message);
		} else if ("it.fastweb.tryllo.intent.action.START_SMS_BROADCAST".equals(action)) {

			@SuppressWarnings("unchecked")
			Set<URI> numbers = (HashSet<URI>) extras
					.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
			final String message = extras
					.getString("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE");

			startSMSBroadcast(numbers, message);
		} else if ("it.fastweb.tryllo.intent.action.START_CHAT".equals(action)
				|| "it.fastweb.tryllo.intent.action.OPEN_GROUP_CHAT".equals(action)) {

			final URI number = (URI) extras
					.getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
			// Uses the chat technology carried in the extras, or TECH_IM if they do not set one.
			final Tech tech = TechUtils.getChatTech(extras, Tech.TECH_IM);

			setChatFragment(number, tech, action, extras);

		} else if ("it.fastweb.tryllo.intent.action.VCARD_SHARE".equals(action)
				|| "it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH".equals(action)
				|| "it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER".equals(action)
				|| "it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI".equals(action)
				|| "it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT".equals(action)
				|| "it.fastweb.tryllo.intent.action.START_FT_FILE_PICKER".equals(action)
				|| "it.fastweb.tryllo.intent.action.ACTION_START_DROPBOX_FT".equals(action)
				|| "it.fastweb.tryllo.intent.extra.ACTION_START_GOOGLE_IMAGES_FT".equals(action)
				|| "it.fastweb.tryllo.intent.action.START_VOICE_MAIL".equals(action)) {

			// Sharing and file actions are routed by how many recipients the extras carry; a null
			// set does nothing.
			Set<URI> numbers = ChatUtils.getNumbersFromBundle(extras);

			if (numbers != null) {
				// With several recipients, the list fragment performs the action over IM. The chat
				// pane is then opened for the first number with a null action, which leads
				// getChatFragmentNewInstance to its peer-only path.
				if (numbers.size() > 1) {
					final ChatListFragment fragment = getListFragment();
					if (fragment != null) {

						fragment.handleExternalActions(action, extras,
                                ChatMessage.Tech.TECH_IM);
						setChatFragment(null, extras);

					}
				} else {
					// With one recipient, the action and extras are passed on so the tablet chat
					// fragment is created with them.
					setChatFragment(action, extras);
				}
			}
		}
	}

	/**
	 * Starts a group chat with the given numbers
	 *
	 * @param destNumbers
	 * @param subject
	 * @param message
	 */
	public void startGroupChat(final Set<URI> destNumbers,
			final String subject, final String message) {
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
				"Numbers selected for group chat: " + destNumbers);

		// Does nothing when the list fragment is not attached.
		final ChatListFragment fragment = getListFragment();
		if (fragment != null) {
			fragment.startGroupChat(destNumbers, subject, message);
		}
	}

	public void startSMSBroadcast(final Set<URI> destNumbers,
			final String message) {

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
				"Numbers selected for sms broadcast: " + destNumbers);

		// Like startGroupChat, this only forwards to the list fragment and does nothing when it is
		// absent.
		final ChatListFragment fragment = getListFragment();
		if (fragment != null) {
			fragment.startSMSBroadcast(destNumbers, message);
		}
	}

	@Override
	public boolean canGoBack() {
		// Reports that this tab has no back stack of its own; back handling goes through
		// handleKeyUp.
		return false;
	}

	/**
	 * Empties the tablet chat pane by putting a blank Fragment in its place, so getChatFragment
	 * returns null afterwards.
	 */
	public void removeChatFragment() {

		ReportManagerAPI.debug(TAG, "remove chat fragment for current peer: "
				+ mCurrentPeer);

		setChatFragmentForTablet(new Fragment());

		if (mCurrentPeer != null) {
			// The stored last chat is removed only when it equals this peer's username, so a
			// record for another conversation is kept.
			if (mCurrentPeer.getUsername().equals(
					Preferences.getLastChatSeen(getActivity()))) {

				Preferences.removeLastChatSeen(getActivity());
			}
			mCurrentPeer = null;
		}

	}

	/**
	 * Public entry point for opening a chat from a URI alone; it chains down to the four-argument
	 * overload.
	 */
	public void setChatFragment(final URI contactUri) {
		setChatFragment(contactUri, Tech.TECH_NONE);
	}

	private void setChatFragment(final URI contactUri, final Tech tech) {
		setChatFragment(contactUri, tech, null, null);
	}

	/**
	 * Opens the chat for the first element returned by the set's iterator; a null or empty set
	 * does nothing.
	 */
	private void setChatFragment(final String action, final Bundle extras) {

		final Set<URI> numbers = ChatUtils.getNumbersFromBundle(extras);
		if (numbers != null && !numbers.isEmpty()) {

			setChatFragment(numbers.iterator().next(), Tech.TECH_NONE, action,
					extras);
		}
	}

	/**
	 * Returns without effect when detached or given a null URI. On tablets the chat is shown in
	 * the pane; on phones a chat activity is started, with group chat URIs first resolved to their
	 * GroupChatInfo.
	 */
	public void setChatFragment(final URI contactUri, final Tech tech,
			final String action, final Bundle extras) {

		if (getActivity() == null || contactUri == null) {
			return;
		}

		if (DeviceUtils.isTablet()) {

			// Must be set before getChatFragmentNewInstance, which reads mCurrentPeer to choose
			// between group and single chat.
			mCurrentPeer = contactUri;
			if (getChatFragment() != null) {
				// The outgoing chat fragment hides its keyboards before it is replaced.
				getChatFragment().hideKeyboards();
			}

			BaseChatFragment baseChatFragment = getChatFragmentNewInstance(
					action, extras);
			setChatFragmentForTablet(baseChatFragment);
			// The new fragment is told it has focus right after the replace is queued.
			baseChatFragment.setFragmentHasFocus(true);

		} else {
			// Handle group chat differently
			if (GroupChatUtils.isGroupChatURI(contactUri)) {

				GroupChatInfoCache.getInstance().getGroupChatInfo(
						new GroupChatAPI.GroupChatInfoCallback() {
							@Override
							public void onGroupChatInfo(final GroupChatInfo gcInfo) {

								// The group chat info arrives through a callback that can come
								// after the fragment is detached. The activity null check and the
								// isAdded check in the Runnable keep startActivity from being
								// called on a detached fragment, where it would throw.
								final Activity activity = getActivity();
								if (activity == null) {
									return;
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isAdded()) {
											return;
										}
										startActivity(IntentCreator.Chat
												.openGroupChat(activity,
														gcInfo));
									}
								});
							}
						}, contactUri);

			} else {

				// On a mobile device, just start the chat activity
				startActivity(IntentCreator.Chat.openChat(getActivity(),
						contactUri, tech, false));
			}
		}
	}

	/**
	 * Enables sliding, since the pane now has content, and replaces R.id.recent_chat under the tag
	 * chat_screen, which setUIComponents uses to find a composer again.
	 */
	private void setChatFragmentForTablet(final Fragment fragment) {

		if (mSlidingPaneLayout != null) {
			mSlidingPaneLayout.setSlideEnable();
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.recent_chat, fragment, "chat_screen");
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		// commitAllowingStateLoss does not throw when called after onSaveInstanceState, at the
		// cost of the change possibly being lost on restore.
		ft.commitAllowingStateLoss();
		// Re-binds the list rows after the pane content changes.
		refreshChatList();
	}

	public URI getCurrentPeer() {
		return mCurrentPeer;
	}

	/**
	 * notifyDataSetChanged only re-binds rows from the adapter's current data, while loadEntries
	 * below asks the list fragment to reload its recents.
	 */
	public void refreshChatList() {

		final ChatListFragment fragment = getListFragment();

		if (fragment != null && fragment.getAdapter() != null) {

			fragment.getAdapter().notifyDataSetChanged();
		}
	}

	public void loadEntries() {
		final ChatListFragment fragment = getListFragment();
		if (fragment != null && fragment.getAdapter() != null) {
			fragment.loadRecents();
		}
	}

	/**
	 * Builds the child fragments after the view exists: it reuses or creates the list fragment,
	 * restores the chat pane or composer, then sets up the action bar and sliding pane in that
	 * order.
	 */
	private void setUIComponents() {

		if (getView() == null) {
			return;
		}

		// Try and search if there's already an instance present in the fragment
		// manager
		Fragment listFragment = getChildFragmentManager().findFragmentById(
				R.id.recent_list);

		// If exists
		if (listFragment != null && listFragment instanceof ChatListFragment) {
            // The selection is kept while delete mode is active, so checked rows survive a
            // rebuild; otherwise leftover selections are cleared.
            if (!isDeleteMultipleActive()) {
                // Clear the current delete multiple selection
                ((ChatListFragment) listFragment).clearSelectedConversations();
            }

		} else { // Create new fragment
			// After commit, executePendingTransactions runs the replace right away so
			// getListFragment can find the new fragment in the steps below.
			listFragment = new ChatListFragment();
			// Replace the fragment in the container
			getChildFragmentManager().beginTransaction()
					.replace(R.id.recent_list, listFragment, "chat_list")
					.commit();
			// force a commit if the previous replace was executed too late
			executePendingTransactions(getChildFragmentManager());
		}
		// if the current fragment is a chat, we have to load bundle information
		// to re-create the chat
		if (getChatFragment() == null && mCurrentPeer != null) {

			// Rebuilds the chat for the peer restored from saved state.
			setChatFragment(mCurrentPeer);

		} else if (isMessageComposerVisible()) { // restore the message composer

			// A composer restored by the fragment manager is found by its chat_screen tag and put
			// back; otherwise a new composer is created with null arguments.
			final Fragment msgCpsr = getChildFragmentManager()
					.findFragmentByTag("chat_screen");

			if (msgCpsr != null && msgCpsr instanceof MessageComposerFragment) {
				setChatFragmentForTablet(msgCpsr);
			} else {

				setChatFragmentForTablet(MessageComposerFragment.newInstance(
						null, null));
			}
		}

		// setChatFragment returns at once when mCurrentPeer is null, so this only acts when a peer
		// is known.
		if (DeviceUtils.isTablet() && getChatFragment() == null) {
			setChatFragment(mCurrentPeer);
		}

		addActionBar();
		setupSlidingPane();
	}

	/**
	 * True whenever anything is added in the chat pane, including the blank placeholder from
	 * removeChatFragment.
	 */
	private boolean isCurrentFragmentVisible() {

		Fragment frag = getChildFragmentManager().findFragmentById(
				R.id.recent_chat);
		return frag != null && frag.isAdded();
	}

	/**
	 * Returns null when the pane is empty or holds a fragment that is not a BaseChatFragment, such
	 * as the blank placeholder.
	 */
	public BaseChatFragment getChatFragment() {

		Fragment frag = getChildFragmentManager().findFragmentById(
				R.id.recent_chat);
		return frag != null && frag instanceof BaseChatFragment ? (BaseChatFragment) getChildFragmentManager()
				.findFragmentById(R.id.recent_chat) : null;
	}

	public boolean isMessageComposerVisible() {

		Fragment frag = getChildFragmentManager().findFragmentById(
				R.id.recent_chat);
		return frag != null && frag.isAdded()
				&& frag instanceof MessageComposerFragment;
	}

	/**
	 * Uses the action-based factories only when both action and extras are non-null; otherwise the
	 * chat is built from mCurrentPeer alone. The peer's URI decides between group and single chat.
	 */
	private BaseChatFragment getChatFragmentNewInstance(final String action,
			final Bundle extras) {

		if (action != null && extras != null) {

			return GroupChatUtils.isGroupChatURI(mCurrentPeer) ? GroupChatFragment
					.newInstance(action, extras) : SingleChatFragment
					.newInstance(action, extras);
		}

		return GroupChatUtils.isGroupChatURI(mCurrentPeer) ? GroupChatFragment
				.newInstance(mCurrentPeer) : SingleChatFragment
				.newInstance(mCurrentPeer);
	}

	/**
	 * Add action bar to fragment
	 */
	protected void addActionBar() {

		if (getView() == null) {
			ReportManagerAPI.warn(TAG,
					"null fragment view, returning default state false");
			return;
		}

		@SuppressWarnings("deprecation")
		final ActionBar actionBar = getActionsActionBar();
		// Only phones make this bar the main action bar.
		if (actionBar != null && !DeviceUtils.isTablet()) {
			actionBar.setAsMainActionBar(this);
		}
	}

	/**
	 * Set action in action bar
	 */
	private void setActionbarActions() {

		// Display options are built as bit flags: a tablet gets 0x20 | 2 = 0x22, a phone gets 8.
		int actionBaroptions = 0;

		@SuppressWarnings("deprecation")
		final ActionBar actionBar = getActionsActionBar();
		// Skipped during delete mode so the delete layout keeps its own action bar setup.
		if (actionBar != null && !isDeleteMultipleActive()) {

			final Action action = createNewMessageAction();

			if (DeviceUtils.isTablet()) {

				actionBaroptions |= 0x20;
				actionBar.newActionsTransaction().addAction(action).commit();
			} else {

				actionBaroptions |= 8;
				// On phones the new-message action goes through the left-side transaction; on
				// tablets it uses the regular one.
				actionBar.newActionsLeftTransaction().addAction(action)
						.commit();
			}

			if (DeviceUtils.isTablet()) {
				actionBaroptions |= 2;

				actionBar.setTitle(R.string.tab_chat);
				actionBar
						.setTitlePadding(
								getResources().getDimensionPixelSize(
										R.dimen.actionbar_chat_title_padding),
								0, 0, 0);
				actionBar.setTitleColor(CompatibilityUtils
						.getColor(BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor)));
			}
			actionBar.setDisplayOptions(actionBaroptions);
		}
	}

	private boolean entriesExist() {
		// True when the list adapter holds at least one row.
		if (getListFragment().getAdapter().getCount() > 0) {

			return true;
		}

		return false;
	}

	/**
	 * Updated actionbar options depending the conditions.
	 */
	@SuppressWarnings("deprecation")
	public void updateActionBarOptions() {

		if (getView() == null) {
			ReportManagerAPI.warn(TAG,
					"null fragment view, returning default state false");
			return;
		}

		final ActionBar actionBar = getActionsActionBar();
		// Like setActionbarActions, this is skipped while delete mode is active.
		if (actionBar != null && !isDeleteMultipleActive()) {

			final ActionsTransaction transaction = actionBar
					.newActionsTransaction();

			// Check if the Recent list has entries in order to know if we can display the action for multi delete mode
			if (entriesExist()) {

				transaction.addAction(getMultiDeleteModeAction());
			} else {

				// Removed by the same id that getMultiDeleteModeAction gives the action, so an
				// empty list hides the delete option.
				transaction.removeAction("Multi delete mode");
			}

			transaction.commit();
		}
	}

	/**
	 * Creates the action that starts composing a new message
	 *
	 * @return the new message action
	 */
	private Action createNewMessageAction() {

		// The dialog is rebuilt on each tap, so a change to the group chat module setting is
		// picked up. With group chat disabled it has only the one-to-one item, and the picker
		// opens directly without a dialog.
		return new Action("Message composer")
				.setIcon(BaseActivity.getAttributeId(R.attr.actionBarChatsIcon))
				.setTitle(R.string.chat_compose_new_message)
				.setAction(new IAction() {
					@Override
					public void execute() {
						final DialogParams dialogParams = createSendMessageDialog();

						if (dialogParams.getItems().size() == 1) {

							startPickerForSingleChat();
						} else if (dialogParams.getItems().size() > 1) {
							DialogManager.createDialog(dialogParams);
						}
					}
				});
	}

	private Action getMultiDeleteModeAction() {
		// Shown only in the overflow; the guard keeps a second tap from rebuilding the delete
		// layout while it is already active.
		return new Action("Multi delete mode")
				.setTitle(R.string.delete_converstations)
				.setShowAsAction(Action.ShowAsAction.NEVER)
				.setAction(new IAction() {
					@Override
					public void execute() {
						if (!isDeleteMultipleActive()) {
							showDeleteMultipleLayout();
						}
					}
				});
	}

	/**
	 * Method that show the confirmation delete dialog
	 */
	private void createConfirmationDeleteDialog() {

		// With no selected conversations, the user gets a toast instead of the confirmation
		// dialog.
		if (getListFragment().getSelectedConversationsCount() > 0) {

			// Concatenate both the menu and content into a dialog data object
			final DialogParams deleteGroupDialogParams = new DialogParams.Builder(
					CustomDialogType.DIALOG_BUTTONS,
					PriorityLevel.PRIORITY_LOW)
					.dialogId("Delete group chat")
					.title(getActivity().getString(
									R.string.recent_delete_conversation_warning_title))
					.icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
					.message(getActivity().getString(
                            R.string.recent_delete_conversations_warning_text))
					// Delete button
					.addButton(getActivity().getString(R.string.dialog_delete),
							ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
						@Override
						public void onSelection(final DialogFragment fragment) {
							// The dialog is dismissed before the deletion runs, which also leaves
							// delete mode.
							DialogManager.dismissDialog(fragment);
							handleDeleteElements();
						}
					})
					// Cancel button
					.addButton(getActivity().getString(R.string.dialog_cancel),
							ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
						@Override
						public void onSelection(final DialogFragment fragment) {
							DialogManager.dismissDialog(fragment);
						}
					}).build();

			// Create the chat list menu dialog action and call it
			DialogManager.createDialog(deleteGroupDialogParams);

		} else {

			final String msg = getActivity().getString(
                    R.string.select_one_conversation_to_delete_toast);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Dialog that presents the available options to start a conversation
	 *
	 * @return create dialog with list of options to start chats: 1-1 chat
	 *         and, when enabled, group chat
	 */
	private DialogParams createSendMessageDialog() {

		// The one-to-one item is added unconditionally; the group chat item only when the Recent
		// module's group_chat_enabled argument is on.
		final DialogParams.Builder sendMsgDialogParamsBuilder = new DialogParams.Builder(
				CustomDialogType.DIALOG_LIST, PriorityLevel.PRIORITY_LOW)
				.dialogId("Contact send message")
				.title(getActivity().getString(R.string.recent_start_action))
				.icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon));

		// Start chat 1-1 option
		sendMsgDialogParamsBuilder.addItem(getString(R.string.recent_start_chat), new ICustomDialogAction() {

			@Override
			public void onSelection(DialogFragment fragment) {
				DialogManager.dismissDialog(fragment);
				startPickerForSingleChat();
			}
		});

		// Start group chat option
		if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
				"group_chat_enabled")) {

			sendMsgDialogParamsBuilder.addItem(getString(R.string.recent_start_group_chat),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(final DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);

                            // Multi-number picker for group chats. The pick limit is the
                            // configured maximum group size minus one; for example, a maximum of
                            // 10 allows 9 picked contacts.
                            final ContactListData.Builder builder = new ContactListData.Builder(
                                    ContactsListMode.PICK_MULTI_PHONE_NUMBER);

                            // Set picker service param as group chat
                            builder.setPickerService(CapabilityService.GROUP_CHAT);

                            // Reduce 1 to the limit of picked contacts
                            builder.setPickerLimit(ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 1);
                            // Always show subject
                            builder.setShowSubject(ContactListData.SHOW_SUBJECT_ALWAYS);

                            // Limits the picker to contacts matching the ANDROID_JOYN filter.
                            final ContactsListFilter filters[] = {ContactsListFilter.ANDROID_JOYN};

                            // Create the intent
                            final Intent pickerIntent = IntentCreator.Contacts.picker(
                                    getActivity(), builder.build(),
                                    filters);

                            // Start the list of all contacts
                            startActivityForResult(pickerIntent, 10);
                        }
                    });
		}

		return sendMsgDialogParamsBuilder.build();
	}

	/**
	 * Method that opens the contact list picker to only pick 1 number.
	 */
	private void startPickerForSingleChat() {
		// Single-number picker over IM; its result arrives in onActivityResult under request code
		// 9.
		final ContactListData.Builder builder = new ContactListData.Builder(
				ContactsListMode.PICK_PHONE_NUMBER);

		// Set the picker service param as IM
		builder.setPickerService(CapabilityService.IM);
		// Sets the picker's subject from the group chat subject hint resource.
		builder.setSubject(getString(R.string.group_chat_subject_hint));

		final ContactsListFilter filters[] = {ContactsListFilter.ANDROID_JOYN};

		// Create the intent
		final Intent pickerIntent = IntentCreator.Contacts.picker(getActivity(),
				builder.build(),
				filters);

		// Start the list of all contacts
		startActivityForResult(pickerIntent, 9);
	}

	@Override
	public void onConfigurationUpdated(com.dortatra.wcl.Configuration config, boolean isLocal) {

		// runOnUiThread puts the action bar updates on the UI thread, whichever thread delivers
		// the configuration; nothing happens while detached.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setActionbarActions();
					updateActionBarOptions();
				}
			});
		}

	}

	/**
	 * The controller's entry and unread callbacks are ignored by this fragment.
	 */
	@Override
	public void setEntries(List<Entry> entries) {
		// Nothing to do here
	}

	@Override
	public void updateEntries(final List<Entry> entries) {
		// Nothing to do here
	}

	@Override
	public void updateUnreadCount(final URI uri, final long unreadCount) {
		// Nothing to do here
	}

	@SuppressWarnings("deprecation")
	private ActionBar getActionsActionBar() {

		// Returns null without a view or when detached, so callers have to check for null.
		if (getView() == null || !isAdded()) {
			return null;
		}

		// Tablets use the top delete action bar as the main bar; phones use the bottom bar.
		return (ActionBar) getView().findViewById(
				DeviceUtils.isTablet() ? R.id.recent_delete_top_action_bar
						: R.id.start_bottom_actionbar);
	}

	@SuppressWarnings("deprecation")
	private ActionBar getDeleteActionActionBar() {

		// The bottom action bar on both device types; delete mode shows its custom view here.
		return (ActionBar) getView().findViewById(R.id.start_bottom_actionbar);
	}

	@SuppressWarnings("deprecation")
	private ActionBar getDeleteStatusActionBar() {

		// On phones the status bar is the host activity's top bar, which requires the host to be a
		// TabNavActivity.
		return DeviceUtils.isTablet() ? (ActionBar) getView().findViewById(
				R.id.recent_delete_top_action_bar) : ((TabNavActivity) getActivity()).getTopActionBar();
	}

	/**
	 * Delete mode counts as active exactly when the bottom bar's custom view is visible; without a
	 * view it reports false.
	 */
	public boolean isDeleteMultipleActive() {

		boolean deleteMultipleVisible = false;

		if (getView() == null) {
			ReportManagerAPI.warn(TAG,
					"isDeleteMultipleActive. null fragment view, returning default state false");
			return false;
		}

		if (getDeleteActionActionBar().isCustomViewVisible()) {

			deleteMultipleVisible = true;
		}

		return deleteMultipleVisible;
	}

	@SuppressWarnings("deprecation")
	public void showDeleteMultipleLayout() {

		if (getView() == null) {
			ReportManagerAPI.warn(TAG,
					"showDeleteMultipleLayout. null fragment view, returning");
			return;
		}

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
				"showDeleteMultipleLayout");

		// With an empty list there is nothing to delete, so only a toast is shown.
		if (entriesExist()) {
			getListFragment().clearSelectedConversations();

			// Clears the old selection and switches the list to multiple choice; long clicks are
			// turned off until delete mode ends.
			getListFragment().setSelectionMode(ListView.CHOICE_MODE_MULTIPLE);
			getListFragment().disabledOnItemLongClickListener();

			ActionBar deleteActionActionBar = getDeleteActionActionBar();
			setDeleteActionBackInActionBar(deleteActionActionBar);

			ActionBar deleteStatusActionBar = null;

			if (DeviceUtils.isTablet()) {

				deleteStatusActionBar = getDeleteStatusActionBar();
			} else {
				// On phones, showTopActionBar(true) reveals the activity's top bar and returns it
				// as the status bar.
				deleteStatusActionBar = ((TabNavActivity) getActivity())
						.showTopActionBar(true);
			}

			deleteStatusActionBar.setDisplayOptions(3);

			// The back action's title shows how many conversations are selected, starting from the
			// count after the clear above.
			final Action backDeleteAction = getBackDeleteActionBack();
			deleteStatusActionBar.setBackAction(backDeleteAction);

			if (DeviceUtils.isTablet()) {

				deleteActionActionBar.setVisibility(View.VISIBLE);
				deleteStatusActionBar.setBackTextColor(CompatibilityUtils
						.getColor(BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor)));
				deleteStatusActionBar.setTitle("");
			}
		} else {
			final String msg = getActivity().getString(
                    R.string.no_conversations_to_delete_toast);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		}

	}

	private void setDeleteActionBackInActionBar(ActionBar deleteActionActionBar) {
		// setup the delete Action_Bar
		deleteActionActionBar.setCustomView(R.layout.delete_view);
		deleteActionActionBar.getCustomView().setOnClickListener(
				onDeleteOptionSelected());
		deleteActionActionBar.setDisplayOptions(64);
	}

	private Action getBackDeleteActionBack() {

		// The title is fixed when the action is built, for example the selected_conversations text
		// followed by ": 2", so toggleElements builds a new one on each change.
		return new Action("Back")
				.setTitle(getString(R.string.selected_conversations)
						+ ": "
						+ getListFragment().getSelectedConversationsCount())
				.setIcon(BaseActivity.getAttributeId(R.attr.actionBarBackIconRes))
				.setAction(new IAction() {
					@Override
					public void execute() {
						hideDeleteMultipleLayout();
					}
				});
	}

	@SuppressWarnings("deprecation")
	public void hideDeleteMultipleLayout() {

		if (getView() == null) {
			ReportManagerAPI
					.warn(TAG,
							"hideDeleteMultipleLayout. null fragment view, returning default state false");
			return;
		}

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
				"hideDeleteMultipleLayout");

		// Turns off multiple choice and brings back long clicks, undoing showDeleteMultipleLayout.
		getListFragment().clearSelectedConversations();
		getListFragment().setSelectionMode(ListView.CHOICE_MODE_NONE);
		getListFragment().enableOnItemLongClickListener();

		if (DeviceUtils.isTablet()) {

			// Tablets clear and hide the bottom bar; phones hide the activity's top bar instead.
			getDeleteActionActionBar().setDisplayOptions(0);
			getDeleteActionActionBar().setVisibility(View.GONE);
		} else {

			hidePhoneTopActionBar();
		}

		// setup top actionBar
		ActionBar actionBar = getActionsActionBar();

		if (actionBar != null) {

			// 40 is 0x20 | 8, the values setActionbarActions uses on tablet and phone; tablets
			// also add 2, giving 42.
			int actionBaroptions = 40;

			if (DeviceUtils.isTablet()) {
				actionBaroptions |= 2;
				actionBar.setTitle(R.string.tab_chat);
			}

			actionBar.setDisplayOptions(actionBaroptions);
		}
	}

	protected void hidePhoneTopActionBar() {

		// Hide top ActionBar bar for mobile version
		((TabNavActivity) getActivity()).showTopActionBar(false);
	}

	public View.OnClickListener onDeleteOptionSelected() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createConfirmationDeleteDialog();
			}
		};
	}

	/**
	 * The element must be a URI. Its membership in the collection returned by
	 * getSelectedConversations is toggled in place, then the back action is rebuilt so its count
	 * stays current.
	 */
	public void toggleElements(Object element) {

		URI number = (URI) element;
		if (getListFragment().getSelectedConversations().contains(number)) {
			getListFragment().getSelectedConversations().remove(number);
		} else {
			getListFragment().getSelectedConversations().add(number);
		}

		getDeleteStatusActionBar().setBackAction(getBackDeleteActionBack());

		refreshChatList();
	}

	public void handleDeleteElements() {

		// Deletion must read the selection before hideDeleteMultipleLayout clears it, so the order
		// of these calls matters.
		getListFragment().dialogActionDeleteMultiple(
				getListFragment().getSelectedConversations());

		if (DeviceUtils.isTablet()) {
			// On tablets the chat pane is emptied in case it showed a deleted conversation.
			removeChatFragment();
		}

		hideDeleteMultipleLayout();
	}

	private ChatListFragment getListFragment() {
		// Null until the list fragment is added; the cast expects recent_list to hold a
		// ChatListFragment.
		return (ChatListFragment) getChildFragmentManager().findFragmentById(
				R.id.recent_list);
	}

	private void setupSlidingPane() {

		if (getView() == null) {
			return;
		}

		// The pane gets a transparent fade, and sliding stays disabled while the chat pane is
		// empty.
		mSlidingPaneLayout = (CustomSlidingPaneLayout) getView().findViewById(
				R.id.recent_sliding_pane_layout);
		if (mSlidingPaneLayout != null) {
			mSlidingPaneLayout.setSliderFadeColor(Color.TRANSPARENT);

			if (!isCurrentFragmentVisible()) {
				mSlidingPaneLayout.setSlideDisable();
			}

			final View startChatView = getView().findViewById(R.id.start_chat_view);
			if (startChatView != null) {
				startChatView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Consume clicks so they don't reach the views beneath
					}
				});
			}

			// Called only after the layout has been found, so the pane fields are set before any
			// layout listener runs.
			setupFirstSlide();
		}

	}

	private void setupFirstSlide() {

		// The first time, the pane is closed and then opened after the next layout pass, and the
		// preference is set only once the open actually happens. Later times only sync the
		// start-chat hint with the pane state.
		if (mSlidingPaneLayout != null
				&& !Preferences.isFirstSlideCompleted()) {

			mSlidingPaneLayout.closePane();
			mSlidingPaneLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {

							if (mSlidingPaneLayout.isSlideable()
									&& !mSlidingPaneLayout.isOpen()) {

								openPanel();
								Preferences.setFirstSlideCompleted(true);
							}

							// Each listener removes itself, so it runs on one layout pass only.
							CompatibilityUtils.removeOnGlobalLayoutListener(
									mSlidingPaneLayout.getViewTreeObserver(),
									this);
						}
					});
		} else if (mSlidingPaneLayout != null) {

			mSlidingPaneLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {

							if (mSlidingPaneLayout.isOpen()) {
								showStartChatMessage(true, 1.0f);
							} else {
								showStartChatMessage(false, 0.0f);

								//Resume App Guide if the panel is closed
								BaseChatFragment chatFragment = getChatFragment();
								if (chatFragment != null) {
									// When the pane is closed, the chat's app guide resumes, as in
									// onPanelClosed.
									chatFragment.resumeAppGuide();
								}
							}

							CompatibilityUtils.removeOnGlobalLayoutListener(
									mSlidingPaneLayout.getViewTreeObserver(),
									this);
						}
					});
		}
	}

	private void openPanel() {

		if (mSlidingPaneLayout != null) {
			mSlidingPaneLayout.openPane();
		}
	}

	private void closePanel() {

		if (mSlidingPaneLayout != null) {
			mSlidingPaneLayout.closePane();
		}
	}

	public boolean isPanelOpen() {
		// Unlike the other pane helpers, this does not check mSlidingPaneLayout for null.
		return mSlidingPaneLayout.isOpen();
	}

	@Override
	public void onPanelClosed(View arg0) {

		// A closed pane hides the hint at alpha 0 and lets the chat's app guide resume.
		showStartChatMessage(false, 0.0f);

		//Resume App Guide if the panel is closed
		BaseChatFragment chatFragment = getChatFragment();
		if (chatFragment != null) {
			chatFragment.resumeAppGuide();
		}
	}

	@Override
	public void onPanelOpened(View arg0) {
		showStartChatMessage(true, 1.0f);
	}

	@Override
	public void onPanelSlide(View arg0, float range) {
		// The slide offset is used as the hint's alpha, so a pane halfway open shows it at 0.5.
		showStartChatMessage(true, range);
	}

	private void setupStartChatMessageAfterOrientationChange() {

		final ChatListFragment chatListFragment = getListFragment();

		if (chatListFragment != null) {
			final ChatListAdapter chatListAdapter = chatListFragment.getAdapter();
			// Only an empty list shows the hint, so nothing is scheduled otherwise; the pane state
			// is read after the new layout pass.
			if (chatListAdapter != null && chatListAdapter.isEmpty()
					&& mSlidingPaneLayout != null) {

				mSlidingPaneLayout.getViewTreeObserver()
						.addOnGlobalLayoutListener(
								new ViewTreeObserver.OnGlobalLayoutListener() {
									@SuppressLint("NewApi")
									@SuppressWarnings("deprecation")
									@Override
									public void onGlobalLayout() {

										if (mSlidingPaneLayout.isOpen()) {
											showStartChatMessage(true, 1.0f);
										} else {
											showStartChatMessage(false, 0.0f);
										}

										CompatibilityUtils
												.removeOnGlobalLayoutListener(
														mSlidingPaneLayout.getViewTreeObserver(),
														this);
									}
								});
			}
		}
	}

	private void showStartChatMessage(
			final boolean showStartChatMessage, final float alphaAnimationRange) {

		final ChatListFragment chatListFragment = getListFragment();

		// Acts only when the pane can slide and the list is empty; in every other case the hint is
		// left as it is.
		if (chatListFragment != null && mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable()) {
			final ChatListAdapter chatListAdapter = chatListFragment.getAdapter();
			if (chatListAdapter != null && chatListAdapter.isEmpty()) {
				chatListFragment.showStartChatMessage(showStartChatMessage,
						alphaAnimationRange);
			}
		}
	}

	/**
	 * Returns true only when it actually opens the pane, so the back key is consumed only then.
	 */
	private boolean openSlidingPane() {

		if (mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable()
				&& !mSlidingPaneLayout.isOpen()) {

			openPanel();
			return true;
		}

		return false;
	}

	public void closeSlidingPaneWithDelayed() {

		if (mSlidingPaneLayout != null && mSlidingPaneLayout.isSlideable()
				&& mSlidingPaneLayout.isOpen()) {
			// The pane closes 500 ms later through the view's message queue, without checking its
			// state again at that point.
			mSlidingPaneLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					closePanel();
				}
			}, 500L);
		}
	}

	public CustomSlidingPaneLayout getJoynSlidingPaneLayout() {
		return mSlidingPaneLayout;
	}

	/**
	 * Opens the pane when the recents load with zero entries and no conversation is selected.
	 */
	public void loadedRecentEntries(final int recentsCount) {
        // open the sliding panel if there aren't conversations
        if (recentsCount == 0 && getCurrentPeer() == null) {
            openPanel();
        }
	}
}
