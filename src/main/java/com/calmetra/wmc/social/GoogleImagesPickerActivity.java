/*
 * Hosts the image picker: it sets the container layout and, only on a fresh start, places a
 * GoogleImagesPickerFragment built from the launching intent into fragment_container. When
 * savedInstanceState is present, the fragment manager restores the existing fragment, so no second
 * copy is added.
 */
package com.calmetra.wmc.social;

import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

public class GoogleImagesPickerActivity extends BaseActivity {
    public GoogleImagesPickerActivity() {
        TAG = "GoogleImagesPickerActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.google_images_activity);

        if (savedInstanceState == null) {
            ReportManagerAPI.debug(TAG, "request instantiate new GoogleImagesPickerFragment");
            // Instantiate fragment and add it
            GoogleImagesPickerFragment googleImagesFragment =
                    GoogleImagesPickerFragment.newInstance(getIntent());

            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    googleImagesFragment).commit();
        }
    }
}
