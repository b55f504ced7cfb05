/*
 * Hosts the incoming call screen. On creation it inflates the layout and attaches a single
 * CallsIngoingCallFragment under its class name tag, reusing an existing instance, and hands it
 * the dismiss action from the base activity. If the ringer is in silent mode it silences the
 * incoming call. It also overrides the screen lock hooks so the call wakes the screen, and
 * releases the wake lock only while it is held.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import it.fastweb.tryllo.R;

public class CallsIngoingCallActivity extends CallsBaseCallActivity {

    /**
     * Constructor
     */
    public CallsIngoingCallActivity() {
        TAG = "CallsIngoingCallActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls_ingoing_call);
        // Create ingoing call fragment instance
        CallsIngoingCallFragment callsIngoingCallFragment =
                (CallsIngoingCallFragment) getSupportFragmentManager().findFragmentByTag(
                        CallsIngoingCallFragment.class.getName());
        // After recreation the fragment manager may already hold the fragment under this tag. The
        // dismiss action is then set on whichever instance is used.
        if (callsIngoingCallFragment == null) {
            callsIngoingCallFragment = new CallsIngoingCallFragment();
        }
        callsIngoingCallFragment.setDismissAction(getDismissAction());
        // A first creation adds the fragment and a restore replaces it under the same tag.
        // commitAllowingStateLoss lets the commit go ahead even after the state has been saved.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ingoing_call_container, callsIngoingCallFragment,
                    CallsIngoingCallFragment.class.getName()).commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.ingoing_call_container, callsIngoingCallFragment,
                            CallsIngoingCallFragment.class.getName()).commitAllowingStateLoss();
        }

        if (isDeviceOnSilentMode()) {
            silentIncomingCall();
        }
    }

    private boolean isDeviceOnSilentMode() {
        boolean isSilentMode = false;
        AudioManager audio = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as not silent. Only RINGER_MODE_SILENT returns true, so
        // vibrate mode still rings.
        if (audio == null) {
            ReportManagerAPI.debug(TAG, "Impossible to get AudioManager. AudioManager=" + audio);
        } else {
            int ringerMode = audio.getRingerMode();
            ReportManagerAPI.debug(TAG, "Device is in RingerMode=" + ringerMode);
            isSilentMode = ringerMode == AudioManager.RINGER_MODE_SILENT;
        }
        return isSilentMode;
    }

    @Override
    protected void acquireScreenLock() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "acquire screen lock: " + mScreenWasOff);

        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Turns the screen on at acquire time at full brightness, and ON_AFTER_RELEASE keeps it
        // lit briefly after release. acquire() takes no timeout, so the lock is held until
        // releaseScreenLock.
        mWakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "WakeLock");

        mWakeLock.acquire();
    }

    @Override
    public void releaseScreenLock() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "releaseScreenLock");
        // Only release the wake lock if it is being held
        if (mWakeLock != null && mWakeLock.isHeld()) {
            ReportManagerAPI.debug(TAG, "release wake lock");
            mWakeLock.release();
        }
    }

}
