/*
 * Hosts the screen listing installed sticker packages: it inflates the shared sticker activity
 * layout and places a StickerPackagesListFragment, built from the launching intent, into its
 * container.
 */
package com.calmetra.wmc.stickers.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

public class StickerPackagesListActivity extends BaseActivity {

    /**
     * Default constructor
     */
    public StickerPackagesListActivity() {
        TAG = "StickerPackagesListActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stickers_activity_layout);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            StickerPackagesListFragment stickersListFragment = StickerPackagesListFragment.newInstance(getIntent());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container, stickersListFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }
    }
}
