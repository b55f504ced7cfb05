/*
 * Plays a short in-chat sound when chat, file transfer or location events for one peer arrive
 * while that chat is active. resume subscribes this object to peer-filtered chat, group chat, file
 * transfer and location events and creates the sound pool on first use; pause unsubscribes, and
 * destroy releases the pool. Most handlers ring only for items that are incoming and not yet
 * displayed, then pick the one-to-one or group variant. Both variants re-check the notification
 * preferences at play time.
 */
package com.calmetra.wmc.chats.controllers;

import android.annotation.SuppressLint;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeolocationAPI;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;

import it.fastweb.tryllo.R;

public class InChatNotificationController implements
        ChatAPI.EventMessageAddedCallback,
        ChatAPI.EventMessageUpdatedCallback,
        FileTransferAPI.EventFileTransferIncomingCallback,
        FileTransferAPI.EventFileTransferStateChangedCallback,
        GeolocationAPI.EventIncomingLocationCallback,
        GroupChatAPI.EventGroupChatMessageAddedCallback {

    /**
     * Created lazily by loadNotificationSounds and kept across pause and resume. Null means sound
     * was disabled when the chat last resumed, which silences both play methods.
     */
    private SoundPool                 mNotificationsSoundPool;

    /**
     * Sample id returned by SoundPool.load, played by both the chat and group chat variants.
     */
    private int                       mInChatNotificationSound = 0;

    /**
     * Every subscription in resume is filtered by this URI, and it decides between the group and
     * one-to-one sound.
     */
    private URI mPeer;

    public InChatNotificationController(URI peer) {
        ReportManagerAPI.debug("TokTokController", "start chat notification controller");
        mPeer = peer;
    }

    /**
     * Sets up controller
     */
    public void resume() {
        // Each subscription here has a matching unsubscribe in pause.
        ChatAPI.subscribeFilteredEventMessageAdded(this, mPeer);
        ChatAPI.subscribeFilteredEventMessageUpdated(this, mPeer);
        GroupChatAPI.subscribeFilteredEventGroupChatMessageAdded(this, mPeer);
        FileTransferAPI.subscribeFilteredIncomingFileTransferEvent(this, mPeer);
        FileTransferAPI.subscribeFilteredFileTransferStateChangedEvent(this, mPeer);
        GeolocationAPI.subscribeIncomingLocationEventByURI(this, 1, mPeer);
        // Create and load sounds into SoundPool
        loadNotificationSounds();
    }

    /**
     * Unsubscribes the controller from chat, file transfer and location events
     */
    public void pause() {
        ChatAPI.unsubscribeFilteredEventMessageAdded(this);
        ChatAPI.unsubscribeFilteredEventMessageUpdated(this);
        GroupChatAPI.unsubscribeFilteredEventGroupChatMessageAdded(this);
        FileTransferAPI.unsubscribeFilteredIncomingFileTransferEvent(this);
        FileTransferAPI.unsubscribeFilteredFileTransferStateChangedEvent(this);
        GeolocationAPI.unsubscribeIncomingLocationEventByURI(this);
    }

    /**
     * Releases the notification sound pool
     */
    public void destroy() {
        if (mNotificationsSoundPool != null) {
            mNotificationsSoundPool.release();
        }
    }

    /**
     * Creates the pool only once, and only when both the general and in-chat sound preferences are
     * on. Turning them on later takes effect at the next resume.
     */
    private void loadNotificationSounds() {
        // Load sounds
        if (mNotificationsSoundPool == null
                && Preferences.getNotificationPlaySound()
                && Preferences.getInChatNotificationPlaySound()) {
            mNotificationsSoundPool = makeSoundPool();
            mInChatNotificationSound = mNotificationsSoundPool.load(
                    WmcApplication.getContext(), R.raw.in_chat_notification, 1);
        }
    }

    /**
     * InlinedApi is suppressed because the AudioAttributes constants are only reached behind the
     * SDK check below.
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private SoundPool makeSoundPool() {
        SoundPool soundPool;
        // API 21 and later use the builder with sonification attributes; older releases use the
        // deprecated constructor on the DTMF stream. Both allow a single stream, so overlapping
        // plays do not stack.
        if (CompatibilityUtils.hasMinimumSdk(Build.VERSION_CODES.LOLLIPOP)) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attrs)
                    .setMaxStreams(1)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_DTMF, 0);
        }
        return soundPool;
    }

    /**
     * Plays an in chat notification sound
     */
    private void playInChatNotification() {
        // The preferences are checked at play time as well, so turning sound off while the chat is
        // open silences it.
        if (Preferences.hasNotificationInForeground()
                && Preferences.getNotificationPlaySound()
                && mNotificationsSoundPool != null
                && Preferences.getInChatNotificationPlaySound()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "TokTokController",
                    "play in chat notification");
            // Plays at full left and right volume, priority 0, no loop, normal rate.
            mNotificationsSoundPool.play(mInChatNotificationSound, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Plays a in group chat notification sound
     */
    private void playInGroupChatNotification() {
        // Works like the chat variant but also stays silent when ChatManager reports the group as
        // muted. Before playing, it calls deleteMuteGroupChat for the peer.
        if (Preferences.hasNotificationInForeground()
                && Preferences.getNotificationPlaySound()
                && mNotificationsSoundPool != null
                && Preferences.getInChatNotificationPlaySound()
                && !ChatManager.getInstance().isGroupChatMuted(mPeer)) {
            ChatManager.getInstance().deleteMuteGroupChat(mPeer);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "TokTokController",
                    "play in group chat notification");
            mNotificationsSoundPool.play(mInChatNotificationSound, 1, 1, 0, 0, 1);
        }
    }

    @Override
    public void onEventMessageAdded(ChatMessage message) {
        // Only unread incoming messages ring; sent messages and messages already shown do not.
        if (message.getIncoming() && !message.getDisplayed()) {
            playInChatNotification();
        }
    }

    @Override
    public void onEventMessageUpdated(ChatMessage message) {
        // Outgoing messages ring when their timeout state is TIMEOUT.
        if (!message.getIncoming() && message.getTimeoutState()==ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT){
            playInChatNotification();
        }
    }

    @Override
    public void onEventGroupChatMessageAdded(URI groupChatURI, GroupChatMessage groupChatMessage) {
        // Group messages always use the group variant, which honours the mute setting.
        if (groupChatMessage.getIncoming() && !groupChatMessage.getDisplayed()) {
            playInGroupChatNotification();
        }
    }

    @Override
    public void onEventIncomingFileTransfer(FileTransferInfo fileTransferInfo,
                                            int maxAutoAcceptSize) {
        if (fileTransferInfo.isIncoming() && !fileTransferInfo.isDisplayed()) {
            // The same controller serves both kinds of chat, so the URI decides which variant
            // plays and whether muting applies.
            if (GroupChatUtils.isGroupChatURI(mPeer)) {
                playInGroupChatNotification();
            } else {
                playInChatNotification();
            }
        }
    }

    @Override
    public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
        // Only unread incoming sticker transfers play a sound here
        if (fileTransferInfo.isIncoming()
                && !fileTransferInfo.isDisplayed()
                && MimeTypeUtils.isStickerType(fileTransferInfo.getFileType())) {
            if (GroupChatUtils.isGroupChatURI(mPeer)) {
                playInGroupChatNotification();
            } else {
                playInChatNotification();
            }
        }
    }

    @Override
    public void onEventIncomingLocation(int locationMethod, Location location,
                                        int additionalCode) {
        // Locations follow the same incoming-and-unread rule as messages.
        if (location.isIncoming() && !location.isDisplayed()) {
            if (GroupChatUtils.isGroupChatURI(mPeer)) {
                playInGroupChatNotification();
            } else {
                playInChatNotification();
            }
        }
    }
}
