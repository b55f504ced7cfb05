package com.calmetra.wmc.social;

import android.os.Bundle;

import com.calmetra.wmc.BaseActivity;

/**
 * Youtube Picker Activity. Hosts the {@link YoutubePickerFragment}.
 */
public class YoutubePickerActivity extends BaseActivity
{

    public YoutubePickerActivity()
    {
        TAG = "YoutubePickerActivity";
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {

            // Create fragment to be attached
            final YoutubePickerFragment youtubeSearchFragment = YoutubePickerFragment.newInstance(getIntent());
            // Add fragment to the main layout
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, youtubeSearchFragment).commit();
        }
    }

}
