/*
 * Hosts the location screen. On first creation it checks storage write permission and Google Play
 * services, then places a LocationFragment built from the launching intent into the content area.
 * Key-up events are offered to that fragment before default handling.
 */
package com.calmetra.wmc.location.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.utils.PermissionUtils;

import it.fastweb.tryllo.R;

public class LocationActivity extends BaseActivity {

    public LocationActivity() {
        TAG = "LocationActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without write-storage permission, the activity reports the failure, removes any fragment
        // already in the content area and finishes without showing the map.
        if (!PermissionUtils.hasSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // finish if the needed permission was not granted
            PermissionUtils.displayPermissionFailed(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (fragment != null) {
                // remove the current fragment before finishing this activity
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            finish();
        } else {
            // Check if we have savedInstanceState, in order to avoid adding fragment twice
            if (savedInstanceState == null) {
                // the map needs Google Play services to be available
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());

                // Any status other than SUCCESS means the map cannot be used, so a long toast is
                // shown and the activity closes.
                if (status != ConnectionResult.SUCCESS) {
                    Toast.makeText(this, getString(R.string.location_no_map), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    LocationFragment locationFragment = LocationFragment.newInstance(getIntent());
                    getSupportFragmentManager().beginTransaction().replace(android.R.id.content, locationFragment).commit();
                }
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The cast assumes the content-area fragment is a BaseFragment. When handleKeyUp returns
        // true the event counts as consumed; otherwise, or when no fragment is attached, the
        // default handling runs.
        BaseFragment baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (baseFragment != null && baseFragment.handleKeyUp(keyCode)) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
