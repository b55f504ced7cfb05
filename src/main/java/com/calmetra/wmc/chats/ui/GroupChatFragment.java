package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.ParticipantsEntry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.appguide.AppGuideController;
import com.calmetra.wmc.appguide.AppGuideValues;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.quickshare.ui.QuickShareFragment;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.entities.VolatileContact;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.dortatra.wcl.ReportManagerAPI.LogLevel.LL_DEBUG;

public class GroupChatFragment extends BaseChatFragment
    implements DeviceUtils.IConnectivityListener
{
    // The list of users typing
    private final List<URI> mTypingUsers;

    // The group chat information
    private GroupChatInfo mGcInfo;

    public GroupChatFragment()
    {
        super();

        TAG = "GroupChatFragment";

        mTypingUsers = new ArrayList<>();
    }

    /**
     * Stores the group chat URI under the phone number extra key.
     */
    public static GroupChatFragment newInstance(URI contactUri)
    {
        GroupChatFragment fragment = new GroupChatFragment();

        // Setup initial bundle
        Bundle bundle = new Bundle(1);
        bundle.putSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER", contactUri);
        fragment.setArguments(bundle);

        return fragment;
    }

    public static GroupChatFragment newInstance(String action, Bundle extras)
    {
        GroupChatFragment fragment = new GroupChatFragment();
        fragment.setArguments(action, extras);
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Load the messages history if the chat is already shown
        if (mAdapter == null || mAdapter.isEmpty())
        {
            // No items, load the default history
            loadHistory();
        }
        else
        {
            // Reload at least one full page, or everything already loaded if that is more. For
            // example, with 7 messages loaded the reload uses CHAT_PAGE_SIZE. If the loaded count
            // is above the page size, that count is reloaded so the visible history does not
            // shrink.
            int newMessagesLimit = mAdapter.getRawMessagesCount() < ChatController.CHAT_PAGE_SIZE ?
                ChatController.CHAT_PAGE_SIZE : mAdapter.getRawMessagesCount();

            // If there are items, reload at least as many messages as are already loaded
            loadHistory(newMessagesLimit);
        }

        // This pairs with onPause: fetcher tasks are stopped early while paused and allowed again
        // here.
        if (mImageFetcher != null)
        {
            ReportManagerAPI.debug(TAG, "set exit task early to false");
            mImageFetcher.setExitTasksEarly(false);
        }
        else
        {
            ReportManagerAPI.error(TAG, "null image worker, impossible to set exit task early to false");
        }

        // Clear the typing users
        mTypingUsers.clear();

        // If sticker feature is available the user must be subscribed to package events
        if (SelfCapabilities.isGroupChatStickersAvailable())
        {
            // Subscribe package list events
            StoreManager.getInstance().subscribePackageListEvents(this);
        }

        // Update action bar
        updateActionBarActions();
    }

    /**
     * This mirrors onResume for the image fetcher and for the sticker package subscription.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (mImageFetcher != null)
        {
            ReportManagerAPI.debug(TAG, "set exit task early");
            mImageFetcher.setExitTasksEarly(true);
        }
        else
        {
            ReportManagerAPI.error(TAG, "null image worker, impossible to set exit task early");
        }

        // If sticker feature is available the user must be unsubscribed from package events
        if (SelfCapabilities.isGroupChatStickersAvailable())
        {
            // Unsubscribe package list events
            StoreManager.getInstance().unsubscribePackageListEvents(this);
        }
    }

    @Override
    protected void onChatReady()
    {
        // Update the delete messages action
        updateDeleteMessagesAction();
    }

    /**
     * Returns false only when the default-SMS check blocks sending or the text is empty. For
     * non-empty text it returns true even when the controller reports failure; that result only
     * decides whether the not-connected banner is shown.
     */
    @Override
    public boolean sendMessage(String message)
    {
        boolean sent = false;
        // The tech is read once, so the SMS gate and the banner check below always agree.
        ChatMessage.Tech tech = mTechSwitchController.getTech();

        ReportManagerAPI.log(LL_DEBUG, TAG, "sendMessage. mContactUri=" + mContactUri + "; tech=" + tech);

        // If the device is a phone and sms interception is enabled, we must check if the
        // application is the default sms application
        if (!DeviceUtils.isTablet() && TechUtils.isNativeXms(tech)
            && ModuleManager.getInstance()
                            .isBoolArgumentEnabled("Configurations", "intercept_sms"))
        {
            // Don't send the message if this is not the default SMS app
            if (!KitKatHelper.isDefaultSmsApp(getActivity()))
            {
                // Show a banner to avoid confusion
                showBannerKitKatSmsInfo();

                // Leaves the typed text and the typing state untouched.
                return false;
            }
            else
            {
                hideBannerKitKatSmsInfo();
            }
        }

        // Check if there is text to send
        if (!TextUtils.isEmpty(message))
        {
            boolean success = mChatController.sendGroupTextMessage(message);

            // Show a banner if the message was sent while not being connected
            if (!TechUtils.isXms(tech) && success && !ControlManager.getInstance().isRegistered())
            {
                showBannerNotConnected();
            }

            // Reset the typing state
            mChatController.sendGroupChatIsTyping(false);
            sent = true;
        }

        return sent;
    }

    @Override
    public void shareButtonClickListener()
    {
        super.shareButtonClickListener();

        // Create share dialog
        mFileTransferController.createGroupChatShareDialog(getShareFilter(), mTechSwitchController.getTech(), mGcInfo);
    }

    /**
     * The app guide and capability subscriptions need mGcInfo. Until it is loaded they are skipped
     * here and started later by setGroupChatInformation.
     */
    @Override
    protected void subscribeEvents()
    {
        super.subscribeEvents();

        mChatController.resumeGroup();

        mInChatNotificationController.resume();

        // Resume controllers
        mFileTransferController.setFileTransferControllerCallback(this);
        mFileTransferController.resume(mContactUri);
        mLocationController.resume(mContactUri);
        mCallsController.resume();

        // Resume appguide controller only once the group chat information is loaded
        if (mGcInfo != null)
        {
            mAppGuideController.resume();
        }

        // Subscribe to capabilities events
        subscribeCapabilitiesEvents();

        DeviceUtils.subscribeConnectivityEvents(this);
    }

    /**
     * The app guide is paused unconditionally, even if it was never resumed.
     */
    @Override
    protected void unsubscribeEvents()
    {
        super.unsubscribeEvents();

        // Pause controllers
        mChatController.pauseGroup();

        mInChatNotificationController.pause();

        mFileTransferController.pause();
        mLocationController.pause(mContactUri);
        mCallsController.pause();
        // Unsubscribe from capabilities events
        unsubscribeCapabilitiesEvents();

        DeviceUtils.unsubscribeConnectivityEvents(this);

        // Pause appguide fragment
        mAppGuideController.pause();
    }

    /**
     * Does nothing until the group chat info is loaded; setupGroupChat calls it again afterwards.
     */
    @Override
    protected void subscribeContactEvents()
    {
        if (mGcInfo != null)
        {
            List<URI> participants = ChatUtils.getParticipantUris(mGcInfo);
            mContactsController.resume(participants.toArray(new URI[participants.size()]));
        }
    }

    /**
     * Subscribe capabilities events
     */
    private void subscribeCapabilitiesEvents()
    {
        if (mGcInfo != null)
        {
            List<URI> participants = ChatUtils.getParticipantUris(mGcInfo);

            mCapabilitiesController.resume(participants, CapabilitiesController.ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
        }
    }

    /**
     * Unsubscribe capabilities events
     */
    private void unsubscribeCapabilitiesEvents()
    {
        mCapabilitiesController.pause();
    }

    /**
     * Resets the capabilities events, unsubscribe and subscribe capabilities events
     */
    private void resetCapabilitiesEvents()
    {
        // Pause before resuming so the subscription switches to the current participant list.
        unsubscribeCapabilitiesEvents();
        subscribeCapabilitiesEvents();
    }

    @Override
    protected void initControllers(Bundle savedInstanceState)
    {
        super.initControllers(savedInstanceState);

        mCapabilitiesController  = new CapabilitiesController(this);
        mCallsController = new CallsController(null, null, this, null, null, null);

    }

    @Override
    protected void setSpecificUIComponents(Bundle savedInstanceState)
    {
        // Waits for the input form's onStart before touching the tech switch; the listener removes
        // itself, so it fires only once.
        final ChatInputFormFragment inputFormFragment = getInputFormFragment();
        inputFormFragment.subscribeFragmentStateEvents(new BaseFragment.IFragmentStateListener()
        {
            @Override
            public void onStart()
            {
                // The tech switch receives the group chat URI itself, not the individual
                // participant URIs.
                mTechSwitchController.setParticipantsURI(Utils.toArrayList(new URI[]{mContactUri}));
                inputFormFragment.unsubscribeFragmentStateEvents(this);
            }
        });
    }

    @Override
    protected void refreshSpecificUIComponents()
    {
        // Reload chat information
        mChatController.loadGroupChatInfo(true);
    }

    @Override
    public void handleIsTyping(boolean state)
    {
        mChatController.sendGroupChatIsTyping(state);
    }

    /**
     * Sets the group chat information
     *
     * @param gcInfo
     *            The group chat information
     */
    private void setGroupChatInformation(GroupChatInfo gcInfo)
    {
        // Validate activity state
        if (!isAdded() || isDetached() || getActivity().isFinishing())
        {
            ReportManagerAPI.warn(TAG, "invalid activity state, returning");
            return;
        }

        // Assigned before the posted Runnable is queued so the UI update below sees the new info.
        // Callers may be off the UI thread, which is why the UI work is posted.
        mGcInfo = gcInfo;

        // Build list of contacts
        ArrayList<URI> numbers = new ArrayList<>();

        for (GroupChatParticipant participant : gcInfo.getParticipants())
        {
            numbers.add(participant.getUri());
        }

        // Subscribe contacts
        PresenceManager.getInstance().subscribeViewForURIChanges(this, numbers);

        ReportManagerAPI.log(LL_DEBUG, TAG, "Group chat with subject=" + mGcInfo.getSubject() + ";tech=" + mGcInfo.getType() + ";state=" + mGcInfo.getState());

        // Update the UI elements
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Resume appguide fragment
                mAppGuideController.resume();

                // Re-subscribe capabilities
                resetCapabilitiesEvents();

                // Update the UI components
                updateGroupChatUIComponents();
            }
        });
    }

    /**
     * Updates the group chat UI components
     */
    private void updateGroupChatUIComponents()
    {
        // Validate UI elements availability
        if (getActivity() == null || getView() == null || mGcInfo == null)
        {
            return;
        }

        // The extra is read from the activity intent on every UI refresh. Clearing mMessageToSend
        // after sending is what stops repeated refreshes from sending the same broadcast message
        // again.
        boolean sendMessage = getActivity().getIntent().getBooleanExtra("it.fastweb.tryllo.intent.extra.CHAT_SEND_MESSAGE", false);

        // Check if there is a pending message to be delivered on a broadcast group chat
        if (mGcInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST && !TextUtils.isEmpty(mMessageToSend) && sendMessage)
        {
            // Check if there is text to be sent
            sendMessage(mMessageToSend);

            // Clear the message to send
            mMessageToSend = "";
        }

        // Update action bar icons and name
        if (!isDeleteMultipleActive())
        {
            // Update the action bar icon and subtitle
            String subjectText = ChatManager.getInstance().getGroupChatSubject(mGcInfo.getSubject());
            SpannableString subjectTextWithEmoticons = EmoticonManager.getInstance().replaceEmoticonsWithImages(getActivity(), subjectText,
                R.dimen.emoticon_input_default_size);

            ActionBar actionBar = getActionBar();

            // If Broadcast GC, use default action bar name
            if (mGcInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
            {
                actionBar.setTitle(R.string.recent_start_sms_broadcast);
            }
            else
            {
                // Set Chat subject
                actionBar.setTitle(subjectTextWithEmoticons);

                // Show and update the file transfer actions
                updateFileTransferActions();
            }

            // Adds one for the local user: a list of 3 participants shows 4.
            actionBar.setSubtitle(getString(R.string.group_chat_participants_number, mGcInfo.getParticipants().size() + 1));

            // Update the mute icon
            updateMuteIcon();

            // Action bar colors
            actionBar.setTitleColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor)));
            actionBar.setSubtitleColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor)));

            // Title action
            actionBar.setTitleAction(new Action.IAction()
            {
                @Override
                public void execute()
                {
                    startActivity(IntentCreator.Chat.openParticipants(getActivity(), mContactUri));
                }
            });

            // Refresh the action bar actions
            setupActionBar();

            // Refresh participants photo
            createAndShowParticipantsPictures(mGcInfo);
        }
    }

    /**
     * The action bar list dialog is dismissed because its options may no longer match the new
     * layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Dismiss the action bar list dialog to avoid the user selecting wrong options
        DialogManager.dismissDialog("Action bar list");

        updateFileTransferActions();

        // Create again appguide and start
        if (mAppGuideController.isDestroyed())
        {
            // A destroyed controller is recreated against the current view before it is resumed.
            mAppGuideController = new AppGuideController(this, getView());
        }

        if (DeviceUtils.isTablet())
        {
            // Tablets resume the app guide with a delay; phones resume it immediately.
            mAppGuideController.resumeWithDelay(false);
        }
        else
        {
            mAppGuideController.resume();
        }
    }

    @Override
    protected ChatInputFormFragment.ChatInputFormParamsBuilder getInputFormFragmentParams()
    {
        // The input form has no share button; sharing goes through the action bar share action.
        return new ChatInputFormFragment.ChatInputFormParamsBuilder().hasCharCounter(true)
                                               .hasEmoticons(true)
                                               .hasSendButton(true)
                                               .hasShareButton(false)
                                               .inputMaxLength(ConfigurationCache.INSTANCE.getGroupChatMessageMaxSize())
                                               .inputHintForChatDisabled(R.string.chat_input_gc_offline_placeholder);
    }

    @Override
    public ChatValues.ShareFilter getShareFilter()
    {
        ChatMessage.Tech tech = mTechSwitchController.getTech();
        // Both SMS techs map to the group SMS filter; every other tech uses the group chat filter.
        return tech == ChatMessage.Tech.TECH_XMS || tech == ChatMessage.Tech.TECH_XMSoIP ? ChatValues.ShareFilter.GROUP_SMS : ChatValues.ShareFilter.GROUP_CHAT;
    }

    @Override
    protected void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final MessageEntry entry)
    {
        mLocationController.handleLongClick(getActivity(), this, options, entry, mContactUri);
    }

    @Override
    protected void addGroupMessageDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        // The cast below is deferred until the option is selected. The entry must be a
        // GroupChatMessageEntry, or selection throws ClassCastException.
        boolean isBlackBirdProfile = ConfigurationCache.INSTANCE.isRCSBlackbirdProfile();
        if (isBlackBirdProfile && isFileTransferAvailableOnGroupChat())
        {
            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_notifications), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    // Show the dialog with the notifications properties
                    GroupChatMessage gim = ((GroupChatMessageEntry) entry).getData();
                    ChatUtils.showGroupMessageDetailDialog(getActivity(), gim);
                }
            }));
        }
    }

    @Override
    protected void addGroupLocationDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        boolean isBlackBirdProfile = ConfigurationCache.INSTANCE.isRCSBlackbirdProfile();
        // Dereferences mGcInfo, so the info must be loaded. Here the cast happens immediately,
        // while the options are being built.
        if (mGcInfo.getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST && isBlackBirdProfile && isFileTransferAvailableOnGroupChat())
        {
            final Location location = ((LocationEntry) entry).getData();

            // Failed locations get no notifications option.
            if (!FileTransferUtils.isFailed(location))
            {
                options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_notifications), new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // Show the dialog with the notifications properties
                        ChatUtils.showGroupLocationDetailDialog(getActivity(), location);
                    }
                }));
            }
        }
    }

    @Override
    protected void addGroupFileTransferDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        boolean isBlackBirdProfile = ConfigurationCache.INSTANCE.isRCSBlackbirdProfile();
        if (mGcInfo.getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST && isBlackBirdProfile && isFileTransferAvailableOnGroupChat())
        {
            final FileTransferInfo gft = ((FileTransferEntry) entry).getData();

            // Failed transfers get no notifications option.
            if (!FileTransferUtils.isFailed(gft))
            {
                options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_notifications), new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // Show the dialog with the notifications properties
                        ChatUtils.showGroupFileTransferDetailDialog(getActivity(), gft);
                    }
                }));
            }
        }
    }

    @Override
    public void updateLocationState(Location location)
    {
        if (mAdapter != null)
        {
            // Update shared location view
            LocationEntry locationEntry = new LocationEntry(location);

            // Add or update the shared location view while animating and scrolling to the last item
            mAdapter.updateOrAddLocation(locationEntry, true, true);
        }
    }

    /**
     * State changes arriving before the adapter exists are dropped.
     */
    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ft)
    {
        // Validate adapter
        if (mAdapter == null)
        {
            return;
        }

        // Only animate and scroll to bottom when the transfer is "idle" or "queue", or when it is a sticker
        boolean animateAndScroll = ft.getState() == FileTransferInfo.State.FT_STATE_IDLE
            || ft.getState() == FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE || MimeTypeUtils.isStickerType(ft.getFileType());

        // vCards are recognised by the file name taken from the path, not by the transfer's MIME
        // type.
        if (MimeTypeUtils.isVCardType(FileStore.filename(ft.getFilePath())))
        {
            mAdapter.updateOrAddVCardShare(new FileTransferEntry(ft), animateAndScroll, true);
        }
        else
        {
            mAdapter.updateOrAddFileTransfer(new FileTransferEntry(ft), animateAndScroll, true);
        }
    }

    @Override
    public void addChatMessage(ChatMessage message)
    {
        // unused
    }

    @Override
    public void updateChatMessage(ChatMessage message)
    {
        // unused
    }

    @Override
    public void addGroupChatMessage(GroupChatMessage gcMessage)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "addGroupChatMessage. uri=" + gcMessage.getFrom() + "; message=" + gcMessage);

        // Update the current peer alias
        updateCurrentPeerAlias(gcMessage);

        // Check if the adapter is available
        if (mAdapter != null)
        {
            // Add the message, animate the insertion and scroll to the last item
            mAdapter.updateOrAddGroupChatMessage(new GroupChatMessageEntry(gcMessage), true, true);

            // If this is the first chat message, update the delete all messages action
            if (mAdapter.getMessagesCount() - 1 == 0)
            {
                // Runs only when the count is exactly 1 after the insert, meaning this was the
                // first message, so the multi delete action appears.
                updateDeleteMessagesAction();
            }
        }
    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "updateGroupChatMessage. uri=" + gcMessage.getFrom() + "; message=" + gcMessage);

        // Update the current peer alias
        updateCurrentPeerAlias(gcMessage);

        // Check if the adapter is available
        if (mAdapter != null)
        {
            // Update the message. Do not animate the insertion nor scroll to the last item
            mAdapter.updateOrAddGroupChatMessage(new GroupChatMessageEntry(gcMessage), false, true);
        }
    }

    /**
     * Updates the current peer alias
     *
     * @param gcMessage
     *            The group chat message received (or updated)
     */
    private void updateCurrentPeerAlias(GroupChatMessage gcMessage)
    {
        // Check if the group chat information is loaded
        if (mGcInfo != null)
        {
            // Retrieve the URI that sent (or updated) the message
            URI updatedParticipantURI = gcMessage.getFrom();

            // If the message contains the alias, update it
            if (!TextUtils.isEmpty(updatedParticipantURI.getAlias()))
            {
                // Changes the participant in mGcInfo in place. Participants are matched by
                // username and only the first match is updated. Messages with an empty alias leave
                // every alias unchanged, and nothing happens while mGcInfo is null.
                for (GroupChatParticipant groupChatParticipant : mGcInfo.getParticipants())
                {
                    URI participantURI = groupChatParticipant.getUri();
                    if (TextUtils.equals(participantURI.getUsername(), updatedParticipantURI.getUsername()))
                    {
                        participantURI = new URI.Builder(participantURI).setAlias(updatedParticipantURI.getAlias()).build();
                        groupChatParticipant.setUri(participantURI);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void deleteChatMessages(List<String> networkIds)
    {
        if (mAdapter != null)
        {
            // Delete actions are updated even when there is no adapter.
            mAdapter.removeMessageEntry(networkIds);
        }

        // Update delete messages action on the UI if there is not any loaded message on the database
        updateDeleteMessagesAction();
    }

    /**
     * The presence subscription is cleared before subscribing so participants who left stop being
     * tracked.
     */
    @Override
    public void updateGroupChatInfo(GroupChatInfo gcInfo)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "onEventGroupChatUpdated gcInfo=" + ObjectPrinter.toString(gcInfo));

        // Build list of contacts
        ArrayList<URI> numbers = new ArrayList<>();

        for (GroupChatParticipant participant : gcInfo.getParticipants())
        {
            numbers.add(participant.getUri());
        }

        // Unsubscribe and subscribe contacts
        PresenceManager.getInstance().unsubscribeViewForURIChanges(this);
        PresenceManager.getInstance().subscribeViewForURIChanges(this, numbers);

        // Update the group chat information
        setGroupChatInformation(gcInfo);
    }

    @Override
    public void setupChat(URI uri)
    {
        // unused
    }

    @Override
    public void setupGroupChat(GroupChatInfo gcInfo, boolean firstTime)
    {
        // Set the group chat information
        setGroupChatInformation(gcInfo);

        // Unsubscribe / subscribe contact
        unsubscribeContactEvents();
        // Must run after setGroupChatInformation, because subscribeContactEvents reads mGcInfo. If
        // that method returned early on an invalid activity state, this subscribes for the
        // previous info, or for nothing when it is null.
        subscribeContactEvents();
    }

    /**
     * Each URI is kept once, so repeated typing events do not repeat a name.
     */
    @Override
    public void showTyping(URI uri)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "showTyping participantUri=" + uri);

        // Check if the uri is already in the list
        if (!mTypingUsers.contains(uri))
        {
            // Add the user to the list
            mTypingUsers.add(uri);
        }

        // Show who is typing
        setupTyping();
    }

    @Override
    public void hideTyping(URI uri)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "hideTyping participantUri=" + uri);

        // Remove the user from the list
        mTypingUsers.remove(uri);

        // The indicator is hidden only once the last typing user is removed.
        if (mTypingUsers.size() == 0)
        {
            // Hide the is typing indicator container and stop the animation
            hideIsTyping();
        }
        else
        {
            // Show who is typing
            setupTyping();
        }
    }

    /**
     * Show who is typing on a group chat.
     */
    private void setupTyping()
    {
        // If there is only one peer typing, show it. Otherwise list all the peers typing
        if (mTypingUsers.size() == 1)
        {
            // With one user typing, the singular "is typing" text is used.
            showIsTyping(getContactName(mTypingUsers.get(0)), getString(R.string.chat_is_typing));
        }
        else
        {
            // With several users, the names are joined with commas and a final "and". For example,
            // users A, B and C give "A, B and C " and two users give "A and B ". The trailing
            // space separates the names from the "are typing" text.
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mTypingUsers.size(); i++)
            {
                // Add peer name
                builder.append(getContactName(mTypingUsers.get(i)));

                // Add separator
                if (i == mTypingUsers.size() - 1)
                {
                    builder.append(" ");
                }
                else if (i == mTypingUsers.size() - 2)
                {
                    builder.append(" and ");
                }
                else
                {
                    builder.append(", ");
                }
            }

            showIsTyping(builder.toString(), getString(R.string.chat_are_typing));
        }
    }

    /**
     * Gets the contact name
     *
     * @param peer
     *            The peer uri
     *
     * @return CharSequence
     *         The name to be shown in the "Is Typing" container
     */
    private CharSequence getContactName(URI peer)
    {
        ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params().setPeer(peer);
        return ContactNameFormatter.start(nameParams);
    }

    @Override
    public void updateParticipant(GroupChatParticipantsBundle participants)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "updateParticipant. participants=" + participants + ";state=" + participants.getState());

        // Reloads the group chat info for every participant change. Only added, invited and left
        // states on non-broadcast chats also produce an entry in the list. This dereferences
        // mGcInfo, so the info must already be loaded.
        mChatController.loadGroupChatInfo(false);

        // Updates only if the participant has been added, invited or has left and if the chat is not a broadcast group chat
        if (mGcInfo.getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST
            && (participants.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_ADDED
            || participants.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_INVITED
            || participants.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_LEFT) && mAdapter != null)
        {
            // Create the participants entry and update the messages list
            ArrayList<URI> uris = new ArrayList<>(participants.getPeers());
            // The state is stored as its enum ordinal, so reordering GroupChatParticipantState
            // changes the value kept in the entry.
            ParticipantsEntry entry = new ParticipantsEntry(uris, participants.getState().ordinal(), Utils.getCurrentDate());

            // Order and timestamp come from the bundle so the entry sorts with the history; the
            // date passed above is the current time.
            entry.setHistoryOrder(participants.getHistoryOrder());
            entry.setHistoryTimestamp(participants.getHistoryTimestamp());

            // Update the UI with the participants change
            mAdapter.updateOrAddGroupChatParticipantMessage(entry, true);
        }
    }

    @Override
    public void onTechnologyChanged(ChatMessage.Tech tech, int messageType)
    {
        super.onTechnologyChanged(tech, messageType);

        // Update action bar actions
        updateFileTransferActions();
    }

    @Override
    public void onConnectivityChanged(boolean connected, boolean reconnecting)
    {
        if (connected)
        {
            // Connected, hide the disconnected banner
            hideBannerNotConnected();
        }
        else
        {
            // Not connected, show the disconnected banner
            showBannerNotConnected();
        }
    }

    @Override
    public void handleExternalActions(final String action, final Bundle extras)
    {
        ReportManagerAPI.log(LL_DEBUG, TAG, "handleExternalActions. Action: " + action + "; Extras: " + ObjectPrinter.toString(extras));

        // Verify if the extras were already read
        if (mArgumentsRead) return;

        // Wait for the input form fragment to be ready, only then we can proceed on handling the intent
        final ChatInputFormFragment inputFormFragment = getInputFormFragment();
        // Without an input form the action is dropped and mArgumentsRead stays false.
        if (inputFormFragment == null)
        {
            return;
        }

        inputFormFragment.subscribeFragmentStateEvents(new BaseFragment.IFragmentStateListener()
        {
            @Override
            public void onStart()
            {
                // Uses TECH_IM when the extras carry no tech.
                final ChatMessage.Tech tech = TechUtils.getChatTech(extras, ChatMessage.Tech.TECH_IM);

                // Pass intent to location controller
                if (!mArgumentsRead && mLocationController.handleExternalAction(action, extras, GroupChatFragment.this, mContactUri, tech))
                {
                    mArgumentsRead = true;
                    ReportManagerAPI.log(LL_DEBUG, TAG, "Intent handled by location controller.");
                }
                else
                {
                    // Runs for anything the location controller does not handle, and also when the
                    // arguments were already read by the time onStart fired.
                    GroupChatFragment.super.handleExternalActions(action, extras);
                }

                // Unsubscribe from this listener
                inputFormFragment.unsubscribeFragmentStateEvents(this);
            }
        });
    }

    /**
     * Gets the group chat information
     *
     * @return GroupChatInfo The group chat information
     */
    public GroupChatInfo getGroupChatInfo()
    {
        return mGcInfo;
    }

    /**
     * Checks if file transfer is available on this group chat
     *
     * @return boolean True if conditions are satisfied, false otherwise.
     */
    @Override
    public boolean isFileTransferAvailableOnGroupChat()
    {
        // False while the info is not loaded and always false for broadcast chats.
        GroupChatInfo gcInfo = getGroupChatInfo();
        return gcInfo != null && gcInfo.getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST && FeaturesAvailability.isFeatureAvailableOnGroup(gcInfo,
                CapabilityService.FILE_TRANSFER);
    }

    /**
     *  Show or hide rollout notification after Group Chat Participants change
     *
     * @param displayMode
     *              current display mode
     *
     * @param hasNotifications
     *              current contact have notification
     *
     * @param shouldShowNotification
     *              if true and the display mode is the notification bar, the banner is shown
     */
    public void updateRolloutNotificationStatus(String displayMode, boolean hasNotifications, boolean shouldShowNotification)
    {
        // The display mode is compared case-insensitively with the enum's text. The banner is
        // shown only when both conditions hold. Otherwise it is hidden only if hasNotifications is
        // true; when neither applies it is left unchanged.
        if (shouldShowNotification && displayMode.equalsIgnoreCase(MessageEntry.GroupChatNoDeliveryNotifications.NOTIFICATION_BAR.toString()))
        {
            showBannerNoDisplayNotifications();
        }
        else if (hasNotifications)
        {
            hideBannerNoDisplayNotifications();
        }
    }

    @Override
    protected void setupActionBar()
    {
        ActionBar actionBar = getActionBar();
        // Display option bit flags; phones also set bit 1 together with the back action.
        int displayOptions = 38;
        if (!DeviceUtils.isTablet())
        {
            displayOptions |= 1;

            // Back action
            actionBar.setBackAction(getBackAction());
        }
        else
        {
            actionBar.setIconMargin(getResources().getDimensionPixelSize(R.dimen.actionbar_item_horizontal_padding), 0, 0, 0);
        }

        actionBar.setDisplayOptions(displayOptions);

        // Show or hide default options
        ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();

        // For RCS group chats, if the chat is not closed the user can exit it
        if (mGcInfo != null && mGcInfo.getType() == GroupChatInfo.GroupChatType.GC_TYPE_RCS)
        {
            // The leave action exists only for RCS group chats and is removed once the chat is
            // closed.
            if (mGcInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
            {
                transaction.removeAction("Leave group chat");
            }
            else
            {
                transaction.addAction(getLeaveGroupChatAction());
            }
        }

        if (!isDeleteMultipleActive() && mAdapter.chatHasMessages())
        {
            transaction.addAction(getMultiDeleteModeAction());
        }
        else
        {
            transaction.removeAction("Multi delete mode");
        }

        transaction.addAction(getDeleteConversationAction());
        transaction.addAction(getShowParticipantsAction());
        transaction.addAction(getChangeBackgroundAction());

        // Update the action in actionbar
        transaction.commit();

        // The ids in this table must match the Action ids exactly, or those actions fall back to
        // comparing equal. The table is built lazily, once per comparator instance, on the first
        // compare.
        actionBar.setOverflowActionsComparator(new Comparator<Action>()
        {
            private Map<String, Integer> mActionsOrder;

            private void init()
            {
                if (mActionsOrder == null)
                {
                    mActionsOrder = new HashMap<>();
                    mActionsOrder.put("Multi delete mode", 1);
                    mActionsOrder.put("Delete", 2);
                    mActionsOrder.put("View participants", 3);
                    mActionsOrder.put("Leave group chat", 4);
                    mActionsOrder.put("Change background", 6);
                }
            }

            @Override
            public int compare(Action lhs, Action rhs)
            {
                init();
                String lId = lhs.getId();
                String rId = rhs.getId();
                // Actions whose id is missing from the table compare as equal to everything, so
                // their overflow position is left to the sort. For example, "View participants"
                // (3) against "Leave group chat" (4) gives -1, so participants is listed first.
                // The values are small, so subtraction cannot overflow.
                return mActionsOrder.containsKey(lId) && mActionsOrder.containsKey(rId) ? mActionsOrder.get(lId) - mActionsOrder.get(rId) : 0;
            }
        });

        // Update action bar information and actions
        updateActionBarActions();
    }

    /**
     * Create and show participant pictures in the action bar
     *
     * @param gcInfo the group chat information
     */
    private void createAndShowParticipantsPictures(GroupChatInfo gcInfo)
    {
        // Get the action bar
        ActionBar actionBar = getActionBar();

        // Create the default placeholder params
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
            .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
            .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
            .addPeers(ChatUtils.createVirtualGroupChat(ChatUtils.getParticipantUris(gcInfo)));

        // Set the builder params and show the participant photos on the action bar
        ContactPhotoView ivTitleIcon = actionBar.getTitleIconView();
        AvatarGridBuilder.start(params, ivTitleIcon);
    }

    @Override
    protected void deleteConversation()
    {
        // The input text is cleared before deletion; the existing comment below gives the reason.
        ReportManagerAPI.debug(TAG, "deleteConversation. " + mContactUri);

        // Validate the input form fragment
        ChatInputFormFragment chatInputFormFragment = getInputFormFragment();
        if (chatInputFormFragment == null)
        {
            ReportManagerAPI.warn(TAG, "deleteConversation. Invalid input form");
            return;
        }

        // Reset text edit, otherwise breaks because a message may be updated in its callback
        chatInputFormFragment.setText("");

        // Delete the group chat
        GroupChatAPI.deleteGroupChat(new GroupChatAPI.GroupChatDeletedCallback()
        {
            @Override
            public void onGroupChatDeleted(boolean success)
            {
                // Group chat deleted, check if the operation was successful
                ReportManagerAPI.debug(TAG, "onDeleteHistory. success=" + success);

                // On failure the screen stays open and the background is kept.
                if (!success)
                {
                    // Operation Failed, do nothing
                    return;
                }

                // Delete the background
                mChatBackgroundController.deleteBackground(mContactUri);

                // Validate activity availability
                if (getActivity() == null || getActivity().isFinishing())
                {
                    // The background is deleted before this check, so it is removed even when the
                    // screen is already gone.
                    ReportManagerAPI.warn(TAG, "invalid activity state");
                    return;
                }

                // The deletion callback may arrive off the UI thread.
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If tablet, the history needs to be refreshed
                        if (DeviceUtils.isTablet() && getParentFragment() != null && getParentFragment() instanceof RecentFragment)
                        {
                            ((RecentFragment) getParentFragment()).loadEntries();
                        }

                        finish();
                    }
                });
            }
        }, mContactUri);
    }

    /**
     * In multi delete mode the action bar is frozen; the actions are rebuilt through
     * hideDeleteMultipleLayout.
     */
    @Override
    protected void updateActionBarActions()
    {
        // Check if the delete multiple layout is enabled
        if (isDeleteMultipleActive())
        {
            // Do not update the actionbar if the delete multiple mode is enabled
            return;
        }

        // Update the delete messages action
        updateDeleteMessagesAction();

        updateGroupCallActions();

        // Update the file transfer actions
        updateFileTransferActions();

        // Update mute group chat action
        updateMuteGroupChatAction();

    }

    private void updateGroupCallActions()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();

            // The group call action needs both conference and group call capabilities.
            if (SelfCapabilities.isConferenceAvailable() && SelfCapabilities.isGroupCallAvailable())
            {
                transaction.addAction(getActionGroupCall());
            }
            else
            {
                transaction.removeAction("Group call");
            }

            // Update the action in actionbar
            transaction.commit();
        }

    }

    /**
     * Update the delete messages action. This method checks if the chat has at least one message.
     */
    private void updateDeleteMessagesAction()
    {
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
        {
            ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();

            // Show the multi delete action mode (if there is at least one message in the database)
            if (!isDeleteMultipleActive() && mAdapter.chatHasMessages())
            {
                transaction.addAction(getMultiDeleteModeAction());
            }
            else
            {
                transaction.removeAction("Multi delete mode");
            }

            transaction.commit();
        }
    }

    private Action getActionGroupCall()
    {
        return new Action("Group call").setIcon(BaseActivity.getAttributeId(R.attr.actionBarCallIconChat))
                                              .setEnabled(true)
                                              .setTitle(R.string.conference_call_group_call)
                                              .setAction(new Action.IAction()
                                              {
                                                  @Override
                                                  public void execute()
                                                  {
                                                      showGroupCallDialogFromChat();
                                                  }
                                              });
    }

    private void updateMuteGroupChatAction()
    {
        getActionBar();
    }

    private void showGroupCallDialogFromChat()
    {
        List<URI> participants = ChatUtils.getParticipantUris(mGcInfo);
        final int maxCharacters = ConfigurationCache.INSTANCE.getGroupCallSubjectLimit();
        // For example, a configured maximum of 10 leaves 9 peers selectable in the picker.
        final int maxParticipants = ConfigurationCache.INSTANCE.getMaxGroupCallSize() - 1; // -1 for the local user

        // Build builder
        final String subject = mGcInfo.getSubject().length() > maxCharacters ? mGcInfo.getSubject().substring(0, maxCharacters - 1)
            : mGcInfo.getSubject();
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
            .dialogId("Conference from chat")
            .title(getActivity().getString(R.string.call_dialog_title_long_action))
            .icon(BaseActivity.getAttributeId(R.attr.customDialogCallIcon))
            .addItem(getString(R.string.conference_call_group_call), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    launchContactPicker(participants, maxParticipants, subject);
                }
            });

        if (SelfCapabilities.isVideoGroupCallAvailable())
        {
            builder.addItem(getString(R.string.conference_call_group_call_video), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    launchContactPicker(participants, maxParticipants, subject);
                }
            });
        }

        // Build and create dialog
        DialogManager.createDialog(builder.build());
    }

    private void launchContactPicker(List<URI> participants, int limit, String subject)
    {
        // Build a list of contacts that are not cached
        ArrayList<Contact> additionalContacts = new ArrayList<>();

        // Build selected numbers list
        ArrayList<PhoneNumber> selectedNumbers = new ArrayList<>();
        for (URI participant : participants)
        {
            // Every current participant is preselected. Numbers without a cached contact are
            // passed as volatile contacts so they can still appear in the picker.
            PhoneNumber number = new PhoneNumber(participant.getUsername());
            selectedNumbers.add(number);

            // Build list of non-cached contacts
            Contact contact = ContactUtils.getCachedContact(number.getInternationalValue());
            if (contact == null)
            {
                VolatileContact volatileContact = new VolatileContact(number);
                additionalContacts.add(volatileContact);
            }
        }

        ContactListData.Builder builder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER)
            .setPickerService(CapabilityService.GROUP_VOICE_CALL).setPickerLimit(limit).setShowSubject(ContactListData.SHOW_SUBJECT_ALWAYS)
            .setSubject(subject).setShowMyContact(false).setSelectedNumbers(selectedNumbers).setAdditionalContacts(additionalContacts);

        // Launch contact list
        Intent intent = IntentCreator.Contacts.picker(getActivity(), builder.build(),
            ContactValues.ContactsListFilter.ANDROID_JOYN);
        // 44 is the request code delivered back to onActivityResult; a result is matched using
        // this same value.
        startActivityForResult(intent, 44);
    }

    /**
     * The "muted" icon is currently not shown on the action bar.
     */
    private void updateMuteIcon()
    {
    }

    /**
     * Updates the share actions (add share icon and select sub menu action)
     */
    private void updateFileTransferActions()
    {
        // Check if the delete multiple layout is enabled
        if (isDeleteMultipleActive() || mContactUri == null || mGcInfo == null)
        {
            // Do not update the actionbar if the delete multiple mode is enabled
            return;
        }

        // Update the input form file transfer action
        ChatInputFormFragment inputFormFragment = getInputFormFragment();
        // The input form may not exist yet, in which case only the action bar is updated.
        if (inputFormFragment != null)
        {
            inputFormFragment.updateShareActions(getTech(), ChatUtils.getParticipantUris(mGcInfo), getShareFilter(), mGcInfo);
        }

        ActionBar actionBar = getActionBar();

        ReportManagerAPI.debug(TAG, "update file transfer actionbar action");

        // Add the share action
        ActionBar.ActionsTransaction transaction = actionBar.newActionsTransaction();

        // The share action is always present; it is enabled or disabled rather than removed.
        boolean enable = isShareEnable(getTech(), ChatUtils.getParticipantUris(mGcInfo), getShareFilter(), mGcInfo);

        // Add share action
        transaction.addAction(getActionShare(enable));

        // Update the action in actionbar
        transaction.commit();
    }

    /**
     * Gets the share action
     *
     * @param enable enabled / disabled the action
     * @return Action The action
     */
    private Action getActionShare(boolean enable)
    {
        return new Action("Share").setIcon(BaseActivity.getAttributeId(R.attr.actionBarShareButtonChat))
                                         .setEnabled(enable)
                                         .setTitle(R.string.chat_overflow_share)
                                         .setAction(new Action.IAction()
                                         {
                                             @Override
                                             public void execute()
                                             {
                                                 // Create share dialog
                                                 mFileTransferController.createGroupChatShareDialog(getShareFilter(), mTechSwitchController.getTech(), mGcInfo);
                                             }
                                         });
    }

    /**
     * Gets the back action
     *
     * @return
     *              The back action
     */
    private Action getBackAction()
    {
        // In multi delete mode, back first leaves that mode. On tablets it otherwise does nothing,
        // and this action is only installed on phones.
        return new Action("Back").setAction(new Action.IAction()
        {
            @Override
            public void execute()
            {
                if (isDeleteMultipleActive())
                {
                    hideDeleteMultipleLayout();
                }
                else if (!DeviceUtils.isTablet())
                {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Gets the show participants action
     *
     * @return
     *              The show participants action
     */
    private Action getShowParticipantsAction()
    {
        return new Action("View participants").setTitle(R.string.chat_overflow_participants).setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction()
        {
            @Override
            public void execute()
            {
                startActivity(IntentCreator.Chat.openParticipants(getActivity(), mContactUri));
            }
        });
    }

    /**
     * Gets the leave group chat action
     *
     * @return
     *              The leave group chat action
     */
    private Action getLeaveGroupChatAction()
    {
        return new Action("Leave group chat").setTitle(R.string.group_chat_leave_group).setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction()
        {
            @Override
            public void execute()
            {
                showLeaveGroupDialog();
            }
        });
    }

    private void showLeaveGroupDialog()
    {
        // Validate activity state
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
            .dialogId("Leave group chat").icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
            .title(getString(R.string.group_chat_leave_group)).message(getString(R.string.leave_group_confirm))
            .addButton(getString(R.string.dialog_leave), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    // Dismiss the dialog
                    DialogManager.dismissDialog(dialog);

                    // Leave group chat
                    ReportManagerAPI.log(LL_DEBUG, TAG, "leaving group chat=" + mContactUri);
                    // The dialog is dismissed before leaving. The typing state is reset afterwards
                    // so peers stop seeing an indicator.
                    mChatController.leaveGroupChat(mContactUri);

                    // Reset is typing
                    handleIsTyping(false);
                }
            }).addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    // Dismiss the dialog
                    DialogManager.dismissDialog(dialog);
                }
            }).build();

        // Build and create fragment
        DialogManager.createDialog(params);
    }

    /**
     * Gets the multi delete mode action
     *
     * @return
     *              The multi delete mode action
     */
    private Action getMultiDeleteModeAction()
    {
        return new Action("Multi delete mode").setTitle(R.string.chat_more_option_delete_messages).setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction()
        {
            @Override
            public void execute()
            {
                if (!isDeleteMultipleActive())
                {
                    showDeleteMultipleLayout();
                }
            }
        });
    }

    /**
     * Gets the change background action
     *
     * @return
     *                  The change background action
     */
    private Action getChangeBackgroundAction()
    {
        return new Action("Change background").setTitle(R.string.chat_more_option_change_background).setShowAsAction(Action.ShowAsAction.NEVER).setAction(new Action.IAction()
        {
            @Override
            public void execute()
            {
                showBackgroundSelectionDialog();
            }
        });
    }

    @Override
    public void showDeleteMultipleLayout()
    {
        super.showDeleteMultipleLayout();

        ActionBar actionBar = getActionBar();
        // The right-hand title icon is cleared in multi delete mode; hideDeleteMultipleLayout
        // restores it by rebuilding the group chat UI.
        actionBar.setTitleIconRight(0, 0);
    }

    @Override
    public void hideDeleteMultipleLayout()
    {
        super.hideDeleteMultipleLayout();

        // Rebuilds the title, subtitle, actions and avatars that were skipped while multi delete
        // was active.
        updateGroupChatUIComponents();
        updateMuteIcon();

    }

    @Override
    public void onRecordAudioPressed(View view)
    {
        // Record audio needs the microphone permission; video and photo capture below check only
        // the camera permission.
        if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO))
        {
            showQuickShareFragment(view, QuickShareFragment.QuickShareFragmentMode.RECORD_AUDIO);
        }
        else
        {
            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.RECORD_AUDIO);
        }
    }

    @Override
    public void onRecordVideoPressed(View view)
    {
        if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.CAMERA))
        {
            showQuickShareFragment(view, QuickShareFragment.QuickShareFragmentMode.RECORD_VIDEO);
        }
        else
        {
            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onTakePhotoPressed(View view)
    {
        if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.CAMERA))
        {
            showQuickShareFragment(view, QuickShareFragment.QuickShareFragmentMode.TAKE_PHOTO);
        }
        else
        {
            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onQuickShareCancel()
    {
        // The quick share action is finished before the input container is shown again.
        quickShareActionCancel();
        showInputContainer();
    }

    @Override
    public void onQuickShareSend(Intent result, int requestCode)
    {
        quickShareActionSend(result, requestCode);
        showInputContainer();
    }

    @Override
    public boolean isOnQuickShare()
    {
        return onQuickShare();
    }

    @Override
    public void onContactDeleted()
    {
        // do nothing
    }

    @Override
    public void setContactPhotos(long contactId)
    {
        // do nothing
    }

    @Override
    public void refreshContact(Contact contact)
    {
        // Re-subscribes the participants' contacts and reloads the group chat info.
        unsubscribeContactEvents();
        subscribeContactEvents();
        refreshSpecificUIComponents();
    }

    @Override
    public void toggleSelected(PhoneNumber number)
    {
        // do nothing
    }

    @Override
    public void toggleSelected(Email email)
    {
        // do nothing
    }

    @Override
    public void toggleSelected(Contact contact)
    {
        // do nothing
    }

    @Override
    public List<AppGuideValues.AppGuideType> getAvailableAppGuidesTypes()
    {
        // Short-circuiting means the parent is cast to RecentFragment only on a tablet in
        // portrait. There the parent must be a RecentFragment.
        List<AppGuideValues.AppGuideType> appGuideTypes = new ArrayList<>();

        // If the device is a tablet and the contacts panel is open do not show any AppGuide.
        if ((!DeviceUtils.isTablet() || getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
            || !((RecentFragment) getParentFragment()).isPanelOpen()))
        {
            // FT can only be sent if the group chat state is not closed
            if (mGcInfo == null || mGcInfo.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED)
            {
                // Show file transfer and quick share appguides if the feature is available
                if (FeaturesAvailability.getPeersWithGroupShare(Utils.toArrayList(new URI[]{mContactUri}), mGcInfo) != null)
                {
                    // The share guide is offered while the info is still unknown or the chat is
                    // not closed. The quick share guide below also needs the info loaded and a
                    // non-broadcast chat.
                    appGuideTypes.add(AppGuideValues.AppGuideType.CHAT_SHARE);
                }

                if (mGcInfo != null && mGcInfo.getType() != GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST)
                {
                    if (FeaturesAvailability.getPeersWithGroupQuickShare(Utils.toArrayList(new URI[]{mContactUri}), mGcInfo) != null)
                    {
                        appGuideTypes.add(AppGuideValues.AppGuideType.CHAT_QUICK_SHARE);
                    }
                }
            }
        }

        return appGuideTypes;
    }

    @Override
    public View getAppGuideAnchorView(AppGuideValues.AppGuideType appGuideType)
    {
        // Stays null when the panel hides the guide or when the guide type has no anchor.
        View anchorView = null;

        // If the device is a tablet and the contacts panel is open do not show the AppGuide bubble
        if (DeviceUtils.isTablet() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
            && ((RecentFragment) getParentFragment()).isPanelOpen())
        {
            return anchorView;
        }

        switch (appGuideType)
        {
            case CHAT_SWITCH_TECH:
            case CHAT_ADD_PARTICIPANTS:
            {
                // Both guide types point at the overflow menu button.
                anchorView = getActionBar().getActionView("Overflow");
                break;
            }

            case CHAT_SHARE:
            {
                anchorView = getInputFormFragment().getShareView();
                break;
            }

            case CHAT_QUICK_SHARE:
            {
                anchorView = getInputFormFragment().getQuickShareView();
                break;
            }

            default:
            {
                break;
            }
        }

        return anchorView;
    }

    @Override
    public void onCallEstablished(Call.State status)
    {

    }

    @Override
    public void onCallTerminated(Call call)
    {
        // Validate activity
        if (getActivity() == null || CallsManager.getInstance().isOnVoipCall())
        {
            return;
        }

        // Call terminated, update the share actions and dialog
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Update actions
                updateFileTransferActions();

                // Update share dialog
                mFileTransferController.updateGroupChatShareDialog(getShareFilter(), mTechSwitchController.getTech(), mGcInfo);
            }
        });
    }

    @Override
    public void onPhotoUpdated()
    {
        super.onPhotoUpdated();

        // Validate activity availability
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Update the UI components
                updateGroupChatUIComponents();
            }
        });
    }
}
