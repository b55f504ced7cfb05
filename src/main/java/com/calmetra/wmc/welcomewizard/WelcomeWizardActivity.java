package com.calmetra.wmc.welcomewizard;

import android.os.Bundle;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

/**
 * Activity that hosts the welcome wizard fragment
 */
public class WelcomeWizardActivity extends BaseActivity {

    public WelcomeWizardActivity() {
        TAG = "WelcomeWizardActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oobe_wizard_container);
        // After recreation the fragment manager restores the existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.oobe_wizard_content_container, WelcomeWizardFragment.newInstance()).commit();
        }
    }
}
