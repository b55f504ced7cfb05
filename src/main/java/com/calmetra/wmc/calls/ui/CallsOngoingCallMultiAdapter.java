/*
 * Binds the rows of the multi-call screen, one per ongoing single call or conference, all from one
 * shared row layout. Single calls show the peer's avatar and formatted name, plus merge, swap and
 * transfer buttons. Conferences show a grid avatar, a comma-joined list of participant usernames,
 * and only the swap button. On every bind, button enablement is read from the owning fragment's
 * in-progress flags and from CallsCSManager. Each click greys out sibling buttons, asks the
 * fragment to act on the peer, then calls notifyDataSetChanged so every row rebinds against the
 * new state.
 */
package com.calmetra.wmc.calls.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallsCSManager;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.entities.WmcBaseCall;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.capabilities.SelfCapabilities;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.components.LoadingImageView;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.utils.StringFormatter;
import com.calmetra.wmc.utils.ViewHolder;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.List;

public class CallsOngoingCallMultiAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<WmcBaseCall> mOngoing;
    private BaseFragment mFragment;

    /**
     * The fragment is cast to CallsOngoingCallMultiFragment whenever a call or conference row is
     * bound. Any other BaseFragment passed here therefore fails with a ClassCastException on the
     * first such bind.
     */
    public CallsOngoingCallMultiAdapter(BaseFragment fragment, List<WmcBaseCall> ongoing) {
        this.mFragment = fragment;
        this.mOngoing = ongoing;
        this.mInflater =
                (LayoutInflater) COMLib.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override public int getCount() {
        return mOngoing.size();
    }

    @Override public Object getItem(int position) {
        return mOngoing.get(position);
    }

    @Override public long getItemId(int position) {
        return 0;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = mInflater.inflate(R.layout.call_ongoing_multi_call, parent, false);
        }

        // A recycled convertView may come from either row kind, so each branch sets button
        // visibility itself. An item of any other type is only logged, and the view is returned
        // without being bound.
        final WmcBaseCall mCall = mOngoing.get(position);
        if (mCall instanceof WmcCall) {
            convertView = getCallView(convertView, (WmcCall) mCall);
        } else if (mCall instanceof WmcConference) {
            convertView = getConferenceView(convertView, (WmcConference) mCall);
        } else {
            ReportManagerAPI.warn("CallsOngoingCallMultiAdapter",
                    "Unknown instance type = " + mCall);
        }
        return convertView;
    }

    private View getCallView(View view, final WmcCall call) {

        /* Set Avatar picture. */
        AvatarGridBuilder.Params ip = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .addPeer(call.getPeer());
        ContactPhotoView mIvContactPicture = (ContactPhotoView) view.findViewById(
                R.id.ongoing_call_avatar);
        AvatarGridBuilder.start(ip, mIvContactPicture);

        StringFormatter.Style firstNameStyle = StringFormatter.Style.fromConfig(
                R.attr.callContactFirstNameTextStyle);
        StringFormatter.Style surnameStyle = StringFormatter.Style.fromConfig(
                R.attr.callContactSurnameTextStyle);
        /* Obtain Contact name. */
        ContactNameFormatter.Params np = new ContactNameFormatter.Params()
                .setPeer(call.getPeer())
                .setFirstNameStyle(firstNameStyle)
                .setSurnameStyle(surnameStyle);
        CharSequence name = ContactNameFormatter.start(np);

        TextView mTvName = ((TextView) view.findViewById(R.id.ongoing_call_contact_name));
        mTvName.setText(name);

        // Set button actions
        final LoadingImageView mBtnMergeCall = (LoadingImageView) view.findViewById(
                R.id.ongoing_call_merge_call_button);
        final LoadingImageView mBtnSwitchCall = (LoadingImageView) view.findViewById(
                R.id.ongoing_call_swap_call_button);
        final LoadingImageView mBtnTransferCall = (LoadingImageView) view.findViewById(
                R.id.ongoing_call_transfer_call_button);

        // Check if this peer is already on a conference
        boolean isParticipantOnConference = false;
        // Scans the current conference for this peer. A match marks the call as already merged,
        // which disables merge and swap below and clears any spinner on the merge button.
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        if (conference != null) {
            for (WmcConferenceParticipant participant : conference.getParticipantsList()) {
                if (call.getPeer().equals(participant.getParticipant().getUri())) {
                    isParticipantOnConference = true;
                    mBtnMergeCall.setLoading(false);
                    break;
                }
            }
        }

        // Set enable mode according to call state
        ReportManagerAPI.debug("CallsOngoingCallMultiAdapter",
                "uri=" + call.getPeer().getUsername() + " | isParticipantOnConference="
                        + isParticipantOnConference + " | isConferenceCallCreationInProgress="
                        + ((CallsOngoingCallMultiFragment) mFragment).isConferenceCallCreationInProgress()
                        + " | isMultiCallSwapInProgress="
                        + ((CallsOngoingCallMultiFragment) mFragment).isMultiCallSwapInProgress());
        // Merge is shown only when the fragment allows it. It is usable only while the peer is not
        // yet in the conference and no CS call, conference creation or swap is running. For
        // example, during a swap every row's merge button is disabled.
        mBtnMergeCall.setVisibility(
                ((CallsOngoingCallMultiFragment) mFragment).canMergeToConferenceCall()
                        ? View.VISIBLE : View.GONE);
        mBtnMergeCall.setEnabled(
                !CallsCSManager.getInstance().isOnCsCall() && !isParticipantOnConference
                        && !((CallsOngoingCallMultiFragment) mFragment).isConferenceCallCreationInProgress()
                        && !((CallsOngoingCallMultiFragment) mFragment).isMultiCallSwapInProgress());
        View.OnClickListener onClickMergeCall = new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Disabling the sibling buttons stops a second action on this row until
                // notifyDataSetChanged rebinds it. The rebind then recomputes enablement from the
                // fragment's flags.
                mBtnSwitchCall.setEnabled(false);
                mBtnTransferCall.setEnabled(false);
                mBtnMergeCall.setLoading(true);
                mBtnMergeCall.setEnabled(false);
                ((CallsOngoingCallMultiFragment) mFragment).mergeCall(call.getPeer());
                // Inform data set changed to update the views
                notifyDataSetChanged();
            }
        };
        mBtnMergeCall.setOnClickListener(onClickMergeCall);

        // Swap is enabled under the same conditions as merge. canMergeToConferenceCall affects
        // only the merge button's visibility.
        mBtnSwitchCall.setEnabled(!CallsCSManager.getInstance().isOnCsCall() && !isParticipantOnConference
                && !((CallsOngoingCallMultiFragment) mFragment).isConferenceCallCreationInProgress()
                && !((CallsOngoingCallMultiFragment) mFragment).isMultiCallSwapInProgress());
        View.OnClickListener onClickSwitchCall = new View.OnClickListener() {

            @Override public void onClick(View v) {
                mBtnMergeCall.setEnabled(false);
                mBtnSwitchCall.setLoading(true);
                mBtnSwitchCall.setEnabled(false);
                ((CallsOngoingCallMultiFragment) mFragment).swapCall(call.getPeer());
                // Inform data set changed to update the views
                notifyDataSetChanged();
            }
        };
        mBtnSwitchCall.setOnClickListener(onClickSwitchCall);
        // The swap spinner is cleared only when no swap is in progress. A spinner set by a click
        // therefore survives the rebinds that happen while the swap runs.
        if (!((CallsOngoingCallMultiFragment) mFragment).isMultiCallSwapInProgress()) {
            mBtnSwitchCall.setLoading(false);
        }

        // Transfer depends only on the self capability. Each bind makes it visible, enabled and
        // not loading, whatever the CS, conference and swap flags that gate the other two buttons.
        if (SelfCapabilities.isSupervisedCallTransferOnVoIPCallAvailable()) {
            mBtnTransferCall.setVisibility(View.VISIBLE);
            mBtnTransferCall.setEnabled(true);
            mBtnTransferCall.setLoading(false);
            View.OnClickListener onClickTransferCall = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    mBtnMergeCall.setEnabled(false);
                    mBtnSwitchCall.setEnabled(false);
                    mBtnTransferCall.setLoading(true);
                    mBtnTransferCall.setEnabled(false);
                    ((CallsOngoingCallMultiFragment) mFragment).transferCall(call.getPeer());
                    // Inform data set changed to update the views
                    notifyDataSetChanged();
                }
            };
            mBtnTransferCall.setOnClickListener(onClickTransferCall);
        } else {
            // Hidden explicitly because the row view may be recycled from one where the button was
            // visible.
            mBtnTransferCall.setVisibility(View.GONE);
        }
        return view;
    }

    private View getConferenceView(View view, final WmcConference conference) {
        // Builds the avatar peer list and the label in one pass. For usernames alice and bob, the
        // label becomes "alice, bob, " and the trailing comma and space are cut to give "alice,
        // bob". With no participants, the label is the conference_call string.
        List<URI> participants = new ArrayList<>();
        String names = "";
        for (WmcConferenceParticipant participant : conference.getParticipantsList()) {
            participants.add(participant.getParticipant().getUri());
            names += participant.getParticipant().getUri().getUsername() + ", ";
        }
        if (TextUtils.isEmpty(names)) {
            names = view.getContext().getString(R.string.conference_call);
        } else {
            names = names.substring(0, names.length() - 2);
        }

        // Set conference avatar
        AvatarGridBuilder.Params params = new AvatarGridBuilder.Params()
                .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.chat_avatar_style))
                .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.chat_avatar_style))
                .setSinglePlaceholder(BaseActivity.getAttributeId(R.attr.drawableDefaultConferenceAvatar))
                .addPeers(ChatUtils.createVirtualGroupChat(participants));

        // The avatar grid is fed a virtual group chat built from the participant URIs, with the
        // default conference avatar as the single placeholder.
        ContactPhotoView ivContactPicture = ViewHolder.get(view, R.id.ongoing_call_avatar);
        AvatarGridBuilder.start(params, ivContactPicture);
        // Set participants' names
        ((TextView) view.findViewById(R.id.ongoing_call_contact_name)).setText(names);

        final LoadingImageView mBtnMergeCall = (LoadingImageView) view.findViewById(
                R.id.ongoing_call_merge_call_button);
        final LoadingImageView mBtnSwitchCall = (LoadingImageView) view.findViewById(
                R.id.ongoing_call_swap_call_button);

        // Hide merge button for conferences
        mBtnMergeCall.setVisibility(View.GONE);
        ((LoadingImageView) view.findViewById(R.id.ongoing_call_transfer_call_button))
                .setVisibility(View.GONE);
        // Merge and transfer are hidden on every bind because a recycled single-call row may have
        // shown them. Swap here ignores participant membership and is gated only by the CS,
        // conference-creation and swap flags.
        mBtnSwitchCall.setEnabled(!CallsCSManager.getInstance().isOnCsCall()
                && !((CallsOngoingCallMultiFragment) mFragment).isConferenceCallCreationInProgress()
                && !((CallsOngoingCallMultiFragment) mFragment).isMultiCallSwapInProgress());
        if (!((CallsOngoingCallMultiFragment) mFragment).isMultiCallSwapInProgress()) {
            mBtnSwitchCall.setLoading(false);
        }

        View.OnClickListener onClickSwitchCall = new View.OnClickListener() {

            @Override public void onClick(View v) {
                // The swap is requested with the conference's own URI rather than a participant's,
                // so the fragment receives the conference itself as the swap target.
                mBtnMergeCall.setEnabled(false);
                mBtnSwitchCall.setLoading(true);
                mBtnSwitchCall.setEnabled(false);
                ((CallsOngoingCallMultiFragment) mFragment).swapCall(
                        conference.getConferenceCallInfo().getUri());
                // Inform data set changed to update the views
                notifyDataSetChanged();
            }
        };
        mBtnSwitchCall.setOnClickListener(onClickSwitchCall);

        return view;
    }
}
