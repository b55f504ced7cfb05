/*
 * Hosts the contact profile screen and passes key-up events to it. onCreate adds a
 * ContactProfileFragment built from the launching intent's extras into the content area only on a
 * fresh start, because after recreation the fragment manager restores the existing fragment.
 * onKeyUp offers each key to that fragment first and falls back to the default handling when the
 * fragment declines or is absent.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;

public class ContactProfileActivity extends BaseActivity {

    public ContactProfileActivity() {
        TAG = "ContactProfileActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ContactProfileFragment.newInstance(getIntent()
                            .getExtras()))
                    .commit();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment fragment = getFragment();
        return (fragment != null && fragment.handleKeyUp(keyCode)) || super.onKeyUp(keyCode, event);
    }

    /**
     * Get the contact profile fragment.
     *
     * @return contact profile fragment
     */
    private ContactProfileFragment getFragment() {
        // The cast holds because the only fragment placed in android.R.id.content is the one
        // onCreate adds.
        return (ContactProfileFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
