/*
 * Runs the main tab screen. It builds tabs from the module list, sends incoming intents to tab
 * fragments or call screens, and on tablets swaps the Calls tab for a call button. That button
 * opens one floating CallsDialog for the call log or an incoming call, or shows the ongoing call
 * fragment. onCreate builds the UI, shows any pending wizard, replays the launch intent and
 * restores the saved tab; onResume and onPause add and remove the same event subscriptions. Call
 * screens share mCallsDialog, mTabletCallButton, a wake lock and the saved keyguard state. Image
 * picks from onActivityResult run one at a time, guarded by mIsImageFetchRunning, and end in
 * handleSelectedImage, which scales the picked file to the screen.
 */
package com.calmetra.wmc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallTransferEvent;
import com.calmetra.wmc.calls.cb.ICallUpdate;
import com.calmetra.wmc.calls.cb.IConferenceUpdate;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.ui.CallsIngoingCallFragment;
import com.calmetra.wmc.calls.ui.CallsOngoingCallFragment;
import com.calmetra.wmc.calls.ui.CallsPagerFragment;
import com.calmetra.wmc.calls.ui.tablet.CallsDialog;
import com.calmetra.wmc.calls.ui.tablet.CallsTabletCallButton;
import com.calmetra.wmc.calls.utils.CallUtils;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.components.CustomTabHost;
import com.calmetra.wmc.components.TabUtils;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBar;
import com.calmetra.wmc.components.rolloutbar.RolloutBarInfo;
import com.calmetra.wmc.contacts.FastContactsDiscoveryManagerImpl;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.settings.ui.SettingsFragment;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.BitmapUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.ObjectPrinter;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.vowifi.VoWifiManager;
import com.calmetra.wmc.whatsnew.WhatsNewConfigParser;
import com.calmetra.wmc.whatsnew.WhatsNewFragment;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the manager callbacks so events reach this screen. Unread counts set the tablet call
 * badge, registration and connectivity events update the bottom bar label, video upgrades bring
 * the ongoing call screen forward, and file transfer callbacks deliver picked images.
 */
public class TabNavActivity extends BaseActivity implements HistoryAPI.EventUnreadCountCallback,
                                                            SessionAPI.EventRegistrationCallback,
                                                            ICallUpdate,
                                                            IConferenceUpdate,
                                                            FileTransferControllerCallback,
                                                            CustomTabHost.ITabEventsListener,
                                                            DeviceUtils.IConnectivityListener {

    /**
     * Tag of the incoming call dialog. onCreate removes a restored fragment with this tag, and
     * openIngoingCallDialog looks it up so it doesn't open a second incoming call screen.
     */
    private static String FRAGMENT_TAG_INGOING_CALL         = "Ingoing call";
    /**
     * Guards the check-and-set of mIsImageFetchRunning in the four result handlers, so only one
     * picked image is processed at a time.
     */
    private static final Object LOCK_IMAGE_FETCH            = new Object();

    /**
     * Serializes callers of dismissCallsDialog; the dismissal itself runs later in the posted
     * runnable.
     */
    private final Object mDismissCallDialogLock             = new Object();

    /**
     * The one floating dialog on tablets, holding either the call log pager or the incoming call
     * fragment. It is set back to null after each dismissal, so null means no dialog.
     */
    private CallsDialog mCallsDialog;
    /**
     * Created in onCreate only on tablets with VoIP available, so it stays null on phones; several
     * call paths check for null before using it.
     */
    private CallsTabletCallButton mTabletCallButton;

    /**
     * Created anew by each acquireScreenLock and set to null by releaseScreenLock once released.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Timestamp extra of the newest intent consumed. It is saved in onSaveInstanceState so a
     * recreated activity doesn't replay an intent it already handled.
     */
    private long mLastOnNewIntentTimeStamp                  = 0;
    /**
     * Set once the OOBE wizard activity has been started, so later showWizards calls from onResume
     * or onStateChanged don't start it again; this class never resets it.
     */
    private boolean mCreatingWizard                         = false;
    /**
     * Written by onConnectivityChanged; when false, getSessionLabel shows the offline label
     * whatever the session state.
     */
    private boolean mHasConnectivity                        = true;
    /**
     * Boxed flag, false from the end of onCreate and true while a picked image is being handled;
     * the result handlers unbox it.
     */
    private Boolean mIsImageFetchRunning;

    /**
     * Built lazily for gallery picks and detached and dropped in handleSelectedImage.
     */
    private FileTransferController mFtController;
    /**
     * Built lazily, with null collaborators, for the first blind call transfer, then reused.
     */
    private CallsController mCallsController;

    /**
     * Whether the keyguard was in restricted input mode when acquireScreenLock ran. The release
     * paths re-enable the keyguard only when this is true.
     */
    private boolean mScreenWasOff;

    public TabNavActivity() {
        TAG = "TabNavActivity";
    }

    /**
     * True only when a current activity exists, the platform application state equals 2 and that
     * activity's tabs view is visible.
     */
    public static boolean isVisible() {
        boolean ret = false;

        if (getCurrentActivity() != null
                && PlatformService.getApplicationState() == 2) {
            View view = getCurrentActivity().findViewById(android.R.id.tabs);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Needs a current activity with a tabs view; the height is 0 until that view has been laid
     * out.
     */
    public static int getTabNavigationHeight() {
        return getCurrentActivity().findViewById(android.R.id.tabs).getHeight();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // BaseActivity runs first; it supplies getCurrentActivity, getAttributeId and the TAG used
        // here.
        super.onCreate(savedInstanceState);

        // Remove a previously saved ingoing call fragment
        clearFragments();

        // Turn the screen on and don't show over the lock screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Ensure that this manager is initialized
        CapabilitiesManager.getInstance();

        // Must run before any findViewById below, since it sets the content view that holds the
        // tab host and calls_tab_layout.
        setUIComponents(savedInstanceState);

        // Runs before the launch intent is handled, so a wizard or what's new screen may start on
        // top of whatever tab the intent selects.
        showWizards();

        // Init tablet call button
        if (DeviceUtils.isTablet() && SelfCapabilities.isVOIPAvailable()) {
            // On tablets with VoIP, calls_tab_layout acts as the call button, and each click goes
            // through onCallButtonClick to choose which call screen to show.
            RelativeLayout callLayout = (RelativeLayout) findViewById(R.id.calls_tab_layout);
            callLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCallButtonClick();
                }
            });

            mTabletCallButton = new CallsTabletCallButton(this);
            mTabletCallButton.setCallIconLayout(callLayout);
        }

        // restore timestamp
        if (savedInstanceState != null) {
            // Restored before shouldConsumeIntent so a recreated activity skips its launch intent:
            // with 1000 saved and getIntent() carrying 1000, 1000 > 1000 is false and nothing is
            // replayed.
            mLastOnNewIntentTimeStamp = savedInstanceState
                    .getLong("it.fastweb.tryllo.intent.extra.INTENT_TIMESTAMP");
        }

        // Handle the launching intent if it wasn't consumed yet
        Intent consumedIntent = getIntent();
        // After recreation getIntent() returns the intent last set, and handleNewIntent has
        // already cleared its action, so a replay would match no branch.
        if (shouldConsumeIntent(consumedIntent)) {
            handleNewIntent(consumedIntent);
        }

        CustomTabHost customTabHost = (CustomTabHost) findViewById(R.id.tab_host);
        // Runs after the intent is handled, so a saved tab overrides any tab the launch intent
        // selected.
        if (savedInstanceState != null && savedInstanceState.containsKey("it.fastweb.tryllo.intent.extra.LAST_TAB")) {
            // If the tablet call screen was open when state was saved, it is reopened through the
            // call button logic instead of restoring a tab.
            if (DeviceUtils.isTablet()
                    && savedInstanceState.getBoolean("it.fastweb.tryllo.intent.extra.EXTRA_TABLET_CALL_TAB_OPEN", false)) {
                onCallButtonClick();
            } else {
                String lastTab = savedInstanceState.getString("it.fastweb.tryllo.intent.extra.LAST_TAB");
                customTabHost.setCurrentTab(lastTab);
            }
        }

        // Starts with no image pick in progress; the field is boxed, and the handlers unbox it, so
        // it must hold a value before any result arrives.
        mIsImageFetchRunning = false;
    }

    /**
     * Chooses the first-run screen. The OOBE wizard is shown when enabled and not yet shown, but
     * only once the service manager is enabled. Otherwise what's new is shown when enabled, a
     * config exists and the stored version code differs from the app's. onCreate, onResume and
     * onStateChanged(STATE_ENABLED) all call this, so a wizard put off because the service wasn't
     * ready starts later.
     */
    private void showWizards() {
        boolean hasWizardBeenShown = Preferences.hasWizardBeenShown(WmcApplication.getContext());
        ServiceManagerData.State mState = ServiceManagerAPI.getState();

        ReportManagerAPI.debug(
                TAG,
                "has wizard been shown: " + hasWizardBeenShown + "\nservice manager get state: "
                        + mState + "\nis creating wizard: " + mCreatingWizard);

        // Stops a second OOBE launch while the first one is still on its way.
        if (mCreatingWizard) return;

        // Launch the wizard if it was not shown yet and oobe is enabled
        if (ModuleManager
                .getInstance()
                .isBoolArgumentEnabled("Configurations",
                        "display_oobe_wizard") && !hasWizardBeenShown) {
            // Create wizard only if the session manager is ready
            if (mState == ServiceManagerData.State.STATE_ENABLED) {
                // Set before startActivity so a call that re-enters through onResume already sees
                // it.
                mCreatingWizard = true;
                startActivity(IntentCreator.Base.openOobeWizard(this));
            }
        } else if (ModuleManager.getInstance().isBoolArgumentEnabled(
                "Configurations", "display_whats_new")
                && Preferences.getApplicationVersionCode() != Utils.getApplicationVersionCode()
                && WhatsNewConfigParser.whatsNewConfigExists()) {
            // Show the what's new dialog/activity
            int currentAppVersion = Utils.getApplicationVersionCode();
            // With stored version 10, app version 12 and target 12, 12 > 10 shows what's new; with
            // target 9 the app version 12 is stored, so the stored and app codes match and this
            // branch is skipped from then on.
            int whatsNewTargetVersion = WhatsNewConfigParser.getWhatsNewVersion();

            ReportManagerAPI.debug(TAG,
                    "showWizards . currentAppVersion: " + currentAppVersion
                            + " | whatsNewTargetVersion: " + whatsNewTargetVersion);

            // When the screen is shown, this method leaves the stored version code as it was, so
            // the version condition above still holds on later calls.
            if (whatsNewTargetVersion > Preferences.getApplicationVersionCode()) {
                // Phones open an activity, tablets show a dialog
                if (!DeviceUtils.isTablet()) {
                    startActivity(IntentCreator.Base.openWhatsNew(this));
                } else {
                    WhatsNewFragment whatsNewFragment = WhatsNewFragment.newInstance();
                    whatsNewFragment.show(getSupportFragmentManager(),
                            WhatsNewFragment.class.getName());
                }
            } else {
                // Update application version to current version
                Preferences.setApplicationVersionCode(currentAppVersion);
            }
        }

    }

    /**
     * Each subscription made here has a matching unsubscribe in onPause, so events only arrive
     * while the screen is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Set activity listeners
        CustomTabHost customTabHost = (CustomTabHost) findViewById(R.id.tab_host);
        // Tab events reach onTabChanged, which hides the keyboard and closes the calls dialog on
        // each tab switch.
        customTabHost.subscribeTabEvents(TabNavActivity.this);
        customTabHost.subscribe();

        // Only tablets show the bottom bar with the session label and the call badge, so only they
        // listen for registration, unread count, connectivity and call updates.
        if (DeviceUtils.isTablet()) {
            SessionAPI.subscribeRegistrationEvent(TabNavActivity.this);

            HistoryAPI
                    .subscribeFilteredEventUnreadCount(TabNavActivity.this, HistoryDefinitions.UnreadCountType.ALL);

            DeviceUtils.subscribeConnectivityEvents(this);

            CallsManager.getInstance().subscribeCallUpdateEvent(TabNavActivity.this);

            // Update state label
            Session.SessionState rState = SessionAPI.getSessionState();
            // The icon is enabled only in the registered state; its look comes from the theme
            // attribute statusIcon.
            ImageView stateIcon = (ImageView) findViewById(R.id.global_state);
            stateIcon.setImageResource(getAttributeId(R.attr.statusIcon));
            stateIcon.setEnabled(rState == Session.SessionState.REG_STATE_REGISTERED);

            ((TextView) findViewById(R.id.tab_bottom_bar_label)).setText(getSessionLabel(rState));
        } else if (Preferences.hasWizardBeenShown(TabNavActivity.this)) {
            // KitKat SMS
            if (Preferences.showKitKatSmsDialog() && ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "intercept_sms")) {
                // Cleared before the check so the default SMS app prompt is offered at most once,
                // whatever the user chooses.
                Preferences.setShowKitKatSmsDialog(false);

                // Check if this is the default sms app
                boolean isDefaultApp = KitKatHelper.isDefaultSmsApp(this);
                // Only logs the result; the branch below acts when this app isn't the default SMS
                // app.
                ReportManagerAPI.info(TAG, "onResume. isDefaultApp="+isDefaultApp);
                if (!isDefaultApp) {
                    // Asks the system to make this app the default SMS handler, then hides the
                    // banner that explains it.
                    KitKatHelper.setDefaultSmsApp(TabNavActivity.this);

                    // The banner exists only in some layouts, so it is hidden only when found.
                    if (findViewById(R.id.tab_banner_rollout_bar) != null) {
                        RolloutBar rolloutBar = (RolloutBar) findViewById(R.id.tab_banner_rollout_bar);
                        rolloutBar.hide(RolloutBarInfo.BannerMode.KITKAT_SMS_INFO.ordinal());
                    }
                }
            }
        }

        ReportManagerAPI.debug(TAG, "subscribe state changed events");
        // Phones and tablets both listen for service state; STATE_ENABLED reaches onStateChanged,
        // which retries pending wizards.
        ServiceManagerAPI.subscribeStateChangedEvent(this);

        // Check for late wizards
        ReportManagerAPI.debug(TAG, "check for late pending wizard");
        // Picks up a wizard that was skipped earlier because the service manager wasn't enabled
        // yet.
        showWizards();
    }

    /**
     * Removes the listeners added in onResume, in the same tablet and phone split, before
     * super.onPause.
     */
    @Override
    protected void onPause() {
        // Unset activity listeners
        CustomTabHost customTabHost = (CustomTabHost) findViewById(R.id.tab_host);
        customTabHost.unsubscribeTabEvents(TabNavActivity.this);
        customTabHost.unsubscribe();

        if (DeviceUtils.isTablet()) {
            SessionAPI.unsubscribeRegistrationEvent(TabNavActivity.this);

            HistoryAPI.unsubscribeFilteredEventUnreadCount(TabNavActivity.this);

            DeviceUtils.unsubscribeConnectivityEvents(this);

            CallsManager.getInstance().unsubscribeCallUpdateEvent(TabNavActivity.this);

            // Resets the call manager's missed-call-from-background flag each time a tablet leaves
            // the screen.
            CallsManager.getInstance().setPreviousMissedCallFromBackgroundState(false);
        }

        ReportManagerAPI.debug(TAG, "unsubscribe state changed events");
        ServiceManagerAPI.unsubscribeStateChangedEvent(this);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ReportManagerAPI.debug(TAG, "onDestroy");
    }

    /**
     * Saves the current tab, the open tablet call screen and the last intent timestamp, all read
     * back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        CustomTabHost customTabhost = (CustomTabHost) findViewById(R.id.tab_host);
        outState.putString("it.fastweb.tryllo.intent.extra.LAST_TAB", customTabhost.getCurrentTabTag());

        // Written only when true; onCreate reads it with a default of false.
        if (DeviceUtils.isTablet() && mTabletCallButton != null && mTabletCallButton.isTabShown()) {
            outState.putBoolean("it.fastweb.tryllo.intent.extra.EXTRA_TABLET_CALL_TAB_OPEN", true);
        }

        outState.putLong("it.fastweb.tryllo.intent.extra.INTENT_TIMESTAMP", mLastOnNewIntentTimeStamp);

        super.onSaveInstanceState(outState);
    }

    /**
     * Only RESULT_OK results are handled, and only they reach super. Request codes 38 and 41 take
     * a file URI from an extra, 39 and 42 pass the intent's data URI to the file transfer
     * controller, and 51 carries a picked number for call transfer.
     */
    @Override
    public void onActivityResult(int resultType, int resultCode, Intent resultData) {
        if (RESULT_OK != resultCode) {
            ReportManagerAPI.warn(TAG, "onActivityResult. resultCode= " + resultCode);
        } else {
            if (38 == resultType) {
                handleDefaultBackgroundResult(resultData);
            } else if (39 == resultType) {
                handleDefaultBackgroundResultFromGallery(resultData);
            } else if (41 == resultType) {
                handleDefaultCallImageResult(resultData);
            } else if (42 == resultType) {
                handleDefaultCallImageResultFromGallery(resultData);
            } else if (51 == resultType) {
                handleCallTransferResultFromPickPhoneNumber(resultData);
            }

            super.onActivityResult(resultType, resultCode, resultData);
        }
    }

    /**
     * Removes a restored incoming call fragment so a call screen from a previous instance doesn't
     * come back without its call.
     */
    private void clearFragments() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_INGOING_CALL);
        if (fragment != null) {
            // Uses a plain commit, which is allowed because onCreate runs before any state is
            // saved.
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Checks if an intent should be consumed or not
     *
     * @param intent intent to check
     * @return true if the intent should be consumed (onNewIntent executed), false if the intent
     * should be ignored.
     */
    private boolean shouldConsumeIntent(Intent intent) {
        if (intent != null) {
            // these actions are always consumed
            if ("it.fastweb.tryllo.intent.action.ACTION_OPEN_FLASH_MESSAGE_DIALOG".equals(intent.getAction())
                    || "it.fastweb.tryllo.intent.action.ACTION_OPEN_FCD_DIALOG".equals(intent.getAction())
                    || "it.fastweb.tryllo.intent.action.ACTION_OPEN_INGOING_CALL_SCREEN".equals(intent.getAction())
                    || "it.fastweb.tryllo.intent.action.ACTION_OPEN_ONGOING_CALL_SCREEN".equals(intent.getAction())
                    || "it.fastweb.tryllo.intent.action.ACTION_GO_CALLS_TAB_DIALER".equals(intent.getAction())) {
                // These call and dialog actions skip the timestamp check, so they are handled
                // every time they arrive.
                return true;
            }

            // only consume intents newer than the last one handled
            long timeStamp = intent
                    .getLongExtra("it.fastweb.tryllo.intent.extra.INTENT_TIMESTAMP", 0);
            // Strictly newer only: with 500 stored, an intent stamped 700 is consumed and stores
            // 700, while an intent without the extra reads 0 and is ignored.
            if (timeStamp > mLastOnNewIntentTimeStamp) {
                mLastOnNewIntentTimeStamp = timeStamp;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (shouldConsumeIntent(intent)) {
            // Replaces the activity's intent so getIntent() returns the newest one handled,
            // including its cleared action.
            setIntent(intent);
            handleNewIntent(intent);
        }
    }

    /**
     * Sends each action to its target. Chat, file, location, vCard and voice mail actions select
     * Recent and pass the action and extras to RecentFragment, and the contact profile action goes
     * to the Contacts fragment. Call actions open the tablet call dialogs or the phone Calls
     * pager, and notification-driven actions cancel their notification.
     */
    private void handleNewIntent(Intent intent) {
        ReportManagerAPI.info(TAG, "handleNewIntent. intent=" + ObjectPrinter.toString(intent));

        String action = intent.getAction();
        CustomTabHost customTabhost = (CustomTabHost) findViewById(R.id.tab_host);
        if ("it.fastweb.tryllo.intent.action.START_GROUP_CHAT".equals(action)
                || "it.fastweb.tryllo.intent.action.START_SMS_BROADCAST".equals(action)) {
            // The tab is selected before the fragment is looked up by its tag.
            customTabhost.setCurrentTab("Recent");
            getRecentTab().handleExternalActions(action, intent.getExtras());
        } else if ("it.fastweb.tryllo.intent.action.SHOW_CONTACT_PROFILE".equals(action)) {
            customTabhost.setCurrentTab("Contacts");
            getTabFragment("Contacts")
                    .handleExternalActions(action, intent.getExtras());
        } else if ("it.fastweb.tryllo.intent.action.ACTION_START_FT_FROM_URI".equals(action)
                || "it.fastweb.tryllo.intent.action.START_FT_FILE_PICKER".equals(action)
                || "it.fastweb.tryllo.intent.action.ACTION_START_STICKER_FT".equals(action)
                || "it.fastweb.tryllo.intent.action.ACTION_START_DROPBOX_FT".equals(action)
                || "it.fastweb.tryllo.intent.extra.ACTION_START_GOOGLE_IMAGES_FT".equals(action)
                || "it.fastweb.tryllo.intent.action.START_VOICE_MAIL".equals(action)) {
            customTabhost.setCurrentTab("Recent");
            getRecentTab().handleExternalActions(action, intent.getExtras());
        } else if ("it.fastweb.tryllo.intent.action.VCARD_SHARE".equals(action)) {
            customTabhost.setCurrentTab("Recent");
            getRecentTab().handleExternalActions(action, intent.getExtras());
        } else if ("it.fastweb.tryllo.intent.action.START_GEO_LOCATION_PUSH".equals(action)
                || "it.fastweb.tryllo.intent.action.START_LOCATION_FILE_PICKER".equals(action)) {
            customTabhost.setCurrentTab("Recent");
            getRecentTab().handleExternalActions(action, intent.getExtras());
        } else if ("it.fastweb.tryllo.intent.action.GO_APP_HOME".equals(action)) {
            customTabhost.setCurrentTab(getDefaultTabTag());
        } else if ("it.fastweb.tryllo.intent.action.ACTION_OPEN_CALL_LOG".equals(action)) {
            customTabhost.setCurrentTab("Calls");
            if (DeviceUtils.isTablet()) {
                openCallLogDialog();
            } else {
                getCallsTab().switchToMissedCalls();
            }

            // The peer URI's hash code serves as the missed call notification id; the cancel call
            // below reads it without a null check.
            URI peer = (URI) intent.getSerializableExtra("it.fastweb.tryllo.intent.extra.EXTRA_CALL_URI");
            StatusNotificationManager.cancelNotification(peer.hashCode(),
                    BaseNotification.StatusNotificationID.NOTIFICATION_CALL_ID);
        } else if ("it.fastweb.tryllo.intent.action.ACTION_OPEN_INGOING_CALL_SCREEN".equals(action)) {
            // The pending call decides whether an incoming call screen is shown at all; with none,
            // the method returns early and leaves the intent's action as it was.
            WmcCall wmcCall = CallsManager.getInstance().getPendingCall();
            CallDefinitions.CallType callType;

            if (wmcCall == null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    boolean fromBackground = extras.getBoolean("it.fastweb.tryllo.intent.extra.EXTRA_FROM_BACKGROUND", false);

                    // When launched from the background with no pending call, the activity
                    // finishes instead of showing an empty call screen.
                    if (fromBackground) {
                        ReportManagerAPI
                                .info(TAG, "app came from background, finishing current activity");
                        // App came from background, and there's no ongoing call neither ingoing call
                        // Close this activity
                        finish();
                    }
                }

                return;
            }

            callType = wmcCall.getCallType();

            // The icon direction comes from the current call, while the call type comes from the
            // pending call.
            if (CallsManager.getInstance().getCurrentCall().getDirection() == WmcCall.Direction.INCOMING) {
                mTabletCallButton.onIncomingCall(callType);
            } else {
                mTabletCallButton.onOutgoingCall(callType);
            }

            openIngoingCallDialog(intent);
        } else if ("it.fastweb.tryllo.intent.action.ACTION_OPEN_ONGOING_CALL_SCREEN".equals(action)) {
            openOngoingCallFragment();
        } else if ("it.fastweb.tryllo.intent.action.ACTION_GO_CONTACTS_TAB".equals(action)) {
            customTabhost.setCurrentTab("Contacts");
        } else if ("it.fastweb.tryllo.intent.action.START_CHAT".equals(action)
                || "it.fastweb.tryllo.intent.action.OPEN_GROUP_CHAT".equals(action)) {
            // Any open calls dialog is closed first so the chat in Recent isn't hidden under it.
            if (mCallsDialog != null) {
                mCallsDialog.dismissAllowingStateLoss();
                mCallsDialog = null;
            }

            customTabhost.setCurrentTab("Recent");
            getRecentTab().handleExternalActions(action, intent.getExtras());
        } else if ("it.fastweb.tryllo.intent.action.ACTION_OPEN_FLASH_MESSAGE_DIALOG".equals(action)) {
            // Without extras the action is dropped and no flash message dialog opens.
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                int msgId = extras.getInt("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE_ID");
                String msg = extras.getString("it.fastweb.tryllo.intent.extra.CHAT_MESSAGE");
                ChatManager.getInstance().showFlashMessageDialog(msgId, msg);
            }
        } else if ("it.fastweb.tryllo.intent.action.ACTION_GO_RECENT_TAB".equals(action)) {
            customTabhost.setCurrentTab("Recent");
        } else if ("it.fastweb.tryllo.intent.action.ACTION_GO_CALLS_TAB".equals(action)) {
            customTabhost.setCurrentTab("Calls");
        } else if ("it.fastweb.tryllo.intent.action.ACTION_GO_CALLS_TAB_DIALER".equals(action)) {
            // Tablets have no Calls tab, so the calls dialog opens in its place.
            if (DeviceUtils.isTablet()) {
                openCallLogDialog();
            } else {
                customTabhost.setCurrentTab("Calls");
                getCallsTab()
                        .switchToDialer("");
            }
        } else if ("it.fastweb.tryllo.intent.action.ACTION_OPEN_FCD_DIALOG".equals(action)) {
            customTabhost.setCurrentTab("Contacts");
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                ArrayList<Contact> contacts = extras
                        .getParcelableArrayList("it.fastweb.tryllo.intent.extra.CONTACTS");
                ReportManagerAPI.debug(TAG, "handleNewIntent ACTION_OPEN_FCD_DIALOG | contacts: "
                        + contacts);
                FastContactsDiscoveryManagerImpl.createDialog(this, contacts);

                // The notification id is the hash code of a fixed key string.
                StatusNotificationManager.cancelNotification("notification_fcd_id".hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_FCD_NEW_RCS_CONTACTS);
            }
        } else if ("it.fastweb.tryllo.intent.action.OPEN_VOWIFI_DIALOG".equals(action)) {
            // The notification is cancelled before the SSID check, so it goes away even when no
            // dialog follows.
            StatusNotificationManager.cancelNotification("notification_vowifi".hashCode(), BaseNotification.StatusNotificationID.NOTIFICATION_VOWIFI);

            String ssid = intent.getStringExtra("it.fastweb.tryllo.intent.extra.SSID");
            // With no SSID, the method returns here without clearing the action.
            if (TextUtils.isEmpty(ssid)) {
                return;
            }

            VoWifiManager.getInstance().showConfirmationDialog(ssid);
        }

        // Clears the action so that handling this same Intent object again, such as getIntent()
        // after recreation, matches no branch.
        intent.setAction(null);
    }

    /**
     * Lets the current tab handle the key; back leaves to the home screen when the tab can't go back
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        CustomTabHost customTabhost = (CustomTabHost) findViewById(R.id.tab_host);
        // The fragment under the current tab's tag gets the key first, but only while it is
        // visible.
        BaseFragment fragment = getTabFragment(customTabhost.getCurrentTabTag());

        if (fragment != null && fragment.isVisible() && fragment.handleKeyUp(keyCode)) {
            handled = true;
        } else {
            // With no fragment for the current tab, the fragment tagged Calls is used, which on
            // tablets is the ongoing call fragment.
            if (fragment == null) {
                fragment = (BaseFragment)getSupportFragmentManager()
                        .findFragmentByTag("Calls");
            }
            // Back with no history in the tab starts the home screen intent instead of finishing
            // the activity, so the tabs stay alive behind it.
            if (keyCode == KeyEvent.KEYCODE_BACK && !((ITabFragment) fragment).canGoBack()) {
                startActivity(IntentCreator.Base
                        .createHomeScreenIntent(getApplicationContext()));
                handled = true;
            } else {
                handled = super.onKeyUp(keyCode, event);
            }
        }

        return handled;
    }

    /**
     * Process all the UI components (text and images for each state)
     */
    private void setUIComponents(Bundle savedInstanceState) {
        setContentView(R.layout.tab_container);

        // Set the tabs implementation
        initializeTabComponents(savedInstanceState);
    }

    /**
     * Initialize the tabs: Add the available items for the tab navigation (all tabs)
     */
    private void initializeTabComponents(Bundle savedInstanceState) {
        CustomTabHost tabHost = (CustomTabHost) findViewById(R.id.tab_host);

        // Add layout for each tab
        List<Module> allModulesList = ModuleManager.getInstance().getModules();
        // Tabs follow the module list order; modules with no layout (0 or less) get no tab.
        for (Module module : allModulesList) {
            // Ignore Calls tab for tablets because they have a slider dialog
            if ("Calls".equals(module.getName()) && DeviceUtils.isTablet())
                continue;

            if (module.getLayout() > 0) {
                tabHost.addTab(module.getLayout(), module.getName());
            }
        }

        // Set the default tab; a recreated activity gets its saved tab back in onCreate, with the
        // fragments restored in their order
        if (savedInstanceState == null) {
            // Only a fresh start sets the default here; a recreated activity keeps the tab that
            // onCreate restores.
            tabHost.setCurrentTab(getDefaultTabTag());
        }
    }

    /**
     * Determines the default tab tag based on the list of {@link Module}.
     * The first active item is the default tab.
     */
    private String getDefaultTabTag() {
        // Returns the first module marked default active, or else the first module in the list.
        List<Module> allModulesList = ModuleManager.getInstance().getModules();

        /*
          Get the default tab to be set
         */
        String tag = null;
        for (Module module : allModulesList) {
            if (module.isDefaultActive()) {
                tag = module.getName();
                ReportManagerAPI.debug(TAG, "getDefaultTabTag. Default tab=" + tag);
                return tag;
            }
        }

        // here, choose just the first tab
        tag = allModulesList.get(0).getName();
        ReportManagerAPI.debug(TAG, "getDefaultTabTag. Default tab=" + tag);

        return tag;
    }

    /**
     * Null when no fragment has the tag; otherwise the fragment is cast to BaseFragment.
     */
    private BaseFragment getTabFragment(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? (BaseFragment) fragment : null;
    }

    private RecentFragment getRecentTab() {
        return (RecentFragment) getTabFragment("Recent");
    }

    private CallsPagerFragment getCallsTab() {
        return (CallsPagerFragment) getTabFragment("Calls");
    }

    /**
     * Sets the calls counter on the tablet call button
     *
     * @param count              Number of unread call entries
     */
    private void setCallsNotificationCount(final long count) {
        // Skipped while the activity is finishing or when there is no tablet call button, as on
        // phones.
        if (getActivity() == null || isFinishing() || mTabletCallButton == null) {
            return;
        }

        // runOnUiThread does the view update on the main thread whatever thread delivers the
        // unread event.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTabletCallButton.updateCallNotifications(count);
            }
        });
    }

    public ActionBar getTopActionBar() {
        // The first call inflates the stub, and inflating removes the stub from the views, so
        // later calls find no stub and look the bar up by main_action_bar.
        ViewStub actionBarStub = (ViewStub) findViewById(R.id.action_bar_stub);
        return actionBarStub != null ? (ActionBar) actionBarStub.inflate() : (ActionBar) findViewById(R.id.main_action_bar);
    }

    public ActionBar showTopActionBar(boolean show) {
        final ActionBar actionBar = getTopActionBar();
        final CustomTabHost tabHost = (CustomTabHost) findViewById(R.id.tab_host);

        actionBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Tabs are hidden while the bar shows or when there is at most one tab: with show false
        // and 3 tabs they are VISIBLE, and with show false and 1 tab they are GONE.
        tabHost.setVisibility(show || tabHost.getTabsCount() <= 1 ? View.GONE : View.VISIBLE);

        return actionBar;
    }

    /**
     * Picks the call screen in this order. A pending call and a pending conference together, or a
     * current call with call time 0, open the incoming call dialog. No current call and no
     * conference opens the call log; anything else shows the ongoing call fragment. The other open
     * methods synchronize on the same activity object.
     */
    private synchronized void onCallButtonClick() {
        WmcCall pendingCall = CallsManager.getInstance().getPendingCall();
        WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
        WmcConference pendingConf = ConferenceManager.getInstance().getPendingConference();
        WmcConference confCall = ConferenceManager.getInstance().getCurrentConference();

        if (pendingCall != null && pendingConf != null) {
            // ingoing call dialog
            openIngoingCallDialog(null);
        } else if (currentCall != null && currentCall.getCallTime() == 0) {
            // ingoing call dialog
            openIngoingCallDialog(null);
        } else if (currentCall == null && confCall == null) {
            // call log dialog
            openCallLogDialog();
        } else {
            // ongoing call fragment
            openOngoingCallFragment();
        }
    }

    /**
     * Acts as a toggle: a visible dialog is dismissed and nothing opens, while an invisible
     * leftover is dropped so a fresh one replaces it.
     */
    private synchronized void openCallLogDialog() {
        if (mCallsDialog != null) {
            if (mCallsDialog.isVisible()) {
                dismissCallsDialog();
                return;
            } else {
                mCallsDialog.dismissAllowingStateLoss();
                mCallsDialog = null;
            }
        }

        RelativeLayout callLayout = (RelativeLayout) findViewById(R.id.calls_tab_layout);
        // Each opening builds a new calls pager, anchored at the call button's on-screen location.
        BaseFragment mainCallsFragment = CallsPagerFragment.newInstance();
        mCallsDialog = CallsDialog.newInstance(getActivity(), callLayout, mainCallsFragment,
                Utils.getViewLocation(callLayout));

        // when the dialog was closed, hide the tab indicator with the icon colored
        // only if currently there is no call running
        mCallsDialog.setDialogDismissAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment fragment) {
                // The tab indicator stays on while a VoIP call is still running.
                if (!CallsManager.getInstance().isOnVoipCall()) {
                    mTabletCallButton.hideTabIndicator();
                }
            }
        });

        // The Call log tag is what openIngoingCallDialog looks for to replace the call log with an
        // incoming call.
        mCallsDialog.show(getActivity().getSupportFragmentManager(), "Call log");
        mTabletCallButton.showTabIndicator();
    }

    /**
     * The intent is null when the call button opened the dialog and the launching intent when a
     * call action did. A visible call log is replaced, while a visible incoming call screen stops
     * the method.
     */
    private synchronized void openIngoingCallDialog(Intent intent) {
        if (mCallsDialog != null) {
            if (!mCallsDialog.isVisible()) {
                mCallsDialog.dismissAllowingStateLoss();
                mCallsDialog = null;
            } else {
                FragmentManager fragmentManager = mCallsDialog.getFragmentManager();
                if (fragmentManager.findFragmentByTag("Call log") != null) {
                    // On the main thread, runOnUiThread in dismissCallsDialog runs at once, so its
                    // possible lock release comes before the lock taken below.
                    dismissCallsDialog();
                } else if (fragmentManager.findFragmentByTag(FRAGMENT_TAG_INGOING_CALL) != null) {
                    // no need to show, there's already an opened ingoing call fragment
                    return;
                }
            }
        }

        // The screen is woken and the keyguard lifted before the dialog shows;
        // subscribeCallOngoingEvent and dismissCallsDialog release them later.
        acquireScreenLock();

        // Adds a listener that releases the lock and resets the button once no call remains
        // active.
        subscribeCallOngoingEvent();

        final RelativeLayout callLayout = (RelativeLayout) findViewById(R.id.calls_tab_layout);
        final CallsIngoingCallFragment callsIngoingCallFragment = CallsIngoingCallFragment.newInstance(intent);
        callsIngoingCallFragment.setDismissAction(getIngoingCallDismissAction());

        // A width of 0 means the button has not been laid out yet; posting waits for layout so
        // getViewLocation returns a real position.
        if (callLayout.getWidth() == 0) {
            callLayout.post(new Runnable() {
                @Override
                public void run() {
                    showIngoingCallDialog(callLayout, callsIngoingCallFragment);
                }
            });
        } else {
            showIngoingCallDialog(callLayout, callsIngoingCallFragment);
        }
    }

    /**
     * Builds the dialog anchored at the call button and shows it under the incoming call tag, then
     * turns on the tab indicator.
     */
    private void showIngoingCallDialog(final RelativeLayout callLayout,
            final CallsIngoingCallFragment callsIngoingCallFragment) {
        mCallsDialog = CallsDialog.newInstance(getActivity(), callLayout,
                callsIngoingCallFragment, Utils.getViewLocation(callLayout));

        // when the dialog was closed, hide the tab indicator only if
        // currently there is no call running
        mCallsDialog.setDialogDismissAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment fragment) {
                if (!CallsManager.getInstance().isOnVoipCall()) {
                    mTabletCallButton.hideTabIndicator();
                }
            }
        });

        mCallsDialog.show(getActivity().getSupportFragmentManager(), FRAGMENT_TAG_INGOING_CALL);
        mTabletCallButton.showTabIndicator();
    }

    /**
     * Shows the ongoing call fragment under the Calls tag, which tablets leave free because
     * initializeTabComponents adds no Calls tab for them. An existing fragment with that tag is
     * reused; otherwise a new one is made.
     */
    private synchronized void openOngoingCallFragment() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final CustomTabHost tabHost = (CustomTabHost) findViewById(R.id.tab_host);

        CallsOngoingCallFragment callsOngoingCallFragment = (CallsOngoingCallFragment) getSupportFragmentManager()
                .findFragmentByTag("Calls");
        if (callsOngoingCallFragment == null) {
            callsOngoingCallFragment = new CallsOngoingCallFragment();
        }
        // The dismiss action is set again on each call, including on a reused fragment.
        callsOngoingCallFragment.setDismissAction(getOngoingCallDismissAction());

        TabUtils.showFragment(TabNavActivity.this, callsOngoingCallFragment,
                "Calls");

        // The call timer starts each time this screen is brought forward.
        mTabletCallButton.showTabIndicator();
        mTabletCallButton.startTimer();

        // Selects the Calls tag after the fragment is shown under it.
        tabHost.setCurrentTab("Calls");
    }

    /**
     * Each incoming call dialog adds a new listener, and each one removes itself only when no call
     * remains active.
     */
    private void subscribeCallOngoingEvent() {
        ICallStateOngoing callStateOngoingEvent = new ICallStateOngoing() {
            @Override
            public void onCallEstablished(Call.State callState) {
            }

            @Override
            public void onCallTerminated(Call call) {
                // While another call is still active, the timer and lock stay in place for that
                // call.
                if (CallsManager.getInstance().hasOneCallActive()) {
                    ReportManagerAPI.debug(TAG, "There's ate least one call active do not close call screen");
                } else {
                    if (mTabletCallButton != null) {
                        mTabletCallButton.stopTimer();
                        mTabletCallButton.hideTabIndicator();
                        mTabletCallButton.resetCallIconInfo();
                    }

                    releaseScreenLock();

                    CallsManager.getInstance().unsubscribeCallStateOngoingEvent(this);
                }
            }
        };
        CallsManager.getInstance().subscribeCallStateOngoingEvent(callStateOngoingEvent);
    }

    /**
     * Used by the incoming call fragment to close the tablet calls dialog.
     */
    private View.OnClickListener getIngoingCallDismissAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCallsDialog();
            }
        };
    }

    /**
     * Used by the ongoing call fragment to remove itself from the Calls tag.
     */
    private View.OnClickListener getOngoingCallDismissAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOngoingCallFragment();
            }
        };
    }

    /**
     * The lock covers only the check and the scheduling; the work runs on the main thread inside
     * the runnable.
     */
    private void dismissCallsDialog() {
        synchronized (mDismissCallDialogLock) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mCallsDialog != null) {
                        mCallsDialog.dismissAllowingStateLoss();
                        mCallsDialog = null;
                    }

                    // The button's timer, indicator and icon are reset only when no current call
                    // remains.
                    if (CallsManager.getInstance().getCurrentCall() == null && mTabletCallButton != null) {
                        mTabletCallButton.stopTimer();
                        mTabletCallButton.hideTabIndicator();
                        mTabletCallButton.resetCallIconInfo();
                    }

                    // The wake lock is released, and the keyguard re-enabled when it was lifted,
                    // only once no call is active.
                    if (!CallsManager.getInstance().hasOneCallActive()) {
                        if (mScreenWasOff) {
                            CallsManager.getInstance().getKeyguardLocker().reenableKeyguard();
                        }

                        releaseScreenLock();
                    }
                }
            });
        }
    }

    /**
     * Looks up the fragment before posting, so a missing fragment only logs and the button is left
     * as it was.
     */
    private void closeOngoingCallFragment() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        final CallsOngoingCallFragment fragment = (CallsOngoingCallFragment) getSupportFragmentManager()
                .findFragmentByTag("Calls");
        if (fragment == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Calls ongoing fragment not found");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.remove(fragment);
                // commitAllowingStateLoss avoids the exception a plain commit throws after
                // onSaveInstanceState.
                fragmentTransaction.commitAllowingStateLoss();

                mTabletCallButton.stopTimer();
                mTabletCallButton.hideTabIndicator();
                mTabletCallButton.resetCallIconInfo();

                // Runs after the call fragment is removed, so the tab host can bring back the
                // current tab's content.
                updateNavigationSelection();

                releaseScreenLock();
            }
        });
    }

    /**
     * Re-applies the current tab only when it is Contacts, Recent or More; other tags are left
     * alone. With no fragments at all, it returns at once.
     */
    private void updateNavigationSelection() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.size() == 0) {
            return;
        }

        CustomTabHost customTabhost = (CustomTabHost) findViewById(R.id.tab_host);

        if (customTabhost.getCurrentTabTag().equalsIgnoreCase("Contacts")) {
            customTabhost.setCurrentTab("Contacts");
        } else if (customTabhost.getCurrentTabTag().equalsIgnoreCase("Recent")) {
            customTabhost.setCurrentTab("Recent");
        } else if (customTabhost.getCurrentTabTag().equalsIgnoreCase("More")) {
            customTabhost.setCurrentTab("More");
        }

    }

    /**
     * Saves the keyguard state, lifts the keyguard if it is locked, then takes a new bright screen
     * wake lock that also turns the screen on. The lock has no timeout and is held until
     * releaseScreenLock.
     */
    private void acquireScreenLock() {
        mScreenWasOff = CallsManager.getInstance().getKeyguardManager().inKeyguardRestrictedInputMode();

        if (mScreenWasOff) {
            CallsManager.getInstance().getKeyguardLocker().disableKeyguard();
        }

        // A lock still held from an earlier call is released first so two locks are never held at
        // once.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "WakeLock");
        mWakeLock.acquire();
    }

    /**
     * Public so other screens can end the call lock. The keyguard is re-enabled whenever the saved
     * state says it was locked.
     */
    public void releaseScreenLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }

        if (mScreenWasOff) {
            CallsManager.getInstance().getKeyguardLocker().reenableKeyguard();
        }
    }

    /**
     * Each tab switch hides the keyboard, hides the call indicator and closes any calls dialog.
     */
    @Override
    public void onTabChanged(String tag) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onTabChanged. tag=" + tag);

        // Looks up the host by the platform tabhost id; if none is found, the keyboard step is
        // skipped.
        CustomTabHost tabHost = (CustomTabHost) findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            Utils.hideKeyboard(tabHost);
        }

        if (DeviceUtils.isTablet()) {
            // On tablets, returning to More clears the right-hand pane of the settings split view.
            if ("More".equals(tag)) {
                SettingsFragment parentFragment = (SettingsFragment) getSupportFragmentManager()
                        .findFragmentByTag("More");
                if (parentFragment != null) {
                    parentFragment.removeRightFragmentTablet();
                }
            }
        }

        // remove the call tab indicator and close the calls dialog
        if (mTabletCallButton != null) {
            mTabletCallButton.hideTabIndicator();
        }

        dismissCallsDialog();
    }

    /**
     * Check-and-set under the lock, so a second result arriving meanwhile is dropped. When the URI
     * resolves to a file path, handleSelectedImage clears the flag; otherwise it is cleared here.
     */
    private void handleDefaultBackgroundResult(Intent data) {
        synchronized (LOCK_IMAGE_FETCH) {
            if (mIsImageFetchRunning) {
                ReportManagerAPI.debug(TAG, "background choosing already running");
                return;
            }
            mIsImageFetchRunning = true;
        }

        Uri selectedFileUri = data != null ? (Uri) data
                .getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE") : null;
        String filePath = Utils.getFilePath(selectedFileUri);

        if (filePath != null) {
            handleSelectedChatBackground(filePath);
        } else {
            synchronized (LOCK_IMAGE_FETCH) {
                mIsImageFetchRunning = false;
            }
        }
    }

    /**
     * Same check as the other handlers. The flag stays set until handleSelectedImage runs through
     * a controller callback, and the controller is built once and reused.
     */
    private void handleDefaultBackgroundResultFromGallery(Intent data) {
        synchronized (LOCK_IMAGE_FETCH) {
            if (mIsImageFetchRunning) {
                ReportManagerAPI.debug(TAG, "background choosing already running");
                return;
            }
            mIsImageFetchRunning = true;
        }

        if (mFtController == null) {
            mFtController = new FileTransferController(this);
        }
        mFtController.handleChatBackgroundGalleryFile(data.getData(), ChatMessage.Tech.TECH_NONE,
                16, null);
    }

    /**
     * Same flow as the chat background result, but it ends in handleSelectedCallImage.
     */
    private void handleDefaultCallImageResult(Intent data) {
        synchronized (LOCK_IMAGE_FETCH) {
            if (mIsImageFetchRunning) {
                ReportManagerAPI.debug(TAG, "Already setting call image.");
                return;
            }
            mIsImageFetchRunning = true;
        }

        Uri selectedFileUri = data != null ? (Uri) data
                .getParcelableExtra("it.fastweb.tryllo.intent.extra.CAMERA_PICTURE") : null;
        String filePath = Utils.getFilePath(selectedFileUri);

        if (filePath != null) {
            handleSelectedCallImage(filePath);
        } else {
            synchronized (LOCK_IMAGE_FETCH) {
                mIsImageFetchRunning = false;
            }
        }
    }

    /**
     * Same controller method as the background gallery pick, given 41 instead of 16.
     */
    private void handleDefaultCallImageResultFromGallery(Intent data) {
        synchronized (LOCK_IMAGE_FETCH) {
            if (mIsImageFetchRunning) {
                ReportManagerAPI.debug(TAG, "Already setting call image.");
                return;
            }
            mIsImageFetchRunning = true;
        }

        if (mFtController == null) {
            mFtController = new FileTransferController(this);
        }
        mFtController.handleChatBackgroundGalleryFile(data.getData(), ChatMessage.Tech.TECH_NONE,
                41, null);
    }

    /**
     * Supervised transfer places a new voice call to the picked number, while blind transfer shows
     * a message and reports the result through the callback. If neither is available, or the
     * number extra is missing, nothing happens.
     */
    private void handleCallTransferResultFromPickPhoneNumber(Intent resultData) {
        if (resultData.hasExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER")) {
            if (SelfCapabilities.isSupervisedCallTransferOnVoIPCallAvailable()) {
                CallsManager.getInstance().makeVoiceCall((URI) resultData.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER"));
            } else if (SelfCapabilities.isBlindCallTransferOnVoIPCallAvailable()) {
                CallUtils.GeneralUtils.showMessage(R.string.call_transferring,
                        0);

                final URI dstUri = (URI) resultData.getSerializableExtra("it.fastweb.tryllo.intent.extra.PHONE_NUMBER");
                if (mCallsController == null) {
                    // Built once with null collaborators and kept for later transfers.
                    mCallsController = new CallsController(null, null, null, null, null, null);
                }
                mCallsController.startBlindCallTransfer(
                        new ICallTransferEvent() {
                            @Override
                            public void onCallTransferred(URI uri, boolean success) {
                                if (success) {
                                    CallUtils.CallActions.showTransferredCallDialog(dstUri);
                                } else {
                                    CallUtils.GeneralUtils
                                            .showMessage(R.string.call_unable_to_transfer,
                                                    0);
                                }
                            }
                        }, dstUri);
            }
        }
    }

    /**
     * Shared by the background and call image callbacks. It clears the fetch flag and drops the
     * controller before any check, so even an empty path frees the next pick, and it returns null
     * on any failure.
     */
    private Bitmap handleSelectedImage(String filePath) {
        Bitmap background = null;
        ReportManagerAPI.debug(TAG, "file path: " + filePath);
        String backgroundPath = new String(filePath);

        ReportManagerAPI.debug(TAG, "created copy of file path: " + backgroundPath);

        // clear operation for image set wait lock
        synchronized (mIsImageFetchRunning) {
            mIsImageFetchRunning = false;
        }

        if (mFtController != null) {
            ReportManagerAPI.debug(TAG, "clear file transfer controller");
            // The callback is detached before the controller is dropped so it no longer calls back
            // into this activity.
            mFtController.setFileTransferControllerCallback(null);
            mFtController = null;
        }

        if (TextUtils.isEmpty(backgroundPath)) {
            ReportManagerAPI.warn(TAG, "filePath null or empty");
            return background;
        }

        // get screen dimensions
        Point point = Utils.getDisplayDimensions(this);

        float width = point.x;
        float height = point.y;

        ReportManagerAPI.debug(TAG, "screen width: " + width + " screen height: " + height);

        // Either side above 840 scales both by the smaller ratio: 1080x1920 gives min(0.778,
        // 0.4375) = 0.4375, so 472.5x840, truncated to 472x840 below.
        if (point.x > 840
                || point.y > 840) {
            ReportManagerAPI.warn(TAG, "size is too big, calculate new background chat size");
            float ratio = Math.min(
                    (840.0F / width),
                    (840.0F / height));
            width *= ratio;
            height *= ratio;
        }

        ReportManagerAPI.debug(TAG, "requested chat background width: " + (int) width + " height: "
                + (int) height);

        // A zero-sized request skips decoding and returns null.
        if ((int) width > 0 && (int) height > 0) {
            // get a scaled background
            background = ImageResizer.decodeSampledBitmapFromFile(
                    backgroundPath, (int) width, (int) height);

            // check if the image is rotated and do the necessary operation
            // to adjust is rotation
            background = BitmapUtils.handleRotation(backgroundPath, background,
                    -1);
        } else {
            ReportManagerAPI.warn(TAG, "invalid file size");
        }

        return background;
    }

    @Override
    public void handleSelectedChatBackground(String filePath) {
        // Saved under the default_background key only when decoding succeeded.
        Bitmap background = handleSelectedImage(filePath);
        if (background != null) {
            ChatUtils.saveBackground(TabNavActivity.this, background,
                    "default_background");
        }
    }

    @Override
    public void handleSelectedCallImage(String filePath) {
        Bitmap callImage = handleSelectedImage(filePath);
        if (callImage != null) {
            // Saved first; the live call is then updated only if one exists.
            CallUtils.CallImage.saveCallImage(TabNavActivity.this, callImage, "default_call_image");

            WmcCall wmcCall = CallsManager.getInstance().getCurrentCall();
            if (wmcCall == null) {
                return;
            }

            // The new image shows at once only on a connected call whose own video is hidden.
            if (wmcCall.getState() == Call.State.STATE_CONNECTED && wmcCall.isMyVideoHidden()) {
                CallUtils.CallImage.showCallerImage(wmcCall.getPeer());
            }
        }
    }

    @Override
    public FragmentActivity getActivity() {
        // This activity itself serves as the controller's host.
        return this;
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) {
    }

    @Override
    public void onEventNotEnoughSpaceForIncomingFileTransfer(FileTransferInfo ftMessage) {
    }

    @Override
    public Fragment getFragment() {
        // The callbacks here are hosted by the activity, so no fragment is given.
        return null;
    }

    @Override
    public ChatValues.ShareFilter getShareFilter() {
        return null;
    }

    @Override
    public void setMessageForward(MessageEntry messageForward) {
    }

    @Override
    public void startShare(ChatValues.ShareAction action) {
    }

    @Override
    public void onEventUnreadCount(HistoryDefinitions.UnreadCountType type, long count) {
        // The count passed in is ignored; the ALL counter is read again with entry type 4, and
        // that value sets the badge.
        count = HistoryAPI.getEntryTypeUnreadCounter(HistoryDefinitions.UnreadCountType.ALL,
                4L);

        setCallsNotificationCount(count);
    }

    @Override
    public void onEventRegistration(Session.SessionState rState, Session.SessionRegistrationError rError, int status) {
        // Skipped while finishing, since the update below touches views.
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The state is read again on the main thread, so the label shows the state at run
                // time and not the value passed in.
                Session.SessionState rState = SessionAPI.getSessionState();

                // A registration that completes while the master switch is off is undone by asking
                // for unregistration.
                if (rState == Session.SessionState.REG_STATE_REGISTERED && !Preferences.isMasterSwitchEnabled()) {
                    ReportManagerAPI.debug(TAG, "TabNavActivity.onEventRegistration request unregister session");
                    ControlManager.getInstance().unregisterSession();
                }

                findViewById(R.id.global_state).setEnabled(rState == Session.SessionState.REG_STATE_REGISTERED);

                int resource = getSessionLabel(rState);
                ((TextView) findViewById(R.id.tab_bottom_bar_label)).setText(resource);
            }
        });
    }

    /**
     * Maps session state to the label: idle and pending show offline, registering shows
     * connecting, registered shows the app name and any other state shows tab_more. With no
     * connectivity, offline wins: registered plus no connectivity shows offline.
     */
    private int getSessionLabel(Session.SessionState rState) {
        int resource;

        switch (rState) {
            case REG_STATE_IDLE:
            case REG_STATE_PENDING:
                resource = R.string.tab_offline;
                break;
            case REG_STATE_REGISTERING:
                resource = R.string.tab_connecting;
                break;
            case REG_STATE_REGISTERED:
                resource = R.string.app_name;
                break;
            default:
                resource = R.string.tab_more;
                break;
        }

        resource = !mHasConnectivity ? R.string.tab_offline : resource;

        return resource;
    }

    /**
     * Tablets only: when the current tab's fragment exists and is not the ongoing call fragment,
     * the ongoing call screen is brought forward.
     */
    @Override
    public void onUpgradeToVideoCall() {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DeviceUtils.isTablet()) {
                    CustomTabHost customTabHost = (CustomTabHost) findViewById(R.id.tab_host);
                    if (customTabHost == null) {
                        return;
                    }

                    BaseFragment fragment = getTabFragment(customTabHost.getCurrentTabTag());
                    if (fragment != null && !(fragment instanceof CallsOngoingCallFragment)) {
                        ReportManagerAPI
                                .debug(TAG,
                                        "on upgrade to video call while in chat tab, change to call tab");
                        openOngoingCallFragment();
                    }
                }
            }
        });
    }

    @Override
    public void onDowngradeToVoiceCall() {
    }

    @Override
    public void onUpdateCall() {
    }

    @Override
    public void onUpdateCallFailed() {
    }

    /**
     * A conference upgrade takes the same path as a call upgrade.
     */
    @Override
    public void onUpgradeToVideoConference() {
        onUpgradeToVideoCall();
    }

    @Override
    public void onDowngradeToVoiceConference() {
    }

    @Override
    public void onUpdateConference() {
    }

    @Override
    public void onMuteToggled() {
    }

    /**
     * Only STATE_ENABLED acts here, retrying wizards that were waiting for the service manager.
     */
    @Override
    public void onStateChanged(ServiceManagerData.State currentState, int stateError) {
        super.onStateChanged(currentState, stateError);

        switch (currentState) {
            case STATE_ENABLED:
                ReportManagerAPI.debug(TAG, "enable state, check for pending wizards");
                showWizards();
                break;
            default:
                break;
        }
    }

    /**
     * Ignores both parameters and reads the connection state again, then updates the label with
     * the current session state.
     */
    @Override
    public void onConnectivityChanged(boolean connected, boolean isReconnecting) {
        mHasConnectivity = DeviceUtils.isConnected();

        ((TextView) findViewById(R.id.tab_bottom_bar_label)).setText(
                getSessionLabel(SessionAPI.getSessionState()));
    }
}
