package com.calmetra.wmc.calls.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;

import it.fastweb.tryllo.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts the ongoing call fragment and turns results from the participant picker into a conference,
 * either by extending the current one or by creating one.
 */
public class CallsOngoingCallActivity extends CallsBaseCallActivity {
    public CallsOngoingCallActivity() {
        this.TAG = "CallsOngoingCallActivity";
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_ongoing_call_activity);
        CallsOngoingCallFragment fgt =
                (CallsOngoingCallFragment) getSupportFragmentManager().findFragmentByTag(
                        CallsOngoingCallFragment.class.getName());
        // After recreation the fragment manager restores the fragment under its class-name tag, so
        // the existing instance is reused rather than stacking a second one.
        if (null == fgt) {
            fgt = new CallsOngoingCallFragment();
        }

        // Set on both new and restored instances, before either transaction runs.
        fgt.setDismissAction(getDismissAction());
        if (null == savedInstanceState) { // On first creation, add the fragment
            // commitAllowingStateLoss avoids an IllegalStateException if state was already saved,
            // at the cost of the transaction possibly being lost.
            getSupportFragmentManager().beginTransaction()
                                       .add(R.id.call_base_frame, fgt,
                                               CallsOngoingCallFragment.class.getName())
                                       .commitAllowingStateLoss();
        } else { // Activity recreated, replace the fragment
            getSupportFragmentManager().beginTransaction()
                                       .replace(R.id.call_base_frame, fgt,
                                               CallsOngoingCallFragment.class.getName())
                                       .commitAllowingStateLoss();
        }
        // Hardware volume keys control the voice call stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are only logged; they never reach super or change any call.
        if (resultCode != RESULT_OK) {
            ReportManagerAPI.warn(TAG, "onActivityResult. resultCode= " + resultCode);
        } else {
            switch (requestCode) {
                // The only handled request code; its data must carry the phone numbers extra and
                // may carry a subject.
                case 44:
                    // If we are on a conference call, just add more participants to it
                    URI uri = getUri();
                    // A null URI, or one that is not the current conference, starts a new
                    // conference.
                    if (uri != null && uri.equals(
                            ConferenceManager.getInstance().getCurrentConferenceURI())) {
                        addParticipantsToConferenceCall(data);
                    } else {
                        // Start a conference call grouping the existing ongoing call with the new participants
                        startConferenceCallWithExistingCall(data);
                    }
                    break;
                default: {
                    ReportManagerAPI.warn(TAG, "onActivityResult. Unhandled action");
                    // Only request codes not handled here are passed to super.
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    private URI getUri() {
        return new CallsController().getUri();
    }

    /**
     * Start a conference call moving the current ongoing call to conference and adding the new selected
     * participants to it
     *
     * @param data Intent with new peers
     */
    private void startConferenceCallWithExistingCall(Intent data) {
        ReportManagerAPI.debug(TAG, "Start conference call with call");

        // Get current call to move it into a conference
        WmcCall call = CallsManager.getInstance().getCurrentCall();
        // The call may have ended while the picker was open.
        if (call == null) {
            ReportManagerAPI.warn(TAG, "Call disconnected. Unable to start conference call");
            return;
        }

        // Grab the list of peers from the picker that we want to call
        Set<URI> phoneNumbers = (HashSet<URI>) data.getSerializableExtra(
                "it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");

        // Add current peer to the list
        // The existing peer joins the picked numbers; being a set, a peer the user also picked is
        // not added twice.
        phoneNumbers.add(URIUtils.convertURI(call.getPeer()));

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating group call" + phoneNumbers);

        // Grab the subject specified by the user
        String groupSubject = data.getStringExtra("it.fastweb.tryllo.intent.extra.SUBJECT");

        // The conference keeps the media type of the call being moved into it.
        if (new CallsController().isCallTypeVideo()) {
            ConferenceManager.getInstance()
                             .startVideoConferenceCallWithExistingCall(phoneNumbers,
                                     call.getPeer(), groupSubject);
        } else {
            ConferenceManager.getInstance()
                             .startVoiceConferenceCallWithExistingCall(phoneNumbers,
                                     call.getPeer(), groupSubject);
        }
    }

    private void addParticipantsToConferenceCall(Intent data) {
        ReportManagerAPI.debug(TAG, "Add participants to conference");

        // Get current conference
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        // The conference may have ended while the picker was open.
        if (conference == null) {
            ReportManagerAPI.warn(TAG,
                    "Conference disconnected. Unable to add participants to conference");
            return;
        }

        // Grab the list of peers from the picker that wants to add to conference
        Set<URI> phoneNumbers = (HashSet<URI>) data.getSerializableExtra(
                "it.fastweb.tryllo.intent.extra.PHONE_NUMBERS");
        ConferenceManager.getInstance()
                         .addParticipantsToConference(conference.getConferenceCallInfo().getUri(),
                                 phoneNumbers);
    }
}
