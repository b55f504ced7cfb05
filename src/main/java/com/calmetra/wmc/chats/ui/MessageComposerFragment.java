package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.appguide.AppGuideController;
import com.calmetra.wmc.appguide.AppGuideValues;
import com.calmetra.wmc.appguide.IAppGuideCallback;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.smartdialer.SearchHelper;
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
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.TechUtils;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.TechSwitchController;
import com.calmetra.wmc.chats.controllers.TechSwitchControllerCallback;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.cloudstorage.DropboxManager;
import com.calmetra.wmc.cloudstorage.utils.DbxChooser;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.CenteredImageSpan;
import com.calmetra.wmc.components.ComposerEditText;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.ISimpleTextWatcher;
import com.calmetra.wmc.components.RepeatSafeToast;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBarInfo;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.comparators.ContactListItemComparatorFactory;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.entities.ContactListData;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.ICustomStringDialogAction;
import com.calmetra.wmc.filetransfer.FileTransferValues;
import com.calmetra.wmc.location.LocationValues;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.social.GoogleImage;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.BitFieldUtils;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import it.fastweb.tryllo.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the callback target for every controller it creates and as the send and share listener
 * of the child input form; many of the callback methods are left empty because this screen only
 * needs a few of the events.
 */
public class MessageComposerFragment extends BaseFragment
        implements IAppGuideCallback,
        CapabilitiesControllerCallback,
        ChatControllerCallback,
        FileTransferControllerCallback,
        LocationControllerCallback,
        TechSwitchControllerCallback,
        ChatInputFormFragment.ISendButtonListener,
        ChatInputFormFragment.IShareButtonButtonListener,
        ContactsControllerCallback {

    /**
     * All controllers are created together in initControllers, which runs from onActivityCreated,
     * so none of them can be used before that point; onResume, onPause and onDestroyView assume
     * they exist.
     */
    private AppGuideController mAppGuideController;
    private CapabilitiesController mCapabilitiesController;
    private ChatController mChatController;
    private FileTransferController mFileTransferController;
    private LocationController mLocationController;
    private TechSwitchController mTechSwitchController;
    private ContactsController mContactsController;

    /**
     * Created in the constructor so the cache exists before any view or observer code asks it to
     * validate or format a number.
     */
    private COMLibOperationsCache mComlibOperationsCache;
    /**
     * Read from the fragment arguments in onActivityCreated and may stay null; when null, onResume
     * skips notification dismissal and event subscription. It is also the peer handed to
     * ChatController and FileTransferController.
     */
    private URI mContactUri;
    /**
     * Holds the "To" label followed by one "name|number;" or "number;" entry per recipient; image
     * spans drawn over each entry make the entries look like chips.
     */
    private ComposerEditText mEditRecipientsView;
    /**
     * Created in setSpecificUIComponents, so onConfigurationChanged, subscribeContactEvents,
     * saveDraft and the send paths depend on the view setup having run first.
     */
    private TextChangeObserver mRecipientsObserver;
    /**
     * The label of the first chip followed by "; ", which is the smallest text the recipient field
     * is reset to when the user deletes into the "To" chip.
     */
    private String mInitialSpanToken;
    /**
     * Chips whose trimmed name equals this label are treated as the fixed "To" chip and are
     * skipped when selecting, validating or subscribing recipients.
     */
    private String mFirstSpanText;
    /**
     * True while the add-contact button opens the picker; checkSelectedChips flips it to false
     * once at least one chip is selected, and the same button then removes the selected chips
     * instead.
     */
    private boolean mAddButton = true;
    /**
     * Last text shown in the rollout bar; updateRolloutBar only shows the bar again when the new
     * text differs, hideRolloutBar resets it to an empty string so the next update shows again,
     * and it survives recreation through the saved state bundle.
     */
    private String mRolloutStatus;
    /**
     * True while the hide animation of the subject field is running and reset when it ends; it
     * stops a second hide from starting and lets showSubjectEditText interrupt a hide that is
     * still in progress.
     */
    private boolean mTopicEditTextHiding = false;
    /**
     * Makes sure the external action in the arguments is handled once per fragment instance even
     * if onActivityCreated runs again.
     */
    private boolean mArgumentsRead = false;
    /**
     * Together with the width below, lets addGlobalLayoutListenerToRefreshChips compare the
     * recipient field width before and after a configuration change; the first call only records
     * the starting width.
     */
    private boolean mFirstTimeRefreshChips = true;
    private int mPreviousContactRecipientsViewWidth = 0;
    /**
     * Set after a chip tap clears focus from the recipient field, so that the next touch is still
     * handled as a chip touch and focus is requested back.
     */
    private boolean mSelectedChip = false;
    /* Technology changes that are not user actions are only allowed while this is TECH_NONE
     * or equal to the new tech. */
    private ChatMessage.Tech mInitialTech = ChatMessage.Tech.TECH_NONE;

    /**
     * Technology used for shares, Tech.TECH_NONE by default.
     */
    private ChatMessage.Tech mShareTech = ChatMessage.Tech.TECH_NONE;
    /**
     * Keyed by URI username; createChipImageSpan refills it for the current valid recipients and
     * refreshedCapabilities updates it, while capabilitiesChanged compares incoming features
     * against it to decide whether chips must be redrawn. As a ConcurrentHashMap it can be read
     * and written from more than one thread without extra locking.
     */
    private Map<String, Capabilities> mCachedCapabilities;

    /**
     * The capabilities map and the number cache are created here so that they exist before any
     * lifecycle callback or controller event can reach them.
     */
    public MessageComposerFragment() {
        TAG = "MessageComposerFragment";
        mCachedCapabilities = new ConcurrentHashMap<>();
        mComlibOperationsCache = new COMLibOperationsCache();
    }

    /**
     * The arguments set here are read back in onActivityCreated, where the contact URI and the
     * action extra are taken from them.
     */
    public static MessageComposerFragment newInstance(String action, Bundle extras) {
        MessageComposerFragment fragment = new MessageComposerFragment();
        fragment.setArguments(action, extras);
        return fragment;
    }

    /**
     * The order is deliberate: the contact URI and saved share tech are restored first because
     * initControllers passes both to controllers, the views are built next so the recipient
     * observer exists before the external action runs, and the action bar comes last.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            if (getArguments() != null && !getArguments().isEmpty() && getArguments().containsKey("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {
                mContactUri = (URI) getArguments().getSerializable("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
            }

            if (savedInstanceState != null) {
                // -1 means no tech was saved; a stored value is an ordinal of ChatMessage.Tech, so
                // it must be read back against the same enum order it was written with.
                int storedTechOrdinal = savedInstanceState.getInt(BUNDLE_KEY_SHARE_TECH, -1);
                if (storedTechOrdinal != -1) {
                    mShareTech = ChatMessage.Tech.values()[storedTechOrdinal];
                    ReportManagerAPI.debug(TAG, "restore share tech: " + mShareTech);
                }
                // Defaults to an empty string when absent, which makes the first updateRolloutBar
                // call show the bar.
                mRolloutStatus = savedInstanceState.getString(BUNDLE_KEY_PREVIOUS_ROLLOUT_STATUS, "");
                ReportManagerAPI.debug(TAG, "restore previous rollout bar status: " + mRolloutStatus);
            }

            initControllers(savedInstanceState);

            setSpecificUIComponents(savedInstanceState);

            // The flag keeps the arguments' action from being replayed when onActivityCreated runs
            // again on the same instance.
            if (getArguments() != null && !getArguments().isEmpty() && !mArgumentsRead) {
                handleExternalActions(getArguments().getString("it.fastweb.tryllo.intent.extra.ACTION"), getArguments());
                mArgumentsRead = true;
            }

            // Built after the controllers because the tech-switch action and share actions read
            // the tech switch controller's current tech.
            setupActionBar();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Passing true keeps the layout listener registered until the recipient field reports a
        // width different from the one recorded before the change, then chips are redrawn so their
        // ellipsized text fits the new width.
        super.onConfigurationChanged(newConfig);

        // simulate a call to mRecipientsObserver.updateSpans();
        mRecipientsObserver.addGlobalLayoutListenerToRefreshChips(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_composer_screen, container, false);
    }

    /**
     * Only the app guide is resumed unconditionally; notification dismissal, controller
     * subscription and marking the current chat need a contact URI from the arguments.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Resume AppGuide controller
        mAppGuideController.resume();

        if (mContactUri != null) {
            // Cancel notifications
            dismissStatusNotifications();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "subscribing events to " + mContactUri);
            subscribeEvents();

            // Marks this contact as the current chat for the rest of the app until onPause sets it
            // back to null.
            ChatManager.getInstance().setCurrentChat(mContactUri);

            if (getActivity() != null && isAdded()) {
                // On phones, when this app is already the default SMS app, any SMS-app info bar
                // shown earlier is removed.
                if (!DeviceUtils.isTablet() && KitKatHelper.isDefaultSmsApp(getActivity())) {
                    hideKitKatSmsInfoBarRollout();
                }
            }
        }

    }

    @Override
    public void onPause() {
        // Pauses the contacts, capabilities, tech switch and app guide controllers and clears the
        // current chat, without checking whether a contact URI was set.
        super.onPause();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "unsubscribing events to " + mContactUri);
        unsubscribeEvents();
        ChatManager.getInstance().setCurrentChat(null);
    }

    private static final String BUNDLE_KEY_SHARE_TECH = "BUNDLE_KEY_SHARE_TECH";
    private static final String BUNDLE_KEY_PREVIOUS_ROLLOUT_STATUS = "BUNDLE_KEY_PREVIOUS_ROLLOUT_STATUS";

    /**
     * mShareTech is refreshed from the tech switch controller before saving, and its ordinal is
     * what onActivityCreated later reads back; the file transfer controller writes its own state
     * to the same bundle so initControllers can rebuild it and resume transfers.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save share tech
        mShareTech = getTech();
        if (mShareTech != null) {
            ReportManagerAPI.debug(TAG, "save share tech: " + mShareTech);
            outState.putInt(BUNDLE_KEY_SHARE_TECH, mShareTech.ordinal());
        }

        // Save file transfer state, so they can be restored later
        if (mFileTransferController != null) {
            mFileTransferController.onSaveInstanceState(outState);
        }

        // Save current rollout status
        ReportManagerAPI.debug(TAG, "save previous rollout bar status: " + mRolloutStatus);
        outState.putString(BUNDLE_KEY_PREVIOUS_ROLLOUT_STATUS, mRolloutStatus);

        super.onSaveInstanceState(outState); // Always at the final
    }

    /**
     * Destroys the app guide controller before the view goes away, since it was created with this
     * fragment's view.
     */
    @Override
    public void onDestroyView() {
        // Unsubscribe AppGuide events
        mAppGuideController.destroy();

        super.onDestroyView();
    }

    /**
     * Instantiate all controllers used in this screen
     */
    private void initControllers(Bundle savedInstanceState) {
        // With saved state the file transfer controller is rebuilt from the bundle and resumes its
        // transfers; otherwise a fresh one is made. The tech switch controller starts from
        // mShareTech, so a restored tech becomes the initial tech, and the app guide controller
        // takes getView(), which exists because onActivityCreated runs after onCreateView.
        mChatController = new ChatController(this, mContactUri);
        if (savedInstanceState != null) {
            mFileTransferController = new FileTransferController(this, mContactUri, savedInstanceState);
            mFileTransferController.resumeTransfers();
        } else {
            mFileTransferController = new FileTransferController(this, mContactUri);
        }
        mContactsController = new ContactsController(this);
        mCapabilitiesController = new CapabilitiesController(this);
        mLocationController = new LocationController(this);
        mTechSwitchController = new TechSwitchController(this, mShareTech);
        mAppGuideController = new AppGuideController(this, getView());
    }

    /**
     * Contact events are subscribed first, then the tech switch controller is resumed;
     * capabilities are subscribed separately by checkCapabilities as recipients change.
     */
    private void subscribeEvents() {
        // Resume controllers
        subscribeContactEvents();

        mTechSwitchController.resume();
    }

    private void subscribeContactEvents() {
        // Only valid recipients are in this set, so the contacts controller receives an empty
        // array when no chip holds a valid number.
        Set<URI> numbers = mRecipientsObserver.getNumbersList();
        URI[] numberUris = numbers.toArray(new URI[numbers.size()]);
        mContactsController.resume(numberUris);
    }

    /**
     * The capabilities controller is paused here even though it is resumed elsewhere, so no
     * capability events arrive while the screen is paused.
     */
    private void unsubscribeEvents() {
        // Pause controllers
        unsubscribeContactEvents();
        mCapabilitiesController.pause();
        mTechSwitchController.pause();
        mAppGuideController.pause();
    }

    private void unsubscribeContactEvents() {
        mContactsController.pause();
    }

    /**
     * The bar is hidden by the same id, the ordinal of KITKAT_SMS_INFO, that
     * showKitKatSmsInfoBarRollout gives it.
     */
    private void hideKitKatSmsInfoBarRollout() {
        ReportManagerAPI.debug(TAG, "hideKitKatSmsInfoBarRollout()");
        RolloutBar bar = (RolloutBar) getView().findViewById(R.id.mcRolloutBar);
        bar.hide(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO.ordinal());
    }

    /**
     * Shows a permanent bar below the given view that hides any other bar, so it stays until
     * hideKitKatSmsInfoBarRollout removes it.
     */
    private void showKitKatSmsInfoBarRollout(View viewBelow) {
        ReportManagerAPI.debug(TAG, "showKitKatSmsInfoBarRollout() - default app rollout");
        RolloutBarInfo info = new RolloutBarInfo()
                .setRolloutDuration(RolloutBarInfo.RolloutDuration.PERMANENT)
                .setViewBelow(viewBelow)
                .setMultiBarMode(RolloutBarInfo.MultiBarMode.HIDE)
                .setId(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO.ordinal())
                .setLayout(R.layout.rollout_text, ChatUtils.getKitkatBannerViewConfigutator(getActivity(), R.id.mcRolloutBar));

        RolloutBar bar = (RolloutBar) getView().findViewById(R.id.mcRolloutBar);
        bar.show(info);
    }

    /**
     * Returns true only when the tech needs the default SMS app and this app is not it; callers
     * use true to abort the share. A null tech or a tech that needs no bar returns false, and when
     * the app is the default the bar is hidden instead.
     */
    private boolean updateKitKatBar(ChatMessage.Tech tech) {
        boolean res = false;
        ReportManagerAPI.debug(TAG, "updateKitKatBar()");
        if (tech != null && FileTransferUtils.showKitKatMMSBar(tech)) {
            if (KitKatHelper.isDefaultSmsApp(getActivity())) {
                hideKitKatSmsInfoBarRollout();
            } else {
                ReportManagerAPI.warn(TAG, "send mms. Application is not the default SMS app. Discarding MMS.");
                showKitKatSmsInfoBarRollout(getActivity().findViewById(R.id.mcToolbarContainer));
                res = true;
            }
        }
        return res;
    }

    /**
     * Back always saves the draft first; if the emoticon grid is open the key only closes it and
     * is consumed, otherwise the default handling runs.
     */
    @Override
    public boolean handleKeyUp(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveDraft();

            ChatInputFormFragment inputFormFragment = getInputFormFragment();
            if (inputFormFragment.isEmoticonGridVisible()) {
                inputFormFragment.showEmoticonsGrid(false);
                return true;
            }
        }
        return super.handleKeyUp(keyCode);
    }

    /**
     * Both notifications are identified by the contact URI's hash code, so they are cancelled for
     * this contact only.
     */
    private void dismissStatusNotifications() {
        // Cancel IM notification
        StatusNotificationManager.cancelNotification(mContactUri.hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_IM);

        // Cancel sms failure notification
        StatusNotificationManager.cancelNotification(
                mContactUri.hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_UNDELIVERED_MESSAGES);
    }

    /**
     * Only results with RESULT_OK and data are handled, and nothing is done once the fragment is
     * detached or its activity is finishing. The first switch sorts request codes: listed codes
     * fall through to the payload handling below, 9, 25 and unknown codes return early, and 47 to
     * 49 first validate the picked file.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            ReportManagerAPI.debug(TAG, "onActivityResult. requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + ObjectPrinter.toString(data));

            if (getActivity() == null || getActivity().isFinishing() || getView() == null || isDetached() || !isAdded()) {
                return;
            }

            // Snapshot of the share tech, so the value used for the share does not change while
            // the asynchronous group chat callback is pending.
            final ChatMessage.Tech shareTech = mShareTech;
            switch (requestCode) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 11:
                case 14:
                case 18:
                case 20:
                case 29:
                case 32:
                case 33:
                    break;
                case 9: {
                    // Code 9 is the one openPicker starts; the picked numbers are added by
                    // username without clearing the typed text, and focus goes back to the
                    // recipient field.
                    Set<URI> destNumbers = (HashSet<URI>) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
                    addNumbers(false, uriToStringArr(destNumbers));
                    mEditRecipientsView.requestFocus();
                    return;
                }
                // Code 25 comes from the sketch dialog's gallery option; the file transfer
                // controller handles it directly unless the SMS-app bar blocks the share.
                case 25:
                    if (!updateKitKatBar(shareTech)) {
                        mFileTransferController.handleActivityResult(requestCode, resultCode, data, shareTech, null);
                    }
                    return;
                // Codes 47, 48 and 49 are the audio, image and video file browser codes from
                // startShare and showShareAudioDialog; a file of the wrong type shows a toast and
                // stops here.
                case 47:
                case 48:
                case 49:
                    // Validate the file before sharing
                    if (!mFileTransferController.selectedFileIsRequested(data, requestCode)) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.chat_file_transfer_incorrect_type, Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }
                    break;
                default:
                    return;
            }

            // Each request code fills only the payload variables it needs below; the others keep
            // their empty defaults.
            final ArrayList<Uri> uriList = new ArrayList<>();
            final ArrayList<GoogleImage> googleImagesList = new ArrayList<>();
            List<String> filePaths = new ArrayList<>();

            // Variables used only for StickerList.
            String stickerPathStr = null;
            String stickerPathThumbStr = null;

            // Variable used only for YouTubeVideoList.
            String message = null;

            // Variable for selfie sticker
            boolean isSelfieSticker = false;

            // Variables used only for VCard.
            ArrayList<Contact> contacts = null;

            // Variable used only for Dropbox.
            long dropboxFileSize = -1;

            // Code 1 reads the path from the shared Values.outputFileUri rather than from the
            // result intent, and scans it so the new file is visible before it is shared.
            if (requestCode == 1) {
                // Update the gallery so the file can be accessed immediately.
                StorageManager.getInstance().scanFile(Values.outputFileUri.getPath());
                uriList.add(Uri.parse(new FileStorePath(Values.outputFileUri.getPath(), FileStorePath.View.ORIGINAL).getPath()));
            } else if (requestCode == 2) {
                uriList.add((Uri) data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE"));
            } else if (requestCode == 3) {
                uriList.add((Uri) data.getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_VIDEO"));
            } else if (requestCode == 6) {
                uriList.add(Uri.parse(data.getStringExtra("it.fastweb.tryllo.intent.extra.FILE_URI")));
            } else if (requestCode == 18) {
                String pathStr = data.getStringExtra("it.fastweb.tryllo.intent.extra.FILE_PATH");
                uriList.add(Uri.parse(new FileStorePath(pathStr, FileStorePath.View.ORIGINAL).getPath()));
            } else if (requestCode == 20) {
                stickerPathStr = data.getStringExtra("it.fastweb.tryllo.intent.extra.STICKER");
                stickerPathThumbStr = data.getStringExtra("it.fastweb.tryllo.intent.extra.EXTRA_STICKER_PREVIEW");
                isSelfieSticker = data.getBooleanExtra("it.fastweb.tryllo.intent.extra.SELFIE_STICKER", false);
            } else if (requestCode == 11) {
                contacts = (ArrayList<Contact>) data.getSerializableExtra("it.fastweb.tryllo.intent.extra.CONTACTS");
                if (contacts == null) {
                    ReportManagerAPI.error(TAG, "Impossible to share invalid contact. Action aborted.");
                    return;
                }
            } else if (requestCode == 29) {
                // For code 29 the list holds the file link followed by its thumbnail link, in that
                // order, and the file size is kept for the transfer intent.
                DbxChooser.Result result = new DbxChooser.Result(data);
                dropboxFileSize = result.getSize();
                uriList.add(result.getLink());
                uriList.add(DropboxManager.getInstance().getThumbnailLink(result));
            } else if (requestCode == 32) {
                message = data.getStringExtra("it.fastweb.tryllo.intent.extra.EXTRA_YOUTUBE_VIDEO_URL");
            } else if (requestCode == 33) {
                final ArrayList<GoogleImage> imageList = data.getParcelableArrayListExtra("it.fastweb.tryllo.intent.extra.EXTRA_GOOGLE_IMAGES_SHARE");
                googleImagesList.addAll(imageList);
            }

            // Only valid numbers are in this set, so chips with invalid numbers are ignored; with
            // no valid recipient the share is dropped.
            Set<URI> destNumbers = mRecipientsObserver.getNumbersList();
            if (destNumbers == null || destNumbers.isEmpty()) {
                ReportManagerAPI.warn(TAG, "Destination numbers are not available. Action aborted.");
                return;
            }

            final URI[] destNumbersArr = Utils.toArray(destNumbers, URI[].class);

            // File browser paths take precedence over the intent's data URI; paths that cannot be
            // turned into a file URI are skipped.
            if (data.hasExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS")) {
                filePaths = data.getStringArrayListExtra("com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS");
            } else if (data.getData() != null) {
                uriList.add(data.getData());
            }

            for (String s : filePaths) {
                final Uri fileUri = Utils.getFileUriFromPath(s);
                if (fileUri != null) {
                    uriList.add(fileUri);
                }
            }

            // Checked after the payload is collected; when the default-SMS-app bar is shown
            // instead, nothing is sent.
            if (updateKitKatBar(shareTech)) {
                return;
            }

            // Final copies are needed because the group chat callback below is an anonymous class.
            final String stickerPathStrFinal = stickerPathStr;
            final String stickerPathThumbStrFinal = stickerPathThumbStr;
            final boolean isSelfieStickerFinal = isSelfieSticker;
            final String messageFinal = message;
            final ArrayList<Contact> finalContacts = contacts;
            final long dropboxFileSizeFinal = dropboxFileSize;

            // A single recipient gets an intent chosen by request code; codes without their own
            // case, such as the camera and file browser codes, fall to the plain file transfer
            // with uriList.
            if (destNumbers.size() == 1) {
                Intent intent = null;
                switch (requestCode) {
                    case 20:
                        intent = IntentCreator.FileTransfer.startStickerFileTransfer(getActivity(),
                                stickerPathStr,
                                stickerPathThumbStrFinal,
                                isSelfieSticker,
                                shareTech,
                                destNumbersArr);
                        break;
                    case 11:
                        intent = IntentCreator.VCardShare.startMultiVCardShare(getActivity(), contacts, shareTech, destNumbersArr);
                        break;
                    case 14:
                        intent = IntentCreator.Location.startGeolocationPush(getActivity(), destNumbersArr[0], shareTech, data.getExtras());
                        break;
                    case 29:
                        intent = IntentCreator.CloudStorage.startDropboxFileTransfer(getActivity(), uriList, dropboxFileSize, destNumbersArr);
                        break;
                    case 32:
                        intent = IntentCreator.Chat.openChat(getActivity(), destNumbersArr[0], messageFinal, true);
                        break;
                    case 33:
                        intent = IntentCreator.Social.startGoogleImagesFileTransfer(getActivity(), googleImagesList, destNumbersArr);
                        break;
                    default:
                        intent = IntentCreator.FileTransfer.startFileTransfer(getActivity(), uriList, shareTech, destNumbersArr);
                        break;
                }

                // On tablets the parent RecentFragment shows the chat first and the intent is
                // started for a result; on phones the composer finishes and the intent starts in
                // its place.
                if (DeviceUtils.isTablet()) {
                    ((RecentFragment) getParentFragment()).setChatFragment(destNumbersArr[0], shareTech, null, null);
                    startActivityForResult(intent, requestCode);
                } else {
                    getActivity().finish();
                    startActivity(intent);
                }
            } else if (FeaturesAvailability.getPeersWithGroupChat(new ArrayList<>(destNumbers)) != null) {
                List<URI> peersWithGroupChatCreation = FeaturesAvailability.getPeersWithGroupChatCreation(Arrays.asList(destNumbersArr));
                if (peersWithGroupChatCreation == null || peersWithGroupChatCreation.size() != destNumbersArr.length) {
                    return;
                }

                // Exclude my number from the group chat participants list
                destNumbers = excludeMyNumberFromList();

                // Initiate a new group chat
                GroupChatAPI.startGroupChat(new GroupChatAPI.GroupChatUpdatedCallback() {

                    @Override
                    public void onGroupChatUpdated(final GroupChatInfo gcInfo) {
                        Intent intent = null;
                        // The callback may arrive after the fragment is detached, in which case
                        // nothing is started.
                        if (getActivity() != null) {
                            switch (requestCode) {
                                case 20:
                                    intent = IntentCreator.FileTransfer.startStickerFileTransfer(getActivity(),
                                            stickerPathStrFinal,
                                            stickerPathThumbStrFinal,
                                            isSelfieStickerFinal,
                                            gcInfo.getUri());
                                    break;
                                case 11:
                                    intent = IntentCreator.VCardShare.startMultiVCardShare(getActivity(), finalContacts, gcInfo.getUri());
                                    break;
                                case 14:
                                    intent = IntentCreator.Location.startGeolocationPush(getActivity(), gcInfo.getUri(), data.getExtras());
                                    break;
                                case 29:
                                    intent = IntentCreator.CloudStorage.startDropboxFileTransfer(getActivity(), uriList, dropboxFileSizeFinal, gcInfo.getUri());
                                    break;
                                case 32:
                                    intent = IntentCreator.Chat.openGroupChat(getActivity(), gcInfo.getUri(), messageFinal, true);
                                    break;
                                case 33:
                                    intent = IntentCreator.Social.startGoogleImagesFileTransfer(getActivity(), googleImagesList, gcInfo.getUri());
                                    break;
                                default:
                                    intent = IntentCreator.FileTransfer.startFileTransfer(getActivity(),
                                            uriList,
                                            ChatMessage.Tech.TECH_IM,
                                            gcInfo.getUri());
                                    break;
                            }

                            if (DeviceUtils.isTablet()) {
                                ((RecentFragment) getParentFragment()).setChatFragment(gcInfo.getUri(), shareTech, getTopic(), null);
                                startActivityForResult(intent, requestCode);
                            } else {
                                getActivity().finish();
                                startActivity(intent);
                            }
                        }
                    }

                }, GroupChatInfo.GroupChatType.GC_TYPE_RCS, destNumbers, getTopic().getBytes());
            }
        } else {
            // Cancelled results and results without data are only logged.
            ReportManagerAPI.warn(TAG, "onActivityResult. resultCode= " + resultCode + "; data=" + ObjectPrinter.toString(data));
        }
    }

    /**
     * Returns the recipients without the own number, compared by username. When the own number is
     * unknown, all recipients are returned; otherwise the set is empty with at most one recipient.
     */
    private Set<URI> excludeMyNumberFromList() {
        // When a recipient is skipped it is because its username equals the own number's username,
        // so the same number in different URI objects still matches.
        Set<URI> resultNumbers = new HashSet<>();

        URI myNumber = Utils.getMyPhoneNumber();
        String myNumberStr = (myNumber != null ? myNumber.getUsername() : null);
        if (myNumberStr == null) {
            resultNumbers.addAll(mRecipientsObserver.getNumbersList());
        } else {
            Set<URI> destNumbers = mRecipientsObserver.getNumbersList();
            if (destNumbers.size() > 1) {
                for (URI uri : destNumbers) {
                    if (!TextUtils.equals(uri.getUsername(), myNumber.getUsername())) {
                        resultNumbers.add(uri);
                    }
                }
            }
        }

        return resultNumbers;
    }

    /**
     * Builds the recipient field before the input form, and the observer before the initial text,
     * so the first setText is already observed and parsed into the "To" chip.
     */
    private void setSpecificUIComponents(Bundle savedInstanceState) {
        if (getView() != null) {
            // Creates the first span <TO: >
            mFirstSpanText = getString(R.string.chat_new_message_to);

            // Set the topic fragment
            setTopicInputFormFragment(savedInstanceState);

            mEditRecipientsView = (ComposerEditText) getView().findViewById(R.id.mcEditRecipients);
            TextView contactCounter = (TextView) getView().findViewById(R.id.mcCounter);
            mRecipientsObserver = new TextChangeObserver(this, contactCounter);
            mEditRecipientsView.addTextChangedListener(mRecipientsObserver);
            mEditRecipientsView.setPrefix(";");
            // When the current text ends with ", " or "; " and ")" is typed, " )" is inserted
            // instead; returning null keeps any other input as typed.
            mEditRecipientsView.setFilters(new InputFilter[] {
                    new InputFilter() {
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            if (dest != null
                                    && (dest.toString().endsWith(", ") || dest.toString().endsWith("; "))
                                    && source.equals(")")) {
                                return " )";
                            }
                            return null;
                        }
                    }
            });

            // Search the contacts while typing in the recipients field
            getSearchTextWatcher().setListener(mEditRecipientsView);

            // Recipient picker button
            View ivAddContact = getView().findViewById(R.id.mcAddContact);
            // The same button either opens the contact picker or removes selected chips, depending
            // on mAddButton.
            ivAddContact.setOnClickListener(getAddButtonClickListener());

            // Close the number being typed when touching the container
            View rvContainer = getView().findViewById(R.id.mcBaseLayout);
            // Touching the surrounding layout closes a number still being typed by appending "; ";
            // returning false lets the touch continue normally.
            rvContainer.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    checkComposerNumber();
                    return false;
                }
            });

            // Setting the initial token triggers the observer, which parses it into the single
            // "To" chip.
            mInitialSpanToken = mFirstSpanText + "; ";
            mEditRecipientsView.setText(mInitialSpanToken);

            mEditRecipientsView.requestFocus();

            // Just now the initial span has been added, call updateSpans to set the span image
            ViewTreeObserver vto = mEditRecipientsView.getViewTreeObserver();
            // The one-shot layout listener forces chip images once the field has been laid out,
            // because chip width is computed from the field width, which is zero before layout.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    CompatibilityUtils.removeOnGlobalLayoutListener(
                            mEditRecipientsView.getViewTreeObserver(),
                            this);

                    mRecipientsObserver.updateSpans(true);
                }
            });

            // Set the input form fragment
            final ChatInputFormFragment inputFormFragment = setInputFormFragment(savedInstanceState);
            // The listeners below are installed from the input form's onStart, so its views exist;
            // the subscriber removes itself at the end, so this runs once.
            inputFormFragment.subscribeFragmentStateEvents(new BaseFragment.IFragmentStateListener() {
                @Override
                public void onStart() {
                    //Hide the emoticon grid when touching on to composer edittext
                    mEditRecipientsView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Hide emoticon grid view.
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                inputFormFragment.showEmoticonsGrid(false);
                            }
                            return false;
                        }
                    });

                    // Add focus change listener to maintain compose number display styling
                    inputFormFragment.setInputFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                checkComposerNumber();
                            }
                        }
                    });

                    // This listener replaces the one set just above. While the field is focused or
                    // a chip was just tapped, a touch over a non-"To" chip toggles its selection
                    // on ACTION_UP, redraws it, updates the add/remove button and clears focus;
                    // every event over such a chip is consumed so the cursor does not move.
                    mEditRecipientsView.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {

                            int action = event.getAction();
                            if (view.isFocused() || mSelectedChip) {

                                if (mSelectedChip) {
                                    view.requestFocus();
                                }

                                boolean touchHandled = false;
                                mSelectedChip = false;
                                RecipientChip currentChip = findChip(mEditRecipientsView,
                                        event.getX(),
                                        event.getY());

                                if (currentChip != null
                                        && !currentChip.getName().equals(mFirstSpanText)) {
                                    if (action == MotionEvent.ACTION_UP) {
                                        if (currentChip.isSelected()) {
                                            mRecipientsObserver.removeSelection(currentChip.getNumber());
                                        } else {
                                            mRecipientsObserver.addSelection(currentChip.getNumber());
                                        }

                                        currentChip.setSelected(!currentChip.isSelected());
                                        mRecipientsObserver.updateChipImageSpan(currentChip);
                                        checkSelectedChips();

                                        // Disable composer edit text view from receiving focus so that the current editText should
                                        // receive focus when selection chip is clicked, hide text cursor, and dismiss keyboard.
                                        view.clearFocus();
                                        mSelectedChip = true;
                                    }

                                    touchHandled = true; //Touch fully handled
                                }

                                return touchHandled;
                            } else {
                                // Touches on the unfocused field close the emoticon grid on
                                // release and are not consumed.
                                if (action == MotionEvent.ACTION_UP) {
                                    inputFormFragment.showEmoticonsGrid(false);
                                }
                            }

                            return false;
                        }
                    });

                    // Keeps the topic field's emoticon button in step with the grid, since the
                    // same grid serves both fields.
                    inputFormFragment.setEmoticonGridVisibilityListener(new ChatInputFormFragment.IEmoticonGridVisibilityListener() {
                        @Override
                        public void onEmoticonGridVisibilityChanged(boolean isVisible) {
                            if (getTopicInputFormFragment() != null) {
                                // Update topic emoticon button state.
                                getTopicInputFormFragment().updateEmoticonButton(isVisible);
                            }
                        }
                    });

                    // Set buttons listener
                    inputFormFragment.setSendButtonListener(MessageComposerFragment.this);
                    inputFormFragment.setShareButtonListener(MessageComposerFragment.this);

                    // Unsubscribe to fragment state events
                    inputFormFragment.unsubscribeFragmentStateEvents(this);
                }
            });

            // The intercept view exists only in some layouts; while no tech is chosen, touching it
            // closes the typed number and moves focus to the message field.
            View interceptTouchView = getView().findViewById(R.id.mcInterceptTouchView);
            if (interceptTouchView != null) {
                interceptTouchView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (getInputFormFragment() != null) {
                            ChatInputFormFragment chatInput = getInputFormFragment();
                            //If the current tech is none
                            ReportManagerAPI.debug(TAG, "setSpecificUIComponents() current tech: " + mTechSwitchController.getTech());
                            if (mTechSwitchController.getTech() == ChatMessage.Tech.TECH_NONE) {
                                //Check if the number is valid
                                checkComposerNumber();

                                //Request the focus for the message edit text
                                chatInput.requestInputFieldFocus();
                            }
                        }
                        return false;
                    }
                });
            }
        }
    }

    /**
     * After recreation the fragment manager already holds the topic fragment, so only the emoticon
     * click listener has to be set again; otherwise a new topic fragment starts hidden, with a
     * counter and the configured subject limit.
     */
    private TopicInputFormFragment setTopicInputFormFragment(Bundle savedInstanceState) {
        TopicInputFormFragment fragment;

        if (savedInstanceState != null) {
            fragment = getTopicInputFormFragment();
            fragment.setEmoticonClickListener(topicEmoticonsButtonClickListener());
        } else {
            fragment = TopicInputFormFragment.newInstance(new TopicInputFormFragment.TopicInputFormParamsBuilder()
                    .hasEmoticons(true)
                    .hasEmoticonsGrid(false)
                    .hasTopicCounter(true)
                    .showTopicInputForm(false)
                    .setTopic(getString(R.string.group_chat_subject))
                    .setTopicLimit(ConfigurationCache.INSTANCE.getGroupChatSubjectLimit()));

            // Pending transactions are run at once so the new fragment is attached before its
            // listener is set and before getTopicInputFormFragment looks it up.
            getChildFragmentManager().beginTransaction().replace(R.id.formContainer, fragment).commit();
            executePendingTransactions(getChildFragmentManager());
            fragment.setEmoticonClickListener(topicEmoticonsButtonClickListener());
        }

        return fragment;
    }

    /**
     * Same pattern as the topic fragment: reuse the restored child after recreation, otherwise add
     * a new input form with counter, emoticons and send button, limited to the configured message
     * size.
     */
    private ChatInputFormFragment setInputFormFragment(Bundle savedInstanceState) {
        ChatInputFormFragment fragment;

        if (savedInstanceState != null) {
            fragment = getInputFormFragment();
        } else {
            // Set specific chat input form parameters for chat
            fragment = ChatInputFormFragment.newInstance(new ChatInputFormFragment.ChatInputFormParamsBuilder()
                    .hasCharCounter(true)
                    .hasEmoticons(true)
                    .hasSendButton(true)
                    .hasQuickShare(false)
                    .focusInputField(false)
                    .inputMaxLength(ConfigurationCache.INSTANCE.getChatMessageMaxSize()));

            // Add chat input form fragment
            getChildFragmentManager().beginTransaction().replace(R.id.chatInputFormContainer, fragment).commit();
            // Executed immediately so setSpecificUIComponents can subscribe to the returned
            // fragment's state events straight away.
            executePendingTransactions(getChildFragmentManager());
        }

        return fragment;
    }

    private TopicInputFormFragment getTopicInputFormFragment() {
        return (TopicInputFormFragment) getChildFragmentManager().findFragmentById(R.id.formContainer);
    }

    private ChatInputFormFragment getInputFormFragment() {
        return (ChatInputFormFragment) getChildFragmentManager().findFragmentById(R.id.chatInputFormContainer);
    }

    /**
     * The loop starts at index 1 to skip the "To" chip; a null or empty list is invalid, while a
     * list holding only the "To" chip passes.
     */
    private boolean areValidNumbers(List<RecipientChip> recipientsList) {
        if (recipientsList == null || recipientsList.isEmpty()) {
            return false;
        }

        for (int i = 1; i < recipientsList.size(); i++) {
            String number = recipientsList.get(i).mNumber;
            if (!mComlibOperationsCache.isValidNumber(number)) {
                ReportManagerAPI.debug(TAG, "areValidNumbers. Invalid number: " + recipientsList.get(i).mNumber);
                return false;
            }
        }

        return true;
    }

    /**
     * Runs on the UI thread. The field is shown when hidden or while a hide is in progress, and
     * slides in from above by its height plus an 8 dp margin over 500 ms, moving the chat area
     * with it.
     */
    private void showSubjectEditText() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getView() != null) {
                    final View topicWrapper = getView().findViewById(R.id.topicWrapper);
                    if (topicWrapper.getVisibility() != View.VISIBLE || mTopicEditTextHiding) {

                        final int margin = (int) Utils.convertDpToPixel(8);
                        mTopicEditTextHiding = false;
                        topicWrapper.setVisibility(View.VISIBLE);

                        // A field that was just made visible has height 0 until laid out, so the
                        // animation waits for the next layout pass to know its real height.
                        if (topicWrapper.getHeight() == 0) {
                            ViewTreeObserver vto = topicWrapper.getViewTreeObserver();
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                    CompatibilityUtils.removeOnGlobalLayoutListener(topicWrapper.getViewTreeObserver(), this);
                                    TranslateAnimation translateAnimation = new TranslateAnimation(
                                            0, 0, -topicWrapper.getHeight() - margin, 0);
                                    translateAnimation.setDuration(500);
                                    topicWrapper.startAnimation(translateAnimation);
                                    getView().findViewById(R.id.mcChatAreaWrapper).startAnimation(translateAnimation);
                                }
                            });
                        } else {
                            TranslateAnimation translateAnimation = new TranslateAnimation(
                                    0, 0, -topicWrapper.getHeight() - margin, 0);
                            translateAnimation.setDuration(500);
                            topicWrapper.startAnimation(translateAnimation);
                            getView().findViewById(R.id.mcChatAreaWrapper).startAnimation(translateAnimation);
                        }
                    }
                }
            }
        });

    }

    /**
     * Slides the field up by its height plus 8 dp over 500 ms and sets it GONE only when the
     * animation ends; a hide already running or a field already GONE is left alone.
     */
    private void hideSubjectEditText() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (getView() != null) {
                    final View topicWrapper = getView().findViewById(R.id.topicWrapper);
                    if (!mTopicEditTextHiding && topicWrapper.getVisibility() != View.GONE) {

                        final int margin = (int) Utils.convertDpToPixel(8);
                        mTopicEditTextHiding = true;

                        TranslateAnimation translateAnimation =
                                new TranslateAnimation(0, 0, 0, -topicWrapper.getHeight() - margin);
                        translateAnimation.setDuration(500);
                        translateAnimation.setFillBefore(false);
                        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) { }

                            @Override
                            public void onAnimationRepeat(Animation animation) { }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                topicWrapper.setVisibility(View.GONE);
                                mTopicEditTextHiding = false;
                            }
                        });
                        topicWrapper.startAnimation(translateAnimation);
                        getView().findViewById(R.id.mcChatAreaWrapper).startAnimation(translateAnimation);
                    }
                }
            }
        });
    }

    /**
     * Points the input form's emoticon grid at the topic field, then toggles between grid and
     * keyboard and moves focus to the topic.
     */
    private View.OnClickListener topicEmoticonsButtonClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //Set Emoticons input form listener
                EditText etTopic = ((EditText) getView().findViewById(R.id.etTopic));
                ChatInputFormFragment inputFormFragment = getInputFormFragment();
                inputFormFragment.setEmoticonsInputField(etTopic);

                // Hide/Show emoticon grid
                boolean showEmoticonGrid = !inputFormFragment.isEmoticonGridVisible();
                if (showEmoticonGrid) {
                    inputFormFragment.showEmoticonsGrid(true);
                } else {
                    inputFormFragment.showKeyboard(true);
                }

                // Update topic emoticon button state.
                getTopicInputFormFragment().updateEmoticonButton(showEmoticonGrid);

                // Set focus to the topic.
                boolean success = etTopic.requestFocus();
                ReportManagerAPI.debug(TAG, "focus requested for topic edittext, success: " + success);
            }
        };
    }

    private View.OnClickListener getAddButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mAddButton is switched by checkSelectedChips, so the click opens the picker with
                // no chip selected and removes chips when some are selected.
                if (mAddButton) {
                    openPicker();
                } else {
                    removeSelectedChips();
                }
            }
        };
    }

    private void openPicker() {
        //Select max group chat size - 1 (owner)
        int pickerLimit = ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 1;

        if (mRecipientsObserver.getRecipientsList().size() == pickerLimit) {
            RepeatSafeToast.show(getActivity(), getString(R.string.contacts_max_number_reached), Toast.LENGTH_SHORT);
        } else {
            ContactListData.Builder builder =
                    new ContactListData.Builder(ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER)
                            .setPickerService(CapabilityService.SMS_BROADCAST)
                            .setPickerLimit(pickerLimit)
                            .setPermanentSelectedNumbers(ChatUtils.toPhoneNumbers(mRecipientsObserver.getNumbersList()));

            // The picker pages depend on the configured contact pages: without ANDROID_JOYN it
            // shows all contacts and favorites, with it and SMS available it adds the ANDROID_JOYN
            // page first, and with it but no SMS only that page is offered.
            String defaultFiltersStr = ModuleManager.getInstance().getStringArgument("Contacts", "contact_pages");
            Intent intent;

            if (!defaultFiltersStr.contains(ContactValues.ContactsListFilter.ANDROID_JOYN.name())) {
                intent = IntentCreator.Contacts.picker(getActivity(), builder.build(), ContactValues.ContactsListFilter.ANDROID_ALL, ContactValues.ContactsListFilter.ANDROID_FAVORITES);
            } else if (SelfCapabilities.isSMSAvailable()) {
                intent = IntentCreator.Contacts.picker(getActivity(), builder.build(), ContactValues.ContactsListFilter.ANDROID_JOYN, ContactValues.ContactsListFilter.ANDROID_ALL, ContactValues.ContactsListFilter.ANDROID_FAVORITES);
            } else {
                intent = IntentCreator.Contacts.picker(getActivity(), builder.build(), ContactValues.ContactsListFilter.ANDROID_JOYN);
            }

            // The result comes back to onActivityResult under code 9 and is added to the
            // recipients.
            startActivityForResult(intent, 9);
        }
    }

    private Animation.AnimationListener getAddButtonAnimationListener() {
        return new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            // mAddButton has already been flipped when the animation starts, so the icon set here
            // is the new state's icon after the rotation.
            @Override
            public void onAnimationEnd(Animation animation) {
                ImageView addContact = (ImageView) getView().findViewById(R.id.mcAddContact);
                addContact.clearAnimation();
                addContact.setImageResource(BaseActivity.getAttributeId(mAddButton ? R.attr.composerAddIcon : R.attr.composerRemoveIcon));
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        };
    }

    /**
     * Rotates the button 45 degrees when the first selection appears and back by 45 degrees when
     * the last one is cleared, flipping mAddButton each time; when the selection state already
     * matches the button nothing happens.
     */
    private void checkSelectedChips() {
        List<String> selections = mRecipientsObserver.getSelections();
        if (selections.size() > 0 && mAddButton) {
            ImageView addContact = (ImageView) getView().findViewById(R.id.mcAddContact);
            RotateAnimation animation = new RotateAnimation(
                    0,
                    45,
                    addContact.getWidth() / 2,
                    addContact.getHeight() / 2);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(getAddButtonAnimationListener());
            addContact.startAnimation(animation);
            mAddButton = !mAddButton;
        } else if (selections.size() == 0 && !mAddButton) {
            ImageView addContact = (ImageView) getView().findViewById(R.id.mcAddContact);
            RotateAnimation animation = new RotateAnimation(
                    0,
                    -45,
                    addContact.getWidth() / 2,
                    addContact.getHeight() / 2);
            animation.setDuration(300);
            animation.setFillAfter(true);
            animation.setAnimationListener(getAddButtonAnimationListener());
            addContact.startAnimation(animation);
            mAddButton = !mAddButton;
        }
    }

    private void removeSelectedChips() {
        boolean hasSelections;

        // The scan restarts after each removal because removing from a list during a for-each over
        // it would throw ConcurrentModificationException.
        do {
            hasSelections = false;
            for (RecipientChip chip : mRecipientsObserver.getRecipientsList()) {
                if (chip.isSelected()) {
                    mRecipientsObserver.removeRecipient(chip);
                    hasSelections = true;
                    break;
                }
            }
        } while (hasSelections);

        // Update the add/remove button state
        checkSelectedChips();

        // Clear the selections in the list
        mRecipientsObserver.clearSelections();
        mRecipientsObserver.updateSpanList();

        // Update the add/remove button state
        checkSelectedChips();
    }

    /**
     * Maps a touch to a text offset and, when it falls inside the trimmed text, walks back over
     * spaces to the nearest non-space character, then returns the chip whose start-to-end range
     * contains it, or null.
     */
    private RecipientChip findChip(ComposerEditText etRecipients, float x, float y) {
        int offset = etRecipients.getOffsetForPosition(x, y);
        String text = etRecipients.getText().toString().trim();
        if (offset < text.length()) {
            while (offset >= 0) {
                //Get the end index of a valid text
                if (findText(text, offset) != -1) {
                    break;
                }
                offset--;
            }
        }

        for (RecipientChip chip : mRecipientsObserver.getRecipientsList()) {
            int start = chip.getStart();
            int end = chip.getEnd();
            if (offset >= start && offset <= end) {
                return chip;
            }
        }
        return null;
    }

    /**
     * Returns -1 for a space so findChip keeps stepping back, otherwise the offset itself.
     */
    private int findText(String text, int offset) {
        if (text.charAt(offset) == ' ') {
            return -1;
        }
        return offset;
    }

    /**
     * Closes a number still being typed: for example "To; 123" becomes "To; 123; ", which the
     * observer then turns into a chip; text already ending in a separator is left alone.
     */
    private void checkComposerNumber() {
        String text = mEditRecipientsView.getText().toString().trim();
        if (text.length() > 0 && !text.endsWith(";") && !text.endsWith(",")) {
            text += "; ";
            mEditRecipientsView.setText(text);
        }
    }

    /**
     * The preview shows one contact; a single number is added at once, replacing the typed filter,
     * while several numbers open a list dialog so the user picks one.
     */
    private void setContactPreviewClickListener(final List<PhoneNumber> numbers) {
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (numbers != null && !numbers.isEmpty()) {
                    if (numbers.size() == 1) {
                        addNumbers(true, numbers.get(0).getValue());
                    } else {
                        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                                DialogParams.PriorityLevel.PRIORITY_LOW)
                                .dialogId("Search contact")
                                .title(getString(R.string.select_a_number))
                                .icon(BaseActivity.getAttributeId(R.attr.iconContactParticipants));

                        for (final PhoneNumber number : numbers) {
                            builder.addItem(number.getValue(), new ICustomDialogAction() {

                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    addNumbers(true, number.getValue());
                                }
                            });
                        }

                        DialogManager.createDialog(builder.build());
                    }
                }
            }
        };

        getView().findViewById(R.id.ll_contact_container).setOnClickListener(clickListener);
        getView().findViewById(R.id.mPreviewImage).setOnClickListener(clickListener);
    }

    private void updateSubjectField() {
        // The "To" chip is subtracted, so the subject is shown only when every recipient is valid,
        // there are at least two, and the tech is not an SMS-type tech; for example the "To" chip
        // plus two valid chips in chat mode gives 2 and 2 and shows it.
        int recipientsCount = mRecipientsObserver.getRecipientsList().size() - 1;
        Set<URI> validRecipients = mRecipientsObserver.getNumbersList();
        int validRecipientsCount = validRecipients.size();

        if (validRecipientsCount == recipientsCount && validRecipientsCount > 1 && !TechUtils.isXms(getTech())) {
            showSubjectEditText();
        } else {
            hideSubjectEditText();
        }
    }

    private void updateRolloutBar() {
        ReportManagerAPI.debug(TAG, "updateRolloutBar()");
        // Proceeds only with at least one recipient and no invalid ones, since valid numbers are a
        // subset of all recipients; otherwise the bar is hidden.
        int recipientsCount = mRecipientsObserver.getRecipientsList().size() - 1;
        Set<URI> validRecipients = mRecipientsObserver.getNumbersList();
        int validRecipientsCount = validRecipients.size();

        // Have at least one recipient and no invalid ones
        if (recipientsCount != 0
                && validRecipientsCount >= recipientsCount) {
            int rolloutColor;
            String rolloutStatusFinal;

            final ChatMessage.Tech tech = getTech();
            // For one recipient a capability fetch is requested and the peer's last-active text is
            // shown; an empty text leaves the bar unchanged.
            if (validRecipientsCount == 1) {
                CapabilitiesManager.getInstance().fetchCapabilities(validRecipients.iterator().next());
                String status = ChatUtils.getPeerLastActiveMessage(
                        validRecipients.iterator().next(), tech, isTechSwitchEnabled());
                if (TextUtils.isEmpty(status)) {
                    return;
                }

                if (tech == ChatMessage.Tech.TECH_XMS
                        || tech == ChatMessage.Tech.TECH_XMSoIP
                        || tech == ChatMessage.Tech.TECH_NONE) {
                    rolloutStatusFinal = status;
                    rolloutColor = CompatibilityUtils.getColor(
                            BaseActivity.getAttributeId(R.attr.actionBarRolloutSmsBgColor));
                } else if (tech == ChatMessage.Tech.TECH_IM) {
                    rolloutStatusFinal = status;
                    rolloutColor = CompatibilityUtils.getColor(
                            BaseActivity.getAttributeId(R.attr.actionBarRolloutChatBgColor));
                } else {
                    return;
                }
            } else {
                // For several recipients the text names an SMS broadcast or a group chat depending
                // on the tech; techs other than SMS-type, NONE or IM leave the bar unchanged.
                if (tech == ChatMessage.Tech.TECH_XMS
                        || tech == ChatMessage.Tech.TECH_XMSoIP
                        || tech == ChatMessage.Tech.TECH_NONE) {
                    rolloutStatusFinal = getString(R.string.composer_broadcast_sms);
                    rolloutColor = CompatibilityUtils.getColor(
                            BaseActivity.getAttributeId(R.attr.actionBarRolloutSmsBgColor));
                } else if (tech == ChatMessage.Tech.TECH_IM) {
                    rolloutStatusFinal = getString(R.string.composer_group_chat);
                    rolloutColor = CompatibilityUtils.getColor(
                            BaseActivity.getAttributeId(R.attr.actionBarRolloutChatBgColor));
                } else {
                    return;
                }
            }

            ReportManagerAPI.debug(TAG, "previous rollout status: " + mRolloutStatus + " | new status: " + rolloutStatusFinal);
            // The bar is shown again only when its text changes, so repeated updates with the same
            // status do not replay it.
            if (!rolloutStatusFinal.equals(mRolloutStatus)) {
                mRolloutStatus = rolloutStatusFinal;

                final String statusText = rolloutStatusFinal;
                final int color = rolloutColor;
                RolloutBarInfo info = new RolloutBarInfo()
                        .setRolloutDuration(RolloutBarInfo.RolloutDuration.SHORT)
                        .setMultiBarMode(RolloutBarInfo.MultiBarMode.REPLACE)
                        .setViewBelow(getView().findViewById(R.id.mcToolbarContainer))
                        .setLayout(R.layout.rollout_text, new RolloutBarInfo.IRolloutViewConfigutator() {
                            @Override
                            public void setupView(View view) {
                                // The view may be configured after the fragment is gone, so it is
                                // only touched while the activity is alive and the fragment
                                // attached.
                                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                    ((TextView) view).setText(statusText);
                                    ((TextView) view).setTextColor(CompatibilityUtils.getColor(R.color.withe));
                                    view.setBackgroundColor(color);
                                }
                            }
                        });

                ReportManagerAPI.debug(TAG, "updateRolloutBar() RolloutBar text: " + rolloutStatusFinal);
                RolloutBar bar = (RolloutBar) getView().findViewById(R.id.mcRolloutBar);
                bar.show(info);
            }
        } else {
            RolloutBar bar = (RolloutBar) getView().findViewById(R.id.mcRolloutBar);
            bar.hide();
        }
    }

    /**
     * False when there is no tech-switch action, which getTechSwitchAction returns when no
     * SMS-type tech is available or there is no action bar.
     */
    private boolean isTechSwitchEnabled() {
        Action techSwitchAction = getTechSwitchAction();
        return techSwitchAction != null && techSwitchAction.isEnabled();
    }

    private void hideRolloutBar() {
        ReportManagerAPI.debug(TAG, "hideRolloutBar()");
        // Resetting the status ensures the next updateRolloutBar shows the bar again even with the
        // same text.
        RolloutBar rolloutBar = (RolloutBar) getView().findViewById(R.id.mcRolloutBar);
        if (rolloutBar != null) {
            rolloutBar.hide();
            mRolloutStatus = "";
        }
    }

    private String getTopic() {
        TopicInputFormFragment topicInputFormFragment = getTopicInputFormFragment();
        // The topic is trimmed; null is returned only when the topic fragment is missing.
        return topicInputFormFragment != null ? topicInputFormFragment.getTopic().trim() : null;
    }

    /**
     * With clearText, text after the last separator, such as a typed search filter, is dropped
     * while the separator and its space stay. Each new number is then inserted after the last
     * separator: "To; Name|123; ab" with number 678 becomes "To; Name|123; " then "To; Name|123;
     * 678; ".
     */
    private void addNumbers(boolean clearText, String... numbers) {
        ReportManagerAPI.debug(TAG, "addNumbers. numbers=" + Arrays.toString(numbers));

        String text = mEditRecipientsView.getText().toString();
        int lastIndexSpan = getLastSpanIndex(text);

        if (clearText) {
            if (lastIndexSpan > 0) {
                text = text.substring(0, lastIndexSpan + 2);
            } else {
                text = "";
            }
        }

        int initialTextSize = text.length();
        for (String number : numbers) {
            // Numbers already present as chips are skipped by comparing stored numbers, not names.
            if (!mRecipientsObserver.alreadyContains(mRecipientsObserver.getRecipientsList(), number)) {
                List<RecipientChip> recipientChips = new ArrayList<>(mRecipientsObserver.getRecipientsList());
                /**
                 * Remove the first span ( TO: )
                 */
                if (recipientChips.size() > 0) {
                    recipientChips.remove(0);
                }

                String contactValue = getContactNameChip(number);
                if (lastIndexSpan > 0) {
                    text = text.substring(0, lastIndexSpan + 2)
                            + contactValue
                            + text.substring(lastIndexSpan + 1, text.length());
                } else {
                    // With no separator in the text, the chip text is put in front of it with a
                    // space between.
                    text = contactValue + " " + text;
                }

                lastIndexSpan = getLastSpanIndex(text);
            }
        }

        mEditRecipientsView.setText(text);

        /**
         * if the text size stay the same, so no imageSpan will be trigger, we have to do manually
         */
        if (initialTextSize == text.length()) {
            mRecipientsObserver.updateSpans(true);
        }
    }

    /**
     * Converts recipient URIs to their usernames, which is the form addNumbers expects.
     */
    private String[] uriToStringArr(Collection<URI> numbers) {
        String[] numbersStr = new String[numbers.size()];
        int i = 0;
        for (URI number : numbers) {
            numbersStr[i++] = number.getUsername();
        }

        return numbersStr;
    }

    /**
     * Collects the stored numbers of chips so they can be re-added through addNumbers.
     */
    private String[] recipientToStringArr(Collection<RecipientChip> numbers) {
        String[] numbersStr = new String[numbers.size()];
        int i = 0;
        for (RecipientChip number : numbers) {
            numbersStr[i++] = number.getNumber();
        }

        return numbersStr;
    }

    /**
     * Returns the later index of "; " or ", ", or -1 when the text has neither.
     */
    private int getLastSpanIndex(String text) {
        int lastIndexSpan = text.lastIndexOf("; ");
        int last = text.lastIndexOf(", ");
        if (lastIndexSpan <= last) {
            lastIndexSpan = last;
        }
        return lastIndexSpan;
    }

    /**
     * Builds the chip text "name|number;" or, when no cached contact is found, "number;";
     * createChipImageSpan later splits it at the last "|".
     */
    private String getContactNameChip(String number) {
        String value = number;

        String contactName = getContactName(value);
        value = TextUtils.isEmpty(contactName) ? (number + ";") : (contactName + "|" + number + ";");

        return value;
    }

    /**
     * Same format without the trailing separator, used while parsing chip text back into a name
     * and number.
     */
    private String getContactNameChirpWhenNumberAdded(String number) {
        String value = number;
        String contactName = getContactName(value);
        if (!TextUtils.isEmpty(contactName)) {
            value = contactName + "|" + number;
        }

        return value;
    }

    /**
     * Commas and semicolons in the contact name become spaces so the name cannot be split as chip
     * separators; an empty string means no cached contact.
     */
    private String getContactName(String number) {
        String internationalNumber = mComlibOperationsCache.toInternationalFormat(number);
        Contact contact = ContactUtils.getCachedContact(internationalNumber);
        if (contact != null) {
            return contact.getDisplayName().replace(',', ' ').replace(';', ' ');
        } else {
            return "";
        }
    }

    private DelayedTextWatcher getSearchTextWatcher() {
        // The search runs only after 500 ms without further typing, so each keystroke does not
        // start a contact search.
        return new DelayedTextWatcher(500, new ISimpleTextWatcher() {
            @Override
            public void afterTextChanged(String text) {
                setSearchFilter(getCurrentSearchFilter());
            }
        });
    }

    /**
     * Returns the text typed after the last chip separator
     */
    private String getCurrentSearchFilter() {
        // For example "To; Name|123; jo" yields "jo"; when no separator appears after index 0 the
        // whole text is returned untrimmed.
        if (getView() == null) {
            return null;
        }

        String text = mEditRecipientsView.getText().toString();
        int last = text.lastIndexOf(";");
        int lastIndexSpan = text.lastIndexOf(",");
        if (last > lastIndexSpan) {
            lastIndexSpan = last;
        }
        if (lastIndexSpan > 0) {
            text = text.substring(lastIndexSpan + 1, text.length()).trim();
        }
        return text;
    }

    private void setSearchFilter(final String searchFilter) {
        if (getView() == null) {
            return;
        }

        final View vPreviewContainer = getView().findViewById(2131624479);
        // An empty or null filter just hides the preview.
        if (searchFilter != null && searchFilter.length() >= 1) {
            new AsyncTask<Void, Void, Map<ContactListContact, SearchHelper.Result>>() {

                @Override
                protected Map<ContactListContact, SearchHelper.Result> doInBackground(Void... params) {
                    // Runs off the UI thread over the cached contacts; the TreeMap orders matches
                    // with the list comparator, and a null comparator gives an empty result.
                    Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();
                    Comparator<BaseContactListItem> comparator = ContactListItemComparatorFactory.makeComparator();
                    Map<ContactListContact, SearchHelper.Result> contactListItems = new TreeMap<>(comparator);
                    if (comparator != null) {
                        for (Contact c : contacts) {
                            SearchHelper.Result result = SearchHelper.search(c, searchFilter, false);
                            if (result.matches()) {
                                contactListItems.put(new ContactListContact(c.getId(), c.getFirstName(), c.getSurname()), result);
                            }
                        }
                    }
                    return contactListItems;
                }

                @Override
                @SuppressLint("CutPasteId")
                protected void onPostExecute(final Map<ContactListContact, SearchHelper.Result> contactListItems) {
                    // By the time the search ends the view may be gone, so nothing is updated
                    // then.
                    if (getView() == null) {
                        return;
                    }

                    if (contactListItems.isEmpty()) {
                        vPreviewContainer.setVisibility(View.GONE);
                        return;
                    }

                    vPreviewContainer.setVisibility(View.VISIBLE);

                    // Preview the first result
                    Map.Entry<ContactListContact, SearchHelper.Result> contactListContact = contactListItems.entrySet().iterator().next();
                    Contact c = ContactUtils.getCachedContact(contactListContact.getKey());
                    if (c == null || c.getNumbersCount() == 0) {
                        return;
                    }

                    SearchHelper.Result result = contactListContact.getValue();
                    setContactPreviewClickListener(c.getNumbers());

                    AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                            .setShape(AvatarGridBuilder.Shape.ROUND)
                            .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                            .addContact(c.getId());
                    AvatarGridBuilder.start(params, (ContactPhotoView) getView().findViewById(R.id.mPreviewImage));

                    ForegroundColorSpan highlightColor = new ForegroundColorSpan(
                            CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.highlightedTextColor)));
                    // The two name views swap roles with the contacts view mode; in SURNAME_FIRST
                    // an empty surname hides its view.
                    switch (Preferences.getContactsViewMode()) {
                        case FIRST_NAME_FIRST: {
                            TextView tvFirstName = (TextView) getView().findViewById(2131624482);
                            TextView tvSurname = (TextView) getView().findViewById(2131624483);
                            tvFirstName.setText(SearchHelper.getFirstname(c, result, highlightColor));
                            tvSurname.setText(SearchHelper.getSurname(c, result, highlightColor));
                            break;
                        }
                        case SURNAME_FIRST: {
                            TextView tvFirstName = (TextView) getView().findViewById(2131624483);
                            TextView tvSurname = (TextView) getView().findViewById(2131624482);
                            tvFirstName.setText(SearchHelper.getFirstname(c, result, highlightColor));
                            if (TextUtils.isEmpty(c.getSurname())) {
                                tvSurname.setVisibility(View.GONE);
                                break;
                            }
                            tvSurname.setVisibility(View.VISIBLE);
                            tvSurname.setText(SearchHelper.getSurname(c, result, highlightColor));
                            break;
                        }
                        default:
                            break;
                    }

                    PhoneNumber number = SearchHelper.getNumber(c, result);
                    CharSequence numberText = SearchHelper.highlightNumber(number, result, highlightColor);
                    // For a contact with 3 numbers the highlighted number is followed by a "more"
                    // text for the other 2.
                    if (c.getNumbersCount() > 1) {
                        numberText = numberText + " "
                                + getString(R.string.chat_new_message_more_numbers, c.getNumbersCount() - 1);
                    }

                    TextView tvNumber = (TextView) getView().findViewById(2131624104);
                    tvNumber.setText(numberText);

                    TextView tvCount = (TextView) getView().findViewById(2131624485);
                    tvCount.setText(String.valueOf(contactListItems.size()));
                    // Tapping the result count opens a dialog with all matches; a chosen number is
                    // added through searchAction.
                    tvCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContactSearchResultsDialog.newInstance(getActivity(), contactListItems, searchAction())
                                    .show(getFragmentManager(), "results");
                        }
                    });
                }
            }.execute();
        } else {
            vPreviewContainer.setVisibility(View.GONE);
        }
    }

    private ICustomStringDialogAction searchAction() {
        return new ICustomStringDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) { }

            // Adds the chosen number and clears the typed filter, as the preview click does.
            @Override
            public void onSelection(String text) {
                addNumbers(true, text);
            }
        };
    }

    private void checkCapabilities() {
        // Runs on a new thread. With no chips at all, capability tracking is paused and the tech
        // switch gets an empty participant list; otherwise capabilities are subscribed only when
        // nothing is being typed after the last separator.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mRecipientsObserver.getRecipientsList().isEmpty() && mCapabilitiesController != null) {
                    mCapabilitiesController.pause();
                    mTechSwitchController.setParticipants(new ArrayList<String>());
                    mTechSwitchController.resume();
                } else if (getView() != null) {
                    String text = mEditRecipientsView.getText().toString();
                    int last = text.lastIndexOf("; ");
                    int lastIndexSpan = text.lastIndexOf(", ");
                    if (last > lastIndexSpan) {
                        lastIndexSpan = last;
                    }

                    // Only subscribe when no number is being typed
                    if (lastIndexSpan > 0 && text.substring(lastIndexSpan + 1, text.length()).trim().length() <= 0) {
                        subscribeCapabilitiesEvent();
                    }
                }
            }
        }).start();
    }

    /**
     * Compares the valid recipient URIs against the peers the capabilities controller already
     * tracks, matching by username, and adds or removes only the difference; invalid numbers still
     * count as tech switch participants.
     */
    private void subscribeCapabilitiesEvent() {
        List<String> participants = new ArrayList<>();
        List<URI> uris = new ArrayList<>();
        List<URI> urisAdded = new ArrayList<>();
        List<URI> urisRemoved = new ArrayList<>();
        List<RecipientChip> recipients = mRecipientsObserver.getRecipientsList();
        List<URI> currentUris = mCapabilitiesController.getPeers();

        for (RecipientChip recipientChip : recipients) {
            if (!recipientChip.getName().equals(mFirstSpanText)) {
                String number = recipientChip.getNumber();
                participants.add(number);
                if (mComlibOperationsCache.isValidNumber(number)) {
                    uris.add(mComlibOperationsCache.getUri(number));
                }
            }
        }

        for (URI uri : currentUris) {
            if (!contains(uris, uri)) {
                urisRemoved.add(uri);
            }
        }

        for (URI uri : uris) {
            if (!contains(currentUris, uri)) {
                urisAdded.add(uri);
            }
        }

        ReportManagerAPI.debug(TAG, "subscribeCapabilitiesEvent. phoneNumbersAdded=" + urisAdded + "; phoneNumbersRemoved=" + urisRemoved);

        for (URI uri : urisAdded) {
            Capabilities caps = CapabilitiesManager.getInstance().retrieveCapabilities(uri, false, null);
            // A peer with no cached capabilities is added with a forced fetch; one with cached
            // data is only subscribed.
            if (caps == null) {
                mCapabilitiesController.addPeer(uri, CapabilitiesController.ResumeAction.RESUME_ACTION_FORCE);
            } else {
                mCapabilitiesController.addPeer(uri, CapabilitiesController.ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
            }
        }

        // When the change leaves exactly one valid peer, a forced fetch is run for it, both after
        // additions and after removals.
        if (!urisAdded.isEmpty() && uris.size() == 1) {
            ReportManagerAPI.debug(TAG, "only one peer found, force capabilities fetch");
            mCapabilitiesController.resume(uris, CapabilitiesController.ResumeAction.RESUME_ACTION_FORCE);
        }

        for (URI uri : urisRemoved) {
            mCapabilitiesController.removePeer(uri);
        }

        if (!urisRemoved.isEmpty() && uris.size() == 1) {
            ReportManagerAPI.debug(TAG, "only one peer found, force capabilities fetch");
            mCapabilitiesController.resume(uris, CapabilitiesController.ResumeAction.RESUME_ACTION_FORCE);
        }

        // Participants are passed to the tech switch before it resumes, so its tech choice uses
        // the new recipient set.
        mTechSwitchController.setParticipants(participants);
        mTechSwitchController.resume();
    }

    /**
     * Matching by username means two URI objects for the same number count as equal.
     */
    private boolean contains(Collection<URI> collection, URI key) {
        String username = key.getUsername();
        for (URI item : collection) {
            if (username.equals(item.getUsername())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Phones get a back action that saves the draft; tablets get a fixed title instead. The
     * tech-switch action is added only when getTechSwitchAction returns one, then this fragment
     * becomes the bar's main owner and share actions are refreshed.
     */
    private void setupActionBar() {
        if (getActivity() == null) {
            return;
        }

        ActionBar actionBar = getTopActionbar();
        int displayOptions = 0;
        if (!DeviceUtils.isTablet()) {
            displayOptions |= 1;
            actionBar.setBackAction(getBackAction());
        } else {
            actionBar.setTitleAction(null);
            actionBar.setTitle(getString(R.string.chat_new_message));
            actionBar.setTitlePadding(getResources().getDimensionPixelSize(2131230891), 0, 0, 0);
            actionBar.setTitleColor(CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.chatActionBarTitleColor)));
        }

        Action techSwitchAction = getTechSwitchAction();
        if (techSwitchAction != null) {
            actionBar.newActionsTransaction().addAction(techSwitchAction).commit();
            displayOptions |= 0x20;
        }

        displayOptions |= 2;
        actionBar.setDisplayOptions(displayOptions);
        getTopActionbar().setAsMainActionBar(this);

        updateFileTransferActions();
    }

    /**
     * Share actions depend on the current tech, the valid recipients and the share filter, so this
     * is called whenever any of them may have changed.
     */
    private void updateFileTransferActions() {
        ChatInputFormFragment inputFormFragment = getInputFormFragment();
        if (inputFormFragment != null) {
            inputFormFragment.updateShareActions(getTech(), new ArrayList<>(mRecipientsObserver.getNumbersList()),
                    getShareFilter(), null);
        }
    }

    /**
     * Returns null while detached or finishing; inside MessageComposerActivity the activity's bar
     * is used, otherwise a bar is looked up in this fragment's own layout.
     */
    private ActionBar getTopActionbar() {
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return null;
        }

        if (getActivity() instanceof MessageComposerActivity) {
            return ((MessageComposerActivity) getActivity()).getActionbar();
        }
        return (ActionBar) getView().findViewById(2131624101);
    }

    private String getInitialSpanToken() {
        return mInitialSpanToken;
    }

    private Map<String, Capabilities> getCachedCapabilities() {
        return mCachedCapabilities;
    }

    private String getFirstSpanText() {
        return mFirstSpanText;
    }

    private void setFirstTimeRefreshChips(boolean firstTimeRefreshChips) {
        mFirstTimeRefreshChips = firstTimeRefreshChips;
    }

    private boolean isFirstTimeRefreshChips() {
        return mFirstTimeRefreshChips;
    }

    private int getPreviousContactRecipientsViewWidth() {
        return mPreviousContactRecipientsViewWidth;
    }

    private void setPreviousContactRecipientsViewWidth(int previousContactRecipientsViewWidth) {
        mPreviousContactRecipientsViewWidth = previousContactRecipientsViewWidth;
    }

    /**
     * The back action saves a draft before closing the activity, as the back key does.
     */
    private Action getBackAction() {
        return new Action("Back")
                .setTitle(getString(R.string.chat_new_message))
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        saveDraft();
                        getActivity().finish();
                    }
                });
    }

    /**
     * Static, holding the fragment only through a WeakReference so the watcher does not keep a
     * destroyed fragment alive; every method first checks that the fragment and its view still
     * exist. It owns the chip list, whose first entry is the "To" chip, the set of valid recipient
     * URIs, and the selected numbers.
     */
    private static class TextChangeObserver implements TextWatcher {

        private final String TAG = "MessageComposerFragment:TextChangeObserver";
        private WeakReference<MessageComposerFragment> mFragment;
        private float mChipFontSize;
        private TextView mCounter;
        private boolean mClearedComposer;
        private int mChipRealHeight;
        private List<RecipientChip> mRecipientsChipList;
        private Set<URI> mRecipientsNumbersList;
        private List<String> mSelectedNumbers;
        private int mChipPadding;
        private int mChipHeight;

        /**
         * Padding and height scale with the user's font scale; at a scale of 1.3 the chip height
         * is 19 dp times 1.3, converted to pixels.
         */
        public TextChangeObserver(MessageComposerFragment fragment, TextView counter) {
            mFragment = new WeakReference<>(fragment);
            mChipFontSize = WmcApplication.getContext().getResources().getDimension(R.dimen.recipient_chip_font_size);
            mCounter = counter;
            mClearedComposer = true;
            mChipRealHeight = 0;
            mRecipientsChipList = new ArrayList<>();
            mRecipientsNumbersList = new HashSet<>();
            mSelectedNumbers = new ArrayList<>();
            float fontScale = WmcApplication.getContext().getResources().getConfiguration().fontScale;
            mChipPadding = (int) (Utils.convertDpToPixel(3) * fontScale);
            mChipHeight = (int) (Utils.convertDpToPixel(19) * fontScale);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        /**
         * A change that keeps the same length, such as a setText of equal length, returns early
         * here, which is why addNumbers refreshes spans by hand in that case.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (before == count) {
                return;
            }

            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            MessageComposerFragment messageComposerFragment = mFragment.get();

            //Get the contact recipients EditText
            final ComposerEditText etRecipients = messageComposerFragment.getEditRecipientsView();

            //If the complete text is empty
            if (etRecipients.getText().toString().trim().isEmpty()) {
                etRecipients.clearComposingText();
                mRecipientsChipList.clear();
                mRecipientsNumbersList.clear();
                messageComposerFragment.getCachedCapabilities().clear();
            } else {
                //If a character is deleted
                if (before > count) {
                    int selStart = etRecipients.getSelectionStart();
                    for (RecipientChip chip : mRecipientsChipList) {
                        if (selStart > chip.getStart() && selStart <= chip.getEnd()) {
                            if (chip.getName().equals(messageComposerFragment.getFirstSpanText())) {
                                String text;
                                //If has To Span only
                                if (mRecipientsChipList.size() == 1) {
                                    //Set the initial span
                                    text = messageComposerFragment.getInitialSpanToken();
                                } else {
                                    //Remove the first span
                                    text = etRecipients.getText().toString();
                                    // Text from just before the second chip's start is kept, so
                                    // the later chips survive behind a fresh "To" token.
                                    text = messageComposerFragment.getInitialSpanToken()
                                            + text.substring(mRecipientsChipList.get(1).getStart() - 1);
                                }
                                etRecipients.setText(text);
                                updateSpans(true);
                                return;
                            }

                            //Delete span image in the middle of the text
                            removeChipImageSpan(chip);

                            // Update the add/remove button state
                            messageComposerFragment.checkSelectedChips();
                            return;
                        }
                    }
                } else {
                    // Text typed before the last chip is cut out and appended at the end after a
                    // space, dropping the final character first, which is normally the last chip's
                    // trailing space; the chips are then rebuilt.
                    if (mRecipientsChipList.size() > 1
                            && start > 1
                            && start <= mRecipientsChipList.get(mRecipientsChipList.size() - 1).getStart()) {
                        String added = s.toString().substring(start, start + count);
                        String text = s.toString().substring(0, start)
                                + s.toString().substring(start + count, s.toString().length() - 1)
                                + " " + added;

                        etRecipients.setText(text);
                        updateSpans(true);
                    } else {
                        updateSpans(false);
                    }
                }

                //Check the capabilities for each panel
                etRecipients.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mFragment.get() != null) {
                            mFragment.get().checkCapabilities();
                        }
                    }
                });
            }
        }

        /**
         * With exactly the "To" chip and one recipient after a cleared state, the keyboard is
         * shown once; dropping back to zero or one chip re-arms it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            MessageComposerFragment messageComposerFragment = mFragment.get();

            // If the first recipient was added to a cleared composer, then show keyboard
            if (mRecipientsChipList.size() == 2 && mClearedComposer) {
                mClearedComposer = false;
                messageComposerFragment.getInputFormFragment().showKeyboard(true);
            } else
                // If single span or all chips were removed, then restore cleared composer state
                if (mRecipientsChipList.size() == 0 || mRecipientsChipList.size() == 1) {
                    mClearedComposer = true;
                }

            // Verify if user press enter (done), if true, then add a span to compose message
            String message = messageComposerFragment.getEditRecipientsView().getText().toString();
            // A trailing newline from Enter closes the typed entry with "; ", except on the bare
            // initial token, where the newline is simply removed.
            if (message.length() != 0 && message.charAt(message.length() - 1) == '\n') {
                if (!message.substring(0, message.length() - 1).equals(messageComposerFragment.getInitialSpanToken())) {
                    message = message.substring(0, message.length() - 1) + "; ";
                } else {
                    message = message.substring(0, message.length() - 1);
                }
                messageComposerFragment.getEditRecipientsView().setText(message);
            }
        }

        public List<RecipientChip> getRecipientsList() {
            return mRecipientsChipList;
        }

        public Set<URI> getNumbersList() {
            return mRecipientsNumbersList;
        }

        /**
         * Removes the chip, its selection and, for a valid number, its URI and cached
         * capabilities; the field text itself is not changed here.
         */
        public void removeRecipient(RecipientChip chip) {
            if (mFragment.get() == null) {
                return;
            }

            mRecipientsChipList.remove(chip);
            removeSelection(chip.getNumber());

            if (mFragment.get().mComlibOperationsCache.isValidNumber(chip.getNumber())) {
                String username = chip.getNumber();
                URI chipUri = mFragment.get().mComlibOperationsCache.getUri(username);
                mRecipientsNumbersList.remove(chipUri);
                mFragment.get().getCachedCapabilities().remove(username);
            }
        }

        /**
         * Shows "recipients/limit" only in chat mode with at least two recipients: the "To" chip
         * plus 3 chips and a maximum of 10 shows "3/9". Any counter text change also schedules a
         * chip refresh, since the counter can change the field's width.
         */
        private void updateRecipientsCounter() {
            if (mFragment.get() == null || mFragment.get().getActivity() == null || mFragment.get().getInputFormFragment() == null) {
                return;
            }

            ChatMessage.Tech tech = mFragment.get().getTech();
            if (tech == ChatMessage.Tech.TECH_IM && mRecipientsChipList.size() > 2) {
                String newText = (mRecipientsChipList.size() - 1) + "/"
                        + (ConfigurationCache.INSTANCE.getMaxGroupChatSize() - 1);

                if (!mCounter.getText().equals(newText)) {
                    addGlobalLayoutListenerToRefreshChips(false);
                    mCounter.setText(newText);
                }
            } else if (!mCounter.getText().equals("")) {
                addGlobalLayoutListenerToRefreshChips(false);
                mCounter.setText("");
            }
        }

        /**
         * With false the layout listener runs once; with true it stays registered and redraws
         * chips on each layout pass until the field width differs from the width recorded before
         * the change.
         */
        private void addGlobalLayoutListenerToRefreshChips(final boolean orientationChanged) {
            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            MessageComposerFragment messageComposerFragment = mFragment.get();
            final View contactRecipients = messageComposerFragment.getEditRecipientsView();

            if (messageComposerFragment.isFirstTimeRefreshChips()) {
                messageComposerFragment.setPreviousContactRecipientsViewWidth(contactRecipients.getWidth());
                messageComposerFragment.setFirstTimeRefreshChips(false);
            }

            // Outside a configuration change the current width is recorded now, so a later change
            // is measured against it.
            if (!orientationChanged) {
                messageComposerFragment.setPreviousContactRecipientsViewWidth(contactRecipients.getWidth());
            }
            ViewTreeObserver vto = contactRecipients.getViewTreeObserver();
            if (vto != null && vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mFragment.get() == null || mFragment.get().getView() == null) {
                            return;
                        }

                        MessageComposerFragment messageComposerFragment = mFragment.get();
                        View contactRecipients = messageComposerFragment.getEditRecipientsView();
                        if (contactRecipients == null) {
                            return;
                        }

                        // Get ComposerEditText width and current orientation
                        if (orientationChanged) {
                            // Compare new width on orientation with previous width
                            if (messageComposerFragment.getPreviousContactRecipientsViewWidth() != contactRecipients.getWidth()) {
                                ViewTreeObserver vto = contactRecipients.getViewTreeObserver();
                                CompatibilityUtils.removeOnGlobalLayoutListener(vto, this);
                                messageComposerFragment.setPreviousContactRecipientsViewWidth(contactRecipients.getWidth());
                            }
                        } else {
                            ViewTreeObserver vto = contactRecipients.getViewTreeObserver();
                            CompatibilityUtils.removeOnGlobalLayoutListener(vto, this);
                            messageComposerFragment.setPreviousContactRecipientsViewWidth(contactRecipients.getWidth());
                        }

                        updateSpans(true);
                    }
                });
            }
        }

        /**
         * Appends one space to the end of the text for each separator not already followed by a
         * space, then looks for a new separator after the last known chip.
         */
        private void updateSpans(boolean forceUpdateImages) {
            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            ComposerEditText etRecipients = mFragment.get().getEditRecipientsView();
            String text = etRecipients.getText().toString();

            // Check if there is a space after a ';' or ',', otherwise add space
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ';' || c == ',') {
                    if (i == text.length() - 1) {
                        text += " ";
                    } else if (text.charAt(i + 1) != ' ') {
                        text += " ";
                    }
                }
            }

            boolean update = false;
            if (!TextUtils.isEmpty(text)) {
                int lastIndexSpan = getLastIndexSpan();
                // A new separator after the last chip marks a new entry; if only blanks come
                // before it, the text is cut at the chip boundary so an empty chip is not made.
                for (int i = lastIndexSpan; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == ';' || c == ',') {
                        if (text.substring(lastIndexSpan, i).trim().length() == 0) {
                            text = text.substring(0, lastIndexSpan);
                        }
                        update = true;
                        break;
                    }
                }
            } else {
                // An empty field is reset to an empty span string.
                SpannableString ss = new SpannableString("");
                etRecipients.setText(ss);
            }

            // Chips are rebuilt only for a newly closed entry or when forced; the counter is
            // updated in either case.
            if (update || forceUpdateImages) {
                createChipImageSpan(text);
            }

            // Update contact counter
            updateRecipientsCounter();
        }

        /**
         * Rebuilds every chip from the text: each run ending in ';' or ',' becomes one chip
         * covering the run and its separator, a leading space is skipped, and "name|number" is
         * split at the last "|". Duplicates are deleted from the text, and the chip list, valid
         * numbers and capabilities cache are all replaced.
         */
        private void createChipImageSpan(String text) {
            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            ReportManagerAPI.debug(TAG, "createChipImageSpan. text=" + text);
            MessageComposerFragment messageComposerFragment = mFragment.get();
            EditText etRecipients = messageComposerFragment.getEditRecipientsView();

            List<RecipientChip> newRecipientsList = new ArrayList<>();
            Set<URI> newNumbersList = new HashSet<>();
            SpannableStringBuilder ss = new SpannableStringBuilder(text);

            int pos = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == ';' || c == ',') {
                    // Chip found
                    if (text.charAt(pos) == ' ') {
                        pos++;
                    }

                    String contactValue = messageComposerFragment.getContactNameChirpWhenNumberAdded(text.substring(pos, i));

                    String name;
                    String number;

                    if (contactValue.contains("|")) {
                        name = contactValue.substring(0, contactValue.lastIndexOf("|"));
                        number = contactValue.substring(contactValue.lastIndexOf("|") + 1, contactValue.length());
                    } else {
                        name = contactValue;
                        number = contactValue;
                    }

                    // Numbers are stored in international form, so the same number typed in two
                    // formats matches as a duplicate.
                    number = mFragment.get().mComlibOperationsCache.toInternationalFormat(number);
                    RecipientChip recipient = new RecipientChip(name, number, pos, i + 1);

                    boolean alreadyContains = false;
                    // RecipientChip equality uses only the number; a valid number is also matched
                    // against the usernames already collected.
                    if (newRecipientsList.contains(recipient)) {
                        alreadyContains = true;
                    } else if (!newNumbersList.isEmpty()
                            && mFragment.get().mComlibOperationsCache.isValidNumber(recipient.getNumber())) {
                        for (URI newNumberUri : newNumbersList) {
                            if (TextUtils.equals(recipient.getNumber(), newNumberUri.getUsername())) {
                                alreadyContains = true;
                                break;
                            }
                        }
                    }

                    if (!alreadyContains) {
                        // Selection is carried over by number, so a selected chip stays selected
                        // after the rebuild.
                        recipient.setSelected(hasSelection(recipient.getNumber()));
                        newRecipientsList.add(recipient);
                        if (mFragment.get().mComlibOperationsCache.isValidNumber(recipient.getNumber())) {
                            URI recipientChipUri = mFragment.get().mComlibOperationsCache.getUri(recipient.getNumber());
                            newNumbersList.add(recipientChipUri);
                        }

                        Bitmap chip = createChip(recipient);
                        CenteredImageSpan is = new CenteredImageSpan(messageComposerFragment.getActivity().getApplicationContext(), chip);
                        ss.setSpan(is, pos, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // A duplicate entry is removed from the text rather than given its own
                        // chip.
                        ss.delete(pos, i + 1);
                    }
                    pos = i + 1;
                }
            }

            mRecipientsChipList = newRecipientsList;
            mRecipientsNumbersList = newNumbersList;
            // The cache is refilled from the capabilities manager for the current valid numbers,
            // so removed recipients leave no stale entries.
            messageComposerFragment.getCachedCapabilities().clear();
            for (URI number : mRecipientsNumbersList) {
                Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);
                messageComposerFragment.addToCachedCapabilities(capabilities);
            }
            // Setting the text triggers the watcher again, and the cursor is moved to the end so
            // typing continues after the last chip.
            etRecipients.setText(ss);

            int cursorPos = etRecipients.getText().length();
            etRecipients.setSelection(cursorPos);
        }

        /**
         * Replaces the image span over one chip with a freshly drawn bitmap, used after its
         * selection changes; the chip's range must still hold an image span.
         */
        private void updateChipImageSpan(RecipientChip recipient) {
            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            ReportManagerAPI.debug(TAG, "updateChipImageSpan. recipient=" + recipient);
            MessageComposerFragment messageComposerFragment = mFragment.get();
            EditText etRecipients = messageComposerFragment.getEditRecipientsView();
            SpannableStringBuilder ss = (SpannableStringBuilder) etRecipients.getText();
            ss.removeSpan(
                    ss.getSpans(recipient.getStart(), recipient.getEnd(), CenteredImageSpan.class)[0]);

            Bitmap chip = createChip(recipient);
            CenteredImageSpan is = new CenteredImageSpan(
                    messageComposerFragment.getActivity().getApplicationContext(), chip);

            ss.setSpan(is, recipient.getStart(), recipient.getEnd(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            etRecipients.setText(ss);
        }

        /**
         * Removes the chip's span and its text, with the range clamped to the text bounds, then
         * drops it from the recipient state.
         */
        private void removeChipImageSpan(RecipientChip recipient) {
            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            ReportManagerAPI.debug(TAG, "removeChipImageSpan. recipient=" + recipient);
            MessageComposerFragment messageComposerFragment = mFragment.get();
            EditText etRecipients = messageComposerFragment.getEditRecipientsView();
            SpannableStringBuilder ss = (SpannableStringBuilder) etRecipients.getText();
            CenteredImageSpan[] spans =
                    ss.getSpans(recipient.getStart(), recipient.getEnd(), CenteredImageSpan.class);
            ss.removeSpan(spans[0]);

            String text = ss.toString();
            ss.delete(
                    recipient.getStart() >= 0 ? recipient.getStart() : 0,
                    recipient.getEnd() <= text.length() ? recipient.getEnd() : text.length());

            etRecipients.setText(ss);
            removeRecipient(recipient);
        }

        /**
         * The first entry, the "To" chip, is never compared; matching is by exact stored number.
         */
        private boolean alreadyContains(List<RecipientChip> recipients, String number) {
            boolean contained = false;
            List<RecipientChip> recipientChips = new ArrayList<>(recipients);
            /**
             * Do not try to check the first span
             */
            if (recipientChips.size() > 0) {
                /**
                 * Remove the first span ( TO: )
                 */
                recipientChips.remove(0);
            }
            for (RecipientChip recipientChip : recipientChips) {
                if (TextUtils.equals(recipientChip.getNumber(), number)) {
                    contained = true;
                    break;
                }
            }

            return contained;
        }

        /**
         * Returns the largest chip end plus one, or 0 when there are no chips; a chip ending at 4
         * gives 5.
         */
        private int getLastIndexSpan() {
            int lastPos = 0;
            for (RecipientChip r : mRecipientsChipList) {
                if (r.getEnd() > lastPos) {
                    lastPos = r.getEnd();
                }
            }
            lastPos = lastPos != 0 ? lastPos + 1 : lastPos;
            return lastPos;
        }

        /**
         * Returns null once the fragment or activity is gone. Width is the background's horizontal
         * padding plus the ellipsized text width plus mChipPadding, and height is the vertical
         * padding plus mChipHeight; the inflated view is measured, laid out at that size and drawn
         * into an ARGB bitmap.
         */
        private Bitmap createChip(RecipientChip recipient) {
            ReportManagerAPI.debug(TAG, "createChip. recipient=" + recipient);
            if (mFragment.get() == null || mFragment.get().getActivity() == null) {
                return null;
            }

            TextView textView = (TextView) LayoutInflater.from(
                    mFragment.get().getActivity()).inflate(R.layout.message_composer_recipient_chip,
                    new LinearLayout(mFragment.get().getActivity()),
                    false);
            TextPaint textViewPaint = textView.getPaint();

            // Get spaces size (Chip padding)
            float[] spaceWidthArr = new float[1];
            textViewPaint.getTextWidths(new String(" "), spaceWidthArr);

            // Chip size
            int chipWidth = 0;
            int chipHeight = 0;

            // Recipient information
            String recipientName = recipient.getName();
            boolean isSelected = recipient.isSelected();
            boolean hasCaps = mFragment.get().mComlibOperationsCache.isValidNumber(recipient.getNumber());
            boolean hasIm = (hasCaps && hasIm(recipient.getNumber()));

            // Get chip background
            int background = getChipBackground(recipientName, isSelected, hasCaps, hasIm);
            // A zero background id adds no background padding to the chip size.
            if (background != 0) {
                textView.setBackgroundResource(background);

                // Get the background paddings
                NinePatchDrawable shapeDrawable =
                        (NinePatchDrawable) CompatibilityUtils.getDrawable(background);

                Rect paddings = new Rect();
                if (shapeDrawable != null) {
                    shapeDrawable.getPadding(paddings);
                }

                chipWidth += (paddings.left + paddings.right);
                chipHeight += (paddings.top + paddings.bottom);
            }

            // Ellipsize in case the recipient name is wider than the available width.
            CharSequence text = ellipsizeChipText(
                    recipient.getName(),
                    textViewPaint,
                    calculateAvailableWidth() - spaceWidthArr[0] - chipWidth);

            // Adjust values to text
            chipWidth += (int) Math.floor(textViewPaint.measureText(text, 0, text.length()));
            chipWidth += mChipPadding;
            chipHeight += mChipHeight;

            // Set chip text
            textView.setText(text);
            textView.setTextColor(getChipTextColor(recipientName, isSelected, hasCaps, hasIm));

            // Measure the View again to apply the new text.
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            textView.measure(unspecified, unspecified);
            textView.layout(0, 0, chipWidth, chipHeight);

            mChipRealHeight = textView.getHeight();
            Bitmap createdChip = Bitmap.createBitmap(chipWidth,
                    chipHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas createdChipCanvas = new Canvas(createdChip);
            textView.draw(createdChipCanvas);

            return createdChip;
        }

        /**
         * The paint is set to the chip font size before measuring, so the ellipsis matches the
         * size the chip is drawn with.
         */
        private CharSequence ellipsizeChipText(CharSequence text, TextPaint textPaint, float totalWidth) {
            textPaint.setTextSize(mChipFontSize);
            return TextUtils.ellipsize(text,
                    textPaint,
                    totalWidth,
                    TextUtils.TruncateAt.END);
        }

        /**
         * The "To" chip gets its own background; an invalid number gets the invalid background; a
         * valid one gets the chat or SMS background depending on chat capability, each with a
         * selected variant. -1 is returned when the fragment is gone.
         */
        private int getChipBackground(String recipientName, boolean isSelected, boolean hasCaps, boolean hasIm) {
            int background = -1;

            if (mFragment.get() == null) {
                return background;
            }

            if (recipientName.equals(mFragment.get().getFirstSpanText())) {
                background = BaseActivity.getAttributeId(R.attr.recipientChipToTextBackground);
            } else if (!hasCaps) {
                background = isSelected
                        ? BaseActivity.getAttributeId(R.attr.recipientChipInvalidSelectedBackground)
                        : BaseActivity.getAttributeId(R.attr.recipientChipInvalidBackground);
            } else {
                background = isSelected
                        ? BaseActivity.getAttributeId(hasIm ? R.attr.recipientChipJoynSelectedBackground
                                                            : R.attr.recipientChipSmsSelectedBackground)
                        : BaseActivity.getAttributeId(hasIm ? R.attr.recipientChipJoynBackground
                                                            : R.attr.recipientChipSmsBackground);
            }

            return background;
        }

        /**
         * Follows the same decision order as getChipBackground, so text colour and background
         * always belong to the same chip state.
         */
        private int getChipTextColor(String recipientName, boolean isSelected, boolean hasCaps, boolean hasIm) {
            int textColor = -1;

            if (mFragment.get() == null) {
                return textColor;
            }

            if (recipientName.equals(mFragment.get().getFirstSpanText())) {
                textColor = CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.recipientChipToTextColor));
            } else if (!hasCaps) {
                textColor = isSelected
                        ? CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.recipientChipInvalidSelectedTextColor))
                        : CompatibilityUtils.getColor(BaseActivity.getAttributeId(R.attr.recipientChipInvalidTextColor));
            } else {
                textColor = isSelected
                        ? CompatibilityUtils.getColor(BaseActivity.getAttributeId(hasIm ? R.attr.recipientChipJoynSelectedTextColor
                                                                                        : R.attr.recipientChipSmsSelectedTextColor))
                        : CompatibilityUtils.getColor(BaseActivity.getAttributeId(hasIm ? R.attr.recipientChipJoynTextColor
                                                                                        : R.attr.recipientChipSmsTextColor));
            }

            return textColor;
        }

        /**
         * The field width minus its paddings and twice the chip padding: 720 px with 16 px
         * paddings and a 6 px chip padding gives 720 - 32 - 12 = 676. Returns 0 without a view.
         */
        private float calculateAvailableWidth() {
            float availableWidth = 0;

            if (mFragment.get() != null && mFragment.get().getView() != null) {
                // Get available width (ComposerEditText width - padding)
                ComposerEditText etRecipients = mFragment.get().getEditRecipientsView();
                availableWidth = (etRecipients.getWidth() - etRecipients.getPaddingLeft() - etRecipients.getPaddingRight());

                // Keep balance of left-right chip padding.
                availableWidth -= mChipPadding * 2;
            }

            return availableWidth;
        }

        /**
         * Chat capability is true when the features lookup returns a non-empty list for this
         * single number.
         */
        private boolean hasIm(String recipient) {
            boolean hasImCaps = false;

            // Check if the number has caps
            List<URI> uris = new ArrayList<>();
            URI uri = mFragment.get().mComlibOperationsCache.getUri(recipient);
            uris.add(uri);
            List<URI> rcsUris = FeaturesAvailability.getPeersWithChat(uris);
            if (rcsUris != null && !rcsUris.isEmpty()) {
                hasImCaps = true;
            }

            return hasImCaps;
        }

        /**
         * Selections are kept as numbers, not chips, so they survive createChipImageSpan
         * rebuilding the chip objects.
         */
        public void addSelection(String number) {
            mSelectedNumbers.add(number);
        }

        public void removeSelection(String number) {
            if (mSelectedNumbers.contains(number)) {
                mSelectedNumbers.remove(number);
            }
        }

        public void clearSelections() {
            mSelectedNumbers.clear();
        }

        public boolean hasSelection(String number) {
            return mSelectedNumbers.contains(number);
        }

        public List<String> getSelections() {
            return mSelectedNumbers;
        }

        /**
         * Rewrites the field from the remaining chips as "name|number; " each, keeps any typed
         * tail after the last separator, clears all state and sets the new text, which makes the
         * watcher rebuild every chip.
         */
        public void updateSpanList() {
            if (mFragment.get() == null || mFragment.get().getView() == null) {
                return;
            }

            MessageComposerFragment messageComposerFragment = mFragment.get();
            EditText etRecipients = messageComposerFragment.getEditRecipientsView();
            String lastNumber = "";

            String text = etRecipients.getText().toString();
            int last = text.lastIndexOf(";");
            int lastIndexSpan = text.lastIndexOf(",");
            if (last > lastIndexSpan) {
                lastIndexSpan = last;
            }
            if (lastIndexSpan > 0) {
                lastNumber = text.substring(lastIndexSpan + 1, text.length());
            }

            List<RecipientChip> copyR = new ArrayList<>(mRecipientsChipList);
            etRecipients.setText("");
            text = "";
            for (RecipientChip chip : copyR) {
                text += chip.getName() + "|" + chip.getNumber() + "; ";
            }

            text += lastNumber.trim();

            mRecipientsChipList.clear();
            mRecipientsNumbersList.clear();
            messageComposerFragment.getCachedCapabilities().clear();

            etRecipients.setText(text);
        }
    }

    /**
     * Equality and hash use the number only, so two chips with the same number and different names
     * are equal. The start is the index where the chip text begins and the end is one past its
     * separator.
     */
    private static class RecipientChip {
        private String mName;
        private String mNumber;
        private int mStart;
        private int mEnd;
        private boolean mSelected;

        public RecipientChip(String name, String number, int start, int end) {
            this.mName = name;
            this.mNumber = number;
            this.mStart = start;
            this.mEnd = end;
            mSelected = false;
        }

        /**
         * The name is trimmed, which is how it is compared with the "To" label.
         */
        public String getName() {
            return mName.trim();
        }

        public String getNumber() {
            return mNumber;
        }

        public int getStart() {
            return mStart;
        }

        public int getEnd() {
            return mEnd;
        }

        public void setSelected(boolean selected) {
            this.mSelected = selected;
        }

        public boolean isSelected() {
            return mSelected;
        }

        @Override
        public String toString() {
            return "RecipientChip [mName=" + mName + ", mNumber=" + mNumber + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mNumber == null) ? 0 : mNumber.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            RecipientChip other = (RecipientChip) obj;
            if (mNumber == null) {
                if (other.mNumber != null) {
                    return false;
                }
            } else if (!mNumber.equals(other.mNumber)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Memoizes three library lookups per raw number string, each in an LRU cache of 200 entries,
     * so chip redraws and touch handling do not repeat the same validation and formatting.
     */
    private static class COMLibOperationsCache {
        private LruCache<String, URI> mPeers;
        private LruCache<String, Boolean> mValidUsernames;
        private LruCache<String, String> mInternationalNumbers;

        public COMLibOperationsCache() {
            mPeers = new LruCache<>(200);
            mValidUsernames = new LruCache<>(200);
            mInternationalNumbers = new LruCache<>(200);
        }

        /**
         * The same URI object is returned for repeated lookups of a username while it stays in the
         * cache.
         */
        public URI getUri(String username) {
            URI peer = mPeers.get(username);
            if (peer == null) {
                peer = new URI(username);
                mPeers.put(username, peer);
            }

            return peer;
        }

        public boolean isValidNumber(String username) {
            Boolean value = mValidUsernames.get(username);
            if (value == null) {
                value = PhoneNumberUtils.isValidNumber(username);
                mValidUsernames.put(username, value);
            }

            return value;
        }

        public String toInternationalFormat(String username) {
            String value = mInternationalNumbers.get(username);
            if (value == null) {
                value = PhoneNumberUtils.toInternationalFormat(username);
                mInternationalNumbers.put(username, value);
            }

            return value;
        }
    }

    /**
     * Re-subscribes contact events with the current recipient numbers, then refreshes chip names.
     */
    @Override
    public void refreshContact(Contact contact) {
        unsubscribeContactEvents();
        subscribeContactEvents();
        refreshContactsInfo();
    }

    @Override
    public void setContactPhotos(long contactId) { }

    @Override
    public void onContactDeleted() { }

    @Override
    public void toggleSelected(PhoneNumber number) { }

    @Override
    public void toggleSelected(Email email) { }

    @Override
    public void toggleSelected(Contact contact) { }

    /**
     * Recreates the chips whose contact name changed
     */
    private void refreshContactsInfo() {
        // Chips whose shown name no longer matches the cached contact name are removed and
        // re-added through addNumbers, which redraws them with the current name; the search
        // preview is then refreshed.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Refreshing contacts info");

        Set<RecipientChip> recipientsUpdated = new HashSet<>();
        for (RecipientChip recipient : mRecipientsObserver.getRecipientsList()) {
            if (!recipient.getName().equals(mFirstSpanText)) {
                String currentName = getContactName(recipient.getNumber());
                if (!recipient.getName().equals(currentName)) {
                    recipientsUpdated.add(recipient);
                }
            }
        }

        for (RecipientChip recipient : recipientsUpdated) {
            mRecipientsObserver.removeRecipient(recipient);
        }

        checkSelectedChips();
        addNumbers(
                false,
                recipientToStringArr(recipientsUpdated));

        String filter = getCurrentSearchFilter();
        setSearchFilter(filter);
    }

    /**
     * Only valid chips are matched against the incoming capabilities by username; every match is
     * cached, and chips are redrawn on the UI thread only if at least one peer's features changed.
     */
    @Override
    public void refreshedCapabilities(Capabilities... capabilities) {
        ReportManagerAPI.debug(TAG, "refreshedCapabilities. capabilities=" + Arrays.toString(capabilities));

        boolean capabilitiesChanged = false;
        for (RecipientChip recipient : mRecipientsObserver.getRecipientsList()) {
            if (mComlibOperationsCache.isValidNumber(recipient.getNumber())) {
                for (Capabilities curCapabilities : capabilities) {
                    if (TextUtils.equals(recipient.getNumber(), curCapabilities.getUri().getUsername())) {
                        if (capabilitiesChanged(curCapabilities)) {
                            ReportManagerAPI.debug(TAG, "refreshedCapabilities. Capabilities changed for number: " + curCapabilities.getUri());
                            capabilitiesChanged = true;
                        }
                        addToCachedCapabilities(curCapabilities);
                    }
                }
            }
        }

        if (capabilitiesChanged && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mRecipientsObserver.createChipImageSpan(mEditRecipientsView.getText().toString());
                }
            });
        }
    }

    /**
     * A peer not yet cached counts as changed; one cached with a null value counts as unchanged;
     * otherwise features are compared with equals.
     */
    private boolean capabilitiesChanged(Capabilities capabilities) {
        boolean changed = true;

        String username = capabilities.getUri().getUsername();
        if (mCachedCapabilities.containsKey(username)) {
            Capabilities cachedCapabilities = mCachedCapabilities.get(username);
            changed = cachedCapabilities != null && !capabilities.getFeatures().equals(cachedCapabilities.getFeatures());
        }

        return changed;
    }

    /**
     * Null capabilities are ignored, so a lookup with no data never overwrites cached data.
     */
    private void addToCachedCapabilities(Capabilities capabilities) {
        if (capabilities == null) {
            return;
        }

        String username = capabilities.getUri().getUsername();
        mCachedCapabilities.put(username, capabilities);
    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) { }

    @Override
    public void onCapabilitiesFCDPollingProgress(long total, long remaining) { }

    @Override
    public void addChatMessage(ChatMessage message) { }

    @Override
    public void updateChatMessage(ChatMessage message) { }

    @Override
    public void addGroupChatMessage(GroupChatMessage gcMessage) { }

    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage) { }

    @Override
    public void updateGroupChatInfo(GroupChatInfo groupChatInfo) { }

    @Override
    public void setupChat(URI uri) { }

    /**
     * Opens the created group chat and closes the composer.
     */
    @Override
    public void setupGroupChat(GroupChatInfo gcInfo, boolean firstTime) {
        startActivity(IntentCreator.Chat.openGroupChat(getActivity(), gcInfo));
        getActivity().finish();
    }

    @Override
    public void updateParticipant(GroupChatParticipantsBundle participantsBundle) { }

    @Override
    public void showTyping(URI uri) { }

    @Override
    public void hideTyping(URI uri) { }

    @Override
    public void onTextMessageSent(String message, boolean success) { }

    @Override
    public void deleteChatMessages(List<String> networkIds) { }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * The tech switch controller is the single source of the current tech for this screen.
     */
    private ChatMessage.Tech getTech() {
        ChatMessage.Tech tech = mTechSwitchController.getTech();
        ReportManagerAPI.debug(TAG, "getTech() current tech switch tech: " + tech);
        return tech;
    }

    /**
     * Combines tech and the number of valid recipients: chat with 2 recipients gives GROUP_CHAT,
     * SMS-type with 1 gives SINGLE_SMS, any other tech gives NONE.
     */
    @Override
    public ChatValues.ShareFilter getShareFilter() {
        ChatValues.ShareFilter filter;
        switch (mTechSwitchController.getTech()) {
            case TECH_IM:
                filter = mRecipientsObserver.getNumbersList().size() > 1 ? ChatValues.ShareFilter.GROUP_CHAT : ChatValues.ShareFilter.SINGLE_CHAT;
                break;
            case TECH_XMS:
            case TECH_XMSoIP:
                filter = mRecipientsObserver.getNumbersList().size() > 1 ? ChatValues.ShareFilter.GROUP_SMS : ChatValues.ShareFilter.SINGLE_SMS;
                break;
            default:
                filter = ChatValues.ShareFilter.NONE;
        }
        return filter;
    }

    @Override
    public void setMessageForward(MessageEntry messageEntry) { }

    @Override
    public void onEventNotEnoughSpaceForIncomingFileTransfer(FileTransferInfo ftMessage) { }

    /**
     * The last action is stored on the file transfer controller first; each action then starts a
     * picker or recorder whose request code onActivityResult handles.
     */
    @Override
    public void startShare(final ChatValues.ShareAction shareAction) {
        if (shareAction != null) {
            mFileTransferController.setLastShareAction(shareAction);
            switch (shareAction) {
                case PHOTO:
                    ChatMessage.Tech tech = mTechSwitchController.getTech();
                    // SMS-type techs ask the camera for a small image, other techs for the
                    // original size.
                    mFileTransferController.startCameraPhoto(
                            getActivity(),
                            TechUtils.isXms(tech) ? FileTransferValues.MediaSize.SMALL : FileTransferValues.MediaSize.ORIGINAL);
                    break;
                case VIDEO:
                    tech = mTechSwitchController.getTech();
                    mFileTransferController.startCameraVideo(
                            getActivity(),
                            tech == ChatMessage.Tech.TECH_XMS
                                    || tech == ChatMessage.Tech.TECH_XMSoIP);
                    break;
                case GALLERY:
                case IMAGE_FILE:
                    openFileBrowser(shareAction, 48);
                    break;
                case VIDEO_FILE:
                    openFileBrowser(shareAction, 49);
                    break;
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
                case AUDIO_FILE:
                    showShareAudioDialog();
                    break;
                case VCARD:
                    ContactListData.Builder builder = new ContactListData.Builder(ContactValues.ContactsListMode.PICK_MULTI_CONTACT)
                            .setPickerLimit(6);
                    startActivityForResult(IntentCreator.Contacts.picker(getActivity(), builder.build(), ContactValues.ContactsListFilter.ANDROID_ALL),
                            11);
                    break;
                case LOCATION:
                    mLocationController.startLocationShare(getActivity(), this, null, LocationValues.LocationMode.MODE_CURRENT_LOCATION);
                    break;
                case SKETCH:
                    if (PermissionUtils.hasSelfPermission(getActivity(), "android.permission.CALL_PHONE")) {
                        showShareSketchDialog();
                    } else {
                        PermissionUtils.displayPermissionFailed(getActivity(), "android.permission.CALL_PHONE");
                    }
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
     * During a VoIP call only the file browser is offered; otherwise a dialog offers recording or
     * picking a sound, both under code 47.
     */
    private void showShareAudioDialog() {
        if (CallsManager.getInstance().isOnVoipCall()) {
            openFileBrowser(ChatValues.ShareAction.AUDIO_FILE, 47);
        } else {
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                    DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("File transfer audio")
                    .title(getString(R.string.chat_share_audio))
                    .icon(BaseActivity.getAttributeId(R.attr.customDialogShareAudioIcon));
            builder.addItem(getString(R.string.chat_share_audio_record),
                    new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            ChatMessage.Tech tech = mTechSwitchController.getTech();
                            mFileTransferController.startAudioRecorder(
                                    getActivity(),
                                    tech == ChatMessage.Tech.TECH_XMS
                                            || tech == ChatMessage.Tech.TECH_XMSoIP);
                        }
                    });
            builder.addItem(getString(R.string.chat_share_audio_pick_sound),
                    new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            openFileBrowser(ChatValues.ShareAction.AUDIO_FILE, 47);
                        }
                    });
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * Offers a solid-colour sketch, a gallery image under code 25, and, on devices with a camera,
     * a camera image whose item has no action while the camera is used by a call.
     */
    private void showShareSketchDialog() {
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("File transfer sketch")
                .title(getString(R.string.chat_share_sketch))
                .icon(BaseActivity.getAttributeId(R.attr.customDialogShareSketchIcon));

        builder.addItem(getString(R.string.camera_sketch_share_solid_color),
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        mFileTransferController.startSketch("");
                    }
                });
        builder.addItem(getString(R.string.camera_sketch_share_gallery),
                new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        openFileBrowser(ChatValues.ShareAction.SKETCH, 25);
                    }
                });

        if (Camera.getNumberOfCameras() > 0) {
            boolean isTakePhotoEnabled = !CallUtils.isCameraInUseOnCall();
            builder.addItem(getString(R.string.camera_sketch_share_camera),
                    isTakePhotoEnabled ? new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            mFileTransferController.startSketchFromCameraImage();
                        }
                    } : null);
        }

        DialogManager.createDialog(builder.build());
    }

    @Override
    public void handleSelectedChatBackground(String filePath) { }

    @Override
    public void handleSelectedCallImage(String filePath) { }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) { }

    /**
     * Ignored when detached. A user change clears mInitialTech so later automatic changes are
     * allowed again, the share tech follows the controller, and NONE hides the subject and rollout
     * bar while other techs update them.
     */
    @Override
    public void onTechnologyChanged(ChatMessage.Tech tech, int flags) {
        ReportManagerAPI.debug(TAG, "on tech changed, tech: " + tech + " flags: "+ flags);
        if (getActivity() == null || getActivity().isFinishing() || !isAdded() || getView() == null) {
            return;
        }

        // Flag 1 marks a change made by the user
        boolean isUserAction = BitFieldUtils.isEnabled(flags, 1L);
        if (isUserAction) {
            mInitialTech = ChatMessage.Tech.TECH_NONE;
        }

        mShareTech = getTech();

        ChatInputFormFragment inputFormFragment = getInputFormFragment();
        if (inputFormFragment != null) {
            if (tech == ChatMessage.Tech.TECH_NONE) {
                hideSubjectEditText();
                hideRolloutBar();
            } else {
                updateSubjectField();
                updateRolloutBar();
            }

            updateFileTransferActions();
            // The counter only shows in chat mode, so it must be recomputed after every tech
            // change.
            mRecipientsObserver.updateRecipientsCounter();
            inputFormFragment.onTechnologyChanged(tech, flags);
        }
    }

    @Override
    public boolean isTechnologyChangeAllowed(ChatMessage.Tech tech, int flags) {
        // With mInitialTech IM, an automatic change to an SMS-type tech returns false while an
        // automatic change to IM or any user change returns true.
        boolean isUserAction = BitFieldUtils.isEnabled(flags, 1L);
        return isUserAction || (mInitialTech == null || mInitialTech == ChatMessage.Tech.TECH_NONE || mInitialTech == tech);
    }

    /**
     * The action bar item and the input form are both updated, so the two stay consistent.
     */
    @Override
    public void allowTechSwitch(boolean value) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "allowTechSwitch: " + value);

        updateTechSwitchAction(value);

        ChatInputFormFragment inputFormFragment = getInputFormFragment();
        if (inputFormFragment != null) {
            inputFormFragment.allowTechSwitch(value);
        }
    }

    /**
     * Only runs when an SMS-type tech exists; the title names the tech the switch leads to, chat
     * from an SMS-type tech and SMS otherwise.
     */
    private void updateTechSwitchAction(boolean enable) {
        ActionBar actionbar = getTopActionbar();
        if (actionbar != null && TechUtils.getXmsTech() != ChatMessage.Tech.TECH_NONE) {
            Action action = actionbar.getAction("Switch tech");
            action.setEnabled(enable);
            switch (mTechSwitchController.getTech()) {
                case TECH_XMS:
                case TECH_XMSoIP:
                    action.setTitle(R.string.chat_switch_to_chat);
                    break;
                case TECH_IM:
                case TECH_NONE:
                default:
                    action.setTitle(R.string.chat_switch_to_sms);
                    break;
            }
            actionbar.newActionsTransaction().addAction(action).commit();
        }
    }

    /**
     * Reuses the action already on the bar, or creates one that starts disabled and overflow-only;
     * running it switches between TECH_IM and the SMS-type tech and then refreshes its enabled
     * state from the controller.
     */
    private Action getTechSwitchAction() {
        ActionBar topActionbar = getTopActionbar();
        Action action = null;
        if (topActionbar != null && TechUtils.getXmsTech() != ChatMessage.Tech.TECH_NONE) {
            action = getTopActionbar().getAction("Switch tech");
            if (action == null) {
                action = new Action("Switch tech")
                        .setAction(new Action.IAction() {
                            @Override
                            public void execute() {
                                switch (mTechSwitchController.getTech()) {
                                    case TECH_XMS:
                                    case TECH_XMSoIP:
                                        mTechSwitchController.setTech(ChatMessage.Tech.TECH_IM, true);
                                        break;
                                    case TECH_IM:
                                    case TECH_NONE:
                                    default:
                                        mTechSwitchController.setTech(TechUtils.getXmsTech(), true);
                                        break;
                                }

                                updateTechSwitchAction(mTechSwitchController.allowTechSwitch());
                            }
                        });
                action.setShowAsAction(Action.ShowAsAction.NEVER);
                action.setEnabled(false);
            }
        }
        return action;
    }

    /**
     * Returns true once a send has been dispatched. Recipients must exist and be valid, SMS-type
     * sends must pass the default-SMS-app check, and unsupported characters open a dialog whose
     * action calls sendMessage again with the same text.
     */
    @Override
    public boolean sendMessage(String message) {
        boolean sent = false;

        if (mRecipientsObserver == null || mRecipientsObserver.getRecipientsList().isEmpty() || !areValidNumbers(mRecipientsObserver.getRecipientsList())) {
            ReportManagerAPI.debug(TAG, "sendMessage. Invalid numbers selected: " + mRecipientsObserver.getRecipientsList());
            Toast.makeText(getActivity(), R.string.chat_new_message_composer_select_a_contact, Toast.LENGTH_SHORT).show();
            return sent;
        }

        ReportManagerAPI.debug(TAG, "sendMessage() message: " + message);

        final ChatMessage.Tech tech = getTech();
        boolean smsMode = TechUtils.isXms(tech);

        if (ChatUtils.showKitKatSMSBar(tech)) {
            if (!KitKatHelper.isDefaultSmsApp(getActivity())) {
                showKitKatSmsInfoBarRollout(getActivity().findViewById(R.id.mcToolbarContainer));
                return sent;
            }
            hideKitKatSmsInfoBarRollout();
        }

        if (smsMode) {
            String convertedString = ChatUtils.normalizeMessage(message, tech);
            if (!convertedString.equals(message)) {
                final String finalMessage = message;
                ChatUtils.showUnsupportedCharsDialog(new Runnable() {

                    @Override
                    public void run() {
                        sendMessage(finalMessage);
                    }
                });
                return sent;
            }
        }

        // Only valid numbers are used; one number opens a single chat with the message, after a
        // blocked-service dialog whose action retries the send when the number is blocked for
        // chat.
        Set<URI> numbers = mRecipientsObserver.getNumbersList();
        if (numbers != null && !numbers.isEmpty()) {
            if (numbers.size() == 1) {
                // Single chat : greeting message.
                final URI number = numbers.iterator().next();

                if (BlackListManager.getInstance().isBlocked(number, CapabilityService.IM)) {
                    BlackListUtils.showBlockedServiceDialog(number,
                            new Runnable() {

                                @Override
                                public void run() {
                                    if (isAdded() && !getActivity().isFinishing()) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                sendMessage(message);
                                            }
                                        });
                                    }
                                }
                            },
                            CapabilityService.IM);
                    return sent;
                }
                startActivity(IntentCreator.Chat.openChat(getActivity(), number, tech, message, true));

                // Finish the activity in case we aren't in tablet mode, this will remove the
                // chat fragment from the back stack otherwise it will be on back.
                if (!DeviceUtils.isTablet()) {
                    getActivity().finish();
                }
            } else {
                // Group chat
                numbers = excludeMyNumberFromList();
                if (smsMode) {
                    boolean smsBroadcastToOne = ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "sms_broadcast_allow_one_contact");
                    if (smsBroadcastToOne) {
                        if (DeviceUtils.isTablet()) {
                            ((RecentFragment) getParentFragment()).startSMSBroadcast(numbers, message);
                        } else {
                            mChatController.startSMSBroadcast(numbers, message);
                        }
                    } else {
                        startActivity(IntentCreator.Chat.openChat(getActivity(), numbers.iterator().next(), tech, message, true));
                        if (!DeviceUtils.isTablet()) {
                            getActivity().finish();
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(getTopic())) {
                        startGroupChat(numbers, getTopic(), message);
                    } else {
                        showEmptySubjectDialog(numbers, message);
                    }
                }
            }

            // The input is disabled after dispatch so the same message cannot be sent twice while
            // the next screen opens.
            ChatInputFormFragment inputFormFragment = getInputFormFragment();
            inputFormFragment.setTextEnabled(false);
            inputFormFragment.setSendButtonEnable(false);

            sent = true;
        } else {
            Toast.makeText(getActivity(), R.string.chat_new_message_composer_select_a_contact, Toast.LENGTH_SHORT).show();
        }

        return sent;
    }

    /**
     * Tablets let the parent RecentFragment start the group chat; phones start it through the chat
     * controller, which reports back through setupGroupChat.
     */
    private void startGroupChat(Set<URI> numbers, String subject, final String message) {
        if (DeviceUtils.isTablet()) {
            ((RecentFragment) getParentFragment()).startGroupChat(numbers, subject, message);
        } else {
            mChatController.startGroupChat(GroupChatInfo.GroupChatType.GC_TYPE_RCS, numbers, subject, message);
        }
    }

    /**
     * Persistent dialog: cancelling puts the message back into the input field, continuing starts
     * the group chat with an empty subject.
     */
    private void showEmptySubjectDialog(final Set<URI> numbers, final String message) {
        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Group chat empty subject")
                .title(getString(R.string.group_chat_empty_subject))
                .icon(BaseActivity.getAttributeId(R.attr.emptySubjectDialogIcon))
                .message(getString(R.string.group_chat_empty_subject_message))
                .persistent(true)
                .addButton(getString(R.string.dialog_cancel),
                        CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                        new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                if (getInputFormFragment() != null) {
                                    getInputFormFragment().setText(message);
                                }
                                DialogManager.dismissDialog(dialog);
                            }
                        })
                .addButton(getString(R.string.dialog_continue),
                        CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                        new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {
                                startGroupChat(numbers, "", message);
                                DialogManager.dismissDialog(dialog);
                            }
                        }).build();

        DialogManager.createDialog(params);
    }

    /**
     * Sharing needs at least one valid recipient; the share dialog is filtered by the current tech
     * and recipient count.
     */
    @Override
    public void shareButtonClickListener() {
        Set<URI> numbers = mRecipientsObserver.getNumbersList();
        if (numbers.isEmpty()) {
            Toast.makeText(getActivity(), R.string.chat_new_message_select_a_contact, Toast.LENGTH_LONG).show();
        } else {
            mFileTransferController.createShareDialog(getShareFilter(), numbers, mTechSwitchController.getTech());
        }
    }

    @Override
    public List<AppGuideValues.AppGuideType> getAvailableAppGuidesTypes() {
        // Add all the AppGuide types available in this fragment
        List<AppGuideValues.AppGuideType> appGuideTypes = new ArrayList<>();
        appGuideTypes.add(AppGuideValues.AppGuideType.MESSAGE_COMPOSER_ADD_PARTICIPANTS);

        return appGuideTypes;
    }

    /**
     * Only the add-participants guide exists here, anchored to the add-contact button; null when
     * the view is gone.
     */
    @Override
    public View getAppGuideAnchorView(AppGuideValues.AppGuideType appGuideType) {
        View anchorView = null;

        // Return the view of each AppGuide type
        switch (appGuideType) {
            case MESSAGE_COMPOSER_ADD_PARTICIPANTS:
                if (getView() != null) {
                    anchorView = getView().findViewById(R.id.mcAddContact);
                }
                break;
        }

        return anchorView;
    }

    private ComposerEditText getEditRecipientsView() {
        return mEditRecipientsView;
    }

    /**
     * The file browser opens only with the storage write permission; otherwise the permission
     * failure is shown.
     */
    private void openFileBrowser(ChatValues.ShareAction shareAction, int requestCode) {
        if (PermissionUtils.hasSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            startActivityForResult(IntentCreator.FileSystem.openFileBrowser(getActivity(), shareAction), requestCode);
        } else {
            PermissionUtils.displayPermissionFailed(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE");
        }
    }

    @Override
    public void updateLocationState(Location info) { }

    private void saveDraft() {
        // Saves only with exactly one valid number and exactly one other chip, the "To" chip: the
        // "To" chip plus one valid chip gives 2 - 1 = 1 and saves, while an added invalid chip
        // gives 3 - 1 = 2 and does not.
        if (mRecipientsObserver != null
                && mRecipientsObserver.getNumbersList().size() == 1
                && mRecipientsObserver.getRecipientsList().size() - mRecipientsObserver.getNumbersList().size() == 1) {      // check if there is a valid chip in the recipient field

            ChatUtils.saveDraftEntry(mRecipientsObserver.getNumbersList().iterator().next(), getInputFormFragment().getText());
        }
    }
}
