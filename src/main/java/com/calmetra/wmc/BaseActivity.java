/*
 * Serves as the common parent for the app's screens, which keep a static reference to whichever
 * one is current so static helpers and other code can reach it. On create, resume, start and stop
 * it checks runtime permissions and the state reported by ServiceManagerAPI, starts or initializes
 * control components, and sends the user to the splash screen when the service cannot run. A
 * static sFromBackground flag, set in onStop and cleared at the end of onResume, lets onStart tell
 * a return from background apart from in-app navigation. It also routes key-up events to per-key
 * listeners, resolves theme attributes against the current activity or a fallback context, and
 * opens provisioning and home screens.
 */
package com.calmetra.wmc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Window;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.ui.ActivityHook;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.contacts.FastContactsDiscoveryManagerImpl;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.locale.LocaleUtils;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.report.ui.ReportUtils;
import com.calmetra.wmc.survey.SurveyUtils;
import com.calmetra.wmc.themes.ThemesManager;
import com.calmetra.wmc.upgradesystem.AppUpgradeManager;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClientsHelper;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as the state-change callback only between onResume (after the permission check
 * passes) and onPause, so onStateChanged runs only while the activity is in the foreground.
 */
public abstract class BaseActivity extends FragmentActivity implements ServiceManagerAPI.StateChangedEventCallback {

	protected String TAG;

	/**
	 * Shared by all four attribute getters, so only one theme lookup runs at a time across
	 * threads.
	 */
	private static final Object mAttributeLock = new Object();

	/**
	 * Set in onCreate, onResume, onNewIntent and onActivityResult, and cleared in onPause, so it
	 * is null while no instance is between resume and pause.
	 */
	private static BaseActivity sActivity;

	/**
	 * Holds at most one listener per key code, because subscribeKeyEvents refuses a code that is
	 * already present.
	 */
	private ConcurrentHashMap<Integer, IKeyListener> mKeyListeners = new ConcurrentHashMap<Integer, IKeyListener>();

	/**
	 * Records whether CALL_PHONE was held when the activity was first created; it survives
	 * recreation through the saved instance state so a later grant can be detected in onResume.
	 */
	private boolean mHasPhonePermission;

	/**
	 * Static, so a nested call from any instance while a run is in progress is skipped, not only
	 * calls on the same activity.
	 */
	private static volatile boolean mExecutingPendingTransactionsIsPending = false;

	/**
	 * Starts true so the very first onStart acts as a return from background.
	 */
	private static boolean sFromBackground = true;

	private final static Object mExecutingPendingTransactionsLock = new Object();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published before any other setup so static helpers such as getAttributeId resolve
		// against this activity's theme during creation.
		sActivity = this;

		// Log create event
		ReportManagerAPI.info(TAG, "onCreate");

		ThemesManager.getInstance().onActivityReady(this);

		// Remove activity title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (DeviceUtils.isTablet()) {
		}

		// Starts the background service when control still needs initializing; onResume later
		// calls initialize on the same manager.
		if (ControlManager.getInstance().requiresInit()) {
			Intent intentService = new Intent(getApplicationContext(), JoynService.class);
			startService(intentService);
		}

        // On recreation the stored value is kept instead of re-reading the permission; otherwise a
        // grant made while the activity was gone would go unnoticed in onResume.
        if (savedInstanceState != null) {
            mHasPhonePermission = savedInstanceState.getBoolean("has_phone_permission");
        } else {
            mHasPhonePermission = PermissionUtils.hasSelfPermission(this,
                    Manifest.permission.CALL_PHONE);
        }

		// Update language
		LocaleUtils.updateLanguage(this);

        ActivityHook.enableEvents();
	}

	@Override
	protected void onResume() {
		super.onResume();

		sActivity = this;
		ReportManagerAPI.info(TAG, "onResume");

        ActivityHook.onResume();

		if (DeviceUtils.isTablet()) {
		}

        // Fires when the permission was missing at creation but is granted now, so the cached
        // subscriber data is discarded and fetched again.
        if(!mHasPhonePermission && PermissionUtils.hasSelfPermission(this, Manifest.permission.CALL_PHONE)) {
            // If phone permission was granted, try to fetch the phone subscriber info
            ReportManagerAPI.debug(TAG, "Enabled phone permission. Reseting app subscriber");
            PlatformService.resetSubscriberCache();
        }

		ServiceManagerData.State state = ServiceManagerAPI.getState();
        ReportManagerAPI.debug(TAG, "current comlib state: " + state);

		// Either missing permissions or a disabled-error service state blocks normal use of this
		// screen.
		if (PermissionUtils.isMissingRequiredPermissions(this)
				|| ServiceManagerAPI.getState() == ServiceManagerData.State.STATE_DISABLED_ERROR) {

			// check if current activity is other than splash screen activity and
			// login activity
			boolean landingActivityFound = true;

			// sActivity was just set to this, so both checks look at this activity; splash and
			// login screens stay open because they are where the user is sent.
			if (this instanceof SplashScreenActivity || sActivity instanceof LoginActivity) {
				landingActivityFound = false;
			}

			if (landingActivityFound) {
				ReportManagerAPI.error(TAG, "comlib state is disable error, impossible to move forward");
				startActivity(IntentCreator.Base.createSplashScreenIntent(this));
				finish();
				return;
			}
		}

		ReportManagerAPI.debug(TAG, "subscribe state change event");
		// Reached only after the permission and state check passes, so a redirected activity never
		// subscribes.
		ServiceManagerAPI.subscribeStateChangedEvent(this);

		// Handle a pending register request, taking multiple joyn clients into account
		if (Preferences.shouldRegisterOnNextResume()) {
			// Cleared first so the pending register request is handled once, even if the steps
			// below fail.
			Preferences.tryToRegisterOnNextResume(false);

			// The master switch ends up enabled only when no other joyn client is enabled on the
			// device.
			Preferences.setMasterSwitchEnabled(!MultipleClientsHelper.hasMultipleJoynClientsEnabled());

			if (!MultipleClientsHelper.hasMultipleJoynClientsEnabled()) {
				state = ServiceManagerAPI.getState();

				// if already enabled -> registerSession from control manager,
				// otherwise reconfigure
				if (state == ServiceManagerData.State.STATE_ENABLED) {
					ReportManagerAPI
							.debug(TAG, "request register session from multiple joyn clients");
					ControlManager.getInstance().registerSession();
				} else {
					ServiceManagerAPI.reconfigure();
				}
			} else {
				// Multiple joyn clients are enabled on the phone
				MultipleClientsHelper.handleMultipleClients(this);
			}

		}

		// Login activity is excluded, so initialization waits until the user leaves login.
		if (ControlManager.getInstance().requiresInit()) {
			if (!(sActivity instanceof LoginActivity)) {
				ControlManager.getInstance().initialize();
			}
		}

		displaySurveyPopUp();
		displayFeedbackPopUp();

        // show app instantiation dialogs
        DialogManager.showDialog(getSupportFragmentManager());
		// Cleared last so the upgrade and permission checks in onStart run again only after onStop
		// has seen the application leave the foreground.
		sFromBackground = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent can arrive before onResume, so the current activity is set here as well.
		sActivity = this;
		super.onNewIntent(intent);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onCreate reads back.
        outState.putBoolean("has_phone_permission", mHasPhonePermission);
        super.onSaveInstanceState(outState);
    }

	@Override
	protected void onPause() {

		// Undoes the subscription made in onResume and dismisses dialogs, which onResume and
		// onWindowFocusChanged show again.
		ReportManagerAPI.debug(TAG, "unsubscribe state change event | sActivity=" + sActivity);
		ServiceManagerAPI.unsubscribeStateChangedEvent(this);
        DialogManager.dismissDialogs();

		// getCurrentActivity returns null from here until another activity is created or resumed.
		sActivity = null;

        ActivityHook.onPause();

		super.onPause();
	}

	/**
	 * onStop sets sFromBackground from Utils.isApplicationInForeground, so it becomes true only
	 * when no screen of the app remains in front.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Flag if activity is taking the application from background
		sFromBackground = !Utils.isApplicationInForeground();
	}

	@Override
	protected void onStart() {

		boolean missPermission = PermissionUtils.isMissingRequiredPermissions(this);

		// Runs only when returning from background, so moving between the app's own screens does
		// not repeat the upgrade check or the permission dialog.
		if (sFromBackground) {
			AppUpgradeManager.getInstance().onActivityStart();

			// Ask for permissions that are missing
			if (missPermission) {
				PermissionUtils.showRequiredPermissionsDialog(this);
			}
		}

		// When all required permissions are granted, the dialog tagged "Delete contact" is
		// dismissed.
		if (!missPermission) {
			DialogManager.dismissDialog("Delete contact");
		}
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Activity results are delivered before onResume, so the current activity is set early
		// here.
		sActivity = this;
        super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Pending dialogs are shown again whenever the window regains focus, for example after a
        // system dialog closes.
        if(hasFocus) {
            DialogManager.showDialog(getSupportFragmentManager());
        }
    }

    /**
	 * Display survey dialog
	 */
	private void displaySurveyPopUp() {

		// Check the module argument to allow display of survey pop-up
		if (ModuleManager.getInstance().isBoolArgumentEnabled("Survey", "display_survey_pop_up")
				&& this instanceof TabNavActivity) {
			// The preference acts as a one-shot request; it stays true until the pop-up is
			// actually shown.
			if (Preferences.getBoolean(this, "survey_pop_up_show", false)) {
				// During a VoIP call the flag is left set, so the pop-up is tried again on the
				// next resume.
				if (!CallsManager.getInstance().isOnVoipCall()) {
					// Cleared before showing, so the survey appears once per request even if
					// showing fails.
					Preferences.putBoolean(this, "survey_pop_up_show", false);
					SurveyUtils.showSurveyDialog(this);
				}
			}
		}

	}

	private void displayFeedbackPopUp() {
		// Check the module argument to allow display of feedback pop-up
		if (ModuleManager.getInstance().isBoolArgumentEnabled("RateAndReport", "rate_and_report_display_pop_up")
				&& this instanceof TabNavActivity) {

			// Follows the same one-shot pattern as the survey: the flag stays set during a VoIP
			// call and is cleared just before the dialog opens.
			if (Preferences.getBoolean(this, "rate_pop_up_show", false)) {
				if (!CallsManager.getInstance().isOnVoipCall()) {
					Preferences.putBoolean(this, "rate_pop_up_show", false);
					ReportUtils.showSurveyDialog(this);
				}
			}
		}

	}

	/**
	 * Get current base activity instance
	 * 
	 * @return BaseActivity current base activity
	 */
	public static BaseActivity getCurrentActivity() {
		// May be null between one activity's onPause and the next activity's creation or resume.
		return sActivity;
	}

	/**
	 * Get the attribute ID
	 *
	 * @param attributeId The attribute to find
	 * @return Id of found attribute
	 */
	public static int getAttributeId(int attributeId) {

		// Uses the current activity's theme when one exists, otherwise the theme of
		// WmcApplication.getContext(); a failed lookup only logs an error.
		synchronized (mAttributeLock) {

			TypedValue value = new TypedValue();

			if (sActivity != null) {

				if (!sActivity.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}

			} else {

				Context context = WmcApplication.getContext();

				if (!context.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}
			}

			// If resolution failed, the fresh TypedValue keeps its default resourceId of 0.
			return value.resourceId;
		}
	}

	/**
	 * Get the attribute data
	 *
	 * @param attributeId The attribute to find
	 * @return Data of found attribute
	 */
	public static int getAttributeData(int attributeId) {

		synchronized (mAttributeLock) {

			TypedValue value = new TypedValue();

			if (sActivity != null) {

				if (!sActivity.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}

			} else {

				Context context = WmcApplication.getContext();

				if (!context.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}
			}
			// Returns the raw data word, for example a color or integer; it is 0 when resolution
			// fails.
			return value.data;
		}
	}

	/**
	 * Get the attribute string
	 *
	 * @param attributeId The attribute to find
	 * @return String of found attribute
	 */
	public static String getAttributeString(int attributeId) {

		synchronized (mAttributeLock) {

			TypedValue value = new TypedValue();

			if (sActivity != null) {

				if (!sActivity.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}

			} else {

				Context context = WmcApplication.getContext();

				if (!context.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}
			}
			// Returns null when the attribute does not resolve to a string value.
			return value.string != null ? value.string.toString() : null;
		}
	}

	/**
	 * Get the attribute boolean
	 *
	 * @param attributeId The attribute to find
	 * @return Boolean value of found attribute
	 */
	public static boolean getAttributeBoolean(int attributeId) {

		synchronized (mAttributeLock) {

			TypedValue value = new TypedValue();

			if (sActivity != null) {

				if (!sActivity.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}

			} else {

				Context context = WmcApplication.getContext();

				if (!context.getTheme().resolveAttribute(attributeId, value, true)) {
					ReportManagerAPI.error("BaseActivity", "attribute is not valid!");
				}
			}
			// True only for a resolved boolean attribute with nonzero data; an integer attribute
			// holding 1 yields false because its type is not TYPE_INT_BOOLEAN.
			return value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0;
		}
	}

	/***********************************************************
	 * Back press and key controls
	 **********************************************************/

	@Override
	public final void onBackPressed() {
		// Declared final so subclasses cannot change back handling through this method.
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Search for keyCode into mount of key listeners
		if (mKeyListeners.containsKey(keyCode)) {
			// A listener that returns false lets the event fall through to the default handling
			// below.
			IKeyListener listener = mKeyListeners.get(keyCode);
			if (listener != null) {
				if (listener.onKeyUp(keyCode)) {
					return true;
				}
			} else {
				unsubscribeKeyEvents(listener);
			}
		}

		return super.onKeyUp(keyCode, event);

	}

	/**
	 * Subscribe key events
	 *
	 * @param keyCode The key code value
	 * @param listener The key listener data
	 */
	public boolean subscribeKeyEvents(int keyCode, IKeyListener listener) {

		boolean result = true;

		// The first listener stays registered; the caller learns of the conflict through the false
		// result.
		if (mKeyListeners.containsKey(keyCode)) {
			result = false;
		} else {
			mKeyListeners.put(keyCode, listener);
		}

		return result;
	}

	/**
	 * Unsubscribe key events
	 *
	 * @param listener The key listener data
	 */
	public void unsubscribeKeyEvents(IKeyListener listener) {

		// Removes the listener from every key code it was registered for; the concurrent map's
		// iterator allows removal during iteration.
		Iterator<IKeyListener> iter = mKeyListeners.values().iterator();

		while (iter.hasNext()) {

			IKeyListener value = iter.next();

			if (value.equals(listener)) {
				iter.remove();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the contacts discovery dialog for the new configuration.
		FastContactsDiscoveryManagerImpl.recreateDialog(this);

	}

	/**
	 * Terminate activity service
	 */
	public void terminateActivityService() {
		ReportManagerAPI.debug(TAG, "terminateActivityService");
		// Stops the service that onCreate may have started, then closes this screen.
		Intent intentService = new Intent(this, JoynService.class);
		stopService(intentService);
		finish();
	}

	public void startWifiProvisioning(int provisioningAction) {
		ReportManagerAPI.debug(TAG, "startWifiProvisioning. provisioningAction=" + provisioningAction);

		// Action 1001 and any unknown value both open the MSISDN screen after dismissing the
		// "Register provisioning" dialog; 1002 opens the OTP screen and leaves that dialog in
		// place.
		switch (provisioningAction) {
		case 1001:
			DialogManager.dismissDialog("Register provisioning");
			startActivity(IntentCreator.Login.openProvisioningMsisdn(this, UserInput.isMSISDNRetry()));
			break;
		case 1002:
			startActivity(IntentCreator.Login.openProvisioningOtp(this));
			break;
		default:
			ReportManagerAPI.warn(TAG, "Unknown provisioning action. Using MSISDN layout");
			DialogManager.dismissDialog("Register provisioning");
			startActivity(IntentCreator.Login.openProvisioningMsisdn(this, UserInput.isMSISDNRetry()));
			break;
		}
	}

	public void terminateWifiProvisioning() {
		ReportManagerAPI.debug(TAG, "terminateWifiProvisioning");
		// The notification id passed is the ordinal of NOTIFICATION_REGISTER_ID, together with the
		// enum constant itself.
		StatusNotificationManager.cancelNotification(
				BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(),
				BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
	}
	
	public void terminateActivity() {
		ReportManagerAPI.debug(TAG, "terminateActivity");
		finish();
	}

	public void navigateToHome() {
		ReportManagerAPI.debug(TAG, "navigateToHome");
		// Does nothing if the tab screen is already running or the app is not shown, so a second
		// home screen is not stacked.
		if (!Utils.isActivityRunning(TabNavActivity.class) && Utils.isApplicationShown()) {
			startActivity(IntentCreator.Base.createHomeIntent(this));
			finish();
		}
	}

	public void navigateToHomeWithNoAnimation() {
		ReportManagerAPI.debug(TAG, "navigateToHomeWithNoAnimation");
		if (!Utils.isActivityRunning(TabNavActivity.class) && Utils.isApplicationShown()) {
			startActivity(IntentCreator.Base.createHomeIntent(this));
			finish();
			// Called after finish so both the opening and closing transitions use no animation.
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Subscribe key control interface
	 */
	public interface IKeyListener {
		/**
		 * On key up response callback
		 *
		 * @param keyCode The key code value
		 * @return True if the key event was handled
		 */
		public boolean onKeyUp(int keyCode);
	}

	@Override
	public void onStateChanged(final ServiceManagerData.State state, final int reason) {
		ReportManagerAPI.debug(TAG, "on state changed, state: "+ state + " reason: " + reason);
		switch (state) {
		case STATE_DISABLED_ERROR:
			
			// The int reason is compared with the ordinal of SM_REASON_DB_KEY; other reasons and
			// states are only logged.
			if (reason == ServiceManagerData.Reason.SM_REASON_DB_KEY.ordinal()) {
				if (!(this instanceof SplashScreenActivity)) {
					ReportManagerAPI.warn(TAG, "invalid data base state");
					startActivity(new Intent(this, SplashScreenActivity.class));
					finish();
				}
			}
			break;
		default:
			break;
		}
	}
	
	public void executePendingTransactions(FragmentManager fragmentManager) {
		synchronized (mExecutingPendingTransactionsLock) {
			ReportManagerAPI.debug(TAG, "executing pending transitions - begin");
			// synchronized is reentrant, so a nested call on the same thread while transactions
			// are running gets here and returns instead of executing recursively.
			if (mExecutingPendingTransactionsIsPending) {
				ReportManagerAPI.debug(TAG, "executing pending transitions - leaving because is already executing...");
			} else {
				// Set before executing and cleared after, which marks the run for any nested call.
				mExecutingPendingTransactionsIsPending = true;
				fragmentManager.executePendingTransactions();
				ReportManagerAPI.debug(TAG, "executing pending transitions - end");
				mExecutingPendingTransactionsIsPending = false;
			}
		}
	}
}
