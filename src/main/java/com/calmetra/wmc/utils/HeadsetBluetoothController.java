/*
 * Routes call audio to a Bluetooth headset over SCO while calls are active. The constructor gets
 * the AudioManager, asks the adapter for a headset profile proxy when SCO is usable off call, and
 * subscribes to speaker and call-state events. Once the proxy connects, one broadcast receiver is
 * registered for headset connection changes and SCO audio changes. Call events turn SCO on when a
 * non-CS call starts and turn it off when no call remains active; switching the speaker off
 * restarts SCO, and SCO drops during an active call trigger a limited number of restarts. The
 * proxy and headset fields are shared by the listener, the receiver and the public enable/disable
 * methods, which return early until the proxy has connected.
 */
package com.calmetra.wmc.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.CallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.cb.ICallSpeakerUpdate;
import com.calmetra.wmc.calls.utils.CallUtils;

import java.util.List;

/**
 * This class is responsible to manage the bluetooth connection for the calls scenario
 */
public class HeadsetBluetoothController implements CallAPI.CallStateEventCallback, ICallSpeakerUpdate {

    /**
     * Bluetooth SCO audio stream type (hidden in the public AudioManager API)
     */
    private static final int STREAM_BLUETOOTH_SCO = 6;

    /**
     * Last connected headset
     */
    private BluetoothDevice mConnectedHeadset;

    /**
     * Current bluetooth proxy
     */
    private BluetoothHeadset mBluetoothHeadset;

    /**
     * Android bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Android audio manager
     */
    private AudioManager mAudioManager;

    /**
     * Number of bluetooth connection retries
     */
    private int mCurrentBluetoothConnectionRetry = 0;

    /**
     * Creates new HeadSetBluetoothController obj
     */
    public HeadsetBluetoothController() {
        // Without an audio service, no proxy is requested and no events are subscribed, so the
        // controller stays inert.
        mAudioManager = (AudioManager) WmcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            ReportManagerAPI.warn("HeadsetBluetoothController", "AudioManager is not available");
        } else {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                // The proxy is requested only when SCO is usable outside telephony calls;
                // otherwise mBluetoothHeadset stays null and enable, disable and the speaker
                // handler all return early.
                boolean isBluetoothAvailableOffCall = mAudioManager.isBluetoothScoAvailableOffCall();
                ReportManagerAPI.debug("HeadsetBluetoothController", "is bluetoothSco available off call: "
                        + isBluetoothAvailableOffCall);
                if (isBluetoothAvailableOffCall) {
                    // getProfileProxy exists from API level 11, so no proxy is requested on older
                    // platforms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // mHeadsetProfileListener is declared below the constructor, but it is a
                        // field initializer, so it is already assigned when this runs; the proxy
                        // then arrives asynchronously in onServiceConnected.
                        mBluetoothAdapter.getProfileProxy(WmcApplication.getContext(), mHeadsetProfileListener,
                                BluetoothProfile.HEADSET);
                    }
                }
            }

            // Subscribe to speakephone event
            CallUtils.SoundUtils.subscribeSpeakerChangedEvent(this);

            // Subscribe to call state changed
            CallAPI.subscribeCallStateEvent(this);
        }
    }

    /**
     * Android bluetooth headset profile listener
     */
    private BluetoothProfile.ServiceListener mHeadsetProfileListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceDisconnected(int profile) {
            ReportManagerAPI.debug("HeadsetBluetoothController", "on service disconnected, profile: " + profile);
            // A disconnect that arrives before any proxy connected has nothing to release.
            if (mBluetoothHeadset == null) {
                ReportManagerAPI.warn("HeadsetBluetoothController", "no headset connected");
                return;
            }

            mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
            // With the proxy cleared, enable, disable and onSpeakerStateChanged return early from
            // now on.
            mBluetoothHeadset = null;

            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so that case is only logged.
            try {
                ReportManagerAPI.debug("HeadsetBluetoothController", "request unregister receiver: "
                        + mHeadsetBroadcastReceiver);
                WmcApplication.getContext().unregisterReceiver(mHeadsetBroadcastReceiver);
            } catch (Exception e) {
                ReportManagerAPI.warn("HeadsetBluetoothController", "broadcast already unregistered");
            }
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            ReportManagerAPI.debug("HeadsetBluetoothController", "on service connected, profile: " + profile
                    + " proxy: " + proxy);
            if (proxy == null) {
                ReportManagerAPI.warn("HeadsetBluetoothController", "no headset connected");
                return;
            }

            // The cast holds because the proxy was requested for BluetoothProfile.HEADSET.
            mBluetoothHeadset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if (devices.size() > 0) {
                mConnectedHeadset = devices.get(0); // only support one headset
                ReportManagerAPI.debug("HeadsetBluetoothController",
                        "connected headset: " + mConnectedHeadset.getName() + " address: "
                                + mConnectedHeadset.getAddress());
                // The result is only logged; audio is not routed here.
                boolean isAudioConnected = mBluetoothHeadset.isAudioConnected(mConnectedHeadset);
                if (isAudioConnected) {
                    ReportManagerAPI.debug("HeadsetBluetoothController", "Profile listener audio already connected");
                }
            }

            // The same receiver instance is registered once per action, so it handles both
            // intents, and the single unregisterReceiver in onServiceDisconnected removes both
            // filters.
            IntentFilter headsetFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            headsetFilter.setPriority(Integer.MAX_VALUE);
            WmcApplication.getContext().registerReceiver(mHeadsetBroadcastReceiver, headsetFilter);

            IntentFilter audioFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            audioFilter.setPriority(Integer.MAX_VALUE);
            WmcApplication.getContext().registerReceiver(mHeadsetBroadcastReceiver, audioFilter);
        }
    };

    /**
     * Android headset broadcast receiver
     */
    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents are dropped while the proxy lists no connected device; with a null proxy
            // they are still processed.
            if (mBluetoothHeadset != null) {
                List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
                if (devices != null && devices.isEmpty()) {
                    return;
                }
            }

            String action = intent.getAction();
            ReportManagerAPI.info("HeadsetBluetoothController", "action: " + action + " intent: " + intent);

            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // A missing extra yields -1, which matches no case, so nothing happens.
                int audioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                int audioPeviousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                ReportManagerAPI.debug("HeadsetBluetoothController", "current headset audio state: " + audioState
                        + " previous state: " + audioPeviousState);
                switch (audioState) {

                    case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                        // Retries only happen during an active call, because outside a call a
                        // dropped SCO link is expected.
                        if (CallsManager.getInstance().hasOneCallActive()) {
                            // Retry the connection while a call is active, up to a maximum
                            if (mCurrentBluetoothConnectionRetry <= 10) {
                                ReportManagerAPI.warn("HeadsetBluetoothController",
                                        "retry connecting bluetooth: " + mCurrentBluetoothConnectionRetry);
                                // disable() resets the counter to 0, so the value is saved first
                                // and restored incremented afterwards. For example, a counter of 3
                                // becomes 0 inside disable() and then 4. Starting from 0 with the
                                // <= 10 check, eleven retries run before the error branch.
                                int currentRetry = mCurrentBluetoothConnectionRetry;
                                // enable() starts SCO only when isBluetoothScoOn is false, so SCO
                                // is switched off first to force a fresh start.
                                disable();
                                enable();
                                mCurrentBluetoothConnectionRetry = currentRetry + 1;
                            } else {
                                ReportManagerAPI.error("HeadsetBluetoothController", "maximum retrys exceeded");
                            }
                        }
                        break;

                    case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                        break;

                    // A successful connection resets the count, so later drops get the full set of
                    // retries.
                    case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                        // Lets clear this field
                        mCurrentBluetoothConnectionRetry = 0;
                        break;

                    case AudioManager.SCO_AUDIO_STATE_ERROR:
                        ReportManagerAPI.error("HeadsetBluetoothController",
                                "error in bluetooth audio stream, unable to redirect audio");
                        break;
                }
            } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                ReportManagerAPI.debug("HeadsetBluetoothController", "current headset connection state: "
                        + connectionState
                        + " previous state: " + previousState);
                switch (connectionState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // The device from the intent replaces the one picked in
                        // onServiceConnected.
                        mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        boolean isAudioConnected = mBluetoothHeadset.isAudioConnected(mConnectedHeadset);
                        if (isAudioConnected) {
                            ReportManagerAPI.debug("HeadsetBluetoothController", "Headset audio already connected");
                        }
                        // Only change to use bluetooth if there is any call active
                        if (CallsManager.getInstance().hasOneCallActive()) {
                            ReportManagerAPI.debug("HeadsetBluetoothController", "enable bluetooth sco");
                            enable();
                        }

                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        ReportManagerAPI.debug("HeadsetBluetoothController", "Headset is disconnected");
                        // Only the device is cleared; the proxy and the receiver stay in place.
                        mConnectedHeadset = null;
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        break;
                    default:
                        break;
                }
            } else {
                ReportManagerAPI.warn("HeadsetBluetoothController", "invalid action type");
            }

        }
    };

    /**
     * Enable bluetooth mode
     */
    public void enable() {
        // Both guards return when there is no proxy or it lists no device; a null device list
        // passes and enabling proceeds.
        if (mBluetoothHeadset == null) {
            ReportManagerAPI.warn("HeadsetBluetoothController", "no headset connected");
            return;
        } else {
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if (devices != null && devices.isEmpty()) {
                ReportManagerAPI.warn("HeadsetBluetoothController", "no headset connected");
                return;
            }
        }

        if (mAudioManager != null) {
            // When SCO is already on, nothing is restarted, so repeated ringing or calling events
            // are harmless.
            if (!mAudioManager.isBluetoothScoOn()) {
                ReportManagerAPI.info("HeadsetBluetoothController", "enabling bluetooth...");
                try {
                    ReportManagerAPI.debug("HeadsetBluetoothController", "set bluetooth volume to max");
                    // Raises the SCO stream, type 6 as declared above, to its maximum; flags 0
                    // means no volume UI is shown. A failure is only logged, and SCO is still
                    // started.
                    mAudioManager.setStreamVolume(STREAM_BLUETOOTH_SCO,
                            mAudioManager.getStreamMaxVolume(STREAM_BLUETOOTH_SCO),
                            0);
                } catch (Exception e) {
                    ReportManagerAPI.error("HeadsetBluetoothController", "unable to set volume to max:D");
                }
                // startBluetoothSco opens the link asynchronously; the outcome comes back as
                // ACTION_SCO_AUDIO_STATE_UPDATED to the receiver above.
                mAudioManager.setBluetoothScoOn(true);
                mAudioManager.startBluetoothSco();
            } else {
                ReportManagerAPI.warn("HeadsetBluetoothController", "already enable");
            }
        }
    }

    /**
     * Disable bluetooth mode
     */
    public void disable() {
        if (mBluetoothHeadset == null) {
            ReportManagerAPI.warn("HeadsetBluetoothController", "no headset connected");
            return;
        } else {
            List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
            if (devices != null && devices.isEmpty()) {
                ReportManagerAPI.warn("HeadsetBluetoothController", "no headset connected");
                return;
            }
        }

        if (mAudioManager != null) {
            ReportManagerAPI.info("HeadsetBluetoothController", "disabling bluetooth...");
            // Runs even if SCO is already off, so disable-then-enable always ends in a restart.
            mAudioManager.setBluetoothScoOn(false);
            mAudioManager.stopBluetoothSco();
            // Clearing the count here is why the receiver's retry path saves and restores it.
            mCurrentBluetoothConnectionRetry = 0;
        }
    }

    @Override
    public void onSpeakerStateChanged() {
        if (mBluetoothHeadset == null) {
            ReportManagerAPI.debug("HeadsetBluetoothController", "no headset connected");
            return;
        }

        // Only turning the speaker off moves audio back to Bluetooth; turning it on leaves SCO as
        // it is.
        if (!PlatformService.isSpeakerphoneOn()) {
            ReportManagerAPI.debug("HeadsetBluetoothController",
                    "speaker change to off state, redirect audio to bluetooth");
            disable();
            enable();
        }
    }

    @Override
    public void onCallStateEvent(Call call) {
        // Circuit-switched calls are left alone and never change SCO routing.
        if (call == null || call.getTech() == Call.Tech.TECH_CS) {
            return;
        }

        switch (call.getState()) {
            case STATE_RINGING:
            case STATE_CONNECTING:
            case STATE_CALLING:
                // Ringing, connecting and calling all bring SCO up early, before the call is
                // answered or connected.
                enable();
                break;
            // when call is disconnecting lets disable bluetooth. but if there
            // is still other call active don't.
            case STATE_NULL:
            case STATE_DISCONNECTED:
            case STATE_UNKNOWN:
                if (!CallsManager.getInstance().hasOneCallActive()) {
                    disable();
                }
                break;
            default:
                break;
        }
    }

}
