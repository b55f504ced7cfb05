/*
 * Shows the what's new tour on phones by placing a WhatsNewFragment into the
 * whats_new_content_container of its layout.
 */
package com.calmetra.wmc.whatsnew;

import android.os.Bundle;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

/**
 * Activity that hosts the what's new fragment
 *
 */
public class WhatsNewActivity extends BaseActivity {

    public WhatsNewActivity() {
        TAG = "WhatsNewActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whats_new_activity);
        // On recreation the fragment manager restores the fragment that was already added, so
        // adding it only on a fresh start avoids stacking a second copy.
        if (savedInstanceState == null) {
            setUIComponents();
        }
    }

    /**
     * Set UI components
     */
    private void setUIComponents() {
        WhatsNewFragment fragment = WhatsNewFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.whats_new_content_container, fragment).commit();
    }
}
