/*
 * Binds the fragment's element list to list rows, using a header layout for SEPARATOR elements and
 * a toggle-row layout for the three network kinds. A row view is reused only when the tag left by
 * its previous bind equals the new element's type; otherwise a fresh layout is inflated. For every
 * network row the fragment is asked whether its SSID is selected, so rows picked in delete mode
 * show as activated. The adapter reads the list the fragment owns, so the fragment calls
 * notifyDataSetChanged after changing it.
 */
package com.calmetra.wmc.vowifi.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dortatra.wcl.COMLib;
import com.calmetra.wmc.utils.CompatibilityUtils;
import com.calmetra.wmc.vowifi.entities.VoWifiElement;
import com.calmetra.wmc.vowifi.entities.VoWifiElement.ELEMENT_TYPE;

import it.fastweb.tryllo.R;

import java.util.List;

/**
 * Common adapter for the VoWifi Networks lists
 */
public class VoWifiListSettingsAdapter extends BaseAdapter {

	private VoWifiListSettingsFragment mFragment;
	/**
	 * Same list instance the fragment fills and edits; it is stored, not copied.
	 */
	private List<VoWifiElement> mElementsList;
	private LayoutInflater mInflater;

	public VoWifiListSettingsAdapter(VoWifiListSettingsFragment fragment, List<VoWifiElement> elemenstList) {
		mFragment = fragment;
		mElementsList = elemenstList;
		mInflater = (LayoutInflater) COMLib.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mElementsList.size();
	}

	@Override
	public Object getItem(int position) {
		return mElementsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		VoWifiElement element = mElementsList.get(position);
		switch (element.getElementType()) {
			case SEPARATOR:
				view = setViewSeparator(element, view, parent);
				break;
			case CONNECTED_TO:
			case NETWORK:
			case OFFLINE:
				view = setViewNetwork(element, view, parent);
				break;
		}
		// Hides the bottom divider on the last row only; e.g. with 3 elements only position 2
		// matches, since 2 + 1 == 3.
		View separator = view.findViewById(R.id.separator);
		if (separator != null && position + 1 == mElementsList.size()) {
			separator.setVisibility(View.GONE);
		}
		// Records the type this view was built for; the setView methods compare it by reference,
		// which works because enum constants are singletons, to decide whether to reinflate.
		view.setTag(element.getElementType());

		return view;
	}

	private View setViewSeparator(VoWifiElement element, View view, ViewGroup parent) {
		if (view == null || view.getTag() != element.getElementType()) {
			view = mInflater.inflate(R.layout.settings_header_row, parent, false);
		}
		view.setClickable(true);
		((TextView) (view.findViewById(R.id.preference_row_title))).setText(element.getSSID().replace("\"", ""));
		return view;
	}

	private View setViewNetwork(VoWifiElement element, View view, ViewGroup parent) {
		if (view == null || view.getTag() != element.getElementType()) {
			view = mInflater.inflate(R.layout.vowifi_toggle_row, parent, false);
		}

		view.findViewById(R.id.preference_row_imageview_icon).setVisibility(View.GONE);
		view.findViewById(R.id.preference_row_description).setVisibility(View.GONE);

		((TextView) (view.findViewById(R.id.preference_row_title))).setText(element.getSSID().replace("\"", ""));

		((CheckBox) view.findViewById(R.id.preference_row_checkbox)).setChecked(element.getStatus());
		// NETWORK and CONNECTED_TO rows show the checkbox in primary text colour; OFFLINE rows,
		// such as the fragment's no-networks placeholder, hide it and use the secondary colour.
		if (element.getElementType() == ELEMENT_TYPE.NETWORK || element.getElementType() == ELEMENT_TYPE.CONNECTED_TO) {
			((TextView) (view.findViewById(R.id.preference_row_title)))
					.setTextColor(CompatibilityUtils.getColor(R.color.settings_primary_text_line_color));
			view.findViewById(R.id.preference_row_checkbox).setVisibility(View.VISIBLE);
		} else {
			((TextView) (view.findViewById(R.id.preference_row_title))).setTextColor(CompatibilityUtils.getColor(R.color.settings_secondary_text_line_color));
			view.findViewById(R.id.preference_row_checkbox).setVisibility(View.GONE);
		}
		// A clickable row view takes its own clicks, so only NETWORK rows reach the ListView's
		// item click listener.
		view.setClickable(element.getElementType() != ELEMENT_TYPE.NETWORK);
		// The lookup uses the raw SSID, the same string the fragment stores when a row is picked.
		view.setActivated(mFragment.isElementSelected(element.getSSID()));
		return view;
	}
}
