/*
 * Hosts the in-app store screen. On first creation it places a StoreFragment built from the
 * launching intent into the desktop container. It sends activity results with request code 40 to
 * StoreManager, and gives that fragment first refusal on key-up events.
 */
package com.calmetra.wmc.store.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.BaseActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.store.StoreManager;

import it.fastweb.tryllo.R;

public class StoreActivity extends BaseActivity {

	public StoreActivity() {
        TAG = "StoreActivity";
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inappstore_activity_layout);

        // After a recreation the fragment manager restores the existing fragment, so adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.desktop_container, StoreFragment.newInstance(getIntent()));
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        ReportManagerAPI.debug(TAG, "onActivityResult. requestCode=" + requestCode
                + "; resultCode=" + resultCode
                + "; data=" + data);

        switch(requestCode)
        {
            // Results with this request code are handed to StoreManager instead of the base class;
            // all other codes take the default path.
            case 40:
                StoreManager.getInstance().onActivityResult(requestCode, resultCode, data);
                 break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The cast expects the container to hold a BaseFragment.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(
                R.id.desktop_container);
        // A key-up the fragment handles is consumed here; otherwise default activity handling
        // applies.
        if (fragment != null && fragment.handleKeyUp(keyCode)) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
