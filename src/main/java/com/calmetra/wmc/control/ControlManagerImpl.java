/*
 * Drives the COMLib service stack through its lifecycle. The initialize path extracts the bundled
 * config, logging, certificate and template database assets, migrates per-user databases, and then
 * does one of two things: it starts ServiceManagerAPI with a state-change callback and an init
 * callback, or it sends the user to the login screen. mCOMLibState holds IDLE, INITIALIZING or
 * INITIALIZED; these callbacks and the init entry points write it, and requiresInit and
 * isComLibInitialized read it. After an enabled state or a successful init, this object subscribes
 * to registration events, which cache the session state and start follow-up work on registration.
 * Error states become dialogs whose buttons re-run initialize or reconfigure the service manager.
 */
package com.calmetra.wmc.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.InitConfiguration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.sdk.appsettings.AppSettingsDefault;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.GoogleCloudMessagingManager;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.login.ui.LoginActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.report.ReportManager;
import com.calmetra.wmc.survey.SurveyUtils;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.PermissionUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.vowifi.VoWifiManager;

import it.fastweb.tryllo.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Application Control Manager. Manages COMLib.
 */
public class ControlManagerImpl implements SessionAPI.EventRegistrationCallback, IControlManager, DeviceUtils.IConnectivityListener {

    /**
     * Tag used for every log line written by this class.
     */
    private final String TAG = "ControlManagerImpl";

    //List of files that need to be used for COMLib initialization, hierarchically
    private static Map<String, String> sConfigFilenames = new LinkedHashMap<String, String>();

    /**
     * Matches whole database filenames that start with "sim_", then digits, a dot and anything
     * else. For example "sim_2240.user.db" is accepted, while "user.db" and "sim.db" are rejected
     * because matches() requires the full name to fit.
     */
    private final static Pattern MULTI_USER_DB_PATTERN = Pattern.compile("sim_\\d+\\..*");
    /**
     * Used with find(), so it picks the first underscore-plus-digits run in a name. In
     * "sim_2240.user.db" it yields "_2240", which then identifies every file of that same user.
     */
    private final static Pattern MULTI_USER_DB_IMSI_PATTERN = Pattern.compile("_\\d+");

    /**
     * Error code handed to errorDialog when required assets cannot be extracted, or when no local
     * config exists and the login mode cannot fetch one.
     */
    public enum FileError {

        ERROR_MISSING_CONFIGURATION
    }

    /**
     * Orders files newest first by last-modified time, so after sorting, element 0 is the most
     * recently written file.
     */
    private static class LastModifiedComparator implements Comparator<File> {

        public int compare(File lhs, File rhs) {

            // Subtracting lhs from rhs, rather than the reverse, gives descending order. For
            // example, lhs at 2000 ms and rhs at 1000 ms gives -1000, so lhs sorts first.
            final long diff = rhs.lastModified() - lhs.lastModified();

            // Collapses the long difference to -1, 0 or 1 instead of casting it to int, which
            // could overflow and flip the sign for large time gaps.
            return diff == 0 ? 0 : diff > 0 ? 1 : -1;
        }
    }

    /**
     * Written by initialize, reloadLocalConfig and the ServiceManagerAPI callbacks; read by
     * requiresInit, isComLibInitialized and reloadLocalConfig to choose between a reload and a
     * full init.
     */
    private ControlState mCOMLibState;

    private Context mContext;

    /**
     * Null until getSessionState fills it from SessionAPI; afterwards each registration event
     * overwrites it, so reads return the last reported state rather than querying again.
     */
    private Session.SessionState mSessionState;

    private GoogleCloudMessagingManager mGCM;

    /**
     * Counts invalid database-key recoveries. It is only ever incremented, so each instance
     * requests at most 15 reloads with a fresh init configuration.
     */
    private int mDBKeyErrorRetryCount = 0;

    /**
     * Read once in the constructor from the Login module argument; it decides whether a missing
     * config sends the user to login and whether idle sessions trigger reconfiguration.
     */
    private LoginActivity.LoginMode mLoginMode;

    /**
     * Set the first time the state listener is added, so repeated runs of initializeComLib (retry
     * buttons, reloadLocalConfig) do not stack duplicate callbacks.
     */
    private boolean mStateListenerSubscribed = false;

    /**
     * Coarse local view of the stack. It is kept apart from ServiceManagerAPI's own state, which
     * initialize consults directly.
     */
    public enum ControlState {

        COMLIB_IDLE, // Nothing has been
        // initialized
        COMLIB_INITIALIZING, // initialize has
        // been called
        // successfully, and
        // we are waiting for
        // service manager
        // callback
        COMLIB_INITIALIZED, // Everything is
        // initialized
    }

    /**
     * Starts in IDLE, so requiresInit returns true until initialize is called.
     */
    public ControlManagerImpl() {

        mCOMLibState = ControlState.COMLIB_IDLE;
        mContext = WmcApplication.getContext();
        mGCM = new GoogleCloudMessagingManager();
        // Resolves the login mode from the "login_mode" string argument of the Login module.
        mLoginMode = LoginActivity.LoginMode.fromString(ModuleManager.getInstance().getStringArgument("Login", "login_mode"));

        // Asset config files, tried in this order
        sConfigFilenames.put("comlib/config.cfg", "config.cfg");
        // The map is insertion-ordered, so config.cfg is tried before config.xml. Because the map
        // is static and put replaces existing keys, constructing again does not add duplicates.
        sConfigFilenames.put("comlib/config.xml", "config.xml");

        // Connectivity events are wanted only when SMS synchronization is off; the same flag gates
        // the no-connection dialog when the service manager becomes enabled.
        if (!ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "synchronize_sms")) {
            DeviceUtils.subscribeConnectivityEvents(this);
        }
    }

    /**
     * @see IControlManager#initialize()
     */
    @Override
    public void initialize() {

        // Checks run in order and the first match wins: missing permissions, then a disabled-error
        // state, then an already-created service manager, and only then a fresh init.
        ReportManagerAPI.debug(TAG, "initialize. COMLib state=" + ServiceManagerAPI.getState());

        // With permissions missing nothing is started and mCOMLibState is left unchanged, so a
        // later call can try again.
        if (PermissionUtils.isMissingRequiredPermissions(WmcApplication.getContext())) {

            ReportManagerAPI.warn(TAG, "Required permissions are not granted. Discarding.");
        } else if (ServiceManagerAPI.getState() == ServiceManagerData.State.STATE_DISABLED_ERROR) {

            ReportManagerAPI.warn(TAG, "impossible to start comlib, disable error");
            // A disabled-error state found at startup goes through the same database-key recovery
            // as the state callback, within the same 15-attempt limit.
            handleInvalidDBKeyError();
        } else if (ServiceManagerAPI.getState() != ServiceManagerData.State.STATE_NOT_INITIALIZED) {

            // Any state other than not-initialized means the manager already exists, so reload is
            // requested instead of a second init.
            ReportManagerAPI.warn(TAG, "request reload servicemanager");
            // If COMLib is already initialized, just need reload again in case
            // a new provisioning was configured
            ServiceManagerAPI.reload();
        } else {

            // Marked INITIALIZING before the work starts so requiresInit returns false meanwhile;
            // initializeComLib and its callbacks may move it back to IDLE.
            mCOMLibState = ControlState.COMLIB_INITIALIZING;

            // Remove temporary config.xml if last configuration was failed against
            // template server
            if (mLoginMode == LoginActivity.LoginMode.TEMPLATE && !Preferences.wasLastConfigSuccessful()) {
                // In TEMPLATE mode, a failed previous configuration has its config file removed.
                // Without it, initializeComLib finds no config and opens the login screen.
                ConfigUtils.removeConfigFile(mContext);
                if (!Preferences.isLoginRemembered()) {
                    // The stored password is cleared unless the user asked for the login to be
                    // remembered.
                    Preferences.cleanUserCredentialsPassword();
                }
            }

            ReportManagerAPI.debug(TAG, "request initialize comlib");
            initializeComLib();
        }
    }

    /**
     * @see IControlManager#requiresInit()
     */
    @Override
    public boolean requiresInit() {

        // True only in IDLE; INITIALIZING counts as already in progress.
        return mCOMLibState == ControlState.COMLIB_IDLE;
    }

    /**
     * @see IControlManager#isRegistered()
     */
    @Override
    public boolean isRegistered() {

        // Uses the cached state when one exists, so the result reflects the last registration
        // event.
        final boolean registered = getSessionState() == Session.SessionState.REG_STATE_REGISTERED;
        ReportManagerAPI.debug(TAG, "is registered: " + registered);

        return registered;
    }

    /**
     * @see IControlManager#isComLibInitialized()
     */
    @Override
    public boolean isComLibInitialized() {

        return mCOMLibState == ControlState.COMLIB_INITIALIZED;
    }

    /**
     * @see IControlManager#getSessionState()
     */
    @Override
    public Session.SessionState getSessionState() {

        // Lazy fill: the first call asks SessionAPI, and later calls return the cached value until
        // onEventRegistration replaces it.
        if (mSessionState == null) {
            mSessionState = SessionAPI.getSessionState();
        }
        return mSessionState;
    }

    /**
     * @see IControlManager#registerSession()
     */
    @Override
    public void registerSession() {

        // While the master switch has the service disabled, registering directly is replaced by a
        // reconfigure of the service manager.
        if (ServiceManagerAPI.getState() == ServiceManagerData.State.STATE_DISABLED_MASTER_SWITCH) {
            ServiceManagerAPI.reconfigure();
        } else {
            ReportManagerAPI.debug(TAG, "register session");
            SessionAPI.registerSession();
        }
    }

    /**
     * @see IControlManager#unregisterSession()
     */
    @Override
    public void unregisterSession() {

        SessionAPI.unregisterSession();
        // The registration status notification is removed together with the unregister request.
        StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
    }

    /**
     * @see IControlManager#reloadLocalConfig(String)
     */
    @Override
    public void reloadLocalConfig(String path) {

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Reload config | filePath=" + path);

        // An initialized stack is reloaded in place; in any other state, including one still
        // initializing, the full extraction and init path runs again.
        switch (mCOMLibState) {
            case COMLIB_INITIALIZED:
                ServiceManagerAPI.reload();
                break;
            default:
                mCOMLibState = ControlState.COMLIB_INITIALIZING;
                initializeComLib();
                break;
        }
    }

    /**
     * @see IControlManager#registerGoogleCloudMessaging()
     */
    @Override
    public void registerGoogleCloudMessaging() {

        // Registration runs on a background thread
        new Thread(new Runnable() {

            @Override
            public void run() {

                // Runs on the worker thread, reading the mGCM and mContext fields set in the
                // constructor.
                mGCM.registerGoogleCloudMessaging(mContext);
            }
        }).start();
    }

    /**
     * @see IControlManager#unregisterGoogleCloudMessaging()
     */
    @Override
    public void unregisterGoogleCloudMessaging() {

        // Runs on the caller's thread, unlike registration.
        mGCM.unregisterGoogleCloudMessaging();
    }

    /**
     * Try different config.xml locations/sources to use them as the default config until one of them can be applied. If none could be applied, config.xml has to come from server
     */
    private void initializeComLib() {

        // Try the list of config local filenames
        for (Map.Entry<String, String> entry : sConfigFilenames.entrySet()) {
            // Stops at the first config that extracts without an IOException, so config.xml is
            // copied only when config.cfg fails. If both fail, whatever config is already stored
            // stays in use.
            try {
                final String filename = entry.getKey();
                Utils.storeTemporaryFile(filename, entry.getValue());
                break;
            } catch (IOException e) {
                ReportManagerAPI.debug(TAG, "Config not found: " + entry.getKey() + "; Error message: " + e.getMessage());
                ReportManagerAPI.warn(TAG, "Default local config not found, keeping previous one.");
            }
        }

        try {
            boolean overwrite = true;
            // Failure to extract the logging properties is only logged and does not stop
            // initialization.
            Utils.storeTemporaryFile("comlib/log4cplus.properties", "log4cplus.properties", overwrite);
        } catch (Exception e) {
            ReportManagerAPI.debug(TAG, "File not found: log4cplus.properties");
        }
        // The certificate and both template databases are required. Any failure shows the
        // missing-config dialog with a retry action and returns, leaving mCOMLibState as the
        // caller set it.
        try {
            boolean overwrite = true;
            // Extract the Certification Authority file and template databases
            Utils.storeTemporaryFile("comlib/cacert.pem", "cacert.pem", overwrite);

            // The databases directory is created first so the template databases below can be
            // written into it.
            File globalDB = new File(ConfigUtils.DATABASES_PATH + "global.db");
            if (!globalDB.exists()) {
                globalDB.getParentFile().mkdirs();
            }
            ReportManagerAPI.debug(TAG, "Creating new database.");
            // The template databases are extracted with overwrite set on every init.
            Utils.storeTemporaryFile("comlib/global.db", "databases/global.template.db", overwrite);
            Utils.storeTemporaryFile("comlib/user.db", "databases/user.template.db", overwrite);

        } catch (Exception e) {
            ReportManagerAPI.warn(TAG, "Failed initializing the app config: " + e.getMessage());
            errorDialog(FileError.ERROR_MISSING_CONFIGURATION, comlibAction());
            return;
        }

        // Migration runs after the templates are in place and before the service manager is
        // started, so init sees the final database layout. Its return value is not used here.
        migrateUserDatabase();

        // Only the presence of the local config file is checked; whether it is valid is left to
        // ServiceManagerAPI.init.
        final boolean configExists = FileStore.exists(WmcApplication.getInitConfiguration().getLocalConfigFilePath());

        // Without a local config nothing is initialized. In SERVER mode an existing config is used
        // while a session is enabled and the login screen is not in front, or, with no session, when
        // the login screen is in front: the one the user's sign-in has just brought from the server.
        if (configExists && (Preferences.isSessionEnabled() != (BaseActivity.getCurrentActivity() instanceof LoginActivity) || mLoginMode != LoginActivity.LoginMode.SERVER)) {
            // Listen events
            ReportManagerAPI.debug(TAG, "request subscribe registration state change events");

            // Added once per instance; later runs of this method reuse the callback that is
            // already registered.
            if (!mStateListenerSubscribed) {
            mStateListenerSubscribed = true;
            // Maps each service manager state onto mCOMLibState, dialogs, notifications and
            // preferences.
            ServiceManagerAPI.subscribeStateChangedEvent(new ServiceManagerAPI.StateChangedEventCallback() {

                @Override
                public void onStateChanged(ServiceManagerData.State state, int reason) {

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ServiceManagerAPI | state changed | state=" + state + " reason=" + reason);

                    switch (state) {
                        // Pending and in-progress states are all treated as still initializing.
                        case STATE_PENDING_INITIALIZATION:
                        case STATE_PENDING_RELOAD:
                        case STATE_INITIALIZING:
                            mCOMLibState = ControlState.COMLIB_INITIALIZING;
                            break;
                        // Clears the session-enabled flag, then falls through on purpose into the
                        // deinitializing handling to unsubscribe and return to IDLE.
                        case STATE_NOT_INITIALIZED:
                            Preferences.setIsSessionEnabled(false);
                        case STATE_DEINITIALIZING:
                            try {
                                // An unsubscribe for a callback that is not registered surfaces as
                                // NullPointerException, which is logged and ignored so that the
                                // state still resets.
                                SessionAPI.unsubscribeRegistrationEvent(ControlManagerImpl.this);
                            } catch (NullPointerException e) {
                                // ignore this exception mean that this event
                                // already unregister
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "RegistrationEvent alread unregistered");
                            }

                            // Back to IDLE, so requiresInit reports true and reloadLocalConfig
                            // will do a full init.
                            mCOMLibState = ControlState.COMLIB_IDLE;

                            break;
                        case STATE_CONFIGURING:
                            // Removes the not-authorized dialog, whose id matches the one built in
                            // createNotWhiteListDialog.
                            DialogManager.dismissDialog("SIM card not authorized");
                            break;
                        case STATE_ENABLED:
                            // Check for no connection
                            if (!ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "synchronize_sms")) {
                                // Shown only when SMS synchronization is off;
                                // showNoConnectionDialog itself decides from the current network
                                // and state whether a dialog appears.
                                showNoConnectionDialog();
                            }

                            // Registration events start flowing from here, so onEventRegistration
                            // updates mSessionState from now on.
                            SessionAPI.subscribeRegistrationEvent(ControlManagerImpl.this);

                            // Marks the stack usable and clears any earlier state-change error
                            // dialog.
                            mCOMLibState = ControlState.COMLIB_INITIALIZED;
                            DialogManager.dismissDialog("COMLib state changed error");

                            if (BaseActivity.getCurrentActivity() != null) {
                                // Guarded because there may be no activity in front while this
                                // callback runs.
                                BaseActivity.getCurrentActivity().terminateWifiProvisioning();
                            }
                            StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                            Preferences.setIsSessionEnabled(true);

                            // set date until first valid configuration has been retrieved
                            if (Preferences.getFirstValidConfigDateInMillis() == 0) {
                                ReportManagerAPI.debug(TAG, "set first valid config date");
                                Preferences.setFirstValidConfigDate();
                            }

                            break;
                        case STATE_DISABLED_TEMPORARILY:
                            // The error dialog offers a reconfigure action, and the registration
                            // notification is dropped.
                            errorDialog(state, sessionAction());
                            StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                            break;
                        // Dormant and user-action disabled states are deliberately left without
                        // any dialog or notification change.
                        case STATE_DISABLED_DORMANT:
                        case STATE_DISABLED_USER_ACTION:
                            break;
                        case STATE_NOT_WHITE_LISTED:
                            // Shows the persistent not-authorized dialog, which only offers an
                            // exit.
                            createNotWhiteListDialog(R.string.error_code_not_authorized);
                            break;
                        case STATE_DISABLED_ERROR:
                            DialogManager.dismissDialog("Register provisioning");
                            // The int reason is compared with the enum ordinal, so a database-key
                            // failure starts the capped reinit with a fresh init configuration.
                            if (reason == ServiceManagerData.Reason.SM_REASON_DB_KEY.ordinal()) {
                                handleInvalidDBKeyError();
                            } else if (isRoaming() && Preferences.getRoamingAccessType() == AppSettingsDefault.RoamingAccess.ROAMING_ACCESS_DENY) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mContext, R.string.setting_general_roaming_warn, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                            break;
                        case STATE_DISABLED_PERMANENTLY:
                            errorDialog(state, sessionAction());
                            StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                            break;
                        case STATE_DISABLED_IPC:
                        case STATE_DISABLED_NETWORK:
                        case STATE_DISABLED_MASTER_SWITCH:
                            // Any pending dialogs are dismissed first, so the new error dialog is
                            // the one shown.
                            DialogManager.dismissDialogs();
                            errorDialog(state, sessionAction());
                            StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                            break;
                        // Unknown states still get an error dialog with a reconfigure action, plus
                        // a warning log.
                        default:
                            errorDialog(state, sessionAction());
                            StatusNotificationManager.cancelNotification(BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID.ordinal(), BaseNotification.StatusNotificationID.NOTIFICATION_REGISTER_ID);
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unexpected state received: " + state);
                            break;
                    }
                }
            });
            }

            // The configuration cache is started before init is requested.
            ConfigurationCache.INSTANCE.startCache();

            // The init result decides the final local state. A success subscribes to registration
            // events, as the enabled state does.
            ServiceManagerAPI.init(new ServiceManagerAPI.InitCallback() {

                @Override
                public void onInit(ServiceManagerData.InitResult initResult) {

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ServiceManagerAPI | onInitCallback | initResult=" + initResult);

                    switch (initResult) {
                        // An invalid request returns to IDLE and ends Wi-Fi provisioning without
                        // showing any dialog.
                        case INIT_ERROR_INVALID_REQUEST:
                            mCOMLibState = ControlState.COMLIB_IDLE;
                            if (BaseActivity.getCurrentActivity() != null) {
                                BaseActivity.getCurrentActivity().terminateWifiProvisioning();
                            }
                            break;
                        case INIT_ERROR_UNKNOWN:
                        // Unknown and local-config errors return to IDLE and show a dialog whose
                        // button runs initialize again.
                        case INIT_ERROR_LOCAL_CONFIG:
                            mCOMLibState = ControlState.COMLIB_IDLE;

                            errorDialog(initResult, comlibAction());
                            break;
                        // A database error returns to IDLE with no dialog here.
                        case INIT_ERROR_DB:
                            mCOMLibState = ControlState.COMLIB_IDLE;
                            break;
                        // Clears the init error dialog before marking the stack initialized.
                        case INIT_SUCCESS:
                            DialogManager.dismissDialog("COMLib initialization error");
                            mCOMLibState = ControlState.COMLIB_INITIALIZED;

                            SessionAPI.subscribeRegistrationEvent(ControlManagerImpl.this);
                            break;
                        default:
                            break;
                    }
                }
            });

        } else {

            // Launch the login activity if there's no config file and either we
            // are in server or template login mode
            ReportManagerAPI.debug(TAG, "Fetch local config.xml not found");
            // SERVER and TEMPLATE modes can obtain a config by signing in, so the front activity
            // is closed and the login screen opened.
            if (mLoginMode == LoginActivity.LoginMode.SERVER || mLoginMode == LoginActivity.LoginMode.TEMPLATE) {
                if (BaseActivity.getCurrentActivity() != null) {
                    // Close the current activity
                    BaseActivity.getCurrentActivity().terminateActivity();

                    // Open the login activity
                    WmcApplication.getContext().startActivity(IntentCreator.Login.openLoginScreen(WmcApplication.getContext()));
                } else {
                    // With no activity to replace, nothing is opened; state goes back to IDLE so
                    // requiresInit reports true again.
                    ReportManagerAPI.debug(TAG, "No Activity exist");
                    mCOMLibState = ControlState.COMLIB_IDLE;
                }
            } else {
                // Other login modes have no way to obtain a config, so a retry dialog is shown
                // instead.
                errorDialog(FileError.ERROR_MISSING_CONFIGURATION, comlibAction());
            }
        }
    }

    /**
     * Migrates service databases from multiuser into singleuser database if needed
     *
     * @return true if migration took place; false otherwise
     */
    private boolean migrateUserDatabase() {
        // Compares the wanted database mode with the stored one. For example, with no stored value
        // the block runs; with stored true and wanted false, only the preference is rewritten and
        // false is returned.
        final boolean useSingleDatabase = ModuleManager.getInstance().isBoolArgumentEnabled("Configurations", "is_single_database");
        final boolean hasDatabaseMode = Preferences.contains(WmcApplication.getContext(), "has_single_user_database");
        final boolean currentSingleDatabaseMode = Preferences.getBoolean(WmcApplication.getContext(), "has_single_user_database", false);
        if (hasDatabaseMode == false || useSingleDatabase != currentSingleDatabaseMode) {
            // The new mode is stored before any migration, so the same decision is not repeated on
            // the next start even when nothing is migrated.
            Preferences.putBoolean(WmcApplication.getContext(), "has_single_user_database", useSingleDatabase);
            if (useSingleDatabase == true) {
                // Database migration to singleuser required.
                ReportManagerAPI.debug(TAG, "migrateUserDatabase. Migrating to single user database");

                // Retrieve database folder as directory
                final File dbFolder = new File(ConfigUtils.DATABASES_PATH);

                // Now find most recent user.db files
                final File[] multiUserDbFiles = dbFolder.listFiles(new FilenameFilter() {

                    // Each name in the databases folder is tested against the multi-user pattern
                    // as a whole.
                    public boolean accept(File dir, String filename) {
                        final Matcher matcher = MULTI_USER_DB_PATTERN.matcher(filename);
                        return matcher.matches();
                    }
                });

                // No per-user files means there is nothing to migrate; the folder listing is
                // logged and false is returned.
                if (multiUserDbFiles.length == 0) {
                    final String[] unfilteredFiles = dbFolder.list();
                    ReportManagerAPI.debug(TAG, "migrateUserDatabase. No database files to migrate. unfilteredFiles=" + Arrays.toString(unfilteredFiles));
                    return false;
                }

                // Newest first, so the user whose database was written last is the one kept.
                Arrays.sort(multiUserDbFiles, new LastModifiedComparator());

                final File mostRecentDbFile = multiUserDbFiles[0];

                ReportManagerAPI.debug(TAG, "migrateUserDatabase. mostRecentDbFile=" + mostRecentDbFile);

                // The digits after the underscore in the newest file's name are taken as that
                // user's identifying prefix.
                final Matcher imsiPrefixMatcher = MULTI_USER_DB_IMSI_PATTERN.matcher(mostRecentDbFile.getName());
                if (imsiPrefixMatcher.find() == true) {
                    // Retrieve IMSI from filename pattern _IMSI.
                    final String imsiPrefix = imsiPrefixMatcher.group(0);

                    // Delete old user.db files that doesn't match with the most recent one and rename keeping the most recent one.
                    for (File file : multiUserDbFiles) {
                        // Files carrying the same prefix are renamed. For example,
                        // "sim_2240.user.db" becomes "sim.user.db" once every
                        // underscore-plus-digits run is removed. Files of other users are deleted.
                        if (file.getName().contains(imsiPrefix)) {
                            // Rename user database files from most recent user
                            final String newFileName = file.getName().replaceAll("_\\d+", "");
                            final File newFile = new File(file.getParent(), newFileName);
                            ReportManagerAPI.debug(TAG, "migrateUserDatabase. Renaming " + file + " to " + newFile);
                            file.renameTo(newFile);
                        } else {
                            ReportManagerAPI.debug(TAG, "migrateUserDatabase. Deleting " + file);
                            file.delete();
                        }
                    }
                } else {
                    // Reached when the newest name matched the file pattern but no
                    // underscore-digits run was found; nothing is renamed or deleted.
                    ReportManagerAPI.error(TAG, "migrateUserDatabase. Something went wrong processing the patterns");
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * COMLib error dialog action
     *
     * @return Created COMLib error action
     */
    private ICustomDialogAction comlibAction() {

        // The retry button dismisses the dialog and re-enters initialize, which re-checks
        // permissions and the service manager state.
        return new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {

                DialogManager.dismissDialog(dialog);
                initialize();
            }
        };
    }

    /**
     * Session error dialog action
     *
     * @return Created session error action
     */
    private ICustomDialogAction sessionAction() {

        // The session error button dismisses the dialog and asks the service manager to
        // reconfigure.
        return new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {

                DialogManager.dismissDialog(dialog);
                ServiceManagerAPI.reconfigure();
            }
        };
    }

    /**
     * Handle invalid db key error
     */
    private void handleInvalidDBKeyError() {

        // Beyond 15 attempts the error is left as is, with no further reload requested.
        if (mDBKeyErrorRetryCount < 15) {
            ReportManagerAPI.warn(TAG, "start handeling db key error, request new init config");
            // Builds a fresh base init configuration and reloads the service manager with it.
            InitConfiguration newInitConfig = ConfigUtils.getBaseInitConfiguration(mContext);
            ServiceManagerAPI.reloadWithInitConfig(newInitConfig);
            mDBKeyErrorRetryCount++;
        }
    }

    /**
     * Show error dialog according to wanted use case
     *
     * @param result Object error code result received from COMLib
     * @param action Action for the error dialog
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void errorDialog(Object result, ICustomDialogAction action) {

        // Accepts any result object (FileError, service state or init result) and leaves the
        // choice of message to ErrorCodes.
        ErrorCodes.errorCodeDialog(mContext, result, action);

    }

    /**
     * Check if we are roaming or not
     *
     * @return True if we are roaming, false otherwise
     */
    private boolean isRoaming() {

        // Defaults to false when the connectivity service or the active network is unavailable.
        boolean roaming = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isRoaming()) {
                roaming = true;
            }
        }
        return roaming;
    }

    /**
     * Show a dialog warning user that there's no internet connection available
     */
    private void showNoConnectionDialog() {

        // Nothing happens while a no-connection dialog is already queued or visible, so repeated
        // connectivity events do not stack dialogs.
        if (!DialogManager.isDialogInQueue("No connection available") && !DialogManager.isDialogVisible("No connection available")) {
            // With IP connectivity there is no dialog to show.
            if (PlatformService.isIPNetworkConnected()) {
                DialogManager.dismissDialog("No connection available");
            } else if (ServiceManagerAPI.getState().ordinal() <= ServiceManagerData.State.STATE_INITIALIZING.ordinal()) {
                DialogManager.dismissDialog("No connection available");
            } else {
                // Low-priority dialog with a single OK button that only dismisses it; its id is
                // what the checks above and the registration handler use.
                final DialogParams.Builder params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("No connection available").title(COMLib.getContext().getString(R.string.no_connection))
                        .icon(BaseActivity.getAttributeId(R.attr.customDialogShareIcon))
                        .message(COMLib.getContext().getString(R.string.error_code_no_connection))
                        .addButton(COMLib.getContext().getString(R.string.dialog_ok), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                            @Override
                            public void onSelection(DialogFragment dialog) {

                                DialogManager.dismissDialog(dialog);
                            }
                        });
                DialogManager.createDialog(params.build());
            }
        }
    }

    /**
     * Handles a session with status REG_STATE_IDLE.
     *
     * @param errorCode  Registration error code
     * @param reasonCode Reason code
     */
    private void handleIdleSession(Session.SessionRegistrationError errorCode, int reasonCode) {

        // In MANUAL login mode an idle session is left alone, with no reconfigure and no login
        // screen.
        if (mLoginMode == LoginActivity.LoginMode.MANUAL) {
            ReportManagerAPI.debug(TAG, "ignore reconfigure");
        } else {
            // The session is marked disabled and reconfiguration is requested for every non-manual
            // idle session.
            Preferences.setIsSessionEnabled(false);
            ServiceManagerAPI.reconfigure();

            // Open login screen on a registration error while the application is in state 2
            if (errorCode != Session.SessionRegistrationError.REG_ERROR_NONE && PlatformService.getApplicationState() == 2 &&
                    !(BaseActivity.getCurrentActivity() instanceof LoginActivity)) {

                // The front activity is closed, when there is one, before the login screen opens.
                if (BaseActivity.getCurrentActivity() != null) {
                    BaseActivity.getCurrentActivity().terminateActivity();
                }

                // The registration error and reason codes are passed to the login screen.
                WmcApplication.getContext().startActivity(IntentCreator.Login.openLoginScreen(WmcApplication.getContext(), errorCode, reasonCode));
            }
        }
    }

    /**
     * Show a dialog with a specific error code string, informing the user of an error thats prevents the app functioning.
     *
     * @param errorCodeStringId Id of string related to the error
     */
    private void createNotWhiteListDialog(int errorCodeStringId) {

        // Persistent dialog whose only button exits through the current activity;
        // STATE_CONFIGURING dismisses it by this id.
        final DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("SIM card not authorized")
                .title(mContext.getString(R.string.app_name)).icon(BaseActivity.getAttributeId(R.attr.notWhiteListDialogIcon)).message(mContext.getString(errorCodeStringId))
                .persistent(true).addButton(mContext.getString(R.string.dialog_exit), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {

                        DialogManager.dismissDialog(dialog);

                        if (BaseActivity.getCurrentActivity() != null) {
                            // Guarded because no activity may be in front when the button is
                            // pressed.
                            BaseActivity.getCurrentActivity().terminateActivityService();
                        }
                    }
                }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Run some runnable action on UI thread.
     *
     * @param runnable Runnable action
     */
    private void runOnUiThread(Runnable runnable) {

        // Each call creates a handler on the main looper and posts the runnable without waiting
        // for it to run.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    /**
     * Start survey schedule task
     */
    private void startSurveyScheduleTask() {
        // The survey alarm is scheduled only when the Survey module enables the pop-up.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Survey", "display_survey_pop_up")) {
            // Schedule Alarm for Survey
            SurveyUtils.ScheduleNextPopUpAlarm(mContext);
        }
    }

    private void startFeedbackScheduleTask() {
        // The feedback alarm is scheduled only when the RateAndReport module enables the pop-up.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("RateAndReport", "rate_and_report_display_pop_up")) {
            // Schedule Alarm for Feedback
            ReportManager.getInstance().scheduleNextPopUpAlarm();
        }
    }

    /**
     * @see SessionAPI.EventRegistrationCallback#onEventRegistration(Session.SessionState, Session.SessionRegistrationError, int)
     */
    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError errorCode, int reasonCode) {
        // Every event replaces the cached session state before it is handled, so isRegistered
        // reflects it at once.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventRegistration. sessionState=" + state + "; errorCode=" + errorCode + "; reasonCause=" + reasonCode);

        // Set parameter for session state
        mSessionState = state;

        switch (state) {
            case REG_STATE_IDLE:
                handleIdleSession(errorCode, reasonCode);
                break;
            case REG_STATE_REGISTERED:
                // Registration success clears both the no-connection dialog and the registration
                // error dialog.
                DialogManager.dismissDialog("No connection available");
                DialogManager.dismissDialog("Session registration error");
                Preferences.setIsSessionEnabled(true);
                // The master switch is turned back on only when the app itself had disabled it.
                if (Preferences.isMasterSwitchDisableByApp()) {
                    // Enable master switch after successful registration
                    Preferences.setMasterSwitchEnabled(true);
                }
                // Subscribe call composer if available, unsubscribe it otherwise
                if (SelfCapabilities.isCallComposerAvailable()) {
                    // The call composer subscription follows the current self-capabilities on
                    // every registration.
                    CallsManager.getInstance().subscribeCallComposer();
                } else {
                    CallsManager.getInstance().unsubscribeCallComposer();
                }
                // Notify vowifi manager when there is new connection
                // available
                if (SelfCapabilities.isVoWifiAvailable()) {
                    // VoWifi is told about the new connection only when the capability is
                    // available.
                    VoWifiManager.getInstance().onNewConnectionAvailable();
                }

                // Start survey and feedback pop-up tasks
                startSurveyScheduleTask();
                startFeedbackScheduleTask();
                break;

            // Other session states only update the cached state.
            default:
                break;
        }
    }

    /**
     * @see DeviceUtils.IConnectivityListener#onConnectivityChanged(boolean, boolean)
     */
    @Override
    public void onConnectivityChanged(boolean connected, boolean reconnecting) {

        // Both flags are ignored; showNoConnectionDialog reads the current network and service
        // state itself.
        showNoConnectionDialog();
    }
}
