package com.calmetra.wmc.calls.cb;

import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.video.VideoCaptureAPI;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Voip conference interface to do the voip conference action and state update
 */
public interface IConferenceManager {

    /**
     * Subscribe to fetch the conference updates
     *
     * @param callback callback
     */
    void subscribeConferenceCallUpdates(IConferenceUpdate callback);

    /**
     * Subscribe to watch Conference events
     *
     * @param callback Conference of ongoing call callback
     */
    void subscribeConferenceCallOngoingEvents(IConferenceOngoing callback);

    /**
     * Method used to receive Conference waiting events
     *
     * @param callback callback
     */
    void subscribeConferenceCallWaitingEvent(IConferenceWaitingEvent callback);

    /**
     * Unsubscribe to fetch the conference updates
     *
     * @param callback callback
     */
    void unsubscribeConferenceCallUpdates(IConferenceUpdate callback);

    /**
     * Method used to stop receiving Conference ongoing events
     *
     * @param callback Conference of ongoing call callback
     */
    void unsubscribeConferenceCallOngoingEvents(IConferenceOngoing callback);

    /**
     * Method used to stop receiving Conference waiting events
     *
     * @param callback callback
     */
    void unsubscribeConferenceCallWaitingEvent(IConferenceWaitingEvent callback);

    /**
     * Method called to attach the selected call to the voip conference
     */
    void attachCallToConference(URI conferenceUri, URI callUri);

    /**
     * Method called to start the voice voip conference
     */
    void makeVoiceConferenceCall(Set<URI> participants, String subject);

    /**
     * Method called to start the video voip conference
     */
    void makeVideoConferenceCall(Set<URI> participants, String subject);

    /**
     * Method called to merge a call to the conference call
     */
    void mergeCallToVoiceConference(Set<URI> participants);

    /**
     * Method called to merge a call to the conference video call
     */
    void mergeCallToVideoConference(Set<URI> participants);

    /**
     * Method called to add participants to an existing conference
     */
    void addParticipantsToConference(URI conferenceUri, Set<URI> participants);

    /**
     * Method called to answer a conference call
     */
    void answerConferenceCall(URI callbackUriFromSender);

    /**
     * Method called to answer a conference call as audio
     */
    void answerConferenceCallAsAudio(URI callbackUriFromSender);

    /**
     * Method used to hold a call
     */
    void holdConferenceCall(URI callbackUriFromSender, ConferenceCallAPI.ConferenceCallActionCallback callback);

    /**
     * Method used to unhold a conference call
     */
    void unholdConferenceCall(URI callbackUriFromSender, ConferenceCallAPI.ConferenceCallActionCallback callback);

    /**
     * Method used to swap a conference call
     */
    void swapConference(URI callbackUriFromSender);

    /**
     * Terminate the current conference call
     */
    void terminateCurrentConferenceCall();

    /**
     * Method used to reject a conference call
     */
    void rejectConferenceCall(URI callbackUri);

    /**
     * Method used to terminate a specific conference call
     */
    void terminateConferenceCall(URI callbackUri);

    /**
     * Method used to set if a multi conference is in progress
     */
    void setMultiConferenceInProgress(boolean inProgress);

    /**
     * Method used to get if is on a conference call
     */
    boolean isOnConferenceCall();

    /**
     * Method used to get if the conference creation is in progress
     */
    boolean isConferenceCreationInProgress();

    /**
     * Method used to get if is on the conference calls activity
     */
    boolean isConferenceOnForeground();

    /**
     * Method used to get the current conference call participants list
     * @return List<WmcConferenceParticipant>
     */
    List<WmcConferenceParticipant> getConferenceParticipants(URI conferenceUri);

    /**
     * Method used to get the current conference call subject
     * @return String
     */
    String getConferenceSubject(URI conferenceUri);

    /**
     * Method used to check if has one CONFERENCE call in progress
     * @return hasOneConferenceActive
     */
    boolean hasOneConferenceActive();

    /**
     * Method used to get ongoing conferences
     * @return ConcurrentHashMap<URI, WmcConference>
     */
    ConcurrentHashMap<URI, WmcConference> getOngoingConferences();

    /**
     * Method to get the pending conference
     *
     * @return pending conference
     */
    WmcConference getPendingConference();

    /**
     * Method used to get the current conference call.
     */
    WmcConference getCurrentConference();

    /**
     * Method used to get the URI of the current conference call.
     */
    URI getCurrentConferenceURI();

    /**
     * Set the local Camera Facing
     */
    void setCameraId(VideoCaptureAPI.CameraFacing cameraFacing);

    /**
     * Method used to toggle the mute state
     */
    void toggleMute();

    /**
     * Method used to set if the conference is on foreground
     */
    void setConferenceOnForeground(boolean onForeground);

    /**
     * Method used to set that the conference creation is in progress
     */
    void setConferenceCreationInProgress(boolean inProgress);

    /**
     * Method called to start a new voice conference call with the given URIs and the given call
     */
    void startVoiceConferenceCallWithExistingCall(Set<URI> uris, URI callbackUriFromSender, String subject);

    /**
     * Method called to start a new video conference call with the given URIs and the given call
     */
    void startVideoConferenceCallWithExistingCall(Set<URI> uris, URI callbackUriFromSender, String subject);

}
