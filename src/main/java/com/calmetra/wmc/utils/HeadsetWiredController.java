/*
 * Tracks whether a wired headset is plugged in and forwards plug and media-button events to weakly
 * held listeners. Each constructed controller registers a plug receiver, which records the state
 * in a static flag, adjusts the speakerphone for the current call and notifies listeners.
 * registerMediaButtonEventReceiver directs media-button intents to a receiver that forwards hook
 * and play/pause key releases to the same listeners. The flag and listener list are static, so
 * every instance shares them.
 */
package com.calmetra.wmc.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.view.KeyEvent;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.utils.CallUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible to manage the headphones connection for the calls scenario
 */
public class HeadsetWiredController {

    /**
     * Headset connection receiver
     */
    public static class HeadsetConnectionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The plug broadcast puts 1 in "state" for plugged and 0 for unplugged; intents
            // without the extra are ignored entirely.
            if (intent.hasExtra("state")) {
                // Any value other than 1 counts as disconnected.
                sHeadsetConnected = intent.getIntExtra("state", 0) == 1;

                ReportManagerAPI.debug("HeadsetConnectionReceiver", "Headset Connection State changed:"
                        + sHeadsetConnected);

                final WmcCall currentCall = CallsManager.getInstance().getCurrentCall();
                // Plugging in always turns the speaker off. Unplugging turns it on for a video
                // call, sets it off again for a voice call whose speaker is off, and leaves a
                // voice call with the speaker on unchanged.
                if (currentCall != null) {
                    // Set speakerphone according to device connection
                    if (sHeadsetConnected) {
                        /* Headset connected */
                        CallUtils.SoundUtils.setSpeakerphone(false);
                    } else {
                        /* Headset disconnected */
                        if (currentCall.isVideoCall()) {
                            /* If it's Video call always enable speaker */
                            CallUtils.SoundUtils.setSpeakerphone(true);
                        } else if (!CallUtils.SoundUtils.isSpeakerphoneOn()) {
                            /* If it's not a Video call and speaker is not on, disable speakerphone */
                            CallUtils.SoundUtils.setSpeakerphone(false);
                        }
                    }
                }

                // notify listeners
                for (WeakReference<HeadsetEventListener> reference : sListeners) {
                    // Listeners that were garbage-collected are skipped, but their references stay
                    // in the list.
                    HeadsetEventListener listener = reference.get();
                    if (listener != null) {
                        listener.headsetConnectionChanged();
                    }
                }
            }
        }

    }

    /**
     * Listener for headset events
     */
    public interface HeadsetEventListener {

        /**
         * Called when the headset connection changes
         */
        void headsetConnectionChanged();

        /**
         * Called when headset media button is pressed
         */
        void headsetMediaButtonPressed();

    }

    /**
     * Receiver for headset media button events
     */
    public static class HeadsetMediaButtonReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ReportManagerAPI.debug("CallsMediaButtonIntentReceiver", "HeadsetMediaButtonReceiver");
            String intentAction = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event != null) {
                    int keycode = event.getKeyCode();
                    int action = event.getAction();
                    // Only used in the log message below.
                    long eventtime = event.getEventTime();

                    // Acting only on ACTION_UP gives one notification per press rather than one
                    // for down and one for up.
                    switch (action) {
                        case KeyEvent.ACTION_UP:
                            switch (keycode) {
                                // The hook key and play/pause key are treated the same; any other
                                // key is only logged.
                                case KeyEvent.KEYCODE_HEADSETHOOK:
                                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                    for (WeakReference<HeadsetEventListener> reference : sListeners) {
                                        HeadsetEventListener listener = reference.get();
                                        if (listener != null) {
                                            listener.headsetMediaButtonPressed();
                                        }
                                    }
                                    break;
                                default:
                                    ReportManagerAPI.warn("CallsMediaButtonIntentReceiver",
                                            "unhandeling media button with code: " + keycode + " action: " + action
                                                    + " eventtime: " + eventtime);
                                    break;
                            }
                            break;

                        case KeyEvent.ACTION_DOWN:
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Indicates if headset is connected
     */
    private static boolean sHeadsetConnected = false;

    /**
     * Listeners for headset events
     */
    private static List<WeakReference<HeadsetEventListener>> sListeners = new ArrayList<WeakReference<HeadsetEventListener>>();

    /**
     * Media button responder
     */
    private ComponentName mRemoteControlResponder;

    /**
     * Creates new HeadSetWiredController obj
     */
    public HeadsetWiredController() {
        registerReceivers();
    }

    /**
     * Registers the android receivers
     */
    private void registerReceivers() {
        registerHeadSetConnectionReceiver();
    };

    @SuppressLint("InlinedApi")
    private void registerHeadSetConnectionReceiver() {
        BroadcastReceiver headsetConnectionReceiver = new HeadsetConnectionReceiver();
        // Uses the AudioManager constant from API 21, where it was added, and the Intent constant
        // before that; both name the same broadcast action.
        String headsetPluggedConstant = (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.LOLLIPOP)) ?
                AudioManager.ACTION_HEADSET_PLUG : Intent.ACTION_HEADSET_PLUG;
        // The headset plug broadcast is sticky, so registering delivers the current state at once
        // and sets sHeadsetConnected without waiting for a change.
        COMLib.getContext().registerReceiver(headsetConnectionReceiver, new IntentFilter(headsetPluggedConstant));
    }

    /**
     * Add headset connection listener
     *
     * @param listener Listener to be added
     */
    public void addWeakHeadsetConnectionListener(HeadsetEventListener listener) {
        // Duplicates are allowed, and each entry produces its own notification.
        sListeners.add(new WeakReference<HeadsetEventListener>(listener));
    }

    /**
     * Remove added listener
     *
     * @param listener Listener to be removed
     */
    public void removeWeakHeadsetConnectionListener(HeadsetEventListener listener) {
        // Matches by identity against each referent and removes only the first match, so a
        // listener added twice needs two removals; breaking right away keeps the cached size
        // valid.
        int size = sListeners.size();
        for (int j = 0; j < size; j++) {
            if (listener == sListeners.get(j).get()) {
                sListeners.remove(j);
                break;
            }
        }
    }

    /**
     * Add media button receiver
     *
     * @param activity Activity to be added
     */
    public void registerMediaButtonEventReceiver(Activity activity) {
        // Each call replaces the stored component, so unregisterMediaButtonEventReceiver only
        // removes the most recent registration.
        mRemoteControlResponder = new ComponentName(activity, HeadsetMediaButtonReceiver.class);
        AudioManager mAudioManager = (AudioManager) WmcApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }

    /**
     * Remove media button receiver
     */
    public void unregisterMediaButtonEventReceiver() {
        AudioManager mAudioManager = (AudioManager) COMLib.getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
    }

    /**
     * Returns if headset is connected or not.
     */
    public boolean isHeadsetConnected() {
        // Reflects the last plug broadcast seen by any instance and stays false until the first
        // one arrives.
        return sHeadsetConnected;
    }

}
