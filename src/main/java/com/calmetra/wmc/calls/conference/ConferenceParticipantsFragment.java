/*
 * Shows the participants of a conference in a grid, taking their URIs from a serialized set in the
 * launching intent. onActivityCreated reads that set before onResume runs. onResume subscribes to
 * contact changes and builds the adapter, and onPause unsubscribes, so updates only arrive while
 * the screen is in front. Each contact change rebuilds the whole adapter so names and avatars pick
 * up new contact data.
 */
package com.calmetra.wmc.calls.conference;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.cb.IGeneralContactUpdateCallback;

import it.fastweb.tryllo.R;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Conference participants fragment.
 */
public class ConferenceParticipantsFragment extends BaseFragment implements IGeneralContactUpdateCallback {

    /**
     * Being a set, duplicate URIs collapse to one cell, and the set's unspecified HashSet
     * iteration order decides the grid order.
     */
    private HashSet<URI> mNumbers;

    public ConferenceParticipantsFragment() {
        TAG = "ConferenceParticipantsFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.conference_participants_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the participants from intent
        if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("it.fastweb.tryllo.intent.extra.CONFERENCE_PARTICIPANTS")) {
            // The cast checks only the raw HashSet type at runtime, not the element type.
            mNumbers = (HashSet<URI>) getActivity().getIntent().getSerializableExtra("it.fastweb.tryllo.intent.extra.CONFERENCE_PARTICIPANTS");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribe contact changes to update UI timely
        ContactManager.getInstance().subscribeContactChanges(this);

        // Update the UI
        setUIComponents();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unsubscribe contact changes
        ContactManager.getInstance().unsubscribeContactChanges(this);
    }

    /**
     * Update the UI
     */
    private void setUIComponents() {

        // Create adapter
        ConferenceParticipantsAdapter adapter = new ConferenceParticipantsAdapter(this, new ArrayList<URI>(mNumbers));

        // Set adapter in grid view
        final GridView gridView = (GridView) getView().findViewById(R.id.participantsGridView);
        // A new adapter over a new ArrayList copy is installed each time, so later changes to
        // mNumbers reach the grid only on the next rebuild.
        gridView.setAdapter(adapter);
    }

    /****************************
     * CONTACT CALLBACKS
     ****************************/

    @Override
    public void onContactsChanged() {
        // The rebuild touches views, so it is posted with runOnUiThread; the update is dropped
        // when the fragment has no activity or the activity is finishing.
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Update the UI
                    setUIComponents();
                }
            });
        }
    }
}
