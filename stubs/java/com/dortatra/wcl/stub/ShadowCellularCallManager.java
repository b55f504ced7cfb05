// Engine stand-in: the native of CellularCallManager.
package com.dortatra.wcl.stub;

import com.dortatra.wcl.sdk.platform.CellularCallManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Engine stand-in: the native of CellularCallManager. The engine keeps the device's cellular call
 * state (a call on the circuit-switched network) in its "platform" map, unless it is stopped.
 */
@Implements(CellularCallManager.class)
public class ShadowCellularCallManager {

    @Implementation
    protected void onCellularCallStateChanged(int state, int activeCall, String activeNumber) {
        ShadowPlatformService.platform().put("cellularCallState", state);
        ShadowPlatformService.platform().put("cellularActiveCall", activeCall);
        ShadowPlatformService.platform().put("cellularActiveNumber", String.valueOf(activeNumber));
    }
}
