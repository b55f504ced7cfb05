/*
 * Forwards telephony service-state changes to PlatformService, but only when the state differs
 * from the last one seen. Because the stored state starts as in-service, a first report of
 * in-service raises no callback.
 */
package com.dortatra.wcl.sdk.platform;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

class ServiceStatusListener extends PhoneStateListener {

	private int			currentState = ServiceState.STATE_IN_SERVICE;
	private PlatformService	service;
	
	public ServiceStatusListener( PlatformService service) {
		super();
		this.service = service;
	}

	@Override
	public void onServiceStateChanged( ServiceState stateEvent) {
		if (stateEvent.getState() != currentState) {
			currentState = stateEvent.getState();
			service.onServiceStateChangedCallback( currentState);
		}
		super.onServiceStateChanged( stateEvent);
	}

	public int getState() {
		return currentState;
	}
}
