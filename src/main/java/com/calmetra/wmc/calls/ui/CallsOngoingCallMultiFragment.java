package com.calmetra.wmc.calls.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ConferenceCallInfo;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.cb.ICallStateAudioChanged;
import com.calmetra.wmc.calls.cb.ICallStateOngoing;
import com.calmetra.wmc.calls.cb.ICallTransferEvent;
import com.calmetra.wmc.calls.cb.IConferenceOngoing;
import com.calmetra.wmc.calls.controllers.CallsController;
import com.calmetra.wmc.calls.entities.WmcBaseCall;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;

import java.util.ArrayList;
import java.util.List;

import it.fastweb.tryllo.R;

/**
 * The other calls and conferences in progress while one call is on screen (call waiting): each
 * one can be swapped with the one on screen, merged into a conference or be the target of a
 * transfer of the call on screen.
 */
public class CallsOngoingCallMultiFragment extends BaseFragment implements ICallStateOngoing, ICallStateAudioChanged, IConferenceOngoing {

    private CallsController mCallsController;
    private CallsOngoingCallMultiAdapter mAdapter;
    private final List<WmcBaseCall> mOngoing = new ArrayList<>();

    public CallsOngoingCallMultiFragment() {
        TAG = "CallsOngoingCallMultiFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.call_ongoing_multi_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCallsController = new CallsController(null, null, this, null, null, this);
        mCallsController.setConferenceCallbacks(this, null, null);
        mAdapter = new CallsOngoingCallMultiAdapter(this, mOngoing);
        ((ListView) getView().findViewById(R.id.lv_multiple_ongoing_calls)).setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallsController.resume();
        refresh();
    }

    @Override
    public void onPause() {
        mCallsController.pause();
        super.onPause();
    }

    /**
     * Lists the calls and conferences in progress other than the one on screen; the fragment
     * hides itself when there is none.
     */
    private void refresh() {
        if (getActivity() == null || getView() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }
                URI onScreen = mCallsController.getUri();
                mOngoing.clear();
                for (WmcCall call : CallsManager.getInstance().getOngoingCalls().values()) {
                    if (!call.getPeer().equals(onScreen) && call.getCall() != null
                            && call.getCall().getState() == Call.State.STATE_CONNECTED) {
                        mOngoing.add(call);
                    }
                }
                for (WmcConference conference : ConferenceManager.getInstance().getOngoingConferences().values()) {
                    if (conference.getConferenceCallInfo() != null
                            && !conference.getConferenceCallInfo().getUri().equals(onScreen)) {
                        mOngoing.add(conference);
                    }
                }
                mAdapter.notifyDataSetChanged();
                getView().setVisibility(mOngoing.isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
    }

    public boolean isConferenceCallCreationInProgress() {
        return mCallsController.isConferenceCallCreationInProgress();
    }

    public boolean isMultiCallSwapInProgress() {
        return mCallsController.isMultiCallInProgress();
    }

    public boolean canMergeToConferenceCall() {
        return mCallsController.canMergeToConferenceCall();
    }

    /** Merges the call with uri and the one on screen into a conference. */
    public void mergeCall(URI uri) {
        mCallsController.mergeCall(uri);
    }

    /** Puts the one on screen on hold and takes back the call or conference with uri. */
    public void swapCall(URI uri) {
        if (ConferenceManager.getInstance().getOngoingConferences().containsKey(uri)) {
            mCallsController.swapConference(uri);
        } else {
            mCallsController.swapCall(uri);
        }
    }

    /** Transfers the call on screen to the peer of the call with uri (attended transfer). */
    public void transferCall(URI uri) {
        mCallsController.startSupervisedCallTransfer(new ICallTransferEvent() {
            @Override
            public void onCallTransferred(URI calleePrimaryUri, boolean success) {
                ReportManagerAPI.debug(TAG, "transferCall | uri=" + calleePrimaryUri + " | success=" + success);
                refresh();
            }
        }, uri);
    }

    @Override
    public void onCallEstablished(Call.State audioState) {
        refresh();
    }

    @Override
    public void onCallTerminated(Call call) {
        refresh();
    }

    /** A swap puts another call on screen. */
    @Override
    public void onCallAudioStateChanged() {
        refresh();
    }

    @Override
    public void onConferenceEstablished(ConferenceCallInfo conferenceCallInfo) {
        refresh();
    }

    @Override
    public void onConferenceEnded(ConferenceCallInfo conferenceCallInfo) {
        refresh();
    }

    @Override
    public void onConferenceFailed() {
        refresh();
    }

    @Override
    public void onConferenceAudioStateChanged() {
        refresh();
    }

    @Override
    public void onParticipantUpdate() {
        refresh();
    }
}
