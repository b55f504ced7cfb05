/*
 * Hosts the call composer screen: it inflates the activity layout and puts a CallComposerFragment,
 * built from the launching Intent, into its container.
 */
package com.calmetra.wmc.calls.composer;

import android.os.Bundle;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

public class CallComposerActivity extends BaseActivity {

    public CallComposerActivity() {
        TAG = "CallComposerActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_composer_activity);

        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores the existing one and a second replace would discard it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, CallComposerFragment.newInstance(getIntent())).commit();
        }
    }
}
