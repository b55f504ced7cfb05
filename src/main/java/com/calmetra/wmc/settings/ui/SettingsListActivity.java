/*
 * Shows one level of the settings list as its own screen. Its intent must carry the parent-id
 * extra, or it finishes at once. On first creation it places a SettingsListFragment built from the
 * intent and runs that transaction immediately. The action bar's back action finishes the
 * activity, with its title taken from the parent setting, and key-up events go to the list
 * fragment first.
 */
package com.calmetra.wmc.settings.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.components.actionbar.Action;
import com.calmetra.wmc.components.actionbar.ActionBar;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.settings.entities.BaseSetting;

import it.fastweb.tryllo.R;

public class SettingsListActivity extends BaseActivity {

    public SettingsListActivity() {
        TAG = SettingsListActivity.class.getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_list_activity);

        // With no parent id there is nothing to show, so the activity closes before any fragment
        // or action bar is set up.
        if(!getIntent().hasExtra("it.fastweb.tryllo.intent.extra.EXTRA_SETTINGS_PARENT_ID")) {
            finish();
        } else {
            // The fragment is added only on first creation. After recreation the fragment manager
            // restores it; the action bar is set up either way.
            if (savedInstanceState == null) {
                // new fragment instance
                SettingsListFragment fragment = SettingsListFragment.newInstance(getIntent());

                // Replacing layout with specific fragment transaction
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(2131624776, fragment);
                ft.commit();

                // Running the transaction now puts the fragment in place before the action bar
                // setup and before getFragment can be asked for it.
                executePendingTransactions(getSupportFragmentManager());
            }

            setupActionBar();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Gives the list fragment the first chance at the key; only keys it does not consume reach
        // the default handling.
        if (getFragment() != null && getFragment().handleKeyUp(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void setupActionBar() {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
        if (actionBar != null) {
            actionBar.setDisplayOptions(35);
            actionBar.setBackAction(new Action("Back")
                            .setTitle(getActionbarTitle())
                            .setAction(new Action.IAction() {
                                @Override
                                public void execute() {
                                    finish();
                                }
                            })
            );
        }
    }

    /**
     * Return the title to present on actionbar
     *
     * If there is a base setting present, return this setting title
     *
     * If not return default title
     *
     * @return actionbar title
     */
    private String getActionbarTitle() {
        String title;
        // Example: an id the manager knows gives a title that the setting's action computes from
        // that setting; an unknown or missing id falls back to the generic settings string.
        String extraSettingsParentId = getIntent().getStringExtra("it.fastweb.tryllo.intent.extra.EXTRA_SETTINGS_PARENT_ID");
        BaseSetting baseSetting = SettingsManager.getInstance().getSetting(extraSettingsParentId);

        if(baseSetting != null) {
            title = baseSetting.getAction().getTitle(baseSetting);

        } else {
            title = getString(R.string.dialog_settings);
        }

        return title;
    }

    private SettingsListFragment getFragment() {
        // Uses the same container id as onCreate, so it returns the fragment placed there or
        // restored after recreation, or null if there is none.
        return (SettingsListFragment)getSupportFragmentManager().findFragmentById(2131624776);
    }
}
