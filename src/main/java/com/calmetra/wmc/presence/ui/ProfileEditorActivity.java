package com.calmetra.wmc.presence.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;

import it.fastweb.tryllo.R;

/**
 * Activity that is responsible to edit the profile data
 */
public class ProfileEditorActivity extends BaseActivity {

    public ProfileEditorActivity() {
        TAG = "ProfileEditorActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_editor_activity);

        // On recreation, the fragment manager restores the fragment itself. Adding it again would
        // create a duplicate.
        if (savedInstanceState == null) {
            setFragment();
        }

        addActionBar();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The fragment gets the key first. The activity handles it only if the fragment declines.
        if (getFragment() != null && getFragment().handleKeyUp(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Add the action bar
     */
    private void addActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        // Set the display options
        int displayOptions = 1;
        actionBar.setDisplayOptions(displayOptions);
        // Set the back action
        actionBar.setBackAction(getBackAction());
    }

    /**
     * @return The action back
     */
    private Action getBackAction() {
        return new Action("Back")
                .setTitle(R.string.myprofile)
                .setAction(new Action.IAction() {
                    @Override
                    public void execute() {
                        // Finishing pauses the fragment, and its onPause saves any pending profile
                        // changes.
                        finish();
                    }
                });
    }

    /**
     * Set the editor fragment
     */
    private void setFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.content, ProfileEditorFragment.newInstance()).commit();
    }

    /**
     * @return The profile editor fragment, or null if it isn't attached
     */
    private ProfileEditorFragment getFragment() {
        // The cast requires that R.id.content only ever hosts a ProfileEditorFragment.
        return (ProfileEditorFragment) getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
