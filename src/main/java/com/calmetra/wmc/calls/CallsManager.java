/*
 * Gives process-wide access to one lazily created CallsManagerImpl, exposed through the
 * ICallsManager interface. It also registers with SettingsManager the settings keys that the calls
 * features read. These keys cover caller id, video quality, ringtones, call barring and call
 * forwarding. The two static methods do not depend on each other, so nothing here enforces an
 * order between them.
 */
package com.calmetra.wmc.calls;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.calls.cb.ICallsManager;
import com.calmetra.wmc.settings.SettingsManager;

/**
 * Generic calls manager
 */
@KeepProguard
public class CallsManager {

    /**
     * volatile is needed for double-checked locking: without it, a thread could see a non-null
     * reference to an object that is not fully constructed.
     */
    private static volatile ICallsManager sInstance;

    /**
     * Get calls manager instance
     */
    public static ICallsManager getInstance() {
        // Double-check idiom for lazy initialization
        ICallsManager result = sInstance;
        // Once the instance exists, this unsynchronized read returns it without taking the lock;
        // the local variable avoids a second volatile read.
        if (result == null) { // First check (no locking)
            synchronized (CallsManager.class) {
                result = sInstance;
                // Rechecking under the lock means that when two threads pass the first check
                // together, only the first one builds the instance and the second one reuses it.
                if (result == null) { // Second check (with locking)
                    sInstance = result = new CallsManagerImpl();
                }
            }
        }
        return result;
    }

    /**
     * Each bindSetting call registers one key by name, which means a misspelled key here is not
     * caught by the compiler.
     */
    public static void bindSettings() {
        // Bind properties used by the calls manager
        SettingsManager.getInstance().bindSetting("setting_caller_id_restriction");
        SettingsManager.getInstance().bindSetting("setting_terminating_restriction_id");
        SettingsManager.getInstance().bindSetting("setting_caller_id_tid");
        SettingsManager.getInstance().bindSetting("setting_image_sharpen");
        SettingsManager.getInstance().bindSetting("video_quality_cellular");
        SettingsManager.getInstance().bindSetting("video_quality_wideband");
        SettingsManager.getInstance().bindSetting("setting_default_call_app");
        SettingsManager.getInstance().bindSetting("setting_call_waiting_enable");
        SettingsManager.getInstance().bindSetting("setting_show_my_caller_id");
        SettingsManager.getInstance().bindSetting("setting_notification_ringtone_calls");
        SettingsManager.getInstance().bindSetting("setting_notification_dialtones");
        SettingsManager.getInstance().bindSetting("settings_call_barring_incoming_enabled");
        SettingsManager.getInstance().bindSetting("settings_call_barring_incoming_unconditional");
        SettingsManager.getInstance().bindSetting("settings_call_barring_incoming_roaming");
        SettingsManager.getInstance().bindSetting("settings_call_barring_outgoing_enabled");
        SettingsManager.getInstance().bindSetting("settings_call_barring_outgoing_unconditional");
        SettingsManager.getInstance().bindSetting("settings_call_barring_outgoing_international");
        SettingsManager.getInstance().bindSetting("settings_call_barring_outgoing_international_exhc");
        // For call forwarding, each condition (unconditional, not reachable, not registered, busy,
        // no answer) has a status key and a target key, bound once for voice and once for video.
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_enabled");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_no_reply_time");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_status_unconditional");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_target_unconditional");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_status_not_reachable");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_target_not_reachable");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_status_not_registered");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_target_not_registered");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_status_busy");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_target_busy");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_status_no_answer");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_voice_target_no_answer");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_status_unconditional");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_target_unconditional");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_status_not_reachable");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_target_not_reachable");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_status_not_registered");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_target_not_registered");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_status_busy");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_target_busy");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_status_no_answer");
        SettingsManager.getInstance().bindSetting("settings_call_forwarding_video_target_no_answer");
    }
}
