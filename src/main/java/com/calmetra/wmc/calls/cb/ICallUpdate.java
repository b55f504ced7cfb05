package com.calmetra.wmc.calls.cb;

/**
 * Call update event listener
 */
public interface ICallUpdate {

    /**
     * Method called when a call is updated
     */
    void onUpdateCall();

    /**
     * Method called when a call is upgraded to video
     */
    void onUpgradeToVideoCall();

    /**
     * Method called when a call is downgraded to voice
     */
    void onDowngradeToVoiceCall();

    /**
     * Method called when the call mute state changes
     */
    void onMuteToggled();

    /**
     * Method called when the call type update fails
     */
    void onUpdateCallFailed();
}
