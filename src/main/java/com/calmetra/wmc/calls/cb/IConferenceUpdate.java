package com.calmetra.wmc.calls.cb;

/**
 * Call conference updates event listener
 */
public interface IConferenceUpdate {

    /**
     * Method called when a call conference is updated
     */
    void onUpdateConference();

    /**
     * Method called when a call conference is upgraded to video conference
     */
    void onUpgradeToVideoConference();

    /**
     * Method called when a call conference is downgraded to voice conference
     */
    void onDowngradeToVoiceConference();
}
