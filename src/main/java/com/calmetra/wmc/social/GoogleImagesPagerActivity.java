package com.calmetra.wmc.social;

import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

/**
 * Activity to handle details of Google images search
 */
public class GoogleImagesPagerActivity extends BaseActivity {

    /**
     * Constructor
     */
    public GoogleImagesPagerActivity() {
        // TAG is set in the constructor so it is ready before onCreate logs with it.
        TAG = "GoogleImagesPagerActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_images_pager_activity);

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the existing fragment, so adding a new
            // one here would stack a duplicate.
            ReportManagerAPI.debug(TAG, "request instantiate new GoogleImagesPagerActivity");
            // Create a new Fragment to be placed in the activity layout
            GoogleImagesPagerFragment gInfragment = GoogleImagesPagerFragment.newInstance(getIntent());
            // The launching intent is passed through newInstance so the fragment gets the same
            // extras.
            getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.google_image_info_container, gInfragment)
                .commit();
        }
    }
}
