/*
 * Keeps a call screen visible and usable over the lock screen. Window flags and a bright wake lock
 * turn the screen on and hold it on, and the keyguard is disabled only if it was showing at
 * creation. A proximity sensor listener shows a non-cancelable dim-screen dialog while something
 * is near during an audio call, and cancels it otherwise. Resume registers the listener and takes
 * the wake lock again; pause cancels the dialog, unregisters the listener and releases the lock
 * and the keyguard hold, so these steps must stay paired. Volume keys silence a ringing incoming
 * call, and the mute key toggles mute on the active call or conference.
 */
package com.calmetra.wmc.calls.ui;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.entities.WmcCall;

/**
 * Base call activity to handle behaviours of incoming and ongoing call
 */
public abstract class CallsBaseCallActivity extends BaseActivity implements SensorEventListener {

    /**
     * Read once in onCreate and never refreshed on resume; acquireScreenLock and releaseScreenLock
     * both use it to decide whether to disable and later reenable the keyguard.
     */
    protected boolean mScreenWasOff; // is the keyguard already showing?
    /**
     * Whenever the previous lock is no longer held, a new instance replaces it, so each resume
     * after a pause creates a fresh lock.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Null when the device has no proximity sensor; in that case the listener is never registered
     * and onCreate skips its initial reading.
     */
    private Sensor mProximitySensor;
    private SensorManager mSensorManager;
    /**
     * Created in onCreate before the first sensor reading; showDimScreenDialog uses it without a
     * null check, so that order must hold.
     */
    private CallsDimScreenDialog mDimScreenDialog;

    /**
     * Decides whether the dismiss action finishes only this activity or every activity of the same
     * affinity.
     */
    private boolean mLaunchedFromBackground;

    public CallsBaseCallActivity() {
        TAG = "CallsOngoingCallActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing the same bits as both value and mask turns both flags on and leaves all other
        // window flags unchanged.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getBoolean returns false when the key is absent, so by default only this activity is
        // finished.
        mLaunchedFromBackground = getIntent().getExtras()
                .getBoolean("it.fastweb.tryllo.intent.extra.EXTRA_FROM_BACKGROUND");

        // Sensor stuff
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Acquiring screen lock stuff
        mScreenWasOff = CallsManager.getInstance().getKeyguardManager().inKeyguardRestrictedInputMode();

        // acquire screen lock
        acquireScreenLock();

        // Dialogs
        createDimScreenDialog();

        if (mProximitySensor != null) {
            // Feeds a reading equal to the maximum range. onSensorUpdate requires the distance to
            // be strictly below that range, so this reading counts as far and the dialog starts
            // dismissed; for example, a range of 5 gives 5 < 5, which is false.
            onSensorUpdate(new float[]{mProximitySensor.getMaximumRange(), 0.0f, 0.0f});
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so sensor updates arrive only while the activity
        // is in the foreground.
        registerSensorListener();

        // onPause released the wake lock, so it is taken again here; the held check inside stops
        // onCreate and onResume from stacking two locks.
        acquireScreenLock();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The dialog is cancelled before the listener is removed, so no dim overlay is left with
        // no sensor update to clear it.
        dismissDimScreenDialog();
        unregisterSensorListener();

        ReportManagerAPI.debug(TAG, "onpause: " + mScreenWasOff);

        // release screen lock if activity goes in background
        releaseScreenLock();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keeps its default behaviour; all other keys go through handleOnKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else {
            return handleOnKeyDown(keyCode, event);
        }
    }

    /**
     * Returns the on click listener to the dismiss button
     *
     * @return OnClickListener to apply click behaviour to the dismiss button.
     */
    public View.OnClickListener getDismissAction() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        };
    }

    /**
     * Called from onCreate and from onResume; the keyguard part runs on every call, while the wake
     * lock part runs only if no lock is held.
     */
    protected void acquireScreenLock() {
        ReportManagerAPI.debug(TAG, "acquire screen lock: " + mScreenWasOff);

        // acquire keyguard lock
        if (mScreenWasOff) {
            ReportManagerAPI.debug(TAG, "request disable keyguard");
            // Runs only when the keyguard was showing at creation; releaseScreenLock reenables it
            // under the same condition.
            CallsManager.getInstance().getKeyguardLocker().disableKeyguard();
        }
        // keep a single held wake lock so that releaseScreenLock frees it
        if (mWakeLock == null || !mWakeLock.isHeld()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and
            // ON_AFTER_RELEASE keeps it lit briefly after release.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "WakeLock");
            mWakeLock.acquire();
        }
    }

    public void releaseScreenLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            ReportManagerAPI.debug(TAG, "release wake lock");
            mWakeLock.release();
        }
        ReportManagerAPI.debug(TAG, "release screen lock: " + mScreenWasOff);
        if (mScreenWasOff) {
            ReportManagerAPI.debug(TAG, "request reenable keyguard");
            // Clearing this flag lets the lock screen cover the activity again once the keyguard
            // returns.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            CallsManager.getInstance().getKeyguardLocker().reenableKeyguard();
        }
    }

    /**
     * For a key-up event, at most one of the three volume comparisons can fail, so
     * checkHandlingOnKeyPress is true and the method returns false. For a key-down event, volume
     * up and down try to silence ringing and return false; mute is consumed, and other keys return
     * false.
     */
    private boolean handleOnKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (!checkHandlingOnKeyPress(keyCode,
                event)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                result = true;
            } else {
                switch (keyCode) {
                    // VOLUME KEYS: silence ringer
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        result = handleOnKeyVolume();
                        break;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        result = handleOnKeyVolume();
                        break;
                    case KeyEvent.KEYCODE_VOLUME_MUTE:
                        // A single active call takes priority; the conference is muted only when
                        // there is no active call.
                        if (CallsManager.getInstance().hasOneCallActive()) {
                            CallsManager.getInstance().toggleMute(null);
                        } else if (ConferenceManager.getInstance().hasOneConferenceActive()) {
                            ConferenceManager.getInstance().toggleMute();
                        }
                        result = true;
                        break;
                }
            }
        }
        return result;
    }

    private boolean handleOnKeyVolume() {
        WmcCall wmcCall = CallsManager.getInstance().getCurrentCall();
        // Silences only an incoming call that is still ringing, calling or connecting; because the
        // method always returns false, the system still changes the volume.
        if (wmcCall != null && (wmcCall.getState() == Call.State.STATE_RINGING
                || wmcCall.getState() == Call.State.STATE_CALLING || wmcCall.getState()
                == Call.State.STATE_CONNECTING)
                && CallsManager.getInstance().getCurrentCall().getDirection() == WmcCall.Direction.INCOMING) {
            silentIncomingCall();
        }
        return false;
    }

    private boolean checkHandlingOnKeyPress(int keyCode, KeyEvent event) {
        return event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_VOLUME_UP
                || event.getAction() == KeyEvent.ACTION_UP && keyCode != KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    private void registerSensorListener() {
        if (mSensorManager != null && mProximitySensor != null) {
            ReportManagerAPI.debug(TAG, "Register Sensor Listener");
            mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterSensorListener() {
        if (mSensorManager != null) {
            ReportManagerAPI.debug(TAG, "Unregister Sensor Listener");
            mSensorManager.unregisterListener(this);
        }
    }

    private void createDimScreenDialog() {
        if (mDimScreenDialog == null) {
            mDimScreenDialog = new CallsDimScreenDialog(this);
            mDimScreenDialog.setCanceledOnTouchOutside(false);
            mDimScreenDialog.setCancelable(false);
        }
    }

    private void dismissDimScreenDialog() {
        if (mDimScreenDialog != null && (mDimScreenDialog.isShowing())) {
            mDimScreenDialog.cancel();
        }
    }

    private void showDimScreenDialog() {
        // Skipped while finishing, with no current call, or when the dialog is already showing.
        if (!this.isFinishing() && CallsManager.getInstance().getCurrentCall() != null && !mDimScreenDialog.isShowing()) {
            // Dim screen must occur only in audio calls
            if (!CallsManager.getInstance().getCurrentCall().isVideoCall()) {
                mDimScreenDialog.show();
            }
        }
    }

    /**
     * Finish ongoing or local session activity
     */
    private void finishActivity() {
        // if activity has been launched from the background, not only calls
        // activity will be finished, but others too
        if (mLaunchedFromBackground) {
            // Also finishes the activities below this one in the task that share its affinity, so
            // nothing from the app is left behind the call screen.
            ActivityCompat.finishAffinity(this);
        } else {
            finish();
        }
    }

    protected void silentIncomingCall() {
        ReportManagerAPI.debug(TAG, "request mute current incoming call ringtone and vibration");
        // The callback only logs the URI and the success flag; no state changes whichever result
        // arrives.
        CallsManager.getInstance().muteCurrentIncomingCallRingtone(new CallAPI.CallActionCallback() {
            @Override
            public void onCallAction(URI uri, boolean success) {
                ReportManagerAPI.debug(TAG, "on silent incoming call: " + uri + " success: " + success);
            }
        });
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // For a proximity sensor, values[0] is the distance in centimetres.
        onSensorUpdate(event.values);
    }

    private void onSensorUpdate(float values[]) {
        ReportManagerAPI.debug(TAG, "onSensorChanged. sensor value: " + values[0]);
        float distance = values[0];
        boolean dimScreen = true;
        if (mProximitySensor != null) {
            /*
             * The object is considered near when the distance is below 5cm
             * and below the maximum range reported by the sensor.
             */

            ReportManagerAPI.debug(TAG, "onSensorChanged. maximum range according to api: "
                    + mProximitySensor.getMaximumRange());

            // For example, a sensor with a range of 5 that reports 0 dims the screen and one that
            // reports 5 dismisses the dialog; a sensor with a range of 1 that reports 1 also
            // dismisses, even though 1 is below 5.
            dimScreen = (distance >= 0.0 && distance < 5f && distance < mProximitySensor.getMaximumRange());
        }

        if (dimScreen) {
            ReportManagerAPI.warn(TAG, "onSensorChanged. show dim screen");
            showDimScreenDialog();
        } else {
            ReportManagerAPI.warn(TAG, "onSensorChanged. dismiss dim screen");
            dismissDimScreenDialog();
        }
    }

    /**
     * Accuracy changes are ignored; only the distance drives the dialog.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
