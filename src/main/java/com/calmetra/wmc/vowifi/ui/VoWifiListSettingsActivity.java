/*
 * Hosts the network-list fragment in the content frame and forwards key-up events to it, falling
 * back to the activity's default handling when the fragment is absent or does not consume the key.
 */
package com.calmetra.wmc.vowifi.ui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.calmetra.wmc.BaseActivity;

import it.fastweb.tryllo.R;

/**
 * Activity used to show the {@link VoWifiListSettingsFragment}
 */
public class VoWifiListSettingsActivity extends BaseActivity {

	public VoWifiListSettingsActivity() {
		TAG = "VoWifiListSettingsActivity";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vowifi_settings);
		/**
		 * Load only once
		 */
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content,
					VoWifiListSettingsFragment.newInstance()).commit();
		}
		executePendingTransactions(getSupportFragmentManager());
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		VoWifiListSettingsFragment f = getFragment();

		// A null fragment, or handleKeyUp returning false, passes the key on to super.onKeyUp.
		return f != null && f.handleKeyUp(keyCode) ? true : super.onKeyUp(keyCode, event);
	}

	private VoWifiListSettingsFragment getFragment() {
		// The cast assumes the content frame holds this fragment type; any other fragment there
		// throws ClassCastException.
		return ((VoWifiListSettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content));
	}

}
