package com.calmetra.wmc.calls.conference;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;

import it.fastweb.tryllo.R;

/**
 * Activity class for conference participants
 */
public class ConferenceParticipantsActivity extends BaseActivity {

    public ConferenceParticipantsActivity() {
        TAG = "ConferenceParticipantsActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the UI
        setContentView(R.layout.conference_participants_activity);

        // Set the fragment
        if (savedInstanceState == null) {
            // Only on a fresh start. After recreation the fragment manager restores the fragment
            // it already holds, and adding another would stack a second copy in the frame.
            setFragment();
        }

        // Add the action bar
        addActionBar();
    }

    /**
     * Add the action bar
     */
    private void addActionBar() {
        // Must run after setContentView, since the action bar is looked up in the inflated layout.
        ActionBar actionBar = (ActionBar) findViewById(R.id.conferenceParticipantsActionBar);
        // Set the options in the ActionBar
        int actionBarOptions = 3;
        actionBar.setDisplayOptions(actionBarOptions);
        // Set the title
        actionBar.setTitle(R.string.group_chat_participants);
        // Add the back action
        actionBar.setBackAction(getBackAction());
    }

    /**
     * Set the conference participants fragment in the activity
     */
    private void setFragment() {
        // This commit goes through even after state has been saved instead of throwing, but the
        // added fragment may then be lost.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Add conference participants fragment
        ft.add(R.id.conferenceParticipantsFrameLayout, new ConferenceParticipantsFragment());
        // Commit the changes
        ft.commitAllowingStateLoss();
    }

    /**
     * Get an action to finish the activity
     *
     * @return The action to be executed
     */
    private Action getBackAction() {
        return new Action("Back").setAction(new Action.IAction() {
            @Override
            public void execute() {
                // Closes only this activity and sets no result.
                finish();
            }
        });
    }
}
