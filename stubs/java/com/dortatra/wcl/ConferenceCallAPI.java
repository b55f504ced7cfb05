// Engine stand-in: the conference calls API of the engine SDK. The conferences live in CallEngine;
// events reach subscribers through the main Looper.
package com.dortatra.wcl;

import java.util.List;
import java.util.Set;

public class ConferenceCallAPI {

    public interface ConferenceCallActionCallback {
        void onConferenceCallAction(URI uri, boolean success);
    }

    public interface ConferenceCallParticipantActionCallback {
        void onConferenceCallParticipantAction(URI confUri, URI callUri, boolean success);
    }

    public interface StartConferenceCallCallback {
        void onStartConferenceCall(ConferenceCallInfo conferenceCallInfo);
    }

    public interface EventIncomingConferenceCallCallback {
        void onEventIncomingConferenceCall(ConferenceCallInfo conferenceCallInfo, CallDefinitions.CallType callType);
    }

    public interface EventAttachingConferenceCallCallback {
        void onEventAttachingConferenceCall(ConferenceCallInfo conferenceCallInfo, CallDefinitions.CallType callType, URI uri);
    }

    public interface EventConferenceCallUpdatedCallback {
        void onEventConferenceCallUpdated(ConferenceCallInfo conferenceCallInfo);
    }

    public interface EventConferenceCallParticipantUpdatedCallback {
        void onEventConferenceCallParticipantUpdated(URI confUri, ConferenceCallParticipant participant);
    }

    public interface EventModifyConferenceCallTypeStateCallback {
        void onEventModifyConferenceCallTypeState(URI uri, CallDefinitions.CallType newCallType,
                                                  CallDefinitions.ModifyCallTypeState state,
                                                  CallDefinitions.ModifyCallTypeStateReason reason, boolean incoming);
    }

    public interface EventConferenceCallQualityCallback {
        void onEventConferenceCallQuality(ConferenceCallInfo info, CallDefinitions.MeanOpinionScore audioScore,
                                          CallDefinitions.MeanOpinionScore videoScore);
    }

    // -- subscriptions

    public static void subscribeEventIncomingConferenceCall(EventIncomingConferenceCallCallback cb) {
        CallEngine.get().confIncomingListeners.add(cb);
    }

    public static void subscribeEventAttachingConferenceCall(EventAttachingConferenceCallCallback cb) {
        CallEngine.get().confAttachingListeners.add(cb);
    }

    public static void subscribeEventConferenceCallUpdated(EventConferenceCallUpdatedCallback cb) {
        CallEngine.get().confUpdatedListeners.add(cb);
    }

    public static void subscribeEventConferenceCallParticipantUpdated(EventConferenceCallParticipantUpdatedCallback cb) {
        CallEngine.get().confParticipantListeners.add(cb);
    }

    public static void subscribeEventModifyConferenceCallTypeState(EventModifyConferenceCallTypeStateCallback cb) {
        CallEngine.get().confModifyListeners.add(cb);
    }

    public static void subscribeEventConferenceCallQuality(EventConferenceCallQualityCallback cb) {
        CallEngine.get().confQualityListeners.add(cb);
    }

    // -- actions

    public static void startConferenceCall(StartConferenceCallCallback cb, Set<URI> peers,
                                           CallDefinitions.CallType callType, String subject) {
        CallEngine.get().startConference(cb, peers, callType, subject);
    }

    public static void startConferenceCallWithCall(StartConferenceCallCallback cb, Set<URI> peers, URI callUri,
                                                   CallDefinitions.CallType callType, String subject) {
        CallEngine.get().startConferenceWithCall(cb, peers, callUri, callType, subject);
    }

    public static void startConferenceCallMergingCalls(StartConferenceCallCallback cb, Set<URI> calls,
                                                       CallDefinitions.CallType callType, String subject) {
        CallEngine.get().startConferenceMergingCalls(cb, calls, callType, subject);
    }

    public static void attachCall(ConferenceCallParticipantActionCallback cb, URI confUri, URI callUri) {
        CallEngine.get().attachCall(cb, confUri, callUri);
    }

    public static void inviteParticipants(ConferenceCallActionCallback cb, URI confUri, List<URI> participants) {
        CallEngine.get().inviteParticipants(cb, confUri, participants);
    }

    public static void acceptConferenceCall(ConferenceCallActionCallback cb, URI confUri, CallDefinitions.AnswerCallType callType) {
        CallEngine.get().acceptConference(cb, confUri, callType);
    }

    public static void rejectConferenceCall(ConferenceCallActionCallback cb, URI confUri) {
        CallEngine.get().endConference(cb, confUri, true);
    }

    public static void leaveConferenceCall(URI confUri) {
        CallEngine.get().endConference(null, confUri, false);
    }

    public static void holdConferenceCall(ConferenceCallActionCallback cb, URI confUri) {
        CallEngine.get().holdConference(cb, confUri, true);
    }

    public static void unholdConferenceCall(ConferenceCallActionCallback cb, URI confUri) {
        CallEngine.get().holdConference(cb, confUri, false);
    }

    public static void acceptModifyConferenceCall(ConferenceCallActionCallback cb, URI confUri) {
        CallEngine.get().answerModifyConference(cb, confUri, true);
    }

    public static void rejectModifyConferenceCall(ConferenceCallActionCallback cb, URI confUri) {
        CallEngine.get().answerModifyConference(cb, confUri, false);
    }

    public static void setConferenceCallMicVolume(ConferenceCallActionCallback cb, final URI confUri, int volume) {
        CallEngine.get().setMicVolume(null, confUri, volume);
        CallEngine.get().answerConference(cb, confUri);
    }

    public static int getConferenceCallMicVolume(URI confUri) {
        return CallEngine.get().getMicVolume(confUri);
    }
}
