// Engine stand-in: the natives of ServiceManagerAPI, backed by the in-process Engine.
package com.dortatra.wcl.stub;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.InitConfiguration;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.platform.PlatformService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Engine stand-in: the natives of ServiceManagerAPI, backed by the in-process {@link Engine}.
 * Init reads the local configuration (missing or unreadable: the init fails with
 * INIT_ERROR_LOCAL_CONFIG and the engine stays not initialized; {@link Network#sendConfiguration}
 * stores the one the operator sends); without the user's own configuration the engine asks the
 * user for the MSISDN through the app's UserInput, has the provisioning server (ProvisioningServer, driven from Network)
 * send a one-time code, and enables the service once the right code is typed; after a wrong code
 * it asks for the number again (a retry). From its start (setup, or an init after a deinit) until
 * it stops (deinit) it hears the device through PlatformService's receivers, registered at its
 * first start and kept (ahead of the app's own, as then); a stopped engine ignores what they hear.
 */
@Implements(ServiceManagerAPI.class)
public class ShadowServiceManagerAPI {

    private static final String PREFS = "wcl_engine";
    private static final String KEY_MSISDN = "provisioned_msisdn";
    private static final String KEY_IDENTITY = "/application/public_user_identity_list/public_user_identity";
    private static final String KEY_AUTH_USER = "/application/app_auth/username";
    private static final String KEY_AUTH_PASSWORD = "/application/app_auth/userpwd";

    private static final Map<Long, Object> sSubscriptions = new HashMap<>();
    private static final Engine.Listeners<ServiceManagerAPI.StateChangedEventCallback> sState = new Engine.Listeners<>();
    private static final Engine.Listeners<ServiceManagerAPI.InitProgressCallback> sProgress = new Engine.Listeners<>();
    private static final Engine.Listeners<ServiceManagerAPI.SIMCardSwapStateChangedEventCallback> sSwap = new Engine.Listeners<>();
    private static long sNextHandle;
    private static UserInputInterface sUserInput;
    private static boolean sPlatformReceivers;
    private static boolean sStopped;

    static {
        Engine.get().onReset(new Runnable() {
            @Override
            public void run() {
                clearSubscriptions();
            }
        });
    }

    @Implementation
    protected static void jniSetup() {
        ReportManagerAPI.debug("Engine", "setup");
        platformReceivers(true);
    }

    @Implementation
    protected static void jniInit(final ServiceManagerAPI.InitCallback cb, final InitConfiguration config,
                                  final UserInputInterface userInput, final boolean clearConfig) {
        sUserInput = userInput;
        platformReceivers(true);
        if (clearConfig) {
            forgetProvisioning();
        }
        setState(ServiceManagerData.State.STATE_INITIALIZING);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                String path = config == null ? null : FileStore.fullpath(config.getLocalConfigFilePath());
                if (path != null) {
                    ShadowReportManagerAPI.readLogSettings(new File(path).getParentFile());
                }
                if (!ConfigAPI.loadLocalConfig(path)) {
                    setState(ServiceManagerData.State.STATE_NOT_INITIALIZED);
                    if (cb != null) {
                        cb.onInit(ServiceManagerData.InitResult.INIT_ERROR_LOCAL_CONFIG);
                    }
                    return;
                }
                progress(ServiceManagerData.InitProgress.INIT_PROGRESS_STARTED, 50);
                if (cb != null) {
                    cb.onInit(ServiceManagerData.InitResult.INIT_SUCCESS);
                }
                HistoryAPI.notifyHistoryReady();
                configure();
            }
        });
    }

    @Implementation
    protected static ServiceManagerData.State jniGetState() {
        return Engine.get().state;
    }

    @Implementation
    protected static void deinit(boolean forceLogout) {
        if (forceLogout) {
            forgetProvisioning();
        }
        SessionAPI.setSessionState(Session.SessionState.REG_STATE_IDLE);
        setState(ServiceManagerData.State.STATE_DEINITIALIZING);
        platformReceivers(false);
        setState(ServiceManagerData.State.STATE_NOT_INITIALIZED);
    }

    /** Configures the service again; a deinitialized engine (signed out) has none to configure until its next init. */
    @Implementation
    protected static void reconfigure() {
        ServiceManagerData.State state = Engine.get().state;
        if (state != ServiceManagerData.State.STATE_ENABLED && state != ServiceManagerData.State.STATE_NOT_INITIALIZED) {
            configure();
        }
    }

    @Implementation
    protected static void reload() {
        setState(ServiceManagerData.State.STATE_PENDING_RELOAD);
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                InitConfiguration config = COMLib.getInitConfiguration();
                ConfigAPI.loadLocalConfig(config == null ? null : FileStore.fullpath(config.getLocalConfigFilePath()));
                configure();
            }
        });
    }

    @Implementation
    protected static void reloadWithInitConfig(InitConfiguration config) {
        reload();
    }

    @Implementation
    protected static ServiceManagerData.SIMCardSwapState getSIMCardSwapState() {
        return ServiceManagerData.SIMCardSwapState.NONE;
    }

    @Implementation
    protected static void resumeSIMCardSwap() {
    }

    @Implementation
    protected static void startPCAPCapture(String capturePath) {
        ReportManagerAPI.debug("Engine", "no packet capture in the in-process engine: " + capturePath);
    }

    @Implementation
    protected static void stopPCAPCapture() {
    }

    @Implementation
    protected static long jniSubscribeInitProgressEvent(ServiceManagerAPI.InitProgressCallback cb) {
        sProgress.add(cb);
        return handle(cb);
    }

    @Implementation
    protected static void jniUnsubscribeInitProgressEvent(long ref) {
        sProgress.remove((ServiceManagerAPI.InitProgressCallback) release(ref));
    }

    @Implementation
    protected static long jniSubscribeSIMCardSwapStateChangedEvent(ServiceManagerAPI.SIMCardSwapStateChangedEventCallback cb) {
        sSwap.add(cb);
        return handle(cb);
    }

    @Implementation
    protected static void jniUnsubscribeSIMCardSwapStateChangedEvent(long ref) {
        sSwap.remove((ServiceManagerAPI.SIMCardSwapStateChangedEventCallback) release(ref));
    }

    @Implementation
    protected static long jniSubscribeStateChangedEvent(ServiceManagerAPI.StateChangedEventCallback cb) {
        sState.add(cb);
        return handle(cb);
    }

    @Implementation
    protected static void jniUnsubscribeStateChangedEvent(long ref) {
        sState.remove((ServiceManagerAPI.StateChangedEventCallback) release(ref));
    }

    /** ServiceManagerAPI keeps its own static state; a new test starts with a fresh one. */
    @Resetter
    public static void reset() {
        ReflectionHelpers.setStaticField(ServiceManagerAPI.class, "sInitCalled", false);
        ReflectionHelpers.setStaticField(ServiceManagerAPI.class, "sIsIPCEnabled", false);
        for (String field : new String[] {"initProgressCallbackSubscriptions", "stateChangedEventCallbackSubscriptions",
                "simCardSwapStateChangedEventCallbackSubscriptions"}) {
            Map<?, ?> map = ReflectionHelpers.getStaticField(ServiceManagerAPI.class, field);
            map.clear();
        }
        Object initializer = ReflectionHelpers.getStaticField(ServiceManagerAPI.class, "sInitializer");
        ReflectionHelpers.setField(initializer, "mCallback", null);
        ReflectionHelpers.setField(initializer, "mEarlyInit", false);
        ReflectionHelpers.setField(initializer, "mResult", null);
        clearSubscriptions();
        sUserInput = null;
        sPlatformReceivers = false;
        sStopped = false;
        Engine.get().reset();
    }

    // -- the engine's configuration and provisioning

    /** The user's own configuration: the number provisioned earlier, or none. */
    private static String provisionedMsisdn() {
        if (Engine.get().msisdn == null && COMLib.getContext() != null) {
            Engine.get().msisdn = prefs().getString(KEY_MSISDN, null);
        }
        return Engine.get().msisdn;
    }

    private static void forgetProvisioning() {
        Engine.get().msisdn = null;
        if (COMLib.getContext() != null) {
            prefs().edit().remove(KEY_MSISDN).apply();
        }
    }

    private static SharedPreferences prefs() {
        return COMLib.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * With the user's configuration the service is enabled: an identity the configuration names
     * (registered with its credentials, when it has some) or the number provisioned earlier.
     * Without it, provisioning starts.
     */
    private static void configure() {
        Map<String, Object> config = Engine.get().config;
        String identity = (String) config.get(KEY_IDENTITY);
        if (identity != null && !identity.isEmpty()) {
            String user = (String) config.get(KEY_AUTH_USER);
            String password = (String) config.get(KEY_AUTH_PASSWORD);
            setState(ServiceManagerData.State.STATE_ENABLED);
            if (password == null || ProvisioningServer.checkCredentials(user == null ? identity : user, password)) {
                SessionAPI.setSessionState(Session.SessionState.REG_STATE_REGISTERED);
            } else {
                SessionAPI.setSessionState(Session.SessionState.REG_STATE_IDLE, Session.SessionRegistrationError.REG_ERROR_CREDENTIALS, 0);
            }
        } else if (provisionedMsisdn() != null) {
            enable(provisionedMsisdn());
        } else {
            setState(ServiceManagerData.State.STATE_CONFIGURING);
            requestMsisdn(UserInputInterface.MSISDNRequestType.FIRST);
        }
    }

    private static void requestMsisdn(final UserInputInterface.MSISDNRequestType type) {
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                if (sUserInput == null) {
                    setState(ServiceManagerData.State.STATE_DISABLED_USER_ACTION);
                    return;
                }
                sUserInput.requestMSISDN(new UserInputInterface.MSISDNCallback() {
                    @Override
                    public void doMSISDNCallback(boolean ok, String msisdn) {
                        onMsisdn(ok, msisdn);
                    }
                }, type);
            }
        });
    }

    private static void onMsisdn(boolean ok, final String msisdn) {
        if (!ok) {
            setState(ServiceManagerData.State.STATE_DISABLED_USER_ACTION);
        } else if (msisdn == null || !msisdn.replaceAll("[\\s-]", "").matches("\\+?[0-9]{6,15}")) {
            requestMsisdn(UserInputInterface.MSISDNRequestType.RETRY);
        } else {
            ProvisioningServer.sendOtp(msisdn);
            requestOtp(msisdn);
        }
    }

    private static void requestOtp(final String msisdn) {
        Engine.get().post(new Runnable() {
            @Override
            public void run() {
                sUserInput.requestOTP(new UserInputInterface.OTPCallback() {
                    @Override
                    public void doOTPCallback(boolean ok, String otp) {
                        onOtp(msisdn, ok, otp);
                    }
                });
            }
        });
    }

    private static void onOtp(String msisdn, boolean ok, String otp) {
        if (!ok) {
            setState(ServiceManagerData.State.STATE_DISABLED_USER_ACTION);
        } else if (ProvisioningServer.checkOtp(msisdn, otp)) {
            Engine.get().msisdn = msisdn;
            prefs().edit().putString(KEY_MSISDN, msisdn).apply();
            enable(msisdn);
        } else {
            // Provisioning failed: the number is asked again, as a retry, and a new code sent.
            ReportManagerAPI.warn("Engine", "wrong one-time code");
            requestMsisdn(UserInputInterface.MSISDNRequestType.RETRY);
        }
    }

    private static void enable(String msisdn) {
        ConfigAPI.setProvisionedIdentity(msisdn);
        progress(ServiceManagerData.InitProgress.INIT_PROGRESS_DONE, 100);
        setState(ServiceManagerData.State.STATE_ENABLED);
        SessionAPI.setSessionState(Session.SessionState.REG_STATE_REGISTERED);
    }

    /** The engine starts (on) or stops; its first start registers PlatformService's receivers, which stay registered. */
    private static void platformReceivers(boolean on) {
        sStopped = !on;
        if (on && !sPlatformReceivers) {
            sPlatformReceivers = true;
            PlatformService.registerReceivers();
        }
    }

    /** Whether the engine is stopped (deinit, until its next init): it takes no change of the device. */
    public static boolean stopped() {
        return sStopped;
    }

    // -- events

    /** Changes the engine's state and tells the state subscribers. */
    public static void setState(final ServiceManagerData.State state) {
        Engine.get().state = state;
        sState.fire(new Engine.Event<ServiceManagerAPI.StateChangedEventCallback>() {
            @Override
            public void on(ServiceManagerAPI.StateChangedEventCallback listener) {
                listener.onStateChanged(state, ServiceManagerData.Reason.SM_REASON_NONE.ordinal());
            }
        });
    }

    private static void progress(final ServiceManagerData.InitProgress step, final long pct) {
        sProgress.fire(new Engine.Event<ServiceManagerAPI.InitProgressCallback>() {
            @Override
            public void on(ServiceManagerAPI.InitProgressCallback listener) {
                listener.onProgress(step, pct);
            }
        });
    }

    private static synchronized long handle(Object cb) {
        long ref = ++sNextHandle;
        sSubscriptions.put(ref, cb);
        return ref;
    }

    private static synchronized Object release(long ref) {
        return sSubscriptions.remove(ref);
    }

    private static synchronized void clearSubscriptions() {
        sSubscriptions.clear();
        sState.clear();
        sProgress.clear();
        sSwap.clear();
    }
}
