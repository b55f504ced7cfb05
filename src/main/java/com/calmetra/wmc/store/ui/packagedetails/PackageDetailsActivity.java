/*
 * Hosts the package-details screen for the package ID in the launching Intent. It finishes itself
 * when the ID is empty, when the package is unknown, or when the type has no details fragment.
 * Otherwise it places the fragment for the package type in the container, but only on first
 * creation. It also passes billing results back to StoreManager.
 */
package com.calmetra.wmc.store.ui.packagedetails;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.store.StoreManager;
import com.calmetra.wmc.store.entities.BasePackage;

import it.fastweb.tryllo.R;

public class PackageDetailsActivity
        extends BaseActivity
{
    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    /////////////////////////////////////////////////////////////////////////////////////////////////

    public PackageDetailsActivity()
    {
        super();
        // TAG is set in the constructor so the error and debug logs below carry this class's name.
        TAG = "PackageDetailsActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set layout
        setContentView(R.layout.activity_store_package_details);
        // Get package id
        String packageId = getIntent().getStringExtra("it.fastweb.tryllo.intent.extra.PACKAGE_ID");
        // A null or empty ID closes the screen before any lookup.
        if (TextUtils.isEmpty(packageId)) {
            ReportManagerAPI
                    .error(TAG, "onCreate. " + "Invalid package ID. packageId=" + packageId);
            finish();
        } else {
            BasePackage basePackage = StoreManager.getInstance().getPackageById(packageId);
            if (basePackage == null) {
                ReportManagerAPI
                        .error(TAG, "makeFragment. " + "Invalid package. aPackage=" + basePackage);
                finish();
            } else {
                // After recreation the fragment manager restores the fragment already in the
                // container, so adding a new one here would duplicate it.
                if (savedInstanceState == null) {
                    Fragment fragment = makeFragment(basePackage);
                    // makeFragment has already logged the unsupported type, so the activity only
                    // has to close.
                    if (fragment == null) {
                        finish();
                    } else {
                        // Get an instance of FragmentTransaction
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        // Replace container with Fragment
                        ft.replace(R.id.container, fragment);
                        // Set no animation
                        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                        // Commit
                        ft.commit();
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    private Fragment makeFragment(BasePackage aPackage)
    {
        // Picks the details fragment from the package type and passes it the whole launching
        // Intent, so it sees the same package ID extra. It returns null for any other type.
        Fragment fragment;
        switch (aPackage.getType()) {
            case STICKERS:
                fragment = StickerPackageDetailsFragment.newInstance(getIntent());
                break;

            case SELFIE_STICKERS:
                fragment = SelfieStickerPackageDetailsFragment.newInstance(getIntent());
                break;

            default:
                fragment = null;
                ReportManagerAPI.error(TAG,
                                       "makeFragment. " + "Unexpected package type: " + aPackage.getType());
                break;
        }
        return fragment;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    // Override Methods
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ReportManagerAPI.debug(TAG,
                               "onActivityResult. " + "requestCode=" + requestCode + "; resultCode=" + resultCode + "; data=" + data);
        // Request code 40 goes to StoreManager, so results for its billing flow reach it; every
        // other code goes to the default handling.
        switch (requestCode) {
            // Billing request
            case 40:
                StoreManager.getInstance().onActivityResult(requestCode, resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
