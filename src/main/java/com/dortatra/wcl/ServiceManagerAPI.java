package com.dortatra.wcl;

import android.text.TextUtils;

import com.dortatra.wcl.ipc.IPCClientHelper;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.sync.UserDatabaseUtils;

import java.util.HashMap;

/** <p>Provides access to the service manager: initialisation, state and related events. Initialisation is
* performed either locally or through IPC, depending on the init configuration.</p>
*/
public class ServiceManagerAPI {
	/**
	 * Tag for this class's own IPC log lines. The Utils configuration log passes the literal
	 * "ServiceManagerAPI" instead.
	 */
	private static final String TAG = "ServiceManagerAPI";
	/**
	 * sInitCalled and sIsIPCEnabled are written together in init and read together in getState,
	 * each time under synchronized (sInitCalled).
	 */
	private static Boolean sInitCalled = false;
	private static Boolean sIsIPCEnabled = false;
	private static ServiceManagerIPC sIPC = new ServiceManagerIPC();
	/**
	 * Created at class load. Its constructor subscribes to Utils configuration changes, so phone
	 * number and URI settings follow the configuration from then on.
	 */
	private static Initializer sInitializer = new Initializer();
	/**
	 * Each map holds the native subscription handle for a callback. The key makes subscribing
	 * idempotent and supplies the handle on unsubscribe; keys compare by equals and hashCode.
	 */
	private static HashMap<InitProgressCallback, Long> initProgressCallbackSubscriptions =
			new HashMap<InitProgressCallback, Long>();
	private static HashMap<StateChangedEventCallback, Long> stateChangedEventCallbackSubscriptions =
			new HashMap<StateChangedEventCallback, Long>();
	private static HashMap<SIMCardSwapStateChangedEventCallback, Long> simCardSwapStateChangedEventCallbackSubscriptions =
			new HashMap<SIMCardSwapStateChangedEventCallback, Long>();

	
	/** Defines a callback mechanism to be notified of the progress of service manager (startup) initialisation.
	*/
	public interface InitProgressCallback {
		/** Message raised each time a startup step has been completed.
		*
		* @param step The startup initialisation step that has been completed
		* @param progressPct The initialisation progress
		*/
		public void onProgress(ServiceManagerData.InitProgress step, long progressPct); 
	}
	
	/**
	 * <p>Called when the SIMCardSwap state has changed
	 */
	public interface SIMCardSwapStateChangedEventCallback {
		public void onSIMCardSwapStateChanged(ServiceManagerData.SIMCardSwapState state);
	}

	/**
	 * <p>Called when Engine initialization is complete
	 */
	public interface InitCallback {
		/**
		 * onInit will be called when Engine initialization is complete
		 * @param result Defines the aggregate result of the service manager initialisation
		 * process.
		 */
		public void onInit(ServiceManagerData.InitResult result);
	}
	
	public interface StateChangedEventCallback {
		public void onStateChanged(ServiceManagerData.State state, int connectorsStarted);
	}
	
	/**
	 * The user database mode is configured before jniSetup runs. Early init happens only when
	 * allowed and when the local config file exists. A null or empty IPC package name means local
	 * early init; otherwise an IPC connection is opened with no callback.
	 */
	public static void setup() {
		InitConfiguration config = COMLib.getInitConfiguration();

		UserDatabaseUtils.configure(config.getSingleUserDatabase());
		jniSetup();
		if (config.getAllowEarlyInit() && FileStore.exists(config.getLocalConfigFilePath())) {
			if (TextUtils.isEmpty(config.getIPCPackageName())) {
				sInitializer.earlyInit(config, COMLib.getUserInput());
			} else {
				sIPC.connect(config, COMLib.getUserInput());
			}
		}
	}

	/**
	 * Same as init(cb, false): the existing configuration is kept.
	 */
	public static void init(InitCallback cb) {
		init(cb, false);
	}

	/**
	 * Initializes the stack; cb will be called when initialization is complete.
	 */
	public static void init(InitCallback cb, boolean clearConfig) {
		InitConfiguration config = COMLib.getInitConfiguration();
		
		// Marks init as called, so getState stops returning STATE_NOT_INITIALIZED, and records
		// which path is taken.
		synchronized (sInitCalled) {
			sInitCalled = true;
			sIsIPCEnabled = !TextUtils.isEmpty(config.getIPCPackageName());
		}

		if (sIsIPCEnabled) {
			sIPC.connect(cb, config, COMLib.getUserInput());
		} else {
			sInitializer.init(cb, config, COMLib.getUserInput(), clearConfig);
		}
	}

	public static ServiceManagerData.State getState() {
		boolean isIPCEnabled;
		synchronized (sInitCalled) {
			// Before any init call, the native state is never queried.
			if (! sInitCalled) {
				return ServiceManagerData.State.STATE_NOT_INITIALIZED; 
			}
			isIPCEnabled = sIsIPCEnabled;
		}
		
		if (! isIPCEnabled) {
			return jniGetState();
		}
		
		// In IPC mode the connection state takes precedence. CONNECTED has no case and falls
		// through to the native state below.
		switch (sIPC.getState()) {
		case CONNECTING:
			return ServiceManagerData.State.STATE_INITIALIZING;
		case DISABLED_IPC:
			return ServiceManagerData.State.STATE_DISABLED_IPC;
		case DISCONNECTED:
			return ServiceManagerData.State.STATE_NOT_INITIALIZED;
		}
		
		return jniGetState();
	}
	
	/**
	 * resumeSIMCardSwap
	 *
	 * Resumes the current SIM card swap procedure.
	 */
	public static native void resumeSIMCardSwap();
	
	/**
	 * Shuts down the service manager.
	 */
	public static void deinit() {
		deinit(false);
	}
	
	/**
	 * Shuts down the service manager.
	 */
	public static native void deinit(boolean forceLogout);
			
	/**
	 * <p>Retrieves the SIM card swap state from the service manager</p>
	 * 
	 * @return The current SIM card swap state.
	 */
	public static native ServiceManagerData.SIMCardSwapState getSIMCardSwapState();
	
	/**
	 * Sets up a callback mechanism to track the initialisation progress of the service manager.
	 * 
	 * @param cb Defines the progress update notification event to be notified
	 */
	public static void subscribeInitProgressEvent(InitProgressCallback cb) {
		synchronized (initProgressCallbackSubscriptions) {
			// A callback already subscribed is ignored, so at most one native subscription exists
			// per callback.
			if (! initProgressCallbackSubscriptions.containsKey(cb)) {
				initProgressCallbackSubscriptions.put(cb, Long.valueOf(jniSubscribeInitProgressEvent(cb)));
			}
		}
	}
	
	/**
	* Sets up a subscription mechanism to be notified when the SIM card swap state has changed
	*
	* @param cb The notification object that will receive the SIM card state change event
	*/
	public static void subscribeSIMCardSwapStateChangedEvent(SIMCardSwapStateChangedEventCallback cb) {
		synchronized (simCardSwapStateChangedEventCallbackSubscriptions) {
			if (! simCardSwapStateChangedEventCallbackSubscriptions.containsKey(cb)) {
				simCardSwapStateChangedEventCallbackSubscriptions.put(cb, jniSubscribeSIMCardSwapStateChangedEvent(cb));
			}
		}
	}
	
	public static void subscribeStateChangedEvent(StateChangedEventCallback cb) {
		synchronized (stateChangedEventCallbackSubscriptions) {
			if (! stateChangedEventCallbackSubscriptions.containsKey(cb)) {
				stateChangedEventCallbackSubscriptions.put(cb, Long.valueOf(jniSubscribeStateChangedEvent(cb)));
			}
		}
	}
	
	/**
	* Starts a PCAP capture.
	* 
	* @param capturePath The path of the capture
	*/
	public static native void startPCAPCapture(String capturePath);
	
	/**
	* Stops the PCAP capture.
	*/
	public static native void stopPCAPCapture();
	
	/**
	 * unsubscribeInitProgressEvent
	 *  
	 * Removes a subscription for the event notified by {@link #subscribeInitProgressEvent} if the 
	 * subscription is still available. This should be called when tearing down a components subscriptions. 
	 *    
	 * @param cb The event notification handler that was passed to the {@link #subscribeInitProgressEvent} method  
	 */		
	public static void unsubscribeInitProgressEvent(InitProgressCallback cb) {
		synchronized (initProgressCallbackSubscriptions) {
			// remove returns null when cb was never subscribed or was already removed, and the
			// native side is then not called.
			Long ref = initProgressCallbackSubscriptions.remove(cb);
			
			if (ref != null) {
				jniUnsubscribeInitProgressEvent(ref.longValue());
			}
		}
	}
	
	/**
	* unsubscribeSIMCardSwapStateChangedEvent
	* 
	* Removes the subscription for the event notified by {@link #subscribeSIMCardSwapStateChangedEvent} if
	* the subscription is still available. This should be called when tearing down a components subscriptions.
	* 
	* @param cb The event notification handler that was passed to the {@link #subscribeSIMCardSwapStateChangedEvent} 
	* method 
	*/
	public static void unsubscribeSIMCardSwapStateChangedEvent(SIMCardSwapStateChangedEventCallback cb) {
		synchronized (simCardSwapStateChangedEventCallbackSubscriptions) {
			Long ref = simCardSwapStateChangedEventCallbackSubscriptions.remove(cb);
			
			if (ref != null) {
				jniUnsubscribeSIMCardSwapStateChangedEvent(ref.longValue());
			}
		}
	}
	
	/**
	* unsubscribeStateChangedEvent
	* 
	* Removes the subscription for the event notified by {@link #subscribeStateChangedEvent} if
	* the subscription is still available. This should be called when tearing down a components subscriptions.
	* 
	* @param cb The event notification handler that was passed to the {@link #subscribeStateChangedEvent} 
	* method 
	*/
	public static void unsubscribeStateChangedEvent(StateChangedEventCallback cb) {
		synchronized (stateChangedEventCallbackSubscriptions) {
			Long ref = stateChangedEventCallbackSubscriptions.remove(cb);
			
			if (ref != null) {
				jniUnsubscribeStateChangedEvent(ref.longValue());
			}
		}
	}
	
	/**
	 * reconfigure
	 * 
	 * This method notifies the components to reload their configuration.
	 */
	public static native void reconfigure();
	
	/**
	 * reload
	 * 
	 * This causes the backend to restart and reload configuration.
	 */
	public static native void reload();
	
	/**
	 * reloadWithInitConfig
	 * 
	 * This causes the backend to restart and reload configuration with the passed in init configuration.
	 */
	public static native void reloadWithInitConfig(InitConfiguration config);
	
    /** Handles local initialisation and applies the Utils configuration whenever it changes.
	 */
	private static final class Initializer implements ConfigAPI.UtilsConfigurationChangedEventCallback, InitCallback {
		/**
		 * Coordinates early and regular init. A result that arrives before init() is kept in
		 * mResult and handed to the next init call. An init() made while early init is still
		 * running parks its callback in mCallback. The fields are only changed in this object's
		 * synchronized methods.
		 */
		InitCallback		mCallback;
		boolean				mEarlyInit;
		ServiceManagerData.InitResult	mResult;

		Initializer() {
			ConfigAPI.subscribeUtilsConfigurationChangedEvent(this);
		}

		@Override
		public void onUtilsConfigurationChangedEvent(UtilsConfiguration config) {
			PhoneNumberUtils.setInternationalReplaceByCountryCode(config.getInternationalReplaceByCountryCode());
			
			PhoneNumberUtils.setDefaultCountryCode(config.getCountryCode());
			
			PhoneNumberUtils.setInternationalDialingPrefixes(config.getInternationalDialPrefixes());
			
			PhoneNumberUtils.setAllowCountryCodeDup(config.getAllowCountryCodeDup());
			
			PhoneNumberUtils.setShortCodeRegex(config.getShortCodeRegex());
	
			PhoneNumberUtils.setInternationalReplaceByCountryCode(config.getInternationalReplaceByCountryCode());
			
			URIUtils.setDefaultHost(config.getDefaultDomain());
			URIUtils.setInternationalSchema(config.getIntNumberSchema());
			URIUtils.setNationalSchema(config.getNatNumberSchema());
			URIUtils.setEnforceTelURIInternational(config.getUriEnforceInternationalFormat());
			
			ReportManagerAPI.debug("ServiceManagerAPI", "utils config changed | countryCode="
							+ PhoneNumberUtils.getDefaultCountryCode()
							+ ", host=" + URIUtils.getDefaultHost()
							+ ", int=" + URIUtils.getInternationalSchema()
							+ ", nat=" + URIUtils.getNationalSchema()
							+ ", enfInt=" + URIUtils.isEnforceTelURIInternational());
		}

		/**
		 * The Initializer itself receives the result, since no caller callback exists yet.
		 * Configuration is never cleared on early init.
		 */
		public synchronized void earlyInit(InitConfiguration config, UserInputInterface userInput) {
			mEarlyInit = true;
			jniInit(this, config, userInput, false);
		}

		/**
		 * A stored result is cleared once delivered, so a later call with no early init pending
		 * starts a fresh native init. clearConfig is used only in the last branch.
		 */
		public synchronized void init(InitCallback cb, InitConfiguration config, UserInputInterface userInput, boolean clearConfig) {
			if (mResult != null) {
				cb.onInit(mResult);
				mResult = null;
			} else if (mEarlyInit) {
				mCallback = cb;
			} else {
				jniInit(cb, config, userInput, clearConfig);
			}
		}

		@Override
		public synchronized void onInit(ServiceManagerData.InitResult result) {
			mEarlyInit = false;
			// Runs for every init result, whether it is delivered now or stored.
			COMLib.logInfo();
			if (mCallback != null) {
				mCallback.onInit(result);
				mCallback = null;
			} else {
				mResult = result;
			}
		}
	}
	
	private static native void jniSetup();
	
	/**
	 * Same handshake as Initializer, carried over an IPC connection. mState moves from
	 * DISCONNECTED to CONNECTING to CONNECTED, or to DISABLED_IPC when an established connection
	 * is lost.
	 */
	private static class ServiceManagerIPC implements InitCallback, IPCClientHelper.Callback {
		public enum State {
			DISCONNECTED,
			CONNECTING,
			CONNECTED,
			DISABLED_IPC
		}

		private InitCallback			mCb;
		private IPCClientHelper			mClient;
		private InitConfiguration		mConfig;
		private boolean					mEarlyInit;
		private UserInputInterface		mImpl;
		private ServiceManagerData.InitResult	mResult;
		private State					mState = State.DISCONNECTED;

		/**
		 * Connect to ServiceManager in early init mode. ServiceManager will be initialized once the IPC connection is established.
		 * @param config
		 * @param impl
		 */
		public void connect(InitConfiguration config, UserInputInterface impl) {
			connect(null, config, impl);
		}

		/**
		 * Connect to ServiceManager in init mode. Will init ServiceManager once the IPC connection is established.
		 * @param cb
		 * @param config
		 * @param impl
		 */
		public synchronized void connect(InitCallback cb, InitConfiguration config, UserInputInterface impl) {
			// Cases in order: a stored early init result is handed to cb, or dropped when cb is
			// null. A connected, non-early session only logs. A pending connection accepts cb only
			// in early mode. Otherwise a new client is started.
			if (mResult != null) {
				if (cb != null) {
					cb.onInit(mResult);
				}
				mResult = null;
			} else if (!mEarlyInit && isConnected()) {
				ReportManagerAPI.debug(TAG, "Already connected through IPC");
			} else if (mClient != null) {
				if (mEarlyInit) {
					mCb = cb;
				} else {
					ReportManagerAPI.error(TAG, "Already trying to connect to IPC");
				}
			} else {
				mCb = cb;
				mImpl = impl;
				mConfig = config;
				// A null cb means early init: the result comes back to onInit in this class.
				mEarlyInit = (mCb == null);
				mClient = new IPCClientHelper(COMLib.getContext(), this);
				mClient.connect(config.getIPCPackageName());
				mState = State.CONNECTING;
			}
		}

		public synchronized boolean isConnected() {
			return mState == State.CONNECTED;
		}

		public synchronized State getState() {
			return mState;
		}

		@Override
		public synchronized void onIPCConnectionChanged(boolean success) {
			// A failure while CONNECTED means the link was lost. Subscribers are told
			// STATE_DISABLED_IPC with 0 connectors started.
			if (mState == State.CONNECTED) {
				if (success) {
					ReportManagerAPI.warn(TAG, "Already connected");
				} else {
					ReportManagerAPI.warn(TAG, "Connection lost");
					mState = State.DISABLED_IPC;
					synchronized (stateChangedEventCallbackSubscriptions) {
						for (StateChangedEventCallback cb : stateChangedEventCallbackSubscriptions.keySet()) {
							cb.onStateChanged(ServiceManagerData.State.STATE_DISABLED_IPC, 0);
						}
					}
				}
			} else {
				if (success) {
					if (mConfig != null && mImpl != null) {
						// Recovery is announced to COMLib before the native init is started.
						if (mClient.hasRecoveryData()) {
							COMLib.recoverStarting();
						}
						if (mCb != null) {
							jniInit(mCb, mConfig, mImpl, false);
						} else {
							jniInit(this, mConfig, mImpl, false);
						}
					} else if (mCb != null) {
						// Without stored config and input implementation no init is possible, so
						// the callback gets INIT_ERROR_INVALID_REQUEST.
						mCb.onInit(ServiceManagerData.InitResult.INIT_ERROR_INVALID_REQUEST);
					}
				} else if (mCb != null) {
					mCb.onInit(ServiceManagerData.InitResult.INIT_ERROR_IPC);
				}
				// Request fields are cleared whatever the outcome, so a retry must go through
				// connect again.
				mCb = null;
				mConfig = null;
				mImpl = null;
				// DISABLED_IPC stays until clear(); a later connection result does not overwrite
				// it.
				if (mState != State.DISABLED_IPC) {
					mState = (success ? State.CONNECTED : State.DISCONNECTED);
				}
				if (!success) {
					mClient = null;
				}
			}
		}

		@Override
		public synchronized void onIPCConnectionTerminated() {
			ReportManagerAPI.info(TAG, "Recovering connection with server");
			clear();
			// Reconnects in early mode. init(null) reaches connect with a null callback and, since
			// clear() dropped the client, starts a new one. The monitor is already held here, and
			// connect re-enters it.
			ServiceManagerAPI.init(null);
		}

		@Override
		public synchronized void onInit(ServiceManagerData.InitResult result) {
			mEarlyInit = false;
			COMLib.logInfo();
			if (mCb != null) {
				mCb.onInit(result);
				mCb = null;
			} else {
				mResult = result;
			}
		}

		private void clear() {
			mCb = null;
			mClient = null;
			mResult = null;
			mEarlyInit = false;
			mImpl = null;
			mConfig = null;
			mState = State.DISCONNECTED;
		}
	}
	
	/** Starts the native initialisation.
	 *
	 * @param cb The callback to be notified when initialization has been completed
	 */
	private static native void jniInit(InitCallback cb, InitConfiguration config, UserInputInterface userInput, boolean clearConfig);
	private static native ServiceManagerData.State jniGetState();
		
	private static native long jniSubscribeInitProgressEvent(InitProgressCallback cb);
	
	private static native void jniUnsubscribeInitProgressEvent(long ref);
	
	private static native long jniSubscribeSIMCardSwapStateChangedEvent(SIMCardSwapStateChangedEventCallback cb);
	
	private static native void jniUnsubscribeSIMCardSwapStateChangedEvent(long ref);
	
	private static native long jniSubscribeStateChangedEvent(StateChangedEventCallback cb);
	
	private static native void jniUnsubscribeStateChangedEvent(long ref);
}
