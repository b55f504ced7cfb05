package com.calmetra.wmc.calls.conference;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.ConferenceCallParticipant;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.ConferenceManager;
import com.calmetra.wmc.calls.entities.WmcConference;
import com.calmetra.wmc.calls.entities.WmcConferenceParticipant;
import com.calmetra.wmc.components.AvatarGridBuilder;
import com.calmetra.wmc.contacts.photos.ContactPhotoView;
import com.calmetra.wmc.contacts.utils.ContactNameFormatter;
import com.calmetra.wmc.utils.StringFormatter;

import it.fastweb.tryllo.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Fragment for a page of a conference participants grid.
 */
public class ConferenceParticipantsGridFragment extends BaseFragment {

    /**
     * Participants of this page. Null until the page is given a list, each instance keeps its own.
     */
    private List<WmcConferenceParticipant> sParticipants = null;

    public ConferenceParticipantsGridFragment() {
        TAG = "ConferenceParticipantsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.conference_participant_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Update the UI if there is a view and the activity is not finishing
        if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {
            setUIComponents();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drawParticipantsGrid only appends to layoutParent, so the old grid must be cleared first
        // or cells would double.
        super.onConfigurationChanged(newConfig);

        // Clear the grid
        clearParticipantsGrid();

        // Redraw the grid
        setUIComponents();
    }

    /**
     * Set the participants.
     *
     * @param participants participants
     */
    public void updateUIComponents(List<WmcConferenceParticipant> participants) {

        // Set the participants
        sParticipants = participants;

        // A page without its view yet draws them once the view is created
        if (getView() == null) {
            return;
        }

        // Clear the grid
        clearParticipantsGrid();

        // Draw the grid
        drawParticipantsGrid();
    }

    /**
     * Update the UI.
     */
    private void setUIComponents() {
        // A page that already has its own participants redraws them
        if (sParticipants != null) {
            drawParticipantsGrid();
            return;
        }

        // Get current conference
        WmcConference conference = ConferenceManager.getInstance().getCurrentConference();
        // With no current conference the grid keeps whatever it showed before.
        if (conference != null) {

            // Sorts a copy by the participants' natural order, leaving the list returned by the
            // conference untouched.
            List<WmcConferenceParticipant> participantList = new LinkedList<>();
            participantList.addAll(conference.getParticipantsList());

            // Sort the list of participants
            Collections.sort(participantList);

            // Set the participants
            sParticipants = participantList;

            // Draw the grid
            drawParticipantsGrid();
        }
    }

    /**
     * Add conference participants to the grid.
     */
    private void drawParticipantsGrid() {

        View view;
        // This placeholder is never added to the parent. Cells put in it stay off screen, so an
        // empty list in portrait shows nothing.
        LinearLayout layout = new LinearLayout(getActivity());

        LinearLayout parentLayout = (LinearLayout) getView().findViewById(R.id.layoutParent);
        // Set the layout based in orientation
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // A page holds at most four cells; entries past index 3 are not drawn. In portrait a
        // vertical container is created at i = 0 and 2, each taking two cells. In landscape each
        // filled cell gets its own horizontal container. With three participants in portrait,
        // containers open at 0 and 2, and cell 3 stays as an empty slot.
        for (int i = 0; i < 4; i++) {
            // If participant index is even (or in landscape), create a new layout for the cells
            if (i % 2 == 0 && i < sParticipants.size() || isLandscape && i < sParticipants.size()) {
                // Set the grid layout parameters
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Equal weights make the containers split the parent evenly.
                params.weight = 1.0f;
                params.gravity = Gravity.CENTER;

                // Create the linear layout for the cells
                layout = new LinearLayout(getActivity());

                // Set the layout parameters
                layout.setLayoutParams(params);

                // Set layout orientation
                layout.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

                // Add the layout to parent
                parentLayout.addView(layout);
            }

            // Build grid parameters
            LinearLayout.LayoutParams paramsItem = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Equal weights make the cells split their container evenly.
            paramsItem.weight = 1.0f;
            paramsItem.gravity = Gravity.CENTER;

            // Get the view for the grid and inflate it
            view = LayoutInflater.from(getActivity()).inflate(R.layout.conference_participant, layout, false);

            // Set the grid parameters
            view.setLayoutParams(paramsItem);

            // Set callee information
            if (i < sParticipants.size()) {
                ConferenceCallParticipant participant = sParticipants.get(i).getParticipant();
                // Get the avatar grid builder parameters
                AvatarGridBuilder.Params paramsVertical = new AvatarGridBuilder.Params()
                        .setShape(AvatarGridBuilder.Shape.fromConfig(R.attr.calls_avatar_style))
                        .setPlaceholderStyle(AvatarGridBuilder.PlaceholderStyle.fromConfig(R.attr.calls_avatar_style))
                        .addPeer(participant.getUri());
                ContactPhotoView ivAvatar = (ContactPhotoView) view.findViewById(R.id.ivParticipantPhoto);
                // Start the avatar grid builder
                AvatarGridBuilder.start(paramsVertical, ivAvatar);

                // Get the name formatter parameters
                StringFormatter.Style firstNameStyle = StringFormatter.Style.fromConfig(R.attr.callContactFirstNameTextStyle);
                StringFormatter.Style surnameStyle = StringFormatter.Style.fromConfig(R.attr.callContactSurnameTextStyle);
                ContactNameFormatter.Params nameParams = new ContactNameFormatter.Params()
                        .setPeer(participant.getUri())
                        .setFirstNameStyle(firstNameStyle)
                        .setSurnameStyle(surnameStyle);
                // Start the name formatter
                CharSequence participantName = ContactNameFormatter.start(nameParams);
                TextView tvParticipantName = (TextView) view.findViewById(R.id.tvParticipantName);
                tvParticipantName.setText(participantName);

                // Set the participant state
                String participantState = "";

                // Any state not listed here leaves the state label empty.
                switch (sParticipants.get(i).getParticipant().getState()) {
                    case CCP_STATE_INVITED:
                    case CCP_STATE_ADDED:
                        participantState = getString(R.string.conference_participant_invited);
                        break;

                    case CCP_STATE_LEFT:
                    case CCP_STATE_DISCONNECTED:
                        participantState = getString(R.string.conference_participant_disconnected);
                        break;
                }

                ((TextView) view.findViewById(R.id.tvParticipantState)).setText(participantState);

            } else {
                // Set the views invisible
                view.findViewById(R.id.ivParticipantPhoto).setVisibility(View.INVISIBLE);
                // INVISIBLE keeps the empty cell's space, so three participants in portrait keep a
                // two-by-two shape.
                view.findViewById(R.id.tvParticipantName).setVisibility(View.INVISIBLE);
            }

            // In case there are empty cells and two or fewer participants, they will be hidden
            if (i >= sParticipants.size() && sParticipants.size() <= 2) {
                // With one or two participants, empty cells take no space, so the filled ones
                // share the whole area.
                view.setVisibility(View.GONE);
            }

            // In case have less then 4 participants and in landscape mode, exit the loop
            if (i >= sParticipants.size() && isLandscape) {
                // In landscape the loop stops at the first empty cell before adding it, so only
                // filled cells are laid out.
                break;
            }

            // Add the whole view to layout
            layout.addView(view);
        }

    }

    /**
     * Remove all participants from the grid.
     */
    private void clearParticipantsGrid() {
        ((LinearLayout) getView().findViewById(R.id.layoutParent)).removeAllViews();
    }
}
