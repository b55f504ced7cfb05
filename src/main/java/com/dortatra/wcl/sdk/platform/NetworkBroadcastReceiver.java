/*
 * Tracks device connectivity and reports changes to PlatformService, collapsing platform network
 * types into an IP code (0 none, 1 cellular, 2 local such as Wi-Fi, -1 unknown). The constructor
 * records the active type, cellular type, Wi-Fi SSID and local IP. After registerReceiver, each
 * connectivity broadcast and each external cellular-type change goes through
 * onChangedConnectivity, which compares the fresh state with the saved one. A soft handover (same
 * type, same IP and, on Wi-Fi, same SSID) changes nothing. Otherwise the saved state is replaced,
 * and onIPNetworkStateChangedCallback fires only when the IP code or the address differs.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

class NetworkBroadcastReceiver extends BroadcastReceiver {

	private final static String TAG = "NetworkBroadcastReceiver.App";
	
	private ConnectivityManager 	connectivityManager;
	/**
	 * Raw ConnectivityManager type of the last accepted state, or -1 when there was no active
	 * network; a soft handover is recognised by comparing it with the fresh type.
	 */
	private int 					mNetworkType;
	private int 					mCellularNetworkType;
	private String 					mWifiSSID;
	private String 					mLocalIpAddr;
	private boolean 				mIsConnected;
	
	/**
	 * Last reported IP code, kept at 0 while disconnected; the change check and the
	 * cellular-follow logic both compare against it.
	 */
	private int 					mLastIPNetworkType;
	/**
	 * While true, getCurrentNetworkType returns the stored value instead of querying the active
	 * network; every accepted change sets or clears it.
	 */
	private boolean 				mOverrideNetworkTypeForce;
	private int 					mOverrideNetworkTypeValue;
	/**
	 * Sentinel passed as networkType meaning the active type should be read from
	 * ConnectivityManager rather than taken from the broadcast.
	 */
	private static final int		USE_CONNECTIVITY_MANAGER_TYPE = -1;

	public NetworkBroadcastReceiver() {
		Context context = COMLib.getContext();

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		mNetworkType = getActiveNetworkType();
		mCellularNetworkType = PlatformService.getCellularNetworkType();
		mWifiSSID = PlatformService.getWiFiSSID();
		mLocalIpAddr = PlatformService.getIPAddress();
		mIsConnected = isCurrentNetworkConnected();
		mLastIPNetworkType = getCurrentNetworkType();
		mOverrideNetworkTypeForce = false;
		mOverrideNetworkTypeValue = -1;
		
		ReportManagerAPI.debug(TAG, "created | IPNetworkType="+mLastIPNetworkType+", isConnected"+mIsConnected);
	}

	public void registerReceiver( Context context)
	{
		IntentFilter filter = new IntentFilter();
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver( this, filter);
        
        // Re-reads the state after registration, so broadcasts are compared against the current
        // connection and not the one seen at construction.
        mIsConnected = isCurrentNetworkConnected();
        int networkType = getCurrentNetworkType();
        mLastIPNetworkType = networkType;
	}
	
	public void unregisterReceiver( Context context)
	{			
        context.unregisterReceiver( this);
	}
	
	@Override
	public void onReceive( Context context, Intent intent) {
		if (!intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION)) {
			return;
		}

		boolean isFailoverConnection = intent.getBooleanExtra( ConnectivityManager.EXTRA_IS_FAILOVER, false);
		// A failover broadcast is dropped while the saved state says connected, so that connection
		// state stands.
		if (isFailoverConnection && mIsConnected) {
			return;
		}
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null) {
			int networkType = netInfo.getType();

			// Example: the broadcast's active type is Wi-Fi (code 2) while getCurrentNetworkType
			// reports 1; the raw broadcast type is then used and later pinned as the override,
			// unless the network reads as disconnected, in which case the sentinel makes the type
			// be read again.
			if (valueOfIPNetwork( networkType) != getCurrentNetworkType()) {
				ReportManagerAPI.trace(TAG, "Network type mismatch: " +
							valueOfIPNetwork( networkType) +
							" != " +
							getCurrentNetworkType());
				if (!isCurrentNetworkConnected()) {
					networkType = USE_CONNECTIVITY_MANAGER_TYPE;
				}
				onChangedConnectivity( networkType, context);
				return;
			}
		}
		// Reached when there is no active network or the two codes agree; the type is then read
		// afresh and any override is cleared.
		onChangedConnectivity( USE_CONNECTIVITY_MANAGER_TYPE, context);
	}

	private void onChangedConnectivity(int networkType, Context context) {
		boolean isNetworkConnected = isCurrentNetworkConnected();
		int actualNetworkType = networkType;
		if (networkType == USE_CONNECTIVITY_MANAGER_TYPE) {
			actualNetworkType = getActiveNetworkType();
		}
		
		int ipNetworkType = valueOfIPNetwork(actualNetworkType);
		// Connected but with no readable raw type: the saved state stays as it was and nothing is
		// reported.
		if (isNetworkConnected && (actualNetworkType < 0)) {
			ReportManagerAPI.error(TAG, "onChangedConnectivity | can't get active network type | networkType="+networkType+"; actualNetworkType="+actualNetworkType+"; IPNetworkType="+ipNetworkType+"; isConnected="+isNetworkConnected);

			// Note that we keep previous saved state
		} else {
			mIsConnected = isNetworkConnected;
			String ipAddr = PlatformService.getIPAddress();
			boolean ipAddressChanged = !mLocalIpAddr.equals( ipAddr);
			
			if (mIsConnected) {
				String activeWifiSSID = PlatformService.getWiFiSSID();
				ReportManagerAPI.debug(TAG, "onChangedConnectivity | connected | networkType="+networkType+"; actualNetworkType="+actualNetworkType+"; IPNetworkType="+ipNetworkType+"; isConnected="+mIsConnected+"localIpAddr="+mLocalIpAddr+"; newIpAddr="+ipAddr+"; ssid="+activeWifiSSID);

				// For a soft handover no need to raise any event
				if (!ipAddressChanged && mNetworkType == actualNetworkType) {
					// Example: still on Wi-Fi "A" with the same IP, this returns without updating
					// the state or the override; if the SSID became "B", it falls through and the
					// change is recorded.
					if ((mNetworkType != ConnectivityManager.TYPE_WIFI) ||
							(mNetworkType == ConnectivityManager.TYPE_WIFI
											&& mWifiSSID.equals( activeWifiSSID))) { 
						ReportManagerAPI.debug(TAG, "onChangedConnectivity | softhandover"); 
						return;
					}
				}
				
				mWifiSSID = activeWifiSSID;
				mLocalIpAddr = ipAddr;
				mNetworkType = actualNetworkType;
			} else {
				ReportManagerAPI.debug(TAG, "onChangedConnectivity | not connected | networkType="+networkType+"; actualNetworkType="+actualNetworkType+"; IPNetworkType="+ipNetworkType+"; isConnected="+mIsConnected+"localIpAddr="+mLocalIpAddr+"; newIpAddr="+ipAddr);
				// Cleared so that, once connected again, any non-empty address compares as changed
				// and forces a report.
				mWifiSSID = "";
				mLocalIpAddr = "";
				mNetworkType = actualNetworkType;
			}

			// The sentinel path drops the override; a type taken from a broadcast stays pinned
			// until the next accepted change.
			if (networkType == USE_CONNECTIVITY_MANAGER_TYPE) {
				forceNetworkType( false, USE_CONNECTIVITY_MANAGER_TYPE);
			} else {
				forceNetworkType( true, ipNetworkType);
			}

			if (!mIsConnected) {
				// A disconnected network always reports code 0, whatever its raw type was.
				ipNetworkType = 0;
			}
			
			// Example: Wi-Fi (2) to cellular (1) fires the callback, and so does cellular to
			// cellular with a new IP address.
			if (mLastIPNetworkType != ipNetworkType || ipAddressChanged) {
				mLastIPNetworkType = ipNetworkType;
				
				ReportManagerAPI.debug(TAG, "onChangedConnectivity | IP network changed | IPNetworkType="+ipNetworkType+"; isConnected="+mIsConnected);
				
				PlatformService.onIPNetworkStateChangedCallback( ipNetworkType, mIsConnected);
			}
		}
	}
	
	/**
	 * Called from outside with the new cellular type; -1 and 0 count as having no cellular data.
	 * Only while the last IP code is cellular does the connection follow: a regained link is
	 * re-evaluated in full, while a lost link is reported straight away as code 1 with connected
	 * set to false. The cellular callback fires on every change of type, after any IP callback.
	 */
	public void cellularNetworkTypeChanged(int newCellularNetworkType) {

		ReportManagerAPI.trace(TAG, "cellularNetworkTypeChanged | networkType="+valueOfIPNetwork(mNetworkType)+"; old="+mCellularNetworkType+"; new="+newCellularNetworkType);

		if (mCellularNetworkType != newCellularNetworkType) {
			mCellularNetworkType = newCellularNetworkType;
			
			// When cellular is the current IP network, follow the cellular data connectivity
			if (mLastIPNetworkType == 1) {
				boolean cellularConnected = ((newCellularNetworkType != -1) &&
											 (newCellularNetworkType != 0));
				if (cellularConnected != mIsConnected) {
					ReportManagerAPI.debug(TAG, "cellularNetworkTypeChanged | cellular connectivity change detected | cellularType="+newCellularNetworkType+", connected=" + mIsConnected);
					if (cellularConnected) {
						onChangedConnectivity( USE_CONNECTIVITY_MANAGER_TYPE, COMLib.getContext());
					} else {
						mWifiSSID = "";
						mLocalIpAddr = "";
						mIsConnected = false;
						PlatformService.onIPNetworkStateChangedCallback( mLastIPNetworkType, false);
					}
				}
			}
			
			PlatformService.onCellularNetworkStateChangedCallback( mCellularNetworkType);
		}
	}
	
	public int getLastIPNetworkType() { 
		return mLastIPNetworkType; 
	}

	public boolean getLastIPNetworkConnected() { 
		return mIsConnected; 
	}

	private void forceNetworkType( boolean doForceNetworkType, int networkType) {
		mOverrideNetworkTypeForce = doForceNetworkType;
		mOverrideNetworkTypeValue = networkType;
	}
	
	/**
	 * Needs an active, connected network and a last IP code other than -1; it reads the saved
	 * code, so its result depends on what was stored before the call.
	 */
	private boolean isCurrentNetworkConnected() {
		boolean connected = false;
		
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			connected = (getLastIPNetworkType() != -1);
		}
		
		return connected;
	}
	
	private int getCurrentNetworkType()
	{
		int networkType;
		// Airplane mode without Wi-Fi takes priority over any override and yields 0; otherwise an
		// active override wins over the live query.
		if (PlatformService.isAirplaneModeOn() && !PlatformService.isUsingWifi( true)) {
			networkType = 0;			// Special "no network" 
		} else if (mOverrideNetworkTypeForce) {
			networkType = mOverrideNetworkTypeValue;
		} else {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// With no active network, null is passed on and maps to 0.
			networkType = valueOfIPNetwork( netInfo == null ? null : netInfo.getType());
		}
		
		return networkType;
	}

	// Returns IP network type if we have one
	//   0: no network 
	//   1: cellular
	//   2: Wifi or other local connection
	//  -1: unknown connection 
	private static int valueOfIPNetwork( Integer networkType) {
		int value = 0;

		if (networkType == null) {
			value = 0;			// no network
		} else {
			switch (networkType) {
				case 3:			// TYPE_MOBILE_SUPL
				case 0: 		// TYPE_MOBILE
				case 5: 		// TYPE_MOBILE_HIPRI
				case 4:			// TYPE_MOBILE_DUN
					value = 1;
					break;
				case 9:			// TYPE_ETHERNET
				case 7: 		// TYPE_BLUETOOTH
				case 1:			// TYPE_WIFI					
					value = 2;
					break;
				case 2: 		// TYPE_MOBILE_MMS
					value = -1;	// unknown
					break;
				default:
					value = -1; // unknown
					break;
			}	
		}
        
		return value;
	}

	/**
	 * Returns a raw platform type, not an IP code; its -1 for no network falls into the default
	 * branch of valueOfIPNetwork and becomes code -1.
	 */
	private int getActiveNetworkType() {
		int result = -1;
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		if (network != null) {
			result = network.getType();
		}
		return result;
	}
}
