/*
 * Shows the answer, voice-only answer and reject buttons for the pending call, and passes each tap
 * to a CallsController created in onActivityCreated. Whether the pending call is incoming is read
 * once, when the view is set up. That value decides which buttons are shown and whether the third
 * button rejects or terminates. A holder can register a listener that is told before the reject or
 * terminate command is issued. Each tap first disables all three buttons, so a quick second tap
 * cannot send a second command.
 */
package com.calmetra.wmc.calls.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcCall;

import it.fastweb.tryllo.R;

/**
 * Controls of the incoming call or conference screen: answer, answer as voice (for a video call)
 * and reject (on the user's own outgoing call, the same button ends it).
 */
public class CallsIngoingCallControlFragment extends BaseFragment {

    private CallsController mCallsController;
    /** Told when the user rejects the call. */
    private View.OnClickListener mTerminateClickListener;

    public CallsIngoingCallControlFragment() {
        TAG = "CallsIngoingCallControlFragment";
    }

    /**
     * Can be called before or after the view is built, because the listener is read at click time.
     * A null listener leaves only the controller's command.
     */
    public void setTerminateClickListener(View.OnClickListener listener) {
        mTerminateClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_ingoing_control_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCallsController = new CallsController();

        // An outgoing call is only cancelled: answering is offered for incoming calls.
        final boolean incoming = mCallsController.isIncomingPendingCall();
        getView().findViewById(R.id.b_ingoing_call_answer).setVisibility(incoming ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.b_ingoing_call_answer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling all three buttons before the command stops a second quick tap from
                // answering twice, or from answering and then rejecting.
                setButtonsEnabled(false);
                mCallsController.answer();
            }
        });

        View answerAsAudio = getView().findViewById(R.id.b_ingoing_call_answer_audio);
        // Answering with voice only is offered for video calls.
        WmcCall pendingCall = CallsManager.getInstance().getPendingCall();
        // The button is shown only when all three conditions hold. The null check covers a pending
        // call that is no longer in the manager.
        answerAsAudio.setVisibility(incoming && pendingCall != null && pendingCall.isVideoCall() ? View.VISIBLE : View.GONE);
        answerAsAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false);
                mCallsController.answerAsAudio();
            }
        });

        ((TextView) getView().findViewById(R.id.b_ingoing_call_reject)).setText(incoming ? R.string.calls_reject : R.string.calls_end_call);
        getView().findViewById(R.id.b_ingoing_call_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(false);
                // The listener runs before reject or terminate is issued, so the holder learns of
                // the user's choice first.
                if (mTerminateClickListener != null) {
                    mTerminateClickListener.onClick(v);
                }
                // incoming was captured when the view was built, so the call is ended the same way
                // the button's label promised.
                if (incoming) {
                    mCallsController.reject();
                } else {
                    mCallsController.terminate();
                }
            }
        });
    }

    private void setButtonsEnabled(boolean enabled) {
        // Covers a click handled after the view is gone; without this check, findViewById would be
        // called on null.
        if (getView() == null) {
            return;
        }
        getView().findViewById(R.id.b_ingoing_call_answer).setEnabled(enabled);
        getView().findViewById(R.id.b_ingoing_call_answer_audio).setEnabled(enabled);
        getView().findViewById(R.id.b_ingoing_call_reject).setEnabled(enabled);
    }
}
