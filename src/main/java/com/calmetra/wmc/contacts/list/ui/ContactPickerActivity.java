/*
 * Hosts the contact list pager fragment in a single container. onCreate adds the fragment only on
 * a fresh start, onKeyUp gives key-up events to that fragment first, and onPause closes the
 * activity when an extra marks it as opened by another app.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;

import it.fastweb.tryllo.R;

/**
 * This activity displays the contact picker UI
 */
public class ContactPickerActivity extends BaseActivity {

    public ContactPickerActivity ()
    {
        // TAG is assigned in the constructor, so it is set before any lifecycle method runs.
        TAG = "ContactPickerActivity";
    }

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        setContentView (R.layout.contacts_list_frag_reference);

        // If Activity is recreated from a saved state
        if (savedInstanceState != null)
        {
            // After recreation, the fragment manager restores the earlier fragment itself. Adding
            // it again here would stack a second copy in the container.
            return;
        }

        setUIComponents ();
    }

    private void setUIComponents ()
    {
        // Add frag
        Fragment displayFragment = ContactsListPagerFragment.newInstance (getIntent ());
        // The pager fragment is built from the launching intent, so the intent's extras decide its
        // configuration.
        getSupportFragmentManager ().beginTransaction ().add (R.id.contacts_activity_fragment_container,
                                                              displayFragment).commit ();
        // Runs the transaction at once so the fragment is attached before the activity continues.
        executePendingTransactions (getSupportFragmentManager ());
    }

    @Override
    public boolean onKeyUp (int keyCode, KeyEvent event)
    {
        BaseFragment displayFragment =
                (BaseFragment) getSupportFragmentManager ().findFragmentById (R.id.contacts_activity_fragment_container);

        // The base key handling runs only when there is no fragment or the fragment does not
        // consume the key.
        return (displayFragment != null && displayFragment.handleKeyUp (keyCode))
                ? true : super.onKeyUp (keyCode, event);
    }

    @Override
    protected void onPause ()
    {
        // The activity is closed as soon as it stops being in the foreground, but only when the
        // extra says an external app opened it.
        if (getIntent ().getBooleanExtra ("it.fastweb.tryllointent.action.EXTRA_EXTERNAL_CONTACT_PICKER", false))
        {
            // If opened from an external app then we call finish
            finish ();
        }

        super.onPause ();
    }
}
