/*
 * Abstract chat screen shared by single and group conversations. It reads the contact URI and
 * launch extras, builds the controllers, the list adapter and the child input and quick-share
 * fragments, then loads history pages into a ChatAdapter-backed ListView, keeping the scroll
 * position and a top load-more entry consistent as pages arrive. User actions such as share
 * buttons, activity results, long-click menus, forwarding, deleting and background choice are
 * routed to the matching controller, usually after a technology is picked and a KitKat default-SMS
 * check passes. Controllers report back through the callback methods, and UI work from those
 * callbacks is posted with runOnUiThread. Subclasses supply the specific UI, the action bar,
 * conversation deletion and extra menu options.
 */
package com.calmetra.wmc.chats.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.mms.util.MmsConverter;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.appguide.AppGuideController;
import com.calmetra.wmc.appguide.IAppGuideCallback;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.capabilities.FeaturesAvailability;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.EmoticonsTextChangeObserver;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundController;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.IActionSuccess;
import com.calmetra.wmc.chats.controllers.InChatNotificationController;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.TechSwitchController;
import com.calmetra.wmc.chats.controllers.TechSwitchControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardController;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.mms.MmsParserWrapper;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryAudio;
import com.calmetra.wmc.chats.object.MessageEntryIsTyping;
import com.calmetra.wmc.chats.object.MessageEntryLoadMore;
import com.calmetra.wmc.chats.object.MessageEntryLocation;
import com.calmetra.wmc.chats.quickshare.ui.IQuickShareActionEvent;
import com.calmetra.wmc.chats.quickshare.ui.QuickShareFragment;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBarInfo;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.media.AudioMetadataRetriever;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.presence.PresenceManager;
import com.calmetra.wmc.presence.PresenceManagerImpl;
import com.calmetra.wmc.recent.RecentController;
import com.calmetra.wmc.recent.RecentControllerCallback;
import com.calmetra.wmc.social.YoutubeClient;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageCache;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.store.cb.IPackageListListener;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.MultimediaMessagePdu;
import wit.com.google.android.mms.pdu.NotificationInd;
import wit.com.google.android.mms.pdu.RetrieveConf;
import wit.com.google.android.mms.pdu.SendReq;

/**
 * Base class for individual and group chats
 * 
 */
public abstract class BaseChatFragment extends BaseFragment
        implements AdapterView.OnItemLongClickListener, IAppGuideCallback, ICallStateOngoing, CapabilitiesControllerCallback,
        EmoticonsTextChangeObserver.IIsTypingListener, ChatBackgroundControllerCallback, ChatControllerCallback, FileTransferControllerCallback,
        LocationControllerCallback, TechSwitchControllerCallback, VCardControllerCallback,
        IQuickShareActionEvent, ChatInputFormFragment.IQuickShareListener, ChatInputFormFragment.ISendButtonListener,
        ChatInputFormFragment.IShareButtonButtonListener,
        ConfigurationCache.IConfigurationSubscriber, ContactsControllerCallback, PresenceManagerImpl.IPhotoUpdateListener,
        RecentControllerCallback, IStorageManagerOperationsCallback, IPackageListListener
{
    /**
     * Adapter for this view
     */
    protected ChatAdapter mAdapter;
    /**
     * Observer registered on the adapter
     */
    private DataSetObserver mDataSetObserver;
    /**
     * Image cache for adapter components
     */
    protected ImageFetcher mImageFetcher;
    /**
     * Technology controller
     */
    protected TechSwitchController mTechSwitchController;
    /**
     * Colors for group chat participants
     */
    private Map<URI, Integer> mColorMap;

    /**
     * App guide controller
     */
    protected AppGuideController mAppGuideController;

    /**
     * Placeholder surface view, released on destroy
     */
    private SurfaceView mSurfacePlaceHolder;
    /**
     * List view that shows mAdapter. It is created in setUIComponents and then used for scrolling,
     * restoring the selection and attaching touch and scroll listeners; setListViewListeners
     * attaches those listeners and onPause removes them.
     */
    private ListView mListView;
    /**
     * Location and file-transfer entries queued by addToPendingMessages under
     * LOCK_PENDING_MESSAGES. setPendingMessages applies them to the adapter once setEntries has
     * set a history page. An entry already in the list is not queued twice. Being copy-on-write,
     * the loop in setPendingMessages iterates over a snapshot.
     */
    private CopyOnWriteArrayList<Entry> mPendingMessages;

    /**
     * Used to lock pending messages while they are being added or updated on the
     * list
     */
    private final static Object LOCK_PENDING_MESSAGES = new Object();
    /**
     * Used to lock chat background when choosing
     */
    private final static Object LOCK_CHAT_BACKGROUND = new Object();
    /**
     * Contact URI associated with adapter
     */
    protected URI mContactUri;
    /**
     * Location controller to share locations
     */
    protected LocationController mLocationController;
    /**
     * VCard controller to share VCards
     */
    protected VCardController mVcardController;
    /**
     * Controller responsible for handling in-chat notifications
     */
    protected InChatNotificationController mInChatNotificationController;
    /**
     * File transfer controller to share files
     */
    protected FileTransferController mFileTransferController;
    /**
     * Chat controller to send messages
     */
    protected ChatController mChatController;
    /**
     * Chat background controller to change chat background
     */
    protected ChatBackgroundController mChatBackgroundController;
    /**
     * Capabilities controller to retrieve contact capabilities
     */
    protected CapabilitiesController mCapabilitiesController;
    /**
     * Recent controller to load old chat messages
     */
    private RecentController mRecentController;
    /**
     * Contacts controller for getting cached names and photos
     */
    protected ContactsController mContactsController;
    /**
     * Calls controller
     */
    protected CallsController mCallsController;

    /**
     * Selected messages to be deleted. Used only for multiple messages deletion
     */
    private Set<MessageEntry> mSelectedMessages = new HashSet<>();
    
    /**
     * Map of MMS cache for faster parsing (Used for MMS that were already
     * parsed and not only downloaded)
     */
    private SparseArray<MmsParserWrapper> mMmsCache = new SparseArray<>();
    /**
     * Number of messages displayed on the {@link #mAdapter}
     */
    private int mMessageCount = -1;
    /**
     * Contact initial technology
     */
    protected ChatMessage.Tech mInitialTech = ChatMessage.Tech.TECH_NONE;

    /**
     * Holds Entries that are to be forwarded
     */
    private HashMap<Integer, Integer> mForwardEntryIds = new HashMap<>();
    /**
     * Message to be sent when chat screen loads
     */
    protected String mMessageToSend;

    /**
     * flag set once the external actions from the arguments were handled
     */
    protected boolean mArgumentsRead = false;

    /**
     * flag used to control if the application is currently loading history
     */
    private boolean mLoadingHistory = false;

    /**
     * Flag used to indicate if this controller is in spam folder mode
     */
    private boolean mIsSpamFolder = false;

    /**
     * Flag used to control possible state changes
     */
    private boolean mFragmentHasFocus = false;

    /**
     * Flag used to store if there was a load more entry at current position
     */
    private boolean mHadLoadMore = false;

    /**
     * Flag used to store if we should add load more on next api response
     */
    private boolean mNeedAddMore = false;

    /**
     * Flag used to indicate if user is on quickshare
     */
    private boolean mIsOnQuickShare = false;

    /**
     * Holds the current image displayed on the background. This is used
     * to support the preview of the chat background selection
     */
    private Bitmap mCurrentTemporaryBackgroundImage;

    /**
     * View that opened the quickshare
     */
    private View mQuickShareButton;

    /**
     * flag used to control if components have clickable events
     */
    private boolean mClicksEnabled = true;

    /**
     * Flag used to indicate if a background is being requested/chosen
     */
    private boolean mIsChatBackgroundRunning;

    /**
     * Last smooth-scroll task that scrollConversation posted. It is kept so that a newer scroll
     * request can remove it from the list view's queue before posting its own, which leaves only
     * the latest target queued.
     */
    private Runnable mScrollRunnable;

    /**
     * Messages count at the last load more request, used to discard repeated
     * requests
     */
    private long mLastLoadMore = 0;

    /**
     * Only sets the log tag. All real setup waits for the view and activity lifecycle callbacks.
     */
    public BaseChatFragment()
    {
        TAG = "BaseChatFragment";
    }

    /**
     * Restores the displayed message count and the load-more flag from saved state before
     * inflating the chat layout. mHadLoadMore feeds setEntries, which re-adds a load-more entry
     * when the list had one before. The view is not attached to the container because the fragment
     * manager attaches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            mMessageCount = savedInstanceState.getInt("messagecount");
            mHadLoadMore = savedInstanceState.getBoolean("hadloadmore");

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView message count: " + mMessageCount);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView had load more: " + mHadLoadMore);
        }

        return inflater.inflate(R.layout.chat_screen,
                container, false);
    }

    /**
     * Setup runs in a fixed order. Arguments are read and saved flags restored first, then the
     * image fetcher is built. initControllers runs before setUIComponents and setupActionBar, so
     * the controller fields are already assigned when UI setup and the subclass hooks run.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Makes this fragment the owner of the shared action bar and removes actions left by a
        // previous screen. setupActionBar adds this screen's own actions at the end of the method.
        getActionBar().setAsMainActionBar(this);
        getActionBar().newActionsTransaction().removeAllActions().commit();

        // The contact URI, a prefilled message and the spam-folder flag come only from the
        // arguments. Without a PHONE_NUMBER extra, mContactUri stays null.
        if (getArguments() != null && !getArguments().isEmpty())
        {
            if (getArguments().containsKey("it.fastweb.tryllo.intent.extra.PHONE_NUMBER"))
            {
                mContactUri = (URI)getArguments().getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
            }
            mMessageToSend = getArguments().getString("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE");
            mIsSpamFolder = getArguments().getBoolean("it.fastweb.tryllo.intent.extra.IS_SPAM_FOLDER", false);
        }

        // A chat cannot run without a peer, so a missing URI closes the screen through finish().
        // On tablets that removes the chat pane; on phones it finishes the activity.
        if (mContactUri == null)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Contact URI is null. Chat screen will finish");
            this.finish();
        }

        // mArgumentsRead survives recreation so that handleExternalActions does not replay the
        // launch action after a rotation, for example sending the same message again. The pending
        // forward ids survive so that a contact picker result arriving after recreation can still
        // forward them.
        if (savedInstanceState != null)
        {
            mArgumentsRead = savedInstanceState.getBoolean("ARGUMENTS_READ");
            mForwardEntryIds = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("ARGUMENTS_FORWARD_ENTRY_IDS");
        }

        // A new map for each view creation; getGroupChatColorFilter fills it lazily, one colour
        // per participant URI.
        mColorMap = new HashMap<>();

        // Thumbnail cache for adapter images. It holds 25% of the memory class in RAM and uses a
        // disk cache whose size is read from preferences.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
        // mem class
        int diskCacheSize = Preferences.getImageCacheSize();
        cacheParams.setDiskCacheSize(diskCacheSize);

        mImageFetcher = new ImageFetcher(getActivity(), 250);
        // The fetcher registers its cache with the activity's fragment manager. onDestroy clears,
        // closes and de-initialises it.
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        initControllers(savedInstanceState);
        setUIComponents(savedInstanceState);
        setupActionBar();
    }

    /**
     * Everything except the audio metadata retriever needs a contact URI, so with a null URI a
     * resume only starts the retriever. ChatManager is told here which chat is open and is told in
     * onPause that none is, so the two calls bracket the visible period.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        AudioMetadataRetriever.INSTANCE.startMetadataRetriever();

        if (mContactUri != null)
        {
            // Resets the count to -1, the same value the field starts with, each time the screen
            // comes back.
            if (mAdapter != null && mMessageCount != -1)
            {
                mMessageCount = -1;
            }

            // Both status-bar notifications for this peer are keyed by the URI hash and are
            // cancelled because the conversation is now on screen.
            dismissStatusNotifications();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "subscribing events to " + mContactUri);
            subscribeEvents();

            ChatManager.getInstance().setCurrentChat(mContactUri);

            refreshSpecificUIComponents();

            setChatBackgroundImage();

            // Spam-folder chats have no input form, because setUIComponents hides it, so no draft
            // is loaded and no typing state is sent. A non-empty restored input announces typing
            // again, which onPause had cancelled.
            if (!isSpamFolder())
            {
                loadDraftEntry();
                if (!getInputFormFragment().getText().isEmpty())
                {
                    handleIsTyping(true);
                }
            }

            // On tablets the chat lives inside RecentFragment's sliding pane, and opening the chat
            // closes the pane after a delay.
            if (getParentFragment() != null && getParentFragment() instanceof RecentFragment)
            {
                RecentFragment parent = (RecentFragment) getParentFragment();
                parent.closeSlidingPaneWithDelayed();
            }

            // The child-fragment listeners are attached on every resume and detached in onPause,
            // so the input form and quick share do not call back into a paused screen.
            Fragment chatInputForm = getChildFragmentManager().findFragmentById(R.id.inputForm);
            if (chatInputForm != null && chatInputForm instanceof ChatInputFormFragment)
            {
                ((ChatInputFormFragment) chatInputForm).setQuickShareActionListener(this);
            }

            Fragment quickShareFragment = getChildFragmentManager().findFragmentById(R.id.quick_share);
            if (quickShareFragment != null && quickShareFragment instanceof QuickShareFragment)
            {
                ((QuickShareFragment) quickShareFragment).addQuickShareActionEvent(this);
            }

            // A screen coming back always starts outside quick share, and clicks are re-enabled in
            // case a quick-share flow disabled them before the pause.
            mIsOnQuickShare = false;

            // force clicks to be enabled
            enableClicks();
        }
    }

    /**
     * Mirrors onResume. Keyboards close before the pause and the load-more state is captured
     * before the list listeners go. Events are then unsubscribed, typing is cancelled and the
     * draft is saved. Finally the two dialogs this screen uses are dismissed and the child
     * listeners are detached.
     */
    @Override
    public void onPause()
    {
        hideKeyboards();
        super.onPause();
        AudioMetadataRetriever.INSTANCE.stopMetadataRetriever();

        // Remembered so that the next setEntries re-adds the load-more entry at the top even when
        // the reloaded page is not a full page.
        mHadLoadMore = isAdapterWithLoadMore();

        removeListViewListeners();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unsubscribing events to " + mContactUri);
        unsubscribeEvents();
        ChatManager.getInstance().setCurrentChat(null);

        // Tells the peer that typing stopped, because the user is leaving the screen.
        handleIsTyping(false);

        if (!isSpamFolder())
        {
            // The current input text is stored as this contact's draft; loadDraftEntry reloads it
            // on the next resume.
            ChatUtils.saveDraftEntry(mContactUri, getInputFormFragment().getText());
            if (getActivity() != null)
            {
                EmoticonManager.getInstance().saveRecentEmoticons();
            }
        }

        // Closes dialogs by id so none outlives the visible screen. The 'Chat options' id is the
        // one showLongClickDialog uses.
        DialogManager.dismissDialog("Technology switch");
        DialogManager.dismissDialog("Chat options");

        Fragment chatInputForm = getChildFragmentManager().findFragmentById(R.id.inputForm);
        if (chatInputForm != null && chatInputForm instanceof ChatInputFormFragment)
        {
            ((ChatInputFormFragment) chatInputForm).setQuickShareActionListener(null);
        }

        Fragment quickShareFragment = getChildFragmentManager().findFragmentById(R.id.quick_share);
        if (quickShareFragment != null && quickShareFragment instanceof QuickShareFragment)
        {
            ((QuickShareFragment) quickShareFragment).addQuickShareActionEvent(null);
        }

        // Lets the adapter pause its own work. The adapter is built in setUIComponents during
        // onActivityCreated, before the first resume.
        mAdapter.onPause();
    }

    /**
     * Empties the adapter and detaches the recent and file transfer controller callbacks, so
     * history or transfer results arriving after the view is gone do not reach this fragment. It
     * also destroys the app guide and leaves multiple delete mode.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        ReportManagerAPI.debug(TAG, "onDestroyView()");

        if (mAdapter != null)
        {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "clear adapter mTotalMessageEntries: " + mAdapter.getRawMessagesCount());
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
        }

        if (mRecentController != null)
        {
            mRecentController.setRecentControllerCallback(null);
        }

        if (mFileTransferController != null)
        {
            mFileTransferController.setFileTransferControllerCallback(null);
        }

        if (mAppGuideController != null)
        {
            mAppGuideController.destroy();
        }

        hideDeleteMultipleLayout();
    }

    /**
     * Releases the heavier resources. The image fetcher's caches are cleared and closed and the
     * field is set to null, so the scroll listener, which checks for null, stops using it. The
     * vCard cache and the in-chat notifications are dropped and the placeholder surface is
     * released before super.onDestroy.
     */
    @Override
    public void onDestroy()
    {
        ReportManagerAPI.debug(TAG, "onDestroy()");

        if (mImageFetcher != null)
        {
            mImageFetcher.clearCache();
            mImageFetcher.closeCache();
            mImageFetcher.deInit();
            mImageFetcher = null;
        }

        if (mVcardController != null)
        {
            mVcardController.clearVCardCache();
        }

        if (mInChatNotificationController != null)
        {
            mInChatNotificationController.destroy();
        }

        if (mSurfacePlaceHolder != null)
        {
            mSurfacePlaceHolder.getHolder().getSurface().release();
            mSurfacePlaceHolder = null;
        }

        super.onDestroy();
    }

    /**
     * The background is applied again first, because applyBackgroundImage scales to the current
     * display size, which changes with orientation. Only a switch to landscape installs the layout
     * listener that keeps the list at the bottom.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        ReportManagerAPI.debug(TAG, "onConfigurationChanged() newConfig: " + newConfig.orientation);

        setChatBackgroundImage();
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setupListViewAfterOrientationChanged();
        }
    }

    /**
     * A preview bitmap kept from background selection takes precedence over the stored background.
     * Otherwise the controller applies the background saved for this contact again.
     */
    private void setChatBackgroundImage()
    {
        if (mCurrentTemporaryBackgroundImage != null)
        {
            applyBackgroundImage(mCurrentTemporaryBackgroundImage);
        }
        else
        {
            mChatBackgroundController.reapplyBackground(mContactUri);
        }
    }

    /**
     * Saves the two keys that onActivityCreated reads back. It also saves the file transfer
     * controller state, which initControllers passes to the restoring FileTransferController
     * constructor.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        bundle.putBoolean("ARGUMENTS_READ", mArgumentsRead);
        bundle.putSerializable("ARGUMENTS_FORWARD_ENTRY_IDS", mForwardEntryIds);

        if (mFileTransferController != null)
        {
            mFileTransferController.onSaveInstanceState(bundle);
        }

        super.onSaveInstanceState(bundle);
    }

    /**
     * Back is consumed in order. It first leaves multiple delete mode, then closes the emoticon
     * grid. Only when neither was open does the base class get the key.
     */
    @Override
    public boolean handleKeyUp(int keyCode)
    {
        // back closes the delete mode or the emoticons grid first
        boolean handleEvent = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if (isDeleteMultipleActive())
                {
                    hideDeleteMultipleLayout();
                    return handleEvent;
                }
                else if (hideEmoticonGrid())
                {
                    return handleEvent;
                }
                break;

            default:
                break;
        }

        return super.handleKeyUp(keyCode);
    }

    /**
     * Runs a launch action once per screen, guarded by mArgumentsRead. Each action picks a
     * technology and may then stop at updateKitKatBar when an SMS or MMS tech needs the app to be
     * the default SMS app. Those early returns leave mArgumentsRead false, so a later call runs
     * the action again. Branches that reach the end set the flag at the bottom; the shortcuts that
     * use a tech from the extras set it themselves before returning.
     */
    @Override
    public void handleExternalActions(String action, Bundle extras)
    {
        super.handleExternalActions(action, extras);

        if (!mArgumentsRead)
        {
            // An explicit tech is applied first so that the message below goes out over it.
            if ("it.fastweb.tryllo.intent.action.START_CHAT".equals(action))
            {
                if (getArguments().containsKey("it.fastweb.tryllo.intent.extra.TECH"))
                {
                    ChatMessage.Tech tech = TechUtils.getChatTech(extras);
                    mTechSwitchController.setTech(tech, true);
                }

                if (extras.containsKey("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE"))
                {
                    String message = extras.getString("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE");
                    // For single chats sending is the default. With CHAT_SEND_MESSAGE false, a
                    // non-empty text only prefills the input. TECH_NONE falls back to TECH_IM so
                    // the message always has a transport.
                    boolean sendMessage = extras.getBoolean("it.fastweb.tryllo.intent.extra.CHAT_SEND_MESSAGE", true);
                    if (sendMessage)
                    {
                        ChatMessage.Tech tech = mTechSwitchController.getTech();
                        mChatController.sendTextMessage(message, (tech == ChatMessage.Tech.TECH_NONE) ? ChatMessage.Tech.TECH_IM : tech);
                    }
                    else if (!TextUtils.isEmpty(message))
                    {
                        ChatInputFormFragment fragment = getInputFormFragment();
                        if (fragment != null)
                        {
                            fragment.setText(message);
                        }
                    }
                }
            }
            else if ("it.fastweb.tryllo.intent.action.OPEN_GROUP_CHAT".equals(action))
            {
                // Group chats use the opposite default: the text is only prefilled unless
                // CHAT_SEND_MESSAGE is explicitly true. An empty message does nothing.
                if (extras.containsKey("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE"))
                {
                    String message = extras.getString("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE");
                    if (!TextUtils.isEmpty(message))
                    {
                        if (extras.getBoolean("it.fastweb.tryllo.intent.extra.CHAT_SEND_MESSAGE", false))
                        {
                            mChatController.sendGroupTextMessage(message);
                        }
                        else
                        {
                            ChatInputFormFragment fragment = getInputFormFragment();
                            if (fragment != null)
                            {
                                fragment.setText(message);
                            }
                        }
                    }
                }
            }
            else if ("it.fastweb.tryllo.intent.action.VCARD_SHARE".equals(action))
            {
                // A tech given in the extras takes precedence over the capability checks below.
                // Null is passed as the fallback, so a null result means the extras carried no
                // usable tech.
                ChatMessage.Tech ftTech = TechUtils.getChatTech(extras, null);
                if (ftTech != null)
                {
                    ReportManagerAPI.debug(TAG, "use extra tech to send vcard: " + ftTech);
                    mTechSwitchController.setTech(ftTech);
                    if (updateKitKatBar(ftTech))
                    {
                        // if bar was shown, wait until user selects default sms
                        // app option and then perform the intent
                        return;
                    }

                    mVcardController.handleExternalAction(action, extras, ftTech);
                    mArgumentsRead = true;
                    return;
                }

                // For a single-contact chat the transport follows the peer's capabilities. It is
                // IM when the peer supports file transfer, otherwise the XMS tech when native SMS
                // is available, otherwise null. Group chats use the tech from the extras or the
                // current one.
                if (mContactUri != null && !GroupChatUtils.isGroupChatURI(mContactUri))
                {
                    List<URI> mPeerList = new ArrayList<URI>();
                    mPeerList.add(mContactUri);
                    List<URI> list = FeaturesAvailability.getPeersWithFileTransfer(mPeerList);
                    if (list != null && !list.isEmpty())
                    {
                        ftTech = ChatMessage.Tech.TECH_IM;
                    }
                    else
                    {
                        ReportManagerAPI.debug(TAG, "no vcard file transfer capabilities available");
                        if (SelfCapabilities.isNativeSMSAvailable())
                        {
                            ftTech = TechUtils.getXmsTech();
                        }
                    }

                }
                else
                {
                    ftTech = TechUtils.getChatTech(extras, mTechSwitchController.getTech());
                }

                // With no transport the share is dropped with an error log, and because of the
                // return mArgumentsRead stays false.
                if (ftTech == null)
                {
                    ReportManagerAPI.error(TAG, "vcard file transfer is not available in the app");
                    return;
                }

                if (updateKitKatBar(ftTech))
                {
                    // if bar was shown, wait until user selects default sms app
                    // option and then perform the intent
                    return;
                }

                mVcardController.handleExternalAction(action, extras, ftTech);
            }
            else if ("it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH".equals(action)
                    || "it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER".equals(action))
            {
                // The resolved tech is also set on the switch controller, so the input shows the
                // transport the location is sent over.
                ChatMessage.Tech tech = TechUtils.getChatTech(extras, mTechSwitchController.getTech());
                mTechSwitchController.setTech(tech);
                if (updateKitKatBar(tech))
                {
                    // if bar was shown, wait until user selects default sms app
                    // option and then perform the intent
                    return;
                }

                mLocationController.handleExternalAction(action, extras, getParentFragment(), null, tech);
            }
            else if ("it.fastweb.tryllo.intent.action.START_FT_FILE_PICKER".equals(action))
            {
                // Same tech handling as the location branch, for files picked through the file
                // picker action.
                ChatMessage.Tech tech = TechUtils.getChatTech(extras, mTechSwitchController.getTech());
                mTechSwitchController.setTech(tech);
                if (updateKitKatBar(tech))
                {
                    // if bar was shown, wait until user selects default sms app
                    // option and then perform the intent
                    return;
                }

                mFileTransferController.handleExternalActions(action, extras, tech);
            }
            else if ("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI".equals(action) ||
                    "it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT".equals(action) ||
                    "it.fastweb.tryllo.intent.action.ACTION_START_DROPBOX_FT".equals(action) ||
                    "it.fastweb.tryllo.intent.extra.ACTION_START_GOOGLE_IMAGES_FT".equals(action))
            {
                // Same tech resolution as the vCard branch, used for file transfers started from a
                // URI, a sticker, Dropbox or an image search. The single-chat path also sets the
                // visible tech from the peer's RCS capability.
                ChatMessage.Tech ftTech = TechUtils.getChatTech(extras, null);
                if (ftTech != null)
                {
                    ReportManagerAPI.debug(TAG, "use extra tech to send file transfer: " + ftTech);
                    mTechSwitchController.setTech(ftTech);
                    if (updateKitKatBar(ftTech))
                    {
                        // if bar was shown, wait until user selects default sms
                        // app option and then perform the intent
                        return;
                    }

                    mFileTransferController.handleExternalActions(action, extras, ftTech);
                    mArgumentsRead = true;
                    return;
                }

                if (mContactUri != null && !GroupChatUtils.isGroupChatURI(mContactUri))
                {
                    // The visible tech follows RCS support: XMS for a non-RCS peer, IM otherwise,
                    // separately from the file transfer tech chosen just below. Example: an RCS
                    // peer without file transfer shows IM, yet the file goes out over XMS when
                    // native SMS exists.
                    Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(mContactUri, false, null);
                    boolean isRcs = capabilities != null && capabilities.isRCSe();
                    mTechSwitchController.setTech(!isRcs ? TechUtils.getXmsTech() : ChatMessage.Tech.TECH_IM);

                    List<URI> mPeerList = new ArrayList<URI>();
                    mPeerList.add(mContactUri);
                    List<URI> list = FeaturesAvailability.getPeersWithFileTransfer(mPeerList);
                    if (list != null && !list.isEmpty())
                    {
                        ftTech = ChatMessage.Tech.TECH_IM;
                    }
                    else
                    {
                        ReportManagerAPI.debug(TAG, "file transfer capabilities unavailable");
                        if (SelfCapabilities.isNativeSMSAvailable())
                        {
                            ftTech = TechUtils.getXmsTech();
                        }
                    }
                }
                else
                {
                    ftTech = TechUtils.getChatTech(extras, mTechSwitchController.getTech());
                }

                if (ftTech == null)
                {
                    ReportManagerAPI.error(TAG, "file transfer is not available in the app");
                    return;
                }

                if (updateKitKatBar(ftTech))
                {
                    // if bar was shown, wait until user selects default sms app
                    // option and then perform the intent
                    return;
                }

                mFileTransferController.handleExternalActions(action, extras, ftTech);
            }
            else if ("it.fastweb.tryllo.intent.action.START_VOICE_MAIL".equals(action))
            {
                // The boolean tells the recorder whether the current tech is one of the two XMS
                // kinds; startShare uses the same test for video recording.
                ChatMessage.Tech tech = mTechSwitchController.getTech();
                mFileTransferController.startAudioRecorder(getActivity(), tech == ChatMessage.Tech.TECH_XMS || tech == ChatMessage.Tech.TECH_XMSoIP);
            }
            // Marks the launch action as handled for every branch that reaches this point,
            // including actions that match none of the branches.
            mArgumentsRead = true;
        }
    }

    /**
     * Only RESULT_OK results are processed; any other result code is logged and ignored. The
     * current tech is read once and used by most branches. The request codes are the ones passed
     * to startActivityForResult in startShare, the share dialogs, openFileBrowser and the forward
     * option.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // if the result is not ok, only display warning
        if (resultCode != Activity.RESULT_OK)
        {
            ReportManagerAPI.warn(TAG, "onActivityResult. resultCode= " + resultCode);
        }
        else
        {
            ChatMessage.Tech tech = mTechSwitchController.getTech();
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onActivityResult. tech=" + tech);
            switch (requestCode)
            {
                // File-picking results go to the file transfer controller. Among these codes, 5,
                // 47, 48, 49, 29, 33 and 20 are the ones startShare and the audio dialog use for
                // the file browser, audio files, gallery and image files, video files, Dropbox,
                // image search and stickers. The other codes in this group are handled the same
                // way.
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 18:
                case 20:
                case 29:
                case 33:
                case 47:
                case 48:
                case 49:
                    if (data == null)
                    {
                        ReportManagerAPI.warn(TAG, "invalid data");
                        return;
                    }

                    // if bar was shown, wait until user selects default sms app option
                    // and then perform the intent
                    if (updateKitKatBar(tech))
                    {
                        return;
                    }

                    // Reached only when updateKitKatBar did not show the default-SMS banner; a
                    // shown banner means the file is not sent now.
                    mFileTransferController.handleActivityResult(requestCode, resultCode, data, tech, null);
                    break;
                // Code 25 is the gallery pick in showShareSketchDialog. Unlike the group above, it
                // goes to the controller without the KitKat check.
                case 25:
                    if (data == null)
                    {
                        ReportManagerAPI.warn(TAG, "invalid data");
                        return;
                    }

                    mFileTransferController.handleActivityResult(requestCode, resultCode, data, tech, null);
                    break;
                // The picked numbers plus this chat's contact make up the group. Because this is a
                // set, re-adding a contact that was already picked adds no duplicate.
                case 10:
                {
                    Set<URI> groupChatNumbers = (HashSet<URI>)data.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
                    groupChatNumbers.add(URIUtils.convertURI(mContactUri));

                    // Start Group Chat
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating group chat" + groupChatNumbers);
                    String groupChatSubject = data.getStringExtra("it.fastweb.tryllo.intent.extra.SUBJECT");
                    mChatController.startGroupChat(groupChatNumbers, groupChatSubject, null);
                    break;
                }
                // Code 11 is the contacts picker opened by the VCARD share action. The vCard
                // controller receives the result with the contact URI and the tech.
                case 11:
                    if (data == null)
                    {
                        ReportManagerAPI.warn(TAG, "invalid data");
                        return;
                    }

                    if (updateKitKatBar(tech))
                    {
                        // if bar was shown, wait until user selects default sms app option
                        // and then perform the intent
                        return;
                    }

                    mVcardController.handleActivityResult(requestCode, resultCode, data, mContactUri, tech);
                    break;
                case 14:
                    if (data == null)
                    {
                        ReportManagerAPI.warn(TAG, "invalid data");
                        return;
                    }

                    if (updateKitKatBar(tech))
                    {
                        // if bar was shown, wait until user selects default sms app option
                        // and then perform the intent
                        return;
                    }

                    mLocationController.handleActivityResult(requestCode, resultCode, data, mContactUri, mTechSwitchController.getTech());
                    break;
                // Result of the contact picker opened by the forward option. A chat URI extra is
                // preferred over a phone number, and handleForwardNumber sends whatever
                // mForwardEntryIds holds.
                case 13:
                    if (data != null)
                    {
                        if (data.getExtras().containsKey("it.fastweb.tryllo.intent.extra.CHAT_URI"))
                        {
                            handleForwardNumber((URI) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.CHAT_URI"));
                        }
                        else if (data.getExtras().containsKey("it.fastweb.tryllo.intent.extra.PHONE_NUMBER"))
                        {
                            handleForwardNumber((URI) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER"));
                        }
                    }
                    break;
                // The chosen background image is read from a fixed file in the temporary files
                // folder, so this case does not look at data.
                case 17:
                {
                    String filePath = StorageManager.getInstance().getTemporaryFilesPath() + "temp_background";
                    mChatBackgroundController.handleSelectedChatBackground(getActivity(), filePath, mContactUri);
                    break;
                }
                // A gallery result is passed on with TECH_NONE and code 16;
                // handleDefaultBackgroundResultFromGallery passes the same code for background
                // images.
                case 16:
                    if (data != null)
                    {
                        mFileTransferController.handleGalleryFile(data.getData(), ChatMessage.Tech.TECH_NONE, 16, null);
                    }
                    break;

                // YouTube search result from startShare. The video URL is sent as an ordinary text
                // message: to the group when the URI is a group chat, otherwise over the current
                // tech. A missing intent, an empty URL or a missing contact stops with a warning.
                case 32:
                {
                    if (data == null)
                    {
                        ReportManagerAPI.warn(TAG, "invalid data");
                        return;
                    }

                    String videoUrl = data.getStringExtra("it.fastweb.tryllo.intent.extra.EXTRA_YOUTUBE_VIDEO_URL");
                    if (TextUtils.isEmpty(videoUrl))
                    {
                        ReportManagerAPI.warn(TAG, "invalid youtube url");
                        return;
                    }

                    if (mContactUri == null)
                    {
                        ReportManagerAPI.warn(TAG, "invalid contact uri");
                        return;
                    }

                    // if bar was shown, wait until user selects default sms app
                    // option and then perform the intent
                    if (updateKitKatBar(tech))
                    {
                        return;
                    }

                    if (GroupChatUtils.isGroupChatURI(mContactUri))
                    {
                        ReportManagerAPI.debug(TAG, "send group youtube " + videoUrl + " to " + mContactUri);
                        mChatController.sendGroupTextMessage(videoUrl);
                    }
                    else
                    {
                        ReportManagerAPI.debug(TAG, "send single youtube " + videoUrl + " to " + mContactUri + " tech " + tech);
                        mChatController.sendTextMessage(videoUrl, tech);
                    }
                    break;
                }
                // Both background results go through the LOCK_CHAT_BACKGROUND guard in their
                // handlers, so a second result that arrives while one is still being processed is
                // ignored.
                case 38:
                {
                    // camera picture for the chat background
                    handleDefaultBackgroundResult(data);
                    break;
                }
                case 39:
                {
                    // gallery image for the chat background
                    handleDefaultBackgroundResultFromGallery(data);
                    break;
                }
                // Numbers picked for a call; the chat contact is added unless this is a group
                // chat. Exactly one resulting number starts a normal voice call, and two or more
                // start a conference with the picked subject. Example: picking one other person in
                // a single chat gives two numbers and therefore a conference.
                case 44:
                {
                    Set<URI> groupCallNumbers = (HashSet<URI>) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");

                    // Always include the contact of this chat
                    if (!GroupChatUtils.isGroupChatURI(mContactUri))
                    {
                        groupCallNumbers.add(URIUtils.convertURI(mContactUri));
                    }

                    // Create single call
                    if (groupCallNumbers.size() == 1)
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating single call | participants= "
                                + groupCallNumbers);
                        URI peer = groupCallNumbers.iterator().next();
                        CallsManager.getInstance().makeVoiceCall(peer);
                    }
                    // Start conference
                    else
                    {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating group call "
                                + " | participants=" + groupCallNumbers);
                        String groupCallSubject = data.getStringExtra("it.fastweb.tryllo.intent.extra.SUBJECT");
                        ConferenceManager.getInstance().makeVoiceConferenceCall(groupCallNumbers, groupCallSubject);
                    }
                    break;
                }
                default:
                    ReportManagerAPI.warn(TAG, "onActivityResult. Unhandled action");
                    break;
            }
        }
    }

    /**
     * Closes the chat in the way the host needs. On tablets the chat is a child of RecentFragment,
     * which removes it; on phones the hosting activity is finished unless it is already finishing.
     * On a tablet with any other parent nothing happens.
     */
    public void finish()
    {
        if (DeviceUtils.isTablet())
        {
            if (getParentFragment() != null && getParentFragment() instanceof RecentFragment)
            {
                RecentFragment parent = (RecentFragment) getParentFragment();
                parent.removeChatFragment();
            }
        }
        else
        {
            if (getActivity() != null && !getActivity().isFinishing())
            {
                getActivity().finish();
            }
        }
    }

    /**
     * The guide controller is rebuilt on the current view when it has been destroyed, for example
     * by onDestroyView or loadDraftEntry, and is then resumed.
     */
    public void resumeAppGuide()
    {
        ReportManagerAPI.debug(TAG, "resumeAppGuide()");
        if (mAppGuideController.isDestroyed())
        {
            mAppGuideController = new AppGuideController(this, getView());
        }
        mAppGuideController.resume();
    }

    /*
     * Protected Methods
     */
    protected ActionBar getActionBar()
    {
        // Phones take the bar from the hosting BaseChatActivity and tablets from the fragment's
        // own layout. The result is null when the needed activity or view does not exist yet,
        // which is why disableClicks and enableClicks check for null.
        ActionBar bar = null;
        if (!DeviceUtils.isTablet())
        {
            if (getActivity() != null)
                bar = ((BaseChatActivity) getActivity()).getActionbar();
        }
        else
        {
            if (getView() != null)
                bar = (ActionBar) getView().findViewById(R.id.action_bar);
        }
        return bar;
    }

    /**
     * Creates one controller of each kind bound to this fragment, and where needed to the current
     * contact URI. With saved state, the file transfer controller is rebuilt from the bundle
     * written in onSaveInstanceState and its transfers are resumed; otherwise a new one is
     * created.
     */
    protected void initControllers(Bundle savedInstanceState)
    {   
        mChatController = new ChatController(this, mContactUri);
        mInChatNotificationController = new InChatNotificationController(mContactUri);
        mChatBackgroundController = new ChatBackgroundController(this);
        mLocationController = new LocationController(this);
        mVcardController = new VCardController(this);
        if (savedInstanceState != null)
        {
            mFileTransferController = new FileTransferController(this, mContactUri, savedInstanceState);
            // Restarts the transfers restored from the bundle so they continue after the fragment
            // was recreated.
            mFileTransferController.resumeTransfers();
        }
        else
        {
            mFileTransferController = new FileTransferController(this, mContactUri);
        }
        mContactsController = new ContactsController(this);
        mRecentController = new RecentController(this);
        mTechSwitchController = new TechSwitchController(this);
        mAppGuideController = new AppGuideController(this, getView());
    }

    /**
     * Both notification kinds are keyed by mContactUri.hashCode(), so the URI must be non-null;
     * onResume checks this before it calls here.
     */
    private void dismissStatusNotifications()
    {
        // In case of having a notification for the peer in the status bar
        // dismiss it
        StatusNotificationManager.cancelNotification(mContactUri.hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM);
        // In case of having a notification for the undelivered messages in the
        // status bar dismiss it
        StatusNotificationManager.cancelNotification(mContactUri.hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES);
    }

    /**
     * Contains the logic to handle a chat background request from the camera
     */
    private void handleDefaultBackgroundResult(Intent data)
    {
        // The flag is tested and set under the lock, so only one background choice runs at a time.
        // The lock object is static and shared by every chat fragment, while the flag belongs to
        // this instance. The flag is cleared either in handleChatBackground or below when no file
        // path is found.
        synchronized (LOCK_CHAT_BACKGROUND)
        {
            if (mIsChatBackgroundRunning)
            {
                ReportManagerAPI.debug(TAG, "background choosing already running");
                return;
            }
            mIsChatBackgroundRunning = true;
        }

        Uri selectedFileUri = null;
        if (data != null)
        {
            selectedFileUri = data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE");
        }

        // When no path is found there is nothing to apply, so the guard flag is released at once.
        final String selectedFilePath = Utils.getFilePath(selectedFileUri);
        if (selectedFilePath != null)
        {
            handleChatBackground(selectedFilePath);
        }
        else
        {
            synchronized (LOCK_CHAT_BACKGROUND)
            {
                mIsChatBackgroundRunning = false;
            }
        }
    }

    /**
     * Contains the logic to handle a chat background selection request from the
     * gallery
     */
    private void handleDefaultBackgroundResultFromGallery(Intent data)
    {
        // Same guard as the camera case. Here the flag stays set until
        // handleSelectedChatBackground, the callback for the resolved file, reaches
        // handleChatBackground.
        synchronized (LOCK_CHAT_BACKGROUND)
        {
            if (mIsChatBackgroundRunning)
            {
                ReportManagerAPI.debug(TAG, "background choosing already running");
                return;
            }
            mIsChatBackgroundRunning = true;
        }

        mFileTransferController.handleChatBackgroundGalleryFile(data.getData(), ChatMessage.Tech.TECH_NONE,
                16, null);
    }

    /**
     * Contains logic common to chat background selection
     */
    private void handleChatBackground(String filePath)
    {
        // The background guard is released before anything is applied, so even an empty path ends
        // the choice. A non-empty path goes on to updateChatBackground.
        ReportManagerAPI.debug(TAG, "file path: " + filePath);

        synchronized (LOCK_CHAT_BACKGROUND)
        {
            mIsChatBackgroundRunning = false;
        }

        if (!TextUtils.isEmpty(filePath))
        {
            ReportManagerAPI.debug(TAG, "request update chat background");
            updateChatBackground(filePath);
        }
    }

    /**
     * A null bitmap means no custom background: the image is removed and a theme colour is shown
     * instead. Otherwise the bitmap is scaled to cover the whole display, centred, and kept as the
     * preview that setChatBackgroundImage applies again after rotation. Nothing happens when the
     * fragment has no view.
     */
    @Override
    public void applyBackgroundImage(Bitmap backgroundBitmap)
    {
        // no view associated, ignore the processing
        if (getView() == null)
        {
            return;
        }

        ImageView chatBackgroundImageView = (ImageView) getView().findViewById(R.id.chat_background_image);
        if (chatBackgroundImageView != null)
        {
            if (backgroundBitmap == null)
            {
                // no bitmap, use a solid color for the background
                final int color = CompatibilityUtils
                        .getColor(BaseActivity.getAttributeId(R.attr.chatListDefaultBackground));

                chatBackgroundImageView.setImageDrawable(null);
                chatBackgroundImageView.setBackgroundColor(color);

                mCurrentTemporaryBackgroundImage = null;
            }
            else
            {
                // scale the bitmap to cover the whole display, centered
                Point size = Utils.getDisplayDimensions(getActivity());
                float bitmapWidth = backgroundBitmap.getWidth();
                float bitmapHeight = backgroundBitmap.getHeight();
                // The scale is the larger of the two ratios, so both sides cover the display, and
                // the overflow is split evenly on both edges. Example: a 1080×1920 display and a
                // 540×540 bitmap give scale = max(1920/540, 1080/540) ≈ 3.56, a scaled width of
                // 1920, deltaX = (1080 − 1920)/2 = −420 and deltaY = 0.
                float scale = Math.max(size.y / bitmapHeight, size.x / bitmapWidth);
                float deltaX = (size.x - bitmapWidth * scale) / 2f;
                float deltaY = (size.y - bitmapHeight * scale) / 2f;
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postTranslate(deltaX, deltaY);

                chatBackgroundImageView.setImageBitmap(backgroundBitmap);
                chatBackgroundImageView.setImageMatrix(matrix);

                mCurrentTemporaryBackgroundImage = backgroundBitmap;
            }
        }
    }

    /**
     * Drops the preview so that the next setChatBackgroundImage falls back to the controller's
     * stored background.
     */
    @Override
    public void removeCurrentTemporaryBackGroundImage()
    {
        mCurrentTemporaryBackgroundImage = null;
    }

    /**
     * Reached from the long-press gesture on the list. It is skipped while the activity is
     * finishing and in the spam folder.
     */
    public void showBackgroundSelectionDialog()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            if (!isSpamFolder())
            {
                mChatBackgroundController.showBackgroundSelectionDialog(getActivity(), this, mContactUri);
            }
        }
    }

    /**
     * Resends a file transfer. If it was possible to resend it, the original
     * entry is removed.
     * 
     * @param position
     *            position of the {@link MessageEntry entry} on the
     *            {@link #mAdapter adapter}
     * @param tech
     *            technology for the new entry. Use
     *            {@link FileTransferInfo.Tech#FT_TECH_NONE} to use the technology
     *            of the peer's scheme
     */
    public void resendFileTransfer(int position, FileTransferInfo.Tech tech)
    {
        // Only the first Entry of the list item is resent. With FT_TECH_NONE the transport is
        // derived from the peer URI scheme; otherwise the file transfer tech is mapped to a chat
        // tech. Spam and blocked chats are ignored. The old entry is deleted only when the
        // controller reports that the resend was accepted.
        MessageEntry messageEntry = mAdapter.getItem(position);
        if (messageEntry != null && !isSpamFolder() && !BlackListManager.getInstance().isBlocked(mContactUri))
        {
            Entry entry = messageEntry.getMessages().get(0);

            ChatMessage.Tech chatTech;
            if (tech == FileTransferInfo.Tech.FT_TECH_NONE)
            {
                URIUtils.Schema scheme = URIUtils.Schema.fromString(entry.getPeer().getScheme());
                chatTech = TechUtils.convertSchemeToChatTech(scheme);
            }
            else
            {
                chatTech = TechUtils.toChatTech(tech);
            }

            if (mFileTransferController.resendFileTransfer(this, messageEntry.getMessages().get(0), chatTech))
            {
                // remove entry
                handleEntryDelete(messageEntry);
            }
        }
    }

    public void resendLocation(int position, FileTransferInfo.Tech tech)
    {
        // Same flow as resendFileTransfer, for locations. The item at position is cast to
        // MessageEntryLocation, so callers must pass the position of a location item.
        MessageEntryLocation messageEntry = (MessageEntryLocation) mAdapter.getItem(position);
        if (messageEntry != null && !isSpamFolder() && !BlackListManager.getInstance().isBlocked(mContactUri))
        {
            LocationEntry locationEntry = (LocationEntry) messageEntry.getMessages().get(0);

            ChatMessage.Tech chatTech;
            if (tech == FileTransferInfo.Tech.FT_TECH_NONE)
            {
                URIUtils.Schema scheme = URIUtils.Schema.fromString(locationEntry.getPeer().getScheme());
                chatTech = TechUtils.convertSchemeToChatTech(scheme);
            }
            else
            {
                chatTech = TechUtils.toChatTech(tech);
            }

            if (mLocationController.resendLocation(this, messageEntry.getMessages().get(0), chatTech))
            {
                // remove entry
                handleEntryDelete(messageEntry);
            }
        }
    }

    public void resendYoutube(int position, ChatMessage.Tech tech)
    {
        // The first Entry's ChatMessage is taken from either the group or the single entry type,
        // and its text is sent again as a plain message, because a YouTube share is a URL in a
        // text message.
        MessageEntry messageEntry = mAdapter.getItem(position);

        if (messageEntry != null && !isSpamFolder() && !BlackListManager.getInstance().isBlocked(mContactUri))
        {
            Entry entry = messageEntry.getMessages().get(0);

            ChatMessage im;
            if (entry instanceof GroupChatMessageEntry)
            {
                im = ((GroupChatMessageEntry) entry).getData();
            }
            else
            {
                im = ((ChatMessageEntry) entry).getData();
            }


            ChatMessage.Tech chatTech;
            if (tech == ChatMessage.Tech.TECH_NONE)
            {
                URIUtils.Schema scheme = URIUtils.Schema.fromString(im.getPeer().getScheme());
                chatTech = TechUtils.convertSchemeToChatTech(scheme);
            }
            else
            {
                chatTech = tech;
            }

            // if the chat tech is to be sent via sms, verify default
            // permissions
            if (TechUtils.isXms(tech))
            {
                // For an SMS tech the app must be the default SMS app; otherwise the banner is
                // shown and nothing is sent. When it is the default, any banner still showing is
                // removed.
                if (!KitKatHelper.isDefaultSmsApp(getActivity()))
                {
                    ReportManagerAPI.info(TAG, "resendLocation. Application is not the default SMS app | Discarding message && showBannerKitKatSmsInfo");
                    showBannerKitKatSmsInfo();
                    return;
                }
                else
                {
                    hideBannerKitKatSmsInfo();
                }
            }

            // When the send is accepted, the original entry is deleted so the conversation does
            // not show the message twice.
            if (mChatController.sendTextMessage(im.getContent(), chatTech))
            {
                // remove entry
                handleEntryDelete(messageEntry);
            }
        }
    }

    /**
     * Called from onResume. unsubscribeEvents undoes these steps in reverse order from onPause.
     */
    protected void subscribeEvents()
    {
        ReportManagerAPI.debug(TAG, "subscribeEvents()");
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
        StorageManager.getInstance().subscribeStorageOperations(this);
        mTechSwitchController.resume();
        subscribeContactEvents();
    }

    /**
     * Also stops presence updates for this fragment, which are not subscribed in subscribeEvents.
     */
    protected void unsubscribeEvents()
    {
        ReportManagerAPI.debug(TAG, "unsubscribeEvents()");
        unsubscribeContactEvents();
        mTechSwitchController.pause();
        PresenceManager.getInstance().unsubscribeViewForURIChanges(this);
        StorageManager.getInstance().unsubscribeStorageOperations(this);
        ConfigurationCache.INSTANCE.unsubscribeConfiguration(this);
    }

    /**
     * Resumes the contacts controller for the current URI. Subclasses may override it; it is
     * paired with unsubscribeContactEvents.
     */
    protected void subscribeContactEvents()
    {
        mContactsController.resume(mContactUri);
    }

    protected void unsubscribeContactEvents()
    {
        mContactsController.pause();
    }

    /**
     * Forwards the entries stored by setMessageForward to number. The first stored type chooses
     * the capability service the target must not have blocked. If it is blocked, a dialog is shown
     * whose callback runs this method again. Otherwise the entries are loaded from history and, by
     * type, either joined into one text, sent as a file or sticker, or sent as a location.
     */
    protected void handleForwardNumber(final URI number)
    {
        ReportManagerAPI.debug(TAG, "handleForwardNumber. number=" + number + "; mForwardEntryIds=" + mForwardEntryIds);
        if (number != null && !mForwardEntryIds.isEmpty())
        {
            List<Integer> ids = new ArrayList<Integer>(mForwardEntryIds.keySet());
            // Only one map value is read. HashMap iteration order is unspecified, so if the stored
            // entries have different types, any one of them may be used.
            final int type = mForwardEntryIds.values().iterator().next();

            // service the target must not have blocked for the forwarding
            CapabilityService service;
            // Types map to services as commented. An unlisted type gives null, which skips the
            // block check.
            switch (type)
            {
                case 1: // chat
                    service = CapabilityService.IM;
                    break;
                case 2: // file transfer
                    service = CapabilityService.FILE_TRANSFER;
                    break;
                case 8: // group chat
                    service = CapabilityService.GROUP_CHAT;
                    break;
                case 16: // location
                    service = CapabilityService.FILE_TRANSFER;
                    break;
                case 128: // group file transfer
                    service = CapabilityService.FILE_TRANSFER;
                    break;
                default:
                    service = null;
            }

            if (service != null && BlackListManager.getInstance().isBlocked(number, service))
            {
                // The runnable is run by the blocked-service dialog. It tries again only while the
                // fragment is attached and the activity is not finishing, and it posts the new
                // attempt to the UI thread.
                BlackListUtils.showBlockedServiceDialog(number, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isAdded() && !getActivity().isFinishing())
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    handleForwardNumber(number);
                                }
                            });
                        }
                    }
                }, service);
            }
            else
            {
                // History is queried for the stored ids. When the stored type is 8 the query uses
                // type 1; every other type is passed as it is.
                HistoryAPI.loadHistoryEntries(new HistoryAPI.HistoryLoadedCallback()
                {
                    @Override
                    public void onHistoryLoaded(final List<Entry> list)
                    {
                        ReportManagerAPI.debug(TAG, "onHistoryLoaded. list=" + list);

                        // The type of the first loaded entry decides the branch for the whole
                        // list.
                        Entry entry = list.get(0);
                        switch (entry.getType())
                        {
                            case 1:
                            case 8:
                                // Text entries are joined with a newline between non-blank parts.
                                // Example: 'hi' and 'there' give 'hi\nthere'. The joined text goes
                                // into the intent that opens the group or single chat, chosen by
                                // the target URI.
                                StringBuilder messageText = new StringBuilder();
                                for (Entry e : list)
                                {
                                    ChatMessage chatMessage;

                                    if (!messageText.toString().trim().isEmpty())
                                    {
                                        messageText.append("\n");
                                    }
                                    // group chat
                                    if (entry.getType() == 8)
                                    {
                                        chatMessage = ((GroupChatMessageEntry) e).getData();
                                        messageText.append(((GroupChatMessage) chatMessage).getContent());
                                    }
                                    // single chat
                                    else
                                    {
                                        chatMessage = ((ChatMessageEntry) e).getData();
                                        messageText.append(chatMessage.getContent());
                                    }
                                }
                                if (GroupChatUtils.isGroupChatURI(number))
                                {
                                    getActivity().startActivity(IntentCreator.Chat.openGroupChat(getActivity(), number, messageText.toString()));
                                }
                                else
                                {
                                    getActivity().startActivity(IntentCreator.Chat.openChat(getActivity(), number, messageText.toString(), false));
                                }
                                break;
                            case 2:
                            case 128:
                            {
                                // Only one file transfer or location can be forwarded at a time.
                                // More than one clears the stored ids and stops without sending.
                                if (list.size() > 1)
                                {
                                    ReportManagerAPI.warn(TAG, "handleForwardNumber. Unsupported operation: Support for forwarding multiple FTs");
                                    mForwardEntryIds.clear();
                                    return;
                                }

                                FileTransferInfo ft = ((FileTransferEntry) entry).getData();

                                // Stickers use their own forwarding path in the controller.
                                if (MimeTypeUtils.isStickerType(ft.getFileType()))
                                {
                                    mFileTransferController.handleForwardStickerFileNumber(number, entry);
                                }
                                else
                                {
                                    mFileTransferController.handleForwardFileNumber(number, entry);
                                }
                                break;
                            }
                            case 16:
                                if (list.size() > 1)
                                {
                                    ReportManagerAPI.warn(TAG, "handleForwardNumber. Unsupported operation: Support for forwarding multiple FTs");
                                    mForwardEntryIds.clear();
                                    return;
                                }

                                mLocationController.handleForwardLocationNumber(number, entry);
                                break;
                            default:
                                ReportManagerAPI.warn(TAG, "handleForwardNumber. Unsupported entry type: " + entry.getType());
                                break;
                        }

                        // Clears mForwardEntryIds after a handled forward, so a later picker
                        // result cannot send the same entries again.
                        setMessageForward(null);
                    }
                }, (type == 8) ? 1L : type, ids);
            }
        }
    }

    /*
     * Private Methods
     */
    /**
     * Sets up UI components used in chats (group or individual)
     */
    private void setUIComponents(Bundle savedInstanceState)
    {
        // Builds the generic UI in this order: the input form (hidden in the spam folder), the
        // hidden quick share fragment, the list view with its adapter, and then the subclass
        // parts. Without a view it returns early and leaves mAdapter and mListView null.
        if (getView() == null)
        {
            ReportManagerAPI.warn(TAG, "invalid view, unable to set generic components");
            return;
        }

        if (isSpamFolder())
        {
            getView().findViewById(R.id.inputForm).setVisibility(View.GONE);
        }
        else
        {
            setInputUIComponents();
        }

        setQuickShareFragment();

        // Reference views
        mSurfacePlaceHolder = (SurfaceView) getView().findViewById(R.id.surface);
        mListView = (ListView) getView().findViewById(R.id.chat_list);
        // Items are laid out from the top. Positioning at the bottom is done by scrollConversation
        // after history arrives.
        mListView.setStackFromBottom(false);
        mAdapter = new ChatAdapter(new CopyOnWriteArrayList<MessageEntry>(), this, mListView);
        mListView.setAdapter(mAdapter);
        // Created together with the adapter, because setPendingMessages applies the queued entries
        // to it.
        mPendingMessages = new CopyOnWriteArrayList<>();

        setSpecificUIComponents(savedInstanceState);
    }

    /**
     * The listener wiring waits for the input form's onStart, because handleExternalActions may
     * write text into the form. The state listener unsubscribes itself first, so the wiring runs
     * only once.
     */
    private void setInputUIComponents()
    {
        final ChatInputFormFragment inputFormFragment = setInputFormFragment();
        inputFormFragment.subscribeFragmentStateEvents(new BaseFragment.IFragmentStateListener()
        {
            @Override
            public void onStart()
            {
                inputFormFragment.unsubscribeFragmentStateEvents(this);

                // The action name comes from the ACTION extra, and the whole argument bundle
                // serves as the extras.
                if (getArguments() != null && !getArguments().isEmpty())
                {
                    // Handle external actions once the input form fragment has
                    // started
                    handleExternalActions(getArguments().getString("it.fastweb.tryllo.intent.extra.ACTION"), getArguments());
                }

                // When a touch on the input ends, the tablet sliding pane closes. Each event is
                // also passed to a detector from getGestureDetector. Returning false lets the
                // input itself still receive the touch.
                inputFormFragment.setInputTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // close the sliding pane when the touch ends
                        if (event.getAction() == MotionEvent.ACTION_UP)
                        {
                            if (getParentFragment() != null && getParentFragment() instanceof RecentFragment)
                            {
                                RecentFragment parent = (RecentFragment) getParentFragment();
                                parent.closeSlidingPaneWithDelayed();
                            }
                        }
                        getGestureDetector().onTouchEvent(event);
                        return false;
                    }
                });
                // An opening keyboard or emoticon grid shrinks the list, so the conversation is
                // forced to the bottom.
                inputFormFragment.setKeyboardVisibilityListener(new ChatInputFormFragment.IKeyboardVisibilityListener()
                {
                    @Override
                    public void onKeyboardVisibilityChanged(boolean isVisible)
                    {
                        if (isVisible)
                        {
                            scrollConversation(ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                        }
                    }
                });
                inputFormFragment.setEmoticonGridVisibilityListener(new ChatInputFormFragment.IEmoticonGridVisibilityListener()
                {
                    @Override
                    public void onEmoticonGridVisibilityChanged(boolean isVisible)
                    {
                        if (isVisible)
                        {
                            scrollConversation(ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                        }

                        // The quick share panel sits above the emoticon grid when the grid is
                        // open, so its margin is recomputed on every change of the grid's
                        // visibility.
                        setQuickShareFragmentPosition();
                    }
                });
                inputFormFragment.setSendButtonListener(BaseChatFragment.this);
                inputFormFragment.setShareButtonListener(BaseChatFragment.this);
                inputFormFragment.setQuickShareActionListener(BaseChatFragment.this);
            }
        });
    }

    /**
     * Reuses an input form that already exists, for example after recreation, or adds a new one
     * built from the subclass parameters. The transaction is executed at once so the caller can
     * use the fragment straight away.
     */
    private ChatInputFormFragment setInputFormFragment()
    {
        ChatInputFormFragment inputFormFragment;

        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment f = fragmentManager.findFragmentById(R.id.inputForm);
        if (f == null || !(f instanceof ChatInputFormFragment))
        {
            inputFormFragment = ChatInputFormFragment.newInstance(getInputFormFragmentParams());
            fragmentManager.beginTransaction().replace(R.id.inputForm, inputFormFragment).commit();
            executePendingTransactions(fragmentManager);
        }
        else
        {
            inputFormFragment = (ChatInputFormFragment) f;
        }

        return inputFormFragment;
    }

    /**
     * Adds or reuses the quick share fragment and always leaves it hidden; showQuickShareFragment
     * shows it later. Pending transactions run at once so that findFragmentById finds it.
     */
    private QuickShareFragment setQuickShareFragment()
    {
        QuickShareFragment quickShareFragment;

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment quickShare = fragmentManager.findFragmentById(R.id.quick_share);
        if (quickShare == null || !(quickShare instanceof QuickShareFragment))
        {
            quickShareFragment = QuickShareFragment.newInstance();
            transaction.replace(R.id.quick_share, quickShareFragment);
        }
        else
        {
            quickShareFragment = (QuickShareFragment) quickShare;
        }

        transaction.hide(quickShareFragment).commit();
        executePendingTransactions(fragmentManager);

        return quickShareFragment;
    }

    /**
     * Casts whatever sits in the input container. The result can be null, for example in the spam
     * folder, where no form is added.
     */
    protected ChatInputFormFragment getInputFormFragment()
    {
        return (ChatInputFormFragment) getChildFragmentManager().findFragmentById(R.id.inputForm);
    }

    /**
     * Closes both the emoticon grid and the soft keyboard. Does nothing in the spam folder, which
     * has no form.
     */
    public void hideKeyboards()
    {
        if (!isSpamFolder())
        {
            ChatInputFormFragment inputForm = getInputFormFragment();
            if (inputForm != null)
            {
                inputForm.showEmoticonsGrid(false);
                inputForm.showKeyboard(false);
            }
        }
    }

    /**
     * Queues a short banner on the top rollout bar; tapping it closes the keyboards, scrolls to
     * the bottom and hides the banner. The scroll listener also hides it once the list reaches the
     * bottom. The view setup checks that the fragment is still attached, because the bar
     * configures the view inside a callback.
     */
    public void showBannerNewMessage()
    {
        RolloutBarInfo info = new RolloutBarInfo()
                .setId(RolloutBarInfo.BannerMode.NEW_MESSAGE.ordinal())
                .setRolloutDuration(RolloutBarInfo.RolloutDuration.SHORT)
                .setMultiBarMode(RolloutBarInfo.MultiBarMode.QUEUE)
                .setLayout(R.layout.rollout_text, new RolloutBarInfo.IRolloutViewConfigutator()
                {
                    @Override
                    public void setupView(View view)
                    {
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
                        {
                            return;
                        }

                        ((TextView) view)
                                .setText(R.string.chat_new_message_text);
                        ((TextView) view)
                                .setTextAppearance(getActivity(), BaseActivity.getAttributeId(R.attr.textViewChatTopBanner));
                        view.setBackgroundColor(CompatibilityUtils.getColor(BaseActivity
                                .getAttributeId(R.attr.chatTopBannerBackgroundColor)));
                        view.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                hideKeyboards();
                                scrollConversation(ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                                hideBannerNewMessage();
                            }
                        });
                    }
                });
        showBanner(info);
    }

    private void hideBannerNewMessage()
    {
        hideBanner(RolloutBarInfo.BannerMode.NEW_MESSAGE);
    }

    /**
     * Uses HIDE multi-bar mode and has no click action. refreshedCapabilities hides it on any
     * capabilities refresh, and onTextMessageSent shows it for a non-XMS send while the control
     * manager is not registered.
     */
    protected void showBannerNotConnected()
    {
        RolloutBarInfo info = new RolloutBarInfo()
                .setId(RolloutBarInfo.BannerMode.NOT_CONNECTED.ordinal())
                .setRolloutDuration(RolloutBarInfo.RolloutDuration.SHORT)
                .setMultiBarMode(RolloutBarInfo.MultiBarMode.HIDE)
                .setLayout(R.layout.rollout_text, new RolloutBarInfo.IRolloutViewConfigutator()
                {
                    @Override
                    public void setupView(View view)
                    {
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
                        {
                            return;
                        }

                        ((TextView) view)
                                .setText(R.string.chat_not_connected_text);
                        ((TextView) view)
                                .setTextAppearance(getActivity(), BaseActivity.getAttributeId(R.attr.textViewChatTopBanner));
                        view.setBackgroundColor(CompatibilityUtils.getColor(BaseActivity
                                .getAttributeId(R.attr.chatTopBannerBackgroundColor)));
                        view.setOnClickListener(null);
                    }
                });
        showBanner(info);
    }

    protected void hideBannerNotConnected()
    {
        hideBanner(RolloutBarInfo.BannerMode.NOT_CONNECTED);
    }

    /**
     * Shown by subclasses. It has the same look as the other text banners and is queued like the
     * new-message banner.
     */
    protected void showBannerNoDisplayNotifications()
    {
        RolloutBarInfo info = new RolloutBarInfo()
                .setId(RolloutBarInfo.BannerMode.NO_DISPLAY_NOTIFICATIONS.ordinal())
                .setRolloutDuration(RolloutBarInfo.RolloutDuration.SHORT)
                .setMultiBarMode(RolloutBarInfo.MultiBarMode.QUEUE)
                .setLayout(R.layout.rollout_text, new RolloutBarInfo.IRolloutViewConfigutator()
                {
                    @Override
                    public void setupView(View view)
                    {
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
                        {
                            return;
                        }

                        ((TextView) view).setText(R.string.group_chat_no_display_notification);
                        ((TextView) view).setTextAppearance(getActivity(), BaseActivity.getAttributeId(R.attr.textViewChatTopBanner));
                        view.setBackgroundColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.chatTopBannerBackgroundColor)));
                        view.setOnClickListener(null);
                    }
                });
        showBanner(info);
    }

    protected void hideBannerNoDisplayNotifications()
    {
        hideBanner(RolloutBarInfo.BannerMode.NO_DISPLAY_NOTIFICATIONS);
    }

    /**
     * Show a global banner to the user, informing that the app is not the
     * default while verifying in KitKat SMS some action
     */
    public void showBannerKitKatSmsInfo()
    {
        // Stays until it is hidden, and its view configurator comes from ChatUtils.
        // updateKitKatBar and the SMS resend paths show it when the app is not the default SMS
        // app.
        RolloutBarInfo info = new RolloutBarInfo()
                .setId(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO.ordinal())
                .setRolloutDuration(RolloutBarInfo.RolloutDuration.PERMANENT)
                .setMultiBarMode(RolloutBarInfo.MultiBarMode.HIDE)
                .setLayout(R.layout.rollout_text, ChatUtils.getKitkatBannerViewConfigutator(getActivity(), R.id.rolloutBarTop));
        showBanner(info);
    }

    /**
     * Hides a global banner informing the user that the app is not the default
     * while verifying in KitKat SMS some action
     */
    public void hideBannerKitKatSmsInfo()
    {
        hideBanner(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO);
    }

    /**
     * All banners use the single top rollout bar. Without a view, the request is dropped.
     */
    private void showBanner(RolloutBarInfo info)
    {
        if (getView() != null)
        {
            RolloutBar rbTop = (RolloutBar) getView().findViewById(R.id.rolloutBarTop);
            rbTop.show(info);
        }
    }

    /**
     * Hides only when the given mode is the bar on screen, matched by the enum ordinal that the
     * show methods set as the id. A banner of that mode that is queued but not on screen stays in
     * the queue.
     */
    private void hideBanner(RolloutBarInfo.BannerMode toHide)
    {
        if (getView() != null)
        {
            RolloutBar rbTop = (RolloutBar) getView().findViewById(R.id.rolloutBarTop);
            int currentBarId = rbTop.getCurrentBarId();
            if (toHide.ordinal() == currentBarId)
            {
                rbTop.removeFromQueue(toHide.ordinal());
                rbTop.hide();
            }
        }
    }

    /**
     * The typing indicator is the last adapter item; if that item is not a MessageEntryIsTyping,
     * nothing happens. The update runs on the UI thread because the caller may be on another
     * thread, and it hides the input's character counter while someone is typing.
     */
    protected void showIsTyping(final CharSequence typingParticipants, final String typingText)
    {
        if (getActivity() == null || getActivity().isFinishing() || isSpamFolder()
                || mAdapter.isEmpty())
        {
            return;
        }

        // get last item from list
        final MessageEntry entry = mAdapter.getItem(mAdapter.getCount() - 1);
        if (entry instanceof MessageEntryIsTyping)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((MessageEntryIsTyping) entry).show(typingParticipants, typingText);
                    mAdapter.notifyDataSetChanged();
                    getInputFormFragment().setCharCounterAvailable(false);
                }
            });
        }
    }

    /**
     * Mirror of showIsTyping. It hides the indicator in the last item and leaves the character
     * counter as it is.
     */
    protected void hideIsTyping()
    {
        if (getActivity() == null || getActivity().isFinishing() || isSpamFolder()
                || mAdapter.isEmpty())
        {
            return;
        }

        // get last item from list
        final MessageEntry entry = mAdapter.getItem(mAdapter.getCount() - 1);
        if (entry instanceof MessageEntryIsTyping)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ((MessageEntryIsTyping) entry).hide();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Tries to hide the emoticons grid
     * 
     * @return <code>{@link Boolean#TRUE true}</code> if the grid was visible and
     *         got hidden. <code>{@link Boolean#FALSE}</code> otherwise
     */
    private boolean hideEmoticonGrid()
    {
        // Used by back handling and the share button. The return value tells handleKeyUp whether
        // back was consumed.
        boolean hidden = false;

        if (!isSpamFolder())
        {
            ChatInputFormFragment inputForm = getInputFormFragment();
            if (inputForm.isEmoticonGridVisible())
            {
                inputForm.showEmoticonsGrid(false);
                hidden = true;
            }
        }

        return hidden;
    }

    /**
     * Set once from the IS_SPAM_FOLDER argument. Spam chats have no input form and a reduced
     * options menu.
     */
    public boolean isSpamFolder()
    {
        return mIsSpamFolder;
    }

    /**
     * Image loading pauses during a fling and resumes in any other scroll state. Reaching the
     * bottom hides the new-message banner.
     */
    private AbsListView.OnScrollListener createConversationListScrollListener()
    {
        return new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                {
                    if (mImageFetcher != null)
                    {
                        mImageFetcher.setPauseWork(true);
                    }
                }
                else
                {
                    if (mImageFetcher != null)
                    {
                        mImageFetcher.setPauseWork(false);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (isListViewOnBottom())
                {
                    hideBannerNewMessage();
                }
            }

        };
    }

    /**
     * A tap on the list closes the keyboards, and a long press opens the background selection
     * dialog with haptic feedback. Every other gesture returns false, so the list still handles
     * its own scrolling.
     */
    private GestureDetector createConversationListGestureDetector()
    {
        return new GestureDetector(getActivity(), new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                hideKeyboards();

                return false;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
                mListView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showBackgroundSelectionDialog();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                return false;
            }
        });
    }

    /**
     * The detector is created once per listener and reused across events, so gestures that span
     * several events, such as a long press, can be recognised. Returning false leaves each event
     * to the ListView.
     */
    private View.OnTouchListener createConversationListTouchListener()
    {
        final GestureDetector conversationListGestureDetector = createConversationListGestureDetector();
        return new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                conversationListGestureDetector.onTouchEvent(event);
                return false;
            }
        };
    }

    /**
     * Opening the share menu closes the emoticon grid.
     */
    @Override
    public void shareButtonClickListener()
    {
        hideEmoticonGrid();
    }

    /**
     * A detector that returns true from onDown and onScroll. A fling counts when the finger moved
     * down by more than 10 pixels with a horizontal speed above 10, and the keyboards then close
     * after 100 ms.
     */
    private GestureDetector getGestureDetector()
    {
        return new GestureDetector(getActivity(), new GestureDetector.OnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e)
            {
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e)
            {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                boolean consumed = false;
                if (getActivity() != null)
                {
                    // Example: a move from y=100 to y=150 with velocityX 40 passes the test, while
                    // an upward move never does.
                    if (e2.getY() - e1.getY() > 10 && Math.abs(velocityX) > 10)
                    {
                        if (getActivity() != null)
                        {
                            getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    new Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                                hideKeyboards();
                                        }
                                    }, 100);
                                }
                            });
                        }
                        consumed = true;
                    }
                }
                return consumed;
            }

            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }
        });
    }

    /**
     * Stores the action on the file transfer controller, then opens the matching camera, picker or
     * dialog. Media size and the XMS flag follow the current tech: SMS techs get a small photo and
     * an XMS video recording. The request codes chosen here come back in onActivityResult.
     */
    @Override
    public void startShare(ChatValues.ShareAction shareAction)
    {
        if (shareAction != null)
        {
            mFileTransferController.setLastShareAction(shareAction);
            switch (shareAction)
            {
                case PHOTO:
                {
                    ChatMessage.Tech tech = mTechSwitchController.getTech();
                    mFileTransferController.startCameraPhoto(getActivity(), TechUtils.isXms(tech)
                            ? FileTransferValues.MediaSize.SMALL
                            : FileTransferValues.MediaSize.ORIGINAL);
                    break;
                }
                case VIDEO:
                {
                    ChatMessage.Tech tech = mTechSwitchController.getTech();
                    mFileTransferController.startCameraVideo(
                            getActivity(), tech == ChatMessage.Tech.TECH_XMS || tech == ChatMessage.Tech.TECH_XMSoIP);
                    break;
                }
                case FILE:
                    openFileBrowser(shareAction, 5);
                    break;
                case FILE_DROPBOX:
                    startActivityForResult(IntentCreator.CloudStorage.shareFromDropboxFileBrowser(), 29);
                    break;
                case YOUTUBE_VIDEO:
                    startActivityForResult(IntentCreator.Social.openYoutubeVideoSearch(getActivity()), 32);
                    break;
                case GOOGLE_IMAGES:
                    startActivityForResult(IntentCreator.Social.openGoogleImagesSearch(getActivity()), 33);
                    break;
                case GALLERY:
                case IMAGE_FILE:
                    openFileBrowser(shareAction, 48);
                    break;
                case VIDEO_FILE:
                    openFileBrowser(shareAction, 49);
                    break;
                case SKETCH:
                    // A sketch needs permission to write external storage; without it, the
                    // permission failure message is shown instead.
                    if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        showShareSketchDialog();
                    else
                        PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    break;
                case LOCATION:
                    mLocationController.startLocationShare(getActivity(), BaseChatFragment.this, null, LocationValues.LocationMode.MODE_CURRENT_LOCATION);
                    break;
                case AUDIO_FILE:
                    showShareAudioDialog();
                    break;
                case VCARD:
                    // Contacts picker in pick mode; its result returns with code 11 to the vCard
                    // controller.
                    ContactListData.Builder builder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_CONTACT);
                    startActivityForResult(IntentCreator.Contacts.picker(getActivity(), builder.build(), ContactValues.ContactsListFilter.ANDROID_ALL), 11);
                    break;
                case STICKER:
                    startActivityForResult(IntentCreator.Store.openStickerList(getActivity()), 20);
                    break;
                case NONE:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unhandled ShareAction yype: " + shareAction);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * During a VoIP call the recording choice is not offered and the file browser opens directly.
     * Otherwise the user chooses between recording and picking a sound.
     */
    private void showShareAudioDialog()
    {
        if (CallsManager.getInstance().isOnVoipCall())
        {
            openFileBrowser(ChatValues.ShareAction.AUDIO_FILE, 47);
        }
        else
        {
            DialogParams.Builder builder = new DialogParams.Builder(
                    DialogParams.CustomDialogType.DIALOG_LIST,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("File transfer audio")
                    .title(getString(R.string.chat_share_audio))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogShareAudioIcon));
            builder.addItem(getString(R.string.chat_share_audio_record), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);

                    ChatMessage.Tech tech = mTechSwitchController.getTech();
                    mFileTransferController.startAudioRecorder(getActivity(), tech == ChatMessage.Tech.TECH_XMS || tech == ChatMessage.Tech.TECH_XMSoIP);
                }
            });
            builder.addItem(getString(R.string.chat_share_audio_pick_sound), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    openFileBrowser(ChatValues.ShareAction.AUDIO_FILE, 47);
                }
            });
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * Offers a blank sketch, a gallery image that returns with code 25 and, when the device has a
     * camera, a camera photo. While a call is using the camera, the camera item is added with a
     * null action.
     */
    private void showShareSketchDialog()
    {
        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer sketch")
                .title(getString(R.string.chat_share_sketch))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareSketchIcon));
        builder.addItem(getString(R.string.camera_sketch_share_solid_color), new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                mFileTransferController.startSketch("");
            }
        });
        builder.addItem(getString(R.string.camera_sketch_share_gallery), new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                openFileBrowser(ChatValues.ShareAction.SKETCH, 25);
            }
        });
        if (Camera.getNumberOfCameras() > 0)
        {
            final boolean isTakePhotoEnabled = !CallUtils.isCameraInUseOnCall();
            builder.addItem(getString(R.string.camera_sketch_share_camera), isTakePhotoEnabled ? new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    mFileTransferController.startSketchFromCameraImage();
                }
            } : null);
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * The click state is kept in this field and mirrored onto the action bar when one exists.
     * enableClicks reverses it, and onResume always calls enableClicks.
     */
    public void disableClicks()
    {
        mClicksEnabled = false;
        if (getActionBar() != null)
        {
            getActionBar().disableClickEvents();
        }
    }
    
    public void enableClicks()
    {
        mClicksEnabled = true;
        if (getActionBar() != null)
        {
            getActionBar().enableClickEvents();
        }
    }
    
    public boolean areClicksEnabled()
    {
        return mClicksEnabled;
    }

    @Override
    public void onConfigurationUpdated(com.dortatra.wcl.Configuration config, boolean isLocal)
    {
        //no use
    }

    /**
     * Returns false, so the long click is not consumed here. showLongClickDialog builds the
     * options menu for a given position.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {

        return false; 
    }

    /**
     * Builds the options for the item at position and shows them as a list dialog with id 'Chat
     * options', which onPause dismisses. Nothing opens when there are no options or multiple
     * delete mode is active.
     */
    public void showLongClickDialog(int position)
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,"onItemLongClick position=" + position + ";message=" + mAdapter.getItem(position));
        List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = getLongClickOptions(mAdapter.getItem(position));

        if (options.isEmpty() || isDeleteMultipleActive())
             return;

        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Chat options")
                .title(getString(R.string.chat_dialog_title_long_action))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon));
        for (ChatOptionChooserAdapter.ChatOptionChooserItem option : options)
        {
            builder.addItem(option.title, option.action);
        }
        DialogManager.createDialog(builder.build());
    }

    /**
     * Collects menu items in a fixed order. Type-specific items for single-entry items come first,
     * then copy and forward for texts, then file transfer forward, SMS and decline, then subclass
     * items, delete, details, and copy link for YouTube texts. Spam or blocked chats lose resend,
     * forward and subclass items. Only the first Entry decides which types apply.
     */
    private List<ChatOptionChooserAdapter.ChatOptionChooserItem> getLongClickOptions(final MessageEntry messageEntry)
    {
        final List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = new ArrayList<ChatOptionChooserAdapter.ChatOptionChooserItem>();
        // An item with no entries gets no options at all, not even delete.
        if (messageEntry.getMessages() == null || messageEntry.getMessages().isEmpty())
        {
            return options;
        }

        // blocked conversations should have limited options from those spammed
        boolean isSpamOrBlocked = isSpamFolder() || BlackListManager.getInstance().isBlocked(mContactUri);

        final Entry entry = messageEntry.getMessages().get(0);
        if (entry == null)
        {
            return options;
        }

        // Options only available for single message entries
        if (messageEntry.getMessages() != null && messageEntry.getMessagesCount() == 1)
        {
            /* BEGIN - File Transfer Options */

            // The file transfer was received
            if (entry.getType() == 2)
            {
                // Reference file transfer content
                FileTransferInfo ft = ((FileTransferEntry) entry).getData();

                // If it is not an audio media transfer add the open option
                if (!MimeTypeUtils.isAudioMediaType(ft.getFileType()))
                {
                    // This block runs only for items with exactly one entry. Type 2 is cast to
                    // FileTransferEntry; this block and the type 128 one below add open for
                    // non-audio files, Facebook share for non-stickers up to 12582912 bytes (12 ×
                    // 1024 × 1024) inclusive, and a Dropbox save.
                    mFileTransferController.addFileTransferOpenFileOption(this, options, entry);
                }

                // If it is not a sticker and does not exceed the
                // Facebook maximum file size allow to be shared on Facebook
                if (
                    // Not a sticker
                    !MimeTypeUtils.isStickerType(ft.getFileType())
                    &&
                    // Maximum file size
                    12582912L >= ft.getFileSize()) {
                    mFileTransferController.addFileTransferShareOnFacebookFileOption(options, entry);
                }

                // Add the save to Dropbox option
                mFileTransferController.addFileTransferSaveToDropboxFileOption(options, entry);
            }

            // Same options for type 128 entries, except that the open item goes through the group
            // variant.
            if (entry.getType() == 128)
            {
                // Reference file transfer content
                FileTransferInfo ft = ((FileTransferEntry) entry).getData();

                // If it is not an audio media transfer add the open option
                if (!MimeTypeUtils.isAudioMediaType(ft.getFileType()))
                {
                    mFileTransferController.addGroupFileTransferOpenFileOption(this, options, entry);
                }

                // If it is not a sticker and does not exceed the
                // Facebook maximum file size allow to be shared on Facebook
                if (

                    // Not a sticker
                    !MimeTypeUtils.isStickerType(ft.getFileType())
                    &&

                    // Maximum file size
                    12582912L >= ft.getFileSize())
                {
                    mFileTransferController.addFileTransferShareOnFacebookFileOption(options, entry);
                }

                // Add the save to Dropbox option
                mFileTransferController.addFileTransferSaveToDropboxFileOption(options, entry);
            }

            // A location can be opened when it is outgoing or fully transferred. The open action
            // labels the map with the location's label; with no label it uses the contact's
            // formatted name for incoming and the 'me' string for outgoing.
            if (entry.getType() == 16)
            {
                final Location location = ((LocationEntry) entry).getData();
                // Group chat association
                if (location != null && !location.isIncoming() && GroupChatUtils.isGroupChatURI(location.getPeer()))
                {
                    addGroupLocationDetail(options, entry);
                }

                if (location != null
                        && (!location.isIncoming() || FileTransferUtils.isTransferred(location)))
                {
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_list_dialog_open),
                            new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    DialogManager.dismissDialog(dialog);

                                    String label = location.getLocationLabel() != null
                                            ? location.getLocationLabel().trim()
                                            : "";
                                    if (TextUtils.isEmpty(label))
                                    {
                                        if (location.isIncoming())
                                        {
                                            // if incoming try to fetch name from
                                            // stored source
                                            ContactNameFormatter.Params params = new ContactNameFormatter.Params()
                                                    .setPeer(mContactUri);
                                            label = ContactNameFormatter.start(params).toString();
                                        }
                                        else
                                        {
                                            label = getString(R.string.location_me);
                                        }
                                    }
                                    startActivityForResult(IntentCreator.Location.openLocation(getActivity(), label, location), 27);
                                }
                            }));

                    // Navigation is offered only when some app handles the intent. The check is
                    // repeated on selection, and if it fails then a toast is shown.
                    final Intent i = IntentCreator.Location.startNavigation(location.getLatitude(), location.getLongitude());
                    if (Utils.hasActivityForIntent(i))
                    {
                        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.location_navigate_to),
                                new ICustomDialogAction()
                                {
                                    @Override
                                    public void onSelection(DialogFragment dialog)
                                    {
                                        if (Utils.hasActivityForIntent(i))
                                        {
                                            startActivityForResult(i, 27);
                                        }
                                        else
                                        {
                                            Toast.makeText(getActivity(), R.string.contacts_action_cannot_be_started, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }));
                    }
                }
            }

            // The options in this block apply only to messages this user sent.
            if (!entry.isIncoming())
            {
                // Text resend options are hidden for spam or blocked chats and for YouTube links,
                // which get copy link instead.
                if (entry.getType() == 1)
                {
                    /* BEGIN - Chat Options */
                    if (!(
                                    isSpamOrBlocked
                                 ||

                                     // Youtube links have their own options
                                     YoutubeClient.isYoutubeVideoUrl(entry.getTextPreview())
                             ))
                    {
                        final ChatMessage im = ((ChatMessageEntry) entry).getData();

                        // A failed message can be resent over its own tech. When the send is
                        // accepted, the failed copy is deleted.
                        if (im.getState() == ChatMessage.State.STATE_FAILED)
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_resend), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    if (mChatController.sendTextMessage(im.getContent(), im.getTech()))
                                    {
                                        // remove entry
                                        handleEntryDelete(messageEntry);
                                    }
                                }
                            }));
                        }

                        // Resend as another tech
                        if (    // Failed
                            im.getState() == ChatMessage.State.STATE_FAILED ||

                            // Pending
                            im.getState() == ChatMessage.State.STATE_PENDING ||
                            
                            // Timeout
                            im.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT ||
                            
                            // Sent but timed out or ignored
                            (  im.getState() == ChatMessage.State.STATE_SENT &&
                               (
                                   im.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT
                                   ||
                                   im.getTimeoutState() == ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE
                               ))

                            )
                        {
                            // Other transports are offered when the message failed, is pending,
                            // timed out, or was sent but timed out or ignored. Resend as chat
                            // appears unless the message already used IM.
                            if (im.getTech() != ChatMessage.Tech.TECH_IM)
                            {
                                options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_resend_as_chat_message), new ICustomDialogAction()
                                {
                                    @Override
                                    public void onSelection(DialogFragment dialog)
                                    {
                                        if (mChatController.sendTextMessage(im.getContent(), ChatMessage.Tech.TECH_IM))
                                        {
                                            // remove entry
                                            handleEntryDelete(messageEntry);
                                        }
                                    }
                                }));
                            }

                            // resend as sms if current is not XMS and is not a group chat message
                            if ( !TechUtils.isXms(im.getTech()) &&
                                 // Can send SMS
                                 SelfCapabilities.isSMSEnabled() &&
                                 // Not a group chat
                                 !GroupChatUtils.isGroupChatURI(im.getPeer()) )
                            {
                                // Resend as SMS needs a non-XMS original, SMS enabled and a
                                // single-contact peer. Without native SMS the message is sent at
                                // once; with native SMS the app must be the default SMS app,
                                // otherwise the banner is shown and nothing is sent.
                                options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_resend_as_sms), new ICustomDialogAction()
                                {
                                    @Override
                                    public void onSelection(DialogFragment dialog)
                                    {
                                        if (!SelfCapabilities.isNativeSMSAvailable())
                                        {
                                            if (mChatController.sendTextMessage(im.getContent(), TechUtils.getXmsTech()))
                                            {
                                                // remove entry
                                                handleEntryDelete(messageEntry);
                                            }
                                        }
                                        else
                                        {
                                            if (KitKatHelper.isDefaultSmsApp(getActivity()))
                                            {
                                                hideBannerKitKatSmsInfo();
                                                if (mChatController.sendTextMessage(im.getContent(), TechUtils.getXmsTech()))
                                                {
                                                    // remove entry
                                                    handleEntryDelete(messageEntry);
                                                }
                                            }
                                            else
                                            {
                                                ReportManagerAPI.info(TAG, "sendMessage. Application is not the default SMS app. Discarding message.");
                                                showBannerKitKatSmsInfo();
                                                return;
                                            }
                                        }
                                    }
                                }));
                            }
                        }
                    }

                    /* END - Chat Options */
                }

                // File transfers in a group chat get only the subclass detail hook. In single
                // chats, resend as chat is offered only when the transfer did not use IM and has
                // failed or expired; the negated condition reads as not (IM or not
                // failed/expired).
                if (entry.getType() == 2)
                {
                    // Its a group chat ft
                    if (GroupChatUtils.isGroupChatURI(entry.getPeer()))
                    {
                        // Group chat association
                        addGroupFileTransferDetail(options, entry);
                    }
                    else
                    {
                        final FileTransferInfo ft = ((FileTransferEntry) entry).getData();
                        final ChatMessage.Tech tech = TechUtils.toChatTech(ft.getTech());

                        if (!(
                                tech == ChatMessage.Tech.TECH_IM
                                        ||
                                        // Not failed or expired
                                        !(ft.getState() == FileTransferInfo.State.FT_STATE_FAILED ||
                                                ft.getState() == FileTransferInfo.State.FT_STATE_EXPIRED
                                        )
                        ))
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_resend_as_chat_message), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    if (mFileTransferController.resendFileTransfer(BaseChatFragment.this, messageEntry.getMessages().get(0), ChatMessage.Tech.TECH_IM))
                                    {
                                        // remove entry
                                        handleEntryDelete(messageEntry);
                                    }
                                }
                            }));
                        }

                        // Resend as MMS appears when the transfer is not already XMS and file
                        // transfer to offline users is available. The controller builds the item,
                        // and the callback deletes the old entry on success.
                        if (!(
                                // resend as mms if current is not XMS
                                ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS ||
                                        // Can send MMS
                                        !SelfCapabilities.isFileTransferToOfflineAvailable()
                        ))
                        {
                            mFileTransferController.addResendFTAsMMSOption(this, options, entry, new IActionSuccess()
                            {
                                @Override
                                public void onSuccess()
                                {
                                    // remove entry
                                    handleEntryDelete(messageEntry);
                                }
                            });
                        }
                    }
                    /* END - File Transfer Options */
                }

                if (entry.getType() == 16)
                {
                    // Not a group chat location
                    if (!GroupChatUtils.isGroupChatURI(entry.getPeer())) {

                        // Locations in single chats get the same two resend choices as file
                        // transfers, through the location controller.
                        final Location location = ((LocationEntry) entry).getData();

                        /* BEGIN - Location Options */
                        final ChatMessage.Tech tech = TechUtils.toChatTech(location.getTech());

                        if (!(
                                tech == ChatMessage.Tech.TECH_IM
                                        ||
                                        // Not failed or expired
                                        !(location.getState() == FileTransferInfo.State.FT_STATE_FAILED ||
                                                location.getState() == FileTransferInfo.State.FT_STATE_EXPIRED
                                        )
                        )) {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_resend_as_chat_message), new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    if (mLocationController.resendLocation(BaseChatFragment.this, messageEntry.getMessages().get(0), ChatMessage.Tech.TECH_IM)) {
                                        // remove entry
                                        handleEntryDelete(messageEntry);
                                    }
                                }
                            }));
                        }

                        if (!(
                                // resend as mms if current is not XMS
                                location.getTech() == FileTransferInfo.Tech.FT_TECH_XMS ||
                                        // Can send MMS
                                        !SelfCapabilities.isFileTransferToOfflineAvailable()
                        )) {
                            mLocationController.addResendLocationAsMMSOption(this, mChatController, options, entry, new IActionSuccess() {
                                @Override
                                public void onSuccess() {
                                    // remove entry
                                    handleEntryDelete(messageEntry);
                                }
                            });
                        }
                        /* END - Location Options */
                    }
                }

                // Outgoing group file transfers get only the subclass detail hook here.
                if (entry.getType() == 128)
                {
                    // Group chat association
                    addGroupFileTransferDetail(options, entry);
                }

                // Group texts get the detail hook first, then resend when the chat is not spam or
                // blocked and either the message failed or every participant failed.
                if (entry.getType() == 8)
                {
                    // Group chat association
                    addGroupMessageDetail(options, entry);

                    final GroupChatMessage im = ((GroupChatMessageEntry) entry).getData();

                    if (!( isSpamOrBlocked || !(
                            im.getState() == ChatMessage.State.STATE_FAILED ||
                                    isGroupChatMessageEntryFailedToAllParticipants(im)
                    )))
                    {
                        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_resend), new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                if (mChatController.sendGroupTextMessage(im.getContent()))
                                {
                                    // remove entry
                                    handleEntryDelete(messageEntry);
                                }
                            }
                        }));
                    }
                }
            }
        }

        // Copy and forward are offered for single or group texts whose content is not a YouTube
        // link. Copy joins the content of every entry in the item with newlines, so a grouped item
        // copies all of its lines in order.
        if (
                (entry.getType() == 1 &&
                    ((ChatMessageEntry) entry).getData() != null &&
                    // Not a youtube link
                    !YoutubeClient.isYoutubeVideoUrl(((ChatMessageEntry) entry).getData().getContent()))

                ||

                (entry.getType() == 8 &&
                    ((GroupChatMessageEntry) entry).getData() != null &&
                    // Not a youtube link
                    !YoutubeClient.isYoutubeVideoUrl(((GroupChatMessageEntry) entry).getData().getContent()))
           )
        {
            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_copy_text), new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    String messageText = null;
                    final List<Entry> messages = messageEntry.getMessages();
                    for (int i = 0; i < messages.size(); i++)
                    {
                        ChatMessage message;
                        if (messages.get(i) instanceof ChatMessageEntry){
                            message = ((ChatMessageEntry)messages.get(i)).getData();
                        }else{
                            message = ((GroupChatMessageEntry)messages.get(i)).getData();
                        }
                        if (i == 0)
                        {
                            messageText = "";
                        }
                        else
                        {
                            messageText += "\n";
                        }
                        messageText += (message).getContent();
                    }
                    Utils.copyToClipboard(messageText);

                }
            }));

            if (!isSpamOrBlocked)
            {
                // Forward stores the item's entries first. The phone number picker then returns
                // with code 13, which leads to handleForwardNumber.
                options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_forward), new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        // before to forward, set message to be forwarded
                        setMessageForward(messageEntry);
                        ContactListData.Builder builder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_PHONE_NUMBER);
                        Intent intent = IntentCreator.Contacts.picker(getActivity(), builder.build());
                        startActivityForResult(intent, 13);
                    }
                }));
            }
        }

        /* BEGIN - File Transfer Forward Options */
        if (!isSpamOrBlocked && (entry.getType() == 2 || entry.getType() == 128))
        {
            // Both file transfer types can be forwarded and sent as SMS unless the chat is spam or
            // blocked. An incoming transfer still waiting to be accepted can also be declined.
            mFileTransferController.addFileTransferForwardOption(options, entry, messageEntry);
            mFileTransferController.addFileSendAsSMSOption(options, entry, messageEntry, this);

            //Decline the file transfer
            FileTransferInfo ft = ((FileTransferEntry) entry).getData();
            if(ft.isIncoming() && ft.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT){
                mFileTransferController.addFileTransferDeclineOption(options, entry, this);
            }
        }
        /* END - File Transfer Forward Options */

        if (!isSpamOrBlocked)
        {
            // Subclass options come after the common ones and before delete.
            createSpecificLongClickDialog(options, messageEntry);
        }

        // Delete is always added, also in spam and blocked chats.
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.chat_dialog_delete), new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                showDeleteConfirmationDialog(messageEntry, R.string.chat_dialog_delete, R.string.chat_dialog_delete_confirmation);
            }
        }));

        // Both file transfer types also get a details item after delete.
        if (entry.getType() == 2 || entry.getType() == 128)
        {
            mFileTransferController.addFileTransferDetailsOption(options, entry);
        }

        if (    ( (entry.getType() == 1 || entry.getType() == 8) &&
                        // do not share empty messages
                        !TextUtils.isEmpty(entry.getTextPreview()) &&

                        // has youtube url to share
                        YoutubeClient.isYoutubeVideoUrl(entry.getTextPreview()) )
           )
        {
            // YouTube texts copy their preview text to the clipboard directly, with a fixed clip
            // label.
            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getString(R.string.copy_link), new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    final String message = entry.getTextPreview();
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", message);
                    clipboard.setPrimaryClip(clip);
                }
            }));
        }
        return options;
    }

    /**
     * Checks if a sent {@link GroupChatMessage} has
     * {@link ChatMessage.State#STATE_FAILED} for all participants
     * 
     * @param message
     *            {@link GroupChatMessage} to be checked
     * @return <code>{@link Boolean#TRUE true}</code> if the message is
     *         failed for all participants. <code>{@link Boolean#FALSE false}</code> otherwise
     */
    private boolean isGroupChatMessageEntryFailedToAllParticipants(GroupChatMessage message)
    {
        // Only a message marked as sent, with no partial display or delivery state, is checked;
        // after that, every participant state must be FAILED. An empty participant map returns
        // true, because the loop finds no state that differs.
        if (message.getState() != ChatMessage.State.STATE_SENT
                || message.getDisplayPartialState() != GroupChatMessage.PartialDisplayState.NONE
                || message.getDeliverPartialState() != GroupChatMessage.PartialDeliverState.NONE)
        {
            return false;
        }

        // if all participants have failed state, return true
        final Map<URI, Pair<ChatMessage.State, Date>> participantsState = message
                .getParticipantsStates();
        for (Map.Entry<URI, Pair<ChatMessage.State, Date>> entry : participantsState.entrySet())
        {
            final ChatMessage.State state = entry.getValue().first;
            if (state != ChatMessage.State.STATE_FAILED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Subclasses append their own options to the list. getLongClickOptions does not call this for
     * spam or blocked chats.
     */
    protected abstract void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options,
            MessageEntry messageEntry);

    /**
     * This method should add a long click option for viewing Group Message
     * Details into the {@code options} parameter.<br>
     * By default this option will <b>not</b> be displayed. This is a hook that
     * allows you to display the Group Message Details track of a message
     * delivery
     * 
     * @param options
     *            the list options available on item {@code messageEntry}
     * @param entry
     *            the {@link Entry} being used as basis for the
     *            {@code messageEntry}
     */
    protected void addGroupMessageDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry)
    {
        // For overriding
    }

    /**
     * This method should add a long click option for viewing Group Location
     * Details into the {@code options} parameter. This is only called for
     * outgoing locations sent to the Group.
     * <br>
     * By default this option will <b>not</b> be displayed. This is a hook that
     * allows you to display the Group Location Details track of a location
     * delivery
     * 
     * @param options
     *            the list options available on item {@code messageEntry}
     * @param entry
     *            the {@link Entry} being used as basis for the
     *            {@code messageEntry}
     */
    protected void addGroupLocationDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry)
    {
        // For overriding
    }

    /**
     * This method should add a long click option for viewing Group File
     * Transfer Details into the {@code options} parameter. <br>
     * By default this option will <b>not</b> be displayed. This is a hook that
     * allows you to display the Group File Transfer Details events of a file
     * transfer like Delivery, Received, Failed.
     * 
     * @param options
     *            the list of the available options on item {@code messageEntry}
     * @param entry
     *            the Entry being used as basis for the {@code messageEntry}
     */
    protected void addGroupFileTransferDetail(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, Entry entry)
    {
        // For overriding
    }

    /**
     * Method that should be implemented to define what types of file transfer
     * are available on the group chat.
     * 
     * @return true if File Transfer is available for a group chat, false
     *         otherwise
     */
    protected boolean isFileTransferAvailableOnGroupChat()
    {
        // Default for subclasses that do not override it: file transfer counts as unavailable in
        // group chats.
        return false;
    }

    /**
     * Shared by single and multiple delete. On confirm, an active delete mode deletes the selected
     * set and does not use messageEntry, which the multiple path passes as null. Otherwise the
     * single item is deleted, and an audio item's player is stopped first.
     */
    private void showDeleteConfirmationDialog(final MessageEntry messageEntry, int title, int message)
    {
        if (!isAdded() || isDetached())
        {
            return;
        }

        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete confirmation")
                .icon(BaseActivity.getAttributeId(R.attr.customDialogChatListIcon))
                .title(getString(title))
                .message(getString(message))
                .addButton(getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                    }
                })
                .addButton(getString(R.string.dialog_delete), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);

                        if (isDeleteMultipleActive())
                        {
                            handleDeleteElements();
                        }
                        else
                        {
                            if (messageEntry instanceof MessageEntryAudio)
                            {
                                notifyAudioEntryWasRemoved((MessageEntryAudio) messageEntry);
                            }

                            handleEntryDelete(messageEntry);
                        }
                    }
                })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Passes true so that the entry's player is killed as the entry disappears.
     */
    private void notifyAudioEntryWasRemoved(MessageEntryAudio messageEntry)
    {
        boolean killPlayer = true;
        messageEntry.doOnEntryDisappeared(killPlayer);
    }

    /*
     * Public methods
     */
    public void handleEntryDelete(final MessageEntry messageEntry)
    {
        // Deletes every Entry of the item from history in one request. Only on success, and on the
        // UI thread, is the item removed from the adapter, separators dropped and the list
        // refreshed. A failed delete leaves the list unchanged.
        final List<Entry> entriesList = messageEntry.getMessages();
        
        Entry[] entries = entriesList.toArray(new Entry[entriesList.size()]);
        
        mRecentController.deleteHistory(new HistoryAPI.DeleteHistoryCallback()
        {
            @Override
            public void onDeleteHistory(final boolean success)
            {
                ReportManagerAPI.debug(TAG, "onDeleteHistory. success=" + success);
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (success)
                            {
                                // remove messageEntry from adapter
                                mAdapter.removeMessageEntry(messageEntry);
                                // remove separators from adapter
                                mAdapter.removeSeparators();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }, entries);
    }

    /**
     * Opens the add-or-edit contact screen for this chat's URI.
     */
    public void startContactAdd()
    {
        // add or edit an existing contact
        Intent intent = IntentCreator.Contacts.addOrEditContact(getActivity(),
                mContactUri);
        ContactUtils.showEditContact(getActivity(), intent);
    }

    public URI getPeer()
    {
        return mContactUri;
    }

    /**
     * For group chats the sender can have a specified color.
     * If the {@code contact} is not associate to any color, a new will be
     * allocated
     * 
     * @param contact
     *            group chat participant
     * @return color for the group chat contact sender
     */
    public int getGroupChatColorFilter(URI contact)
    {
        // A participant keeps one colour for the life of this view. The first lookup allocates a
        // colour from the username and caches it by URI; later lookups reuse the cached colour.
        int colorFilter;

        if (mColorMap.containsKey(contact))
        {
            colorFilter = mColorMap.get(contact);
        }
        else
        {
            String username = contact.getUsername();
            colorFilter = ChatUtils.allocateColors(username).get(username);
            mColorMap.put(contact, colorFilter);
        }
        return colorFilter;
    }

    public VCardController getVCardController()
    {
        return mVcardController;
    }

    /**
     * Any capabilities refresh hides the not-connected banner; the hide is posted to the UI
     * thread.
     */
    @Override
    public void refreshedCapabilities(Capabilities... capabilities)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "refreshedCapabilities contact=" + mContactUri);

        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Always hide banner
                hideBannerNotConnected();
            }
        });
    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining)
    {
        // no use
    }

    @Override
    public void onCapabilitiesFCDPollingProgress(long total, long remaining)
    {
        // no use
    }

    /**
     * Bit 1 of flags marks a user action. After one, mInitialTech is reset to TECH_NONE, so
     * isTechnologyChangeAllowed no longer limits automatic switches. The change is always
     * forwarded to the input form.
     */
    @Override
    public void onTechnologyChanged(ChatMessage.Tech tech, int flags)
    {
        boolean isUserAction = BitFieldUtils.isEnabled(flags, 1L);

        // technology has changed by user action, so do not compare with initial
        // tech
        if (isUserAction)
        {
            mInitialTech = ChatMessage.Tech.TECH_NONE;
        }

        ChatInputFormFragment fragment = getInputFormFragment();
        if (fragment != null)
        {
            fragment.onTechnologyChanged(tech, flags);
        }
    }

    /**
     * A user change is always allowed. An automatic change is allowed when no initial tech is
     * pinned (null or TECH_NONE) or when it matches the pinned tech. Example: with TECH_XMS
     * pinned, an automatic switch to TECH_IM is refused and one to TECH_XMS is allowed.
     */
    @Override
    public boolean isTechnologyChangeAllowed(ChatMessage.Tech tech, int flags)
    {
        // User action is always allowed
        final boolean isUserAction = BitFieldUtils.isEnabled(flags, 1L);

        return isUserAction ||
               // initial tech not set
                mInitialTech == null ||
               // allowed when initial tech is undefined
                mInitialTech == ChatMessage.Tech.TECH_NONE ||
               // allowed when tech is same as initial tech
                mInitialTech == tech;
    }

    /**
     * Passes the permission on to the input form, which owns the tech switch control.
     */
    @Override
    public void allowTechSwitch(boolean value)
    {
        ChatInputFormFragment fragment = getInputFormFragment();
        if (fragment != null)
        {
            fragment.allowTechSwitch(value);
        }
    }

    protected ChatMessage.Tech getTech()
    {
        return mTechSwitchController.getTech();
    }

    public ImageFetcher getImageFetcher()
    {
        return mImageFetcher;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    @Override
    public void toggleSelected(Contact contact)
    {
        // has no use for chats at all
    }

    /*
     * Forward related methods
     */

    /**
     * Sets the {@link Entry}s of {@code messageEntry} on
     * {@link #mForwardEntryIds} for pending forward actions
     * 
     * @param messageEntry
     *            entries to be set on {@link #mForwardEntryIds}
     */
    @Override
    public void setMessageForward(MessageEntry messageEntry)
    {
        // Null clears the pending forward. A non-null item adds each Entry id with its type
        // without clearing first, so ids added earlier stay until a clear.
        if (messageEntry == null)
        {
            mForwardEntryIds.clear();
        }
        else
        {
            final List<Entry> entries = messageEntry.getMessages();
            for (Entry entry : entries)
            {
                mForwardEntryIds.put(entry.getId(), entry.getType());
            }
        }
    }

    /**
     * Shows the no-space dialog for the incoming transfer.
     */
    @Override
    public void onEventNotEnoughSpaceForIncomingFileTransfer(FileTransferInfo ftMessage)
    {
        FileTransferUtils.showNoSpaceAvailableDialog(ftMessage);
    }

    /**
     * Callback for a resolved background file; handleChatBackground ends the background guard.
     */
    @Override
    public void handleSelectedChatBackground(String filePath)
    {
        handleChatBackground(filePath);
    }

    @Override
    public void handleSelectedCallImage(String filePath)
    {
        // not used in chats
    }

    /**
     * Loads the saved draft asynchronously, and empty content does nothing. Any draft destroys the
     * app guide. When a message to send was passed in, the draft is not put into the input.
     * Otherwise a text draft is written into the input on the UI thread, and on tablets the recent
     * list reloads; other content types are only logged.
     */
    private void loadDraftEntry()
    {
        HistoryAPI.getDraftMessage(new HistoryAPI.DraftMessageLoadedCallback()
        {
            @Override
            public void onDraftMessageLoaded(final byte[] content, final MediaType contentType)
            {
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    // if there is nothing to be loaded return immediately
                    if (content == null || content.length == 0)
                    {
                        return;
                    }

                    // if there is a message to be sent right now destroy the app guide
                    if (!(TextUtils.isEmpty(mMessageToSend)))
                    {
                        mAppGuideController.destroy();
                    }
                    else
                    {
                        mAppGuideController.destroy();
                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final ChatInputFormFragment fragment = getInputFormFragment();
                                if (fragment != null)
                                {
                                    if (MimeTypeUtils.isTextType(contentType))
                                    {
                                        // update input form values
                                        fragment.setText(new String(content), false);

                                        // in tablet case, it MAY be necessary to update
                                        // state on chat list
                                        if (DeviceUtils.isTablet()
                                                && getParentFragment() != null
                                                && getParentFragment() instanceof RecentFragment)
                                        {
                                            ((RecentFragment) getParentFragment()).loadEntries();
                                        }
                                    }
                                    else
                                    {
                                        ReportManagerAPI.warn(TAG, "loadDraftEntry. Unsupported content type: " + contentType);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }, mContactUri);
    }

    /**
     * Adds an entry to the MMS cache (if it was possible to create the pdu and
     * its message).
     * <p>
     * The use of the cache is recommended for efficiently parsing MMS messages
     * that where already fully parsed and not only downloaded
     * </p>
     * 
     * @param entry
     *            entry to be added to the cache. Must be a file transfer entry
     *            with a MMS filename
     * @return true if the added to the cache, false otherwise
     */
    protected boolean addMmsToCache(Entry entry)
    {
        // The entry is cast to FileTransferEntry, so only file transfer entries may be passed. The
        // result is false for non-MMS files, unreadable PDUs, and notification PDUs of outgoing or
        // transferred messages. Incoming MMS that are not yet transferred are cached with a null
        // part parser and count as added. The cache is keyed by transfer id, so a later parse
        // replaces the earlier one.
        boolean added = true;
        FileTransferEntry ftEntry = (FileTransferEntry) entry;
        if (!MimeTypeUtils.isMmsType(ftEntry.getData().getFileName()))
        {
            // cache only executed for MMS
            added = false;
        }
        else
        {
            final FileTransferInfo ft = ftEntry.getData();
            GenericPdu pdu = MmsConverter.fileToPdu(getActivity(), FileStore.fullpath(ft.getFilePath()));
            if (pdu == null)
            {
                // parsing returned null so do not add entry
                added = false;
            }
            else
            {
                MmsPartParser mmsPartParser = null;
                if (!ftEntry.isIncoming() || FileTransferUtils.isTransferred(ft))
                {
                    if (pdu instanceof NotificationInd)
                    {
                        // bypass notifications even when these are updated
                        return false;
                    }
                    else
                    {
                        MultimediaMessagePdu data;
                        if (pdu instanceof SendReq)
                        {
                            data = (SendReq) pdu;
                        }
                        else
                        {
                            data = (RetrieveConf) pdu;
                        }
                        // Outgoing or transferred MMS get a part parser over their SendReq or
                        // RetrieveConf content.
                        mmsPartParser = new MmsPartParser(data, ft.getId(), ft.isIncoming());
                    }
                }
                mMmsCache.put(ft.getId(), new MmsParserWrapper(pdu, mmsPartParser));
            }
        }

        return added;
    }

    /**
     * Retrieves a {@link MmsParserWrapper} from the MMS parsers cache
     * 
     * @param ftId
     *            id of the mms file transfer to be retrieved
     * @return {@link MmsParserWrapper} for {@code ftId}
     */
    public MmsParserWrapper getMmsFromCache(int ftId)
    {
        // Returns null when the id was never cached.
        return mMmsCache.get(ftId);
    }

    /**
     * Replaces the adapter contents with a newly loaded history page. Type 2 entries are parsed
     * into the MMS cache first, texts are grouped into items, loading ends and queued updates are
     * applied. On the UI thread the list is then positioned: on a first load, or when already at
     * the bottom, it jumps to the first unread entry or the bottom and calls onChatReady;
     * otherwise it only adds a pending load-more entry.
     */
    @Override
    public void setEntries(final List<Entry> entries)
    {
        if (entries == null || mAdapter == null)
        {
            return;
        }

        // Read before the adapter changes, so that the bottom check reflects what the user was
        // looking at.
        final int currentMessagesCount = mAdapter.getCount();
        final boolean isListViewOnBottom = isListViewOnBottom();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setEntries: " + entries.size()
            + "; currentMessagesCount: " + currentMessagesCount
            + "; isListViewOnBottom=" + isListViewOnBottom);

        for (Iterator<Entry> it = entries.iterator(); it.hasNext();)
        {
            Entry entry = it.next();

            // cache MMS file transfers
            if (entry.getType() == 2)
            {
                addMmsToCache(entry);
            }
        }
        // Builds the adapter's MessageEntry items from the raw entries; one item may hold several
        // Entries, as the multi-entry handling in delete and copy shows.
        CopyOnWriteArrayList<MessageEntry> messages = ChatUtils.concatenateInstantMessages(this, entries);
        mAdapter.setMessages(messages);
        mLoadingHistory = false;

        // check for any refresh that might have been pending
        setPendingMessages();

        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A non-empty page whose size is a multiple of CHAT_PAGE_SIZE suggests older
                // history remains, and so does a load-more kept from before the pause. Example:
                // with a page size of 20, 40 entries set the flag and 35 do not.
                if ((entries.size() > 0 && entries.size() % ChatController.CHAT_PAGE_SIZE == 0)
                        || mHadLoadMore)
                {
                    mNeedAddMore = true;
                }

                if (currentMessagesCount == 0 || isListViewOnBottom)
                {
                    // The adapter's unread marker is preferred, then the first unread entry in the
                    // page; -1 means neither exists, and the list goes to the bottom.
                    int index = mAdapter.getUnreadCountEntryPosition();
                    if (index == -1)
                    {
                        index = ChatUtils.getFirstUnreadMessageEntry(entries);
                    }
                    if (index >= 0)
                    {
                        // A page larger than CHAT_PAGE_SIZE also asks for a load-more entry.
                        if (entries.size() > ChatController.CHAT_PAGE_SIZE)
                        {
                            // more history available, add load more
                            mNeedAddMore = true;
                        }

                        // setSelection jumps at once. scrollConversation then inserts any pending
                        // load-more entry and moves the target down by one.
                        mListView.setSelection(index);
                        scrollConversation(index, true);
                    }
                    else
                    {
                        mListView.setSelection(mAdapter.getCount() - 1);
                        scrollConversation(ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                    }
                    onChatReady();
                }
                else if (mNeedAddMore)
                {
                    mAdapter.addLoadMore();
                    mAdapter.notifyDataSetChanged();
                    mNeedAddMore = false;
                }
                // The list listeners are attached after every page is set; onPause removes them.
                setListViewListeners();
            }
        });
    }

    /**
     * Retrieves the current number of unread messages from the history for
     * {@link #mContactUri}
     * 
     * @return number of unread messages in current chat
     */
    public long getTotalUnreadCount()
    {
        // Counts all unread types for this contact, using the history filter of the current
        // folder.
        return HistoryAPI.getURIEntryTypeUnreadCount(HistoryDefinitions.UnreadCountType.ALL, mContactUri, ChatManager.getInstance().getHistoryFilter(mIsSpamFolder));
    }

    /**
     * Prepends an older page that loadMoreRecents requested, keeping the user's place. The first
     * chat item's Entry and its view top are recorded, the page's MMS entries cached, the current
     * raw messages appended to the passed list (which is therefore modified), and the merged list
     * grouped again. On the UI thread the adapter is refilled, separators rebuilt, a load-more
     * added when the page was full, and the list reselected at the recorded entry's new position
     * and offset.
     */
    @Override
    public void updateEntries(List<Entry> entries)
    {
        ReportManagerAPI.debug(TAG, "starting updateEntries");

        if (entries == null || mAdapter == null || mListView == null)
        {
            return;
        }

        Entry[] aux = new Entry[] { null };

        // When firstIndex is 0 or below, no reference entry is kept, and the list later falls back
        // to the page size as its position.
        int firstIndex = mAdapter.getFirstChatEntryPosition();
        if (firstIndex > 0)
        {
            // Backup first visible entry to use as a reference
            aux[0] = mAdapter.getItem(firstIndex).getMessages().get(0);
        }

        int auxTop = 0;

        // getChildAt takes an index among the currently shown child views, so the offset is taken
        // only when that child exists.
        if (firstIndex > 0 && mListView.getChildAt(firstIndex) != null)
        {
            auxTop = mListView.getChildAt(firstIndex).getTop();
        }

        final int updateEntriesSize = entries.size();
        for (Iterator<Entry> it = entries.iterator(); it.hasNext();)
        {
            Entry entry = it.next();

            // cache MMS file transfers
            if (entry.getType() == 2)
            {
                addMmsToCache(entry);
            }
        }

        // add current entries
        entries.addAll(mAdapter.getRawMessages());

        // The grouping covers the new page and the existing messages together, so items can join
        // across the old page boundary.
        final CopyOnWriteArrayList<MessageEntry> messages = ChatUtils.concatenateInstantMessages(this, entries);

        if (getActivity() == null)
        {
            return;
        }

        final Entry finalAux = aux[0];
        final int finalAuxTop = auxTop;

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if    (   (getActivity() == null)
                       || (getActivity() != null && getActivity().isFinishing())
                       || (mAdapter == null)
                       || (mListView == null))
                {
                     return;
                }

                mAdapter.setMessages(messages);
                mAdapter.updateSeparators();

                if (updateEntriesSize == ChatController.CHAT_PAGE_SIZE)
                {
                    mAdapter.addLoadMore();
                }

                mAdapter.notifyDataSetChanged();

                int auxPos;
                if (finalAux != null)
                {
                    // The position of previous first is based on the position
                    // of the same from before
                    auxPos = mAdapter.getPositionForEntry(finalAux);
                }
                else
                {
                    // Without a reference, the list lands just after the new entries; its position
                    // equals the number of entries in the page. Example: a 20-entry page puts
                    // position 20 at the top.
                    auxPos = updateEntriesSize;
                }

                mListView.setSelectionFromTop(auxPos, finalAuxTop);
                // Restores the overscroll mode that loadMoreRecents switched off during loading.
                mListView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

                ReportManagerAPI.debug(TAG, "finishing updateEntries");
            }
        });
    }

    @Override
    public void updateUnreadCount(URI uri, long unreadCount)
    {
        // not used
    }

    /**
     * On success the input is cleared, and the not-connected banner is shown when the send used a
     * non-XMS tech while the control manager is not registered. A failed send leaves the input
     * untouched.
     */
    @Override
    public void onTextMessageSent(String message, boolean success)
    {
        if (success)
        {
            // Verify if an in chat notification should be shown
            final ChatMessage.Tech tech = mTechSwitchController.getTech();

            if (!(TechUtils.isXms(tech) || ControlManager.getInstance().isRegistered()))
            {
                showBannerNotConnected();
            }

            ChatInputFormFragment mInputForm = getInputFormFragment();
            if (mInputForm != null)
            {
                mInputForm.setText("");
            }
        }
    }

    /**
     * The delete actions live in a separate bar: a view in the layout on tablets, the activity's
     * bottom bar on phones. The result is null when neither is available.
     */
    private ActionBar getDeleteActionsActionBar()
    {
        ActionBar bar = null;
        if (DeviceUtils.isTablet())
        {
            if (getView() != null)
            {
                bar = (ActionBar) getView().findViewById(R.id.recent_chat_top_menu);
            }
        }
        else
        {
            if (getActivity() != null)
            {
                bar = ((BaseChatActivity) getActivity()).getBottomActionbar();
            }
        }
        return bar;
    }

    /**
     * Action for subclass menus, never shown directly on the bar, that asks for confirmation
     * before deleteConversation runs.
     */
    protected Action getDeleteConversationAction()
    {
        return new Action("Delete")
                .setTitle(R.string.recent_delete_warning_title)
                .setShowAsAction(Action.ShowAsAction.NEVER)
                .setAction(new Action.IAction()
                {
                    @Override
                    public void execute()
                    {
                        showDeleteConversationDialog();
                    }
                });
    }

    /**
     * Confirmation dialog for removing the whole conversation; only the delete button goes on to
     * deleteConversation.
     */
    private void showDeleteConversationDialog()
    {
        if (getActivity() == null || getActivity().isFinishing())
        {
            return;
        }
        DialogParams params = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Delete contact")
                .icon(BaseActivity.getAttributeId(R.attr.warningIcon))
                .title(getString(R.string.recent_delete_warning_title))
                .message(getString(R.string.recent_delete_warning_text))
                .viewType(DialogParams.ViewType.NONE)
                .addButton(
                        getString(R.string.dialog_delete),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                                deleteConversation();
                            }
                        })
                .addButton(
                        getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .build();
        DialogManager.createDialog(params);
    }

    /**
     * Called only after the user confirms in showDeleteConversationDialog.
     */
    protected abstract void deleteConversation();

    /**
     * Delete mode is read from the UI: the delete bar must exist, be visible and show its custom
     * view. No separate flag has to be kept in step with it.
     */
    public boolean isDeleteMultipleActive()
    {
        ActionBar actionBar = getDeleteActionsActionBar();
        return actionBar != null && 
                        actionBar.getVisibility() == View.VISIBLE &&
                        actionBar.isCustomViewVisible();
    }

    /**
     * Enters multiple delete mode. It refuses with a toast when the chat has no messages.
     * Otherwise it closes the emoticon grid, empties the selection, shows a count of 0 in the main
     * bar, hides the input wrapper and shows the delete bar, whose custom view opens the
     * confirmation. The adapter refresh lets items redraw.
     */
    public void showDeleteMultipleLayout()
    {
        if (getView() == null)
        {
            ReportManagerAPI.warn(TAG, "showDeleteMultipleLayout. null fragment view, returning");
            return;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showDeleteMultipleLayout");

        // Show toast if there isn't any message to delete
        if (!mAdapter.chatHasMessages())
        {
            Toast.makeText(getActivity(), R.string.no_messages_to_delete_toast, Toast.LENGTH_SHORT).show();
            return;
        }

        hideEmoticonGrid();

        // Clear array
        mSelectedMessages.clear();

        // Set action bar text
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.selected_messages) + ": " + mSelectedMessages.size());
        actionBar.setSubtitle("");
        actionBar.setDisplayOptions(7);

        // Hide chat edit box
        getView().findViewById(R.id.inputWrapper).setVisibility(View.GONE);

        // Show delete action bar
        ActionBar deleteActionsActionBar = getDeleteActionsActionBar();
        if (deleteActionsActionBar != null)
        {
            deleteActionsActionBar.setCustomView(R.layout.delete_view);
            deleteActionsActionBar.getCustomView().setOnClickListener(onDeleteOptionSelected());
            deleteActionsActionBar.setDisplayOptions(64);
            deleteActionsActionBar.setVisibility(View.VISIBLE);
        }

        // Notify
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Leaves delete mode: it hides the delete bar, restores the main bar's display options, shows
     * the input wrapper again and clears the selection.
     */
    public void hideDeleteMultipleLayout()
    {
        if (getView() == null)
        {
            ReportManagerAPI.warn(TAG, "hideDeleteMultipleLayout. null fragment view, returning");
            return;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "hideDeleteMultipleLayout");

        // Hide delete action bar
        ActionBar deleteActionBar = getDeleteActionsActionBar();
        if (deleteActionBar != null)
        {
            deleteActionBar.setDisplayOptions(0);
            deleteActionBar.setVisibility(View.GONE);
        }

        // Display options of the main action bar
        int displayOptions = 38;
        // Phones add one more display option bit than tablets.
        if (!DeviceUtils.isTablet())
        {
            displayOptions |= 1;
        }

        // Show old action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(displayOptions);

        // Show chat edit box
        View inputWrapper = getView().findViewById(R.id.inputWrapper);
        if (inputWrapper != null)
        {
            inputWrapper.setVisibility(View.VISIBLE);
        }

        // Clear array
        mSelectedMessages.clear();

        // Notify
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tests membership in the current selection set.
     */
    public boolean isMessageSelected(MessageEntry message)
    {
        return mSelectedMessages.contains(message);
    }

    /**
     * Adds the item when it is absent, removes it when present, and updates the count in the
     * title. The argument must be a MessageEntry.
     */
    public void toggleElements(Object element)
    {
        final MessageEntry message = (MessageEntry) element;

        // check if it is in list to be removed
        if (mSelectedMessages.contains(message))
        {
            mSelectedMessages.remove(message);
        }
        else
        {
            mSelectedMessages.add(message);
        }
        
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(getString(R.string.selected_messages) + ": " + mSelectedMessages.size());
    }

    /**
     * Flattens all selected items into one Entry array for a single history delete. On success the
     * same set is removed from the adapter and delete mode ends. The set is read again in the
     * callback, so a selection change in between changes what leaves the list.
     */
    public void handleDeleteElements()
    {
        ReportManagerAPI.debug(TAG, "handleDeleteElements.");
        final List<Entry> messages = new ArrayList<Entry>();
        for (final MessageEntry message : mSelectedMessages)
        {
            messages.addAll(message.getMessages());
        }
        Entry[] entries = messages.toArray(new Entry[messages.size()]);

        mRecentController.deleteHistory(new HistoryAPI.DeleteHistoryCallback()
        {
            @Override
            public void onDeleteHistory(final boolean success)
            {
                ReportManagerAPI.debug(TAG, "onDeleteHistory. success=" + success);
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (success)
                            {
                                mAdapter.removeMessageEntry(mSelectedMessages);
                                // remove separators from adapter
                                mAdapter.removeSeparators();
                                mAdapter.notifyDataSetChanged();
                                hideDeleteMultipleLayout();
                            }
                        }
                    });
                }
            }
        }, entries);
    }

    /**
     * With nothing selected a toast is shown. Otherwise the confirmation opens with a null entry,
     * because while the mode is active the confirmation takes the multiple-delete path.
     */
    public View.OnClickListener onDeleteOptionSelected()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mSelectedMessages.size() > 0)
                {
                    showDeleteConfirmationDialog(null, R.string.recent_delete_messages_warning_title, R.string.recent_delete_messages_warning_text);
                }
                else
                {
                    Toast.makeText(v.getContext(), R.string.select_one_message_to_delete_toast, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Gets the focus of the fragment
     * 
     * @return true if fragment has focus, false otherwise
     */
    protected boolean getFragmentHasFocus()
    {
        return mFragmentHasFocus;
    }

    /**
     * Sets the focus of the fragment. When the fragment gets focus, pending
     * delivery notifications are sent
     * 
     * @param fragmentHasFocus
     *            true if fragment has focus, false otherwise
     */
    protected void setFragmentHasFocus(boolean fragmentHasFocus)
    {
        // Gaining focus makes the adapter send its pending delivery notifications; losing focus
        // only stores the flag.
        mFragmentHasFocus = fragmentHasFocus;
        if (fragmentHasFocus && mAdapter != null)
        {
            mAdapter.sendPendingDeliveryNotification();
        }
    }

    /**
     * A storage mount or unmount makes the subclass refresh its action bar actions.
     */
    @Override
    public void onActionMediaUnmounted()
    {
        updateActionBarActions();
    }

    @Override
    public void onActionMediaMounted()
    {
        updateActionBarActions();
    }

    /**
     * Changes only this field; the controllers received the URI when initControllers built them.
     */
    protected void updateContactURI(URI uri)
    {
        mContactUri = uri;
    }

    /**
     * Cancelling only hides the quick share panel.
     */
    protected void quickShareActionCancel()
    {
        ReportManagerAPI.debug(TAG, "quickshare action cancel");

        hideQuickShareFragment();
    }

    /**
     * The panel is hidden first, so it closes even when the send is abandoned below. The result
     * reaches the file transfer controller as RESULT_OK with the given request code, after the
     * KitKat check.
     */
    protected void quickShareActionSend(Intent result, int requestCode)
    {
        ReportManagerAPI.debug(TAG, "quickshare action primary");

        hideQuickShareFragment();

        // sanity checks
        if (result == null)
        {
            ReportManagerAPI.warn(TAG, "null quickshare result");
            return;
        }

        if (mFileTransferController == null)
        {
            ReportManagerAPI.warn(TAG, "null filetransfer controller, impossible to send quickshare");
            return;
        }

        if (mTechSwitchController == null)
        {
            ReportManagerAPI.warn(TAG, "null techswitch controller, impossible to send quickshare");
            return;
        }

        ChatMessage.Tech tech = mTechSwitchController.getTech();

        ReportManagerAPI.debug(TAG, "result: " + result.getExtras() + " request code: " + requestCode);

        // if bar was shown, wait until user selects default sms app option
        // and then perform the intent
        if (updateKitKatBar(tech))
        {
            return;
        }

        mFileTransferController.handleActivityResult(requestCode, Activity.RESULT_OK, result, getTech(), null);
    }

    /**
     * Action bar clicks are disabled while the panel is up and re-enabled in
     * hideQuickShareFragment. commitAllowingStateLoss lets the show go ahead even after state was
     * saved. mIsOnQuickShare and the opening view are recorded, and audio recording also hides the
     * input container.
     */
    protected void showQuickShareFragment(View view, QuickShareFragment.QuickShareFragmentMode mode)
    {
        ReportManagerAPI.debug(TAG, "request show quickshare fragment: " + mode);

        // before showing the fragment, we need to stop the action bar from recognizing clicks
        getActionBar().disableClickEvents();

        hideKeyboards();

        FragmentManager fm = getChildFragmentManager();
        if (fm == null)
        {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        if (ft == null)
            return;

        // get fragment from child manager
        QuickShareFragment quickShareFragment = (QuickShareFragment) fm.findFragmentById(R.id.quick_share);

        if (quickShareFragment != null)
        {
            // show quickshare
            quickShareFragment.show(view, mode, getTech());

            ReportManagerAPI.debug(TAG, "start show quickshare fragment");

            // add transition
            ft.show(quickShareFragment);
            ft.commitAllowingStateLoss();

            mIsOnQuickShare = true;
            mQuickShareButton = view;

            if (mode == QuickShareFragment.QuickShareFragmentMode.RECORD_AUDIO)
            {
                hideInputContainer();
            }
        }
    }

    /**
     * Re-enables action bar clicks and hides the panel; mIsOnQuickShare is cleared only when the
     * fragment was found.
     */
    private void hideQuickShareFragment()
    {
        ReportManagerAPI.debug(TAG, "request hide quickshare fragment");

        getActionBar().enableClickEvents();

        FragmentManager fm = getChildFragmentManager();
        if (fm == null)
            return;

        FragmentTransaction ft = fm.beginTransaction();
        if (ft == null)
        {
            return;
        }

        // get fragment from child manager
        QuickShareFragment quickShareFragment = (QuickShareFragment) fm.findFragmentById(R.id.quick_share);

        if (quickShareFragment != null)
        {
            ReportManagerAPI.debug(TAG, "start hide quickshare fragment");

            ft.hide(quickShareFragment);
            ft.commitAllowingStateLoss();

            mIsOnQuickShare = false;
        }
    }

    /**
     * Sets the position of the QuickShareFragment depending if the emoticon
     * grid is shown or not
     */
    private void setQuickShareFragmentPosition()
    {
        // The bottom margin equals the height of the visible emoticon grid, or 0 when the grid is
        // hidden. Example: a grid 300 pixels high lifts the panel by 300.
        int margin = 0;

        if (getInputFormFragment() != null && getInputFormFragment().getView() != null)
        {
            View v = getInputFormFragment().getView().findViewById(R.id.emoticonGridContainer);
            if (v != null && v.getVisibility() == View.VISIBLE)
            {
                margin = v.getHeight();
            }
        }

        if (getView() != null)
        {
            View holder = getView().findViewById(R.id.quick_share);
            if (holder != null)
            {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.getLayoutParams();
                params.bottomMargin = margin;
                holder.setLayoutParams(params);
            }
        }
    }

    /**
     * Also clears the pressed look of the view that opened quick share.
     */
    protected void showInputContainer()
    {
        ChatInputFormFragment fragment = getInputFormFragment();
        if (fragment != null)
        {
            fragment.setInputContainerAvailable(true);
            if (mQuickShareButton != null)
            {
                mQuickShareButton.setPressed(false);
            }
        }
    }

    protected void hideInputContainer()
    {
        ChatInputFormFragment fragment = getInputFormFragment();
        if (fragment != null)
        {
            fragment.setInputContainerAvailable(false);
        }
    }

    @Override
    public void onRecordAudioSingleTap(View view)
    {
        showSingleTapQuickShareFragment(view, QuickShareFragment.QuickShareFragmentMode.RECORD_AUDIO);
    }

    @Override
    public void onRecordVideoSingleTap(View view)
    {
        showSingleTapQuickShareFragment(view, QuickShareFragment.QuickShareFragmentMode.RECORD_VIDEO);
    }

    @Override
    public void onTakePhotoSingleTap(View view)
    {
        showSingleTapQuickShareFragment(view, QuickShareFragment.QuickShareFragmentMode.TAKE_PHOTO);
    }

    /**
     * Synchronized read of the quick share flag.
     */
    public synchronized boolean onQuickShare()
    {
        return mIsOnQuickShare;
    }

    /**
     * Shows the Quick Share Fragment when user does a single tap over the
     * share, video or audio button
     *
     * @param view
     *            share, video or audio image view
     * @param mode
     *            quickshare mode to show
     */
    private void showSingleTapQuickShareFragment(View view, QuickShareFragment.QuickShareFragmentMode mode)
    {
        // Like showQuickShareFragment but for a single tap: it always hides the input container
        // and leaves action bar clicks as they are.
        ReportManagerAPI.debug(TAG, "request show single tap quickshare fragment: " + mode);
        FragmentManager fm = getChildFragmentManager();
        if (fm == null)
        {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        if (ft == null)
        {
            return;
        }

        // get fragment from child manager
        QuickShareFragment quickShareFragment = (QuickShareFragment) fm.findFragmentById(R.id.quick_share);

        if (quickShareFragment != null)
        {
            // show quickshare
            quickShareFragment.showSingleTap(view, mode);

            ReportManagerAPI.debug(TAG, "start show single tap quickshare fragment");

            // add transition
            ft.show(quickShareFragment);
            ft.commitAllowingStateLoss();

            mIsOnQuickShare = true;
            hideInputContainer();
        }
    }

    /**
     * Hands the chosen file to the background controller for this contact.
     */
    private void updateChatBackground(String filePath)
    {
        ReportManagerAPI.debug(TAG, "update chat background: " + filePath + " contact uri: " + mContactUri);

        if (mChatBackgroundController != null)
        {
            mChatBackgroundController.handleSelectedChatBackground(getActivity(), filePath, mContactUri);
        }
        else
        {
            ReportManagerAPI.warn(TAG, "null chat background controller");
        }
    }

    /**
     * Called on every resume that has a contact URI.
     */
    protected abstract void refreshSpecificUIComponents();

    /**
     * Called at the end of setUIComponents with the saved state.
     */
    protected abstract void setSpecificUIComponents(Bundle savedInstanceState);

    /**
     * Called from setEntries after a page is positioned on a first load or while the list is at
     * the bottom.
     */
    protected abstract void onChatReady();

    /**
     * Called last in onActivityCreated.
     */
    protected abstract void setupActionBar();

    /**
     * Called when external storage is mounted or unmounted.
     */
    protected abstract void updateActionBarActions();

    /**
     * Maps the named target to its index, so SCROLL_CONVERSATION_TO_BOTTOM goes through the bottom
     * rule of the private overload.
     */
    public boolean scrollConversation(ChatValues.ScrollTo position, boolean force)
    {
        return scrollConversation(position.getIndex(), force);
    }

    /**
     * Returns false when nothing can scroll, that is with no activity, list, adapter or items, or
     * when the bottom is asked for while the user has scrolled up and force is false. Otherwise it
     * schedules the scroll 200 ms later and returns true at once.
     */
    private boolean scrollConversation(int index, boolean force)
    {
        boolean scrolled = false;

        ReportManagerAPI.debug(TAG, "scrollConversation. index=" + index + "; force=" + force);

        if ((getActivity() == null)
                || (getActivity() != null && getActivity().isFinishing())
            || (mListView == null)
            || (mAdapter == null)
            || (mAdapter.isEmpty()))
        {
            return scrolled;
        }

        // if index is bottom, scroll only if list view is on bottom
        if (index == ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM.getIndex())
        {
            if (!(isListViewOnBottom() || force))
            {
                return scrolled;
            }

            // The bottom target becomes the last adapter position.
            index = mAdapter.getCount() - 1;
        }

        mListView.clearFocus();

        // scroll after a small delay
        final int targetPosition = index;
        mListView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mListView == null)
                {
                    return;
                }
                int newPosition = targetPosition;
                // A pending load-more entry is inserted now at the top, which moves every position
                // down by one, so the target is incremented to keep the same item. Example: target
                // 19 becomes 20.
                if (mNeedAddMore)
                {
                    // account for the load more entry added at the top
                    ReportManagerAPI.debug(TAG, "scrollConversation. mNeedAddMore = true");
                    mAdapter.addLoadMore();
                    mAdapter.notifyDataSetChanged();
                    mNeedAddMore = false;
                    newPosition++;
                }
                ReportManagerAPI.debug(TAG, "scrollConversation. newPosition=" + newPosition);

                mListView.clearFocus();
                final int finalNewPosition = newPosition;
                // Only the newest smooth scroll stays queued. The setSelection right after it
                // jumps at once, and the smooth scroll then runs to the same position.
                mListView.removeCallbacks(mScrollRunnable);
                mScrollRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mListView.clearFocus();
                        mListView.smoothScrollToPosition(finalNewPosition);
                    }
                };
                mListView.post(mScrollRunnable);
                mListView.setSelection(finalNewPosition);
            }
        }, 200L);

        scrolled = true;
        return scrolled;
    }

    public ChatAdapter getAdapter()
    {
        return mAdapter;
    }

    public boolean isLoadingHistory()
    {
        return mLoadingHistory;
    }

    /**
     * Queues an entry for setPendingMessages under the shared lock, skipping one the queue already
     * holds.
     */
    public void addToPendingMessages(Entry entry)
    {
        ReportManagerAPI.debug(TAG, "addToPendingMessages. entry=" + entry);
        synchronized (LOCK_PENDING_MESSAGES)
        {
            if (!mPendingMessages.contains(entry))
            {
                mPendingMessages.add(entry);
            }
        }
    }

    /**
     * True for an empty adapter, or when the last visible position is at most one item from the
     * end; false when the adapter or list does not exist. Example: with 10 items, last visible 8
     * gives true and 7 gives false.
     */
    public boolean isListViewOnBottom()
    {
        return (mAdapter != null) && (mListView != null)
                && (mAdapter.isEmpty() ||
                mListView.getLastVisiblePosition() >= (mAdapter.getCount() - 2));
    }

    /**
     * Attaches the long-click, touch and scroll listeners; removeListViewListeners detaches them
     * in onPause.
     */
    private void setListViewListeners()
    {
        mListView.setOnItemLongClickListener(this);
        mListView.setOnTouchListener(createConversationListTouchListener());
        mListView.setOnScrollListener(createConversationListScrollListener());
    }

    /**
     * If the list was at the bottom, a layout listener follows the relayout. When the first
     * visible item stays the same but the last visible one moved up, the list is pushed back to
     * the bottom; once the first visible item changes, the listener removes itself.
     */
    private void setupListViewAfterOrientationChanged() {
        // Only scroll to bottom if was on bottom before orientation change
        if (isListViewOnBottom()) {
                final int firstVisiblePosition = mListView.getFirstVisiblePosition();
                final int lastVisiblePosition = mListView.getLastVisiblePosition();
                mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // first visible position changed, stop listening
                        if (firstVisiblePosition != mListView.getFirstVisiblePosition()) {
                            CompatibilityUtils.removeOnGlobalLayoutListener(mListView.getViewTreeObserver(), this);
                        } else if (lastVisiblePosition > mListView.getLastVisiblePosition()) {
                            // Just go to bottom
                            scrollConversation(ChatValues.ScrollTo.SCROLL_CONVERSATION_TO_BOTTOM, true);
                        }
                    }
                });
            }
    }
    /**
     * Refresh all pending messages
     */
    private void setPendingMessages()
    {
        // Applies queued updates in arrival order. Locations are updated or added, and file
        // transfers too, with vCards told apart by file name. The queue is cleared afterwards, so
        // queued entries of any other type are dropped.
        ReportManagerAPI.debug(TAG, "setPendingMessages. mPendingMessages.size=" + mPendingMessages.size());
        synchronized (LOCK_PENDING_MESSAGES)
        {
            for (Entry msg : mPendingMessages)
            {
                if (msg.getType() == 16)
                {
                    mAdapter.updateOrAddLocation((LocationEntry) msg, true, true);
                }
                else if (msg.getType() == 2)
                {
                    // check if the ft is vCard
                    final FileTransferInfo ft = (((FileTransferEntry) msg).getData());
                    if (MimeTypeUtils.isVCardType(FileStore.filename(ft.getFilePath())))
                    {
                        mAdapter.updateOrAddVCardShare((FileTransferEntry) msg, true, true);
                    }
                    else
                    {
                        mAdapter.updateOrAddFileTransfer((FileTransferEntry) msg, true, true);
                    }
                }
            }
            mPendingMessages.clear();
        }
    }

    /**
     * Loads more recents to the list, unless the messages count did not change
     * since the last request
     */
    public void loadMoreRecents()
    {
        // Asks for the next older page, using the current message count as the offset. A repeated
        // request at the same count is ignored, for example two scrolls to the top before the page
        // arrives. Overscroll stays off until updateEntries restores it.
        long messagesCount = mAdapter.getMessagesCount();

        if (mLastLoadMore == messagesCount) {
            ReportManagerAPI.debug(TAG, "loadMoreRecents. Discarding load more");
            return;
        } else {
            mLastLoadMore = messagesCount;
        }
        // Disable overscroll so that the list doesn't move while loading more
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Keep position
        mListView.setSelectionFromTop(mListView.getFirstVisiblePosition(), 0);

        // Offset and count select the page just older than what is shown. Example: with 40
        // messages loaded and a page size of 20, entries 40 to 59 are requested.
        final HistoryFilter filter = new HistoryFilter();
        filter.setUri(mContactUri);
        filter.setTypes(ChatManager.getInstance().getHistoryFilter(isSpamFolder()));
        filter.setOffset(messagesCount);
        filter.setCount(ChatController.CHAT_PAGE_SIZE);
        loadHistoryFromController(filter, false);
    }

    /**
     * The second argument tells the controller whether this is a full reload or a partial page.
     */
    private void loadHistoryFromController(HistoryFilter filter, boolean full)
    {
        mRecentController.loadHistory(filter, full, isSpamFolder());
    }

    protected void loadHistory()
    {
        // The initial page size is the unread count plus 5, capped at MAX_UNREAD_MESSAGES_SIZE,
        // but never below one page. Example with a page of 20 and a cap of 100: 3 unread gives
        // max(20, 8) = 20, 40 unread gives 45, and 200 unread gives 100.
        long unreadCount = Math.min(getTotalUnreadCount() + 5L, ChatController.MAX_UNREAD_MESSAGES_SIZE);
        final long count = Math.max(ChatController.CHAT_PAGE_SIZE, unreadCount);
        loadHistory(count);
    }

    /**
     * Full load from offset 0. mLoadingHistory stays true until setEntries clears it.
     */
    protected void loadHistory(long count)
    {
        final HistoryFilter filter = new HistoryFilter();
        filter.setUri(mContactUri);
        filter.setTypes(ChatManager.getInstance().getHistoryFilter(isSpamFolder()));
        filter.setOffset(0L);
        filter.setCount(count);
        // flag the history as being loaded
        mLoadingHistory = true;
        loadHistoryFromController(filter, true);
    }

    /**
     * Only the first item is checked, as that is where the load-more entry is expected.
     */
    private boolean isAdapterWithLoadMore()
    {
        if (mAdapter != null && !mAdapter.isEmpty())
        {
            return mAdapter.getItem(0) instanceof MessageEntryLoadMore;
        }
        return false;
    }

    /**
     * Undoes setListViewListeners and unregisters the data set observer when one is set.
     */
    private void removeListViewListeners()
    {
        mListView.setOnItemLongClickListener(null);
        mListView.setOnTouchListener(null);
        mListView.setOnScrollListener(null);
        mListView.removeCallbacks(null);
        if (mDataSetObserver != null)
        {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }
    }

    /**
     * The package list changed, so the list is redrawn on the UI thread while the fragment is
     * attached.
     */
    @Override
    public void onPackageListChanged()
    {
        if (getActivity() == null || getView() == null || !isAdded())
        {
            return;
        }
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mAdapter != null)
                {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Opens the file browser for the action with the given request code, but only with permission
     * to write external storage.
     */
    private void openFileBrowser(ChatValues.ShareAction shareAction, int requestCode)
    {
        if (PermissionUtils.hasSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            startActivityForResult(IntentCreator.FileSystem.openFileBrowser(getActivity(),
                    shareAction), requestCode);
        }
        else
        {
            PermissionUtils.displayPermissionFailed(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Subclasses supply the parameters for the input form that setInputFormFragment builds.
     */
    protected abstract ChatInputFormFragment.ChatInputFormParamsBuilder getInputFormFragmentParams();

    /**
     * Verifies if a technology requires the KitKat SMS banner to be shown by checking
     * the tech and if the app is the default sms
     * @param tech technology
     * @return true if the bar was shown to the user, false otherwise
     */
    protected boolean updateKitKatBar(ChatMessage.Tech tech)
    {
        // Returns true only when the banner was shown and the caller should stop: on a phone,
        // outside the spam folder, for a tech that needs the KitKat MMS bar, with the app not the
        // default SMS app. Being the default hides any leftover banner and returns false, and a
        // null tech also returns false.
        boolean shouldUpdateBar = false;

        // if technology is not defined, abort
        if (tech != null)
        {
            // if bar should be shown, evaluate default permissions
            if (!DeviceUtils.isTablet()
                    && !isSpamFolder()
                    && FileTransferUtils.showKitKatMMSBar(tech))
            {
                // evaluate permission
                if (KitKatHelper.isDefaultSmsApp(getActivity()))
                {
                    // delete the old bar, if it wasn't yet cleared
                    hideBannerKitKatSmsInfo();
                }
                else
                {
                    ReportManagerAPI.warn(TAG, "send mms. Application is not the default SMS app. Discarding MMS.");
                    showBannerKitKatSmsInfo();
                    shouldUpdateBar = true;
                }
            }
        }

        return shouldUpdateBar;

    }

    /**
     * Contact photos changed, so the list is redrawn on the UI thread.
     */
    @Override
    public void onPhotoUpdated()
    {
        if (getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Validate if the share is allowed for current parameters, i.e. if Global capabilities are satisfied and if
     * destinations also have the same capabilities.
     * 
     * @param tech
     *            technology over which the share should be sent
     * @param peers
     *            destinations/participants for the share
     * @param shareFilter
     *            allowed destinations to check capabilities for
     * @param gcInfo
     *            group chat info object
     * @return true, if share should be allowed.
     */
    protected boolean isShareEnable(ChatMessage.Tech tech, List<URI> peers, ChatValues.ShareFilter shareFilter, GroupChatInfo gcInfo)
    {
        // For SMS techs, sharing needs file transfer to offline users and at least one share
        // service enabled for the filter. For IM, a closed group chat disables sharing; otherwise
        // some peer must support sharing, checked for group or single by the filter, and a service
        // must be enabled. Any other tech, and a null peer list from FeaturesAvailability, gives
        // false.
        boolean isShareEnable = false;
        boolean isSendingAsGroup = shareFilter == ChatValues.ShareFilter.GROUP_SMS || shareFilter == ChatValues.ShareFilter.GROUP_CHAT;

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateShareActions: Tech="+tech+" Peers="
                +peers.size()+" ShareFilter="+shareFilter+" isGroupChar="+isSendingAsGroup);
        switch (tech)
        {
            case TECH_XMS:
            case TECH_XMSoIP:
            {
                boolean isSharingOn = SelfCapabilities.isFileTransferToOfflineAvailable();
                if (isSharingOn)
                {
                    isShareEnable = isServiceAvailable(shareFilter);
                }
                break;
            }
            case TECH_IM:
            {
                boolean isClosed =
                        gcInfo != null && gcInfo.getState() ==
                                GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
                if (isClosed)
                {
                    break;
                }

                boolean isServiceAvailableOnIm = isServiceAvailable(shareFilter);
                List<URI> peersWithShare;
                if (isSendingAsGroup)
                {
                    peersWithShare = FeaturesAvailability.getPeersWithGroupShare(peers, gcInfo);
                }
                else
                {
                    peersWithShare = FeaturesAvailability.getPeersWithShare(peers);
                }
                if (peersWithShare != null)
                {
                    isShareEnable = !peersWithShare.isEmpty() && isServiceAvailableOnIm;
                }

                break;
            }
            default:
                break;
        }

        return isShareEnable;
    }

    /**
     * True when any one of the ten listed share options is enabled for the filter; evaluation
     * stops at the first enabled one.
     */
    private boolean isServiceAvailable(ChatValues.ShareFilter shareFilter)
    {
        return isServiceEnabled("share_audio_file", shareFilter)
                || isServiceEnabled("share_photo", shareFilter)
                || isServiceEnabled("share_video", shareFilter)
                || isServiceEnabled("share_from_gallery", shareFilter)
                || isServiceEnabled("share_image_file", shareFilter)
                || isServiceEnabled("share_video_file", shareFilter)
                || isServiceEnabled("share_file", shareFilter)
                || isServiceEnabled("share_vcard", shareFilter)
                || isServiceEnabled("share_location", shareFilter)
                || isServiceEnabled("share_current_location", shareFilter);
    }

    /**
     * Asks ModuleManager whether the 'Recent' module enables the option for the filter's enum
     * name.
     */
    private boolean isServiceEnabled(String option, ChatValues.ShareFilter shareFilter)
    {
        return ModuleManager.getInstance().isStringArgumentEnabled("Recent", option, shareFilter.name());
    }
}
