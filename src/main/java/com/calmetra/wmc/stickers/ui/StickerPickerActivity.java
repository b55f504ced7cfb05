/*
 * Hosts the sticker picker: it inflates the shared sticker activity layout and places a
 * StickerPickerFragment, built from the launching intent, into its container.
 */
package com.calmetra.wmc.stickers.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

/**
 * Sticker picker Activity<br>
 * Used to pick the Sticker to be shared
 *
 */
public class StickerPickerActivity extends BaseActivity {

    /**
     * Default constructor
     */
    public StickerPickerActivity() {
        TAG = "StickerPickerActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickers_activity_layout);

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the one already in the container.
        if (savedInstanceState == null) {
            StickerPickerFragment stickersListFragment = StickerPickerFragment.newInstance(getIntent());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, stickersListFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }
    }
}
