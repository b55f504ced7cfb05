/*
 * Builds the main VoWifi settings screen from preference-style rows: a notifications toggle, a row
 * for the current Wi-Fi network, and a row that opens the known-networks list. When the device is
 * on Wi-Fi, the current-network row shows the SSID with a checkbox that toggles that SSID's entry
 * in the stored whitelist. Otherwise it shows a no-Wi-Fi message with the checkbox hidden. A
 * VoWifiController is resumed and paused with the fragment; its callbacks are moved onto the UI
 * thread and refresh only the current-network row.
 */
package com.calmetra.wmc.vowifi.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.COMLib;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.utils.DeviceUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.vowifi.VoWifiController;
import com.calmetra.wmc.vowifi.VoWifiManager;
import com.calmetra.wmc.vowifi.cb.IVoWifiEvent;

import it.fastweb.tryllo.R;

import java.util.Map;

/**
 * Fragment responsible to show the VoWifi settings for the users
 */
public class VoWifiMainSettingsFragment extends BaseFragment implements IVoWifiEvent {

	private VoWifiController mVoWifiController;

	public static VoWifiMainSettingsFragment newInstance() {
		return new VoWifiMainSettingsFragment();
	}

	public VoWifiMainSettingsFragment() {
		TAG = "VoWifiMainSettingsFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_vowifi_main, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() == null || getActivity().isFinishing() || getView() == null)
			return;

		// Must precede setUIComponents, because setNetworkSSID reads
		// mVoWifiController.getKnownWifiState().
		mVoWifiController = new VoWifiController(this);
		setUIComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
        // Refreshes the current-network row on every resume, not only when the screen is first
        // built.
        setNetworkWifi();
		mVoWifiController.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mVoWifiController.pause();
	}

	private void setUIComponents() {
		LinearLayout askToEnableContainer = (LinearLayout) getView().findViewById(R.id.vowifi_asktoenable_container);
		askToEnableContainer.findViewById(R.id.preference_row_imageview_icon).setVisibility(View.GONE);
		askToEnableContainer.findViewById(R.id.separator).setVisibility(View.GONE);
		((TextView) askToEnableContainer.findViewById(R.id.preference_row_title)).setText(COMLib.getContext().getString(R.string.settings_vowifi_asktoenable_title));

		((TextView) askToEnableContainer.findViewById(R.id.preference_row_description)).setText(COMLib.getContext().getString(R.string.settings_vowifi_asktoenable_hint));
		((TextView) askToEnableContainer.findViewById(R.id.preference_row_description)).setMaxLines(Integer.MAX_VALUE);
		((CheckBox) askToEnableContainer.findViewById(R.id.preference_row_checkbox)).setChecked(Preferences.isVoWifiNotificationsEnabled());
		// The checkbox ignores taps; the whole row handles them by flipping the box and saving the
		// new value, so the view and the preference change together.
		askToEnableContainer.findViewById(R.id.preference_row_checkbox).setClickable(false);
		askToEnableContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckBox) v.findViewById(R.id.preference_row_checkbox)).setChecked(!((CheckBox) v.findViewById(R.id.preference_row_checkbox)).isChecked());
				Preferences.setVoWifiNotificationsEnabled(((CheckBox) v.findViewById(R.id.preference_row_checkbox)).isChecked());
			}
		});
		LinearLayout headerContainer = (LinearLayout) getView().findViewById(R.id.vowifi_header_container);
		((TextView) headerContainer.findViewById(R.id.preference_row_title)).setText(COMLib.getContext().getString(R.string.vowifi_knownnetworks_current_network));

		LinearLayout connectedToContainer = (LinearLayout) getView().findViewById(R.id.vowifi_connectedto_container);
		connectedToContainer.findViewById(R.id.preference_row_imageview_icon).setVisibility(View.GONE);
		connectedToContainer.findViewById(R.id.preference_row_description).setVisibility(View.GONE);
		// Fills the current-network row now; onResume and the controller callbacks refresh it
		// later.
		setNetworkWifi();
		LinearLayout knownNetworksContainer = (LinearLayout) getView().findViewById(R.id.vowifi_knownnetworks_container);
		knownNetworksContainer.findViewById(R.id.preference_row_imageview_icon).setVisibility(View.GONE);
		knownNetworksContainer.findViewById(R.id.preference_row_description).setVisibility(View.GONE);
		knownNetworksContainer.findViewById(R.id.separator).setVisibility(View.GONE);
		((TextView) knownNetworksContainer.findViewById(R.id.preference_row_title)).setText(COMLib.getContext().getString(R.string.setting_vowifi_manage_networks_title));
		knownNetworksContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				knownNetworksAction();
			}
		});
	}

	private void knownNetworksAction() {
		// Opens the known-networks list screen.
		getActivity().startActivity(IntentCreator.Settings.openVoWifiKnownNetworksList(COMLib.getContext()));
	}

	private void setNetworkWifi() {
		// Chooses the row content from the live Wi-Fi state each time it is called.
		if (VoWifiManager.getInstance().isDeviceConnectedToWifi() == true) {
			setNetworkSSID();
		} else {
			setUnknownNetwork();
		}
	}
	
	private void setNetworkSSID() {
		LinearLayout connectedToContainer = (LinearLayout) getView().findViewById(R.id.vowifi_connectedto_container);
		((TextView) connectedToContainer.findViewById(R.id.preference_row_title)).setText(DeviceUtils.getCurrentSSID().replace("\"", ""));
		((TextView) connectedToContainer.findViewById(R.id.preference_row_title)).setTextColor(CompatibilityUtils.getColor(R.color.settings_primary_text_line_color));
		// Made visible again because setUnknownNetwork hides it.
		connectedToContainer.findViewById(R.id.preference_row_checkbox).setVisibility(View.VISIBLE);
		((CheckBox) connectedToContainer.findViewById(R.id.preference_row_checkbox)).setChecked(mVoWifiController.getKnownWifiState());
		// Same pattern as the notifications row: only the row's click listener changes the
		// checkbox.
		connectedToContainer.findViewById(R.id.preference_row_checkbox).setClickable(false);
		// Each refresh installs a new listener, replacing the previous one.
		connectedToContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((CheckBox) v.findViewById(R.id.preference_row_checkbox)).setChecked(!((CheckBox) v.findViewById(R.id.preference_row_checkbox)).isChecked());
				// The raw SSID from DeviceUtils, quotes included, becomes the key, while the title
				// shows it with quotes stripped. The map is read, one key is set, and the whole
				// map is written back.
				Map<String, Boolean> list = Preferences.getVoWifiWhitelist();
				list.put(DeviceUtils.getCurrentSSID(), ((CheckBox) v.findViewById(R.id.preference_row_checkbox)).isChecked());
				Preferences.setVoWifiWhitelist(list);
				// Notifies the controller after the stored whitelist has changed.
				mVoWifiController.updateKnownWifiState();
			}
		});
	}
	
	private void setUnknownNetwork() {
		LinearLayout connectedToContainer = (LinearLayout) getView().findViewById(R.id.vowifi_connectedto_container);
		((TextView) connectedToContainer.findViewById(R.id.preference_row_title)).setText(getActivity().getString(R.string.vowifi_knownnetworks_nowifi));
		((TextView) connectedToContainer.findViewById(R.id.preference_row_title)).setTextColor(CompatibilityUtils.getColor(R.color.settings_secondary_text_line_color));
		// The checkbox is hidden, so no enabled state is shown for an absent network.
		connectedToContainer.findViewById(R.id.preference_row_checkbox).setVisibility(View.GONE);
	}
	

	@Override
	public void onDisconnect() {
		// Each callback returns early without a live activity and view, then hands the row update
		// to the UI thread through runOnUiThread.
		if (getActivity() == null || getActivity().isFinishing() || getView() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setUnknownNetwork();
			}
		});
	}

	@Override
	public void onConnectionEstablishedToKnownWifi() {
		if (getActivity() == null || getActivity().isFinishing() || getView() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Rechecks connectivity instead of assuming Wi-Fi, so the row may still show the
				// no-Wi-Fi message.
				setNetworkWifi();
			}
		});
	}

	@Override
	public void onKnownWifiStateUpdate() {
		if (getActivity() == null || getActivity().isFinishing() || getView() == null)
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skips the connectivity check and directly refreshes the title, colour and
				// checkbox from the controller state.
				setNetworkSSID();
			}
		});
	}
}
