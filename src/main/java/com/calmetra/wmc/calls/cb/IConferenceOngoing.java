package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.ConferenceCallInfo;

/**
 * Conference ongoing call events listener
 */
public interface IConferenceOngoing {

    /**
     * Method called when a conference is established
     */
    void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo);

    /**
     * Method called when a conference is terminated
     */
    void onConferenceEnded(ConferenceCallInfo conferenceCallInfo);

    /**
     * Method called when a conference state failed
     */
    void onConferenceFailed();

    /**
     * Method called when a conference audio state is changed
     */
    void onConferenceAudioStateChanged();

    /**
     * Method called when a conference call participant is updated
     */
    void onParticipantUpdate();
}
