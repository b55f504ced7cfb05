/*
 * Runs the screen for a one-to-one chat with the single peer held in mContactUri. It loads history
 * and routes incoming messages, file transfers and locations to the adapter. It also keeps the
 * action bar (call, share, tech switch, block, star, add participants, delete) in step with
 * capabilities, blacklist state and ongoing calls. onResume/onPause and
 * subscribeEvents/unsubscribeEvents pair their registrations with session, connectivity, call,
 * store, presence and controller listeners. Many callbacks switch back to the UI thread with
 * runOnUiThread after checking that the activity is still alive. The tech held by
 * mTechSwitchController steers sending, share filters, call and last-seen display.
 */
package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.appguide.AppGuideController;
import com.calmetra.wmc.appguide.AppGuideValues;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.quickshare.ui.QuickShareFragment;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBarInfo;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.ISetContactStarredCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment that represents a single chat
 */
public class SingleChatFragment extends BaseChatFragment implements BlacklistAPI.BlacklistOperationCallback,
                                                                   CallAPI.CallStateEventCallback,
                                                                   SessionAPI.EventRegistrationCallback,
                                                                   DeviceUtils.IConnectivityListener {

    /**
     * Sets the log tag used by every ReportManagerAPI call in this fragment; there is no other
     * construction state, so the peer or action must come through one of the newInstance
     * factories.
     */
    public SingleChatFragment() { TAG = "SingleChatFragment"; }

    /**
     * Stores the peer in the fragment arguments, which Android keeps when it recreates the
     * fragment, unlike constructor parameters; the bundle is sized for its one entry.
     */
    public static SingleChatFragment newInstance(URI peer) {
        final SingleChatFragment fragment = new SingleChatFragment();
        Bundle args = new Bundle(1);
        args.putSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", peer);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a new instance of the {@link SingleChatFragment}
     *
     * @param action the action that originated the new instance of SingleChatFragment
     * @param bundle the bundle with possible arguments, can be null
     * @return the SingleChatFragment instance
     */
    public static SingleChatFragment newInstance(final String action, final Bundle bundle) {
        final SingleChatFragment fragment = new SingleChatFragment();
        fragment.setArguments(action, bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The IM block state decides the history path. A peer not blocked for IM is dropped out of
        // the spam folder view by pressing back, and that return also skips every subscription
        // below. A blocked peer has its history reloaded only when viewed in the spam folder, so a
        // blocked peer in the normal chat view keeps whatever history is already shown.
        if (!BlackListManager.getInstance().isBlocked(mContactUri, CapabilityService.IM)) {
            if (isSpamFolder() && getActivity() != null && !getActivity().isFinishing()) {
                getActivity().onBackPressed();
                return;
            }
            else {
                updateLoadHistory();
            }
        }
        else if (isSpamFolder()){
            updateLoadHistory();
        }

        // These registrations, plus the sticker store subscription below, are undone one for one
        // in onPause; adding a subscription here means adding its counterpart there.
        SessionAPI.subscribeRegistrationEvent(this);
        DeviceUtils.subscribeConnectivityEvents(this);
        CallAPI.subscribeCallStateFilterEvent(this, mContactUri);

        if (SelfCapabilities.isSingleChatStickersAvailable()) {
            StoreManager.getInstance().subscribePackageListEvents(this);
        }
        // Lets the image fetcher run its tasks again; onPause sets the flag back to true and
        // flushes the cache while the screen is hidden.
        mImageFetcher.setExitTasksEarly(false);

        // On phones, once this app is the default SMS app, the banner that asks for that role is
        // hidden.
        if (!DeviceUtils.isTablet() && isAdded() && KitKatHelper.isDefaultSmsApp(getActivity())) {
            hideBannerKitKatSmsInfo();
        }

        // The refreshes run in this order: a capability fetch for the block state, then title,
        // subtitle and contact actions, then the chat-state actions, then the last-seen display
        // that depends on the current tech.
        updateBlockIcon();
        refreshContactInfo();
        updateActionBarActions();
        updateLastSeenInfo();
    }

    /**
     * Reloads history without shrinking what is already loaded. When the adapter holds messages,
     * it requests the larger of the page size and the raw count already shown. For example, if the
     * page size were 20, 7 loaded messages would reload 20, while 45 would reload 45. An empty or
     * null adapter falls back to the default loadHistory().
     */
    private void updateLoadHistory() {
        if (mAdapter != null && !mAdapter.isEmpty()) {
            loadHistory(mAdapter.getRawMessagesCount() < ChatController.CHAT_PAGE_SIZE
                    ? ChatController.CHAT_PAGE_SIZE : mAdapter.getRawMessagesCount());
        }
        else {
            loadHistory();
        }
    }

    /**
     * Chooses where the last-seen text goes from the Recent module's display_last_active string,
     * parsed into ChatValues.LastActive with HIDDEN as the fallback. Both rollout modes take the
     * rollout path, the action bar mode writes the subtitle, and HIDDEN or any other value does
     * nothing. The spam folder skips this entirely.
     */
    private void updateLastSeenInfo() {
        if (!isSpamFolder()) {
            final ChatValues.LastActive mode = Utils.stringToEnum(ChatValues.LastActive.class,
                    ModuleManager.getInstance().getStringArgument("Recent", "display_last_active"),
                    ChatValues.LastActive.HIDDEN);
            switch (mode) {
                case SHOW_ROLLOUT_ALWAYS:
                case SHOW_ROLLOUT_TEMP:
                    updateLastSeenRollout();
                    break;
                case SHOW_ACTIONBAR_ALWAYS:
                    updateLastSeenActionBar();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops pending image work early and writes the cache out while the screen is not visible;
        // onResume turns the fetcher back on.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
        SessionAPI.unsubscribeRegistrationEvent(this);
        DeviceUtils.unsubscribeConnectivityEvents(this);
        CallAPI.unsubscribeCallStateFilterEvent(this);

        // The dialog with id "File transfer options" is closed whenever the screen pauses;
        // onConnectivityChanged does the same when the connection drops.
        if (DialogManager.isDialogVisible("File transfer options")) {
            ReportManagerAPI.debug(TAG, "file transfer dialog is visible, start hiding");
            DialogManager.dismissDialog("File transfer options");
        }
        else {
            ReportManagerAPI.debug(TAG, "file transfer dialog is not visible, ignoring event");
        }

        if (SelfCapabilities.isSingleChatStickersAvailable()) {
            StoreManager.getInstance().unsubscribePackageListEvents(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current tech as its enum ordinal. setSpecificUIComponents reads it back with
        // Tech.values()[value], using -1 as the "nothing saved" marker, so the restore depends on
        // the declaration order of ChatMessage.Tech matching between save and restore.
        if (mTechSwitchController != null) {
            outState.putInt("BUNDLE_KEY_ARGUMENTS_TECH", mTechSwitchController.getTech().ordinal());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (isDetached() || getActivity() == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "onConfigurationChanged: Fragment is detached");
        }

        // Rebuilds the share controls in both the input form and the action bar for the new
        // configuration.
        updateFileTransferActions();

        // The app guide controller may already be destroyed at this point, so a new one is built
        // on the current view before resuming. Tablets resume with a delay (passing false); phones
        // resume at once.
        if (mAppGuideController.isDestroyed()) {
            mAppGuideController = new AppGuideController(this, getView());
        }
        if (DeviceUtils.isTablet()) {
            mAppGuideController.resumeWithDelay(false);
        }
        else {
            mAppGuideController.resume();
        }
    }

    @Override
    public void handleExternalActions(final String action, final Bundle extras) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "handleExternalActions. Action: " + action
                + "; Extras: " + (extras != null ? extras.keySet() : "null"));

        // External actions are handled only while the arguments are still unread. The work is
        // deferred until the input form fragment reports onStart, and is dropped when there is no
        // input form fragment. The listener passes itself along so doHandleExternalActions can
        // unsubscribe it afterwards.
        if (!mArgumentsRead) {
            final ChatInputFormFragment inputFormFragment = getInputFormFragment();
            if (inputFormFragment != null) {
                inputFormFragment.subscribeFragmentStateEvents(new BaseFragment.IFragmentStateListener() {
                    @Override
                    public void onStart() {
                        doHandleExternalActions(inputFormFragment, this, action, extras);
                    }
                });
            }
        }
    }

    /**
     * Handle the received external action, set the tech to be used and notify the corresponding
     * controller
     *
     * @param inputFormFragment     the input form fragment
     * @param fragmentStateListener the fragment state listener to unsubscribe
     * @param action                the intent action
     * @param extras                the intent extras
     */
    private void doHandleExternalActions(final ChatInputFormFragment inputFormFragment,
                                         final BaseFragment.IFragmentStateListener fragmentStateListener,
                                         final String action,
                                         final Bundle extras) {
        // Posts to a Handler bound to the calling thread's looper, so the handling runs after the
        // current onStart callback has returned rather than inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // A tech carried in the extras wins; without one, the tech currently selected in
                // the switch controller is used.
                ChatMessage.Tech tech = extras != null && extras.containsKey("it.fastweb.tryllo.intent.extra.TECH")
                        ? (ChatMessage.Tech) extras.get("it.fastweb.tryllo.intent.extra.TECH")
                        : mTechSwitchController.getTech();
                // vCard sharing chooses the tech from the peer's capabilities. A non-group peer
                // without vCard file transfer falls back to the XMS tech when native SMS is
                // available, and otherwise keeps the incoming tech. A capable peer forces IM.
                // Group URIs and a null peer keep the incoming tech unchanged.
                if ("it.fastweb.tryllo.intent.action.VCARD_SHARE".equals(action)) {
                    if (mContactUri != null && !GroupChatUtils.isGroupChatURI(mContactUri)) {
                        List<URI> mPeerList = new ArrayList<>();
                        mPeerList.add(mContactUri);
                        final List<URI> peersWithCaps = FeaturesAvailability.getPeersWithVCardShare(mPeerList);
                        if (peersWithCaps == null || peersWithCaps.isEmpty()) {
                            ReportManagerAPI.debug(TAG, "no vcard file transfer capabilities available");
                            // Try to send the file via XMS
                            if (SelfCapabilities.isNativeSMSAvailable()) {
                                tech = TechUtils.getXmsTech();
                            }
                        }
                        else {
                            tech = ChatMessage.Tech.TECH_IM;
                        }
                    }
                    // Stop here if the KitKat SMS bar was updated for this tech
                    if (updateKitKatBar(tech)) {
                        return;
                    }

                    // In this branch the vCard controller receives the tech before the switch
                    // controller is set to it; the location branch below sets the switch
                    // controller first and then checks the bar.
                    mVcardController.handleExternalAction(action, extras, tech);
                    mArgumentsRead = true;

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Intent handled by vcard controller.");

                    mTechSwitchController.setTech(tech);
                }
                else if ("it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH".equals(action)
                        || ("it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER".equals(action)
                        && (!(extras.containsKey("it.fastweb.tryllo.intent.extra.LOCATION_LATITUDE")
                        && extras.containsKey("it.fastweb.tryllo.intent.extra.LOCATION_LONGITUDE")
                        && extras.containsKey("it.fastweb.tryllo.intent.extra.LOCATION_NAME"))
                        || mContactUri != null))) {

                    // The location branch takes START_GEO_LOCATION_PUSH unconditionally. It takes
                    // START_LOCATION_FILE_PICKER when the extras lack any of latitude, longitude
                    // or name, or when a peer URI is set. A file picker intent carrying all three
                    // values with no peer falls through to the base class handling.
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Intent handled by location controller.");

                    mTechSwitchController.setTech(tech);

                    // Stop here if the KitKat SMS bar was updated for this tech
                    if (updateKitKatBar(tech)) {
                        return;
                    }

                    mLocationController.handleExternalAction(action, extras, SingleChatFragment.this, mContactUri, tech);
                    mArgumentsRead = true;
                }
                else {
                    // Any other action goes to BaseChatFragment's handling; the qualified super
                    // call is needed because this code runs inside the anonymous Runnable.
                    SingleChatFragment.super.handleExternalActions(action, extras);
                }
                // Reached by every branch that did not return early, so the listener is removed
                // after a single handling.
                inputFormFragment.unsubscribeFragmentStateEvents(fragmentStateListener);
            }
        });
    }

    @Override
    protected void createSpecificLongClickDialog(final List<ChatOptionChooserAdapter.ChatOptionChooserItem> options,
                                                 final MessageEntry message) {
        // The location controller receives the option list being built for the long-pressed
        // message, together with the activity, this fragment and the peer URI.
        mLocationController.handleLongClick(getActivity(), SingleChatFragment.this, options, message, mContactUri);
    }

    @Override
    protected void subscribeEvents() {
        super.subscribeEvents();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "subscribeEvents");

        // Each controller resumed here is paused in unsubscribeEvents. The file transfer
        // controller gets this fragment as its callback before its resume call.
        mChatController.resumeSingleChat();
        mInChatNotificationController.resume();
        mLocationController.resume(mContactUri);
        mFileTransferController.setFileTransferControllerCallback(this);
        mFileTransferController.resume(mContactUri);
        mCallsController.resume();
        mAppGuideController.resume();
        mCapabilitiesController.resume(mContactUri);

        // Presence changes are requested for a one-element list holding only this chat's peer.
        ArrayList<URI> numbers = new ArrayList<>();
        numbers.add(mContactUri);
        PresenceManager.getInstance().subscribeViewForURIChanges(this, numbers);
    }

    @Override
    protected void unsubscribeEvents() {
        super.unsubscribeEvents();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unsubscribeEvents");

        mChatController.pauseSingleChat();
        mInChatNotificationController.pause();
        mLocationController.pause(mContactUri);
        mFileTransferController.pause();
        mCallsController.pause();
        mAppGuideController.pause();
        mCapabilitiesController.pause();
    }

    @Override
    protected void initControllers(Bundle savedInstanceState) {
        super.initControllers(savedInstanceState);

        // Adds the single chat's capabilities and calls controllers to those created by the base
        // class; the calls controller receives only this fragment, with its other five arguments
        // null.
        mCapabilitiesController = new CapabilitiesController(this);
        mCallsController = new CallsController(null, null, this, null, null, null);
    }

    @Override
    protected void setSpecificUIComponents(final Bundle savedInstanceState) {
        // The spam folder sets up no tech. Otherwise the work waits for the input form's onStart,
        // then gives the switch controller the peer as its only participant. When restoring from a
        // saved state that holds an ordinal, it forces the saved tech back with setTech(lastTech,
        // true). A fresh start only sets the participant and leaves the tech choice to the
        // controller.
        if (!isSpamFolder()) {
            final ChatInputFormFragment inputFormFragment = getInputFormFragment();
            inputFormFragment.subscribeFragmentStateEvents(new BaseFragment.IFragmentStateListener() {
                @Override
                public void onStart() {
                    inputFormFragment.unsubscribeFragmentStateEvents(this);
                    ReportManagerAPI.debug(TAG, "on chat input start");
                    inputFormFragment.unsubscribeFragmentStateEvents(this);

                    if (savedInstanceState != null) {
                        ReportManagerAPI.debug(TAG, "came from saved state, restoring last tech state");

                        // TECH_NONE serves as the "nothing saved" value. When the bundle lacks the
                        // ordinal (-1), the participants are still set but no tech is forced.
                        ChatMessage.Tech lastTech = ChatMessage.Tech.TECH_NONE;
                        int value = savedInstanceState.getInt("BUNDLE_KEY_ARGUMENTS_TECH", -1);
                        if (value != -1) {
                            lastTech = ChatMessage.Tech.values()[value];
                            ReportManagerAPI.debug(TAG, "last state saved tech: " + lastTech);
                        }

                        mTechSwitchController.setParticipantsURI(Utils.toArrayList(new URI[]{mContactUri}));
                        if (lastTech != ChatMessage.Tech.TECH_NONE) {
                            ReportManagerAPI.debug(TAG, "restore last saved state tech to: " + lastTech);
                            mTechSwitchController.setTech(lastTech, true);
                        }
                    }
                    else {
                        mTechSwitchController.setParticipantsURI(Utils.toArrayList(new URI[]{mContactUri}));
                    }
                }
            });
        }
    }

    @Override
    protected void refreshSpecificUIComponents() {
        // Nothing to do for now
    }

    /*
     * Specific for SingleChatFragment
     */

    @Override
    protected ChatInputFormFragment.ChatInputFormParamsBuilder getInputFormFragmentParams() {
        // The input form gets a character counter, emoticons and a send button, no share button,
        // and a length capped by the configured chat message size. Building these params also
        // records mInitialTech from the arguments when they carry a tech.
        final ChatInputFormFragment.ChatInputFormParamsBuilder params =
                new ChatInputFormFragment.ChatInputFormParamsBuilder().hasCharCounter(true).hasEmoticons(true)
                        .hasSendButton(true).hasShareButton(false)
                        .inputMaxLength(ConfigurationCache.INSTANCE.getChatMessageMaxSize());

        if (getArguments().containsKey("it.fastweb.tryllo.intent.extra.TECH")) {
            mInitialTech = TechUtils.getChatTech(getArguments());
        }
        return params;
    }

    @Override
    protected void setupActionBar() {
        final ActionBar actionBar = getActionBar();

        // Title and subtitle share the themed chat title color.
        int color = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor));
        actionBar.setTitleColor(color);
        actionBar.setSubtitleColor(color);

        // Every device starts from display option bits 38. Phones OR in bit 1 and get the back
        // action; tablets instead get a start margin on the title icon.
        int displayOptions = 38;
        if (!DeviceUtils.isTablet()) {
            displayOptions |= 1;

            // Back action
            final Action backAction = getBackAction();
            actionBar.setBackAction(backAction);
        }
        else {
            // Set a left margin on the title icon
            actionBar.setIconMargin(getResources().getDimensionPixelSize(R.dimen.actionbar_icon_margin_start_with_back_arrow),
                    0,
                    0,
                    0);
        }

        actionBar.setDisplayOptions(displayOptions);

        // A single transaction settles the chat-state actions and is committed once below. Add
        // participants needs single chat upgrade support for this peer. Multi delete needs a
        // non-spam chat with messages and delete mode not already active. Delete conversation and
        // change background are always added, and block services follows hasBlockAction.
        ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();

        if (!ChatUtils.isSingleChatUpgradeEnabled(Utils.toArrayList(new URI[]{mContactUri}))) {
            transaction.removeAction("Add participants");
        }
        else {
            transaction.addAction(getAddParticipantAction());
        }

        if (isSpamFolder() || isDeleteMultipleActive() || !mAdapter.chatHasMessages()) {
            transaction.removeAction("Multi delete mode");
        } else {
            transaction.addAction(getMultiDeleteModeAction());
        }

        transaction.addAction(getDeleteConversationAction());
        transaction.addAction(getChangeBackgroundAction());

        if (!hasBlockAction()) {
            transaction.removeAction("Block services");
        }
        else {
            transaction.addAction(getBlockServicesAction());
        }

        transaction.commit();

        // Orders overflow items by their position in a fixed id list that is built on the first
        // compare. For example, Switch tech (index 0) against Delete (index 2) yields -2, so
        // Switch tech comes first. Any pair where either id is not in the list compares as 0.
        actionBar.setOverflowActionsComparator(new Comparator<Action>() {

            private List<String> mActionsOrder;

            private void init() {
                if (mActionsOrder == null) {
                    mActionsOrder = new LinkedList<>();
                    mActionsOrder.add("Switch tech");
                    mActionsOrder.add("Multi delete mode");
                    mActionsOrder.add("Delete");
                    mActionsOrder.add("Star contact");
                    mActionsOrder.add("Add contact");
                    mActionsOrder.add("Go to contact card");
                    mActionsOrder.add("Add participants");
                    mActionsOrder.add("Block services");
                    mActionsOrder.add("Change background");
                }
            }

            @Override
            public int compare(Action lhs, Action rhs) {

                init();

                String lId = lhs.getId();
                String rId = rhs.getId();

                if (mActionsOrder.contains(lId) && mActionsOrder.contains(rId)) {
                    return mActionsOrder.indexOf(lId) - mActionsOrder.indexOf(rId);
                }
                return 0;
            }
        });
    }

    /**
     * Block needs both the Recent module's block_peer_enabled flag and blacklist support in the
     * configuration cache. It is then offered for a peer that is a cached contact or whose
     * username is a valid phone number; any other case returns false.
     */
    private boolean hasBlockAction() {
        boolean hasAction = false;
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "block_peer_enabled")
                && ConfigurationCache.INSTANCE.isBlacklistEnabled()) {

            final Contact contact = ContactUtils.getCachedContact(mContactUri);

            if (contact != null || PhoneNumberUtils.isValidNumber(mContactUri.getUsername())) {
                hasAction = true;
            }
        }
        return hasAction;
    }

    /**
     * Refresh contact info (peer name and image) shown on the chat screen
     * Check if the contact is starred in order to set the right star icon
     */
    private void refreshContactInfo() {
        // Nothing is refreshed without a view, an activity and a peer URI. The contact comes from
        // the cache and may be null, which the overload treats as an unknown or deleted contact.
        if (getView() == null || getActivity() == null || mContactUri == null) {
            return;
        }
        refreshContactInfo(ContactUtils.getCachedContact(mContactUri));

        // Only the action bar mode writes the last-seen subtitle here; the rollout modes are
        // handled by updateLastSeenInfo.
        final ChatValues.LastActive mode = Utils.stringToEnum(ChatValues.LastActive.class,
                ModuleManager.getInstance().getStringArgument("Recent", "display_last_active"), ChatValues.LastActive.HIDDEN);
        switch (mode) {
            case SHOW_ACTIONBAR_ALWAYS:
                updateLastSeenActionBar();
                break;
            default:
                // Nothing to do
        }
    }

    /**
     * Refresh all the things related with a contact (peer name, contact image) shown
     * in the chat screen. Check if the contact is starred in order to set the right star icon
     *
     * @param contact Updated contact or null in case of the contact be deleted
     */
    private void refreshContactInfo(final Contact contact) {
        // Skipped while multi delete mode owns the action bar; hideDeleteMultipleLayout calls
        // refreshContactInfo again when that mode ends.
        final ActionBar actionBar = getActionBar();
        if (actionBar == null || isDeleteMultipleActive()) {
            return;
        }

        // The title icon is drawn by AvatarGridBuilder, with shape and placeholder taken from the
        // chat avatar style attribute and this peer as the only avatar.
        final AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .addPeer(mContactUri);
        final ContactPhotoView ivTitleIcon = actionBar.getTitleIconView();
        AvatarGridBuilder.start(params, ivTitleIcon);

        // Build name and photo
        final ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(mContactUri);
        final CharSequence contactName = ContactNameFormatter.start(nameParams);

        actionBar.setTitle(contactName);

        // Set the number as a subtitle unless the last active info is always shown in the rollout
        if (Utils.stringToEnum(ChatValues.LastActive.class,
                ModuleManager.getInstance().getStringArgument("Recent", "display_last_active"),
                ChatValues.LastActive.HIDDEN) != ChatValues.LastActive.SHOW_ROLLOUT_ALWAYS
                && PhoneNumberUtils.isValidNumber(mContactUri.getUsername())
                && (!PhoneNumberUtils.isValidNumber(contactName.toString())
                || !new URI(contactName.toString()).equals(mContactUri))) {
            actionBar.setSubtitle(mContactUri.getUsername());
        }
        else {
            actionBar.setSubtitle("");
        }

        // A chat opened from the spam folder gets no title tap action and none of the contact
        // actions below.
        if (!isSpamFolder()) {

            // Tapping the title opens the profile only for a known contact; a null contact leaves
            // the title with no action. The delete-mode test is repeated inside execute because
            // the tap can come after multi delete has started.
            actionBar.setTitleAction(contact == null ? null : new Action.IAction() {
                @Override
                public void execute() {
                    // Intent to contact profile
                    if (!isDeleteMultipleActive() && contact != null) {
                        startActivity(IntentCreator.Contacts.openContactProfile(getActivity(), contact));
                    }
                }
            });

            final ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();

            // Add or remove star contact action
            if (ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "add_to_favorites_enabled")) {

                // The add to favorite is only available if ANDROID_FAVORITES or ANDROID_BASIC_HOME_SCREEN is enabled
                final String defaultFiltersStr = ModuleManager.getInstance().getStringArgument("Contacts", "contact_pages");
                if (defaultFiltersStr.contains(ContactValues.ContactsListFilter.ANDROID_FAVORITES.name())
                        || defaultFiltersStr.contains(ContactValues.ContactsListFilter.ANDROID_BASIC_HOME_SCREEN.name())) {

                    if (contact == null) {
                        transaction.removeAction("Star contact");
                    }
                    else {
                        transaction.addAction(getStarContactAction(contact));
                    }
                }
            }

            // Add or remove go to contact card action
            if (contact == null) {
                transaction.removeAction("Go to contact card");
            }
            else {
                transaction.addAction(getGoToContactCardAction(contact));
            }

            // Add or remove add contact action
            if (contact != null) {
                transaction.removeAction("Add contact");
            }
            else {
                transaction.addAction(getAddContactAction());
            }

            if (!hasBlockAction()) {
                transaction.removeAction("Block services");
            }
            else {
                transaction.addAction(getBlockServicesAction());
            }

            // Apply action transaction
            transaction.commit();
            // The call action is refreshed after the contact transaction commits, through its own
            // transaction.
            updateCallAction();
        }
    }

    /**
     * Update the action bar actions according with the chat state
     */
    @Override
    protected void updateActionBarActions() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateFileTransferActions");

        // Returns early without a view, an activity or attachment, and while multi delete mode
        // owns the action bar. The spam folder strips every action in one transaction. Otherwise
        // delete, call and share actions update in their own transactions before add participants
        // is settled. Unlike in setupActionBar, add participants is also removed here while the
        // peer is blacklisted.
        if (getView() == null || getActivity() == null || !isAdded()) {
            return;
        }
        final ActionBar actionBar = getActionBar();
        if (actionBar == null || isDeleteMultipleActive()) {
            return;
        }

        if (isSpamFolder()) {
            actionBar.newActionsTransaction().removeAllActions().commit();
        }
        else {
            updateDeleteMessagesAction();
            updateCallAction();
            updateFileTransferActions();

            ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();
            if (!ChatUtils.isSingleChatUpgradeEnabled(Utils.toArrayList(new URI[]{mContactUri}))
                    || BlackListManager.getInstance().isBlocked(mContactUri)) {
                transaction.removeAction("Add participants");
            }
            else {
                transaction.addAction(getAddParticipantAction());
            }
            transaction.commit();
        }
    }

    /**
     * Fetch the peer capabilities so the block state can be refreshed
     */
    private void updateBlockIcon() {
        // Starts a capability fetch for the peer through checkContactCapabilities, whose listener
        // updates the call dialog if it is open; a null peer skips the fetch.
        if (mContactUri != null) {
            checkContactCapabilities(mContactUri);
        }
    }

    /**
     * Add or remove the {@link Action} to delete messages according to whether the chat has messages
     */
    private void updateDeleteMessagesAction() {
        final ActionBar actionBar = getActionBar();

        if (actionBar == null || isDeleteMultipleActive() || isSpamFolder()) {
            return;
        }
        ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();
        // Multi delete is offered only while the adapter reports messages; addChatMessage,
        // deleteChatMessages and onChatReady call this to keep it in step.
        if (!mAdapter.chatHasMessages()) {
            transaction.removeAction("Multi delete mode");
        }
        else {
            transaction.addAction(getMultiDeleteModeAction());
        }
        transaction.commit();
    }

    /**
     * Update file transfer state and actions of chat
     */
    private void updateFileTransferActions() {

        // The same share availability, computed from the tech, the single peer and the share
        // filter, drives both the input form's share controls and the action bar share action. The
        // share action is always added, as enabled or disabled, and never removed here.
        final ChatInputFormFragment inputFormFragment = getInputFormFragment();

        if (inputFormFragment != null) {
            inputFormFragment.updateShareActions(getTech(), Utils.toArrayList(new URI[]{mContactUri}), getShareFilter(), null);
        }
        final ActionBar actionBar = getActionBar();

        ReportManagerAPI.debug(TAG, "update file transfer actionbar action");

        // Apply action changes
        ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();
        boolean enable = isShareEnable(getTech(), Utils.toArrayList(new URI[]{mContactUri}), getShareFilter(), null);
        transaction.addAction(getActionShare(enable));
        transaction.commit();
    }

    /**
     * The dialog reads the share filter and tech when the action is tapped, not when it was built.
     */
    private Action getActionShare(final boolean enable) {
        return new Action("Share").setIcon(BaseActivity.getAttributeId(R.attr.actionBarShareButtonChat))
                                          .setEnabled(enable).setTitle(R.string.chat_overflow_share)
                                          .setAction(new Action.IAction() {
                                              @Override
                                              public void execute() {
                                                  mFileTransferController.createSingleChatShareDialog(getShareFilter(), mTechSwitchController.getTech());
                                              }
                                          });
    }

    /**
     * Update call action
     */
    private synchronized void updateCallAction() {
        // Asks CallUtils which call type the single peer supports and applies it; being
        // synchronized, it cannot run on two threads at once for this fragment.
        CallUtils.Capabilities.CALL_AVAILABILITY availableCall = CallUtils.Capabilities
                .getAvailableCallType(Utils.toArrayList(new URI[]{mContactUri}));

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Setting call type as " + availableCall);

        updateCallAction(availableCall);
    }

    /**
     * Update call action
     *
     * @param availableCall Call availability
     */
    private void updateCallAction(final CallUtils.Capabilities.CALL_AVAILABILITY availableCall) {
        final ActionBar actionBar = getActionBar();
        int icon;
        boolean enable;

        ReportManagerAPI.debug(TAG, "update call actionbar action, call type: " + availableCall.toString());

        // Manage action bar actions
        ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();
        // DISABLED and CS_CALL show the CS icon and are usable only when this device has both CS
        // calling and the native call option. The VoIP and breakout types always show the chat
        // call icon enabled. INACTIVE removes the action and commits at once. Any other value gets
        // the chat icon disabled.
        switch (availableCall) {
            case DISABLED:
            case CS_CALL:
                icon = BaseActivity.getAttributeId(R.attr.actionBarCallIconChatCS);
                enable = SelfCapabilities.isCSCallAvailable() && SelfCapabilities.isNativeCallOptionAvailable();
                break;
            case VOICE:
            case VIDEO:
            case VOICE_AND_VIDEO:
            case VOICE_BREAKOUT:
            case VIDEO_BREAKOUT:
            case VOICE_AND_VIDEO_BREAKOUT:
                icon = BaseActivity.getAttributeId(R.attr.actionBarCallIconChat);
                enable = true;
                break;
            case INACTIVE:
                transaction.removeAction("Voice call");
                transaction.commit();
                return;
            default:
                icon = BaseActivity.getAttributeId(R.attr.actionBarCallIconChat);
                enable = false;
        }

        // A call already running with this peer disables the action. VoIP calls are checked in the
        // ongoing calls map, keyed by peer URI. The current CS call's peer is compared only when
        // no VoIP call exists.
        if (CallsManager.getInstance().isOnVoipCall()) {
            if (CallsManager.getInstance().getOngoingCalls().containsKey(mContactUri)) {
                enable = false;
            }
        }
        else if (CallsCSManager.getInstance().isOnCsCall() && CallsCSManager.getInstance()
                .getCurrentCSCall().getPeer().equals(mContactUri)) {
            enable = false;
        }

        // A disabled result removes the action instead of greying it out, so this path only ever
        // adds the call action in its enabled state.
        if (enable) {
            transaction.addAction(getActionVoiceCall(icon, enable, availableCall));
        }
        else {
            transaction.removeAction("Voice call");
        }
        transaction.commit();

    }

    private Action getActionVoiceCall(final int icon,
                                      final boolean enable,
                                      final CallUtils.Capabilities.CALL_AVAILABILITY availableCall) {
        return new Action("Voice call").setIcon(icon).setEnabled(enable)
                                               .setTitle(R.string.chat_more_option_start_call_from_chat)
                                               .setAction(new Action.IAction() {
                                                   @Override
                                                   public void execute() {
                                                       ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Start call "
                                                               + "type: " + String.valueOf(availableCall));
                                                       // On tap the peer URI is converted for calling and
                                                       // the available call options are gathered. With
                                                       // none, nothing happens; with exactly one, its
                                                       // action runs at once with a null argument. With
                                                       // several, the "Call from chat" dialog opens,
                                                       // followed by a capability fetch that refreshes the
                                                       // open dialog's items when results arrive.
                                                       final URI callUri = URIUtils.convertURI(mContactUri);

                                                       // True marks the items as built while capabilities
                                                       // are still being fetched; the refresh in
                                                       // checkContactCapabilities rebuilds them with false.
                                                       List<CustomDialogMenuItem> items = getCallDialogActions(callUri,
                                                                                                               true);

                                                       if (!items.isEmpty()) {
                                                           if (items.size() == 1) {
                                                               final ICustomDialogAction action = items.get(0).getAction();
                                                               if (action != null) {
                                                                   action.onSelection(null);
                                                               }
                                                           }
                                                           else {
                                                               final DialogParams.Builder builder = createCallDialog(
                                                                       items);
                                                               DialogManager.createDialog(builder.build());
                                                               checkContactCapabilities(callUri);
                                                           }
                                                       }
                                                   }
                                               });
    }

    /**
     * Builds a low-priority list dialog with the id "Call from chat". checkContactCapabilities
     * looks the dialog up by that same id to update it, so the two strings must stay identical.
     */
    private DialogParams.Builder createCallDialog(final List<CustomDialogMenuItem> items) {
        final DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                                                                      DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Call from chat")
                .title(getActivity().getString(R.string.call_dialog_title_long_action))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogCallIcon));
        for (CustomDialogMenuItem item : items) {
            builder.addItem(item);
        }
        return builder;
    }

    private List<CustomDialogMenuItem> getCallDialogActions(final URI contactNumber,
                                                            final boolean fetchingCaps)
    {
        // Options are collected in a fixed order (VoIP, video, call composer, urgent call), each
        // passed through Utils.safeAdd; createCallDialog adds them to the dialog in this list
        // order.
        List<CustomDialogMenuItem> items = new LinkedList<CustomDialogMenuItem>();
        CustomDialogMenuItem item = CallUtils.getVoipCallActions(contactNumber, null, fetchingCaps);
        Utils.safeAdd(items, item);
        item = CallUtils.getVideoCallActions(contactNumber, null, fetchingCaps);
        Utils.safeAdd(items, item);
        item = CallUtils.getCallComposerActions(getActivity(), contactNumber, null, fetchingCaps);
        Utils.safeAdd(items, item);
        item = CallUtils.getUrgentCallActions(getActivity(), contactNumber, null, fetchingCaps);
        Utils.safeAdd(items, item);
        return items;
    }

    /**
     * Fetches the peer's capabilities and, when they arrive, rebuilds the open "Call from chat"
     * dialog on the UI thread with fetchingCaps false. The listener can fire after the fragment
     * has left its activity, so it checks attachment first. If the dialog was dismissed in the
     * meantime, only a debug line is logged.
     */
    private void checkContactCapabilities(final URI peer) {
        ReportManagerAPI.debug(TAG, "request capabilities fetch to: " + peer);
        CapabilitiesManager.getInstance().fetchCapabilities(peer, new ISpecificCapabilitiesListener() {
            @Override
            public void onCapabilitiesUpdate(final Capabilities capabilities) {
                ReportManagerAPI.debug(TAG, "on capabilities updated: " + capabilities);
                if (getActivity() != null && !isDetached() && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final CustomDialogFragment dialog = DialogManager
                                    .getDialog("Call from chat");
                            if (dialog == null) {
                                ReportManagerAPI.debug(TAG, "dialog already dismissed");
                            }
                            else {
                                final List<CustomDialogMenuItem> items = getCallDialogActions(peer, false);
                                final DialogParams.Builder builder = createCallDialog(items);
                                dialog.update(builder.build());
                            }
                        }
                    });

                }
                else {
                    ReportManagerAPI.warn(TAG, "invalid activity state");
                }
            }
        }, true);
    }

    /**
     * Delete the active conversation and close the chat
     */
    @Override
    protected void deleteConversation() {
        // Clears the draft text, leaves the chat, then deletes all history matching this peer
        // through a filter prepared by ChatUtils.setChatEntriesFilter. Only on success is the chat
        // background removed and the screen finished on the UI thread; on tablets a RecentFragment
        // parent reloads its list first. A failed delete leaves the screen open, and a null input
        // form aborts before anything changes.
        ReportManagerAPI.debug(TAG, "deleteConversation. " + mContactUri);

        final ChatInputFormFragment chatInputFormFragment = getInputFormFragment();
        if (chatInputFormFragment == null) {
            ReportManagerAPI.warn(TAG, "deleteConversation. Invalid input form");
            return;
        }
        chatInputFormFragment.setText("");

        mChatController.leaveChat(mContactUri);

        // Configure history filter
        HistoryFilter filter = new HistoryFilter();
        filter.setUri(mContactUri);
        ChatUtils.setChatEntriesFilter(filter);

        HistoryAPI.DeleteHistoryCallback deleteHistoryCallback = new HistoryAPI.DeleteHistoryCallback() {
            @Override
            public void onDeleteHistory(boolean success) {

                ReportManagerAPI.debug(TAG, "onDeleteHistory. success=" + success);

                if (success) {
                    mChatBackgroundController.deleteBackground(mContactUri);

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (DeviceUtils.isTablet() && getParentFragment() != null
                                        && getParentFragment() instanceof RecentFragment) {
                                    ((RecentFragment) getParentFragment()).loadEntries();
                                }
                                finish();
                            }
                        });
                    }
                    else {
                        ReportManagerAPI.warn(TAG, "invalid activity state");
                    }
                }
            }
        };
        HistoryAPI.deleteHistoryFiltered(deleteHistoryCallback, filter);
    }

    /**
     * Update the "last seen" info in ActionBar subtitle if the "use last active" function is active
     */
    private void updateLastSeenActionBar() {

        // The subtitle shows the peer's last-active text only when the configuration enables
        // online status and the user's last-active preference is on. That text depends on the
        // current tech and on whether the tech switch action is enabled. With either switch off,
        // the subtitle reads "ready to chat" instead. TECH_NONE or a null input form leaves the
        // subtitle as it was.
        ReportManagerAPI.debug(TAG, "updateLastSeenActionBar: isDeleteMultipleActive=" + isDeleteMultipleActive());

        if (getActivity() == null || isDeleteMultipleActive()) {
            return;
        }

        final ActionBar actionBar = getActionBar();

        if (actionBar == null) {
            ReportManagerAPI.warn(TAG, "null actionbar, impossible to update");
            return;
        }

        ReportManagerAPI.debug(TAG, "updateLastSeenActionBar: isOnlineStatusEnabled=" + ConfigurationCache.INSTANCE.isOnlineStatusEnabled()
                + " isUseLastActiveEnabled=" + Preferences.isUseLastActiveEnabled());

        if (ConfigurationCache.INSTANCE.isOnlineStatusEnabled() && Preferences.isUseLastActiveEnabled()) {
            final ChatInputFormFragment inputFormFragment = getInputFormFragment();

            ReportManagerAPI.debug(TAG, "updateLastSeenActionBar: inputFormFragment=" + inputFormFragment);

            if (inputFormFragment != null) {
                // Determine which message to show
                final ChatMessage.Tech tech = mTechSwitchController.getTech();

                ReportManagerAPI.debug(TAG, "updateLastSeenActionBar: Tech=" + tech);

                // Check if a technology was determined
                if (tech != ChatMessage.Tech.TECH_NONE) {
                    final String status = ChatUtils.getPeerLastActiveMessage(mContactUri, tech, isTechSwitchEnabled());
                    actionBar.setSubtitle(status);
                }
            }

        }
        else {
            actionBar.setSubtitle(getString(R.string.last_used_state_ready_to_chat));
        }
    }

    /**
     * Update the "last seen" rollout within chat screen if the "use last active" function is active
     */
    private void updateLastSeenRollout() {
        // Shows the last-active text in the rollout bar under the same two switches as the action
        // bar variant. It uses the SMS colors for XMS techs and the chat colors otherwise, and
        // does nothing while the tech is TECH_NONE.
        if (getActivity() == null || isDeleteMultipleActive()) {
            return;
        }

        if (ConfigurationCache.INSTANCE.isOnlineStatusEnabled() && Preferences.isUseLastActiveEnabled()) {
            // Get current tech
            final ChatMessage.Tech tech = mTechSwitchController.getTech();

            // Check if a technology was determined
            if (tech != ChatMessage.Tech.TECH_NONE) {
                int bgColor;
                int textColor;

                // Get colors according to current tech
                if (TechUtils.isXms(tech)) {
                    bgColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.actionBarRolloutSmsBgColor));
                    textColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.actionBarRolloutSmsTextColor));
                }
                else {
                    bgColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.actionBarRolloutChatBgColor));
                    textColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.actionBarRolloutChatTextColor));
                }

                final String status = ChatUtils.getPeerLastActiveMessage(mContactUri, tech, isTechSwitchEnabled());

                // SHOW_ROLLOUT_ALWAYS makes the bar permanent in HIDE multi-bar mode; the
                // temporary rollout mode shows it for a SHORT time in REPLACE mode.
                final boolean permanent = Utils.stringToEnum(ChatValues.LastActive.class,
                        ModuleManager.getInstance().getStringArgument("Recent", "display_last_active"),
                        ChatValues.LastActive.HIDDEN) == ChatValues.LastActive.SHOW_ROLLOUT_ALWAYS;

                RolloutBarInfo info = new RolloutBarInfo()
                        .setRolloutDuration(permanent ? RolloutBarInfo.RolloutDuration.PERMANENT : RolloutBarInfo.RolloutDuration.SHORT)
                        .setMultiBarMode(permanent ? RolloutBarInfo.MultiBarMode.HIDE : RolloutBarInfo.MultiBarMode.REPLACE)
                        .setLayout(R.layout.rollout_text, new RolloutBarInfo.IRolloutViewConfigutator() {
                            // setupView can run after the fragment has left its activity, so text
                            // and colors are applied only while the activity is alive and the
                            // fragment attached. The status text and colors were fixed when the
                            // info was built.
                            @Override
                            public void setupView(View view) {
                                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                    ((TextView) view).setText(status);
                                    ((TextView) view).setTextColor(textColor);
                                    view.setBackgroundColor(bgColor);
                                }
                            }
                        });

                RolloutBar rolloutBar = (RolloutBar) getView().findViewById(R.id.rollout_bar);
                rolloutBar.show(info);
            }
        }
    }

    @Override
    protected void onChatReady() {
        // Once the chat is ready, the message count decides whether the multi delete action is
        // shown.
        updateDeleteMessagesAction();
    }

    @Override
    public void refreshContact(Contact updatedContact) {
        // Contact event subscriptions are renewed before the cached contact is read again. The
        // contact used is the one from the cache, not the updatedContact argument.
        unsubscribeContactEvents();
        subscribeContactEvents();

        if (mContactUri != null) {
            final Contact contact = ContactUtils.getCachedContact(mContactUri);
            refreshContactInfo(contact);
        }
    }

    @Override
    public void setContactPhotos(long contactId) {
        refreshContactInfo();
    }

    @Override
    public void onContactDeleted() {
        refreshContactInfo();
    }

    /**
     * Left empty: this fragment keeps no selection of numbers, emails or contacts.
     */
    @Override
    public void toggleSelected(PhoneNumber number) { }

    @Override
    public void toggleSelected(Email email) { }

    @Override
    public void toggleSelected(Contact contact) { }

    /**
     * Returns true only when the text goes straight to the chat controller and the controller
     * reports success. Every early exit, and the blocked path below, returns false, even if the
     * blocked path later sends the message.
     */
    @Override
    public boolean sendMessage(String message) {
        boolean sent = false;
        ChatMessage.Tech tech = mTechSwitchController.getTech();

        ReportManagerAPI.info(TAG, "sendMessage. message=" + message + "; tech="+tech);

        // On phones, a native XMS tech outside the spam folder with intercept_sms on requires this
        // app to be the default SMS app. Otherwise the message is discarded and the banner asks
        // for that role.
        if (!DeviceUtils.isTablet() && TechUtils.isNativeXms(tech) && !isSpamFolder()
                && ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms")) {

            if (!KitKatHelper.isDefaultSmsApp(getActivity())) {
                ReportManagerAPI.info(TAG, "sendMessage. Application is not the default SMS app. Discarding message.");
                showBannerKitKatSmsInfo();
                return sent;
            }
            else {
                hideBannerKitKatSmsInfo();
            }
        }

        // A peer blocked for IM gets the blocked-service dialog instead. Its callback refetches
        // capabilities and, when they arrive, refreshes the block state and sends on the UI
        // thread.
        if (BlackListManager.getInstance().isBlocked(mContactUri, CapabilityService.IM)) {
            BlackListUtils.showBlockedServiceDialog(mContactUri, new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        // Retrieve peer capabilities by request and update upon receive notification
                        CapabilitiesManager.getInstance().fetchCapabilities(mContactUri, new ISpecificCapabilitiesListener() {
                            @Override
                            public void onCapabilitiesUpdate(Capabilities capabilities) {
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshBlockPeerState();
                                            // The tech is read again here, so the send uses
                                            // whatever tech is selected when capabilities arrive,
                                            // which may differ from the one read at the start of
                                            // sendMessage.
                                            ChatMessage.Tech tech = mTechSwitchController.getTech();
                                            mChatController.sendTextMessage(message, tech);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }, CapabilityService.IM);
        }
        else {
            sent = mChatController.sendTextMessage(message, tech);
        }

        return sent;
    }

    @Override
    public void shareButtonClickListener() {
        super.shareButtonClickListener();

        // After the base handling, the single chat share dialog opens with the filter and tech
        // current at this moment.
        mFileTransferController.createSingleChatShareDialog(getShareFilter(), mTechSwitchController.getTech());
    }

    @Override
    public void onEventFileTransferStateChanged(final FileTransferInfo ft) {
        // The peer differs from the current one: update the current contact URI
        if (!URIUtils.compare(ft.getPeer(), mContactUri)
                || !ChatUtils.compareAlias(ft.getPeer(), mContactUri)) {
            updateContactURI(ft.getPeer());
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshContactInfo();
                    }
                });
            }
        }

        if (mAdapter != null) {
            // New transfers (idle or queued) and stickers scroll the list to the bottom; other
            // state changes do not. vCard files, recognised from the file name in the path, go to
            // the vCard share entry instead of the generic file transfer entry.
            final boolean scrollToBottom =
                    ft.getState() == FileTransferInfo.State.FT_STATE_IDLE
                            || ft.getState() == FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE
                            || MimeTypeUtils.isStickerType(ft.getFileType());

            if (MimeTypeUtils.isVCardType(FileStore.filename(ft.getFilePath()))) {
                mAdapter.updateOrAddVCardShare(new FileTransferEntry(ft), scrollToBottom, true);
            }
            else {
                mAdapter.updateOrAddFileTransfer(new FileTransferEntry(ft), scrollToBottom, true);
            }
        }
    }

    @Override
    public ChatValues.ShareFilter getShareFilter() {
        // XMS and XMSoIP map to the SMS share filter; every other tech, TECH_NONE included, maps
        // to the chat filter.
        ChatMessage.Tech tech = mTechSwitchController.getTech();
        return tech != ChatMessage.Tech.TECH_XMS && tech != ChatMessage.Tech.TECH_XMSoIP
                ? ChatValues.ShareFilter.SINGLE_CHAT : ChatValues.ShareFilter.SINGLE_SMS;
    }

    @Override
    public void refreshedCapabilities(final Capabilities... capabilities) {
        // Capability updates are ignored in the spam folder. Otherwise the base class handles them
        // first, then the chat actions and, in action bar last-seen mode, the subtitle are
        // refreshed on the UI thread.
        if (isSpamFolder()) {
            return;
        }

        super.refreshedCapabilities(capabilities);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateActionBarActions();
                    final ChatValues.LastActive mode = Utils.stringToEnum(ChatValues.LastActive.class,
                            ModuleManager.getInstance().getStringArgument("Recent", "display_last_active"),
                            ChatValues.LastActive.HIDDEN);
                    if (mode == ChatValues.LastActive.SHOW_ACTIONBAR_ALWAYS) {
                        updateLastSeenActionBar();
                    }
                }
            });
        }
    }

    @Override
    public void updateLocationState(Location info) {
        // The peer differs from the current one: update the current contact URI
        if (!URIUtils.compare(info.getPeer(), mContactUri)
                || !ChatUtils.compareAlias(info.getPeer(), mContactUri)) {
            updateContactURI(info.getPeer());
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshContactInfo();
                    }
                });
            }
        }
        if (mAdapter != null) {
            mAdapter.updateOrAddLocation(new LocationEntry(info), true, true);
        }
    }

    @Override
    public void handleIsTyping(boolean value) {
        // Forwards the typing state to the chat controller; onTextMessageSent passes false after
        // every send.
        mChatController.sendChatIsTyping(value);
    }

    @Override
    public void hideDeleteMultipleLayout() {
        // Leaving multi delete mode refreshes what that mode held back: the contact title and
        // actions, the chat actions and the tech switch, all of which skip updates while the mode
        // is active.
        super.hideDeleteMultipleLayout();

        refreshContactInfo();
        updateActionBarActions();
        updateTechSwitchAction();
    }

    @Override
    public void onTechnologyChanged(ChatMessage.Tech newTech, int userAction) {
        // After the base class switches tech, every part that depends on the tech is refreshed:
        // switch title, call and share actions, and last-seen. On phones the SMS banner is hidden
        // when the new tech is not XMS.
        super.onTechnologyChanged(newTech, userAction);

        ReportManagerAPI.debug(TAG, "onTechChanged. tech=" + newTech + "; isUserAction=" + userAction);

        updateTechSwitchAction();
        updateActionBarActions();
        updateLastSeenInfo();
        if (!TechUtils.isXms(newTech) && !DeviceUtils.isTablet() && isAdded()) {
            hideBannerKitKatSmsInfo();
        }
    }

    @Override
    public void allowTechSwitch(boolean allow) {
        super.allowTechSwitch(allow);

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "allowTechSwitch: " + allow);

        // Together the two calls set both visibility and enabled state to allow. Traced with allow
        // = true: the first call makes the action visible and keeps its enabled flag; the second
        // reads visible again (now true) and sets enabled to true. With false the action ends
        // hidden and disabled, and hidden means it is removed from the bar.
        updateTechSwitchAction(allow, getTechSwitchAction().isEnabled());
        updateTechSwitchAction(getTechSwitchAction().isVisible(), allow);
    }

    private boolean isTechSwitchEnabled() {
        // Reads the enabled flag of the action held by the bar, or of a freshly built (disabled)
        // action when the bar is null or has none.
        return getTechSwitchAction().isEnabled();
    }

    private void updateTechSwitchAction() {
        updateTechSwitchAction(getTechSwitchAction().isVisible(), getTechSwitchAction().isEnabled());
    }

    /**
     * Applies the flags and title to the tech switch action, then adds it when visible or removes
     * it by id when not. Nothing happens during multi delete mode or without an activity and a
     * bar. From an XMS tech the title offers a switch to chat; otherwise it offers SMS only when
     * SMS is available, and is left unchanged when SMS is not available.
     */
    private void updateTechSwitchAction(boolean visible, boolean enabled) {

        if (isDeleteMultipleActive()) {
            return;
        }

        final Activity activity = getActivity();
        final ActionBar actionBar = getActionBar();

        final Action action = getTechSwitchAction();
        if (activity == null || actionBar == null) {
            return;
        }

        action.setEnabled(enabled);
        action.setVisible(visible);

        // Change title, according to the current tech
        switch (mTechSwitchController.getTech()) {
            case TECH_XMS:
            case TECH_XMSoIP:
                action.setTitle(activity.getString(R.string.chat_switch_to_chat));
                break;
            default:
                if (SelfCapabilities.isSMSAvailable()) {
                    action.setTitle(activity.getString(R.string.chat_switch_to_sms));
                }
                break;
        }

        ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();
        if (visible) {
            transaction.addAction(action);
        }
        else {
            transaction.removeAction("Switch tech");
        }
        transaction.commit();
    }

    /**
     * Returns the switch action already in the action bar, so state set earlier is kept. Only when
     * none exists is a new one built: hidden, disabled and overflow-only, so
     * updateTechSwitchAction must add it before it appears. Tapping it toggles between IM and the
     * XMS tech from TechUtils, passing true to setTech as the restore path does.
     */
    private Action getTechSwitchAction() {
        Action action;
        if (getActionBar() != null) {
            action = getActionBar().getAction("Switch tech");
        }
        else {
            action = null;
        }
        if (action != null) {
            return action;
        }
        else {
            action = new Action("Switch tech");
            action.setAction(new Action.IAction() {
                @Override
                public void execute() {
                    switch (mTechSwitchController.getTech()) {
                        case TECH_XMS:
                        case TECH_XMSoIP:
                            mTechSwitchController.setTech(ChatMessage.Tech.TECH_IM, true);
                            break;
                        default:
                            mTechSwitchController.setTech(TechUtils.getXmsTech(), true);
                            break;
                    }
                }
            });
            action.setShowAsAction(Action.ShowAsAction.NEVER);
            action.setVisible(false);
            action.setEnabled(false);
            return action;
        }
    }

    @Override
    public void addChatMessage(final ChatMessage message) {
        // The peer differs from the current one: update the current contact URI
        if (!URIUtils.compare(message.getPeer(), mContactUri)
                || !ChatUtils.compareAlias(message.getPeer(), mContactUri)) {
            updateContactURI(message.getPeer());
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshContactInfo();
                    }
                });
            }
        }
        if (mAdapter != null) {
            mAdapter.updateOrAddMessage(new ChatMessageEntry(message), true, true);

            // True when the adapter holds exactly one message, meaning the one just added made the
            // chat non-empty. With 1 message, 1 - 1 == 0 and the multi delete action is refreshed;
            // with 5 messages the refresh is skipped.
            if (mAdapter.getMessagesCount() - 1 == 0) {
                updateDeleteMessagesAction();
            }
        }
    }

    @Override
    public void updateChatMessage(final ChatMessage message) {
        // The peer differs from the current one: update the current contact URI
        if (!URIUtils.compare(message.getPeer(), mContactUri)
                || !ChatUtils.compareAlias(message.getPeer(), mContactUri)) {
            updateContactURI(message.getPeer());
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshContactInfo();
                    }
                });
            }
        }
        if (mAdapter != null) {
            // Updates pass false for the first flag, where additions pass true.
            mAdapter.updateOrAddMessage(new ChatMessageEntry(message), false, true);
        }
    }

    @Override
    public void deleteChatMessages(List<String> messageIds) {
        // The deleted ids are not used here; only the multi delete action is refreshed, which
        // removes it when the chat has become empty.
        updateDeleteMessagesAction();
    }

    /**
     * The group chat callbacks here do nothing in a single chat; setupGroupChat is the one that
     * acts.
     */
    @Override
    public void addGroupChatMessage(GroupChatMessage message) { }

    @Override
    public void updateGroupChatMessage(GroupChatMessage message) { }

    @Override
    public void updateGroupChatInfo(GroupChatInfo event) { }

    @Override
    public void setupChat(URI peer) { }

    @Override
    public void setupGroupChat(GroupChatInfo info, boolean isStarting) {
        // When a group chat is set up from this chat, the group URI is returned as the activity
        // result and the group chat screen is opened. A null info or a null activity does nothing.
        final Activity activity = getActivity();
        if (info != null && activity != null) {
            final Intent intent = new Intent();
            intent.putExtra("it.fastweb.tryllo.intent.extra.GROUP_CHAT_INFO_URI", info.getUri());
            activity.setResult(Activity.RESULT_OK, intent);
            startActivity(IntentCreator.Chat.openGroupChat(activity, info));
        }
    }

    @Override
    public void showTyping(URI peer) {
        // The typing indicator uses the same name formatting as the title, followed by the "is
        // typing" text.
        final ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(peer);
        final CharSequence contactName = ContactNameFormatter.start(nameParams);
        showIsTyping(contactName, getString(R.string.chat_is_typing));
    }

    @Override
    public void hideTyping(URI peer) {
        hideIsTyping();
    }

    @Override
    public void updateParticipant(GroupChatParticipantsBundle groupChatParticipantsBundle) { }

    @Override
    public void onTextMessageSent(final String message, boolean isMsgSent) {
        super.onTextMessageSent(message, isMsgSent);

        // Tells the chat controller that typing has stopped once a message has been sent.
        handleIsTyping(false);
    }

    /**
     * Back first leaves multi delete mode if it is active. Otherwise phones finish the activity,
     * while tablets, where setupActionBar never installs this action, do nothing. The ongoing-call
     * state is only logged.
     */
    private Action getBackAction() {
        return new Action("Back").setAction(new Action.IAction() {
            @Override
            public void execute() {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (isDeleteMultipleActive()) {
                    hideDeleteMultipleLayout();
                }
                else if (!DeviceUtils.isTablet()) {
                    getActivity().finish();

                    final boolean onCall = CallsCSManager.getInstance().isOnCsCall()
                            || CallsManager.getInstance().isOnVoipCall();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "OnCall: " + onCall);
                }
            }
        });
    }

    private Action getAddParticipantAction() {
        return new Action("Add participants")
                .setTitle(R.string.chat_more_option_add_participant)
                .setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // The picker limit is two fewer than the configured maximum group chat
                        // size; a maximum of 10 allows 8 picks. The current peer is passed as a
                        // permanently selected number, and the own number is excluded when it is
                        // known. The picker result comes back to onActivityResult with request
                        // code 10.
                        int limit = ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 2;
                        ArrayList<PhoneNumber> numbers = new ArrayList<>();
                        numbers.add(new PhoneNumber(mContactUri));

                        ContactListData.Builder builder = new ContactListData.Builder(
                                ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER)
                                .setPickerService(CapabilityService.GROUP_CHAT)
                                .setPickerLimit(limit)
                                .setShowSubject(1)
                                .setCreatingGroupChat(true)
                                .setPermanentSelectedNumbers(numbers);

                        final URI myNumberUri = Utils.getMyPhoneNumber();
                        if (myNumberUri != null) {
                            PhoneNumber myNumber = new PhoneNumber(myNumberUri);
                            List<PhoneNumber> excludedNumbers = Utils.toArrayList(
                                    new PhoneNumber[]{myNumber});
                            builder.setExcludedNumbers(excludedNumbers);
                        }
                        startActivityForResult(IntentCreator.Contacts
                                        .picker(getActivity(),
                                                builder.build(),
                                                ContactValues.ContactsListFilter.ANDROID_JOYN),
                                10);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the add participants picker. A successful pick finishes the host
        // activity; other codes and cancellations are handled only by the base class.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    private Action getMultiDeleteModeAction() {
        return new Action("Multi delete mode")
                .setTitle(R.string.chat_more_option_delete_messages)
                .setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Tapping again while multi delete is already showing does nothing.
                        if (!isDeleteMultipleActive()) {
                            // Show action mode layout in actionbar
                            showDeleteMultipleLayout();
                        }
                    }
                });
    }

    private Action getChangeBackgroundAction() {
        return new Action("Change background")
                .setTitle(R.string.chat_more_option_change_background)
                .setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        showBackgroundSelectionDialog();
                    }
                });
    }

    /**
     * The title is chosen when the action is built, so it reads block or unblock for the state at
     * that moment; setupActionBar and refreshContactInfo rebuild the action.
     */
    private Action getBlockServicesAction() {
        return new Action("Block services").setShowAsAction(Action.ShowAsAction.NEVER)
                                                   .setTitle(BlackListManager.getInstance().isBlocked(mContactUri)
                                                             ? R.string.blacklist_unblock
                                                             : R.string.blacklist_block)
                                                   .setAction(new Action.IAction() {
                                                       @Override
                                                       public void execute() {

                                                           // A tap with a null peer or an empty username does
                                                           // nothing, and a cached contact takes precedence
                                                           // over a bare valid number. In simple mode the
                                                           // action is disabled and the block toggled directly,
                                                           // with this fragment receiving onBlacklistOperation;
                                                           // otherwise the blocked services screen opens for
                                                           // the contact or number.
                                                           if (mContactUri != null && !TextUtils.isEmpty(
                                                                   mContactUri.getUsername())) {

                                                               final Contact contact = ContactUtils.getCachedContact(
                                                                       mContactUri);
                                                               final boolean simpleMode = ModuleManager
                                                                       .getInstance()
                                                                       .isBoolArgumentEnabled(
                                                                               "Blacklist",
                                                                               "block_unblock_simple_mode_enable");

                                                               if (contact != null) {
                                                                   if (simpleMode) {
                                                                       // Disable action until request completes
                                                                       disableBlockServicesAction();
                                                                       BlackListUtils
                                                                               .blockUnblockContact(contact, SingleChatFragment.this);
                                                                   }
                                                                   else {
                                                                       startActivity(
                                                                               IntentCreator.Blacklist
                                                                                       .manageBlockedServices(
                                                                                               getActivity(),
                                                                                               contact));
                                                                   }
                                                               }
                                                               else if (PhoneNumberUtils
                                                                       .isValidNumber(
                                                                               mContactUri.getUsername())) {
                                                                   if (simpleMode) {
                                                                       // Disable action until request completes
                                                                       disableBlockServicesAction();
                                                                       BlackListUtils.blockUnblockPeer(
                                                                               mContactUri,
                                                                               SingleChatFragment.this);
                                                                   }
                                                                   else {
                                                                       PhoneNumber phoneNumber = new PhoneNumber(
                                                                               mContactUri);
                                                                       startActivity(
                                                                               IntentCreator.Blacklist
                                                                                       .manageBlockedServices(
                                                                                               getActivity(),
                                                                                               phoneNumber));
                                                                   }
                                                               }
                                                           }
                                                       }
                                                   });
    }

    /**
     * Disables the block services action until the request completes
     */
    private void disableBlockServicesAction() {
        // Commits a freshly built copy of the block action with enabled set to false, on the UI
        // thread. A successful onBlacklistOperation later refreshes the block state, which
        // rebuilds the actions.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Action action = getBlockServicesAction().setEnabled(false);
                getActionBar().newActionsTransaction().addAction(action).commit();
            }
        });
    }

    private Action getStarContactAction(final Contact contact) {
        return new Action("Star contact").setShowAsAction(Action.ShowAsAction.NEVER)
                                                 .setTitle(contact.isStarred()
                                                           ? R.string.chat_more_option_remove_favourites
                                                           : R.string.chat_more_option_add_favourites)
                                                 .setAction(new Action.IAction() {
                                                     @Override
                                                     public void execute() {
                                                         // The title reflects the starred flag of this
                                                         // Contact object, and the tap asks ContactManager to
                                                         // flip it. Only a successful change updates the
                                                         // local Contact and refreshes the title and actions
                                                         // on the UI thread, so the next build shows the new
                                                         // title; a failure leaves everything as it was.
                                                         ContactManager.getInstance().setContactStarred(
                                                                 !contact.isStarred(),
                                                                 contact
                                                                         .getId(),
                                                                 contact
                                                                         .getLookupKey(),
                                                                 new ISetContactStarredCallback() {
                                                                     @Override
                                                                     public void onContactStarredChanged(
                                                                             boolean starred,
                                                                             boolean completedSuccessfully) {
                                                                         if (completedSuccessfully) {
                                                                             contact.setStarred(starred);
                                                                             if (getActivity() != null && !getActivity()
                                                                                     .isFinishing()) {
                                                                                 getActivity().runOnUiThread(new Runnable() {
                                                                                     @Override
                                                                                     public void run() {
                                                                                         refreshContactInfo(contact);
                                                                                     }
                                                                                 });
                                                                             }
                                                                         }
                                                                     }
                                                                 });
                                                     }
                                                 });
    }

    private Action getGoToContactCardAction(final Contact contact) {
        return new Action("Go to contact card").setShowAsAction(Action.ShowAsAction.NEVER)
                                                  .setTitle(R.string.chat_more_option_go_to_contact)
                                                  .setAction(new Action.IAction() {
                                                      @Override
                                                      public void execute() {
                                                          // Opens the profile of the contact captured when the
                                                          // action was built.
                                                          startActivity(IntentCreator.Contacts
                                                                                .openContactProfile(getActivity(), contact));
                                                      }
                                                  });
    }

    private Action getAddContactAction() {
        return new Action("Add contact").setShowAsAction(Action.ShowAsAction.NEVER)
                                                .setTitle(R.string.chat_more_option_add_contact)
                                                .setAction(new Action.IAction() {
                                                    @Override
                                                    public void execute() {
                                                        startContactAdd();
                                                    }
                                                });
    }

    /*
     * Overrides IConnectivityListener
     */

    @Override
    public void onConnectivityChanged(boolean connected, boolean reconnecting) {
        ReportManagerAPI.debug(TAG, "on connectivity changed, connected: " + connected + " reconnecting: " + reconnecting);

        // Without an input form fragment, the event is logged as an error and ignored. Only a lost
        // connection acts, by closing the file transfer options dialog; the reconnecting flag is
        // only logged.
        if (getInputFormFragment() == null) {
            ReportManagerAPI.error(TAG, "null input fragment");
            return;
        }

        if (!connected) {
            if (DialogManager.isDialogVisible("File transfer options")) {
                ReportManagerAPI.debug(TAG, "file transfer dialog is visible, start hiding");
                DialogManager.dismissDialog("File transfer options");
            }
            else {
                ReportManagerAPI.debug(TAG, "file transfer dialog is not visible, ignoring event");
            }
        }
    }

    @Override
    public void onRecordAudioPressed(final View anchorView) {
        // Each quick share entry point checks the runtime permission first, then whether file
        // transfer to this peer is blocked. Only then does it open the quick share panel anchored
        // on the pressed view. The blocked dialog's callback refreshes the block state on the UI
        // thread instead of starting the recording.
        if (!PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.RECORD_AUDIO);
        }
        else if (BlackListManager.getInstance().isBlocked(mContactUri, CapabilityService.FILE_TRANSFER)) {
            BlackListUtils.showBlockedServiceDialog(mContactUri, new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshBlockPeerState();
                            }
                        });
                    }
                }
            }, CapabilityService.FILE_TRANSFER);
        }
        else {
            showQuickShareFragment(anchorView, QuickShareFragment.QuickShareFragmentMode.RECORD_AUDIO);
        }
    }

    @Override
    public void onRecordVideoPressed(final View anchorView) {
        // Same order as audio recording, using the camera permission.
        if (!PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.CAMERA);
        }
        else if (BlackListManager.getInstance().isBlocked(mContactUri, CapabilityService.FILE_TRANSFER)) {
            BlackListUtils.showBlockedServiceDialog(mContactUri, new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshBlockPeerState();
                            }
                        });
                    }
                }
            }, CapabilityService.FILE_TRANSFER);
        }
        else {
            showQuickShareFragment(anchorView, QuickShareFragment.QuickShareFragmentMode.RECORD_VIDEO);
        }
    }

    @Override
    public void onTakePhotoPressed(final View anchorView) {
        // Photo capture uses the same camera permission check and file transfer block check as
        // video recording.
        if (!PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.CAMERA)) {
            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.CAMERA);
        }
        else if (BlackListManager.getInstance().isBlocked(mContactUri, CapabilityService.FILE_TRANSFER)) {
            BlackListUtils.showBlockedServiceDialog(mContactUri, new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshBlockPeerState();
                            }
                        });
                    }
                }
            }, CapabilityService.FILE_TRANSFER);
        }
        else {
            showQuickShareFragment(anchorView, QuickShareFragment.QuickShareFragmentMode.TAKE_PHOTO);
        }
    }

    @Override
    public void onQuickShareCancel() {
        // Cancel and send both end by showing the input container again, after the base class
        // cancels or sends the quick share.
        quickShareActionCancel();
        showInputContainer();
    }

    @Override
    public void onQuickShareSend(final Intent intent, final int quickShareMode) {
        quickShareActionSend(intent, quickShareMode);
        showInputContainer();
    }

    @Override
    public boolean isOnQuickShare() {
        return onQuickShare();
    }

    /**
     * Overrides BlackListAPI.BlacklistOperationCallback
     */

    @Override
    public void onBlacklistOperation(URI uri, boolean completedSuccessfully, long oldServicesBlocked, long newServicesBlocked) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onBlacklistOperation. peer: " + uri + "; success: " + completedSuccessfully);

        // Capabilities are fetched again for the chat's own peer whatever the outcome, whichever
        // uri the event names. Only a successful operation refreshes the block state, switching to
        // the UI thread first.
        CapabilitiesManager.getInstance().fetchCapabilities(mContactUri);

        if (completedSuccessfully && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshBlockPeerState();
                }
            });
        }
    }

    private void refreshBlockPeerState() {
        // Refreshes everything that depends on the block state: history reload, capability fetch,
        // contact info, chat actions and last-seen. Skipped for a null peer or an empty username.
        if (mContactUri != null && !TextUtils.isEmpty(mContactUri.getUsername())) {
            updateLoadHistory();
            updateBlockIcon();
            refreshContactInfo();
            updateActionBarActions();
            updateLastSeenInfo();
        }
    }

    /**
     * Overrides CallAPI.CallStateEventCallback
     */

    @Override
    public void onCallStateEvent(Call call) {
        // Any call state event from the subscription filtered on this peer recomputes the call
        // action.
        updateCallAction();
    }

    @Override
    public void onCallEstablished(Call.State state) {

    }

    @Override
    public void onCallTerminated(Call call) {
        // When no ongoing call remains for this peer, the call action is recomputed. When no VoIP
        // call remains at all, the share actions and any open share dialog are refreshed. Both run
        // on the UI thread.
        if (getActivity() != null) {
            final ConcurrentHashMap<URI, WmcCall> ongoingCalls = CallsManager.getInstance().getOngoingCalls();

            if (ongoingCalls.get(mContactUri) == null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateCallAction();
                    }
                });
            }

            // If there are no more voip calls, then the share actions must be updated
            if (!CallsManager.getInstance().isOnVoipCall()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFileTransferActions();
                        mFileTransferController.updateSingleChatShareDialog(getShareFilter(),
                                mTechSwitchController.getTech());
                    }
                });
            }
        }
    }

    @Override
    public List<AppGuideValues.AppGuideType> getAvailableAppGuidesTypes() {
        // Lists guides in a fixed order: switch tech when the bar holds that action, add
        // participants when upgrade is possible, then share and quick share. The spam folder gets
        // an empty list, and TECH_NONE or TECH_STDALONE stops after the first two. Share guides
        // are added whenever the availability lookup returns a non-null list, even an empty one.
        List<AppGuideValues.AppGuideType> appGuideTypes = new ArrayList<>();

        if (isSpamFolder()) {
            return appGuideTypes;
        }

        if (getActionBar().getAction("Switch tech") != null) {
            appGuideTypes.add(AppGuideValues.AppGuideType.CHAT_SWITCH_TECH);
        }

        if (ChatUtils.isSingleChatUpgradeEnabled(Utils.toArrayList(new URI[]{mContactUri}))) {
            appGuideTypes.add(AppGuideValues.AppGuideType.CHAT_ADD_PARTICIPANTS);
        }

        if (mTechSwitchController.getTech() == ChatMessage.Tech.TECH_NONE ||
                mTechSwitchController.getTech() == ChatMessage.Tech.TECH_STDALONE) {
            return appGuideTypes;
        }

        if (FeaturesAvailability.getPeersWithShare(Utils.toArrayList(new URI[]{mContactUri})) != null) {
            appGuideTypes.add(AppGuideValues.AppGuideType.CHAT_SHARE);
        }

        if (FeaturesAvailability.getPeersWithQuickShare(Utils.toArrayList(new URI[]{mContactUri})) != null) {
            appGuideTypes.add(AppGuideValues.AppGuideType.CHAT_QUICK_SHARE);
        }

        return appGuideTypes;
    }

    @Override
    public View getAppGuideAnchorView(AppGuideValues.AppGuideType type) {
        // Guides for overflow items anchor on the overflow button, and share guides on the input
        // form's share or quick share view; any other type returns null.
        View anchorView = null;
        switch (type) {
            case CHAT_SWITCH_TECH:
            case CHAT_ADD_PARTICIPANTS:
                anchorView = getActionBar().getActionView("Overflow");
                break;

            case CHAT_SHARE:
                anchorView = getInputFormFragment().getShareView();
                break;

            case CHAT_QUICK_SHARE:
                anchorView = getInputFormFragment().getQuickShareView();
                break;
        }

        return anchorView;
    }

    @Override
    public void onEventRegistration(Session.SessionState status, Session.SessionRegistrationError error, int wakeupInterval) {
        // Every registration event, whatever its state or error, triggers a new capability fetch
        // for the peer.
        CapabilitiesManager.getInstance().fetchCapabilities(mContactUri);
    }

    @Override
    public void onPhotoUpdated() {
        // After the base handling, a photo update refreshes the title avatar and contact info on
        // the UI thread.
        super.onPhotoUpdated();
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshContactInfo();
                }
            });
        }
    }

}
